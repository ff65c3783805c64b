/*
 * Edits a page's name, cover image and avatar image, then saves the changes through the API. The
 * Page arrives in the PAGE intent extra and is shown with its current images. The stored cover and
 * avatar values keep only the last path segment of each image URL. Picking an image goes through
 * PhotoChooseActivity and stores a local path, or the marker "delete". On confirmed submit, a
 * decision tree either saves at once or compresses and uploads one or both images. Each upload's
 * result updates the file names, and PageSaveTask sends the name and file names and then closes
 * with RESULT_OK.
 */
package ir.zalredor.lookobook.modules.page;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;

import me.shaohui.advancedluban.Luban;
import me.shaohui.advancedluban.OnCompressListener;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Page;
import ir.zalredor.lookobook.modules.update_profile.PhotoChooseActivity;
import ir.zalredor.lookobook.utils.AppUtils;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansEditText;
import ir.zalredor.lookobook.widgets.MaterialIconTextView;
import ir.zalredor.lookobook.widgets.MessageDialog;

import java.io.File;

public class EditPageActivity extends AppCompatActivity implements View.OnClickListener {

    private CircularImageView avatarImage;
    private ImageView coverImage;
    private IranSansEditText nameEdit;
    private MaterialIconTextView submitButton;

    /**
     * The Page from the intent, kept for display. The save builds a new Page from pageId and the
     * string fields rather than editing this one.
     */
    Page page;
    private int pageId;

    /**
     * coverPath and avatarPath are empty when no new image was picked, "delete" when the image
     * should be removed, and otherwise a local file to upload.
     */
    private String coverPath = "";
    private String avatarPath = "";
    /**
     * coverPicUrl and avatarPicUrl hold the file name sent in the save: the last URL segment from
     * showPage, the name returned by an upload, or "" after a removal.
     */
    private String coverPicUrl = "";
    private String avatarPicUrl = "";
    /**
     * File the next ImageUploadTask sends. Callers set it to the picked path, and a successful
     * compression replaces it with the compressed file.
     */
    private String uploadPath;
    private String pageName;
    private int mode = 2;

    private final int coverRequestCode = 1;
    private final int avatarRequestCode = 2;
    private int retryCount = 0;

    /**
     * avatarFollows true means an avatar upload must follow the cover upload. uploadState 1 marks
     * a cover upload and 2 an avatar upload.
     */
    private boolean avatarFollows;
    /**
     * Possible states: a cover upload followed by an avatar upload (true, 1), a cover upload alone
     * (false, 1), or an avatar upload alone (false, 2).
     */
    private int  uploadState;


    /**
     * Called from showPage, so views are looked up only after a Page is available. Cover, avatar,
     * submit and back taps all go to onClick.
     */
    private void bindViews() {
        submitButton = findViewById(R.id.edit_page_txt_submit);

        coverImage = findViewById(R.id.edit_page_img_cover);
        avatarImage = findViewById(R.id.edit_page_img_avatar);
        nameEdit = findViewById(R.id.edit_page_edt_name);

        submitButton.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        avatarImage.setOnClickListener(this);

        findViewById(R.id.edit_page_txt_back).setOnClickListener(this);
    }

    /**
     * Does the final save. When it finishes, the activity closes with RESULT_OK and a toast of the
     * server's message.
     */
    private class PageSaveTask extends AsyncTask<Object, Integer, String> {
        private ApiClient2 api;
        private Page page;
        private CircularProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new CircularProgressDialog(EditPageActivity.this);
            progressDialog.show();

            api = new ApiClient2();
            // Errors dismiss the dialog and return true. Retry starts a fresh save, which rebuilds
            // the Page from the current fields. Exit does nothing, so the activity stays open.
            new BasePresenter(api, EditPageActivity.this, this) {

                @Override
                public boolean shouldHandleError(final int errorCode) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new PageSaveTask().execute();
                }

                @Override
                public void exit() {}
            };

            // The Page is built on the UI thread before doInBackground runs, from the values as
            // they stand when the task starts.
            page = new Page();

