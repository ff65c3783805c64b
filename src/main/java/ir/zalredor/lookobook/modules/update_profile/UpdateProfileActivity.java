/*
 * Lets a user edit their profile. The form is filled from a Profile passed in the intent, or from
 * one fetched by user id, and each field can be changed through its own picker dialog before the
 * result goes to the server. Picker callbacks and the text fields write into the activity's
 * fields, and SaveProfileTask copies those into a new Profile just before its request. Cover and
 * avatar changes come back from PhotoChooseActivity as paths. On submit, the chosen images are
 * compressed and uploaded one at a time by UploadImageTask, and its completion handler either
 * starts the next upload or calls validateAndSave, with uploadStep and coverFirst carrying that
 * sequence between the calls. After a save the app-wide profile is replaced and the activity
 * finishes with RESULT_OK.
 */
package ir.zalredor.lookobook.modules.update_profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;

import ir.zalredor.lookobook.App;
import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.GenreAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.database.LocationRepository;
import ir.zalredor.lookobook.lib.persian_date_picker.PersianDate;
import ir.zalredor.lookobook.model.Genre;
import ir.zalredor.lookobook.model.MyProfile;
import ir.zalredor.lookobook.model.gson.Profile;
import ir.zalredor.lookobook.utils.AppUtils;
import ir.zalredor.lookobook.utils.SettingsStore;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansEditText;
import ir.zalredor.lookobook.widgets.IranSansTextView;
import ir.zalredor.lookobook.widgets.MaterialIconTextView;
import ir.zalredor.lookobook.widgets.MessageDialog;
import me.shaohui.advancedluban.Luban;
import me.shaohui.advancedluban.OnCompressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Every view registered in findViews is handled by onClick, which dispatches by view id to the
 * pickers, the image chooser, the exit prompt or the save flow.
 */
