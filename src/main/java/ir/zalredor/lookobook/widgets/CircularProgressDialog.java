/*
 * A modal spinner dialog on a transparent theme. Back presses and outside touches cannot close it,
 * so the caller must dismiss it.
 */
package ir.zalredor.lookobook.widgets;

import android.app.Activity;
import android.app.Dialog;

import ir.zalredor.lookobook.R;

public class CircularProgressDialog extends Dialog {

    public CircularProgressDialog(Activity activity) {
        super(activity, R.style.TransparentDialogTheme);
        setContentView(R.layout.dialog_circular_progress);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
