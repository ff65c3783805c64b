/*
 * Wraps SharedPreferences. The one-argument constructor opens the app's default preferences and
 * the two-argument one opens a private named file, as AccountStore and TutorialPrompt do. Every
 * write creates a new editor and calls commit, which writes to disk before returning and reports
 * success, so each put or clear is a separate synchronous write.
 */
package ir.zalredor.lookobook.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsStore {

    private SharedPreferences prefs;

    public SettingsStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SettingsStore(Context context, String prefsName) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public Boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public Long getLong(String key, Long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Removes every key in this preferences file, not only the keys this class wrote.
     */
    public boolean clear() {
        return prefs.edit().clear().commit();
    }

    public boolean putInt(String key, int value) {
        return prefs.edit().putInt(key, value).commit();
    }

    public boolean putLong(String key, Long value) {
        return prefs.edit().putLong(key, value).commit();
    }

    public boolean putString(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }

    public boolean putBoolean(String key, boolean value) {
        return prefs.edit().putBoolean(key, value).commit();
    }

}
