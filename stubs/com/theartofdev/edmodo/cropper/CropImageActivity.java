/*
 * Stand-in for Android-Image-Cropper (com.theartofdev.edmodo:android-image-cropper, package
 * com.theartofdev.edmodo.cropper), which is not served: the library's crop screen, written from
 * the app's callers. It has no cropping window to drag: it crops the source image at once to the
 * centre of the requested aspect ratio, writes the crop as a JPEG in the cache dir and hands it
 * back as the library does (RESULT_OK with a CropImage.ActivityResult under
 * CropImage.CROP_IMAGE_EXTRA_RESULT; CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE when it fails).
 * Manifest: <activity android:name="com.theartofdev.edmodo.cropper.CropImageActivity" />
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extends plain Activity, where the library's crop screen is an AppCompatActivity that needs an
 * AppCompat theme.
 */
public class CropImageActivity extends Activity {

    /** Larger sources are decoded subsampled, so their longer side is at most about this. */
    private static final int MAX_DECODE_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri source = request.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        Intent result = new Intent();
        try {
            // Decoding, cropping and writing all run on the main thread inside onCreate; the
            // library does them in background AsyncTask workers.
            File output = crop(source,
                    request.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false),
                    request.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 1),
                    request.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 1));
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                    new CropImage.ActivityResult(source, Uri.fromFile(output), null));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(source, null, e));
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    /**
     * Decodes source, cuts the largest centred rectangle of ratioX : ratioY from it (the whole
     * image when the ratio is not fixed) and writes it as a JPEG file in the cache dir.
     */
    private File crop(Uri source, boolean fixAspectRatio, int ratioX, int ratioY) throws IOException {
        if (source == null)
            throw new IOException("No image to crop");

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(source, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw new IOException("Cannot decode the image at " + source);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_DECODE_SIDE)
            options.inSampleSize *= 2;
        // No EXIF rotation is applied, unlike the library, which turns the image upright by its
        // EXIF orientation before cropping.
        Bitmap bitmap = decode(source, options);
        if (bitmap == null)
            throw new IOException("Cannot decode the image at " + source);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (fixAspectRatio) {
            if ((long) width * ratioY > (long) height * ratioX) {
                cropWidth = (int) Math.max(1, (long) height * ratioX / ratioY);
            } else {
                cropHeight = (int) Math.max(1, (long) width * ratioY / ratioX);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);

        File output = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = new FileOutputStream(output);
        try {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out))
                throw new IOException("Cannot write " + output);
        } finally {
            out.close();
        }
        if (cropped != bitmap)
            cropped.recycle();
        bitmap.recycle();
        return output;
    }

    private Bitmap decode(Uri source, BitmapFactory.Options options) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null)
            throw new IOException("Cannot open " + source);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
