/*
 * Starts the Parse client once per process and gathers what the screens share: connection
 * settings, Parse class and column names, font faces, one progress dialog, alert and connectivity
 * checks, image load, save and scaling, number rounding, an interstitial ad and push
 * notifications. The progress dialog is static state: showHUD replaces whatever dialog hud holds,
 * and hideHUD dismisses it, so each showHUD must be matched by a hideHUD in the callback of the
 * work it covers. mustReload is a static flag that Login, SignUp and PostPlace set to true once
 * their server call succeeds.
 */
package com.bradevex.app;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.parse.FunctionCallback;
import com.parse.GetDataCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * The Application: sets up Parse, and holds the app's settings, class and column names and the
 * helpers that every screen uses.
 */
public class Configurations extends Application {

    // SETTINGS: the Parse Server on this machine (backend/config.json holds the same keys)
    public static final String PARSE_APP_ID = "bradevex";
    public static final String PARSE_CLIENT_KEY = "bradevex-client-key";
    public static final String PARSE_SERVER_URL = "http://127.0.0.1:1337/parse/";
    // The app's web page, shown by WebViewScreen
    public static final String WEB_PAGE_URL = "https://www.bradevex.com";

    /**
     * Log tag used by every Log.i call in these files, including PostPlace's.
     */
    public static final String TAG = "log-";
    /**
     * Starts false at each process start; Login, SignUp and PostPlace set it to true after a
     * successful login, sign-up or save.
     */
    public static boolean mustReload = false;
    public static final int MAXIMUM_DISTANCE_FOR_PLACES = 50;

    /**
     * PostPlace.checkPermissions requests whichever of these four are not granted before it opens
     * the camera or the gallery, so a gallery pick also waits on camera and location.
     */
    public static final String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    /**
     * Request code that checkPermissions passes with that permission request.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;

    // FONTS: the device's own families
    public static final Typeface popBlack = Typeface.create("sans-serif-black", Typeface.NORMAL);
    public static final Typeface popRegular = Typeface.create("sans-serif", Typeface.NORMAL);
    /**
     * Uses the same family as popMedium and differs only in the BOLD style flag.
     */
    public static final Typeface popSemibold = Typeface.create("sans-serif-medium", Typeface.BOLD);
    public static final Typeface popBold = Typeface.create("sans-serif", Typeface.BOLD);
    public static final Typeface popMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    // USER CLASS
    public static final String USER_CLASS_NAME = "_User";
    /**
     * These strings are the keys passed to put and get on Parse objects, so changing one changes
     * which server column is read or written.
     */
    public static final String USER_USERNAME = "username";
    public static final String USER_EMAIL = "email";
    public static final String USER_FULLNAME = "fullName";
    public static final String USER_AVATAR = "avatar";
    public static final String USER_BIO = "bio";
    /**
     * List column: SignUp starts it empty, and PostPlace copies it onto each new place's
     * followedBy.
     */
    public static final String USER_FOLLOWED_BY = "followedBy";
    public static final String USER_IS_FOLLOWING = "isFollowing";
    public static final String USER_REPORTED_BY = "reportedBy";

    // PLACES CLASS
    public static final String PLACES_CLASS_NAME = "Places";
    /**
     * Pointer to the posting user, set only when a place is first saved.
     */
    public static final String PLACES_USER_POINTER = "userPointer";
    public static final String PLACES_NAME = "name";
    public static final String PLACES_DESCRIPTION = "description";
    public static final String PLACES_CITY = "city";
    public static final String PLACES_COUNTRY = "country";
    public static final String PLACES_IMAGE = "image";
    public static final String PLACES_LOCATION = "location";
    /**
     * Lowercased words that PostPlace.savePlace builds from name, description, city and country.
     */
    public static final String PLACES_KEYWORDS = "keywords";
    /**
     * The views, likes and comments counters are set to 0 only when a new place is saved.
     */
    public static final String PLACES_VIEWS = "views";
    public static final String PLACES_LIKES = "likes";
    public static final String PLACES_COMMENTS = "comments";
    public static final String PLACES_LIKED_BY = "likedBy";
    public static final String PLACES_REPORTED_BY = "reportedBy";
    /**
     * Holds a copy of the poster's own followedBy list, taken at the moment the place is created.
     */
    public static final String PLACES_FOLLOWED_BY = "followedBy";
    public static final String PLACES_CREATED_AT = "createdAt";

