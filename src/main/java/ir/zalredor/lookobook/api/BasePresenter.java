/*
 * Turns ApiCallback failures into a modal error dialog on the owning Activity. The constructor
 * registers the presenter as the API object's callback. Each handler then switches to the UI
 * thread, cancels the linked AsyncTask if there is one, and asks the subclass through
 * shouldHandleError whether to show the dialog. The dialog's Retry and Exit buttons dismiss it and
 * call the subclass's retry() and exit().
 */
package ir.zalredor.lookobook.api;

import android.app.Activity;
import android.os.AsyncTask;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.widgets.MessageDialog;

public abstract class BasePresenter implements ApiClient.ApiCallback {

    private AsyncTask task;
    private Activity activity;


    protected BasePresenter(ApiClient2 api, Activity activity, AsyncTask task) {
        this.activity = activity;
        this.task = task;
        api.setCallback(this);
    }


    /**
     * Receives the HTTP status for onError and onServerError, but fixed values for the other
     * cases: 0 when offline, -1 for onClientError and -2 for onUnknownError, so a subclass can
     * tell them apart.
     */
    public abstract boolean shouldHandleError(int code);

    public abstract void exit();

    public abstract void retry();


    private String getString(int resourceId) {
        return activity.getString(resourceId);
    }


    /**
     * Exit is always offered; Retry only when showRetry is true.
     */
    private void showErrorDialog(String title, String message, boolean showRetry) {
        MessageDialog dialog = new MessageDialog(activity, title, message);

        if (showRetry) {
            dialog.setPositiveButton(getString(R.string.retry), new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dialog) {
                    dialog.dismiss();
                    retry();
                }
            });
        }

        dialog.setNegativeButton(getString(R.string.exit), new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog) {
                dialog.dismiss();
                exit();
            }
        });

        dialog.show();
    }


    @Override
    public void onOffline() {
        // Posted to the UI thread because a dialog can only be shown there, while the request
        // calls back from whatever thread ran it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (task != null) {
                    // cancel(true) interrupts the task, and AsyncTask then calls onCancelled
                    // instead of onPostExecute when it finishes.
                    task.cancel(true);
                }

                if (shouldHandleError(0)) {
                    showErrorDialog(getString(R.string.error), getString(R.string.user_is_offline), true);
                }
            }
        });
    }


    @Override
    public void onError(final int code, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (task != null) {
                    task.cancel(true);
                }

                if (shouldHandleError(code)) {
                    showErrorDialog(getString(R.string.error), code + " : " + message, true);
                }
            }
        });
    }


    @Override
    public void onServerError(final int code, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (task != null) {
                    task.cancel(true);
                }

                if (shouldHandleError(code)) {
                    showErrorDialog(getString(R.string.error), code + " : " + message, true);
                }
            }
        });
    }


    @Override
    public void onClientError(final int code, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (task != null) {
                    task.cancel(true);
                }

                if (shouldHandleError(-1)) {
                    showErrorDialog(getString(R.string.error), code + " : " + message, true);
                }
            }
        });
    }


    @Override
    public void onUnknownError(final int code, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (task != null) {
                    task.cancel(true);
                }

                if (shouldHandleError(-2)) {
                    // Unknown errors offer only Exit, with the server's own message after the
                    // code.
                    showErrorDialog(getString(R.string.error), code + " : " + message, false);
                }
            }
        });
    }

}
