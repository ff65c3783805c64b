/*
 * Runs a three-slide intro that starts on the last page and steps backward to page 0, where the
 * done button replaces the next button. The page listener swaps the two buttons on each page
 * change. Done stores the intro_passed flag in SettingsStore, opens RegisterActivity and closes
 * the intro. setupViews also makes the status bar translucent and clears its light style before
 * wiring up the pager and its ink indicator.
 */
package ir.zalredor.lookobook.modules.intro;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.pixelcan.inkpageindicator.InkPageIndicator;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.TabPagerAdapter;
import ir.zalredor.lookobook.modules.register.RegisterActivity;
import ir.zalredor.lookobook.utils.SettingsStore;
import ir.zalredor.lookobook.widgets.MaterialIconTextView;

public class IntroActivity extends AppCompatActivity implements View.OnClickListener {

    private ViewPager pager;

    private MaterialIconTextView nextButton;
    private MaterialIconTextView doneButton;

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            // Page 0 is the end of the walk because next moves toward lower indexes. With three
            // slides the user sees 2, then 1, then 0, where done is shown.
            if (position == 0) {
                nextButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.GONE);
            }
        }
    };

    private void setupViews() {
        applyImmersiveFlags();

        // find views
        pager = (ViewPager) findViewById(R.id.intro_vp);
        InkPageIndicator indicator = (InkPageIndicator) findViewById(R.id.intro_indicator);
        nextButton = (MaterialIconTextView) findViewById(R.id.intro_txt_next);
        doneButton = (MaterialIconTextView) findViewById(R.id.intro_txt_done);

        // register click listeners
        nextButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // setup pager
        pager.addOnPageChangeListener(pageListener);
        pager.setAdapter(createAdapter());
        // Opens on the last slide, index 2 for three slides; next then counts down from there.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);

        indicator.setViewPager(pager);
    }

    private TabPagerAdapter createAdapter() {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        // Slides are added at indexes 0 to 2 but shown from 2 down to 0. Each passes a string
        // resource used as the icon glyph and a color resource for the background; the page title
        // argument is null.
        adapter.addFragment(IntroSlideFragment.newInstance("عاشق شبکه های اجتماعی هستید؟", "دل نوشته ها و تصاویر خود را منتشر کنید، دوست یابی کنید و با دوستان خود در ارتباط باشید.", R.string.mi_emoticon, R.color.blue500), null);
        adapter.addFragment(IntroSlideFragment.newInstance("خوره کتاب و داستان هستید؟", "داستان ها را دنبال کنید، برای آنها نقد و نظر ثبت کنید، کتابخانه اختصاصی داشته باشید و با نویسندگان محبوبتان در ارتباط باشید.", R.string.mi_book_open_page_variant, R.color.blue400), null);
        adapter.addFragment(IntroSlideFragment.newInstance("نویسنده هستید؟", "صفحه هواداری داشته باشید، بنویسید، به اشتراک بگذارید و دغدغه کپی شدن غیرقانونی نداشته باشید.", R.string.mi_pencil_circle_outline, R.color.blue300), null);

        return adapter;
    }

    /**
     * A translucent status bar needs Lollipop and the light status bar flag exists only from M, so
     * each step has its own SDK check. ANDing with the inverted flag clears just that bit and
     * keeps the other system UI flags.
     */
    private void applyImmersiveFlags() {
        // make the status bar translucent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // clear the light status bar flag
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.intro_txt_next:
                // Next lowers the index because the slides run from the last page to the first.
                pager.setCurrentItem(pager.getCurrentItem() - 1);
                break;

            case R.id.intro_txt_done:
                // mark the intro as passed
                new SettingsStore(getBaseContext()).putBoolean("intro_passed", true);

                // The flag is saved before leaving, and finish keeps Back from returning to the
                // intro.
                startActivity(new Intent(getBaseContext(), RegisterActivity.class));
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        setupViews();
    }
}
