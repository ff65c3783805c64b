/*
 * Robolectric tests that drive the main screen and its wall against a test server. Each test logs
 * a user in and opens MainActivity through openMain, which waits until the splash view is gone. It
 * then clicks views, answers dialogs and checks both the rows on screen and the server's JSON
 * through read or as. Screens that a click asks for are only recorded as started intents, so the
 * test launches them itself and later hands their results back with receiveResult; the order
 * start, act, finish, hand back must be kept or the caller never sees the change. The helpers
 * pullToRefresh, row and mediaStoreWithOnePicture stand in for the refresh gesture, scrolling and
 * the phone's picture gallery, which the tests cannot reach directly.
 */
package ir.zalredor.lookobook.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import ir.zalredor.lookobook.AppTestBase;
import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.modules.library.LibraryActivity;
import ir.zalredor.lookobook.modules.main.MainActivity;
import ir.zalredor.lookobook.modules.new_post.NewPostActivity;
import ir.zalredor.lookobook.modules.page.PageActivity;
import ir.zalredor.lookobook.utils.AccountStore;
import ir.zalredor.lookobook.utils.SettingsStore;
import ir.zalredor.lookobook.widgets.CustomTabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen and the wall: J8 to J11. */
@RunWith(RobolectricTestRunner.class)
public class WallJobsTest extends AppTestBase {

    /**
     * Callers rely on this wait: only once the splash view is GONE do the wall's views exist with
     * content, so the tests below can look up wall_rcv right away.
     */
    static MainActivity openMain() {
        MainActivity main = start(new Intent(app(), MainActivity.class));
        waitFor(() -> main.findViewById(R.id.main_splash).getVisibility() == View.GONE);
        return main;
    }

    /**
     * Casts the view to TextView, so an id naming another view type throws ClassCastException, and
     * an id missing from the dialog throws NullPointerException.
     */
    static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** J9: paging, pull to refresh (a second pull while loading is ignored), like, unlike and share. */
    @Test
    public void wallPagesRefreshesLikesAndShares() throws Exception {
        // Four posts by another user are made before login; together with what the server already
        // holds, the first wall page is expected to fill to exactly 10 rows.
        for (int i = 1; i <= 4; i++) {
            as("reza", "status", new JSONObject().put("text", "پست دیوار " + i));
        }
        loginAs("sara", "sara1234");
        MainActivity main = openMain();
        RecyclerView wall = main.findViewById(R.id.wall_rcv);
        waitFor(() -> wall.getAdapter().getItemCount() == 10);

        // This post is made after the first page loaded, so only a refresh can bring it in; its id
        // is kept to read its like and share counts from the server later.
        int newest = new JSONObject(as("reza", "status", new JSONObject().put("text", "تازه‌ترین پست"))).getInt("id");
        // Both pulls happen while the latch is held, so the second arrives while the first is
        // still loading; once released, the wall must still hold 10 rows rather than two pages'
        // worth.
        CountDownLatch hold = holdTasks();
        pullToRefresh((View) wall.getParent());
        pullToRefresh((View) wall.getParent());
        hold.countDown();
        waitFor(() -> texts(row(wall, 0)).contains("تازه‌ترین پست"));
        assertEquals(10, wall.getAdapter().getItemCount());
        // Scrolling to the last row of the first page (position 9 of 10) must trigger loading the
        // next page, shown by the row count growing and by the server's call log holding the
        // page-2 request.
        wall.scrollToPosition(9);
        waitFor(() -> wall.getAdapter().getItemCount() > 10);
        assertTrue(server.calls().contains("wall/2"));

        // Each click is checked on the server as the same user: the first sets is_like to 1, the
        // second brings likes back to 0.
        row(wall, 0).findViewById(R.id.item_profile_post_txt_like).performClick();
        waitFor(() -> read("sara", "status/" + newest).optInt("is_like") == 1);
        row(wall, 0).findViewById(R.id.item_profile_post_txt_like).performClick();
        waitFor(() -> read("sara", "status/" + newest).optInt("likes") == 0);

        // The first share is cancelled with the negative button; the second is confirmed, and only
        // that one should reach the server.
        row(wall, 0).findViewById(R.id.item_profile_post_txt_share).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("پست انتخابی در صفحه شما به اشتراک گذاشته شود؟", dialogText(ask, R.id.dialog_txt_message));
        ask.findViewById(R.id.dialog_btn_negative).performClick();
        row(wall, 0).findViewById(R.id.item_profile_post_txt_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_Positive).performClick();
        waitFor(() -> "پست در صفحه‌ی شما به اشتراک گذاشته شد.".equals(ShadowToast.getTextOfLatestToast()));
        // The share becomes the newest entry on the user's own profile, with type 4 and
        // fk_post_share holding the original post's id; the original's shares count rises to 1.
        JSONArray mine = read("sara", "scrollProfile/1/1").getJSONArray("posts");
        assertEquals(4, mine.getJSONObject(0).getInt("type"));
        assertEquals(newest, mine.getJSONObject(0).getInt("fk_post_share"));
        assertEquals(1, read("sara", "status/" + newest).getInt("shares"));
    }

