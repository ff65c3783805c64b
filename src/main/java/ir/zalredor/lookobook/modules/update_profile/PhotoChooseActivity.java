/*
 * Lets the user take a photo with the camera, pick one from storage, or ask for the current
 * picture to be removed, and returns the outcome to the calling activity in a "path" extra. Both
 * capture options first request storage permission through Permissive and then launch an external
 * activity. onActivityResult receives the image and hands it to the CropImage screen with an
 * aspect ratio chosen by the CODE_SELECT_IMAGE extra. On a successful crop it returns the cropped
 * file's path and finishes. Deletion skips this chain and returns the marker "delete" at once.
 */
package ir.zalredor.lookobook.modules.update_profile;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.utils.AppPaths;
import ir.zalredor.lookobook.utils.FilePathUtils;

import java.io.File;
import java.io.IOException;

public class PhotoChooseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * All three request codes must differ from each other and from the crop screen's
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, which onActivityResult also reads.
     */
    private final int pickRequestCode = 1;
    private final int documentRequestCode = 2;
    private final int cameraRequestCode = 3;
    /**
     * The camera writes into the file we name and returns no path, so the path is kept here for
     * the camera branch of onActivityResult, and in the saved state in case the system recreates
     * this screen while the camera is in front.
     */
    private String capturedImagePath;
    /**
     * Either the cropped file's path or the marker "delete"; sent back to the caller under the
     * "path" extra.
     */
    private String resultPath;
    /**
     * Back finishes the activity only while this is true.
     */
    private boolean backPressEnabled = true;
    /**
     * Copied from the launching intent. "0" selects a 9:4 crop and "1" a square crop; any other
     * value stops after the image arrives, with no crop and no result.
     */
    private String selectCode;

    private void pickImageFromGallery() {
        new com.github.jksiezni.permissive.Permissive.Request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .whenPermissionsGranted(new com.github.jksiezni.permissive.PermissionsGrantedListener() {

                    @Override
                    public void onPermissionsGranted(String[] grantedPermissions) {
                        Intent intent;
                        int requestCode;
                        // Before KitKat a chooser over ACTION_PICK is used; from KitKat on,
                        // ACTION_OPEN_DOCUMENT is used with its own request code, so
                        // onActivityResult can apply a different result-code check to each.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_PICK);
                            intent = Intent.createChooser(intent, "پیوست تصویر");
                            requestCode = pickRequestCode;
                        } else {
                            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            requestCode = documentRequestCode;
                        }
                        // Launched only after the permission is granted; on refusal a toast is
                        // shown and nothing starts.
                        startActivityForResult(intent, requestCode);
                    }
                })
                .whenPermissionsRefused(new com.github.jksiezni.permissive.PermissionsRefusedListener() {

                    @Override
                    public void onPermissionsRefused(String[] deniedPermissions) {
                        Toast.makeText(PhotoChooseActivity.this, "عدم مجوز دسترسی به حافظه", Toast.LENGTH_SHORT).show();
                    }
                })
                .execute(this);
    }

    private void captureImageWithCamera() {
        new com.github.jksiezni.permissive.Permissive.Request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .whenPermissionsGranted(new com.github.jksiezni.permissive.PermissionsGrantedListener() {
                    @Override
                    public void onPermissionsGranted(String[] grantedPermissions) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // A time-based name in the app's external temp folder gives each capture a
                        // separate target file.
                        File file = new File(AppPaths.externalTempDir + System.currentTimeMillis() + ".jpg");
                        try {
                            // A failure to create the file is only logged; the path is still
                            // recorded and handed to the camera.
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        capturedImagePath = file.getAbsolutePath();
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                        startActivityForResult(intent, cameraRequestCode);
                    }
                })
                .whenPermissionsRefused(new com.github.jksiezni.permissive.PermissionsRefusedListener() {
                    @Override
                    public void onPermissionsRefused(String[] deniedPermissions) {
                        Toast.makeText(PhotoChooseActivity.this, "عدم مجوز دسترسی به حافظه", Toast.LENGTH_SHORT).show();
                    }
                }).execute(this);

    }

    private void deleteImage() {
        // The literal "delete" is a marker for the caller, not a file path, and it is returned
        // without any permission request or crop.
        resultPath = "delete";

        Intent resultData = new Intent();
        resultData.putExtra("path", resultPath);
        setResult(RESULT_OK, resultData);
        finish();
    }


    public void setDismissableOnBack(boolean dismissable) {
        backPressEnabled = dismissable;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The gallery request is accepted whatever its result code, and the document request only
        // with RESULT_OK. In both cases a null intent leads to no action.
        if (requestCode == pickRequestCode || (requestCode == documentRequestCode && resultCode == RESULT_OK)) {

            if (intent != null) {
                // FilePathUtils turns the returned content URI into a file path, which is then
                // wrapped back into a file URI for the crop screen.
                String path = FilePathUtils.getPath(this, intent.getData());

                CropImage.ActivityBuilder cropBuilder;
                // Both ratios use a rectangle crop shape; only the ratio depends on selectCode.
                if (selectCode.equals("0")) {
                    cropBuilder = CropImage.activity(Uri.fromFile(new File(path)))
                            .setCropShape(CropImageView.CropShape.RECTANGLE)
                            .setAspectRatio(9, 4);
                } else if (selectCode.equals("1")) {
                    cropBuilder = CropImage.activity(Uri.fromFile(new File(path)))
                            .setCropShape(CropImageView.CropShape.RECTANGLE)
                            .setAspectRatio(1, 1);
                } else {
                    return;
                }
                cropBuilder.start(PhotoChooseActivity.this);
            }
        } else if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
            // The same ratio choice as the picked-image branch, but the source is the file the
            // camera wrote to, not data in the result intent.
            CropImage.ActivityBuilder cropBuilder;
            if (selectCode.equals("0")) {
                cropBuilder = CropImage.activity(Uri.fromFile(new File(capturedImagePath)))
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .setAspectRatio(9, 4);
            } else if (selectCode.equals("1")) {
                cropBuilder = CropImage.activity(Uri.fromFile(new File(capturedImagePath)))
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .setAspectRatio(1, 1);
            } else {
                return;
            }
            cropBuilder.start(PhotoChooseActivity.this);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            if (intent != null) {
                // Only the path part of the crop library's output URI is passed on to the caller.
                resultPath = CropImage.getActivityResult(intent).getUri().getPath();
                if (resultPath.isEmpty() || resultPath == null) {
                    // On an empty path the result is set to cancelled but the activity stays open,
                    // so the user can choose again.
                    setResult(RESULT_CANCELED);
                    return;
                }
                Intent resultData = new Intent();
                resultData.putExtra("path", resultPath);

                setResult(RESULT_OK, resultData);
                // Finishing here delivers the "path" extra to the activity that started this one.
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When back is disabled the press is ignored, leaving the user to pick an option.
        if (backPressEnabled) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.update_profile_dialog_ll_photo_choose_camera:
                captureImageWithCamera();
                break;
            case R.id.update_profile_dialog_ll_photo_choose_gallery:
                pickImageFromGallery();
                break;
            case R.id.update_profile_dialog_ll_photo_delete:
                deleteImage();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("capturedImagePath", capturedImagePath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_photo_choose);
        // Re-applies the current flag, which is true unless it was changed before this point.
        setDismissableOnBack(backPressEnabled);
        if (savedInstanceState != null) {
            capturedImagePath = savedInstanceState.getString("capturedImagePath");
        }
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Read here and used by each image branch of onActivityResult to choose the crop
            // ratio.
            selectCode = b.getString("CODE_SELECT_IMAGE");
        }


        LinearLayout llOpenGallery = (LinearLayout) findViewById(R.id.update_profile_dialog_ll_photo_choose_gallery);
        LinearLayout llOpenCamera = (LinearLayout) findViewById(R.id.update_profile_dialog_ll_photo_choose_camera);

        final LinearLayout llDeletePicture = (LinearLayout) findViewById(R.id.update_profile_dialog_ll_photo_delete);

        // All three options are handled in onClick, which dispatches on the view id.
        llOpenGallery.setOnClickListener(this);
        llOpenCamera.setOnClickListener(this);

        llDeletePicture.setOnClickListener(this);
    }
}
