/*
 * Shows one user's profile screen. onCreate takes the user id from a VIEW link or from the
 * "USER_ID" extra and starts LoadProfileTask, which fetches the profile on a worker thread and
 * stores it in the shared profile field. Only after that does it call bindViews and showProfile. A
 * click on the friendship button picks one of three tasks based on the friendship status (-1, 0 or
 * 1). Each task calls the API in the background, then updates the stored status and the button
 * style to match. Results from the new-post and edit screens return through onActivityResult, and
 * every exit through onBackPressed tells the caller whether its wall needs a refresh.
 */
package ir.zalredor.lookobook.modules.profile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.TabPagerAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.database.DatabaseHelper;
import ir.zalredor.lookobook.model.Post;
import ir.zalredor.lookobook.model.gson.Profile;
import ir.zalredor.lookobook.modules.new_post.NewPostActivity;
import ir.zalredor.lookobook.modules.update_profile.UpdateProfileActivity;
import ir.zalredor.lookobook.utils.AppUtils;
import ir.zalredor.lookobook.utils.TutorialPrompt;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansButton;
import ir.zalredor.lookobook.widgets.IranSansTextView;
import ir.zalredor.lookobook.widgets.MaterialIconTextView;
import ir.zalredor.lookobook.widgets.MessageDialog;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Registered through setPostListener; onActivityResult calls it with the Post carried by a
     * new-post result of TYPE 100.
     */
    interface PostAddedListener {
        void onNewPostAdded(Post post);
    }

    /**
     * Null until LoadProfileTask finishes. Click listeners are only attached in bindViews, after
     * this is set, so onClick and the friendship tasks can read it directly.
     */
    private Profile profile;
    /**
     * Set by a TYPE 100 new-post result or by setNeedsRefresh, and handed back to the caller as
     * "NEED_TO_REFRESH_WALL" when the screen closes.
     */
    private boolean needsRefresh;
    private PostAddedListener postListener;
    /**
     * Resolved once in onCreate, and 0 when neither a link nor the extra supplies it. The load
     * task and the share link both read it.
     */
    private int userId;

    /**
     * Request codes that onActivityResult uses to tell new-post results from edit results.
     */
    private final int requestNewPost = 1;
    private final int requestEdit = 2;

    private ImageView coverImage, avatarImage;
    private IranSansTextView nameText, usernameText, userTypeText, cityText, friendCountText;
    private IranSansButton friendshipButton;
    private MaterialIconTextView editIcon, optionsIcon, telegramIcon, instagramIcon, shareIcon;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FloatingActionButton newPostButton;

    /**
     * Must run after profile is assigned, because it reads the access flag and the user id to
     * decide which widgets and tabs to build.
     */
    private void bindViews() {
        nameText = (IranSansTextView) findViewById(R.id.profile_txt_name);
        usernameText = (IranSansTextView) findViewById(R.id.profile_txt_username);
        userTypeText = (IranSansTextView) findViewById(R.id.profile_txt_user_type);
        cityText = (IranSansTextView) findViewById(R.id.profile_txt_city);
        friendCountText = (IranSansTextView) findViewById(R.id.profile_txt_friend_count);
        friendshipButton = (IranSansButton) findViewById(R.id.profile_btn_friendship);
        editIcon = (MaterialIconTextView) findViewById(R.id.profile_txt_edit);
        telegramIcon = (MaterialIconTextView) findViewById(R.id.profile_txt_telegram);
        instagramIcon = (MaterialIconTextView) findViewById(R.id.profile_txt_instagram);
        coverImage = (ImageView) findViewById(R.id.profile_img_cover);
        avatarImage = (ImageView) findViewById(R.id.profile_img_avatar);
        viewPager = (ViewPager) findViewById(R.id.profile_vpg);
        tabLayout = (TabLayout) findViewById(R.id.profile_tab);
        newPostButton = (FloatingActionButton) findViewById(R.id.profile_btn_new_post);
        optionsIcon = (MaterialIconTextView) findViewById(R.id.profile_txt_options);
        shareIcon = (MaterialIconTextView) findViewById(R.id.profile_txt_share);

        shareIcon.setOnClickListener(this);
        editIcon.setOnClickListener(this);
        newPostButton.setOnClickListener(this);
        telegramIcon.setOnClickListener(this);
        instagramIcon.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
        friendshipButton.setOnClickListener(this);
        optionsIcon.setOnClickListener(this);

        findViewById(R.id.profile_txt_back).setOnClickListener(this);
        findViewById(R.id.profile_btn_new_post).setOnClickListener(this);

        // Without access, no tabs or fragments are created at all; only the private notice layout
        // is made visible.
        if (profile.isHas_access()) {
            TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
            tabPagerAdapter.addFragment(LibraryFragment.newInstance(profile), "کتابخانه");
            tabPagerAdapter.addFragment(FriendsFragment.newInstance(profile), "دوستان");
            tabPagerAdapter.addFragment(GalleryFragment.newInstance(profile), "تصاویر");
            tabPagerAdapter.addFragment(BiographyFragment.newInstance(profile), "بیوگرافی");
            tabPagerAdapter.addFragment(ProfilePostsFragment.newInstance(profile), "ارسال ها");

            viewPager.setAdapter(tabPagerAdapter);
            // The adapter holds five pages, so a limit of 4 keeps every other page alive and no
            // fragment is rebuilt while swiping.
            viewPager.setOffscreenPageLimit(4);

            // Only the owner's own profile gets the edit tutorial prompt and the listener that
            // ties the new-post button to the last tab.
            if (profile.getUser_id() == AppUtils.getMyId(this)) {
                TutorialPrompt.create(ProfileActivity.this)
                        .alwaysShow()
                        .setPrimaryText("ویرایش پروفایل")
                        .setSecondaryText("اطلاعات پروفایل خود را ویرایش کنید.")
                        .show(editIcon);

                viewPager.addOnPageChangeListener(pageChangeListener);
            }
            // Opens on the last page. With five pages, getCount() - 1 = 4 selects the posts tab.
            viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            // Runs after setupWithViewPager, because the tabs only exist once the layout has been
            // filled from the adapter's titles.
            setupTabs();
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.profile_ll_private).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces each tab's default view with an inflated custom_tab view showing the same title.
     * The cast requires that layout's root to be an IranSansTextView.
     */
    private void setupTabs() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            IranSansTextView tab = (IranSansTextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
            tab.setText(tabLayout.getTabAt(i).getText().toString());
            tabLayout.getTabAt(i).setCustomView(tab);
        }
    }

    // Push the toolbar below the translucent status bar
    private void applyStatusBarInset() {
        // The cast assumes the toolbar sits inside a FrameLayout. The margin is 0 when
        // getStatusBarHeight cannot find the platform dimension.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.profile_fl_toolbar);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
            params.topMargin = getStatusBarHeight();
            toolbar.setLayoutParams(params);
        }
    }

    /**
     * Shows the new-post button only on the last page. With five pages, positions 0 to 3 hide it
     * and position 4 shows it.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (position != viewPager.getAdapter().getCount() - 1)
                newPostButton.hide();
            else
                newPostButton.show();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Fills the header from profile. The owner sees edit and share icons. Anyone else sees the
     * options icon and a friendship button styled by status; a status outside -1, 0 and 1 leaves
     * the button as the layout defines it.
     */
    public void showProfile() {
        if (AppUtils.getMyId(this) == profile.getUser_id()) {
            editIcon.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.VISIBLE);
            optionsIcon.setVisibility(View.GONE);
            friendshipButton.setVisibility(View.GONE);
        } else {
            shareIcon.setVisibility(View.GONE);
            editIcon.setVisibility(View.GONE);
            optionsIcon.setVisibility(View.VISIBLE);
            friendshipButton.setVisibility(View.VISIBLE);
            // -1 gives the filled accent style, and a click sends a request. 0 gives the outlined
            // style, and a click cancels the sent request. 1 gives the outlined style, and a click
            // asks for confirmation before removing the friendship.
            switch (profile.getFriendship_status()) {
                case -1:
                    friendshipButton.setText("ارسال درخواست دوستی");
                    friendshipButton.setBackgroundResource(R.drawable.btn_accent_rounded);
                    friendshipButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
                    break;
                case 0:
                    friendshipButton.setText("رد درخواست");
                    friendshipButton.setBackgroundResource(R.drawable.btn_accent_rounded_outline);
                    friendshipButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
                    break;
                case 1:
                    friendshipButton.setText("حذف دوستی");
                    friendshipButton.setBackgroundResource(R.drawable.btn_accent_rounded_outline);
                    friendshipButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
                    break;
            }
        }
        nameText.setText(profile.getName());
        usernameText.setText(profile.getUsername());
        userTypeText.setText(profile.getUser_type());

        // Prefers fkcity_name over city_name. The city row is only made visible when one of them
        // is non-empty; otherwise it keeps its layout visibility.
        if ((profile.getFkcity_name() != null && profile.getFkcity_name().length() > 0)
                || (profile.getCity_name() != null && profile.getCity_name().length() > 0)) {
            if (profile.getFkcity_name() != null && profile.getFkcity_name().length() > 0)
                cityText.setText(profile.getFkcity_name());
            else
                cityText.setText(profile.getCity_name());
            ((View) cityText.getParent()).setVisibility(View.VISIBLE);
        }

        // Icons appear only for non-empty ids, because the click handlers build their URLs
        // straight from these ids.
        if (profile.getTelegram_id() != null && profile.getTelegram_id().length() > 0)
            telegramIcon.setVisibility(View.VISIBLE);
        if (profile.getInstagram_id() != null && profile.getInstagram_id().length() > 0)
            instagramIcon.setVisibility(View.VISIBLE);
        // An empty but non-null list still shows the row, with a count of 0.
        if (profile.getFriends() != null) {
            friendCountText.setText(profile.getFriends().size() + " دوست");
            ((View) friendCountText.getParent()).setVisibility(View.VISIBLE);
        }

        // A 9:4 ratio matches the 450x200 Glide override below, since 450 / 200 = 2.25 = 9 / 4.
        AppUtils.applyAspectRatio(coverImage, 9, 4);

        Glide.with(this)
                .load(profile.getCover_pic())
                .placeholder(R.drawable.cover_placeholder)
                .override(450, 200)
                .centerCrop()
                .into(coverImage);
        Glide.with(this)
                .load(profile.getAvatar_pic())
                .placeholder(R.drawable.user_placeholder)
                .override(256, 256)
                .centerCrop()
                .into(avatarImage);
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void setPostListener(PostAddedListener listener) {
        postListener = listener;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    /**
     * Returns null until bindViews has run after the profile load.
     */
    public FloatingActionButton getNewPostButton() {
        return newPostButton;
    }

    /**
     * Looks the platform's status_bar_height dimension up by name and returns 0 when the
     * identifier is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestNewPost && resultCode == RESULT_OK) {
            // Any other TYPE value, or a missing one (default 0), leaves both the listener and
            // needsRefresh untouched.
            if(data.getIntExtra("TYPE", 0) == 100) {
                if (postListener != null)
                    postListener.onNewPostAdded((Post) data.getSerializableExtra("POST"));
                needsRefresh = true;
            }
        }

        if (requestCode == requestEdit && resultCode == RESULT_OK) {
            Intent intent = new Intent(getBaseContext(), ProfileActivity.class)
                    .putExtra("USER_ID", profile.getUser_id());
            startActivity(intent);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent()
                .putExtra("NEED_TO_REFRESH_WALL", needsRefresh));
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profile_txt_back:
                onBackPressed();
                break;
            case R.id.profile_btn_friendship:
                // The action matches the status that showProfile or the last finished task
                // displayed, so the button text and its effect stay in step.
                switch (profile.getFriendship_status()) {
                    case -1:
                        new SendRequestTask().execute();
                        break;
                    case 0:
                        new CancelRequestTask().execute();
                        break;
                    case 1:
                        // Removing a friendship needs confirmation: RemoveFriendshipTask only
                        // starts from the positive button, and the negative button just closes the
                        // dialog.
                        final MessageDialog messageDialog = new MessageDialog(this, "حذف درخواست دوستی", "آیا مطمئن هستید؟");
                        messageDialog.setCancelable(true);
                        messageDialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClicked(MessageDialog dlg) {
                                dlg.dismiss();
                                new RemoveFriendshipTask().execute();
                            }
                        });
                        messageDialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClicked(MessageDialog dlg) {
                                dlg.dismiss();
                            }
                        });
                        messageDialog.show();
                        break;
                }
                break;
            case R.id.profile_btn_new_post:
                // Uses requestNewPost so that onActivityResult can forward the created post to
                // postListener.
                startActivityForResult(new Intent(getBaseContext(), NewPostActivity.class), requestNewPost);
                break;
            case R.id.profile_img_avatar:
                // Without access, tapping the avatar does nothing.
                if (profile.isHas_access())
                    startActivity(new Intent(ProfileActivity.this, PhotoViewerActivity.class)
                            .putExtra("IMAGE", profile.getAvatar_pic()));
                break;
            case R.id.profile_txt_edit:
                // Passes the loaded profile to the editor. A RESULT_OK under requestEdit makes
                // this screen reload itself.
                startActivityForResult(new Intent(getApplicationContext(), UpdateProfileActivity.class)
                        .putExtra("PROFILE", profile), requestEdit);
                break;
            case R.id.profile_txt_share:
                // The text is the quoted display name plus a link built from userId, not from
                // profile's id.
                String title = "'" + profile.getName() + "'";
                String content = "http://profiles.example/user/" + userId;
                ShareCompat.IntentBuilder.from(this)
                        .setChooserTitle("اشتراک گذاری")
                        .setType("text/plain")
                        .setSubject(null)
                        .setText(title + " را در لوکوبوک دنبال کنید.\n" + content)
                        .startChooser();
                break;
            case R.id.profile_txt_telegram:
                // Opens the Telegram id as a t.me URL with a plain ACTION_VIEW intent.
                Intent telegram = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/" + profile.getTelegram_id()));
                startActivity(telegram);
                break;
            case R.id.profile_txt_instagram:
                // Tries the Instagram app first by pinning the package. If no activity can handle
                // it, ActivityNotFoundException triggers the web URL instead.
                Intent instagramApp = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/" + profile.getInstagram_id()));
                instagramApp.setPackage("com.instagram.android");
                try {
                    startActivity(instagramApp);
                } catch (ActivityNotFoundException e) {
                    Intent instagramWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/" + profile.getInstagram_id()));
                    startActivity(instagramWeb);
                }
                break;
            case R.id.profile_txt_options:
                // An anonymous subclass whose onBlocked leaves through onBackPressed, so the
                // caller still receives the refresh flag.
                ProfileOptionsDialog optionsMenu = new ProfileOptionsDialog(ProfileActivity.this, profile) {
                    @Override
                    public void onBlocked() {
                        ProfileActivity.this.onBackPressed();
                    }
                };
                optionsMenu.show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Cancels the notification with id 6 and deletes the stored notifications passed the same
        // 6.
        NotificationManagerCompat.from(this).cancel(6);
        DatabaseHelper.getInstance(this).deleteNotifications(6);
        // text is null when the intent carries no data, so a VIEW intent without a link falls back
        // to the extra. A link ending in /user/42 yields 42; a non-numeric last segment makes
        // parseInt throw NumberFormatException.
        String text = getIntent().getDataString();
        // A profile link carries the user id as its last path segment
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && text != null)
            userId = Integer.parseInt(getIntent().getData().getLastPathSegment());
        else
            userId = getIntent().getIntExtra("USER_ID", 0);
        // Runs before the load, so the toolbar is already placed below the status bar while the
        // progress dialog shows.
        applyStatusBarInset();
        new LoadProfileTask().execute();
    }

    /**
     * onPreExecute runs on the main thread. It shows a progress dialog, creates the API client and
     * passes the client, the activity and this task to a BasePresenter. Its overrides dismiss the
     * dialog on error, retry with a fresh task, or close the screen.
     */
    private class LoadProfileTask extends AsyncTask<Object, Void, Profile> {

        private CircularProgressDialog progressDialog;
        private ApiClient2 apiClient;

        @Override
        protected Profile doInBackground(Object... args) {
            // Runs on a worker thread and reads only userId, which was fixed in onCreate.
            return apiClient.fetchProfile(userId);
        }

        @Override
        protected void onPostExecute(Profile profile) {
            super.onPostExecute(profile);
            // The parameter shadows the field, so the outer instance is named explicitly.
            ProfileActivity.this.profile = profile;
            // bindViews must come first, because showProfile writes to the view fields it assigns.
            bindViews();
            showProfile();
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(ProfileActivity.this);
            progressDialog.show();
            apiClient = new ApiClient2();
            new BasePresenter(apiClient, ProfileActivity.this, LoadProfileTask.this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    // A new task is created because an AsyncTask instance can only be executed
                    // once.
                    new LoadProfileTask().execute();
                }

                @Override
                public void exit() {
                    // Without a profile there is nothing to show, so exiting closes the screen.
                    ProfileActivity.this.finish();
                }
            };
        }
    }

    /**
     * Sends a friend request. When done, it moves the status to 0 and switches the button to the
     * outlined style, so the next click runs CancelRequestTask. The returned string is not read.
     */
    private class SendRequestTask extends AsyncTask<Integer, Void, String> {

        private ApiClient2 apiClient;
        private CircularProgressDialog progressDialog;

        @Override
        protected String doInBackground(Integer... args) {
            return apiClient.sendFriendRequest(profile.getUser_id());
        }

        @Override
        protected void onPostExecute(String x) {
            super.onPostExecute(x);
            profile.setFriendship_status(0);
            friendshipButton.setText("حذف درخواست");
            friendshipButton.setBackgroundResource(R.drawable.btn_accent_rounded_outline);
            friendshipButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(ProfileActivity.this);
            progressDialog.show();
            apiClient = new ApiClient2();
            new BasePresenter(apiClient, ProfileActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new SendRequestTask().execute();
                }

                // Empty, so on exit the screen stays open with the button unchanged.
                @Override
                public void exit() {
                }
            };
        }
    }

    /**
     * Withdraws a sent request and returns the status to -1 with the same filled style showProfile
     * uses for -1, so the next click sends a request again.
     */
    private class CancelRequestTask extends AsyncTask<Integer, Void, String> {

        private ApiClient2 apiClient;
        private CircularProgressDialog progressDialog;

        @Override
        protected String doInBackground(Integer... args) {
            return apiClient.cancelSentFriendRequest(profile.getUser_id());
        }

        @Override
        protected void onPostExecute(String x) {
            super.onPostExecute(x);
            profile.setFriendship_status(-1);
            friendshipButton.setText("ارسال درخواست دوستی");
            friendshipButton.setBackgroundResource(R.drawable.btn_accent_rounded);
            friendshipButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(ProfileActivity.this);
            progressDialog.show();
            apiClient = new ApiClient2();
            new BasePresenter(apiClient, ProfileActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new CancelRequestTask().execute();
                }

                @Override
                public void exit() {
                }
            };
        }
    }

    /**
     * Ends a friendship after the confirmation dialog. Like CancelRequestTask, it resets the
     * status to -1 and restores the filled send-request button.
     */
    private class RemoveFriendshipTask extends AsyncTask<Integer, Void, String> {

        private ApiClient2 apiClient;
        private CircularProgressDialog progressDialog;

        @Override
        protected String doInBackground(Integer... args) {
            // Reads profile on the worker thread. This works because nothing reassigns profile
            // while the screen is open after the load.
            return apiClient.cancelFriendship(profile.getUser_id());
        }

        @Override
        protected void onPostExecute(String x) {
            super.onPostExecute(x);
            profile.setFriendship_status(-1);
            friendshipButton.setText("ارسال درخواست دوستی");
            friendshipButton.setBackgroundResource(R.drawable.btn_accent_rounded);
            friendshipButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(ProfileActivity.this);
            progressDialog.show();
            apiClient = new ApiClient2();
            new BasePresenter(apiClient, ProfileActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new RemoveFriendshipTask().execute();
                }

                @Override
                public void exit() {
                }
            };
        }
    }
}
