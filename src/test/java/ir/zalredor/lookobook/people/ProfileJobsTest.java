/*
 * Drives the profile screens as three seed users: sara views her own and others' profiles, mina
 * uses the options dialog on reza, and mina fills in the full edit form. Dialogs are reached
 * through ShadowDialog's latest dialog and answered with answer(), spinners are set by position
 * through choose(), and pictures go through PeopleBase's gallery-and-crop flow. After each change
 * the server's stored state is read back with as(), and for the edit form the saved values are
 * also reloaded into a fresh screen and into the profile.
 */
package ir.zalredor.lookobook.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.theartofdev.edmodo.cropper.CropImage;

import ir.zalredor.lookobook.App;
import ir.zalredor.lookobook.model.Genre;
import ir.zalredor.lookobook.modules.update_profile.PhotoChooseActivity;
import ir.zalredor.lookobook.modules.update_profile.UpdateProfileActivity;

import java.io.File;
import java.net.URL;
import java.util.List;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.modules.profile.ProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sara views profiles (J23, J44), mina uses the options on reza (J24) and edits her own (J25). */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends PeopleBase {

    /**
     * Opens a profile by user id and returns once the name shows, so the name doubles as the
     * loaded signal and must match what the server holds.
     */
    static ProfileActivity profile(int userId, String name) {
        ProfileActivity screen = start(new Intent(app(), ProfileActivity.class).putExtra("USER_ID", userId));
        waitFor(() -> name.equals(((TextView) screen.findViewById(R.id.profile_txt_name)).getText().toString()));
        return screen;
    }

    static void answer(boolean yes) {
        // Acts on the most recently shown dialog, so it must be called right after the action that
        // opens the confirm dialog.
        ShadowDialog.getLatestDialog().findViewById(yes ? R.id.dialog_btn_Positive : R.id.dialog_btn_negative).performClick();
    }

    /** J23: my profile's tabs with paging, reza's friend button in each state, mina's private one. */
    @Test
    public void profilesShowTheirTabsFriendshipAndPrivacy() throws Exception {
        // Eleven new posts; the first screen shows ten, newest first, and paging reaches twelve,
        // so one post exists before these.
        for (int i = 1; i <= 11; i++) {
            as("sara", "status", new JSONObject().put("text", "پست " + i).put("pic", i == 1 ? "g.png" : ""));
        }
        signIn("sara");
        ProfileActivity mine = profile(1, "سارا احمدی");
        assertEquals(View.VISIBLE, mine.findViewById(R.id.profile_txt_edit).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.profile_btn_friendship).getVisibility());
        RecyclerView posts = mine.findViewById(R.id.profile_posts_rcv);
        assertEquals(10, count(posts));
        assertTrue(texts(row(posts, 0)).contains("پست 11"));
        waitFor(() -> count(posts) == 12);
        assertEquals("نویسنده‌ی داستان‌های کوتاه",
                ((TextView) mine.findViewById(R.id.profile_bio_txt_aboutme)).getText().toString());
        assertEquals(1, count(mine.findViewById(R.id.profile_gallery_rcv)));
        assertTrue(texts(row(mine.findViewById(R.id.profile_friend_rcv), 0)).contains("رضا کریمی"));
        assertEquals(1, count(mine.findViewById(R.id.profile_library_rcv_books)));
        // the edit prompt, asked to show always, shows again on the next visit
        ViewGroup decor = (ViewGroup) profile(1, "سارا احمدی").getWindow().getDecorView();
        // The prompt view sits on top of the window's decor as its last child, so that child is
        // checked by its simple class name.
        assertEquals("PromptView", decor.getChildAt(decor.getChildCount() - 1).getClass().getSimpleName());

        ProfileActivity reza = profile(2, "رضا کریمی");
        Button friendship = reza.findViewById(R.id.profile_btn_friendship);
        assertEquals(View.VISIBLE, reza.findViewById(R.id.profile_txt_options).getVisibility());
        // Sara and reza start as friends; the clicks below walk the button through a declined
        // unfriend, an unfriend, a sent request and a withdrawn request, checking the server after
        // each.
        assertEquals("حذف دوستی", friendship.getText().toString());
        friendship.performClick();
        // Declining sends nothing, so the friendship is checked at once with no wait.
        answer(false);
        assertTrue(as("sara", "friends").contains("reza"));
        friendship.performClick();
        answer(true);
        waitFor(() -> friendship.getText().toString().equals("ارسال درخواست دوستی"));
        assertEquals("[]", as("sara", "friends"));
        friendship.performClick();
        waitFor(() -> friendship.getText().toString().equals("حذف درخواست"));
        assertTrue(as("reza", "friend_requests").contains("sara"));
        friendship.performClick();
        waitFor(() -> friendship.getText().toString().equals("ارسال درخواست دوستی"));
        assertEquals("[]", as("reza", "friend_requests"));

        ProfileActivity mina = profile(3, "مینا رحیمی");
        assertEquals(View.VISIBLE, mina.findViewById(R.id.profile_ll_private).getVisibility());
        // For this private profile the posts list is missing from the view hierarchy altogether,
        // not just hidden.
        assertNull(mina.findViewById(R.id.profile_posts_rcv));
    }

    /** J24: from reza's profile mina opens a chat, reports (not while empty) and blocks him. */
    @Test
    public void profileOptionsMessageReportAndBlock() throws Exception {
        signIn("mina");
        ProfileActivity reza = profile(2, "رضا کریمی");
        click(reza, R.id.profile_txt_options);
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.profile_options_btn_message).performClick();
        // The options dialog stays referenced, so its report and block buttons can still be tapped
        // after the chat has opened.
        android.app.Activity chat = startNext();
        waitFor(() -> texts(chat.findViewById(R.id.chat_txt_title)).contains("رضا کریمی"));

        options.findViewById(R.id.profile_options_btn_report).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        report.findViewById(R.id.report_profile_btn_submit).performClick();
        // An empty description is refused on the device: the dialog stays open and no report call
        // reaches the server.
        assertTrue(report.isShowing());
        assertFalse(server.calls().contains("report/profile"));
        ((TextView) report.findViewById(R.id.report_profile_edt_description)).setText("پیام های ناخواسته");
        report.findViewById(R.id.report_profile_btn_submit).performClick();
        waitFor(() -> !report.isShowing());
        assertEquals("گزارش شما ثبت شد و بررسی خواهد شد.", ShadowToast.getTextOfLatestToast());

        options.findViewById(R.id.profile_options_btn_block).performClick();
        answer(true);
        // Confirming the block finishes reza's profile screen.
        waitFor(reza::isFinishing);
        assertTrue(as("mina", "blocked_friends").contains("reza"));
    }

    /**
     * The waitFor on an already true condition is kept for its side effect of letting pending
     * main-thread work, such as the spinner's selection callback, run before the dialog is
     * submitted.
     */
    static void choose(Dialog dialog, int spinnerId, int position) {
        ((android.widget.Spinner) dialog.findViewById(spinnerId)).setSelection(position);
        waitFor(() -> true);
    }

    /** J25: mina fills every field and dialog, picks both pictures; a bad e-mail and name are refused. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editMyProfile() throws Exception {
        signIn("mina");
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Fills App's genre list from the server's init_info before the genre dialog is opened.
        App.setGenres(new Gson().fromJson(new JSONObject(as("mina", "init_info")).getJSONArray("genres").toString(),
                new TypeToken<List<Genre>>() { }.getType()));
        Uri picture = galleryPicture();
        // a picture handed back by its media address is cropped
        PhotoChooseActivity chooser = start(new Intent(app(), PhotoChooseActivity.class).putExtra("CODE_SELECT_IMAGE", "1"));
        click(chooser, R.id.update_profile_dialog_ll_photo_choose_gallery);
        // Unlike pickPicture, the plain media URI is handed back here, and the crop request must
        // still carry a source that is a real file.
        shadowOf(chooser).receiveResult(shadowOf(app()).getNextStartedActivity(), RESULT_OK, new Intent().setData(picture));
        Uri source = shadowOf(app()).getNextStartedActivity().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        assertTrue(new File(source.getPath()).isFile());
        UpdateProfileActivity screen = start(new Intent(app(), UpdateProfileActivity.class).putExtra("USER_ID", 3));
        TextView name = screen.findViewById(R.id.update_profile_edt_nickname);
        waitFor(() -> name.getText().toString().equals("مینا رحیمی"));

        click(screen, R.id.update_profile_txt_birthday);
        Dialog birthday = ShadowDialog.getLatestDialog();
        ViewGroup wheels = birthday.findViewById(R.id.update_profile_pdp);
        // A Jalali date set wheel by wheel, with year, month and day in the picker's child order.
        int[] jalali = {1369, 4, 24};
        for (int i = 0; i < 3; i++) {
            ((NumberPicker) wheels.getChildAt(i)).setValue(jalali[i]);
        }
        birthday.findViewById(R.id.birth_day_save).performClick();
        // a typed city, then replaced by a listed one
        click(screen, R.id.update_profile_txt_city);
        Dialog typed = ShadowDialog.getLatestDialog();
        choose(typed, R.id.spinner, 31);
        ((TextView) typed.findViewById(R.id.update_profile_dialog_edt_city_name_)).setText("ده سبز");
        typed.findViewById(R.id.update_profile_submit_city_btn).performClick();
        click(screen, R.id.update_profile_txt_city);
        Dialog city = ShadowDialog.getLatestDialog();
        choose(city, R.id.spinner, 7);
        choose(city, R.id.spinner_city, 1);
        city.findViewById(R.id.update_profile_submit_city_btn).performClick();
        // Each row holds the field to tap, its dialog's spinner, the position to select and that
        // dialog's submit button.
        int[][] pickers = {{R.id.update_profile_txt_grade, R.id.spinner_grade, 4, R.id.update_profile_submit_grade_btn},
                {R.id.update_profile_txt_gender, R.id.spinner_gender, 1, R.id.update_profile_submit_gender_btn},
                {R.id.update_profile_txt_marriage, R.id.spinner_marriage, 2, R.id.update_profile_submit_marriage_btn}};
        for (int[] picker : pickers) {
            click(screen, picker[0]);
            choose(ShadowDialog.getLatestDialog(), picker[1], picker[2]);
            ShadowDialog.getLatestDialog().findViewById(picker[3]).performClick();
        }
        click(screen, R.id.update_profile_ll_genre);
        Dialog genres = ShadowDialog.getLatestDialog();
        row(genres.findViewById(R.id.dialog_genre_rcv_genre_list), 1).findViewById(R.id.item_genre_list_genre_checkBox).performClick();
        genres.findViewById(R.id.update_profile_btn_add_genre).performClick();
        ((TextView) screen.findViewById(R.id.update_profile_edt_job)).setText("مترجم");
        TextView mail = screen.findViewById(R.id.update_profile_edt_mail);
        mail.setText("mina@");
        click(screen, R.id.update_profile_txt_submit);
        // The confirm dialog comes first; validation errors appear only after it is answered yes.
        answer(true);
        assertEquals("ایمیل خود را درست وارد کنید", ShadowToast.getTextOfLatestToast());
        mail.setText("mina@example.com");
        // Two characters, under the three-character minimum.
        name.setText("مи");
        click(screen, R.id.update_profile_txt_submit);
        answer(true);
        assertEquals("فیلد نام حداقل باید 3 کاراکتر باشد", ShadowToast.getTextOfLatestToast());
        // Neither refused attempt reached the server.
        assertFalse(server.calls().contains("edit_profile"));
        name.setText("مینا رحیمی‌نژاد");
        pickPicture(screen, R.id.update_profile_img_cover, picture);
        // backing out of the avatar's chooser keeps the cover picked before
        click(screen, R.id.update_profile_img_user);
        shadowOf(screen).receiveResult(shadowOf(app()).getNextStartedActivity(), RESULT_CANCELED, null);
        pickPicture(screen, R.id.update_profile_img_user, picture);
        click(screen, R.id.update_profile_txt_submit);
        answer(true);
        waitFor(screen::isFinishing);
        assertEquals("اطلاعات پروفایل شما ذخیره شد.", ShadowToast.getTextOfLatestToast());

        JSONObject saved = new JSONObject(as("mina", "new/profile/3"));
        // All the checked fields are joined into one string, so a single assertion shows every
        // mismatch at once; the birth date is stored in Gregorian form although it was picked in
        // Jalali.
        assertEquals("1990-07-15 4 f 2 mina@example.com مترجم [{\"id\":2,\"text\":\"معمایی\"}]",
                saved.getString("birth_no") + " " + saved.getString("education") + " " + saved.getString("gender") + " "
                + saved.getString("marriage") + " " + saved.getString("mail") + " " + saved.getString("job") + " "
                + saved.getJSONArray("genre"));
        assertFalse(saved.getString("fk_city").isEmpty());
        // The listed city replaced the typed one, so the free-text name is empty while fk_city is
        // set.
        assertEquals("", saved.getString("city_name"));
        Bitmap avatar = BitmapFactory.decodeStream(new URL(saved.getString("avatar_pic")).openStream());
        Bitmap cover = BitmapFactory.decodeStream(new URL(saved.getString("cover_pic")).openStream());
        assertEquals(avatar.getWidth(), avatar.getHeight());
        // The same square avatar and 9:4 cover checks as the page edit test.
        assertEquals(9 * cover.getHeight(), 4 * cover.getWidth(), 9);
        UpdateProfileActivity again = start(new Intent(app(), UpdateProfileActivity.class).putExtra("USER_ID", 3));
        waitFor(() -> texts(again.findViewById(R.id.update_profile_txt_birthday)).contains("1369-04-24"));
        assertEquals(List.of("مینا رحیمی‌نژاد"), texts(again.findViewById(R.id.update_profile_edt_nickname)));
        // The city comes back as "province  ,  city", as the city dialog shows it.
        assertEquals(saved.getString("fkcity_name"), texts(again.findViewById(R.id.update_profile_txt_city)).get(0).split("  ,  ")[1]);
        // The stored city name is text, not a bare numeric id.
        assertFalse(saved.getString("fkcity_name").matches("\\d+"));
        // the biography shows the birth date in Jalali, as it was picked
        TextView birth = profile(3, "مینا رحیمی‌نژاد").findViewById(R.id.profile_bio_txt_birth_day);
        assertEquals("1369-04-24", birth.getText().toString());
    }
}
