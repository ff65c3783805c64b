/*
 * Base for Robolectric tests that drive the app against a StubApiServer. The server starts and
 * stops once per test class, and before each test its root is written into the app's "server"
 * settings store. The helpers do three jobs. They run the main looper until a condition holds
 * while the app's AsyncTasks work on background threads. They make API calls directly, to set up
 * or check server state. They start activities and read the texts those activities show.
 * Subclasses call loginAs or as before start or startNext whenever a screen needs a session.
 */
package ir.zalredor.lookobook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.zalredor.lookobook.utils.AccountStore;
import ir.zalredor.lookobook.utils.SettingsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubApiServer;

/**
 * Starts the stand-in API server once per test class, points the app's server_root setting at
 * it, and drives screens whose AsyncTasks run on background threads.
 */
public abstract class AppTestBase {

    /**
     * One instance per test class, created in startServer and shared by every test in that class.
     */
    protected static StubApiServer server;

    @BeforeClass
    public static void startServer() {
        server = new StubApiServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        // Runs before every test, because Robolectric gives each test fresh application storage
        // and the setting would otherwise be lost.
        new SettingsStore(app(), "server").putString("server_root", server.getRoot());
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper, a frame at a time so that views lay out and draw, until the
     * condition holds, for at most 20 seconds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, so a condition that never holds fails after about 20 s.
        // Each pass runs due main-looper work and moves the looper clock by 20 ms, then sleeps so
        // that real background threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Holds the app's AsyncTasks, which run one after another, until the latch is counted down. */
    protected static java.util.concurrent.CountDownLatch holdTasks() {
        // Queues a job on AsyncTask's serial executor that blocks on the latch. Any task submitted
        // after it waits until the test calls countDown, while tasks already ahead of it in the
        // queue still run.
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return hold;
    }

    /** Logs in as a seed user through the real API and stores the token as LoginActivity does. */
    protected static void loginAs(String username, String password) throws Exception {
        // The login body's mobname key carries the username here. intro_passed is also set, so
        // that launching MainActivity skips the intro.
        String reply = post("login", new JSONObject().put("mobname", username).put("password", password));
        AccountStore.saveToken(app(), new JSONObject(reply).getString("api_key"));
        new SettingsStore(app()).putBoolean("intro_passed", true);
    }

    /** A plain HTTP call to the stand-in server, outside the app. */
    protected static String post(String path, JSONObject body) throws Exception {
        return call(null, path, body);
    }

    /**
     * An API call as the app makes it, outside the app: with this token (none when null), a JSON
     * body making it a POST. Returns the body, or the status when it is not 200.
     */
    protected static String call(String token, String path, JSONObject body) throws Exception {
        // The URL is the root plus "ws/v1/" plus the path; for example, path login gives the root
        // followed by ws/v1/login.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                new java.net.URL(server.getRoot() + "ws/v1/" + path).openConnection();
        if (token != null) {
            connection.setRequestProperty("Authorization", token);
        }
        // With no body, no output stream is opened, so HttpURLConnection sends a GET.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        // A reply other than 200 comes back as its status digits, such as "460", so a test can
        // compare plain strings.
        if (connection.getResponseCode() != 200) {
            return String.valueOf(connection.getResponseCode());
        }
        try (java.util.Scanner scanner = new java.util.Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole stream as one token. An empty 200
            // body makes next() throw NoSuchElementException.
            return scanner.useDelimiter("\\A").next();
        }
    }

    /** What the server answers this seed user (password: name + "1234") on an API path. */
    protected static String as(String user, String path) throws Exception {
        return as(user, path, null);
    }

    /** The same, sending this JSON body. */
    protected static String as(String user, String path, JSONObject body) throws Exception {
        // Logs in again on every call, so each request uses a fresh token. The password follows
        // the seed rule of username plus "1234".
        String token = new JSONObject(post("login", new JSONObject().put("mobname", user)
                .put("password", user + "1234"))).getString("api_key");
        return call(token, path, body);
    }

    /** Starts the Activity that the last screen asked for, as the system would. */
    protected static Activity startNext() {
        // getNextStartedActivity removes the intent it returns, so a second call returns the start
        // after it.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) {
        try {
            // The class comes from the intent's component, so the intent must be explicit. setup
            // takes the activity through create, start, postCreate, resume and visible.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the shown TextViews (buttons and edit boxes included), in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /**
     * Walks depth-first in child order. A view that is not VISIBLE is skipped together with its
     * whole subtree, and blank texts are dropped.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
