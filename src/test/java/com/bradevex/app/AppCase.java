/*
 * Shared base for the screen tests: it runs each test under RobolectricTestRunner, checks before
 * each one that the Parse server answers its health URL, and offers static helpers that tests
 * combine. Helpers either drive activities (open, launch, next, click, type), wait (await, which
 * alert, notified, registerForPush and recycledRow build on), or seed and read server data through
 * the Parse SDK (signUp, place, fetch, logIn). signUp, place, logIn and registerForPush depend on
 * or change ParseUser.getCurrentUser, so callers must make the intended user current before
 * calling the helpers that read it.
 */
package com.bradevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Runs the app's screens under Robolectric against the real backend (backend/backend.sh). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    /**
     * A server that is down fails every test here with a clear message instead of later, less
     * telling errors. The URL is built by plain concatenation, so PARSE_SERVER_URL must end with a
     * slash for the path to reach health.
     */
    @Before
    public void backendIsUp() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Configurations.PARSE_SERVER_URL + "health").openConnection();
        assertEquals("Parse Server must run: backend/backend.sh start", 200, c.getResponseCode());
    }

    /** Runs the main looper until cond holds. */
    static void await(BooleanSupplier cond) {
        // Wall-clock deadline of 20 s. Each pass advances the main looper by 100 ms of Robolectric
        // time, so tasks posted from Parse's background threads run; it then checks the condition
        // and sleeps 20 ms of real time so network work can progress. The deadline is checked
        // after the condition, so a condition that becomes true on the last pass still passes.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A Boolean value becomes a boolean extra and any other value is cast to String, so a value of
     * another type throws ClassCastException. setup() takes the activity through create, start and
     * resume and makes it visible before returning it.
     */
    static <T extends Activity> T open(Class<T> cls, String key, Object value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (key != null) {
            if (value instanceof Boolean) intent.putExtra(key, (Boolean) value); else intent.putExtra(key, (String) value);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The app's start: the launcher screen, from the launcher's intent (the Application is up). */
    static Activity launch() throws ClassNotFoundException {
        // Starts whichever activity the manifest marks as the launcher, found by class name
        // through reflection; HomeTest casts the result to Home.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.bradevex.app");
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, launcher).setup().get();
    }

    /**
     * Consumes the intent from Robolectric's queue, so a second call gives the next started intent
     * or null; peekNextStartedActivity, used in the tests, looks without consuming.
     */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * performClick runs the listener synchronously; any network work it starts still needs await.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The newest androidx alert on screen, or null. */
    static androidx.appcompat.app.AlertDialog showingAlert() {
        // getShownDialogs lists dialogs in the order they were shown, so scanning from the end
        // finds the newest. Dismissed dialogs and dialogs that are not androidx AlertDialogs are
        // skipped.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof androidx.appcompat.app.AlertDialog && shown.get(i).isShowing()) {
                return (androidx.appcompat.app.AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** Waits for an alert, dismisses it and gives its message. */
    static String alert() {
        // Dismissing before reading means the next alert() call cannot find this same dialog
        // again; the message view is still readable after dismiss.
        await(() -> showingAlert() != null);
        androidx.appcompat.app.AlertDialog dialog = showingAlert();
        dialog.dismiss();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String unique(String prefix) {
        // Appends the first 8 characters of a random UUID, all hex digits, so unique("u") gives a
        // 9-character name.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Signs up a new user with the lists that SignUp sets; the user becomes the current one. */
    static ParseUser signUp(String fullName) throws ParseException {
        // Starts signed out so the new user, once signed up, is the current one. The fixed
        // password is what logIn relies on, and the email derives from the unique username so it
        // is unique too.
        ParseUser.logOut();
        ParseUser user = new ParseUser();
        String username = unique("u");
        user.setUsername(username);
        user.setPassword("secret");
        user.setEmail(username + "@example.com");
        user.put(Configurations.USER_FULLNAME, fullName);
        // The three empty lists give the user the same shape that IntroTest expects the SignUp
        // screen to produce.
        user.put(Configurations.USER_FOLLOWED_BY, new ArrayList<>());
        user.put(Configurations.USER_IS_FOLLOWING, new ArrayList<>());
        user.put(Configurations.USER_REPORTED_BY, new ArrayList<>());
        user.signUp();
        return ParseUser.getCurrentUser();
    }

    static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 by 8 bitmap compressed as JPEG at quality 90 gives small, valid image bytes for
        // avatars and place images.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Saves a place of the current user, as PostPlace does. */
    static ParseObject place(String name, double lat, double lng) throws ParseException {
        // Requires a current user: it becomes the place's author, and its followedBy list is
        // copied so that its followers' Following feed finds the place.
        ParseObject p = new ParseObject(Configurations.PLACES_CLASS_NAME);
        p.put(Configurations.PLACES_NAME, name);
        p.put(Configurations.PLACES_DESCRIPTION, "A place");
        p.put(Configurations.PLACES_CITY, "Rome");
        p.put(Configurations.PLACES_COUNTRY, "Italy");
        // Keywords are the lowercased name plus the lowercased words of the description, city and
        // country, so a search for the name finds the place.
        p.put(Configurations.PLACES_KEYWORDS, Arrays.asList(name.toLowerCase(), "a", "place", "rome", "italy"));
        p.put(Configurations.PLACES_IMAGE, new ParseFile("image.jpg", jpeg()));
        p.put(Configurations.PLACES_LOCATION, new ParseGeoPoint(lat, lng));
        p.put(Configurations.PLACES_USER_POINTER, ParseUser.getCurrentUser());
        // Views, likes and comments start at 0; tests that need other counts put and save them
        // afterwards.
        p.put(Configurations.PLACES_VIEWS, 0);
        p.put(Configurations.PLACES_LIKES, 0);
        p.put(Configurations.PLACES_COMMENTS, 0);
        p.put(Configurations.PLACES_LIKED_BY, new ArrayList<String>());
        p.put(Configurations.PLACES_REPORTED_BY, new ArrayList<String>());
        p.put(Configurations.PLACES_FOLLOWED_BY, ParseUser.getCurrentUser().getList(Configurations.USER_FOLLOWED_BY));
        p.save();
        return p;
    }

    /** The object as the server holds it now. */
    static ParseObject fetch(ParseObject obj) {
        try {
            // Reads the server's copy by class and id; checked ParseExceptions become unchecked so
            // this works inside await lambdas.
            return ParseQuery.getQuery(obj.getClassName()).get(obj.getObjectId());
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts of the list's rows, once the list has as many rows as its adapter. */
    static List<String> rows(ListView list, int textId) {
        // An exact 1080 by 20000 layout makes the ListView create child views for its rows;
        // without a layout pass under Robolectric it has no children. The tall height fits every
        // row of the small lists these tests build. A row lacking textId, or where that view is
        // not a TextView, throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /**
     * Binds one row to position a, whose object a new query gave (its author not yet loaded), then
     * at once to b, as scrolling does; gives the row's text once a's author has loaded.
     */
    static String recycledRow(ListView list, List<ParseObject> items, String authorKey, int a, int b, int textId) throws InterruptedException {
        // Replaces item a with a freshly queried copy whose author pointer has no data yet, so the
        // adapter must load the author asynchronously for position a.
        items.set(a, fetch(items.get(a)));
        ParseObject author = items.get(a).getParseObject(authorKey);
        // The same row view is bound to a and then at once rebound to b, before a's author load
        // can finish.
        View row = list.getAdapter().getView(a, null, list);
        list.getAdapter().getView(b, row, list);
        // Waits until a's author has data, then sleeps and idles the main looper so any callback
        // that load posted has run before the text is read; the caller passes b's expected text.
        await(author::isDataAvailable);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    /** The device's location, as the host gives it. */
    static void deviceAt(double lat, double lng) {
        // Enables only the GPS provider and sets its last known location; HomeTest puts the device
        // about 0.01 degrees from its near place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Configurations.permissions);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Waits for the push of this message and its Notifications row to the user; gives the row. */
    static ParseObject notified(ParseUser to, String message) {
        // Waits first for the push log to contain the message, then polls for the newest
        // Notifications row with that text. getFirst throws while no row matches, which the lambda
        // turns into false so await retries. The array lets the lambda hand its result out. The
        // recipient is checked by id only.
        await(() -> pushes().contains(message));
        ParseObject[] found = new ParseObject[1];
        await(() -> {
            try {
                found[0] = ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME).whereEqualTo(Configurations.NOTIFICATIONS_TEXT, message)
                        .orderByDescending(Configurations.NOTIFICATIONS_CREATED_AT).getFirst();
                return true;
            } catch (ParseException e) {
                return false;
            }
        });
        assertEquals(to.getObjectId(), found[0].getParseUser(Configurations.NOTIFICATIONS_OTHER_USER).getObjectId());
        return found[0];
    }

    /** Opens Home as the current user, which registers this device for the user's pushes. */
    static void registerForPush() {
        // Requires a signed-in current user; the wait ends once the app logs the registration line
        // under the tag log-.
        open(Home.class, null, null);
        await(() -> ShadowLog.getLogsForTag("log-").stream().anyMatch(l -> l.msg.contains("REGISTERED FOR PUSH")));
    }

    static ParseUser logIn(ParseUser user) throws ParseException {
        // Works only for users made by signUp, which sets this fixed password; the logged-in user
        // becomes current.
        return ParseUser.logIn(user.getUsername(), "secret");
    }

    /** The pushes that the push stand-in was handed. */
    static String pushes() {
        try {
            // The path is relative to the test run's working directory. A missing file gives an
            // empty string, so contains() stays false until the first push arrives. The whole log
            // is returned, so earlier pushes match too, which is why tests use unique messages.
            Path log = Paths.get("backend/pushes.log");
            return Files.exists(log) ? new String(Files.readAllBytes(log)) : "";
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
