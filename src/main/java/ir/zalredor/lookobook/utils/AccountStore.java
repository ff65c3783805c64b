/*
 * Keeps the account token in its own account_data preferences file and opens a new SettingsStore
 * on every call. clearToken wipes that whole file, not just the token key.
 */
package ir.zalredor.lookobook.utils;

import android.content.Context;

public class AccountStore {

    public static void saveToken(Context context, String token) {
        new SettingsStore(context, "account_data").putString("token", token);
    }

    public static boolean hasToken(Context context) {
        return new SettingsStore(context, "account_data").getString("token", null) != null;
    }

    public static String getToken(Context context) {
        return new SettingsStore(context, "account_data").getString("token", null);
    }

    public static void clearToken(Context context) {
        new SettingsStore(context, "account_data").clear();
    }

}
