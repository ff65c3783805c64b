package ir.zalredor.lookobook.utils;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;

import ir.zalredor.lookobook.R;

public class TutorialPrompt {

    private int accentColor, backgroundColor;
    // when set, a prompt is shown only if it has not been shown before
    private boolean forceShow;
    private Activity activity;
    private SettingsStore settings;
    private d.a.a.a.b_2.c_2 callback;
    private String primaryText, secondaryText;

    private TutorialPrompt(Activity activity) {
        this.activity = activity;
        settings = new SettingsStore(activity.getApplicationContext(), "guides");
        accentColor = ContextCompat.getColor(activity.getApplicationContext(), R.color.colorAccent); // Set default accent color
        backgroundColor = Color.parseColor("#AF000000"); // Set default background color
    }

    public static TutorialPrompt create(Activity activity) {
        return new TutorialPrompt(activity);
    }

    public TutorialPrompt alwaysShow() {
        this.forceShow = true;
        return this;
    }

    public TutorialPrompt setAccentColor(int accentColor) {
        this.accentColor = accentColor;
        return this;
    }

    public TutorialPrompt setCallback(d.a.a.a.b_2.c_2 callback) {
        this.callback = callback;
        return this;
    }

    public TutorialPrompt setPrimaryText(String primaryText) {
        this.primaryText = primaryText;
        return this;
    }

    public void show(View targetView) {
        if (!forceShow || !isShown(targetView.getId())) {
            d.a.a.a.b_2.b_3 prompt = new d.a.a.a.b_2.b_3(activity, R.style.MaterialTapTargetPromptTheme);
            prompt.a(targetView);
            prompt.a(true);
            prompt.a(primaryText);
            prompt.b(secondaryText);
            prompt.a(Fonts.fontRegular);
            prompt.b(Fonts.fontRegular);
            prompt.c(accentColor);
            prompt.b(backgroundColor);
            if (callback != null)
                prompt.a(callback);
            prompt.K();
            settings.putBoolean(activity.getResources().getResourceEntryName(targetView.getId()), true);
        }
    }

    public TutorialPrompt setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
        return this;
    }

    public boolean isShown(int resId) {
        return settings.getBoolean(activity.getResources().getResourceEntryName(resId), false);
    }

}
