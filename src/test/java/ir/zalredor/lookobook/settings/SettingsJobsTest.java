/*
 * Covers the change-password, change-mobile and blocked-users screens that the settings hub opens,
 * for seed users against the test server. openFromSettings logs in, taps a row and returns the
 * screen that row starts. Each test types into fields, submits, and then checks the toast, the
 * server's call log and the server state, read back through post() or call(). A rejected input is
 * shown to add no server call by comparing the call count before and after the submit.
 */
package ir.zalredor.lookobook.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import ir.zalredor.lookobook.AppTestBase;
import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.modules.settings.SettingsActivity;
import ir.zalredor.lookobook.utils.AccountStore;
import ir.zalredor.lookobook.utils.SettingsStore;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J39-J41: the account screens that the settings hub opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppTestBase {

    /** Logs in, opens settings and taps the row; returns the screen it opens. */
    private static Activity openFromSettings(String username, int row) throws Exception {
        loginAs(username, username + "1234");
        Activity settings = start(new Intent(app(), SettingsActivity.class));
        click(settings, row);
        return startNext();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper after each click, so posted work such as a toast or a dialog is
        // done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void j39ChangePasswordRefusesAShortOneThenTheNewOneLogsIn() throws Exception {
        Activity screen = openFromSettings("mina", R.id.settings_txt_change_password);
        type(screen, R.id.change_password_edt_current, "mina1234");
        type(screen, R.id.change_password_edt_new, "abcd");
        type(screen, R.id.change_password_edt_new_confirm, "abcd");
        // Counted just before the submit, so an unchanged count proves the short password was
        // refused on the device.
        int calls = server.calls().size();
        click(screen, R.id.change_password_btn_submit);
        assertEquals("رمز عبور جدید حداقل باید 5 کاراکتر باشد.", ShadowToast.getTextOfLatestToast());
        assertEquals(calls, server.calls().size());

        type(screen, R.id.change_password_edt_new, "mina5678");
        type(screen, R.id.change_password_edt_new_confirm, "mina5678");
        click(screen, R.id.change_password_btn_submit);
        waitFor(screen::isFinishing);
        assertEquals("رمزعبور تغییر یافت.", ShadowToast.getTextOfLatestToast());
        // A fresh login with the new password that returns an api_key proves the change took
        // effect on the server.
        assertTrue(new JSONObject(post("login", new JSONObject().put("mobname", "mina")
                .put("password", "mina5678"))).has("api_key"));
    }

    @Test
    public void j40ChangeMobileRefusesAShortCodeThenChangesTheNumber() throws Exception {
        Activity screen = openFromSettings("reza", R.id.settings_txt_change_mobile);
        type(screen, R.id.change_mobile_edt_new, "09127770002");
        click(screen, R.id.change_mobile_btn_submit);
        // The code field appears only after the first submit of the new number.
        waitFor(() -> screen.findViewById(R.id.change_mobile_edt_code).isShown());
        type(screen, R.id.change_mobile_edt_code, "12");
        int calls = server.calls().size();
        click(screen, R.id.change_mobile_btn_submit);
        assertEquals("کد امنیتی 4 رقمی را وارد کنید.", ShadowToast.getTextOfLatestToast());
        assertEquals(calls, server.calls().size());

        // Uses the last code the server sent to the new number, so the test does not depend on its
        // value.
        type(screen, R.id.change_mobile_edt_code, server.lastSmsCode("09127770002"));
        click(screen, R.id.change_mobile_btn_submit);
        waitFor(screen::isFinishing);
        assertEquals("09127770002", new SettingsStore(app()).getString("my_mobile", (String) null));
        // The new number is checked both in local settings and in the server's init_info.
        assertEquals("09127770002", new JSONObject(call(AccountStore.getToken(app()), "init_info", null)).getString("phone"));
    }

    @Test
    public void j41BlockedUsersAsksBeforeUnblocking() throws Exception {
        loginAs("sara", "sara1234");
        // Mina is blocked through the API directly, so the list below starts with her single
        // entry.
        call(AccountStore.getToken(app()), "block_friend/" + server.userId("mina"), null);
        Activity screen = openFromSettings("sara", R.id.settings_txt_blocked_users);
        RecyclerView list = screen.findViewById(R.id.blocked_rcv);
        // Waits for both an adapter and a first-row holder, since the holder exists only after the
        // list has laid that row out.
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        assertTrue(texts(list).contains("@mina"));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_blocked_btn_unblock).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("رفع بلاک کاربر"));
        // Declining keeps the row and sends no cancel_friendship call for mina.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_negative).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(server.calls().contains("cancel_friendship/" + server.userId("mina")));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_blocked_btn_unblock).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_Positive).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        // The server's own blocked list confirms the unblock, not just the adapter.
        assertEquals(0, new JSONArray(call(AccountStore.getToken(app()), "blocked_friends", null)).length());
    }
}
