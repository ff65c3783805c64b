/*
 * Checks where the launcher entry leads in each stored state. With nothing stored, MainActivity
 * finishes and starts the intro. With intro_passed but no token, it starts registration. With a
 * token, it stays open and fills its four tabs from the stub server. The last test stops and
 * restarts MainActivity right after setup and checks that the splash still ends up GONE.
 */
package ir.zalredor.lookobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import ir.zalredor.lookobook.modules.intro.IntroActivity;
import ir.zalredor.lookobook.modules.main.MainActivity;
import ir.zalredor.lookobook.modules.register.RegisterActivity;
import ir.zalredor.lookobook.utils.SettingsStore;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartRoutesTest extends AppTestBase {

    private Activity launch() {
        return start(new Intent(Intent.ACTION_MAIN).setClassName(app(), MainActivity.class.getName()));
    }

    @Test
    public void firstLaunchOpensTheIntroAndNoTokenOpensRegistration() {
        // In both cases MainActivity finishes and leaves its target as the next started intent,
        // which startNext removes and starts.
        assertTrue(launch().isFinishing());
        assertTrue(startNext() instanceof IntroActivity);

        new SettingsStore(app()).putBoolean("intro_passed", true);
        assertTrue(launch().isFinishing());
        assertTrue(startNext() instanceof RegisterActivity);
    }

    @Test
    public void aTokenOpensTheMainScreenWithItsFourTabsFilled() throws Exception {
        loginAs("sara", "sara1234");
        Activity main = launch();
        waitFor(() -> main.findViewById(R.id.main_splash).getVisibility() != View.VISIBLE);

        ViewPager pager = main.findViewById(R.id.main_vpg);
        // Four pages, and the page shown at start has the title checked on the next line.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("ارسال ها", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        assertEquals("سارا احمدی", ((TextView) main.findViewById(R.id.drawer_txt_name)).getText().toString());

        // The wall's posts, the book and novel categories and the notifications come from the server.
        waitFor(() -> texts(pager).toString().contains("کتاب هفته: باغ آینه‌ها"));
        List<String> shown = texts(pager);
        // These texts come from three different tabs, so the pager must have built and filled more
        // than the current page.
        assertTrue(shown.contains("تازه‌ها"));
        assertTrue(shown.contains("در حال تایپ"));
        assertTrue(shown.contains("درخواست های دوستی"));
        // the device's push token goes to the server
        waitFor(() -> server.calls().contains("update_gcm"));
    }

    @Test
    public void leavingDuringTheLoadsAndComingBackOpensTheMainScreen() throws Exception {
        loginAs("sara", "sara1234");
        // MainActivity is taken through pause and stop and back to resume straight after setup,
        // while its loads may still be running. The check is for GONE, which is stricter than the
        // other test's "not VISIBLE".
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        main.restart().start().resume();
        waitFor(() -> main.get().findViewById(R.id.main_splash).getVisibility() == View.GONE);
    }
}
