/*
 * Drives one friend-request round trip through the real screens against the test server. Sara
 * rejects her only pending request, reopens the screen and sends a request from the suggestion
 * list through the profile's friendship button, then mina signs in and approves it. Each step
 * polls with waitFor until a list count or the button text changes, then reads the server state
 * back through as(). The order matters: mina's incoming list holds sara's request only after the
 * profile step has sent it.
 */
package ir.zalredor.lookobook.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.modules.friend_requests.FriendRequestsActivity;
import ir.zalredor.lookobook.modules.profile.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestsJobTest extends PeopleBase {

    /** J16: reject mina's request, send her one from the suggestions, and she approves it. */
    @Test
    public void requestsAreRejectedSentFromSuggestionsAndApproved() throws Exception {
        signIn("sara");
        FriendRequestsActivity screen = start(new Intent(app(), FriendRequestsActivity.class));
        RecyclerView requests = screen.findViewById(R.id.friend_requests_rcv);
        // count is -1 until an adapter is set, so this waits for the first load and cannot pass
        // early on a list with no adapter yet.
        waitFor(() -> count(requests) == 1);
        assertTrue(texts(row(requests, 0)).contains("مینا رحیمی"));
        row(requests, 0).findViewById(R.id.request_to_friend_txt_cancel).performClick();
        waitFor(() -> count(requests) == 0);
        assertEquals("[]", as("sara", "friend_requests"));

        screen = start(new Intent(app(), FriendRequestsActivity.class));
        RecyclerView suggestions = screen.findViewById(R.id.friend_requests_rcv_suggestion);
        waitFor(() -> count(suggestions) == 1);
        row(suggestions, 0).performClick();
        ProfileActivity profile = (ProfileActivity) startNext();
        Button friendship = profile.findViewById(R.id.profile_btn_friendship);
        // the layout's own text is the same: wait for the profile itself
        waitFor(() -> texts(profile.findViewById(R.id.profile_txt_name)).contains("مینا رحیمی"));
        assertEquals("ارسال درخواست دوستی", friendship.getText().toString());
        friendship.performClick();
        waitFor(() -> friendship.getText().toString().equals("حذف درخواست"));

        signIn("mina");
        screen = start(new Intent(app(), FriendRequestsActivity.class));
        RecyclerView minas = screen.findViewById(R.id.friend_requests_rcv);
        waitFor(() -> count(minas) == 1);
        assertTrue(texts(row(minas, 0)).contains("سارا احمدی"));
        RecyclerView others = screen.findViewById(R.id.friend_requests_rcv_suggestion);
        waitFor(() -> count(others) > 0);
        // Taken before approving, so the comparison below catches the suggestions being dropped or
        // reloaded when the request list refreshes.
        int suggested = count(others);
        row(minas, 0).findViewById(R.id.request_to_friend_btn_approve).performClick();
        waitFor(() -> count(minas) == 0);
        // the suggestions stay after the requests reload
        assertEquals(suggested, count(others));
        assertTrue(as("mina", "friends").contains("\"username\":\"sara\""));
    }
}