public class UpdateProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Display titles indexed by stored code: fillForm parses the education and marriage codes as
     * positions in these arrays, and each picker treats code 0 as no choice, showing blank text
     * instead of the title at index 0.
     */
    private String[] gradeTitles = {"هیچکدام", "دانش آموز", "دیپلم", "فوق دیپلم", "کارشناسی", "کارشناسی ارشد", "دکترا"};
    /**
     * Gender is stored as a letter code, not a number, so genderIndex maps "f" to 1 and "m" to 2
     * to give the titles and the gender dialog a position.
     */
    private String[] genderTitles = {"هیچکدام", "زن", "مرد"};
    private String[] marriageTitles = {"هیچکدام", "مجرد", "متاهل"};

    private IranSansEditText nicknameEdit, studyEdit, aboutMeEdit, telegramEdit, instagramEdit, mailEdit, jobEdit;
    private IranSansTextView birthdayView, cityView, gradeView, genderView, marriageView, genresEmptyView;
    private RecyclerView genresRecycler;
    private LinearLayout genresLayout;
    private ImageView coverImage;
    private CircularImageView avatarImage;
    private MaterialIconTextView submitView;
    private Profile profile;
    private BirthDayDialog birthdayDialog;
    private List<Genre> genres;
    private GenreAdapter genresAdapter;

    /**
     * Values sent by SaveProfileTask. The pickers and validateAndSave fill them, and fillForm
     * seeds the codes and the city from the loaded profile; after fillForm, one of cityId and
     * cityName is always empty, so the city travels either as an id or as a typed name.
     */
    private String name, birthDate, birthDateJalali, cityId, cityName = "", field, gradeCode, genderCode, marriageCode, aboutMe, telegramId,
            instagramId, mail, job;

    /**
     * Image state from the photo chooser: empty means unchanged, the literal "delete" means remove
     * the picture, and anything else is a local file path to upload.
     */
    private String coverPath = "";
    private String avatarPath = "";
    /**
     * File names that the save request sends for each picture; fillForm seeds them from the
     * current URLs, and an upload result or a delete replaces them.
     */
    private String coverUrl = "";
    private String avatarUrl = "";
    /**
     * uploadPath is the file UploadImageTask sends. The submit handler sets it to the raw image
     * path before calling compressAndUpload, which swaps in the compressed file only on success.
     * uploadStep is 1 while the cover uploads and 2 for the avatar, and coverFirst marks that an
     * avatar upload must follow the cover one.
     */
    private String uploadPath;
    private int uploadStep;
    private boolean coverFirst;

    /**
     * Read from the intent only when no profile was passed; if USER_ID is missing, LoadProfileTask
     * fetches with the default 0.
     */
    private int userId;

    /**
     * Request codes of the cover and avatar pickers started in onClick.
     */
    private final int requestCover = 1;
    private final int requestAvatar = 2;

    /**
     * Position of the current gender in genderTitles, as a string, handed to GenderDialog;
     * fillForm leaves it null for gender codes other than f, m, ns or empty.
     */
    private String genderIndex;

    /**
     * Year, month and day parsed from the stored birth date, or all zero when none is set;
     * pickBirthday opens its dialog at these values.
     */
    private int[] birthParts = new int[3];

    /**
     * Must run before anything touches the views. fillForm calls it, so the form stays unbound
     * until a profile is available, whether from the intent or from LoadProfileTask.
     */
    private void findViews() {
        nicknameEdit = findViewById(R.id.update_profile_edt_nickname);
        birthdayView = findViewById(R.id.update_profile_txt_birthday);
        cityView = findViewById(R.id.update_profile_txt_city);
        gradeView = findViewById(R.id.update_profile_txt_grade);
        genderView = findViewById(R.id.update_profile_txt_gender);
        marriageView = findViewById(R.id.update_profile_txt_marriage);
        studyEdit = findViewById(R.id.update_profile_edt_study);
        genresRecycler = findViewById(R.id.update_profile_rcv_genres);
        aboutMeEdit = findViewById(R.id.update_profile_edt_aboutme);
        telegramEdit = findViewById(R.id.update_profile_edt_telegram);
        instagramEdit = findViewById(R.id.update_profile_edt_instagram);
        mailEdit = findViewById(R.id.update_profile_edt_mail);
        jobEdit = findViewById(R.id.update_profile_edt_job);
        coverImage = findViewById(R.id.update_profile_img_cover);
        avatarImage = findViewById(R.id.update_profile_img_user);
        submitView = findViewById(R.id.update_profile_txt_submit);
        genresLayout = findViewById(R.id.update_profile_ll_genre);
        genresEmptyView = findViewById(R.id.update_profile_txt_recycler_empty);

        birthdayView.setOnClickListener(this);
        cityView.setOnClickListener(this);
        gradeView.setOnClickListener(this);
        genderView.setOnClickListener(this);
        marriageView.setOnClickListener(this);
        submitView.setOnClickListener(this);
        genresLayout.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        avatarImage.setOnClickListener(this);

        findViewById(R.id.update_profile_txt_back).setOnClickListener(this);
    }

    /**
     * The index found by findProvinceIndex is what getProvinceNameAt expects, not the raw city id.
     */
    public String getProvinceNameByCityId(int cityId) {

        int provinceIndex = new LocationRepository(this).findProvinceIndex(cityId);

        return new LocationRepository(this).getProvinceNameAt(provinceIndex);

    }

    /**
     * Parses the three strings as integers, passes them to PersianDate.setDate and returns its
     * formatted text. Leading zeros are accepted, so "05" and "5" give the same month, and a
     * non-numeric part throws NumberFormatException.
     */
    public String toPersianDate(String year, String month, String day) {
        int gregorianYear = Integer.valueOf(year);
        int gregorianMonth = Integer.valueOf(month);
        int gregorianDay = Integer.valueOf(day);

        PersianDate persianDate = new PersianDate();
        persianDate.setDate(gregorianYear, gregorianMonth, gregorianDay);

        return persianDate.format();
    }

    /**
     * Copies the profile into the views and into the fields the save request uses, so a save
     * without touching any picker sends the stored values back. genres is a new list built from
     * the profile's, so later picks replace it without changing profile.
     */
    public void fillForm() {
        genres = new ArrayList<>(profile.getGenre());
        birthDate = profile.getBirth_no();

        findViews();

        // Keeps the cover view at a 9:4 shape, which matches the 450x200 size Glide loads, since
        // 450 / 200 = 2.25 = 9 / 4.
        AppUtils.applyAspectRatio(coverImage, 9, 4);
        Glide.with(this)
                .load(profile.getCover_pic())
                .placeholder(R.drawable.cover_placeholder)
                .override(450, 200) //450x200
                .centerCrop()
                .into(coverImage);

        String fullPath = profile.getCover_pic();
        // Only the last path segment is kept because the save request sends file names:
        // ".../avatar/abc.jpg" becomes "abc.jpg". A value with no slash stays whole, since
        // lastIndexOf gives -1 and the substring then starts at 0.
        coverUrl = fullPath.substring(fullPath.lastIndexOf("/") + 1);

        Glide.with(this)
                .load(profile.getAvatar_pic())
                .placeholder(R.drawable.user_placeholder)
                .override(256, 256)
                .centerCrop()
                .into(avatarImage);
        fullPath = profile.getAvatar_pic();
        avatarUrl = fullPath.substring(fullPath.lastIndexOf("/") + 1);


        nicknameEdit.setText(profile.getName());


        // An all-zero date marks an unset birthday, in which case birthParts stays zero and the
        // view stays blank. The fixed offsets expect yyyy-mm-dd: "1990-05-03" gives 1990, 5 and 3.
        if (profile.getBirth_no() != null && !profile.getBirth_no().equals("0000-00-00")) {
            birthDate = profile.getBirth_no();
            String year = birthDate.substring(0, 4);
            String month = birthDate.substring(5, 7);
            String day = birthDate.substring(8, 10);

            birthParts[0] = Integer.valueOf(year);
            birthParts[1] = Integer.valueOf(month);
            birthParts[2] = Integer.valueOf(day);

            birthDateJalali = toPersianDate(year, month, day);
            birthdayView.setText(birthDateJalali);
        }


        // A null linked city name means the profile holds a typed city, so it goes back as a name
        // with an empty id. Otherwise the view shows the province and city joined by a comma, the
        // id is sent instead, and fk_city must be numeric or Integer.valueOf throws.
        if (profile.getFkcity_name() == null) {
            cityView.setText(profile.getCity_name());
            cityName = profile.getCity_name();
            cityId = "";
        } else {
            cityView.setText(getProvinceNameByCityId(Integer.valueOf(profile.getFk_city())) + "  ,  " + profile.getFkcity_name());
            cityId = profile.getFk_city();
            cityName = "";
        }

        // Code "0" leaves the view blank. Any other code must parse as a valid index, so "4" shows
        // gradeTitles[4].
        if (!profile.getEducation().equals("0")) {
            gradeView.setText(gradeTitles[Integer.valueOf(profile.getEducation())]);
        }

        gradeCode = profile.getEducation();


        studyEdit.setText(profile.getField());

        // Codes f and m map to title positions 1 and 2, while ns and empty both mean none and show
        // nothing. Any other code leaves genderIndex null and the view blank, but genderCode still
        // keeps it for the save.
        if (profile.getGender().equals("f")) {
            genderView.setText(genderTitles[1]);
            genderIndex = "1";
        } else if (profile.getGender().equals("m")) {
            genderView.setText(genderTitles[2]);
            genderIndex = "2";
        } else if (profile.getGender().equals("ns") || profile.getGender().equals("")) {
            genderIndex = "0";
        }

        genderCode = profile.getGender();

        // Same rule as the grade: "0" stays blank, and other codes index marriageTitles.
        if (!profile.getMarriage().equals("0")) {
            marriageView.setText(marriageTitles[Integer.valueOf(profile.getMarriage())]);
        }
        marriageCode = profile.getMarriage();

        aboutMeEdit.setText(profile.getAbout_me());
        telegramEdit.setText(profile.getTelegram_id());
        instagramEdit.setText(profile.getInstagram_id());
        mailEdit.setText(profile.getMail());
        jobEdit.setText(profile.getJob());

        // An empty list hides the recycler and shows the empty label; the adapter below is still
        // attached with the empty list.
        if (genres.isEmpty()) {
            genresRecycler.setVisibility(View.GONE);
            genresEmptyView.setVisibility(View.VISIBLE);
        }

        // With reverseLayout set to true, the first genre sits at the far end of the horizontal
        // row.
        genresRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true));
        genresAdapter = new GenreAdapter(3);
        genresRecycler.setAdapter(genresAdapter);
        genresAdapter.setGenres(genres);

        // Tapping a genre's name opens the genre picker, the same as tapping the genre row itself.
        genresAdapter.setOnGenreClickListener(new GenreAdapter.GenreClickListener() {
            @Override
            public void onGenreClick(Genre genre, View view, int index) {
                switch (view.getId()) {
                    case R.id.item_genre_txt_name:
                        pickGenres();
                        break;
                }
            }
        });
    }

    /**
     * Compresses the picture to JPEG within limits set by the target, 800x800 for the avatar and
     * 900x400 for the cover (again 9:4), then starts UploadImageTask. The task reads uploadPath,
     * not the path argument. Success points uploadPath at the compressed file, while an error
     * leaves the caller's raw path there, so the original file is sent. A request code other than
     * the two known ones does nothing.
     */
    public void compressAndUpload(String path, int requestCode) {
        if (requestCode == requestAvatar) {
            Luban.compress(getBaseContext(), new File(path))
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
                            uploadPath = file.getAbsolutePath();
                            new UploadImageTask().execute();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // uploadPath still holds the path the caller set, so the uncompressed
                            // file is uploaded.
                            new UploadImageTask().execute();
                        }
                    });
        } else if (requestCode == requestCover) {
            Luban.compress(getBaseContext(), new File(path))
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
                            uploadPath = file.getAbsolutePath();
                            new UploadImageTask().execute();
                        }

                        @Override
                        public void onError(Throwable e) {
                            new UploadImageTask().execute();
                        }
                    });
        }
    }

    public boolean isValidEmail(String email) {
        return Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$")
                .matcher(email).matches();
    }

    /**
     * End point of every save path, including the one after uploads finish. The name must have at
     * least 3 characters (length greater than 2), and the other text fields are read only then. An
     * empty mail field skips the check and leaves mail unassigned, so the request carries whatever
     * mail last held; a non-empty one must pass isValidEmail. Any failure shows a toast and sends
     * nothing.
     */
    public void validateAndSave() {
        String toastMessage = "";
        if (nicknameEdit.length() > 2) {
            name = nicknameEdit.getText().toString();
            field = studyEdit.getText().toString();
            aboutMe = aboutMeEdit.getText().toString();
            telegramId = telegramEdit.getText().toString();
            instagramId = instagramEdit.getText().toString();
            job = jobEdit.getText().toString();

            if (mailEdit.length() == 0) {
                new SaveProfileTask().execute();

            } else if (isValidEmail(mailEdit.getText().toString())) {
                mail = mailEdit.getText().toString();
                new SaveProfileTask().execute();

            } else {
                toastMessage = "ایمیل خود را درست وارد کنید";
                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            toastMessage = "فیلد نام حداقل باید 3 کاراکتر باشد";
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dialog opens at birthParts. The chosen date is stored without zero padding, so parts
     * 1990, 5 and 3 give "1990-5-3". A dialog text of "0000-00-00" blanks the view, while
     * birthDate still takes the returned parts.
     */
    public void pickBirthday() {
        birthdayDialog = new BirthDayDialog(this, birthParts) {
            @Override
            public void onDateSelected(String dateText, int[] dateParams) {
                if (dateText.equals("0000-00-00")) {
                    birthdayView.setText("");
                } else {
                    birthdayView.setText(dateText);
                }

                UpdateProfileActivity.this.birthDate = dateParams[0] + "-" + dateParams[1] + "-" + dateParams[2];
                birthDateJalali = toPersianDate(String.valueOf(dateParams[0]), String.valueOf(dateParams[1]),
                        String.valueOf(dateParams[2]));
            }
        };

        birthdayDialog.show();
    }

    public void pickCity() {
        new CitySelectDialog(this) {
            @Override
            public void onCitySelected(String city, String city_id) {
                cityView.setText(city);
                cityId = city_id;

                // An empty id means a typed city, sent as a name; a listed city is sent by its id
                // alone, so an earlier typed name is cleared.
                if (city_id.equals("")) {
                    cityName = city;
                    cityId = city_id;
                } else {
                    cityName = "";
                }
            }
        }.show();
    }

    /**
     * gradeCode becomes the chosen position as a string. Code 0 blanks the view but is still
     * stored, so the save sends "0".
     */
    public void pickGrade() {
        new GradeDialog(this, gradeTitles, gradeCode) {
            @Override
            public void onGradeSelected(String grade, int code) {
                if (code != 0) {
                    gradeView.setText(grade);
                } else {
                    gradeView.setText("");
                }
                gradeCode = String.valueOf(code);
            }
        }.show();
    }

    /**
     * genderCode keeps the letter code for the save. genderIndex is rebuilt from it so the next
     * dialog opens at the same choice, and ns blanks the view.
     */
    public void pickGender() {
        new GenderDialog(this, genderTitles, genderIndex) {
            @Override
            public void onGenderSelected(String genderFa, String genderCode) {
                if (!genderCode.equals("ns")) {
                    genderView.setText(genderFa);
                } else {
                    genderView.setText("");
                }

                UpdateProfileActivity.this.genderCode = genderCode;

                if (genderCode.equals("ns")) {
                    genderIndex = "0";
                } else if (genderCode.equals("f")) {
                    genderIndex = "1";
                } else if (genderCode.equals("m")) {
                    genderIndex = "2";
                }
            }
        }.show();
    }

    /**
     * Works like the grade picker, except that the dialog returns the code as a string and "0"
     * blanks the view.
     */
    public void pickMarriage() {
        new MarriageDialog(this, marriageTitles, marriageCode) {
            @Override
            public void onMarriageSelected(String marriageFa, String marriageCode) {
                if (!marriageCode.equals("0")) {
                    marriageView.setText(marriageFa);
                } else {
                    marriageView.setText("");
                }

                UpdateProfileActivity.this.marriageCode = marriageCode;
            }
        }.show();
    }

    /**
     * The dialog gets the full catalogue from App plus the current selection. An empty choice
     * hides the recycler and shows the empty label. Otherwise a fresh adapter shows the chosen
     * genres, marked against the previous list, and a tap on a genre reopens this picker.
     */
    public void pickGenres() {
        new GenreSelectDialog(this, App.getGenres(), genres) {
            @Override
            public void onGenresChosen(List<Genre> chosenGenres) {
                if (chosenGenres.isEmpty()) {
                    genresEmptyView.setVisibility(View.VISIBLE);
                    genresRecycler.setVisibility(View.GONE);
                } else {
                    genresEmptyView.setVisibility(View.GONE);
                    genresRecycler.setVisibility(View.VISIBLE);

                    // the dialog's own adapter field holds the new list
                    genreAdapter = new GenreAdapter(3);
                    genresRecycler.setAdapter(genreAdapter);
                    genreAdapter.setGenresWithSelection(chosenGenres, genres);

                    genreAdapter.setOnGenreClickListener(new GenreAdapter.GenreClickListener() {
                        @Override
                        public void onGenreClick(Genre genre, View view, int index) {
                            switch (view.getId()) {
                                case R.id.item_genre_txt_name:
                                    pickGenres();
                                    break;
                            }
                        }
                    });
                }

                genres = chosenGenres;

            }
        }.show();
    }

    /**
     * The chooser returns its result in the "path" extra, which can be a file path or the word
     * "delete". The string is stored as given, and only the submit handler decides what to do with
     * it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String imagePath;

        if (requestCode == requestCover && resultCode == RESULT_OK) {
            imagePath = data.getStringExtra("path");
            coverPath = imagePath;

            AppUtils.applyAspectRatio(coverImage, 9, 4);
            Glide.with(getApplicationContext())
                    .load(coverPath)
                    .placeholder(R.drawable.cover_placeholder)
                    .override(450, 200) //450x200
                    .centerCrop()
                    .into(coverImage);
        }

        if (requestCode == requestAvatar && resultCode == RESULT_OK) {
            imagePath = data.getStringExtra("path");
            avatarPath = imagePath;

            Glide.with(getApplicationContext())
                    .load(avatarPath)
                    .placeholder(R.drawable.user_placeholder)
                    .override(256, 256)
                    .centerCrop()
                    .into(avatarImage);
        }

        // A cancel from a picker clears that picker's choice only; the other image's stays.
        if(resultCode == RESULT_CANCELED) {
            if(requestCode == requestCover)
                coverPath = "";
            if(requestCode == requestAvatar)
                avatarPath = "";
        }
    }

    @Override
    public void onClick(View v) {
        String message;
        MessageDialog dialog;

        switch (v.getId()) {

            case R.id.update_profile_img_cover:
                Intent intent = new Intent(UpdateProfileActivity.this, PhotoChooseActivity.class);
                intent.putExtra("CODE_SELECT_IMAGE", "0");
                // "0" asks for a cover and "1" for an avatar.
                startActivityForResult(intent, requestCover);
                break;

            case R.id.update_profile_img_user:
                Intent intent2 = new Intent(UpdateProfileActivity.this, PhotoChooseActivity.class);
                intent2.putExtra("CODE_SELECT_IMAGE", "1");
                startActivityForResult(intent2, requestAvatar);
                break;

            case R.id.update_profile_txt_back:
                // Leaving asks first; only the positive button finishes, and nothing is saved
                // either way.
                message = "آیا میخواهید خارج شوید؟";
                dialog = new MessageDialog(this, null, message);
                dialog.setCancelable(true);

                dialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClicked(MessageDialog dialog) {
                        dialog.dismiss();

                        finish();
                    }
                });

                dialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClicked(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;

            case R.id.update_profile_txt_birthday:
                pickBirthday();
                break;

            case R.id.update_profile_txt_city:
                pickCity();
                break;

            case R.id.update_profile_txt_grade:
                pickGrade();
                break;

            case R.id.update_profile_txt_gender:
                pickGender();
                break;

            case R.id.update_profile_txt_marriage:
                pickMarriage();
                break;

            case R.id.update_profile_txt_submit:
                // Confirming runs the save flow below, and declining closes the screen without
                // saving.
                message = "آیا میخواهید اطلاعات خود را ویرایش کنید ؟";
                dialog = new MessageDialog(this, null, message);
                dialog.setCancelable(true);

                // Decides from coverPath and avatarPath whether anything must be uploaded first.
                // With new files for both, the cover goes up with coverFirst true at step 1; its
                // handler then sets step 2 and uploads the avatar, and the avatar's handler saves.
                // A single upload uses step 1 for the cover or step 2 for the avatar with
                // coverFirst false, so its handler saves right away. A delete only blanks the
                // matching URL.
                dialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClicked(MessageDialog dialog) {
                        dialog.dismiss();

                        if (coverPath.isEmpty() && avatarPath.isEmpty()) { // user didn't check for edit
                            validateAndSave();

                        } else if (!coverPath.isEmpty() && !avatarPath.isEmpty()) { //user checked for edit both cover and avatar

                            if (coverPath.equals("delete") && avatarPath.equals("delete")) { //deleting image
                                coverUrl = "";
                                avatarUrl = "";
                                validateAndSave();
                                return;
                            } else if (coverPath.equals("delete")) { //cover deleted
                                coverUrl = "";
                                coverFirst = false;
                                // Step 2 with coverFirst false makes the upload handler store the
                                // result as avatarUrl and then save.
                                uploadStep = 2;
                                uploadPath = avatarPath;
                                compressAndUpload(avatarPath, requestAvatar);

                            } else if (avatarPath.equals("delete")) { //avatar deleted
                                avatarUrl = "";
                                coverFirst = false;
                                // Step 1 with coverFirst false stores the result as coverUrl and
                                // then saves, with no second upload.
                                uploadStep = 1;
                                uploadPath = coverPath;
                                compressAndUpload(coverPath, requestCover);

                            } else { //not deleting images: cover is uploaded first, then avatar
                                coverFirst = true;
                                uploadStep = 1;
                                uploadPath = coverPath;
                                compressAndUpload(coverPath, requestCover);
                            }

                        } else if (!coverPath.isEmpty()) { //user checked for edit cover

                            if (coverPath.equals("delete")) { //deleting cover
                                coverUrl = "";
                                validateAndSave();
                            } else { //editing cover
                                coverFirst = false;
                                uploadStep = 1;
                                uploadPath = coverPath;
                                compressAndUpload(coverPath, requestCover);
                            }

                        } else if (!avatarPath.isEmpty()) { //user checked for edit avatar

                            if (avatarPath.equals("delete")) { //deleting avatar
                                avatarUrl = "";
                                validateAndSave();
                            } else {//editing avatar
                                coverFirst = false;
                                uploadStep = 2;
                                uploadPath = avatarPath;
                                compressAndUpload(avatarPath, requestAvatar);
                            }
                        }
                    }
                });

                dialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClicked(MessageDialog dialog) {
                        dialog.dismiss();

                        finish();
                    }
                });
                dialog.show();
                break;

            // The row and the list both open the same genre picker.
            case R.id.update_profile_ll_genre:
            case R.id.update_profile_rcv_genres:
                pickGenres();
                break;
        }
    }

    /**
     * A profile passed as the PROFILE extra fills the form at once. Otherwise the form is filled
     * only after LoadProfileTask fetches the profile for USER_ID, and the views stay unbound until
     * then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);

        profile = (Profile) getIntent().getSerializableExtra("PROFILE");

        if (profile != null) {
            fillForm();
        } else {
            userId = getIntent().getIntExtra("USER_ID", 0);
            new LoadProfileTask().execute();
        }
    }

    /**
     * A raw AsyncTask, so values travel as Object and are cast in onPostExecute. onPreExecute
     * creates the service and the progress dialog on the main thread, doInBackground runs
     * fetchProfile off it, and onPostExecute passes the result to onProfileLoaded.
     */
    private class LoadProfileTask extends AsyncTask {

        private CircularProgressDialog loadingDialog;
        private ApiClient2 profileService;

        protected Profile fetchProfile(Object... params) {
            return profileService.fetchProfile(userId);
        }

        /**
         * Stores the fetched profile on the activity, fills the form, then closes the loading
         * dialog.
         */
        protected void onProfileLoaded(Profile profile) {
            super.onPostExecute(profile);

            UpdateProfileActivity.this.profile = profile;
            fillForm();

            loadingDialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchProfile(params);
        }

        @Override
        protected void onPostExecute(Object profile) {
            onProfileLoaded((Profile) profile);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(UpdateProfileActivity.this);
            loadingDialog.show();

            profileService = new ApiClient2();
            // The presenter is built with the service and this task. Its error callback closes the
            // dialog and returns true, retry starts a new load, and exit finishes the activity.
            new BasePresenter(profileService, UpdateProfileActivity.this, this) {
                @Override
                public boolean shouldHandleError(int error) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new LoadProfileTask().execute();
                }

                @Override
                public void exit() {
                    finish();
                }
            };
        }
    }

    /**
     * Uploads the file at uploadPath through the service's uploadAvatar call, for the cover as
     * well as the avatar, and returns the server's string, which the handler stores as that
     * picture's file name.
     */
    private class UploadImageTask extends AsyncTask<String, Void, String> {

        private CircularProgressDialog loadingDialog;
        private ApiClient2 profileService;

        protected String uploadImage(String... params) {
            return profileService.uploadAvatar(uploadPath);
        }

        /**
         * Routes the result by coverFirst and uploadStep, the pair set by the submit handler.
         * Cover-first at step 1 stores coverUrl, switches the pair to avatar mode and uploads
         * avatarPath; step 2 stores avatarUrl and saves; step 1 alone stores coverUrl and saves.
         * Clearing coverFirst before the second upload is what sends its result down the step-2
         * branch.
         */
        protected void onImageUploaded(String url) {
            super.onPostExecute(url);

            loadingDialog.dismiss();

            if (coverFirst && uploadStep == 1) {
                coverFirst = false;
                uploadStep = 2;
                coverUrl = url;

                // Set to the raw avatar path first so that a failed compression still uploads the
                // original file.
                uploadPath = avatarPath;
                compressAndUpload(uploadPath, requestAvatar);

            } else if (!coverFirst && uploadStep == 2) {
                avatarUrl = url;
                validateAndSave();

            } else if (!coverFirst && uploadStep == 1) {
                coverUrl = url;
                validateAndSave();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return uploadImage(params);
        }

        @Override
        protected void onPostExecute(String url) {
            onImageUploaded(url);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(UpdateProfileActivity.this);
            loadingDialog.show();

            profileService = new ApiClient2();
            // Errors close the dialog. retry uploads whatever uploadPath holds again, and exit
            // does nothing, leaving the form open.
            new BasePresenter(profileService, UpdateProfileActivity.this, this) {
                @Override
                public boolean shouldHandleError(int error) {
                    loadingDialog.dismiss();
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
    }

    /**
     * Sends the collected fields as one Profile. On return it shows the server's message, updates
     * the app-wide profile and closes the screen with RESULT_OK.
     */
    private class SaveProfileTask extends AsyncTask {
        private ApiClient2 profileService;
        private Profile profileToSave;
        private CircularProgressDialog loadingDialog;

        protected String saveProfile(Object... params) {
            return profileService.editProfile(profileToSave);
        }

        /**
         * Runs on the main thread with the string from editProfile, which the toast shows
         * unchanged.
         */
        protected void onProfileSaved(String result) {
            super.onPostExecute(result);

            loadingDialog.dismiss();
            Toast.makeText(UpdateProfileActivity.this, result, Toast.LENGTH_LONG).show();

            MyProfile myProfile = new MyProfile();
            myProfile.setName(profileToSave.getName());
            // The server keeps file names only, so the media prefix under the server_root setting is
            // added for the app-wide profile. Both pictures use the same prefix.
            myProfile.setAvatar_pic(new SettingsStore(UpdateProfileActivity.this, "server").getString("server_root", "https://media.example/") + "public/uploads/pics/avatar/" + profileToSave.getAvatar_pic());
            myProfile.setCover_pic(new SettingsStore(UpdateProfileActivity.this, "server").getString("server_root", "https://media.example/") + "public/uploads/pics/avatar/" + profileToSave.getCover_pic());
            App.setProfile(myProfile);

            // The result intent carries no extras; only RESULT_OK reaches the caller.
            Intent intent = new Intent();
            UpdateProfileActivity.this.setResult(Activity.RESULT_OK, intent);
            finish();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return saveProfile(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onProfileSaved((String) result);
        }

        /**
         * Builds profileToSave on the main thread before the request runs, so the request uses the
         * field values as they stand at this moment; genres goes in as the same list object.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(UpdateProfileActivity.this);
            loadingDialog.show();

            profileService = new ApiClient2();
            // Errors close the dialog. retry starts a fresh save, which rebuilds the profile from
            // the current fields, and exit does nothing.
            new BasePresenter(profileService, UpdateProfileActivity.this, this) {
                @Override
                public boolean shouldHandleError(int error) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new SaveProfileTask().execute();
                }

                @Override
                public void exit() {

                }
            };

            profileToSave = new Profile();
            profileToSave.setName(name);
            // birthDate holds either the stored form seeded by fillForm or the unpadded y-m-d from
            // the birthday picker, and the two pictures carry file names only.
            profileToSave.setBirth(birthDate);
            profileToSave.setFk_city(cityId);
            profileToSave.setCity_name(cityName);
            profileToSave.setEducation(gradeCode);
            profileToSave.setField(field);
            profileToSave.setGender(genderCode);
            profileToSave.setMarriage(marriageCode);
            profileToSave.setGenre(genres);
            profileToSave.setAbout_me(aboutMe);
            profileToSave.setTelegram_id(telegramId);
            profileToSave.setInstagram_id(instagramId);
            profileToSave.setMail(mail);
            profileToSave.setJob(job);
            profileToSave.setCover_pic(coverUrl);
            profileToSave.setAvatar_pic(avatarUrl);
        }
    }
}
