package com.google.firebase.iid;

import java.util.UUID;

/** Stand-in for Firebase's instance id, which can't be reached here: a device token made for this install. */
public class FirebaseInstanceId {
    static final FirebaseInstanceId instance = new FirebaseInstanceId();
    final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
