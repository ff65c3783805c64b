/*
 * Drives the book screens through Robolectric and checks both what they show and the server's log
 * of calls. The static helpers here are also used by the library and novel tests. They find a view
 * by its trimmed text, click its nearest clickable ancestor, start the main screen on a tab, and
 * bind the download service. They also check the reader intent, read a TextView, wait for a toast
 * and answer a confirmation dialog. Downloads need hostDownloadService to run first, and the
 * cancel-while-downloading step needs the server's lock held.
 */
package ir.zalredor.lookobook.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.zalredor.lookobook.AppTestBase;
import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.database.DatabaseHelper;
import ir.zalredor.lookobook.modules.book.BookActivity;
import ir.zalredor.lookobook.modules.main.MainActivity;
import ir.zalredor.lookobook.utils.AppPaths;

import com.folioreader.activity.FolioActivity;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J17, J19, J20, J21: the book screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BookJobsTest extends AppTestBase {

    /** Clicks the nearest view that listens for clicks, from the TextView showing this text. */
    static void tap(View root, String text) {
        // On a miss, the error lists every text under the root, so a failed tap shows what the
        // screen held.
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("not shown: " + text + " in " + texts(root));
        }
        // Climbs from the matched TextView through its parents until one has a click listener.
        // This handles rows where the whole item, not the label, takes the click.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static View find(View view, String text) {
        // Compares the trimmed text exactly, so surrounding whitespace in a label still matches
        // but a partial text does not.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Searches depth-first in child order and returns the first match, so when texts
            // repeat the one highest in the layout wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Activity mainOnTab(int tab) {
        // TAB_INDEX picks the tab MainActivity opens on; the wait lets the splash hide before the
        // tab's views are used.
        Activity main = start(new Intent(app(), MainActivity.class).putExtra("TAB_INDEX", tab));
        waitFor(() -> main.findViewById(R.id.main_splash).getVisibility() != View.VISIBLE);
        return main;
    }

    @Test
    public void bookCategoriesTabOpensACategoryGridThatPages() throws Exception {
        loginAs("sara", "sara1234");
        Activity main = mainOnTab(1);
        View tab = main.findViewById(R.id.book_category_ll_section1);
        assertTrue(texts(tab).contains("تازه\u200cها"));
        main.findViewById(R.id.book_category_txt_more_section1).performClick();

        Activity grid = startNext();
        RecyclerView list = grid.findViewById(R.id.book_category_detail_rcv);
        // page 1 holds both books of the category; the scroll asks for page 2, which is empty
        waitFor(() -> server.calls().contains("book_category/1/2"));
        waitFor(() -> grid.findViewById(R.id.book_category_detail_pgb).getVisibility() == View.GONE);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(texts(list).contains("سفر به ستاره\u200cی دور"));

        tap(list, "باغ آینه\u200cها");
        // getNextStartedActivity consumes the intent, so the opened book's id is checked once,
        // here.
        assertEquals(1, shadowOf(grid).getNextStartedActivity().getIntExtra("BOOK_ID", 0));
    }

    /**
     * Kept across tests so that every test binds the same service binder.
     */
    private static android.os.IBinder downloadService;

    /** Lets FileDownloader bind its download service, as the system would. */
    static void hostDownloadService() {
        // Registers filesystem stats for the root path with 1000 blocks in total, free and
        // available, so the downloader's space checks see room.
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1000, 1000, 1000);
        Intent intent = new Intent(app(), FileDownloadService.SeparateProcessService.class);
        if (downloadService == null) {
            // one service process for the JVM: FileDownloader keeps its connection in statics
            downloadService = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent).create().get().onBind(intent);
        }
        // Routes any bindService call for that component to the stored binder, as the system would
        // after starting the service.
        shadowOf(app()).setComponentNameAndServiceForBindService(intent.getComponent(), downloadService);
        // the service runs in its own process: the app's process holds no context until it sets one
        com.liulishuo.filedownloader.util.FileDownloadHelper.holdContext(null);
    }

    /** The next screen is the reader, asked for the downloaded file by its path, showing its title. */
    static void readerOpens(String fileName, String title) {
        // Peeks without consuming, so startNext below can still launch the same reader intent.
        Intent intent = shadowOf(app()).peekNextStartedActivity();
        // The reader gets the full path in the books folder and the SD_CARD source type, not a
        // URL.
        assertEquals(AppPaths.booksDir + fileName, intent.getStringExtra(FolioActivity.INTENT_EPUB_SOURCE_PATH));
        assertEquals(FolioActivity.EpubSourceType.SD_CARD, intent.getSerializableExtra(FolioActivity.INTENT_EPUB_SOURCE_TYPE));
        // The first text on the reader's screen starts with the title followed by a newline.
        assertTrue(texts(startNext().getWindow().getDecorView()).get(0).startsWith(title + "\n"));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void bookDetailFavouriteDownloadReadAndShare() throws Exception {
        loginAs("sara", "sara1234");
        hostDownloadService();
        Activity book = start(new Intent(app(), BookActivity.class).putExtra("BOOK_ID", 2));
        waitFor(() -> book.findViewById(R.id.book_btn_download).getVisibility() == View.VISIBLE);
        assertEquals("کتاب سفر به ستاره‌ی دور", text(book, R.id.book_txt_title));
        assertEquals("لیلا نوری", text(book, R.id.book_txt_translator));
        // The favourite count starts at 0, so the toggles below can be checked as 0, then 1, then
        // 0.
        assertEquals("0", text(book, R.id.book_txt_favs_count));

        book.findViewById(R.id.book_btn_fav).performClick();
        waitFor(() -> text(book, R.id.book_txt_favs_count).equals("1"));
        assertEquals("از لیست علاقه مندی حذف کنید", text(book, R.id.book_btn_fav));
        book.findViewById(R.id.book_btn_fav).performClick();
        waitFor(() -> text(book, R.id.book_txt_favs_count).equals("0"));
        // Each toggle sent its own request, so the count change came from the server and not only
        // from the screen.
        assertTrue(server.calls().containsAll(java.util.List.of("fav/2", "unfav/2")));

        // a second tap while the download runs (the server holds its reply) cancels it
        TextView download = book.findViewById(R.id.book_btn_download);
        // Holding the server object's lock keeps the download reply pending. Both the start click
        // and the cancel click must happen inside this block.
        synchronized (server) {
            download.performClick();
            waitFor(() -> download.getText().toString().equals("لغو دانلود"));
            download.performClick();
            // The label returns to the download text at once on cancel, without waiting for the
            // request to end.
            assertEquals("دانلود کتاب", download.getText().toString());
        }
        Thread.sleep(500); // the cancelled request ends once the server answers
        // The third click runs the download to its end, which saves the book and opens the reader.
        download.performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        readerOpens("book-2.epub", "سفر به ستاره‌ی دور");
        // The finished download is recorded in the local database, and as its first book.
        assertEquals(2, DatabaseHelper.getInstance(app()).getBooks().get(0).getId());
        // After the download the same button reads the downloaded file instead of fetching it
        // again.
        assertEquals("خواندن کتاب", text(book, R.id.book_btn_download));

        book.findViewById(R.id.book_btn_share).performClick();
        // The share goes through a chooser, which wraps the real send intent in EXTRA_INTENT.
        Intent share = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://books.example/book/2"));
        // the link opens the same book, also with a trailing slash and a query
        Activity linked = start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://books.example/book/2/?ref=1"), app(), BookActivity.class));
        waitFor(() -> text(linked, R.id.book_txt_title).equals("کتاب سفر به ستاره‌ی دور"));
    }

    static void waitForToast(String text) {
        // Compares with the latest toast only, so an earlier toast with the same text cannot
        // satisfy a later wait.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reviewsOfABookAndANovelAreStoredShownAndThenDeleted() throws Exception {
        loginAs("sara", "sara1234");
        Activity book = start(new Intent(app(), BookActivity.class).putExtra("BOOK_ID", 3));
        // The review form is looked up until it exists, as it is only added once the book's data
        // has loaded.
        waitFor(() -> book.findViewById(R.id.book_review_btn_submit) != null);
        android.widget.RatingBar rate = book.findViewById(R.id.book_review_rate);
        rate.setRating(4);
        ((TextView) book.findViewById(R.id.book_review_edt_text)).setText("خواندنی بود");
        book.findViewById(R.id.book_review_btn_submit).performClick();
        waitForToast("نظر شما ثبت شد.");
        waitFor(() -> text(book, R.id.book_review_btn_submit).equals("حذف نظر"));
        // After submitting, the rating and text stay on screen, now showing the stored review.
        assertEquals(4f, rate.getRating(), 0f);
        assertEquals("خواندنی بود", text(book, R.id.book_review_edt_text));

        // once a review exists the same button deletes it instead of sending a second one
        book.findViewById(R.id.book_review_btn_submit).performClick();
        waitForToast("نظر شما حذف شد.");
        waitFor(() -> text(book, R.id.book_review_btn_submit).equals("ثبت نظر"));
        // Exactly one review request shows the second click deleted the review rather than sending
        // it again.
        assertEquals(1, server.calls().stream().filter(c -> c.equals("review/book")).count());
        assertTrue(server.calls().stream().anyMatch(c -> c.startsWith("delete/review/")));

        // The novel screen's review form follows the same submit flow, with its own view ids.
        Activity novel = start(new Intent(app(), ir.zalredor.lookobook.modules.novel.NovelActivity.class).putExtra("NOVEL_ID", 2));
        waitFor(() -> novel.findViewById(R.id.novel_review_btn_submit) != null);
        ((android.widget.RatingBar) novel.findViewById(R.id.novel_review_rate)).setRating(5);
        ((TextView) novel.findViewById(R.id.novel_review_edt_text)).setText("عالی");
        novel.findViewById(R.id.novel_review_btn_submit).performClick();
        waitForToast("نظر شما ثبت شد.");
        waitFor(() -> text(novel, R.id.novel_review_btn_submit).equals("حذف نظر"));
        assertEquals(5f, ((android.widget.RatingBar) novel.findViewById(R.id.novel_review_rate)).getRating(), 0f);
    }

    static void answer(String title, int button) {
        // Reads the dialog most recently shown, so it must be called right after the tap that
        // opens it.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.dialog_txt_title)).getText().toString());
        // Every confirmation dialog carries the same fixed message; only the title differs.
        assertEquals("آیا مطمئن هستید؟", ((TextView) dialog.findViewById(R.id.dialog_txt_message)).getText().toString());
        dialog.findViewById(button).performClick();
    }

    @Test
    public void whoFavouritedABookAndWhoFollowsANovelWithFriendActions() throws Exception {
        loginAs("reza", "reza1234");
        Activity book = start(new Intent(app(), BookActivity.class).putExtra("BOOK_ID", 1));
        waitFor(() -> ((TextView) book.findViewById(R.id.book_txt_title)).length() > 0);
        book.findViewById(R.id.book_ll_favs).performClick();
        Activity favs = startNext();
        View list = favs.findViewById(R.id.favorite_rcv);
        waitFor(() -> texts(list).contains("سارا احمدی"));
        tap(list, "حذف دوستی");
        answer("حذف دوستی", R.id.dialog_btn_negative);
        // The negative answer sends no request at all.
        assertTrue(server.calls().stream().noneMatch(c -> c.startsWith("cancel_friendship")));
        tap(list, "حذف دوستی");
        answer("حذف دوستی", R.id.dialog_btn_Positive);
        waitFor(() -> texts(list).contains("افزودن به دوستان"));
        // Only the positive answer sends the cancel request, for the listed user's id.
        assertTrue(server.calls().contains("cancel_friendship/1"));

        // Logging in as another account lets that user's row in the novel's follower list show the
        // add-friend action.
        loginAs("mina", "mina1234");
        Activity novel = start(new Intent(app(), ir.zalredor.lookobook.modules.novel.NovelActivity.class).putExtra("NOVEL_ID", 1));
        waitFor(() -> ((TextView) novel.findViewById(R.id.novel_txt_title)).length() > 0);
        novel.findViewById(R.id.novel_ll_followers).performClick();
        Activity followers = startNext();
        View rows = followers.findViewById(R.id.followers_rcv);
        waitFor(() -> texts(rows).contains("رضا کریمی"));
        tap(rows, "افزودن به دوستان");
        waitFor(() -> texts(rows).contains("حذف درخواست"));
        tap(rows, "حذف درخواست");
        // A friend request is withdrawn through the same confirm dialog: the negative answer
        // first, then the positive one.
        answer("حذف درخواست دوستی", R.id.dialog_btn_negative);
        tap(rows, "حذف درخواست");
        answer("حذف درخواست دوستی", R.id.dialog_btn_Positive);
        waitFor(() -> texts(rows).contains("افزودن به دوستان"));
        // Both the request and its withdrawal reached the server, the latter as a sender
        // cancellation.
        assertTrue(server.calls().containsAll(java.util.List.of("add_req_friend/2", "req_friend_update/sender_cancel/2")));
    }
}
