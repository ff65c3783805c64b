/*
 * Shows a single image, whose URL comes from the "IMAGE" extra, in a square zoomable view under a
 * black status bar, with a back control that closes the screen. onCreate reads the URL before
 * loadImage uses it.
 */
package ir.zalredor.lookobook.modules.profile;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.bumptech.glide.Glide;
import uk.co.senab.photoview.PhotoView;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.utils.AppUtils;

public class PhotoViewerActivity extends AppCompatActivity implements View.OnClickListener {

    private String imageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);

        imageUrl = getIntent().getStringExtra("IMAGE");

        setupStatusBar();
        loadImage();
    }

    /**
     * From Lollipop the status bar is painted black; from M the light-status-bar flag is also
     * cleared so the status icons draw light against the black.
     */
    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0xff000000);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            int newVis = decorView.getSystemUiVisibility();
            // Only that one bit is cleared; the other system UI flags already set on the decor
            // view are kept.
            newVis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(newVis);
        }
    }

    private void loadImage() {
        PhotoView photoView = (PhotoView) findViewById(R.id.photo_viewer_img_pic);
        // Forces a 1:1 aspect ratio, so the view is square.
        AppUtils.applyAspectRatio(photoView, 1, 1);
        // Glide shows the placeholder until the image arrives, then center-crops it to fill the
        // square view.
        Glide.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.photo_viewer_placeholder)
                .centerCrop()
                .into(photoView);

        findViewById(R.id.photo_viewer_txt_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.photo_viewer_txt_back:
                finish();
                break;
        }
    }
}
