/*
 * Tests a post's detail screen, its comments and likers, hashtag search and general search against
 * the test server. newPost creates a post as a given user and returns its id. openPost starts
 * PostDetailActivity for that id and waits until the post text appears. rowWith polls a
 * RecyclerView until some row shows a given text and returns that row's index. Fixtures come from
 * as(...) server calls made before the driving user logs in, and api2 wraps a read call so it can
 * be polled inside waitFor.
 */
package ir.zalredor.lookobook.feed;

import static ir.zalredor.lookobook.feed.WallJobsTest.dialogText;
import static ir.zalredor.lookobook.feed.WallJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ir.zalredor.lookobook.AppTestBase;
import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.modules.post_detail.PostDetailActivity;
import ir.zalredor.lookobook.modules.search.SearchActivity;
import ir.zalredor.lookobook.modules.search.SearchHashtagActivity;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A post's own screens and search: J12, J13, J14, J32, J33. */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest extends AppTestBase {

    static int newPost(String user, String text) throws Exception {
        // The status call's JSON answer carries the new post's id.
        return new JSONObject(as(user, "status", new JSONObject().put("text", text))).getInt("id");
    }

    static PostDetailActivity openPost(int id, String text) {
        PostDetailActivity detail = start(new Intent(app(), PostDetailActivity.class).putExtra("POST_ID", id));
        // Seeing the post text means the detail has loaded from the server.
        waitFor(() -> texts(detail.getWindow().getDecorView()).contains(text));
        return detail;
    }

    /** The index of the first row of the list that shows this text, once there is one. */
    static int rowWith(RecyclerView list, String text) {
        // A one-element array lets the polled lambda pass the matching index back out.
        int[] found = {-1};
        waitFor(() -> {
            // The adapter may still be null before the list is set up, so it is checked on every
            // pass; the first matching row wins.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                if (texts(row(list, i)).contains(text)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** J12: the post with its counts; a hashtag opens its search; sharing asks first. */
    @Test
    public void postDetailShowsCountsHashtagsAndAsksBeforeSharing() throws Exception {
        int id = newPost("reza", "جزئیات پست #جزئیات");
        as("mina", "like/" + id + "/1", null);
        as("mina", "comment", new JSONObject().put("text", "عالی").put("pid", id));
        loginAs("sara", "sara1234");
        PostDetailActivity detail = openPost(id, "جزئیات پست #جزئیات");
        List<String> shown = texts(detail.getWindow().getDecorView());
        // One like and one comment from another user show up as counts, together with the author's
        // name.
        assertTrue(shown.toString(), shown.contains("1 پسند") && shown.contains("1 نظر") && shown.contains("رضا کریمی"));

        TextView body = detail.findViewById(R.id.post_txt_text);
        ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class)[0].onClick(body);
        Intent hashtag = shadowOf(detail).getNextStartedActivity();
        assertEquals(SearchHashtagActivity.class.getName(), hashtag.getComponent().getClassName());
        // The extra holds the tag without its leading #.
        assertEquals("جزئیات", hashtag.getStringExtra("HASHTAG"));

        detail.findViewById(R.id.post_txt_share).performClick();
        assertEquals("پست انتخابی در صفحه شما به اشتراک گذاشته شود؟", dialogText(ShadowDialog.getLatestDialog(), R.id.dialog_txt_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_negative).performClick();
        // Declining the dialog sends no share request.
        assertFalse(server.calls().contains("share"));
        detail.findViewById(R.id.post_txt_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_Positive).performClick();
        waitFor(() -> "پست در صفحه‌ی شما به اشتراک گذاشته شد.".equals(ShadowToast.getTextOfLatestToast()));
        // Sharing puts a new post at the top of the sharer's profile, and its type must be 4.
        assertEquals(4, new JSONObject(as("sara", "scrollProfile/1/1", null)).getJSONArray("posts").getJSONObject(0).getInt("type"));
    }

    /** J12: a post screen left while its post loads takes the late answer without failing. */
    @Test
    public void postLeftWhileLoading() throws Exception {
        int id = newPost("reza", "دیر می‌رسد");
        loginAs("sara", "sara1234");
        // The latch from holdTasks is held while the screen goes from setup to destroy, and it is
        // released only afterwards.
        CountDownLatch hold = holdTasks();
        Robolectric.buildActivity(PostDetailActivity.class, new Intent(app(), PostDetailActivity.class).putExtra("POST_ID", id))
                .setup().pause().stop().destroy();
        hold.countDown();
        CountDownLatch loaded = new CountDownLatch(1);
        // The serial executor runs tasks in the order they were queued, so once this one counts
        // down the earlier tasks have run. Idling the looper then delivers their results to the
        // destroyed screen.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        waitFor(() -> loaded.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The load still reached the server even though the screen was gone.
        assertTrue(server.calls().contains("status/" + id));
    }

    /** J13: comments listed; an empty box sends nothing; a comment and a reply sent; my comment deleted. */
    @Test
    public void commentsRepliesAndDelete() throws Exception {
        int id = newPost("reza", "نظر بدهید");
        as("reza", "comment", new JSONObject().put("text", "نظر رضا").put("pid", id));
        loginAs("sara", "sara1234");
        PostDetailActivity detail = openPost(id, "نظر بدهید");
        detail.findViewById(R.id.post_txt_comments_count).performClick();
        Activity comments = startNext();
        RecyclerView list = comments.findViewById(R.id.comment_rcv);
        // The existing comment's index is kept for the reply later.
        int reza = rowWith(list, "نظر رضا");

        // An empty box must not send anything, so the call count stays the same.
        int calls = server.calls().size();
        comments.findViewById(R.id.comment_btn_send).performClick();
        assertEquals(calls, server.calls().size());

        EditText box = comments.findViewById(R.id.comment_edt_text);
        box.setText("نظر سارا");
        comments.findViewById(R.id.comment_btn_send).performClick();
        rowWith(list, "نظر سارا");
        // Tapping reply on the existing comment makes the next send a reply to it.
        row(list, reza).findViewById(R.id.item_comment_txt_reply).performClick();
        box.setText("پاسخ سارا");
        comments.findViewById(R.id.comment_btn_send).performClick();
        rowWith(list, "پاسخ سارا");
        JSONArray stored = new JSONArray(as("sara", "comments/" + id, null));
        // The server stores the reply second, with is_reply set to 1.
        assertEquals("پاسخ سارا", stored.getJSONObject(1).getString("text"));
        assertEquals(1, stored.getJSONObject(1).getInt("is_reply"));

        // The row index is looked up again because the list has grown since it was last found.
        row(list, rowWith(list, "نظر سارا")).findViewById(R.id.item_comment_txt_delete).performClick();
        assertEquals("حذف نظر", dialogText(ShadowDialog.getLatestDialog(), R.id.dialog_txt_title));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_Positive).performClick();
        // Two rows remain after the delete: the original comment and the reply.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertFalse(as("sara", "comments/" + id, null).contains("نظر سارا"));
    }

    /** J14: the likers with their friendship; request, cancel (asks first) and unfriend (asks first). */
    @Test
    public void likersWithFriendActions() throws Exception {
        int id = newPost("reza", "چه کسانی پسندیدند");
        as("sara", "like/" + id + "/1", null);
        as("mina", "like/" + id + "/1", null);
        loginAs("reza", "reza1234");
        PostDetailActivity detail = openPost(id, "چه کسانی پسندیدند");
        detail.findViewById(R.id.post_txt_likes_count).performClick();
        Activity likes = startNext();
        RecyclerView list = likes.findViewById(R.id.likes_rcv);
        // One liker is not yet a friend and the other already is, so their buttons start in
        // different states.
        TextView mina = row(list, rowWith(list, "@mina")).findViewById(R.id.item_people_btn_friend);
        TextView sara = row(list, rowWith(list, "سارا احمدی")).findViewById(R.id.item_people_btn_friend);
        assertEquals("افزودن به دوستان", mina.getText().toString());
        assertEquals("حذف دوستی", sara.getText().toString());

        mina.performClick();
        // The request shows up in the other user's friend_requests, and the button switches to its
        // cancel label.
        waitFor(() -> api2("mina", "friend_requests").contains("رضا کریمی"));
        waitFor(() -> "حذف درخواست".equals(mina.getText().toString()));
        // Cancelling asks first; confirming withdraws the request on the server.
        mina.performClick();
        assertEquals("حذف درخواست دوستی", dialogText(ShadowDialog.getLatestDialog(), R.id.dialog_txt_title));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_Positive).performClick();
        waitFor(() -> !api2("mina", "friend_requests").contains("رضا کریمی"));

        sara.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("حذف دوستی", dialogText(ask, R.id.dialog_txt_title));
        // Declining the unfriend dialog leaves the friendship on the server.
        ask.findViewById(R.id.dialog_btn_negative).performClick();
        assertTrue(api2("reza", "friends").contains("سارا احمدی"));
        sara.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_Positive).performClick();
        waitFor(() -> !api2("reza", "friends").contains("سارا احمدی"));
    }

    /** A read call, for waitFor. */
    static String api2(String user, String path) {
        try {
            return as(user, path, null);
        } catch (Exception e) {
            // Checked failures are turned into AssertionError so api2 can be called inside a
            // lambda that cannot throw them.
            throw new AssertionError(e);
        }
    }

    /** J33: the posts that carry a hashtag. */
    @Test
    public void hashtagPosts() throws Exception {
        loginAs("sara", "sara1234");
        Activity tag = start(new Intent(app(), SearchHashtagActivity.class).putExtra("HASHTAG", "کتاب"));
        RecyclerView list = tag.findViewById(R.id.search_hashtag_posts_rcv);
        rowWith(list, "چه کتابی برای تعطیلات پیشنهاد می‌کنید؟ #کتاب");
        rowWith(list, "کتاب هفته: باغ آینه‌ها #کتاب #معرفی_کتاب");
        // Exactly the two posts that carry this tag are listed.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** J32: suggestions page on scroll; a word finds people, books, novels, pages and hashtags; one letter is refused. */
    @Test
    public void searchFindsEverythingForAWord() throws Exception {
        // Setup gives the search word a match in a page name, a profile name and a hashtag.
        as("reza", "edit_page", new JSONObject().put("pid", 1).put("name", "ستاره‌ها"));
        as("mina", "edit_profile", new JSONObject().put("name", "مینا ستاره"));
        as("reza", "status", new JSONObject().put("text", "شب #ستاره_باران"));
        // Eleven readers are registered and then activated with the server's last SMS code for
        // their mobile.
        for (int i = 10; i < 21; i++) {
            // i runs from 10 to 20, so each mobile is a distinct 11-digit number.
            String mobile = "091244400" + i;
            post("register", new JSONObject().put("name", "خواننده " + i).put("username", "reader" + i)
                    .put("mobile", mobile).put("password", "reader1"));
            post("activate", new JSONObject().put("mobile", mobile).put("code", server.lastSmsCode(mobile)));
        }
        loginAs("sara", "sara1234");
        SearchActivity search = start(new Intent(app(), SearchActivity.class));
        // with the eleven new readers there are more than ten: a scroll loads the second page
        RecyclerView suggestions = search.findViewById(R.id.search_rcv_suggestion);
        // The first page holds ten suggestions; scrolling to the last of them must load page 2.
        waitFor(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getItemCount() == 10);
        suggestions.scrollToPosition(9);
        waitFor(() -> suggestions.getAdapter().getItemCount() > 10);
        assertTrue(server.calls().stream().anyMatch(call -> call.startsWith("suggest_friends/2/")));
        EditText word = search.findViewById(R.id.search_edt_word);
        // A single letter is refused with a toast, and no search request is made.
        word.setText("ک");
        search.findViewById(R.id.search_txt_submit).performClick();
        assertEquals("حداقل 2 کاراکتر وارد کنید", ShadowToast.getTextOfLatestToast());
        assertFalse(server.calls().contains("search"));

        word.setText("ستاره");
        search.findViewById(R.id.search_txt_submit).performClick();
        View screen = search.getWindow().getDecorView();
        waitFor(() -> texts(screen).contains("#ستاره_باران"));
        List<String> shown = texts(screen);
        assertTrue(shown.toString(), shown.containsAll(List.of("شب‌های بی‌ستاره", "سفر به ستاره‌ی دور", "مینا ستاره")));
        // Pages are on their own tab, and switching to it shows the renamed page.
        search.findViewById(R.id.people_btn_pages).performClick();
        waitFor(() -> texts(screen).contains("ستاره‌ها"));
    }
}
