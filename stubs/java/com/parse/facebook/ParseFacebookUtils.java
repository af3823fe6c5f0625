package com.parse.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import bolts.Continuation;
import bolts.Task;

/**
 * Stand-in for Parse's Facebook utilities, as Facebook sign-in can't be reached here. It signs in
 * the profile of AccessToken.getCurrentAccessToken() to the real backend through Parse's own
 * "facebook" authData login (whose token check is stubs/backend/facebook-auth.js), keyed by the
 * profile's id (its name when the id is empty): a first login makes a new user, a later one finds
 * the same user. No token means the user cancelled: the callback
 * gets no user and no error.
 */
public class ParseFacebookUtils {

    public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions, final LogInCallback callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            Task.call(new Callable<Void>() {
                public Void call() {
                    callback.done(null, null);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
            return;
        }
        String id = token.getProfile().optString("id");
        Map<String, String> authData = new HashMap<>();
        authData.put("id", id.isEmpty() ? token.getProfile().optString("name") : id);
        authData.put("access_token", "stand-in");
        ParseUser.logInWithInBackground("facebook", authData).continueWith(new Continuation<ParseUser, Void>() {
            public Void then(Task<ParseUser> task) {
                Exception e = task.getError();
                callback.done(task.getResult(), e == null || e instanceof ParseException ? (ParseException) e : new ParseException(e));
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
