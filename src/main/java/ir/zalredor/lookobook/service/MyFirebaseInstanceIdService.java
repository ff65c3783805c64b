/*
 * Logs each refreshed Firebase instance ID token under the FIREBASE_TOKEN tag; the token is not
 * stored or sent anywhere here.
 */
package ir.zalredor.lookobook.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        String token = FirebaseInstanceId.getInstance().getToken();
        Log.i("FIREBASE_TOKEN", token);
    }

}
