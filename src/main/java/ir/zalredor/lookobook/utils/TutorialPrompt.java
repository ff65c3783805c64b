/*
 * Shows a MaterialTapTargetPrompt that highlights a view, and records per view that it has been
 * shown so it appears only once. create returns an object whose setters return itself; show is the
 * final call. It displays the prompt only if forced or not yet recorded, then stores true in the
 * guides preferences under the target view's resource entry name. isShown reads the same key, so
 * the target must have an id defined in resources.
 */
package ir.zalredor.lookobook.utils;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

import ir.zalredor.lookobook.R;

public class TutorialPrompt {

    private int accentColor, backgroundColor;
    // when set, a prompt is shown even if it has been shown before
    private boolean forceShow;
    private Activity activity;
    private SettingsStore settings;
    private MaterialTapTargetPrompt.PromptStateChangeListener callback;
    private String primaryText, secondaryText;

    /**
     * Private, so instances can only come from create.
     */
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

    public TutorialPrompt setCallback(MaterialTapTargetPrompt.PromptStateChangeListener callback) {
        this.callback = callback;
        return this;
    }

    public TutorialPrompt setPrimaryText(String primaryText) {
        this.primaryText = primaryText;
        return this;
    }

    /**
     * The key is written as soon as show is called, so the prompt counts as seen even if it is
     * dismissed at once. A view declared as @+id/search, for example, is recorded under the key
     * search. With alwaysShow set, the prompt appears again and the key is rewritten.
     */
    public void show(View targetView) {
        if (forceShow || !isShown(targetView.getId())) {
            MaterialTapTargetPrompt.Builder prompt = new MaterialTapTargetPrompt.Builder(activity, R.style.MaterialTapTargetPromptTheme);
            prompt.setTarget(targetView);
            prompt.setBackButtonDismissEnabled(true);
            prompt.setPrimaryText(primaryText);
            prompt.setSecondaryText(secondaryText);
            prompt.setPrimaryTextTypeface(Fonts.fontRegular);
            prompt.setSecondaryTextTypeface(Fonts.fontRegular);
            prompt.setFocalColour(accentColor);
            prompt.setBackgroundColour(backgroundColor);
            if (callback != null)
                prompt.setPromptStateChangeListener(callback);
            prompt.show();
            settings.putBoolean(activity.getResources().getResourceEntryName(targetView.getId()), true);
        }
    }

    public TutorialPrompt setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
        return this;
    }

    /**
     * Takes a resource id so callers can check without holding the view. A key that was never
     * recorded defaults to false, so the prompt will still be shown.
     */
    public boolean isShown(int resId) {
        return settings.getBoolean(activity.getResources().getResourceEntryName(resId), false);
    }

}
