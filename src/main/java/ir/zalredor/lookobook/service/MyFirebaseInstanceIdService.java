package ir.zalredor.lookobook.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void a() {
        super.a();

        String token = FirebaseInstanceId.a().d();
        Log.i("FIREBASE_TOKEN", token);
    }

}
