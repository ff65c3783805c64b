/*
 * Turns a content Uri into a file system path by reading the media DATA column, with the lookup
 * chosen by Android version. KitKat and newer go through getDocumentPath, Honeycomb up to KitKat
 * use a CursorLoader, and older versions query the content resolver directly. The path comes back
 * as stored in the media database. An empty string means the document lookup found no row or the
 * loader returned no cursor.
 */
package ir.zalredor.lookobook.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FilePathUtils {

    public static String getPath(final Context context, final Uri uri) {
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.KITKAT)
            // DocumentProvider
            return getDocumentPath(context, uri);
        else if (version < Build.VERSION_CODES.KITKAT
                && version >= Build.VERSION_CODES.HONEYCOMB)
            return getContentPath(context, uri);
        else if (version < Build.VERSION_CODES.HONEYCOMB)
            return getFilePath(context, uri);
        else
            return null;
    }

    @SuppressLint("NewApi")
    private static String getDocumentPath(Context context, Uri uri) {
        // Only the media provider's document ids ("image:12") name a row of the images table;
        // any other address is asked for its own path.
        if (!"com.android.providers.media.documents".equals(uri.getAuthority()))
            return getContentPath(context, uri);
        // Splitting an id such as image:12 gives 12, which is matched against _ID in the external
        // images table.
        String documentId = DocumentsContract.getDocumentId(uri);

        String id = documentId.split(":")[1];

        String column = MediaStore.Images.Media.DATA;
        String[] projection = {column};

        String selection = MediaStore.Images.Media._ID + "=?";
        Cursor cursor = context.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
                        new String[]{id}, null);

        int columnIndex = cursor.getColumnIndex(column);
        String filePath = "";
        // When no row matches, the empty string is returned.
        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }

    @SuppressLint("NewApi")
    private static String getContentPath(Context context, Uri uri) {
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        String picturePath = "";
        // loadInBackground runs the query at once on the calling thread, since the loader itself
        // is never started.
        Cursor cursor = (new CursorLoader(context, uri, filePathColumn, null, null, null)).loadInBackground();
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
            cursor.moveToFirst();
            picturePath = cursor.getString(columnIndex);
            cursor.close();
        }
        return picturePath;
    }

    /**
     * Used only below Honeycomb. It queries the Uri itself for its DATA column and returns the
     * value from the first row.
     */
    private static String getFilePath(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String imagePath = cursor.getString(column_index);
        cursor.close();
        return imagePath;
    }

}
