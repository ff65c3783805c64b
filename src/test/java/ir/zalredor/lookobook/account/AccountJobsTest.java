/*
 * Walks the account screens as a user would, against the shared stub server. Each test starts a
 * screen, types into its EditTexts, clicks and idles the main looper. It then checks toasts,
 * MessageDialogs, the next started activity, stored settings and the server's record of calls.
 * Invalid input comes first and must leave server.calls() the same size, which shows the screen
 * refused it before any request. Valid input then finishes the job. Usernames and mobile numbers
 * differ between tests because one server serves the whole class.
 */
package ir.zalredor.lookobook.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ir.zalredor.lookobook.AppTestBase;
import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.modules.activation.ActivationActivity;
import ir.zalredor.lookobook.modules.intro.IntroActivity;
import ir.zalredor.lookobook.modules.login.LoginActivity;
import ir.zalredor.lookobook.modules.main.MainActivity;
import ir.zalredor.lookobook.modules.register.RegisterActivity;
import ir.zalredor.lookobook.utils.AccountStore;
import ir.zalredor.lookobook.utils.SettingsStore;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J2-J6: intro, register, activate, log in, reset a forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestBase {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Always uses the same name, username and password. Only the mobile number and the repeat
     * vary, followed by a submit.
     */
    private static void register(Activity register, String mobile, String repeat) {
        type(register, R.id.register_edt_name, "نیما");
        type(register, R.id.register_edt_username, "nima");
        type(register, R.id.register_edt_mobile, mobile);
        type(register, R.id.register_edt_password, "nima1234");
        type(register, R.id.register_edt_password_repeat, repeat);
        click(register, R.id.register_btn_submit);
    }

    /**
     * performClick runs the listener at once, and idle then runs the work it posted to the main
     * looper.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a shown MessageDialog (not the progress one) and returns its texts. */
    private static Dialog waitForMessage() {
        // The message view tells a MessageDialog apart from the progress dialog, which is also the
        // latest dialog while it shows.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_txt_message) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_txt_message)).getText().toString();
    }

    @Test
    public void j2IntroShowsDoneOnlyOnTheLastSlideThenRegisters() {
        Activity main = start(new Intent(Intent.ACTION_MAIN).setClassName(app(), MainActivity.class.getName()));
        assertTrue(main.isFinishing());
        Activity intro = startNext();
        assertTrue(intro instanceof IntroActivity);
        // Two next clicks from slide 0 reach slide 2, and done stays hidden until then.
        for (int slide = 0; slide < 2; slide++) {
            assertEquals(View.GONE, intro.findViewById(R.id.intro_txt_done).getVisibility());
            click(intro, R.id.intro_txt_next);
        }
        assertEquals(View.GONE, intro.findViewById(R.id.intro_txt_next).getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.intro_txt_done).getVisibility());
        click(intro, R.id.intro_txt_done);
        assertTrue(new SettingsStore(app()).getBoolean("intro_passed", false));
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void j3RegisterRefusesADifferentRepeatThenRegisters() {
        Activity register = start(new Intent(app(), RegisterActivity.class));
        // A repeat that differs by one character is refused on the device: a toast shows and no
        // user is created, so userId returns -1.
        register(register, "09125550001", "nima1235");
        assertEquals("تکرار رمز عبور صحیح نمیباشد.", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, server.userId("nima"));

        type(register, R.id.register_edt_password_repeat, "nima1234");
        click(register, R.id.register_btn_submit);
        Dialog dialog = waitForMessage();
        assertTrue(message(dialog).contains("09125550001"));
        assertTrue(server.userId("nima") > 0);
        // The number is stored under MOBILE, which j4 also sets before it opens the activation
        // screen.
        assertEquals("09125550001", new SettingsStore(app()).getString("MOBILE", (String) null));
        dialog.findViewById(R.id.dialog_btn_Positive).performClick();
        assertEquals(ActivationActivity.class.getName(),
                shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        // Within a day of registering, the register screen goes straight on to activation.
        Activity again = start(new Intent(app(), RegisterActivity.class));
        assertTrue(again.isFinishing());
        assertEquals(ActivationActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // A wrong number: back on the register screen, the same username takes the right number.
        Activity activation = start(new Intent(app(), ActivationActivity.class));
        click(activation, R.id.activation_txt_wrong_number);
        // The same username registers again with another number, and the dialog then shows the new
        // number.
        register(startNext(), "09125550011", "nima1234");
        assertTrue(message(waitForMessage()).contains("09125550011"));
    }

    @Test
    public void j4ActivationRefusesAShortCodeResendsThenActivates() throws Exception {
        String mobile = "09125550002";
        // Registers straight through the API and stores MOBILE, so the test starts at activation
        // in the state registration would leave.
        post("register", new JSONObject().put("name", "لیلا").put("username", "leila")
                .put("mobile", mobile).put("password", "leila123"));
        new SettingsStore(app()).putString("MOBILE", mobile);
        Activity activation = start(new Intent(app(), ActivationActivity.class));

        type(activation, R.id.activation_edt_code, "123");
        // A three-digit code is refused locally, so the call count must stay as it was.
        int calls = server.calls().size();
        click(activation, R.id.activation_btn_submit);
        assertEquals("کد 4 رقمی را وارد کنید.", ShadowToast.getTextOfLatestToast());
        assertEquals(calls, server.calls().size());

        // Moves the main looper clock forward 61 seconds, past the wait the screen keeps before it
        // offers a resend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(activation.findViewById(R.id.activation_txt_resend_code).isShown());
        click(activation, R.id.activation_txt_resend_code);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("کد جدید"));
        // Reads the code the server issued for this number, so the test can type the real one.
        String code = server.lastSmsCode(mobile);

        type(activation, R.id.activation_edt_code, code);
        click(activation, R.id.activation_btn_submit);
        waitFor(() -> AccountStore.hasToken(app()));
        Intent next = shadowOf(activation).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void j5LoginRefusesAShortUsernameAndAWrongPasswordThenLogsIn() {
        Activity login = start(new Intent(app(), LoginActivity.class));
        type(login, R.id.login_edt_username, "sar");
        type(login, R.id.login_edt_password, "sara1234");
        int calls = server.calls().size();
        click(login, R.id.login_btn_submit);
        assertEquals("نام کاربری حداقل باید 4 کاراکتر باشد.", ShadowToast.getTextOfLatestToast());
        assertEquals(calls, server.calls().size());

        type(login, R.id.login_edt_username, "sara");
        type(login, R.id.login_edt_password, "sara9999");
        click(login, R.id.login_btn_submit);
        Dialog refusal = waitForMessage();
        // The dialog shows the server's status code 460 in front of its message.
        assertEquals("460 : نام کاربری یا رمز عبور اشتباه است.", message(refusal));
        assertFalse(AccountStore.hasToken(app()));
        refusal.findViewById(R.id.dialog_btn_negative).performClick();

        type(login, R.id.login_edt_password, "sara1234");
        click(login, R.id.login_btn_submit);
        waitFor(() -> AccountStore.hasToken(app()));
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j6ResetRefusesAShortMobileThenSetsANewPassword() throws Exception {
        Activity login = start(new Intent(app(), LoginActivity.class));
        click(login, R.id.login_txt_forget_password);
        Activity reset = startNext();
        // Seven digits count as incomplete and are refused before any request.
        type(reset, R.id.forget_password_edt_mobile, "0912000");
        int calls = server.calls().size();
        click(reset, R.id.forget_password_btn_submit);
        assertEquals("شماره موبایل خود را بصورت کامل وارد کنید.", ShadowToast.getTextOfLatestToast());
        assertEquals(calls, server.calls().size());

        type(reset, R.id.forget_password_edt_mobile, "09120000002");
        click(reset, R.id.forget_password_btn_submit);
        // The code and password fields appear only after the server has accepted the mobile
        // number.
        waitFor(() -> reset.findViewById(R.id.forget_password_edt_code).getVisibility() == View.VISIBLE);
        type(reset, R.id.forget_password_edt_code, server.lastSmsCode("09120000002"));
        type(reset, R.id.forget_password_edt_password, "reza5678");
        type(reset, R.id.forget_password_edt_password_repeat, "reza5678");
        click(reset, R.id.forget_password_btn_submit);
        Dialog done = waitForMessage();
        assertTrue(message(done).startsWith("رمز عبور شما تغییر کرد"));
        done.findViewById(R.id.dialog_btn_negative).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        // Checks the change on the server by logging in with the new password outside the app.
        assertTrue(new JSONObject(post("login", new JSONObject().put("mobname", "reza")
                .put("password", "reza5678"))).has("api_key"));
        // Another reset within 5 minutes is refused.
        Activity soon = start(new Intent(app(), LoginActivity.class));
        click(soon, R.id.login_txt_forget_password);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("5 دقیقه"));
        // The refusal is local: a toast shows and no activity is started.
        assertNull(shadowOf(soon).getNextStartedActivity());
    }
}
