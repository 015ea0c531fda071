// Stand-in for Firebase instance id (cloud messaging registration): no registration can be had
// here, so the token is null and the app leaves the key out of its requests.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return null;
    }
}
