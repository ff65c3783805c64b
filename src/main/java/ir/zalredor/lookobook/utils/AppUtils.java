/*
 * Static helpers that size views from the screen width and an aspect ratio, read stored settings,
 * and send analytics events. resizeToScreenFraction gets the width from getScreenWidth, gives a
 * RecyclerView item 1/count of it, and then hands the image to applyAspectRatio, which sets the
 * image height once the view has been measured. getScreenWidth stores the width in SettingsStore
 * under "screen_width", so later calls skip the WindowManager lookup.
 */
package ir.zalredor.lookobook.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ir.zalredor.lookobook.App;

public class AppUtils {

    public static final char[] specialChars = new char[]{'!', '@', '$', '%', '^', '&', '*', '(', ')', '_', '-', '=',
            '+', '/','"','|','?', '؟', '.', ',', '>', '<'};

    /**
     * Reads the stored "my_id" entry and passes 0 as the default.
     */
    public static int getMyId (Context mContext) {
        return new SettingsStore(mContext).getInt("my_id", 0);
    }

    public static void applyAspectRatio(final ImageView v, final int ratioWidth, final int ratioHeight) {
        final ViewTreeObserver observer = v.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes this run for a single pre-draw pass, so the
                // params are not rewritten on every frame.
                v.getViewTreeObserver().removeOnPreDrawListener(this);
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.width = v.getMeasuredWidth();
                // The division happens before the multiplication, so the result is truncated: a
                // width of 100 at 16:9 gives (100/16)*9 = 54, not 56. A ratioWidth of 0 throws
                // ArithmeticException.
                params.height = ((params.width / ratioWidth) * ratioHeight);
                v.setLayoutParams(params);
                return true;
            }
        });

    }

    public static void resizeToScreenFraction(LinearLayout layout, ImageView image, int count, int ratioWidth, int ratioHeight) {
        int screenWidth = getScreenWidth(layout.getContext());
        int myWidth = screenWidth / count;
        // The cast requires the layout to be a direct RecyclerView item; any other LayoutParams
        // type throws ClassCastException.
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) layout.getLayoutParams();
        // Margins are taken out so that margins plus width fill the slot. For example, 1080 px
        // across 3 items with 8 px margins on each side gives 360 - 16 = 344.
        lp.width = myWidth - lp.leftMargin - lp.rightMargin;
        lp.height = RecyclerView.LayoutParams.WRAP_CONTENT;
        layout.setLayoutParams(lp);
        applyAspectRatio(image,ratioWidth,ratioHeight);
    }

    public static void sendAnalyticsEvent(String category, String action){
        com.google.android.gms.analytics.Tracker mTracker = App.getInstance().getTracker();
        com.google.android.gms.analytics.HitBuilders.EventBuilder builder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
        // A null category or action is left unset on the hit.
        if(category != null)
            builder.setCategory(category);
        if(action != null)
            builder.setAction(action);
        mTracker.send(builder.build());
    }

    public static int getScreenWidth(Context context) {
        SettingsStore ps = new SettingsStore(context);
        int width = ps.getInt("screen_width",0);
        // 0 means nothing is cached yet. A cached value is returned as is, even if the display
        // width has changed since it was stored.
        if(width != 0)
            return width;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        ps.putInt("screen_width",width);
        return width;
    }

}