    /** J9: a pull that fails, retried, gives the wall afresh rather than adding its first page again. */
    @Test
    public void aRetriedRefreshReplacesTheWall() throws Exception {
        loginAs("sara", "sara1234");
        MainActivity main = openMain();
        RecyclerView wall = main.findViewById(R.id.wall_rcv);
        waitFor(() -> wall.getAdapter().getItemCount() > 0);
        // The row count and the number of dialogs shown so far are taken first, so later waits and
        // asserts compare against them.
        int shown = wall.getAdapter().getItemCount();
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Pointing server_root at port 1 on the local host makes the next pull fail and show an
        // error dialog.
        SettingsStore root = new SettingsStore(app(), "server");
        root.putString("server_root", "http://127.0.0.1:1/");
        pullToRefresh((View) wall.getParent());
        waitFor(() -> ShadowDialog.getShownDialogs().size() > dialogs);
        // left with exit, the failed pull does not stop the next one
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_negative).performClick();
        // A second pull after leaving the first error must bring a new dialog, which shows the
        // failed pull left refreshing usable.
        pullToRefresh((View) wall.getParent());
        waitFor(() -> ShadowDialog.getShownDialogs().size() > dialogs + 1);
        // The real root is restored before retry is pressed, so the retry succeeds; the wall must
        // then hold the same count as before, not the first page added twice.
        root.putString("server_root", server.getRoot());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_Positive).performClick();
        waitFor(() -> main.findViewById(R.id.wall_pgb).getVisibility() == View.GONE);
        assertEquals(shown, wall.getAdapter().getItemCount());
    }

    /** J10: a post with hashtags and a picked, cropped, compressed picture; an empty one; a page post. */
    @Test
    public void newPostsWithHashtagsAndPicture() throws Exception {
        loginAs("reza", "reza1234");
        MainActivity main = openMain();
        RecyclerView wall = main.findViewById(R.id.wall_rcv);
        waitFor(() -> wall.getAdapter().getItemCount() > 0);
        // The click only records an intent; it is started by hand, and the same intent is used
        // later as the request when the form's result goes back to the main screen.
        main.findViewById(R.id.wall_btn_new_post).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        NewPostActivity form = start(request);
        // Submitting the empty form must keep it open and make no server call, checked by the call
        // count staying the same.
        int calls = server.calls().size();
        form.findViewById(R.id.new_post_btn_submit).performClick();
        assertFalse(form.isFinishing());
        assertEquals(calls, server.calls().size());

        ((EditText) form.findViewById(R.id.new_post_edt_text)).setText("عکس تازه #داستان-کوتاه");
        // The fake media provider and the storage permission must be in place before the gallery
        // click, since the pick result is resolved through them.
        mediaStoreWithOnePicture();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.findViewById(R.id.new_post_txt_gallery).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The pick answers with the media-documents URI for image 7, which the fake provider
        // resolves to the cached PNG's path.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.providers.media.documents/document/image%3A7")));
        Intent cropRequest = shadowOf(form).getNextStartedActivity();
        // The crop screen the form asked for is built and set up directly, and whatever result it
        // has set is fed back to the form.
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        shadowOf(form).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        form.findViewById(R.id.new_post_btn_submit).performClick();
        waitFor(form::isFinishing);
        // The main screen only shows the new post at row 0 after it receives the form's result.
        shadowOf(main).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(texts(row(wall, 0)).contains("عکس تازه #داستان-کوتاه"));

        // The helper's hashtag (with a "-" the server's own reading stops at) came as a list.
        JSONObject made = new JSONArray(as("reza", "search/hashtag", new JSONObject().put("word", "داستان-کوتاه"))).getJSONObject(0);
        assertEquals("عکس تازه #داستان-کوتاه", made.getString("text"));
        assertTrue(made.getString("pic"), made.getString("pic").endsWith(".jpg"));

        // A post made from page 1's own new-post button is read back as the first post of the
        // page's first page, with type 3.
        PageActivity page = start(new Intent(app(), PageActivity.class).putExtra("PAGE_ID", 1));
        waitFor(() -> page.findViewById(R.id.page_btn_new_post).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.page_btn_new_post).performClick();
        NewPostActivity pageForm = (NewPostActivity) startNext();
        ((EditText) pageForm.findViewById(R.id.new_post_edt_text)).setText("خبر صفحه");
        pageForm.findViewById(R.id.new_post_btn_submit).performClick();
        waitFor(pageForm::isFinishing);
        JSONObject pagePost = read("reza", "page/1/1").getJSONArray("posts").getJSONObject(0);
        assertEquals("خبر صفحه", pagePost.getString("text"));
        assertEquals(3, pagePost.getInt("type"));
    }

    /** J11: from a card's manage screen, edit and delete my posts, report someone else's (not when empty). */
    @Test
    public void manageEditsDeletesAndReportsPosts() throws Exception {
        // Posts are made oldest first, so newest-first the wall shows the one to delete at row 0,
        // the one to edit at row 1 and the other user's at row 2.
        as("reza", "status", new JSONObject().put("text", "برای گزارش"));
        int edited = new JSONObject(as("sara", "status", new JSONObject().put("text", "برای ویرایش"))).getInt("id");
        as("sara", "status", new JSONObject().put("text", "برای حذف"));
        loginAs("sara", "sara1234");
        MainActivity main = openMain();
        RecyclerView wall = main.findViewById(R.id.wall_rcv);
        waitFor(() -> wall.getAdapter().getItemCount() > 0);

        // Edit path: the manage screen opens the form filled with the old text; the form's result
        // goes to the manage screen, then the manage screen's result goes to the main screen,
        // which must redraw row 1.
        Activity manage = manage(main, row(wall, 1));
        manage.findViewById(R.id.manage_post_btn_edit).performClick();
        Intent editRequest = shadowOf(manage).getNextStartedActivity();
        NewPostActivity form = start(editRequest);
        EditText text = form.findViewById(R.id.new_post_edt_text);
        assertEquals("برای ویرایش", text.getText().toString());
        text.setText("ویرایش شد");
        form.findViewById(R.id.new_post_btn_submit).performClick();
        waitFor(form::isFinishing);
        shadowOf(manage).receiveResult(editRequest, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        returnResult(main, manage);
        assertTrue(texts(row(wall, 1)).contains("ویرایش شد"));
        assertEquals("ویرایش شد", read("sara", "status/" + edited).getString("text"));

        // The count is taken before deletion so the wall can be checked to shrink by exactly one.
        int count = wall.getAdapter().getItemCount();
        manage = manage(main, row(wall, 0));
        manage.findViewById(R.id.manage_post_btn_delete).performClick();
        assertEquals("حذف ارسال", dialogText(ShadowDialog.getLatestDialog(), R.id.dialog_txt_title));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_Positive).performClick();
        waitFor(manage::isFinishing);
        assertEquals("پست حذف شد.", ShadowToast.getTextOfLatestToast());
        returnResult(main, manage);
        assertEquals(count - 1, wall.getAdapter().getItemCount());
        assertFalse(texts(row(wall, 0)).contains("برای حذف"));
        // Passing null reads the raw profile answer as a string, and the deleted text must be
        // absent from it.
        assertFalse(as("sara", "scrollProfile/1/1", null).contains("برای حذف"));

        // With the row-0 post gone, the other user's post has moved up to row 1; its manage screen
        // hides the delete button.
        assertTrue(texts(row(wall, 1)).contains("برای گزارش"));
        manage = manage(main, row(wall, 1));
        assertEquals(View.GONE, manage.findViewById(R.id.manage_post_btn_delete).getVisibility());
        manage.findViewById(R.id.manage_post_btn_report).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        // A report with an empty description keeps the dialog open and sends no report/post call;
        // only after text is entered does submit finish the manage screen.
        report.findViewById(R.id.report_post_btn_submit).performClick();
        assertTrue(report.isShowing());
        assertFalse(server.calls().contains("report/post"));
        ((EditText) report.findViewById(R.id.report_post_edt_description)).setText("تبلیغ است");
        report.findViewById(R.id.report_post_btn_submit).performClick();
        waitFor(manage::isFinishing);
        assertEquals("گزارش شما ثبت شد و بررسی خواهد شد.", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the card's manage icon and opens the manage screen it asks for. */
    static Activity manage(MainActivity main, View card) {
        // The manage screen is opened by startNext from whatever the click asked to start.
        card.findViewById(R.id.item_profile_post_txt_manage).performClick();
        return startNext();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    static void returnResult(Activity caller, Activity finished) {
        // The finished screen's own starting intent is passed as the request, so the caller
        // receives the result as an answer to the request that started that screen.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The phone's media store, holding one picture under id 7 (what a document pick names). */
    static void mediaStoreWithOnePicture() throws Exception {
        // A 1200x900 PNG is written to the cache directory so the crop and compression steps work
        // on a real file.
        File picture = new File(app().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The provider is registered under the authority media; it answers queries but inserts
        // nothing and deletes or updates no rows.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                // The row carries one value, so it fits only a one-column projection; MatrixCursor
                // rejects a row whose length differs from its column count. Any selection other
                // than "7" gets an empty cursor.
                MatrixCursor cursor = new MatrixCursor(columns);
                if (args != null && args[0].equals("7")) {
                    cursor.addRow(new Object[] {picture.getAbsolutePath()});
                }
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return "image/png";
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String where, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String where, String[] args) {
                return 0;
            }
        });
    }

    /**
     * A pull to refresh: what SwipeRefreshLayout calls at the end of the pull's spinner animation
     * (view animations don't run under Robolectric, so the gesture can't reach it).
     */
    static void pullToRefresh(View layout) throws Exception {
        // onRefresh is called directly through the private mListener field; a different field name
        // throws NoSuchFieldException, and a layout with no listener set gives a
        // NullPointerException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The shown row at this adapter position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // Idling the main looper lets the list lay out after the scroll; without it the holder may
        // not exist yet, findViewHolderForAdapterPosition returns null and itemView throws.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The server's JSON answer to this user for a read path. */
    static JSONObject read(String user, String path) {
        // Any parse failure becomes an AssertionError, so the method needs no throws clause and
        // can be called inside the lambdas given to waitFor.
        try {
            return new JSONObject(as(user, path, null));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** J8: a failed step offers retry, exit and the offline library; retry goes on to the main screen. */
    @Test
    public void mainScreenLoadsInTurnDrawerAndTabs() throws Exception {
        // The real token is saved, then an invalid one is stored, so the first loading step fails
        // and shows the three-button error dialog.
        loginAs("sara", "sara1234");
        String token = AccountStore.getToken(app());
        AccountStore.saveToken(app(), "not-a-token");
        MainActivity main = start(new Intent(app(), MainActivity.class));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("درخواست نامعتبر است", dialogText(error, R.id.dialog_txt_message));
        assertEquals("تلاش مجدد", dialogText(error, R.id.dialog_btn_Positive));
        assertEquals("خروج", dialogText(error, R.id.dialog_btn_negative));
        assertEquals("کتابخانه آفلاین", dialogText(error, R.id.dialog_btn_neutral));

        // The real token is put back before retry, so the retried step succeeds and the splash
        // goes away.
        AccountStore.saveToken(app(), token);
        error.findViewById(R.id.dialog_btn_Positive).performClick();
        waitFor(() -> main.findViewById(R.id.main_splash).getVisibility() == View.GONE);

        // The drawer for this user must list the writing-panel entry and must leave out page
        // management and the writer request.
        main.findViewById(R.id.main_txt_drawer).performClick();
        assertEquals("سارا احمدی", ((TextView) main.findViewById(R.id.drawer_txt_name)).getText().toString());
        List<String> drawer = texts(main.findViewById(R.id.main_rcv_drawer));
        assertTrue(drawer.toString(), drawer.contains("ورود به پنل نویسندگی"));
        assertFalse(drawer.contains("مدیریت پیج"));
        assertFalse(drawer.contains("درخواست نویسندگی"));

        // Tabs 0 and 2 each set the title text, and tab 3 hides the title.
        CustomTabLayout tabs = main.findViewById(R.id.main_tab);
        TextView title = main.findViewById(R.id.main_txt_title);
        tabs.getTabAt(0).select();
        assertEquals("اعلان\u200cها", title.getText().toString());
        tabs.getTabAt(2).select();
        assertEquals("داستان\u200cهای در حال تایپ", title.getText().toString());
        tabs.getTabAt(3).select();
        assertEquals(View.GONE, title.getVisibility());

        // A failed step's third button leaves for the offline library.
        AccountStore.saveToken(app(), "not-a-token");
        MainActivity again = start(new Intent(app(), MainActivity.class));
        waitFor(() -> ShadowDialog.getLatestDialog() != error && ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_neutral).performClick();
        assertEquals(LibraryActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
