/*
 * Lets the user write a post caption with a counter of how many of 300 characters remain,
 * optionally attach a square-cropped picture from the camera or the device's pictures, and send it
 * to the server as a new post or as an edit of a post passed in. onCreate picks the mode: a
 * serialized Post in the intent means edit mode, and that post's text and picture are shown.
 * Camera and gallery picks both pass through the cropper, whose output path lands in imagePath. On
 * submit, a new picture is compressed and uploaded by UploadImageTask, and the returned server
 * path is handed to CreatePostTask or UpdatePostTask. Those tasks put the resulting Post into the
 * activity result and close the screen.
 */
package ir.zalredor.lookobook.modules.new_post;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Post;
import ir.zalredor.lookobook.utils.AppPaths;
import ir.zalredor.lookobook.utils.AppUtils;
import ir.zalredor.lookobook.utils.FilePathUtils;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansEditText;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks for its own five views. The activity and its three inner tasks share state
 * through fields, so each task reads values set by an earlier step instead of taking parameters.
 */
public class NewPostActivity extends AppCompatActivity implements View.OnClickListener {

    private IranSansEditText editText;

    /**
     * Shows 300 minus the caption length and is refreshed by textWatcher.
     */
    private IranSansTextView lengthText;

    private ImageView imageView;

    /**
     * cameraImagePath is the file the camera writes to. imagePath is the cropped local picture and
     * is empty after removal. compressedImagePath is what UploadImageTask sends.
     */
    private String cameraImagePath, imagePath, compressedImagePath;

    /**
     * Request codes that onActivityResult uses to tell pick sources apart. None may equal
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, or a crop result would be taken for a pick.
     */
    private final int requestGallery = 0x01, requestDocument = 0x02, requestCamera = 0x03;

    /**
     * Server-side picture path sent with the post, where empty means no picture. It comes from the
     * edited post or from the upload result, and the remove button clears it.
     */
    private String uploadedImagePath = "";

    /**
     * Colors hashtags typed into editText and supplies the tag list sent with each create or edit.
     */
    private com.volokh.danylo.hashtaghelper.HashTagHelper hashtagWatcher;

    /**
     * isPagePost comes from the IS_PAGE_POST extra and selects the page endpoint. isEditMode is
     * set only when a POST extra was given.
     */
    private boolean isPagePost, isEditMode;

    /**
     * The post being edited, or null for a new post. UpdatePostTask reads its id.
     */
    private Post post;

