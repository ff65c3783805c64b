/*
 * A TabLayout that, after being linked to a ViewPager, sets Fonts.fontFaNum on every tab title.
 * The font is applied only inside setupWithViewPager, so tabs added some other way keep the
 * default typeface.
 */
package ir.zalredor.lookobook.widgets;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import ir.zalredor.lookobook.utils.Fonts;

public class CustomTabLayout extends TabLayout {

    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        // The super call builds the tab views; they must exist before the loop below reads them.
        super.setupWithViewPager(viewPager);

        // The TabLayout's first child is the strip that holds one view per tab, in page order.
        ViewGroup slidingTabStrip = (ViewGroup) getChildAt(0);
        PagerAdapter pagerAdapter = viewPager.getAdapter();

        // The loop runs over the adapter's page count, which equals the number of tabs the super
        // call created; a null adapter would throw here.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            ViewGroup tab = (ViewGroup) slidingTabStrip.getChildAt(i);

            // the tab's title view is its second child
            View tabChild = tab.getChildAt(1);
            // The type check skips tabs whose second child is not a text view, such as tabs with a
            // custom layout.
            if (tabChild instanceof AppCompatTextView) {
                ((AppCompatTextView) tabChild).setTypeface(Fonts.fontFaNum);
            }
        }

    }
}
