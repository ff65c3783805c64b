/*
 * A dialog with a title, a message and up to three buttons. The caller sets texts, listeners and
 * cancelability through setters, and onCreate reads them once when the content view is built.
 * Setters must therefore be called before the dialog is first shown, because later changes are not
 * pushed to views that already exist. A button click calls its listener with the dialog but does
 * not close it, so the listener must call dismiss.
 */
package ir.zalredor.lookobook.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import ir.zalredor.lookobook.R;

public class MessageDialog extends Dialog implements View.OnClickListener {

    /**
     * A listener may be null; the button still shows, but its clicks do nothing.
     */
    private ButtonClickListener positiveListener, negativeListener, neutralListener;
    /**
     * cancelable defaults to false, so by default back presses and outside touches do not close
     * the dialog.
     */
    private boolean cancelable, hasPositive, hasNegative, hasNeutral;
    private String title, message, positiveText, negativeText, neutralText;
    private Typeface typeface;

    public MessageDialog(Activity activity, String title, String message) {
        super(activity, R.style.LightDialogTheme);
        this.title = title;
        this.message = message;
    }

    public void setPositiveButton(String text, ButtonClickListener listener) {
        hasPositive = true;
        this.positiveText = text;
        positiveListener = listener;
    }

    public void setNegativeButton(String text, ButtonClickListener listener) {
        hasNegative = true;
        this.negativeText = text;
        negativeListener = listener;
    }

    public void setNeutralButton(String text, ButtonClickListener listener) {
        hasNeutral = true;
        this.neutralText = text;
        neutralListener = listener;
    }

    /**
     * Back presses are ignored unless setCancelable(true) was called.
     */
    @Override
    public void onBackPressed() {
        if (cancelable)
            dismiss();
    }

    @Override
    public void onClick(View v) {
        // The buttons are matched by view id; onCreate registers this dialog as the click handler
        // for each button that was set.
        switch (v.getId()) {
            case R.id.dialog_btn_Positive:
                if (positiveListener != null)
                    positiveListener.onButtonClicked(this);
                break;
            case R.id.dialog_btn_negative:
                if (negativeListener != null)
                    negativeListener.onButtonClicked(this);
                break;
            case R.id.dialog_btn_neutral:
                if (neutralListener != null)
                    neutralListener.onButtonClicked(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom);
        // This uses the flag as it was when the dialog was created.
        setCanceledOnTouchOutside(cancelable);
        // The title and message appear only when non-empty; an empty string is treated like null.
        if (title != null && title.length() > 0) {
            // The cast requires the layout to declare an IranSansTextView with this id.
            IranSansTextView txtTitle = (IranSansTextView) findViewById(R.id.dialog_txt_title);
            txtTitle.setText(title);
            if (typeface != null)
                txtTitle.setTypeface(typeface);
            txtTitle.setVisibility(View.VISIBLE);
        }
        if (message != null && message.length() > 0) {
            IranSansTextView txtMessage = (IranSansTextView) findViewById(R.id.dialog_txt_message);
            txtMessage.setText(message);
            if (typeface != null)
                txtMessage.setTypeface(typeface);
            txtMessage.setVisibility(View.VISIBLE);
        }
        // Each button appears only if its setter was called, even with null text.
        if (hasPositive) {
            IranSansButton btnPositive = (IranSansButton) findViewById(R.id.dialog_btn_Positive);
            btnPositive.setText(positiveText);
            if (typeface != null)
                btnPositive.setTypeface(typeface);
            btnPositive.setVisibility(View.VISIBLE);
            btnPositive.setOnClickListener(this);
        }
        if (hasNegative) {
            IranSansButton btnNegative = (IranSansButton) findViewById(R.id.dialog_btn_negative);
            btnNegative.setText(negativeText);
            if (typeface != null)
                btnNegative.setTypeface(typeface);
            btnNegative.setVisibility(View.VISIBLE);
            btnNegative.setOnClickListener(this);
        }
        if (hasNeutral) {
            IranSansButton btnNeutral = (IranSansButton) findViewById(R.id.dialog_btn_neutral);
            btnNeutral.setText(neutralText);
            if (typeface != null)
                btnNeutral.setTypeface(typeface);
            btnNeutral.setVisibility(View.VISIBLE);
            btnNeutral.setOnClickListener(this);
        }
    }

    /**
     * This overrides Dialog.setCancelable without calling super, so it only stores the flag, which
     * onBackPressed and onCreate then read.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Callback for a button press; it receives the dialog so it can dismiss it.
     */
    public interface ButtonClickListener {

        void onButtonClicked(MessageDialog dialog);
    }
}
