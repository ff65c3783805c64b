/*
 * Drives the novel screens through Robolectric and checks them against the server's log of calls,
 * reusing the static helpers from BookJobsTest. One test opens a genre from the novel tab and
 * checks that the grid pages and that a tapped novel opens by id. The other runs the novel detail
 * screen: follow and unfollow, opening a chapter from the index, a cancelled and then a completed
 * download that opens the reader, sharing, and opening the same novel from a link.
 */
package ir.zalredor.lookobook.books;

import static ir.zalredor.lookobook.books.BookJobsTest.hostDownloadService;
import static ir.zalredor.lookobook.books.BookJobsTest.tap;
import static ir.zalredor.lookobook.books.BookJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;


import ir.zalredor.lookobook.AppTestBase;
import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.database.DatabaseHelper;
import ir.zalredor.lookobook.modules.novel.NovelActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18 and J22: the novel screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NovelJobsTest extends AppTestBase {

    @Test
    public void novelCategoriesTabOpensAGenreGridThatPages() throws Exception {
        loginAs("sara", "sara1234");
        // Tab index 2 is the novel tab; the genre list sits on it.
        Activity main = BookJobsTest.mainOnTab(2);
        tap(main.findViewById(R.id.novel_category_rcv_genres), "معمایی");

        Activity grid = startNext();
        RecyclerView list = grid.findViewById(R.id.novel_category_detail_rcv);
        // page 1 holds the genre's one novel; the scroll asks for page 2, which is empty
        waitFor(() -> server.calls().contains("genre_novels/2/2"));
        waitFor(() -> grid.findViewById(R.id.novel_category_detail_pgb).getVisibility() == View.GONE);
        assertEquals(1, list.getAdapter().getItemCount());

        tap(list, "شب\u200cهای بی\u200cستاره");
        // The tapped novel's id reaches the next screen as the NOVEL_ID extra.
        assertEquals(1, shadowOf(grid).getNextStartedActivity().getIntExtra("NOVEL_ID", 0));
    }

    @Test
    public void novelDetailFollowIndexDownloadReadAndShare() throws Exception {
        loginAs("sara", "sara1234");
        hostDownloadService();
        Activity novel = start(new Intent(app(), NovelActivity.class).putExtra("NOVEL_ID", 1));
        waitFor(() -> novel.findViewById(R.id.novel_btn_download).getVisibility() == View.VISIBLE);
        assertEquals("داستان شب\u200cهای بی\u200cستاره", text(novel, R.id.novel_txt_title));
        assertEquals("در حال تایپ", text(novel, R.id.novel_txt_state));
        // The follower count starts at 1, so following and unfollowing can be checked as 2 and
        // then 1.
        assertEquals("1", text(novel, R.id.novel_txt_followers_count));

        novel.findViewById(R.id.novel_btn_follow).performClick();
        waitFor(() -> text(novel, R.id.novel_txt_followers_count).equals("2"));
        assertEquals("دنبال می کنید", text(novel, R.id.novel_btn_follow));
        novel.findViewById(R.id.novel_btn_follow).performClick();
        waitFor(() -> text(novel, R.id.novel_txt_followers_count).equals("1"));
        // Both the follow and the unfollow request reached the server, so the count followed the
        // server's state.
        assertTrue(server.calls().containsAll(List.of("follow/novel/1", "unfollow/novel/1")));

        tap(novel.findViewById(R.id.novel_index_rcv_posts), "فصل ۲: نامه\u200cی بی\u200cنام");
        // Tapping a chapter in the index opens it by its post id.
        assertEquals(2, shadowOf(app()).getNextStartedActivity().getIntExtra("POST_ID", 0));

        // a second tap while the download runs (the server holds its reply) cancels it
        TextView download = novel.findViewById(R.id.novel_btn_download);
        // Holding the server object's lock keeps the download reply pending, so the cancel click
        // lands while the request is still open.
        synchronized (server) {
            download.performClick();
            waitFor(() -> download.getText().toString().equals("لغو دانلود"));
            download.performClick();
            assertEquals("دانلود داستان", download.getText().toString());
        }
        Thread.sleep(500); // the cancelled request ends once the server answers
        // The third click runs the download to its end; the reader then opens and the button
        // switches to its read label.
        download.performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals("خواندن داستان", download.getText().toString());
        // The finished download is saved as the first novel in the local database.
        assertEquals(1, DatabaseHelper.getInstance(app()).getNovels().get(0).getId());
        BookJobsTest.readerOpens("novel-1.epub", "شب\u200cهای بی\u200cستاره");

        novel.findViewById(R.id.novel_btn_share).performClick();
        // The chooser wraps the real send intent, so the shared text is read from EXTRA_INTENT.
        Intent share = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://novels.example/novel/1"));
        // the link opens the same novel, also with a trailing slash and a query
        Activity linked = start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://novels.example/novel/1/?ref=1"), app(), NovelActivity.class));
        waitFor(() -> text(linked, R.id.novel_txt_title).equals("داستان شب\u200cهای بی\u200cستاره"));
    }
}
