/*
 * Runs the home screen after sign-in. onCreate sends a user without the intro flag to the intro
 * screen and one without a stored token to registration; otherwise it starts four AsyncTasks in a
 * chain (init info, novel categories, book categories, notifications), each onPostExecute starting
 * the next while active is true and each onPreExecute recording its step in loadStep so the error
 * dialog's retry resumes there. Only after the last step does initViews build the drawer and
 * four-tab pager from the fetched data. Drawer rows open other screens, returned results refresh
 * the drawer header, and logout clears stored settings and the token.
 */
package ir.zalredor.lookobook.modules.main;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mikhaellopez.circularimageview.CircularImageView;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.database.DatabaseHelper;
import ir.zalredor.lookobook.model.BookCategoryResponse;
import ir.zalredor.lookobook.model.InitInfo;
import ir.zalredor.lookobook.model.MyProfile;
import ir.zalredor.lookobook.model.NovelCategoryResponse;
import ir.zalredor.lookobook.utils.TutorialPrompt;

/**
 * Handles clicks for the three views wired at the end of initViews. Drawer rows and pager changes
 * go through the drawerListener and pageChangeListener fields instead.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

    /**
     * titleText and the other view fields up to tabLayout are looked up only in initViews. Code
     * that touches them, such as pageChangeListener and onActivityResult, can run only after the
     * load chain has finished.
     */
    private ir.zalredor.lookobook.widgets.IranSansTextView titleText;
    /**
     * splashLayout and drawerLayout are looked up in onCreate, not in initViews, because
     * InitLoadTask.onPreExecute shows the splash and locks the drawer before initViews has run.
     */
    private android.widget.FrameLayout splashLayout;
    private android.support.v4.widget.DrawerLayout drawerLayout;
    private android.widget.ImageView coverImage;
    private com.mikhaellopez.circularimageview.CircularImageView avatarImage;
    private ir.zalredor.lookobook.widgets.IranSansTextView nameText;

    private android.widget.ImageView logoImage;
    private android.support.v4.view.ViewPager viewPager;
    private ir.zalredor.lookobook.widgets.CustomTabLayout tabLayout;

    private ir.zalredor.lookobook.utils.SettingsStore prefs;
    private ir.zalredor.lookobook.adapter.DrawerAdapter drawerAdapter;
    /**
     * Filled by InitLoadTask and read again by initViews, buildDrawerItems, setupTabIcons, the
     * page listener and the drawer clicks. Its unseen_notify and has_pending values are also
     * changed locally after loading.
     */
    private ir.zalredor.lookobook.model.InitInfo initInfo;
    /**
     * Each category and notification response is stored by its own load step and handed unchanged
     * to the matching fragment's newInstance in initViews.
     */
    private ir.zalredor.lookobook.model.NovelCategoryResponse novelCategories;
    private ir.zalredor.lookobook.model.BookCategoryResponse bookCategories;
    private ir.zalredor.lookobook.model.NotificationResponse notifications;

    /**
     * Step of the load chain now running: 0 init, 1 novel categories, 2 book categories, 3
     * notifications. Each task's onPreExecute sets it, and the retry button in showError switches
     * on it. GcmRegisterTask and LogoutTask leave it untouched.
     */
    private int loadStep;
    /**
     * Set to true in onCreate only on the path that starts the load chain, and cleared in
     * onDestroy. Each load task checks it before storing its result or starting the next task.
     */
    private boolean active;
    /**
     * Snapshot of the "text_size" preference taken when Settings is opened. onActivityResult
     * compares it with the returned extra and recreates the activity only when they differ. For
     * example, a stored 1 and a returned 2 trigger recreate.
     */
    private int textSize;
    /**
     * Only one listener is kept. showSearchTooltip calls it when the search prompt is dismissed.
     */
    private SearchListener searchListener;

    /**
     * The three request codes tell the settings, authorship-request and profile results apart in
     * onActivityResult.
     */
    private final int settingsRequestCode = 1;
    private final int authorshipRequestCode = 2;
    private final int profileRequestCode = 3;

    /**
     * Implemented outside this activity and registered through setSearchListener. Its onSearch is
     * the hook run after the search tooltip closes.
     */
    public interface SearchListener {
        public void onSearch();
    }

    public MainActivity() {
    }

    /**
     * Runs once the whole load chain has filled initInfo, the category responses, notifications
     * and the global profile; NotificationLoadTask.onPostExecute calls it. It binds the drawer
     * header, builds the drawer list and the pager, and ties the tab strip to the pager. It then
     * clears some shown and stored notifications and shows the search tooltip.
     */
    private void initViews() {
        titleText = (ir.zalredor.lookobook.widgets.IranSansTextView) findViewById(R.id.main_txt_title);
        coverImage = (ImageView) findViewById(R.id.drawer_img_cover);
        avatarImage = (CircularImageView) findViewById(R.id.drawer_img_avatar);
        nameText = (ir.zalredor.lookobook.widgets.IranSansTextView) findViewById(R.id.drawer_txt_name);
        ir.zalredor.lookobook.widgets.IranSansTextView usernameText = (ir.zalredor.lookobook.widgets.IranSansTextView) findViewById(R.id.drawer_txt_username);
        RecyclerView drawerRecycler = (RecyclerView) findViewById(R.id.main_rcv_drawer);
        viewPager = (ViewPager) findViewById(R.id.main_vpg);
        tabLayout = (ir.zalredor.lookobook.widgets.CustomTabLayout) findViewById(R.id.main_tab);
        logoImage = (ImageView) findViewById(R.id.main_img_logo);

        // The cover and avatar come from the profile InitLoadTask stored in App. Glide shows the
        // placeholder while loading, resizes to 450x200 and 128x128 and center-crops to fill the
        // view.
        com.bumptech.glide.Glide.with(this).load(ir.zalredor.lookobook.App.getProfile().getCover_pic()).placeholder(R.drawable.cover_placeholder).override(450, 200).centerCrop().into(coverImage);
        com.bumptech.glide.Glide.with(this).load(ir.zalredor.lookobook.App.getProfile().getAvatar_pic()).placeholder(R.drawable.user_placeholder).override(128, 128).centerCrop().into(avatarImage);
        nameText.setText(ir.zalredor.lookobook.App.getProfile().getName());
        // The username comes straight from initInfo, because the MyProfile built in InitLoadTask
        // carries only name and pictures.
        usernameText.setText("@" + initInfo.getUsername());

        ((ir.zalredor.lookobook.widgets.IranSansTextView) findViewById(R.id.drawer_txt_version)).setText("v1.1");

        // The row list depends on initInfo flags, so it must be built after InitLoadTask has
        // stored initInfo.
        drawerAdapter = new ir.zalredor.lookobook.adapter.DrawerAdapter(this, buildDrawerItems());
        drawerAdapter.setOnDrawerItemClickListener(drawerListener);

        // Nested scrolling is turned off and a fixed size is declared so the list stays static
        // inside the drawer.
        drawerRecycler.setNestedScrollingEnabled(false);
        drawerRecycler.setHasFixedSize(true);
        drawerRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        drawerRecycler.setAdapter(drawerAdapter);

        // The order of addFragment fixes the page positions: 0 notifications, 1 books, 2 novels, 3
        // wall. setupTabIcons and onPageSelected both hard-code these indexes, so reordering or
        // adding a page means changing all three places.
        ir.zalredor.lookobook.adapter.TabPagerAdapter pagerAdapter = new ir.zalredor.lookobook.adapter.TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(ir.zalredor.lookobook.modules.main.NotificationFragment.newInstance(notifications), "اعلان ها");
        pagerAdapter.addFragment(ir.zalredor.lookobook.modules.main.BookCategoryFragment.newInstance(bookCategories), "کتاب ها");
        pagerAdapter.addFragment(ir.zalredor.lookobook.modules.main.NovelCategoryFragment.newInstance(novelCategories), "داستان ها");
        pagerAdapter.addFragment(ir.zalredor.lookobook.modules.main.WallFragment.newInstance(), "ارسال ها");
        viewPager.setAdapter(pagerAdapter);
        // With four pages, a limit of 3 keeps every other page alive. Switching tabs never
        // rebuilds a fragment or its fetched data.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // With four pages the default is 4 - 1 = 3, the wall page. A launching intent carrying
        // TAB_INDEX overrides it; for example, 0 opens the notifications page.
        int defaultTabIndex = viewPager.getAdapter().getCount() - 1;
        viewPager.setCurrentItem(getIntent().getIntExtra("TAB_INDEX", defaultTabIndex));

        // setupWithViewPager creates one tab per adapter page. It must come before setupTabIcons,
        // which looks the tabs up by index and would find none otherwise.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(android.support.design.widget.TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(android.support.design.widget.TabLayout.GRAVITY_FILL);

        setupTabIcons();
        // setCurrentItem on a fresh pager reports no change for the first tab: give its header here.
        pageChangeListener.onPageSelected(viewPager.getCurrentItem());

        // The tab strip is shown only now, after tabs and icons exist.
        tabLayout.setVisibility(View.VISIBLE);

        findViewById(R.id.main_txt_drawer).setOnClickListener(this);
        findViewById(R.id.main_txt_search).setOnClickListener(this);
        findViewById(R.id.drawer_ll_header).setOnClickListener(this);

        // The same four ids are cancelled in the notification tray and deleted from the local
        // database, keeping the two in step. Changing one list without the other leaves them out
        // of sync.
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        manager.cancel(1);
        manager.cancel(2);
        manager.cancel(3);
        manager.cancel(7);

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
        databaseHelper.deleteNotifications(1);
        databaseHelper.deleteNotifications(2);
        databaseHelper.deleteNotifications(3);
        databaseHelper.deleteNotifications(7);

        // The tooltip is built with alwaysShow, so it appears every time initViews runs, including
        // after a recreate.
        showSearchTooltip();
    }

    /**
     * Maps errorCode to a message: -1 unknown, 0 offline, 500 to 599 server, 400 to 499 client, -2
     * the logic-error text. For example, 503 picks the server message. Any other code leaves
     * description null. The dialog offers retry, exit, and opening the offline library.
     */
    private void showError(int errorCode) {
        String description = null;

        if (errorCode == -1) {
            description = getString(R.string.unknown_problem);
        } else if (errorCode == 0) {
            description = getString(R.string.user_is_offline);
        } else if (errorCode >= 500 && errorCode < 600) {
            description = getString(R.string.server_problem);
        } else if (errorCode >= 400 && errorCode < 500) {
            description = getString(R.string.client_problem);
        } else if (errorCode == -2) {
            description = "خطایی منطقی رخ داده است.";
        }

        ir.zalredor.lookobook.widgets.MessageDialog dialog = new ir.zalredor.lookobook.widgets.MessageDialog(this, getString(R.string.error), description);
        dialog.setPositiveButton(getString(R.string.retry), new ir.zalredor.lookobook.widgets.MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(ir.zalredor.lookobook.widgets.MessageDialog messageDialog) {
                messageDialog.dismiss();
                // Retry restarts only the step that failed. That task's onPostExecute then starts
                // the remaining steps. For example, a failure while loadStep is 2 re-runs
                // BookCategoryLoadTask and then NotificationLoadTask.
                switch (loadStep) {
                    case 0:
                        new InitLoadTask().execute();
                        break;
                    case 1:
                        new NovelCategoryLoadTask().execute();
                        break;
                    case 2:
                        new BookCategoryLoadTask().execute();
                        break;
                    case 3:
                        new NotificationLoadTask().execute();
                        break;
                }
            }
        });
        dialog.setNegativeButton(getString(R.string.exit), new ir.zalredor.lookobook.widgets.MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(ir.zalredor.lookobook.widgets.MessageDialog messageDialog) {
                messageDialog.dismiss();
                finish();
            }
        });
        dialog.setNeutralButton("کتابخانه آفلاین", new ir.zalredor.lookobook.widgets.MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(ir.zalredor.lookobook.widgets.MessageDialog messageDialog) {
                messageDialog.dismiss();
                // Opens LibraryActivity and closes this screen, so back from the library does not
                // return to the failed load.
                startActivity(new Intent(getBaseContext(), ir.zalredor.lookobook.modules.library.LibraryActivity.class));
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Cancelable dialog with a single button that only dismisses it. The title and text come from
     * the server message unchanged.
     */
    private void showAdminMessage(ir.zalredor.lookobook.model.AdminMessage adminMessage) {
        ir.zalredor.lookobook.widgets.MessageDialog dialog = new ir.zalredor.lookobook.widgets.MessageDialog(this, adminMessage.getTitle(), adminMessage.getText());
        dialog.setCancelable(true);
        dialog.setPositiveButton("خب", new ir.zalredor.lookobook.widgets.MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(ir.zalredor.lookobook.widgets.MessageDialog messageDialog) {
                messageDialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The dialog is not cancelable, so the user must pick a button. The update button dismisses it
     * and opens a chooser for the store page of this app's package; this activity stays open. When
     * mandatory is true, the second button finishes the activity. Otherwise it only dismisses the
     * dialog.
     */
    private void showUpdateDialog(boolean mandatory) {
        ir.zalredor.lookobook.widgets.MessageDialog dialog = new ir.zalredor.lookobook.widgets.MessageDialog(this, "بروزرسانی", "نسخه ی جدیدی از نرم افزار منتشر شده است. برای استفاده از امکانات جدید بروزرسانی کنید.");
        dialog.setCancelable(false);
        dialog.setPositiveButton("بروزرسانی", new ir.zalredor.lookobook.widgets.MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(ir.zalredor.lookobook.widgets.MessageDialog messageDialog) {
                messageDialog.dismiss();
                // The market URI is built from getPackageName at run time. createChooser lets the
                // user pick any app that can open it.
                startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())),
                        "بروزرسانی از"));
            }
        });
        String negativeButtonText;
        ir.zalredor.lookobook.widgets.MessageDialog.ButtonClickListener clickListener;
        if (!mandatory) {
            negativeButtonText = "بازگشت";
            clickListener = new ir.zalredor.lookobook.widgets.MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(ir.zalredor.lookobook.widgets.MessageDialog messageDialog) {
                    messageDialog.dismiss();
                }
            };
        } else {
            negativeButtonText = "خروج";
            clickListener = new ir.zalredor.lookobook.widgets.MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(ir.zalredor.lookobook.widgets.MessageDialog messageDialog) {
                    messageDialog.dismiss();
                    finish();
                }
            };
        }
        dialog.setNegativeButton(negativeButtonText, clickListener);
        dialog.show();
    }

    /**
     * Needs the four tabs created by setupWithViewPager; indexes 0 to 3 match the page order in
     * initViews. Each tab gets its own inflated icon view, since one view cannot be shared. The
     * heart on tab 0 is drawn red when unseen_notify is above zero; onPageSelected resets it.
     */
    private void setupTabIcons() {
        ir.zalredor.lookobook.widgets.MaterialIconTextView homeIcon = (ir.zalredor.lookobook.widgets.MaterialIconTextView) LayoutInflater.from(this).inflate(R.layout.custom_tab_icon, null);
        homeIcon.setText(R.string.mi_home);
        tabLayout.getTabAt(3).setCustomView(homeIcon);

        ir.zalredor.lookobook.widgets.MaterialIconTextView writeIcon = (ir.zalredor.lookobook.widgets.MaterialIconTextView) LayoutInflater.from(this).inflate(R.layout.custom_tab_icon, null);
        writeIcon.setText(R.string.mi_lead_pencil);
        tabLayout.getTabAt(2).setCustomView(writeIcon);

        ir.zalredor.lookobook.widgets.MaterialIconTextView bookIcon = (ir.zalredor.lookobook.widgets.MaterialIconTextView) LayoutInflater.from(this).inflate(R.layout.custom_tab_icon, null);
        bookIcon.setText(R.string.mi_book_open_page_variant);
        tabLayout.getTabAt(1).setCustomView(bookIcon);

        ir.zalredor.lookobook.widgets.MaterialIconTextView favoriteIcon = (ir.zalredor.lookobook.widgets.MaterialIconTextView) LayoutInflater.from(this).inflate(R.layout.custom_tab_icon, null);
        favoriteIcon.setText(R.string.mi_heart);
        if (initInfo.getUnseen_notify() > 0) {
            favoriteIcon.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.red400));
        }
        tabLayout.getTabAt(0).setCustomView(favoriteIcon);
    }

    /**
     * Settings is always first and logout always last. The edit-page row appears only when
     * has_page is true. The support row carries an indicator when unseen_support is above zero.
     * user_type 1 gets the panel row and any other value gets the request row. For example, a user
     * with no page and user_type 0 gets seven rows.
     */
    private java.util.List<ir.zalredor.lookobook.model.DrawerLayoutItem> buildDrawerItems() {
        java.util.List<ir.zalredor.lookobook.model.DrawerLayoutItem> items;

        items = new java.util.ArrayList<>();
        items.add(new ir.zalredor.lookobook.model.DrawerLayoutItem(R.id.drawer_btn_settings, R.string.mi_settings, "تنظیمات"));
        if (initInfo.isHas_page()) {
            items.add(new ir.zalredor.lookobook.model.DrawerLayoutItem(R.id.drawer_btn_edit_page, R.string.mi_tooltip_edit, "مدیریت پیج"));
        }
        items.add(new ir.zalredor.lookobook.model.DrawerLayoutItem(R.id.drawer_btn_chats, R.string.mi_inbox, "پیام ها"));
        items.add(new ir.zalredor.lookobook.model.DrawerLayoutItem(R.id.drawer_btn_support, R.string.mi_headset, "پشتیبانی", initInfo.getUnseen_support() > 0));
        if (initInfo.getUser_type() == 1) {
            items.add(new ir.zalredor.lookobook.model.DrawerLayoutItem(R.id.drawer_btn_authorship_panel, R.string.mi_account_edit, "ورود به پنل نویسندگی"));
        } else {
            items.add(new ir.zalredor.lookobook.model.DrawerLayoutItem(R.id.drawer_btn_req_authorship, R.string.mi_account_edit, "درخواست نویسندگی"));
        }
        items.add(new ir.zalredor.lookobook.model.DrawerLayoutItem(R.id.drawer_btn_about_us, R.string.mi_information_outline, "درباره ما"));
        items.add(new ir.zalredor.lookobook.model.DrawerLayoutItem(R.id.drawer_btn_terms, R.string.mi_adjust, "قوانین و مقررات"));
        items.add(new ir.zalredor.lookobook.model.DrawerLayoutItem(R.id.drawer_btn_logout, R.string.mi_logout_variant, "خروج از حساب کاربری"));

        return items;
    }

    /**
     * Logout starts only from the "yes" button; the other button and cancelling just close the
     * dialog.
     */
    private void confirmLogout() {
        ir.zalredor.lookobook.widgets.MessageDialog dialog = new ir.zalredor.lookobook.widgets.MessageDialog(this, "خروج از حساب کاربری", "آیا مطمئن هستید؟");
        dialog.setCancelable(true);
        dialog.setPositiveButton("بله", new ir.zalredor.lookobook.widgets.MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(ir.zalredor.lookobook.widgets.MessageDialog messageDialog) {
                messageDialog.dismiss();
                new LogoutTask().execute();
            }
        });
        dialog.setNegativeButton("خیر", new ir.zalredor.lookobook.widgets.MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(ir.zalredor.lookobook.widgets.MessageDialog messageDialog) {
                messageDialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * When the prompt reaches the dismissed state, onSearch is called on the listener set through
     * setSearchListener. Other state changes are ignored.
     */
    private void showSearchTooltip() {
        TutorialPrompt.create(this).alwaysShow()
                .setPrimaryText("جستجو")
                .setSecondaryText("دوستان، داستان ها و کتاب های جدید بیابید.")
                .setAccentColor(android.graphics.Color.WHITE)
                .setCallback(new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt prompt, int state) {
                        if (state == uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.STATE_DISMISSED) {
                            searchListener.onSearch();
                        }
                    }
                })
                .show(findViewById(R.id.main_txt_search));
    }

    /**
     * Replaces any earlier listener; only the last one set is called.
     */
    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * For settings and profile results, cover and avatar are reloaded only when the stored URL is
     * non-null and non-empty, so an empty value keeps the current image. The name is always
     * rewritten. A non-OK result leaves everything unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == settingsRequestCode && resultCode == RESULT_OK) {
            if ((ir.zalredor.lookobook.App.getProfile().getCover_pic() != null) && (ir.zalredor.lookobook.App.getProfile().getCover_pic().length() > 0)) {
                com.bumptech.glide.Glide.with(this).load(ir.zalredor.lookobook.App.getProfile().getCover_pic()).placeholder(R.drawable.cover_placeholder).override(450, 200).centerCrop().into(coverImage);
            }
            if ((ir.zalredor.lookobook.App.getProfile().getAvatar_pic() != null) && (ir.zalredor.lookobook.App.getProfile().getAvatar_pic().length() > 0)) {
                com.bumptech.glide.Glide.with(this).load(ir.zalredor.lookobook.App.getProfile().getAvatar_pic()).placeholder(R.drawable.user_placeholder).override(128, 128).centerCrop().into(avatarImage);
            }
            nameText.setText(ir.zalredor.lookobook.App.getProfile().getName());
            // A missing extra reads as 0 and is compared with the snapshot taken when Settings
            // opened. recreate rebuilds the activity, so onCreate runs the load chain again.
            int newTextSize = data.getIntExtra("text_size", 0);
            if (newTextSize != textSize) {
                recreate();
            }
        }
        if (requestCode == authorshipRequestCode && resultCode == RESULT_OK) {
            // Marks the request as pending locally, so the request row shows the pending toast
            // instead of reopening the form until the next init load.
            initInfo.setHas_pending(true);
        }
        if (requestCode == profileRequestCode && resultCode == RESULT_OK) {
            if ((ir.zalredor.lookobook.App.getProfile().getCover_pic() != null) && (ir.zalredor.lookobook.App.getProfile().getCover_pic().length() > 0)) {
                com.bumptech.glide.Glide.with(this).load(ir.zalredor.lookobook.App.getProfile().getCover_pic()).placeholder(R.drawable.cover_placeholder).override(450, 200).centerCrop().into(coverImage);
            }
            if ((ir.zalredor.lookobook.App.getProfile().getAvatar_pic() != null) && (ir.zalredor.lookobook.App.getProfile().getAvatar_pic().length() > 0)) {
                com.bumptech.glide.Glide.with(this).load(ir.zalredor.lookobook.App.getProfile().getAvatar_pic()).placeholder(R.drawable.user_placeholder).override(128, 128).centerCrop().into(avatarImage);
            }
            nameText.setText(ir.zalredor.lookobook.App.getProfile().getName());
        }
    }

    /**
     * The drawer opens from the right edge, the same gravity used in onClick. Back closes an open
     * drawer first and leaves the activity only when it is closed.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_txt_drawer:
                // The drawer stays locked closed during loading. This click can only open it after
                // NotificationLoadTask unlocks it.
                drawerLayout.openDrawer(Gravity.RIGHT);
                break;
            case R.id.main_txt_search:
                ir.zalredor.lookobook.utils.AppUtils.sendAnalyticsEvent("Main", "Search");
                startActivity(new Intent(this, ir.zalredor.lookobook.modules.search.SearchActivity.class));
                break;
            case R.id.drawer_ll_header:
                ir.zalredor.lookobook.utils.AppUtils.sendAnalyticsEvent("Drawer", "Header");
                // Opens the signed-in user's own profile for a result, so onActivityResult can
                // refresh the header after edits.
                startActivityForResult(new Intent(this, ir.zalredor.lookobook.modules.profile.ProfileActivity.class)
                        .putExtra("USER_ID", initInfo.getId()), profileRequestCode);
                break;
        }
    }

    /**
     * Picks one of three paths: no intro flag leads to IntroActivity, no stored token leads to
     * RegisterActivity, otherwise the load chain starts. The first two call finish, so back from
     * them does not return to this empty screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = new ir.zalredor.lookobook.utils.SettingsStore(this);
        boolean introPassed = prefs.getBoolean("intro_passed", false);
        if (!introPassed) {
            startActivity(new Intent(this, ir.zalredor.lookobook.modules.intro.IntroActivity.class));
            finish();
        } else {
            if (ir.zalredor.lookobook.utils.AccountStore.hasToken(this)) {
                // active must be true before the first task runs, because every load task's
                // onPostExecute drops its result while it is false.
                active = true;
                splashLayout = (FrameLayout) findViewById(R.id.main_splash);
                drawerLayout = (android.support.v4.widget.DrawerLayout) findViewById(R.id.main_drawer_layout);
                new InitLoadTask().execute();
            } else {
                startActivity(new Intent(this, ir.zalredor.lookobook.modules.register.RegisterActivity.class));
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The load tasks check this flag and drop their results once the activity is destroyed;
        // while it is only stopped the chain goes on, so the screen is ready when it returns.
        active = false;
    }

    /*
    *
    * DRAWER BUTTON CLICKS
    *
    * */

    private ir.zalredor.lookobook.adapter.DrawerAdapter.OnDrawerItemClickListener drawerListener = new ir.zalredor.lookobook.adapter.DrawerAdapter.OnDrawerItemClickListener() {
        @Override
        public void onDrawerItemClick(ir.zalredor.lookobook.model.DrawerLayoutItem item) {
            // Switches on the ids given to the rows in buildDrawerItems. A row id not listed here
            // does nothing.
            switch (item.getId()) {
                case R.id.drawer_btn_settings:
                    ir.zalredor.lookobook.utils.AppUtils.sendAnalyticsEvent("Drawer", "Settings");
                    // The current size is read just before Settings opens, so onActivityResult can
                    // tell whether it changed.
                    textSize = prefs.getInt("text_size", 0);
                    startActivityForResult(new Intent(getBaseContext(), ir.zalredor.lookobook.modules.settings.SettingsActivity.class), settingsRequestCode);
                    break;
                case R.id.drawer_btn_edit_page:
                    ir.zalredor.lookobook.utils.AppUtils.sendAnalyticsEvent("Drawer", "Edit_page");
                    startActivity(new Intent(getBaseContext(), ir.zalredor.lookobook.modules.page.PageActivity.class).putExtra("PAGE_ID", initInfo.getPid()));
                    break;
                case R.id.drawer_btn_chats:
                    ir.zalredor.lookobook.utils.AppUtils.sendAnalyticsEvent("Drawer", "Chats");
                    startActivity(new Intent(getBaseContext(), ir.zalredor.lookobook.modules.chat.ChatListActivity.class));
                    break;
                case R.id.drawer_btn_support:
                    ir.zalredor.lookobook.utils.AppUtils.sendAnalyticsEvent("Drawer", "Support");
                    startActivity(new Intent(getBaseContext(), ir.zalredor.lookobook.modules.support.SupportActivity.class));
                    // The support indicator is cleared as soon as the row is tapped, without
                    // waiting for any result from SupportActivity.
                    drawerAdapter.setItemIndicator(R.id.drawer_btn_support, false);
                    break;
                case R.id.drawer_btn_authorship_panel:
                    // Opens the author panel in an external app through ACTION_VIEW instead of an
                    // in-app screen.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.readerapp.example/author/login/")));
                    break;
                case R.id.drawer_btn_req_authorship:
                    // has_pending comes from the init response or is set after an OK authorship
                    // result. While it is true, a toast shows instead of a second request form.
                    if (initInfo.isHas_pending()) {
                        android.widget.Toast.makeText(MainActivity.this, "درخواست شما ثبت شده و در حال بررسی است.", android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        ir.zalredor.lookobook.utils.AppUtils.sendAnalyticsEvent("Drawer", "Request_author_ship");
                        startActivityForResult(new Intent(getBaseContext(), ir.zalredor.lookobook.modules.main.RequestAuthorshipActivity.class), authorshipRequestCode);
                    }
                    break;
                case R.id.drawer_btn_about_us:
                    ir.zalredor.lookobook.utils.AppUtils.sendAnalyticsEvent("Drawer", "About us");
                    startActivity(new Intent(getBaseContext(), ir.zalredor.lookobook.modules.about.AboutUsActivity.class));
                    break;
                case R.id.drawer_btn_terms:
                    String termsUrl = "https://www.readerapp.example/terms/";
                    ir.zalredor.lookobook.utils.AppUtils.sendAnalyticsEvent("Drawer", "Terms");
                    // WebViewActivity receives the page address and the title to show through two
                    // intent extras.
                    startActivity(new Intent(getBaseContext(), ir.zalredor.lookobook.modules.web_view.WebViewActivity.class).putExtra("WEB_DIALOG_URL", termsUrl).putExtra("NOVEL_TITLE", "پشتیبانی ریدراپ"));
                    break;
                case R.id.drawer_btn_logout:
                    ir.zalredor.lookobook.utils.AppUtils.sendAnalyticsEvent("Drawer", "Log_out");
                    confirmLogout();
                    break;
            }
        }
    };

    /*
    *
    * ON PAGE CHANGED
    *
    * */

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        // Called by the pager on each selection and once directly from initViews for the first
        // page shown. Positions 0 to 2 show a title and hide the logo. Position 3 and any other
        // position show the logo instead.
        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    ir.zalredor.lookobook.utils.AppUtils.sendAnalyticsEvent("Main", "Notification_tab");
                    titleText.setText("اعلان\u200cها");
                    titleText.setVisibility(View.VISIBLE);
                    logoImage.setVisibility(View.GONE);
                    // The red heart is reset to the normal color state list and the unseen count
                    // is zeroed. Returning to this tab later skips the block.
                    if (initInfo.getUnseen_notify() > 0) {
                        ir.zalredor.lookobook.widgets.MaterialIconTextView iconTextView = (ir.zalredor.lookobook.widgets.MaterialIconTextView) tabLayout.getTabAt(0).getCustomView();
                        iconTextView.setTextColor(android.support.v4.content.ContextCompat.getColorStateList(getBaseContext(), R.color.custom_tab_icon_color));
                        initInfo.setUnseen_notify(0);
                    }
                    break;
                case 1:
                    ir.zalredor.lookobook.utils.AppUtils.sendAnalyticsEvent("Main", "books_tab");
                    titleText.setText("کتاب\u200cها");
                    titleText.setVisibility(View.VISIBLE);
                    logoImage.setVisibility(View.GONE);
                    break;
                case 2:
                    ir.zalredor.lookobook.utils.AppUtils.sendAnalyticsEvent("Main", "novels_tab");
                    titleText.setText("داستان\u200cهای در حال تایپ");
                    titleText.setVisibility(View.VISIBLE);
                    logoImage.setVisibility(View.GONE);
                    break;
                default:
                    titleText.setVisibility(View.GONE);
                    logoImage.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /*
    *
    * TASK FOR GETTING INIT INFO
    *
    * */

    private class InitLoadTask extends AsyncTask<Void, Void, InitInfo> {

        /**
         * Each task builds its own client in onPreExecute. A retry creates a new task and a new
         * client, not a reused one.
         */
        private ir.zalredor.lookobook.api.ApiClient2 api;

        @Override
        protected InitInfo doInBackground(Void... voids) {
            // Runs off the main thread; the result reaches onPostExecute on the main thread.
            return api.fetchInitInfo();
        }

        @Override
        protected void onPostExecute(InitInfo initInfo) {
            super.onPostExecute(initInfo);
            // Results that arrive after onDestroy cleared active are dropped. The chain stops at
            // that step and no later task starts.
            if (active) {
                // Stores the user id, phone and privacy flag in settings; an is_private value of 1
                // becomes true and any other value false.
                prefs.putInt("my_id", initInfo.getId());
                prefs.putString("my_mobile", initInfo.getPhone());
                prefs.putBoolean("is_private", initInfo.getIs_private() == 1);

                // Qualified with MainActivity.this because the parameter hides the activity field
                // of the same name.
                MainActivity.this.initInfo = initInfo;
                ir.zalredor.lookobook.App.setGenres(initInfo.getGenres());
                // Builds the global profile from the init response. initViews and onActivityResult
                // read the drawer header from it.
                MyProfile profile = new MyProfile();
                profile.setName(initInfo.getName());
                profile.setAvatar_pic(initInfo.getPic_url());
                profile.setCover_pic(initInfo.getCover_pic());
                ir.zalredor.lookobook.App.setProfile(profile);

                // Starts step 1 only inside the active check, so a destroyed activity never
                // continues the chain.
                new NovelCategoryLoadTask().execute();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the fetch, so loadStep already names this step if the
            // error dialog appears. The drawer stays locked and the splash visible until
            // NotificationLoadTask finishes.
            loadStep = 0;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            splashLayout.setVisibility(View.VISIBLE);

            api = new ir.zalredor.lookobook.api.ApiClient2();
            // Built with the client, the activity and this task. Its shouldHandleError shows
            // showError with the code and returns false, retry starts a fresh InitLoadTask, and
            // exit finishes the activity.
            new ir.zalredor.lookobook.api.BasePresenter(api, MainActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    showError(errorCode);
                    return false;
                }

                @Override
                public void retry() {
                    new InitLoadTask().execute();
                }

                @Override
                public void exit() {
                    finish();
                }
            };
        }
    }

    /*
    *
    * TASK FOR GETTING NOVEL CATEGORIES
    *
    * */

    private class NovelCategoryLoadTask extends AsyncTask<Void, Void, NovelCategoryResponse> {

        private ir.zalredor.lookobook.api.ApiClient2 api;

        @Override
        protected NovelCategoryResponse doInBackground(Void... voids) {
            // Same pattern as the init step; only the fetch call and the stored field differ.
            return api.fetchNovelCategories();
        }

        @Override
        protected void onPostExecute(NovelCategoryResponse novelCategoryResponse) {
            super.onPostExecute(novelCategoryResponse);
            if (active) {
                // Stored for NovelCategoryFragment, which initViews creates only after all steps
                // finish.
                novelCategories = novelCategoryResponse;
                new BookCategoryLoadTask().execute();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Step 1 for the retry switch in showError.
            loadStep = 1;

            api = new ir.zalredor.lookobook.api.ApiClient2();
            new ir.zalredor.lookobook.api.BasePresenter(api, MainActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    showError(errorCode);
                    return false;
                }

                @Override
                public void retry() {
                    new NovelCategoryLoadTask().execute();
                }

                @Override
                public void exit() {
                    finish();
                }
            };
        }
    }

    /*
    *
    * TASK FOR GETTING BOOK CATEGORIES
    *
    * */

    private class BookCategoryLoadTask extends AsyncTask<Void, Void, BookCategoryResponse> {

        private ir.zalredor.lookobook.api.ApiClient2 api;

        @Override
        protected BookCategoryResponse doInBackground(Void... voids) {
            return api.fetchBookCategories();
        }

        @Override
        protected void onPostExecute(BookCategoryResponse bookCategoryResponse) {
            super.onPostExecute(bookCategoryResponse);
            if (active) {
                // Kept until initViews passes it to BookCategoryFragment, then step 3 starts.
                bookCategories = bookCategoryResponse;
                new NotificationLoadTask().execute();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Step 2 for the retry switch.
            loadStep = 2;

            api = new ir.zalredor.lookobook.api.ApiClient2();
            new ir.zalredor.lookobook.api.BasePresenter(api, MainActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    showError(errorCode);
                    return false;
                }

                @Override
                public void retry() {
                    new BookCategoryLoadTask().execute();
                }

                @Override
                public void exit() {
                    finish();
                }
            };
        }
    }

    /*
    *
    * TASK FOR GETTING NOTIFICATIONS
    *
    * */

    private class NotificationLoadTask extends AsyncTask<Void, Void, ir.zalredor.lookobook.model.NotificationResponse> {

        private ir.zalredor.lookobook.api.ApiClient2 api;

        @Override
        protected ir.zalredor.lookobook.model.NotificationResponse doInBackground(Void... voids) {
            return api.fetchNewNotifications();
        }

        @Override
        protected void onPostExecute(ir.zalredor.lookobook.model.NotificationResponse notificationResponse) {
            super.onPostExecute(notificationResponse);
            if (active) {
                notifications = notificationResponse;
                // The last step; every field initViews reads is set by now, so the screen is built
                // only here.
                initViews();
                splashLayout.setVisibility(View.GONE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                // At most one dialog opens, in priority order. An ess value above 12 gives the
                // mandatory update, else a not_ess value above 12 gives the optional one, else an
                // admin message whose id differs from the stored one. For example, ess 10 and
                // not_ess 13 give the optional dialog.
                if (initInfo.getVer().getEss() > 12) {
                    showUpdateDialog(true);
                } else if (initInfo.getVer().getNot_ess() > 12) {
                    showUpdateDialog(false);
                } else if ((initInfo.getAdmin_msg() != null) && (prefs.getInt("ADMIN_MESSAGE_ID", 0) != initInfo.getAdmin_msg().getId())) {
                    showAdminMessage(initInfo.getAdmin_msg());
                    // The shown message's id is saved, so the same message does not appear again
                    // on later launches.
                    prefs.putInt("ADMIN_MESSAGE_ID", initInfo.getAdmin_msg().getId());
                }
                // The push token is sent until the server has taken it once.
                if (!prefs.getBoolean("gcm_updated", false)) {
                    new GcmRegisterTask().execute();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Step 3 for the retry switch; a retry here rebuilds the screen through initViews when
            // it succeeds.
            loadStep = 3;

            api = new ir.zalredor.lookobook.api.ApiClient2();
            new ir.zalredor.lookobook.api.BasePresenter(api, MainActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    showError(errorCode);
                    return false;
                }

                @Override
                public void retry() {
                    new NotificationLoadTask().execute();
                }

                @Override
                public void exit() {
                    finish();
                }
            };
        }
    }

    /*
    *
    * TASK FOR GETTING REGISTERING GCM TOKEN
    *
    * */

    private class GcmRegisterTask extends AsyncTask<Void, Void, String> {

        private ir.zalredor.lookobook.api.ApiClient2 api;

        @Override
        protected String doInBackground(Void... voids) {
            // Sends the current push token from FirebaseInstanceId to the server.
            return api.updateGcm(FirebaseInstanceId.getInstance().getToken());
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            // Marks the token as sent whenever onPostExecute runs. The response string is not
            // inspected, and this task does not check active or set loadStep.
            ir.zalredor.lookobook.utils.SettingsStore prefs = new ir.zalredor.lookobook.utils.SettingsStore(getBaseContext());
            prefs.putBoolean("gcm_updated", true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            api = new ir.zalredor.lookobook.api.ApiClient2();
            new ir.zalredor.lookobook.api.BasePresenter(api, MainActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    // Returns true without showing showError, unlike the load tasks, so no error
                    // dialog appears for this background step.
                    return true;
                }

                @Override
                public void retry() {
                    new GcmRegisterTask().execute();
                }

                @Override
                public void exit() {
                    finish();
                }
            };
        }
    }

    /*
    *
    * LOGOUT TASK
    *
    * */

    private class LogoutTask extends AsyncTask<Void, Void, String> {

        private ir.zalredor.lookobook.widgets.CircularProgressDialog progressDialog;
        private ir.zalredor.lookobook.api.ApiClient2 api;

        @Override
        protected String doInBackground(Void... voids) {
            // The current push token is sent with the logout request.
            return api.logout(FirebaseInstanceId.getInstance().getToken());
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Order matters: clear wipes every setting, then the token is removed, then
            // intro_passed is written back. The next launch then skips the intro and lands on
            // registration. Writing it before clear would lose it.
            prefs.clear();
            ir.zalredor.lookobook.utils.AccountStore.clearToken(getBaseContext());
            prefs.putBoolean("intro_passed", true);
            progressDialog.dismiss();
            android.widget.Toast.makeText(MainActivity.this, "خارج شدید.", android.widget.Toast.LENGTH_SHORT).show();
            // Login opens and this activity finishes, so back cannot return to the signed-out home
            // screen.
            startActivity(new Intent(getBaseContext(), ir.zalredor.lookobook.modules.login.LoginActivity.class));
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown before the request starts and dismissed either in
            // onPostExecute or by shouldHandleError.
            progressDialog = new ir.zalredor.lookobook.widgets.CircularProgressDialog(MainActivity.this);
            progressDialog.show();

            api = new ir.zalredor.lookobook.api.ApiClient2();
            new ir.zalredor.lookobook.api.BasePresenter(api, MainActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    // On error the progress dialog is closed and true is returned; no retry dialog
                    // is shown here.
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new LogoutTask().execute();
                }

                @Override
                public void exit() {
                    finish();
                }
            };
        }
    }

}
