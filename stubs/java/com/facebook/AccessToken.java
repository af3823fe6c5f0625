package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for Facebook's access token, as Facebook sign-in can't be reached here: it plays the
 * account signed in on the device, a profile (name, email, id) that the caller of the stand-in
 * sets. None set means the user cancelled the sign-in.
 */
public class AccessToken {
    static AccessToken current;
    final JSONObject profile;

    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public JSONObject getProfile() {
        return profile;
    }
}
