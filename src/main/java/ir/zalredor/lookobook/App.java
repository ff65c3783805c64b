/*
 * Holds process-wide state for the app. onCreate stores the Application instance, prepares the app
 * directories, sets a StrictMode VM policy and switches to an English locale. Static setters and
 * getters let screens share the genre list and the user profile. The analytics tracker is created
 * on the first getTracker call and reused afterwards.
 */
package ir.zalredor.lookobook;

import android.app.Application;
import android.content.res.Configuration;
import android.os.StrictMode;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import ir.zalredor.lookobook.model.Genre;
import ir.zalredor.lookobook.model.MyProfile;
import ir.zalredor.lookobook.utils.AppPaths;

import java.util.List;
import java.util.Locale;

public class App extends Application {

    /**
     * Set only in onCreate, so getInstance returns null before the Application has been created.
     */
    private static App             instance;
    private static List<Genre>     genres;
    private static MyProfile       profile;
    private static Tracker tracker;
    public static void setProfile  (MyProfile profile) {App.profile = profile;}
    public static void setGenres   (List<Genre> genres){App.genres = genres;  }
    public static App           getInstance(){return instance;}
    public static List<Genre>   getGenres  (){return genres;  }
    public static MyProfile getProfile(){return profile;}

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        AppPaths.createDirectories();
        // Installs a VM policy built with no detections or penalties, which replaces whatever VM
        // policy was in place before.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        applyEnglishLocale();
    }

    private void applyEnglishLocale() {
        // Any failure while switching the locale is printed and swallowed, so startup still
        // continues.
        try {Locale locale = new Locale("en");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getApplicationContext().getResources()
            .updateConfiguration(config, null);
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Synchronized so that concurrent first calls build only one tracker. Every call, including
     * later ones, also asks analytics to send its queued hits right away.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setLocalDispatchPeriod(1);
            tracker = analytics.newTracker("UA-00000000-0");
            tracker.enableExceptionReporting(true); }
            GoogleAnalytics.getInstance(this).dispatchLocalHits();
        return tracker; }
}
