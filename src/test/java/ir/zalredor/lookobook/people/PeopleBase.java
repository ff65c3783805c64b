/*
 * Shared helpers for the people tests, built on AppTestBase's login, start and server access. They
 * sign in as a seed user, lay lists out so their rows can be reached, count adapter items, and run
 * the gallery-and-crop picture flow. That flow starts each queued activity by hand and passes
 * every result back up the chain.
 */
package ir.zalredor.lookobook.people;

import static android.app.Activity.RESULT_OK;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ir.zalredor.lookobook.R;

import ir.zalredor.lookobook.AppTestBase;
import ir.zalredor.lookobook.utils.SettingsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;


/** Helpers shared by the people, profile, chat and page job tests. */
abstract class PeopleBase extends AppTestBase {

    /** Signs in as a seed user (password: name + "1234") with the id MainActivity would store. */
    static void signIn(String user) throws Exception {
        loginAs(user, user + "1234");
        // Tests start their screens directly and never go through MainActivity, so the id has to
        // be set here.
        new SettingsStore(app()).putInt("my_id", server.userId(user));
    }

    /** The shown row of a list at this position, after laying the list out. */
    static View row(RecyclerView list, int position) {
        // A RecyclerView creates no view holders until it is laid out; the fixed 480x3000 size
        // fits the few rows these tests read, and a row beyond it has no holder, so the line below
        // would throw a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void click(android.app.Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static int count(RecyclerView list) {
        // -1 means no adapter yet, so a wait for a count of 0 cannot pass before the first load.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** A 600x400 PNG in the gallery (MediaStore), for the picture pickers. */
    static Uri galleryPicture() throws Exception {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
        Uri picture = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        // The DATA column gives the file path the resolver assigned, and the image bytes are
        // written there so the picture can be decoded once it is picked.
        Cursor stored = app().getContentResolver().query(picture, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        stored.moveToFirst();
        File file = new File(stored.getString(0));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    /** Picks the picture from the gallery in the chooser that tapping view opens, and crops it. */
    static void pickPicture(android.app.Activity screen, int view, Uri picture) {
        click(screen, view);
        Intent choose = shadowOf(app()).getNextStartedActivity();
        android.app.Activity chooser = start(choose);
        click(chooser, R.id.update_profile_dialog_ll_photo_choose_gallery);
        // The gallery result is a documents-provider URI built from the MediaStore id, the form a
        // document picker hands back, not the plain media URI.
        shadowOf(chooser).receiveResult(shadowOf(app()).getNextStartedActivity(), RESULT_OK, new Intent().setData(DocumentsContract
                .buildDocumentUri("com.android.providers.media.documents", "image:" + ContentUris.parseId(picture))));
        Intent cropping = shadowOf(app()).getNextStartedActivity();
        android.app.Activity crop = start(cropping);
        // Results travel back in order, crop to chooser and then chooser to the screen; the
        // screen's result uses the original choose intent so it matches that screen's request.
        shadowOf(chooser).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        shadowOf(screen).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }
}