            //set page properties
            page.setPid(pageId);
            page.setName(pageName);
            page.setCover_pic(coverPicUrl);
            page.setAvatar_pic(avatarPicUrl);
        }

        protected String submitPage(Object... params) {

            return api.editPage(page);
        }

        protected void onSaveDone(String message) {
            super.onPostExecute(message);
            progressDialog.dismiss();

            Toast.makeText(EditPageActivity.this, message, Toast.LENGTH_LONG).show();

            // A result code of RESULT_OK with an empty intent tells the caller that the page
            // changed.
            setResult(RESULT_OK,new Intent());
            finish();
        }

        @Override
        protected String doInBackground(Object... params) {
            return submitPage(params);
        }

        @Override
        protected void onPostExecute(String message) {
            onSaveDone(message);
        }
    }

    public void savePage() {
        mode = 2;
        retryCount = 0;
        // The name is read from the edit field when saving. It is read after any uploads finish,
        // so it reflects the field's text at that moment.
        pageName = nameEdit.getText().toString();
        new PageSaveTask().execute();
    }

    public void showPage(Page page) {
        this.page = page;
        bindViews();

        // A 9:4 aspect ratio matches the 450x200 override, since 450 / 200 = 2.25 = 9 / 4.
        AppUtils.applyAspectRatio(coverImage, 9, 4);
        Glide.with(this)
                .load(page.getCover_pic())
                .placeholder(R.drawable.cover_placeholder)
                .override(450, 200)
                .centerCrop()
                .into(coverImage);

        //get cover image url without base
        String cover_pic = page.getCover_pic();
        // Keeps only the text after the last slash, so "a/b/c.jpg" becomes "c.jpg". With no slash,
        // lastIndexOf gives -1 and substring(0) keeps the whole string.
        coverPicUrl = cover_pic.substring(cover_pic.lastIndexOf("/") + 1);

        Glide.with(this)
                .load(page.getAvatar_pic())
                .placeholder(R.drawable.user_placeholder)
                .override(256, 256)
                .centerCrop()
                .into(avatarImage);

        //get avatar url without base
        String avatar_pic = page.getAvatar_pic();
        avatarPicUrl = avatar_pic.substring(avatar_pic.lastIndexOf("/") + 1);

        nameEdit.setText(page.getName());
    }

    /**
     * Uploads the file at uploadPath and then moves the submit flow on according to avatarFollows
     * and uploadState.
     */
    private class ImageUploadTask extends AsyncTask<String, Integer, String> {
        private ApiClient2 api;
        private CircularProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new CircularProgressDialog(EditPageActivity.this);
            progressDialog.show();

            api = new ApiClient2();
            // Errors dismiss the dialog. Retry starts a new upload of the current uploadPath, and
            // exit does nothing.
            new BasePresenter(api, EditPageActivity.this, this) {

                @Override
                public boolean shouldHandleError(final int errorCode) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new ImageUploadTask().execute();
                }

                @Override
                public void exit() {}
            };
        }

        protected String uploadFile(String... params) {
            // Both cover and avatar uploads go through uploadAvatar with uploadPath; the task's
            // params are not used.
            return api.uploadAvatar(uploadPath);
        }

        protected void onUploadDone(String url) {
            super.onPostExecute(url);

            progressDialog.dismiss();

            // With a cover-then-avatar chain, the cover's name is stored and the state is switched
            // to an avatar-only upload before the avatar is compressed. When that second upload
            // finishes, it takes the (false, 2) branch and saves.
            if (avatarFollows && uploadState == 1) {
                avatarFollows = false;
                uploadState = 2;

                coverPicUrl = url;
                uploadPath = avatarPath;
                uploadImage(uploadPath, avatarRequestCode);
            } else if (!avatarFollows && uploadState == 2) {
                avatarPicUrl = url;
                savePage();
            }
            else if (!avatarFollows && uploadState == 1) {
                coverPicUrl = url;
                savePage();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return uploadFile(params);
        }

        @Override
        protected void onPostExecute(String url) {
            onUploadDone(url);
        }
    }

    /**
     * Compresses the picked image to JPEG and then starts an ImageUploadTask. The avatar is capped
     * at 800x800 and the cover at 900x400, a 9:4 shape. A request code other than the two known
     * ones does nothing.
     */
    public void uploadImage(String imagePath, final int requestCode) {
        if(requestCode == avatarRequestCode) {
            Luban.compress(getBaseContext(), new File(imagePath))
                    .putGear(Luban.CUSTOM_GEAR)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setMaxSize(200)
                    .setMaxWidth(800)
                    .setMaxHeight(800)
                    .launch(new OnCompressListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(File file) {
                            //compress success
                            uploadPath = file.getAbsolutePath();

                            new ImageUploadTask().execute();
                        }

                        @Override
                        public void onError(Throwable error) {
                            // If compression fails, the upload still runs with uploadPath as the
                            // caller set it, which is the uncompressed picked file.
                            new ImageUploadTask().execute();
                        }
                    });

        }
        else if(requestCode == coverRequestCode) {
            Luban.compress(getBaseContext(), new File(imagePath))
                    .putGear(Luban.CUSTOM_GEAR)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setMaxSize(200)
                    .setMaxWidth(900)
                    .setMaxHeight(400)
                    .launch(new OnCompressListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(File file) {
                            //compress success
                            uploadPath = file.getAbsolutePath();

                            new ImageUploadTask().execute();
                        }

                        @Override
                        public void onError(Throwable error) {
                            new ImageUploadTask().execute();
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == coverRequestCode && resultCode == RESULT_OK) {
            // The picker returns its choice in the "path" extra. The choice is a file path or
            // "delete", and it is kept until submit.
            coverPath = data.getStringExtra("path");

            AppUtils.applyAspectRatio(coverImage, 9, 4);
            Glide.with(getApplicationContext())
                    .load(coverPath)
                    .placeholder(R.drawable.cover_placeholder)
                    .override(450, 200)
                    .centerCrop()
                    .into(coverImage);
        }

        if(requestCode == avatarRequestCode && resultCode == RESULT_OK) {
            avatarPath = data.getStringExtra("path");

            Glide.with(getApplicationContext())
                    .load(avatarPath)
                    .placeholder(R.drawable.user_placeholder)
                    .override(256, 256)
                    .centerCrop()
                    .into(avatarImage);
        }

        // A cancel from a picker clears that picker's choice only; the other image's stays.
        if(resultCode == RESULT_CANCELED) {
            if(requestCode == avatarRequestCode)
                avatarPath = "";
            if(requestCode == coverRequestCode)
                coverPath = "";
        }
    }

    @Override
    public void onClick(View view) {
        MessageDialog messageDialog;

        switch (view.getId()){
            case R.id.edit_page_img_cover:
                Intent coverIntent = new Intent(EditPageActivity.this, PhotoChooseActivity.class);
                // CODE_SELECT_IMAGE tells PhotoChooseActivity which image is being chosen: "0" for
                // the cover and "1" for the avatar.
                coverIntent.putExtra("CODE_SELECT_IMAGE", "0");
                startActivityForResult(coverIntent, coverRequestCode);
                break;

            case R.id.edit_page_img_avatar:
                Intent avatarIntent = new Intent(EditPageActivity.this, PhotoChooseActivity.class);
                avatarIntent.putExtra("CODE_SELECT_IMAGE", "1");
                startActivityForResult(avatarIntent, avatarRequestCode);
                break;

            case R.id.edit_page_txt_back:
                // Back asks for confirmation first. Choosing yes finishes the activity without
                // saving.
                messageDialog = new MessageDialog(this, null, "آیا میخواهید خارج شوید؟");
                messageDialog.setCancelable(true);
                messageDialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClicked(MessageDialog dialog) {
                        dialog.dismiss();
                        finish();                    }
                });
                messageDialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClicked(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });
                messageDialog.show();
                break;

            case R.id.edit_page_txt_submit:
                messageDialog = new MessageDialog(this, null, "آیا میخواهید اطلاعات صفحه را ویرایش کنید ؟");
                messageDialog.setCancelable(true);
                messageDialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClicked(MessageDialog dialog) {
                        dialog.dismiss();

                        // With no new or removed image, the final else saves only the name with
                        // the existing file names.
                        if (!coverPath.isEmpty() || !avatarPath.isEmpty()){
                            if (!coverPath.isEmpty() && !avatarPath.isEmpty()){
                                // Both images removed: both names are cleared and the page is
                                // saved without any upload.
                                if (coverPath.equals("delete") && avatarPath.equals("delete")) {
                                    coverPicUrl = "";
                                    avatarPicUrl = "";
                                    savePage();
                                    return;
                                }
                                // New cover: if the avatar is also new, avatarFollows chains the
                                // avatar's upload after the cover's. If the avatar is removed, its
                                // name is cleared and only the cover is uploaded.
                                if (!coverPath.equals("delete"))
                                {
                                    if (!avatarPath.equals("delete")){
                                        avatarFollows = true;
                                    }
                                    else {
                                        avatarPicUrl = "";
                                        avatarFollows = false;
                                    }
                                    uploadState = 1;
                                    uploadPath = coverPath;
                                    uploadImage(coverPath, coverRequestCode);
                                    return;
                                }
                                // Cover removed and a new avatar picked: the cover name is cleared
                                // and only the avatar is uploaded as an avatar-only upload. For
                                // example, coverPath "delete" with a file for avatarPath gives
                                // uploadState 2, and onUploadDone then saves.
                                coverPicUrl = "";
                                avatarFollows = false;
                                uploadState = 2;
                                uploadPath = avatarPath;
                                uploadImage(avatarPath, avatarRequestCode);
                                return;
                            }

                            // Exactly one image has changed here. Removal clears its name and
                            // saves, while a new file is uploaded alone and the save follows the
                            // upload.
                            if (!coverPath.isEmpty()){
                                if (coverPath.equals("delete")) {
                                    coverPicUrl = "";
                                    savePage();
                                }
                                else {
                                    avatarFollows = false;
                                    uploadState = 1;
                                    uploadPath = coverPath;
                                    uploadImage(coverPath, coverRequestCode);
                                }
                            }
                            else if (!avatarPath.isEmpty()){
                                if (avatarPath.equals("delete")) {
                                    avatarPicUrl = "";
                                    savePage();
                                }
                                else {
                                    avatarFollows = false;
                                    uploadState = 2;
                                    uploadPath = avatarPath;
                                    uploadImage(avatarPath, avatarRequestCode);
                                }
                            }

                        }
                        else {
                            savePage();
                        }
                    }
                });
                // Declining the submit confirmation finishes the activity without saving.
                messageDialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClicked(MessageDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
                messageDialog.show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_page);

        // Requires the PAGE extra to hold a Page; pageId is kept apart because PageSaveTask builds
        // its Page from it.
        page  = (Page) getIntent().getExtras().get("PAGE");
        pageId = page.getPid();

        showPage(page);
    }

}
