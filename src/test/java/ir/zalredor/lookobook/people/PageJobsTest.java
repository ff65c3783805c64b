/*
 * Exercises a page's screens for a follower, for the page's owner and for the photo viewer, under
 * native graphics so real bitmaps are drawn, decoded and measured. page() opens page 1 and blocks
 * until its name shows. The tests drive the follow toggle, the new-post and edit forms and the
 * share chooser, and hand each child activity's result back to its parent by hand with
 * receiveResult. Every change is confirmed through as() against the test server, and uploaded
 * pictures are fetched back by URL to check their crop.
 */
package ir.zalredor.lookobook.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.modules.new_post.NewPostActivity;
import ir.zalredor.lookobook.modules.page.EditPageActivity;
import ir.zalredor.lookobook.modules.page.PageActivity;
import ir.zalredor.lookobook.modules.profile.PhotoViewerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import uk.co.senab.photoview.PhotoView;

/** Sara follows reza's page, reza posts on it, shares and edits it (J27, J28); the photo viewer (J44). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageJobsTest extends PeopleBase {

    /**
     * Always opens page 1 whatever name is passed; the name only marks when loading is done, so
     * callers must pass the page's current name or the wait is never met.
     */
    static PageActivity page(String name) {
        PageActivity screen = start(new Intent(app(), PageActivity.class).putExtra("PAGE_ID", 1));
        waitFor(() -> name.equals(((TextView) screen.findViewById(R.id.page_txt_name)).getText().toString()));
        return screen;
    }

    /** J27: the page's posts with paging, unfollow and follow with the count; reza's page post and share. */
    @Test
    public void pagePostsFollowNewPostAndShare() throws Exception {
        // Eleven posts by reza; the first screen shows ten, newest first, and paging brings the
        // total to twelve, so the page already holds one post before these.
        for (int i = 1; i <= 11; i++) {
            as("reza", "page_post", new JSONObject().put("text", "خبر " + i).put("pic", ""));
        }
        signIn("sara");
        PageActivity page = page("کتاب‌خوان‌ها");
        RecyclerView posts = page.findViewById(R.id.page_posts_rcv);
        assertEquals(10, count(posts));
        assertTrue(texts(row(posts, 0)).contains("خبر 11"));
        // No scroll is made here, so the second page loads without one.
        waitFor(() -> count(posts) == 12);
        TextView followers = page.findViewById(R.id.page_txt_followers_count);
        assertEquals("1  دنبال کننده", followers.getText().toString());
        click(page, R.id.page_btn_fav);
        // With no followers left the label is hidden rather than showing zero.
        waitFor(() -> followers.getVisibility() == View.INVISIBLE);
        assertEquals(0, new JSONObject(as("sara", "page/1/1")).getInt("no_followers"));
        click(page, R.id.page_btn_fav);
        waitFor(() -> followers.getVisibility() == View.VISIBLE);
        assertEquals("1  دنبال کننده", followers.getText().toString());
        assertEquals(1, new JSONObject(as("sara", "page/1/1")).getInt("is_fav"));

        // a web link to the page, with a trailing slash and a query string
        PageActivity linked = start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://pages.example/page/1/?from=web"), app(), PageActivity.class));
        waitFor(() -> "کتاب‌خوان‌ها".equals(((TextView) linked.findViewById(R.id.page_txt_name)).getText().toString()));

        signIn("reza");
        PageActivity mine = page("کتاب‌خوان‌ها");
        // The owner gets no follow button; the new-post, share and edit controls used below are
        // his instead.
        assertEquals(View.GONE, mine.findViewById(R.id.page_btn_fav).getVisibility());
        click(mine, R.id.page_btn_new_post);
        // Robolectric does not launch started activities, so the intent is taken from the queue
        // and started by hand; the same intent is later given to receiveResult so the page can
        // match the result to its request.
        Intent request = shadowOf(app()).getNextStartedActivity();
        NewPostActivity form = start(request);
        ((TextView) form.findViewById(R.id.new_post_edt_text)).setText("خبر تازه");
        click(form, R.id.new_post_btn_submit);
        waitFor(form::isFinishing);
        // Forwarding the form's result lets the page show the new post at row 0 at once, with no
        // wait.
        shadowOf(mine).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(texts(row(mine.findViewById(R.id.page_posts_rcv), 0)).contains("خبر تازه"));
        assertEquals("خبر تازه", new JSONObject(as("sara", "page/1/1")).getJSONArray("posts").getJSONObject(0).getString("text"));
        click(mine, R.id.page_txt_share);
        // The share action starts a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared link carries no trailing slash or query string.
        assertEquals("صفحه ی 'کتاب‌خوان‌ها' را در اپ نمونه دنبال کنید.\nhttp://pages.example/page/1",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** J28: "no" discards and sends nothing; then a new name, cover and avatar are uploaded and stored. */
    @Test
    public void editPageNameAndPictures() throws Exception {
        signIn("reza");
        // Granted before any picture is picked, since the choosers below read the picture from
        // external storage.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri picture = galleryPicture();
        PageActivity page = page("کتاب‌خوان‌ها");
        click(page, R.id.page_txt_edit);
        Intent request = shadowOf(app()).getNextStartedActivity();
        EditPageActivity discarded = start(request);
        ((TextView) discarded.findViewById(R.id.edit_page_edt_name)).setText("نام دورریخته");
        click(discarded, R.id.edit_page_txt_submit);
        ProfileJobsTest.answer(false);
        assertTrue(discarded.isFinishing());

        // The same request intent is started again so the later result still matches the page's
        // request.
        EditPageActivity edit = start(request);
        ((TextView) edit.findViewById(R.id.edit_page_edt_name)).setText("کتاب‌دوست‌ها");
        // Read before saving, so the comparison below proves a new avatar was stored and the old
        // one was not kept.
        String oldAvatar = new JSONObject(as("reza", "page/1/1")).getString("avatar_pic");
        pickPicture(edit, R.id.edit_page_img_avatar, picture);
        // the cover picker opened and left leaves the avatar's choice
        click(edit, R.id.edit_page_img_cover);
        shadowOf(edit).receiveResult(shadowOf(app()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        pickPicture(edit, R.id.edit_page_img_cover, picture);
        click(edit, R.id.edit_page_txt_submit);
        ProfileJobsTest.answer(true);
        waitFor(edit::isFinishing);
        assertEquals("اطلاعات صفحه ذخیره شد.", ShadowToast.getTextOfLatestToast());
        // Exactly one edit_page call shows that the discarded attempt sent nothing.
        assertEquals(1, server.calls().stream().filter("edit_page"::equals).count());
        shadowOf(page).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // Given the edit result, the page finishes itself and starts a fresh copy, which is picked
        // up as the next started activity.
        assertTrue(page.isFinishing());
        PageActivity reopened = (PageActivity) startNext();
        waitFor(() -> "کتاب‌دوست‌ها".equals(((TextView) reopened.findViewById(R.id.page_txt_name)).getText().toString()));

        JSONObject saved = new JSONObject(as("reza", "page/1/1"));
        assertNotEquals(oldAvatar, saved.getString("avatar_pic"));
        Bitmap avatar = BitmapFactory.decodeStream(new URL(saved.getString("avatar_pic")).openStream());
        Bitmap cover = BitmapFactory.decodeStream(new URL(saved.getString("cover_pic")).openStream());
        assertEquals(avatar.getWidth(), avatar.getHeight());
        // The cover is cropped to a 9:4 width-to-height ratio: a 900x400 cover gives 3600 on both
        // sides, and the tolerance of 9 lets the width be off by up to two pixels.
        assertEquals(9 * cover.getHeight(), 4 * cover.getWidth(), 9);
    }

    /** J44: sara taps reza's avatar on his profile; the viewer shows the picture's square middle. */
    @Test
    public void avatarOpensFullScreen() throws Exception {
        // reza's avatar: 360x240 in red, white and blue bands
        Bitmap bands = Bitmap.createBitmap(360, 240, Bitmap.Config.ARGB_8888);
        // Three 80-pixel bands stacked top to bottom, so a centred square crop of the full height
        // keeps red at its top edge and blue at its bottom edge.
        Paint paint = new Paint();
        int[] colours = {Color.RED, Color.WHITE, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            paint.setColor(colours[i]);
            new Canvas(bands).drawRect(0, 80 * i, 360, 80 * (i + 1), paint);
        }
        File file = new File(app().getCacheDir(), "bands.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bands.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        signIn("sara");
        // The file is uploaded with the app's own client, and the returned address is set as
        // reza's avatar on the server directly, without the edit screen.
        as("reza", "edit_profile", new JSONObject().put("avatar_pic", new ApiClient2().uploadAvatar(file.getPath())));
        click(ProfileJobsTest.profile(2, "رضا کریمی"), R.id.profile_img_avatar);
        Intent viewer = shadowOf(app()).getNextStartedActivity();
        // The viewer is given the avatar address exactly as the server stores it.
        assertEquals(new JSONObject(as("sara", "new/profile/2")).getString("avatar_pic"), viewer.getStringExtra("IMAGE"));
        PhotoViewerActivity photo = start(viewer);
        PhotoView view = photo.findViewById(R.id.photo_viewer_img_pic);
        waitFor(() -> view.getDrawable() instanceof TransitionDrawable); // Glide's cross-fade to the loaded picture
        // The loaded bitmap is layer 1 of the transition, the layer it fades to from layer 0.
        Bitmap shown = ((GlideBitmapDrawable) ((TransitionDrawable) view.getDrawable()).getDrawable(1).getCurrent()).getBitmap();
        assertEquals(shown.getWidth(), shown.getHeight());
        // Sampled at the horizontal centre two pixels in from the top and bottom; red and blue
        // there show that the square spans the picture's full height.
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, 2));
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() - 3));
        click(photo, R.id.photo_viewer_txt_back);
        assertTrue(photo.isFinishing());
    }
}
