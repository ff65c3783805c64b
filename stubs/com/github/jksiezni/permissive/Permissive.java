/*
 * Stand-in for Permissive (com.github.jksiezni.permissive:permissive, package
 * com.github.jksiezni.permissive), which is not served: written from the app's callers with only
 * the members they use. new Permissive.Request(perm).whenPermissionsGranted(..)
 * .whenPermissionsRefused(..).execute(activity) calls the granted listener at once when every
 * permission is already granted. Otherwise it asks for them through a headless support Fragment
 * added to the (Fragment)Activity: the answer reaches that fragment through the activity's
 * onRequestPermissionsResult, and if the activity is paused and resumed (the system's permission
 * dialog) without an answer, the permissions are checked again on resume. Either way the granted
 * or the refused listener is called once.
 */
package com.github.jksiezni.permissive;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class Permissive {

    private Permissive() {
    }

    /** The permissions of perms that context does not hold. */
    static String[] refusedOf(Context context, String[] perms) {
        List<String> refused = new ArrayList<>();
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED)
                refused.add(perm);
        }
        return refused.toArray(new String[0]);
    }

    /** A request for one or more permissions, run by execute(Activity). */
    public static class Request {

        private final String[] permissions;
        private PermissionsGrantedListener grantedListener;
        private PermissionsRefusedListener refusedListener;

        public Request(String... permissions) {
            this.permissions = permissions;
        }

        public Request whenPermissionsGranted(PermissionsGrantedListener listener) {
            this.grantedListener = listener;
            return this;
        }

        public Request whenPermissionsRefused(PermissionsRefusedListener listener) {
            this.refusedListener = listener;
            return this;
        }

        /**
         * Runs the request for activity, which must be a FragmentActivity (an AppCompatActivity)
         * when a permission still has to be asked for.
         */
        public void execute(Activity activity) {
            if (refusedOf(activity, permissions).length == 0) {
                deliver(activity);
                return;
            }
            if (!(activity instanceof FragmentActivity))
                throw new IllegalArgumentException("Permissive stand-in: asking needs a FragmentActivity");
            RequestFragment fragment = new RequestFragment();
            fragment.request = this;
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                    .add(fragment, RequestFragment.TAG + System.identityHashCode(this))
                    .commitNowAllowingStateLoss();
        }

        /** Calls the granted listener if context holds every permission, else the refused one. */
        void deliver(Context context) {
            String[] refused = refusedOf(context, permissions);
            if (refused.length == 0) {
                if (grantedListener != null)
                    grantedListener.onPermissionsGranted(permissions);
            } else if (refusedListener != null) {
                refusedListener.onPermissionsRefused(refused);
            }
        }
    }

    /** Headless fragment that asks for a Request's permissions and reports the answer once. */
    public static class RequestFragment extends Fragment {

        static final String TAG = "permissive.request.";
        private static final int REQUEST_CODE = 1;

        Request request;
        private boolean pausedSinceAsking;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Kept across a configuration change, so the request and its listeners stay.
            setRetainInstance(true);
            if (request == null) {
                // Recreated by the system without its request: nothing left to report.
                finish();
                return;
            }
            requestPermissions(refusedOf(getActivity(), request.permissions), REQUEST_CODE);
        }

        @Override
        public void onPause() {
            super.onPause();
            pausedSinceAsking = true;
        }

        @Override
        public void onResume() {
            super.onResume();
            if (pausedSinceAsking && request != null)
                report();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode == REQUEST_CODE && request != null)
                report();
        }

        private void report() {
            Request done = request;
            request = null;
            Activity activity = getActivity();
            finish();
            done.deliver(activity);
        }

        private void finish() {
            if (getFragmentManager() != null)
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
