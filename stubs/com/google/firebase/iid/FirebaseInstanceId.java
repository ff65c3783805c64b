package com.google.firebase.iid;

/**
 * Stand-in for Firebase's FirebaseInstanceId, which is not served: one instance whose token is a
 * fixed local string, as callers send it to the server and log it.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Always the same non-null string; Firebase's getToken can give null before a token exists.
     */
    public String getToken() {
        return "local-instance-id-token";
    }
}
