/*
 * Loads the app's typefaces from assets once, the first time the class is touched, so every view
 * reuses the same Typeface objects instead of reading the files again. App.getInstance() must
 * already return the application by then.
 */
package ir.zalredor.lookobook.utils;

import android.graphics.Typeface;

import ir.zalredor.lookobook.App;

public class Fonts {

    public static final Typeface fontRegular = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/IRANSansMobile.ttf");
    public static final Typeface fontBold = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/IRANSansMobile_Bold.ttf");
    public static final Typeface fontFaNum = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/IRANSansMobile(FaNum).ttf");
    public static final Typeface fontFaNumBold = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/IRANSansMobile(FaNum)_Bold.ttf");
    public static final Typeface iconFont = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/material_icons_2.0.46.ttf");

}