    /**
     * The camera path is stored under the same key that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraImagePath", cameraImagePath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post);
        if (savedInstanceState != null) {
            cameraImagePath = savedInstanceState.getString("cameraImagePath");
        }

        // Both extras come from the launching screen; without POST the screen creates a new post.
        isPagePost = getIntent().getBooleanExtra("IS_PAGE_POST", false);
        post = (Post) getIntent().getSerializableExtra("POST");

        editText = findViewById(R.id.new_post_edt_text);
        lengthText = findViewById(R.id.new_post_txt_length);
        imageView = findViewById(R.id.new_post_img);

        findViewById(R.id.new_post_txt_back).setOnClickListener(this);
        findViewById(R.id.new_post_txt_camera).setOnClickListener(this);
        findViewById(R.id.new_post_txt_gallery).setOnClickListener(this);
        findViewById(R.id.new_post_btn_submit).setOnClickListener(this);
        findViewById(R.id.new_post_txt_remove_image).setOnClickListener(this);

        editText.addTextChangedListener(textWatcher);
        // HashTagHelper colors tags with hashtagColor, has no click listener, and is given
        // AppUtils.specialChars as extra characters for tags.
        hashtagWatcher = com.volokh.danylo.hashtaghelper.HashTagHelper.Creator.create(ContextCompat.getColor(NewPostActivity.this, R.color.hashtagColor), null, AppUtils.specialChars);
        hashtagWatcher.handle(editText);

        // Edit mode: the existing caption is filled in and the cursor is placed at its end.
        if (post != null) {
            isEditMode = true;
            editText.setText(post.getText());
            editText.setSelection(editText.length());

            if (post.getPic() != null && post.getPic().length() > 0) {
                // keep only the part of the picture path after "post/"
                uploadedImagePath = post.getPic().substring(post.getPic().lastIndexOf("post/") + 5);
                // The full URL is still used for display. For example, a pic ending in
                // .../post/abc.jpg shows the remote image while uploadedImagePath holds abc.jpg,
                // which an unchanged edit sends back.
                Glide
                        .with(getBaseContext())
                        .load(post.getPic())
                        .override(400, 400)
                        .centerCrop()
                        .into(imageView);
                ((View) imageView.getParent()).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks for storage write permission through Permissive and then opens a picker. A refusal only
     * shows a toast.
     */
    private void openGallery() {
        new com.github.jksiezni.permissive.Permissive.Request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .whenPermissionsGranted(new com.github.jksiezni.permissive.PermissionsGrantedListener() {
                    @Override
                    public void onPermissionsGranted(String[] strings) {
                        Intent intent;
                        // Below API 19 it uses ACTION_PICK in a chooser with requestGallery. From
                        // 19 on it uses ACTION_OPEN_DOCUMENT limited to openable images with
                        // requestDocument.
                        if (Build.VERSION.SDK_INT < 19) {
                            intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_PICK);
                            intent = Intent.createChooser(intent, "پیوست تصویر");
                            startActivityForResult(intent, requestGallery);
                        } else {
                            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            startActivityForResult(intent, requestDocument);
                        }
                    }
                })
                .whenPermissionsRefused(new com.github.jksiezni.permissive.PermissionsRefusedListener() {
                    @Override
                    public void onPermissionsRefused(String[] strings) {
                        Toast.makeText(NewPostActivity.this, "عدم مجوز دسترسی به حافظه", Toast.LENGTH_SHORT)
                                .show();
                    }
                })
                .execute(NewPostActivity.this);
    }

    /**
     * Creates an empty file under AppPaths.externalTempDir, named by the current time in
     * milliseconds plus .jpg, and asks the camera app to write the photo there.
     */
    private void openCamera() {
        new com.github.jksiezni.permissive.Permissive.Request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .whenPermissionsGranted(new com.github.jksiezni.permissive.PermissionsGrantedListener() {
                    @Override
                    public void onPermissionsGranted(String[] strings) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File file = new File(AppPaths.externalTempDir + System.currentTimeMillis() + ".jpg");
                        try {
                            // If creating the file fails, the trace is printed and the camera is
                            // still launched with that path.
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The path is kept in a field (and in the saved state, should the system
                        // recreate this screen while the camera is in front) because the camera
                        // result carries no data; the camera branch of onActivityResult reads it back.
                        cameraImagePath = file.getAbsolutePath();
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                        startActivityForResult(intent, requestCamera);
                    }
                })
                .whenPermissionsRefused(new com.github.jksiezni.permissive.PermissionsRefusedListener() {
                    @Override
                    public void onPermissionsRefused(String[] strings) {
                        Toast.makeText(NewPostActivity.this, "عدم مجوز دسترسی به حافظه", Toast.LENGTH_SHORT)
                                .show();
                    }
                })
                .execute(NewPostActivity.this);
    }

    /**
     * Routes three kinds of result. A pick and a camera shot both go to the cropper with a fixed
     * 1:1 rectangle, and the cropper's result becomes imagePath and the preview.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // requestGallery enters this branch whatever the result code, while requestDocument needs
        // RESULT_OK. In both cases nothing happens when no intent comes back.
        if ((requestCode == requestGallery) || (requestCode == requestDocument && resultCode == Activity.RESULT_OK)) {
            if (intent != null) {
                // FilePathUtils turns the returned URI into a file path so the cropper can be
                // given a file URI.
                String path = FilePathUtils.getPath(this, intent.getData());
                CropImage.activity(Uri.fromFile(new File(path)))
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .setAspectRatio(1, 1)
                        .start(this);
            }
        } else if (requestCode == requestCamera && resultCode == Activity.RESULT_OK) {
            // Uses the same crop settings as a pick, so every attached picture is square.
            CropImage.activity(Uri.fromFile(new File(cameraImagePath)))
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setAspectRatio(1, 1)
                    .start(this);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK && intent != null) {
            // The path of the cropper's output URI is kept as the local file that submit later
            // compresses.
            imagePath = CropImage.getActivityResult(intent).getUri().getPath();
            Glide
                    .with(getBaseContext())
                    .load(imagePath)
                    .override(400, 400)
                    .centerCrop()
                    .into(imageView);
            ((FrameLayout) imageView.getParent()).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; ids not listed are ignored.
        switch (view.getId()) {
            case R.id.new_post_txt_back:
                finish();
                break;
            case R.id.new_post_txt_camera:
                openCamera();
                break;
            case R.id.new_post_txt_gallery:
                openGallery();
                break;
            case R.id.new_post_txt_remove_image:
                // Clearing both paths means a later submit sends an empty picture path, so an
                // edited post is saved without its picture.
                imagePath = "";
                uploadedImagePath = "";
                ((FrameLayout) imageView.getParent()).setVisibility(View.GONE);
                break;
            case R.id.new_post_btn_submit:
                // Submit needs caption text or a newly cropped image, and does nothing with
                // neither. A picture kept from an edited post does not count on its own.
                if (editText.length() > 0 || (imagePath != null && imagePath.length() > 0)) {
                    if (imagePath != null && imagePath.length() > 0) {
                        // Luban shrinks the crop to a JPEG within 800x800 with a size cap of 200.
                        // Upload starts only from the callbacks below, so the tap itself returns
                        // at once.
                        me.shaohui.advancedluban.Luban.compress(getBaseContext(), new File(imagePath))
                                .putGear(me.shaohui.advancedluban.Luban.CUSTOM_GEAR)
                                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                                .setMaxSize(200)
                                .setMaxWidth(800)
                                .setMaxHeight(800)
                                .launch(new me.shaohui.advancedluban.OnCompressListener() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onSuccess(File file) {
                                        // The compressed file's path is what UploadImageTask will
                                        // read.
                                        compressedImagePath = file.getAbsolutePath();
                                        new UploadImageTask().execute();
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        // Not compressed: the picked image itself is uploaded.
                                        compressedImagePath = imagePath;
                                        new UploadImageTask().execute();
                                    }
                                });
                    } else {
                        // No new picture, so uploadedImagePath already holds the kept server
                        // picture or is empty.
                        if (!isEditMode)
                            new CreatePostTask().execute();
                        else
                            new UpdatePostTask().execute();
                    }
                }
                break;
        }
    }

    /**
     * Only afterTextChanged is used, so the counter updates once per edit.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // For example, a 12-character caption shows 288.
            lengthText.setText(String.valueOf(300 - s.length()));
        }
    };

    /**
     * doInBackground sends the post and onPostExecute passes the result to handlePostResult on the
     * main thread.
     */
    private class CreatePostTask extends AsyncTask {

        private ApiClient2 apiClient;

        private CircularProgressDialog progressDialog;

        private String caption;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(NewPostActivity.this);
            progressDialog.show();
            // The caption is read here on the main thread because doInBackground runs off it.
            caption = editText.getText().toString();
            apiClient = new ApiClient2();
            // Builds an anonymous BasePresenter around the client, the activity and this task. Its
            // error hook dismisses the dialog and returns true. Its retry starts a new
            // CreatePostTask, because an AsyncTask instance can run only once.
            new BasePresenter(apiClient, NewPostActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new CreatePostTask().execute();
                }

                @Override
                public void exit() {

                }
            };
        }

        /**
         * isPagePost picks the page endpoint. Both calls take the caption, the server picture path
         * and the hashtags.
         */
        protected Post createPost(Object... params) {
            if (!isPagePost)
                return apiClient.createPost(
                        caption,
                        uploadedImagePath,
                        hashtagWatcher.getAllHashTags()
                );
            else
                return apiClient.createPagePost(
                        caption,
                        uploadedImagePath,
                        hashtagWatcher.getAllHashTags()
                );
        }

        /**
         * Returns the new Post to the caller with TYPE 100, versus 200 from UpdatePostTask, then
         * closes the screen.
         */
        protected void handlePostResult(Post result) {
            super.onPostExecute(result);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("POST", result);
            returnIntent.putExtra("TYPE", 100);
            setResult(Activity.RESULT_OK, returnIntent);
            progressDialog.dismiss();
            finish();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return createPost(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handlePostResult((Post) o);
        }
    }

    /**
     * Uploads the compressed picture and then chains to creating or updating the post.
     */
    private class UploadImageTask extends AsyncTask {

        private ApiClient2 apiClient;

        private CircularProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(NewPostActivity.this);
            progressDialog.show();
            apiClient = new ApiClient2();
            new BasePresenter(apiClient, NewPostActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new UploadImageTask().execute();
                }

                @Override
                public void exit() {

                }
            };
        }

        protected String uploadImage(Object... params) {
            // Sends the file named by compressedImagePath, which the compressor callback set just
            // before this task started.
            return apiClient.uploadPost(compressedImagePath);
        }

        /**
         * The returned string replaces uploadedImagePath before the chained task reads it. This
         * dialog is dismissed first because the next task shows its own.
         */
        protected void handleUploadResult(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            uploadedImagePath = result;
            if (!isEditMode)
                new CreatePostTask().execute();
            else
                new UpdatePostTask().execute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return uploadImage(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleUploadResult((String) o);
        }
    }

    /**
     * Same steps as CreatePostTask, but it edits the existing post.
     */
    private class UpdatePostTask extends AsyncTask {

        private ApiClient2 apiClient;

        private CircularProgressDialog progressDialog;

        private String caption;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(NewPostActivity.this);
            progressDialog.show();
            caption = editText.getText().toString();
            apiClient = new ApiClient2();
            new BasePresenter(apiClient, NewPostActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new UpdatePostTask().execute();
                }

                @Override
                public void exit() {

                }
            };
        }

        protected Post updatePost(Object... params) {
            // post is non-null here because UpdatePostTask runs only in edit mode, which is set
            // only when a POST extra exists.
            return apiClient.editPost(
                    post.getId(),
                    caption,
                    uploadedImagePath,
                    hashtagWatcher.getAllHashTags()
            );
        }

        /**
         * Returns the edited Post with TYPE 200 so the caller can tell it from a creation.
         */
        protected void handlePostResult(Post result) {
            super.onPostExecute(result);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("POST", result);
            returnIntent.putExtra("TYPE", 200);
            setResult(Activity.RESULT_OK, returnIntent);
            progressDialog.dismiss();
            finish();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return updatePost(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handlePostResult((Post) o);
        }
    }
}