    // PICTURES CLASS
    public static final String PICTURES_CLASS_NAME = "Pictures";
    public static final String PICTURES_PICTURE = "picture";
    public static final String PICTURES_PLACE_POINTER = "placePointer";

    // COMMENTS CLASS
    public static final String COMMENTS_CLASS_NAME = "Comments";
    public static final String COMMENTS_USER_POINTER = "userPointer";
    public static final String COMMENTS_PLACE_POINTER = "placePointer";
    public static final String COMMENTS_COMMENT = "comment";
    public static final String COMMENTS_REPORTED_BY = "reportedBy";
    public static final String COMMENTS_CREATED_AT = "createdAt";

    // NOTIFICATIONS CLASS
    public static final String NOTIFICATIONS_CLASS_NAME = "Notifications";
    public static final String NOTIFICATIONS_TEXT = "text";
    /**
     * The sender, which sendPushNotification fills with the signed-in user.
     */
    public static final String NOTIFICATIONS_CURRENT_USER = "currentUser";
    /**
     * The recipient: the owner read from the object's user pointer.
     */
    public static final String NOTIFICATIONS_OTHER_USER = "otherUser";
    public static final String NOTIFICATIONS_CREATED_AT = "createdAt";

    @Override
    public void onCreate() {
        // Application.onCreate runs before any activity starts, so Parse is ready before a screen
        // makes its first Parse call.
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(PARSE_APP_ID)
                .clientKey(PARSE_CLIENT_KEY)
                .server(PARSE_SERVER_URL)
                .build());
        // A signed-out user is an unsaved automatic user: its objectId is null.
        ParseUser.enableAutomaticUser();
    }

    // HUD
    static ProgressDialog hud;

    /**
     * hideHUD runs first, so a second showHUD dismisses the earlier dialog rather than leaving it
     * on screen with no reference to it.
     */
    public static void showHUD(Context ctx) {
        hideHUD();
        hud = new ProgressDialog(ctx);
        hud.setMessage("Please wait...");
        // The back key cannot close it; only hideHUD can, so every path after showHUD has to reach
        // hideHUD.
        hud.setCancelable(false);
        hud.show();
    }

    /**
     * Does nothing when no dialog was ever created or it is already closed; the reference in hud
     * is kept, not cleared.
     */
    public static void hideHUD() {
        if (hud != null && hud.isShowing()) {
            hud.dismiss();
        }
    }

    /**
     * The OK button has a null listener, so tapping it only closes the dialog; ctx has to be an
     * Activity for the dialog window to appear.
     */
    public static void simpleAlert(String mess, Context ctx) {
        new AlertDialog.Builder(ctx)
                .setMessage(mess)
                .setTitle(R.string.app_name)
                .setPositiveButton("OK", null)
                .setIcon(R.drawable.logo)
                .create()
                .show();
    }

    public static boolean isInternetConnectionAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False when there is no active network at all (getActiveNetworkInfo gives null), or when
        // there is one that is not connected.
        return info != null && info.isConnected();
    }

    // Shows the image stored under key in obj, once downloaded, unless imgView has been given
    // another image since (a recycled list row)
    public static void getParseImage(ParseObject obj, String key, final ImageView imgView) {
        final ParseFile file = obj.getParseFile(key);
        // The tag is set before the null check, so a reused view ignores the late result of a
        // download started for its previous object.
        imgView.setTag(file);
        if (file == null) {
            return;
        }
        file.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] data, ParseException e) {
                if (e == null) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Identity comparison with the tag drops the result if the view was handed
                    // another file meanwhile; undecodable bytes give a null bitmap and leave the
                    // view unchanged.
                    if (bmp != null && imgView.getTag() == file) {
                        imgView.setImageBitmap(bmp);
                    }
                } else {
                    // A failed download is only logged, and the view keeps whatever it showed
                    // before.
                    Log.i(TAG, "IMAGE NOT LOADED: " + e.getMessage());
                }
            }
        });
    }

    // Puts the image that imgView shows under key in obj, as a JPEG file saved with obj
    public static void saveParseImage(ParseObject obj, String key, ImageView imgView) {
        Drawable drawable = imgView.getDrawable();
        // Only a BitmapDrawable can be compressed; an empty view (null drawable) or any other
        // drawable leaves obj unchanged under key.
        if (drawable instanceof BitmapDrawable) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.JPEG, 80, stream);
            // Each call stores a new file named image.jpg at quality 80, even when the image is
            // unchanged, as on an edit.
            obj.put(key, new ParseFile("image.jpg", stream.toByteArray()));
        }
    }

    // 950 -> "950", 1500 -> "1.5K", 2300000 -> "2.3M"
    public static String roundLargeNumber(int value) {
        if (value >= 1000000) {
            // Locale.US keeps the decimal point a dot whatever the device locale, e.g. 1000000
            // gives "1.0M" and 1234 gives "1.2K".
            return String.format(Locale.US, "%.1fM", value / 1000000.0);
        }
        if (value >= 1000) {
            return String.format(Locale.US, "%.1fK", value / 1000.0);
        }
        // Values under 1000, zero and negatives included, are printed as they are.
        return String.valueOf(value);
    }

    // Scales the bitmap down, keeping its ratio, so that its longer side is at most maxSize
    public static Bitmap scaleBitmapToMaxSize(int maxSize, Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // A bitmap already within bounds is returned as the same object, not copied.
        if (width <= maxSize && height <= maxSize) {
            return bm;
        }
        // The ratio is taken from the longer side, e.g. 1600x1200 with maxSize 800 gives 0.5 and a
        // result of 800x600.
        float ratio = (float) maxSize / Math.max(width, height);
        return Bitmap.createScaledBitmap(bm, Math.round(width * ratio), Math.round(height * ratio), true);
    }

    // A content Uri of the bitmap, written as a JPEG into the cache folder, for a share intent
    public static Uri getImageUri(Bitmap bitmap, Context ctx) {
        // The fixed name means each call overwrites the previously shared image.
        File file = new File(ctx.getCacheDir(), "shared_image.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.i(TAG, e.getMessage());
        }
        // The authority is the package name plus ".provider", which has to match a FileProvider
        // declared in the manifest whose paths cover the cache folder.
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", file);
    }

    public static void showAdMobInterstitial(Context ctx) {
        final InterstitialAd interstitial = new InterstitialAd(ctx);
        // The ad is shown from onAdLoaded, so it appears whenever loading finishes, not at the
        // moment of the call; a failure is only logged.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitial.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i(TAG, "INTERSTITIAL FAILED LOADING");
            }
        });
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    // Pushes message to the owner of obj (the user under userPointerKey) and saves it as a
    // Notifications row from the current user
    public static void sendPushNotification(ParseObject obj, String userPointerKey, final String message, final Context ctx) {
        ParseUser owner = obj.getParseUser(userPointerKey);
        HashMap<String, Object> params = new HashMap<>();
        // The pushAndroid cloud function receives the owner's objectId under userObjectID and the
        // message text under data.
        params.put("userObjectID", owner.getObjectId());
        params.put("data", message);
        // The push and the Notifications save run independently; one failing does not stop the
        // other, and each error shows its own alert.
        ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<Object>() {
            public void done(Object object, ParseException e) {
                if (e == null) {
                    Log.i(TAG, "PUSH SENT: " + message);
                } else {
                    simpleAlert(e.getMessage(), ctx);
                }
            }
        });

        ParseObject notificationObj = new ParseObject(NOTIFICATIONS_CLASS_NAME);
        notificationObj.put(NOTIFICATIONS_TEXT, message);
        // The signed-in user is recorded as the sender of the notification.
        notificationObj.put(NOTIFICATIONS_CURRENT_USER, ParseUser.getCurrentUser());
        notificationObj.put(NOTIFICATIONS_OTHER_USER, owner);
        notificationObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.i(TAG, "NOTIFICATION SAVED IN THE DATABASE!");
                } else {
                    simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }
}
