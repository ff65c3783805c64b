/*
 * Drives the main screen's drawer end to end against the test server from AppTestBase: logout,
 * asking to become an author, the author panel, the about and terms links, support tickets and
 * settings. openMain logs in, starts MainActivity and waits until its splash view is no longer
 * visible. drawerItem finds a drawer row by its visible text, taps it and returns the intent it
 * started. click taps a view and drains the main looper so posted work runs before the test
 * asserts. Server effects are checked through server.calls() and through direct call(...) requests
 * made with the session token.
 */
package ir.zalredor.lookobook.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import ir.zalredor.lookobook.AppTestBase;
import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.database.DatabaseHelper;
import ir.zalredor.lookobook.modules.about.AboutUsActivity;
import ir.zalredor.lookobook.modules.login.LoginActivity;
import ir.zalredor.lookobook.modules.main.MainActivity;
import ir.zalredor.lookobook.modules.settings.BlockedUsersActivity;
import ir.zalredor.lookobook.modules.settings.ChangeMobileActivity;
import ir.zalredor.lookobook.modules.settings.ChangePasswordActivity;
import ir.zalredor.lookobook.modules.settings.SettingsActivity;
import ir.zalredor.lookobook.modules.support.SupportActivity;
import ir.zalredor.lookobook.modules.update_profile.UpdateProfileActivity;
import ir.zalredor.lookobook.modules.web_view.WebViewActivity;
import ir.zalredor.lookobook.service.MyFirebaseMessagingService;
import ir.zalredor.lookobook.utils.AccountStore;
import ir.zalredor.lookobook.utils.SettingsStore;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs reached from the main screen's drawer: J7 log out, J34-J36 links, J37 support, J38 settings. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest extends AppTestBase {

    /** Logs in, opens the main screen and waits for its load chain. */
    private static MainActivity openMain(String username, String password) throws Exception {
        loginAs(username, password);
        MainActivity main = start(new Intent(app(), MainActivity.class));
        // Waiting for the splash to stop being visible keeps the test from reading the drawer
        // before the main screen has finished loading.
        waitFor(() -> main.findViewById(R.id.main_splash).getVisibility() != View.VISIBLE);
        return main;
    }

    /** Taps the drawer row with this label and returns the Activity it asked for, if any. */
    private static Intent drawerItem(Activity main, String label) {
        RecyclerView list = main.findViewById(R.id.main_rcv_drawer);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            final int position = i;
            // Off-screen rows have no view holder, so each position is scrolled into view and
            // waited for before its texts are read.
            list.scrollToPosition(position);
            waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
            View row = list.findViewHolderForAdapterPosition(position).itemView;
            // texts returns the row's separate strings, so the label must equal one of them, not
            // just appear inside one.
            if (texts(row).contains(label)) {
                row.findViewById(R.id.item_drawer_root).performClick();
                // Draining the looper runs the click's posted work, so any started Activity is
                // recorded before it is read. The result is null when the row started nothing, as
                // with the logout dialog.
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(main).getNextStartedActivity();
            }
        }
        // Reaching the end of the adapter without a match fails the test and names the missing
        // label.
        throw new AssertionError(label + " is not in the drawer");
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs handlers posted to the main thread before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void j7LogoutKeepsTheSessionOnNoAndClearsItOnYes() throws Exception {
        MainActivity main = openMain("sara", "sara1234");
        // The token is kept so the test can later show that the server no longer accepts it.
        String token = AccountStore.getToken(app());
        drawerItem(main, "خروج از حساب کاربری");
        // The negative button must leave the token as it was and send no logout request.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_negative).performClick();
        assertEquals(token, AccountStore.getToken(app()));
        assertFalse(server.calls().contains("logout"));

        drawerItem(main, "خروج از حساب کاربری");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_Positive).performClick();
        // Logout finishes the main screen; waiting for that ensures the toast, the cleared token
        // and the LoginActivity intent are all in place.
        waitFor(main::isFinishing);
        assertEquals("خارج شدید.", ShadowToast.getTextOfLatestToast());
        assertFalse(AccountStore.hasToken(app()));
        // Logout clears the token but leaves intro_passed set to true.
        assertTrue(new SettingsStore(app()).getBoolean("intro_passed", false));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The old token now gets 401 from init_info, so the session ended on the server as well.
        assertEquals("401", call(token, "init_info", null));
    }

    @Test
    public void j34RequestAuthorshipRefusesAnEmptySummaryThenIsPending() throws Exception {
        MainActivity main = openMain("reza", "reza1234");
        Intent form = drawerItem(main, "درخواست نویسندگی");
        Activity request = start(form);
        // The call count is taken before the empty submit; an equal count afterwards proves
        // nothing was sent.
        int calls = server.calls().size();
        click(request, R.id.request_authorship_btn_submit);
        assertEquals("خلاصه ای از داستانی که میخواهید شروع کنید را وارد کنید", ShadowToast.getTextOfLatestToast());
        assertEquals(calls, server.calls().size());

        ((EditText) request.findViewById(R.id.request_authorship_edt_summary)).setText("داستانی درباره‌ی دریا");
        click(request, R.id.request_authorship_btn_submit);
        waitFor(request::isFinishing);
        assertEquals("درخواست شما ثبت شد و در حال بررسی است.", ShadowToast.getTextOfLatestToast());
        // The server now reports a pending request for this user.
        assertTrue(new JSONObject(call(AccountStore.getToken(app()), "init_info", null)).getBoolean("has_pending"));

        // The request screen's result is handed back as if returning from it. From then on the
        // drawer row starts no screen and instead shows a toast saying a request is already
        // pending.
        shadowOf(main).receiveResult(form, Activity.RESULT_OK, shadowOf(request).getResultIntent());
        assertNull(drawerItem(main, "درخواست نویسندگی"));
        assertEquals("درخواست شما ثبت شده و در حال بررسی است.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j35AuthorshipPanelOpensTheWritersSite() throws Exception {
        MainActivity main = openMain("sara", "sara1234");
        Intent panel = drawerItem(main, "ورود به پنل نویسندگی");
        // The panel row starts an ACTION_VIEW intent for an outside site, not one of the app's
        // Activities.
        assertEquals(Intent.ACTION_VIEW, panel.getAction());
        assertEquals("https://www.readerapp.example/author/login/", panel.getDataString());
    }

    @Test
    public void j36AboutUsAndTermsOpenTheirPages() throws Exception {
        MainActivity main = openMain("sara", "sara1234");
        Activity about = start(drawerItem(main, "درباره ما"));
        assertTrue(about instanceof AboutUsActivity);
        // The about screen loads its page into the WebView, and the shadow reports the last URL it
        // loaded.
        assertEquals("https://www.app.example/about/", shadowOf((WebView) about.findViewById(R.id.webview_wv)).getLastLoadedUrl());
        click(about, R.id.about_us_ll_zalredor);
        assertEquals("http://developer.example", shadowOf(about).getNextStartedActivity().getDataString());

        Intent terms = drawerItem(main, "قوانین و مقررات");
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        // The terms are not on the book site, so the web screen hands them to a browser.
        Activity web = start(terms);
        // Started with the terms address, WebViewActivity passes the page to a browser intent and
        // finishes itself.
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.readerapp.example/terms/", browser.getDataString());
        assertTrue(web.isFinishing());
    }

    @Test
    public void j37SupportListsTicketsNewestFirstAndSendsOnlyText() throws Exception {
        MainActivity main = openMain("mina", "mina1234");
        String token = AccountStore.getToken(app());
        // Two tickets are created directly on the server before the support screen opens, so it
        // must list them on load, the second one first.
        call(token, "ticket", new JSONObject().put("text", "پیام اول"));
        call(token, "ticket", new JSONObject().put("text", "پیام دوم"));
        Activity support = start(drawerItem(main, "پشتیبانی"));
        assertTrue(support instanceof SupportActivity);
        RecyclerView list = support.findViewById(R.id.support_rcv_tickets);
        // Waits for both rows and for the first one to be laid out before reading its texts.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(0) != null);
        assertTrue(texts(list.findViewHolderForAdapterPosition(0).itemView).contains("پیام دوم"));
        assertTrue(texts(list.findViewHolderForAdapterPosition(1).itemView).contains("پیام اول"));

        ((EditText) support.findViewById(R.id.support_edt_text)).setText("   ");
        // Text that is only spaces counts as empty: no request goes out and the list stays at two.
        int calls = server.calls().size();
        click(support, R.id.support_btn_send);
        assertEquals(calls, server.calls().size());
        assertEquals(2, list.getAdapter().getItemCount());

        ((EditText) support.findViewById(R.id.support_edt_text)).setText("پیام سوم");
        click(support, R.id.support_btn_send);
        // A ticket entry at or past the earlier count means a ticket call was made after this
        // send, not just the two from setup.
        waitFor(() -> server.calls().contains("ticket") && server.calls().lastIndexOf("ticket") >= calls);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertTrue(texts(list.findViewHolderForAdapterPosition(0).itemView).contains("پیام سوم"));
        // The server's ticket list also has the new ticket first.
        assertEquals("پیام سوم", new JSONArray(call(token, "tickets", null)).getJSONObject(0).getString("text"));
    }

    @Test
    public void j38SettingsChangeTextSizeNotificationsPrivacyAndOpenTheirScreens() throws Exception {
        MainActivity main = openMain("reza", "reza1234");
        // The drawer name's text size is kept to compare with the rebuilt main screen later.
        float before = ((TextView) main.findViewById(R.id.drawer_txt_name)).getTextSize();
        Intent open = drawerItem(main, "تنظیمات");
        Activity settings = start(open);
        assertTrue(settings instanceof SettingsActivity);

        click(settings, R.id.settings_rb_text_large);
        click(settings, R.id.settings_sw_notifications);
        click(settings, R.id.settings_sw_private);
        // Waits for the privacy toast, then confirms the server stored is_private as 1.
        waitFor(() -> "حساب کاربری شما خصوصی شد.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, new JSONObject(call(AccountStore.getToken(app()), "init_info", null)).getInt("is_private"));

        int[] rows = {R.id.settings_txt_edit_profile, R.id.settings_txt_change_password,
                R.id.settings_txt_change_mobile, R.id.settings_txt_blocked_users};
        Class<?>[] screens = {UpdateProfileActivity.class, ChangePasswordActivity.class,
                ChangeMobileActivity.class, BlockedUsersActivity.class};
        // Each settings row opens its own screen; rows and screens are paired by index.
        for (int i = 0; i < rows.length; i++) {
            click(settings, rows[i]);
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }

        // With notifications off, a support push is stored but not shown.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The push carries type 9, which is why getNotifications(9) counts it. The notification
        // manager shadow's size of 0 shows nothing was posted.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("data",
                "{\"title\":\"پشتیبانی\",\"message\":\"پاسخ شما\",\"payload\":{\"type\":9}}")));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(1, DatabaseHelper.getInstance(app()).getNotifications(9).size());

        // Back on the main screen, the larger text size shows once it has rebuilt itself.
        click(settings, R.id.settings_txt_back);
        // After the settings result is handed back, a new resumed MainActivity, different from the
        // original, is expected to appear.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        // A one-element array lets the lambda pass the Activity it finds back out.
        Activity[] rebuilt = new Activity[1];
        waitFor(() -> {
            for (Activity shown : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                if (shown instanceof MainActivity && shown != main) {
                    rebuilt[0] = shown;
                }
            }
            // The wait ends only when the new instance has also finished loading, so its drawer
            // shows the chosen text size.
            return rebuilt[0] != null && rebuilt[0].findViewById(R.id.main_splash).getVisibility() != View.VISIBLE;
        });
        float after = ((TextView) rebuilt[0].findViewById(R.id.drawer_txt_name)).getTextSize();
        assertTrue(before + " -> " + after, after > before);
    }
}
