/*
 * Stand-in for AdvancedLuban (me.shaohui.advancedluban:library, package
 * me.shaohui.advancedluban), which is not served: written from the app's callers with only the
 * members they use. Luban.compress(context, file).putGear(Luban.CUSTOM_GEAR)
 * .setCompressFormat(..).setMaxSize(kb).setMaxWidth(w).setMaxHeight(h).launch(listener) really
 * scales the image down to fit within the maximum width and height (keeping its proportions),
 * writes it in the given format to a new file under the cache dir, lowering the quality step by
 * step until the file is within the maximum size where the format has a quality (JPEG, WEBP; PNG
 * has none), and calls back onStart, then onSuccess(file) or onError(e), on the main thread. The
 * work runs on an AsyncTask, like the app's own background work.
 */
package me.shaohui.advancedluban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Luban {

    /** The gear whose limits are the ones set with setMaxSize/setMaxWidth/setMaxHeight. */
    public static final int CUSTOM_GEAR = 4;

    private static final String CACHE_DIR = "luban_disk_cache";

    private final File cacheDir;
    private final File file;
    private int gear = CUSTOM_GEAR;
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    /** In KB; 0 means no limit. */
    private int maxSize;
    /** In pixels; 0 means no limit. */
    private int maxWidth;
    private int maxHeight;

    private Luban(File cacheDir, File file) {
        this.cacheDir = cacheDir;
        this.file = file;
    }

    public static Luban compress(Context context, File file) {
        return new Luban(new File(context.getCacheDir(), CACHE_DIR), file);
    }

    /** Only CUSTOM_GEAR is offered by this stand-in: the limits set on the builder apply. */
    public Luban putGear(int gear) {
        // The gear is stored but never read, so any value gives the same compression by the custom
        // limits. The library instead picks its compression by gear (FIRST_GEAR, THIRD_GEAR or
        // CUSTOM_GEAR).
        this.gear = gear;
        return this;
    }

    public Luban setCompressFormat(Bitmap.CompressFormat format) {
        this.format = format;
        return this;
    }

    /** The largest file size wanted, in KB. */
    public Luban setMaxSize(int size) {
        this.maxSize = size;
        return this;
    }

    public Luban setMaxWidth(int width) {
        this.maxWidth = width;
        return this;
    }

    public Luban setMaxHeight(int height) {
        this.maxHeight = height;
        return this;
    }

    /** Calls onStart at once, compresses in the background, then reports on the main thread. */
    public void launch(final OnCompressListener listener) {
        listener.onStart();
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return compressToFile();
                } catch (Throwable e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof File)
                    listener.onSuccess((File) result);
                else
                    listener.onError((Throwable) result);
            }
        }.execute();
    }

    private File compressToFile() throws IOException {
        if (file == null || !file.isFile())
            throw new IOException("No image file to compress: " + file);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw new IOException("Cannot decode the image " + file);

        // Scale that fits the image within the maximum width and height; never enlarges.
        double scale = 1;
        if (maxWidth > 0)
            scale = Math.min(scale, (double) maxWidth / bounds.outWidth);
        if (maxHeight > 0)
            scale = Math.min(scale, (double) maxHeight / bounds.outHeight);
        int targetWidth = Math.max(1, (int) Math.round(bounds.outWidth * scale));
        int targetHeight = Math.max(1, (int) Math.round(bounds.outHeight * scale));

        // Decode subsampled by a power of 2 that stays at or above the target size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= targetWidth
                && bounds.outHeight / (options.inSampleSize * 2) >= targetHeight)
            options.inSampleSize *= 2;
        Bitmap decoded = decode(options);
        if (decoded == null)
            throw new IOException("Cannot decode the image " + file);
        Bitmap scaled = decoded;
        if (decoded.getWidth() != targetWidth || decoded.getHeight() != targetHeight) {
            scaled = Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true);
            decoded.recycle();
        }

        // Lower the quality in steps while the result is over the size limit (no effect on PNG).
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        scaled.compress(format, quality, bytes);
        while (maxSize > 0 && bytes.size() > maxSize * 1024L && quality > 10
                && format != Bitmap.CompressFormat.PNG) {
            quality -= 10;
            bytes.reset();
            scaled.compress(format, quality, bytes);
        }
        scaled.recycle();

        if (!cacheDir.isDirectory() && !cacheDir.mkdirs())
            throw new IOException("Cannot create " + cacheDir);
        File output = new File(cacheDir, System.currentTimeMillis() + extension());
        OutputStream out = new FileOutputStream(output);
        try {
            bytes.writeTo(out);
        } finally {
            out.close();
        }
        return output;
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private String extension() {
        if (format == Bitmap.CompressFormat.PNG)
            return ".png";
        if (format == Bitmap.CompressFormat.JPEG)
            return ".jpg";
        return ".webp";
    }
}
