/*
 * Runs ApiClient2 against the local test server in three scenarios. One covers the account flow:
 * register, activate with the code the server recorded, log in, then make a private call that
 * carries the saved token. One covers each shape of reply the client parses. One covers how each
 * kind of failure is handed to the presenter. RecordingPresenter keeps every code passed to
 * shouldHandleError, in order. The tests idle the main looper before reading those codes, so any
 * work already posted there has run.
 */
package ir.zalredor.lookobook.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.Gson;

import ir.zalredor.lookobook.AppTestBase;
import ir.zalredor.lookobook.model.Activation;
import ir.zalredor.lookobook.model.ActivationResponse;
import ir.zalredor.lookobook.model.Book;
import ir.zalredor.lookobook.model.Login;
import ir.zalredor.lookobook.model.Post;
import ir.zalredor.lookobook.model.Register;
import ir.zalredor.lookobook.utils.AccountStore;
import ir.zalredor.lookobook.utils.SettingsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends AppTestBase {

    /** Records which error code reached the presenter. */
    private static class RecordingPresenter extends BasePresenter {
        /**
         * Filled in arrival order; the assertions compare exact positions, so the order of the
         * calls in a test decides the expected list.
         */
        final List<Integer> codes = new ArrayList<>();

        RecordingPresenter(ApiClient2 api, Activity activity) {
            super(api, activity, null);
        }

        /**
         * Records the code before returning false, so nothing is dropped even when the presenter
         * declines to handle it.
         */
        @Override public boolean shouldHandleError(int code) {
            codes.add(code);
            return false;
        }

        @Override public void exit() {
        }

        @Override public void retry() {
        }
    }

    private RecordingPresenter presenterOn(ApiClient2 api) {
        // Builds a fully set-up Robolectric activity, so the presenter is attached to a live
        // screen rather than a bare Context.
        return new RecordingPresenter(api, Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void accountRoundTrip() {
        ApiClient2 api = new ApiClient2();
        RecordingPresenter presenter = presenterOn(api);

        Register register = new Register();
        register.setName("نیما");
        register.setUsername("nima");
        register.setMobile("09121112233");
        register.setPassword("secret1");
        register.setGcm_id("gcm");
        assertNotNull(api.register(register));

        Activation activation = new Activation();
        activation.setMobile("09121112233");
        // The server only knows this code after the register call above, so activation must come
        // after registration.
        activation.setCode(server.lastSmsCode("09121112233"));
        ActivationResponse activated = new Gson().fromJson(api.activate(activation), ActivationResponse.class);
        assertNotNull(activated.getApi_key());

        Login login = new Login();
        login.setMobname("nima");
        login.setPassword("secret1");
        String reply = api.login(login);
        // The token must be stored before fetchInitInfo, because the private call reads it from
        // AccountStore.
        AccountStore.saveToken(app(), new Gson().fromJson(reply, ActivationResponse.class).getApi_key());
        // A private call carries the token and answers for that user.
        assertEquals("nima", api.fetchInitInfo().getUsername());

        login.setPassword("wrong");
        assertNull(api.login(login));
        // Runs the work queued on the main looper, so the error report for the refused login
        // reaches the presenter before the next check.
        shadowOf(Looper.getMainLooper()).idle();
        // The list holds exactly one entry: the successful register, activate, login and init
        // calls reported nothing.
        assertEquals(Arrays.asList(-2), presenter.codes);
    }

    @Test
    public void eachShapeOfReply() throws Exception {
        // Logs in before the client is built, so every call below is made with a valid token.
        loginAs("sara", "sara1234");
        ApiClient2 api = new ApiClient2();

        // A bare list.
        List<Post> wall = api.fetchWall(1);
        assertFalse(wall.isEmpty());
        // A list wrapped in an object.
        List<Book> books = api.fetchBooksByCategory(1, 1);
        assertFalse(books.isEmpty());
        // An object.
        Book book = api.fetchBook(books.get(0).getId());
        assertEquals(books.get(0).getTitle(), book.getTitle());
        // Plain text.
        String text = api.changePrivacy(1);
        assertNotNull(text);
        // A plain-text reply is returned as it is, not parsed as a JSON object.
        assertFalse(text.startsWith("{"));
        // Shows the privacy change took effect on the server, not only that it was acknowledged.
        assertEquals(1, api.fetchInitInfo().getIs_private());
        // An upload: the reply is the stored file's name, served back under the media prefix.
        File picture = new File(app().getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes seven bytes, so the served file's content length can be checked as 7 below.
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        String name = api.uploadAvatar(picture.getPath());
        assertNotNull(name);
        java.net.URLConnection media = new java.net.URL(server.getRoot() + "public/uploads/pics/avatar/" + name).openConnection();
        // A length of 7 shows the upload kept every byte, and that the returned name addresses the
        // stored file.
        assertEquals(7, media.getContentLength());
    }

    @Test
    public void errorsReachThePresenterSorted() throws Exception {
        ApiClient2 api = new ApiClient2();
        RecordingPresenter presenter = presenterOn(api);

        // 4xx: a private call with a token the server doesn't know.
        AccountStore.saveToken(app(), "unknown-token");
        // The unknown token makes the server refuse the call with a code from 400 to 459, and the
        // client returns null.
        assertNull(api.fetchInitInfo());
        // 460-499: the server's refusal of a wrong password.
        Login login = new Login();
        login.setMobname("sara");
        login.setPassword("wrong");
        assertNull(api.login(login));
        // 5xx: a server that is down for maintenance.
        com.sun.net.httpserver.HttpServer busy = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", exchange -> {
            // A length of -1 sends the 503 status with no response body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        busy.start();
        new SettingsStore(app(), "server").putString("server_root", "http://127.0.0.1:" + busy.getAddress().getPort() + "/");
        // This client is not the one handed to the presenter, so the initializer block wires its
        // errors to the same recorder; it is built only after the root setting is changed.
        assertNull(new ApiClient2() {{ setCallback(presenter); }}.fetchWall(1));
        busy.stop(0);
        // Offline: a host that can't be found.
        new SettingsStore(app(), "server").putString("server_root", "http://offline.invalid/");
        assertNull(new ApiClient2() {{ setCallback(presenter); }}.fetchWall(1));
        shadowOf(Looper.getMainLooper()).idle();

        // The four codes arrive in call order: the token refusal (400–459), the password refusal
        // (-2), the maintenance status (503), and 0 for a host that cannot be reached.
        assertEquals(4, presenter.codes.size());
        assertTrue(presenter.codes.get(0) >= 400 && presenter.codes.get(0) < 460);
        assertEquals(-2, (int) presenter.codes.get(1));
        assertEquals(503, (int) presenter.codes.get(2));
        assertEquals(0, (int) presenter.codes.get(3));
    }
}
