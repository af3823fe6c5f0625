/*
 * Tests Home: launching into the feed, tab navigation, feed order and filtering, the top places
 * strip, keyword search, pull to refresh, the menu's location and following filters, the sign-in
 * gate for posting, and push installation. Most tests rely on feed(), which clears the list
 * adapter and waits until Home sets a new one, then reads Home's placesArray. Search, refresh and
 * the menu all start a reload that feed() waits for, so the order of calls is search or menu
 * first, then feed().
 */
package com.bradevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.parse.ParseCloud;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeTest extends AppCase {

    @Test
    public void startShowsSavedPlaceInFeed() throws Exception {
        // The place is posted and the user logged out, so launch shows the feed to a signed-out
        // visitor.
        signUp("Ann Poster");
        String name = unique("Place");
        place(name, 41.9, 12.5);
        ParseUser.logOut();

        Home home = (Home) launch();
        ListView list = home.findViewById(R.id.hPlacesListView);
        await(() -> rows(list, R.id.cpNameTxt).contains(name));
        // No alert, such as a load error, was left showing.
        assertNull(showingAlert());
        assertTrue(rows(list, R.id.cpFullnameViewsLikesTxt).get(0).contains("Ann Poster"));
    }

    @Test
    public void tabsOpenNotificationsAccountAndWebPage() {
        // No user is signed in here; the tabs still start their screens.
        Home home = open(Home.class, null, null);
        click(home, R.id.tab2);
        assertEquals(NotificationsScreen.class.getName(), next(home).getComponent().getClassName());
        click(home, R.id.tab3);
        Intent account = next(home);
        assertEquals(Account.class.getName(), account.getComponent().getClassName());
        // Defaults to true in the lookup, so the assertion passes only if Home puts false
        // explicitly.
        assertFalse(account.getBooleanExtra("showBackButton", true));
        click(home, R.id.tab4);
        Intent web = next(home);
        // WebViewScreen is built from the intent Home started, so the URL check covers both
        // screens.
        WebViewScreen screen = Robolectric.buildActivity(WebViewScreen.class, web).setup().get();
        assertEquals(Configurations.WEB_PAGE_URL, shadowOf((WebView) screen.findViewById(R.id.wvWebView)).getLastLoadedUrl());
    }

    /** Runs until the feed's list is built again, and gives the ids it holds. */
    static List<String> feed(Home home) {
        // Setting a null adapter first makes the wait see a newly built adapter rather than the
        // old one. The ids come from placesArray, not from row views, so rows outside the layout
        // count too.
        ListView list = home.findViewById(R.id.hPlacesListView);
        list.setAdapter(null);
        await(() -> list.getAdapter() != null);
        List<String> ids = new ArrayList<>();
        for (ParseObject p : home.placesArray) ids.add(p.getObjectId());
        return ids;
    }

    @Test
    public void feedIsNewestFirstWithoutReportedPlacesAndOpensDetails() throws Exception {
        // Three places are saved in order; the last lists the current user in reportedBy, so the
        // feed hides it from that user.
        ParseUser me = signUp("Rita Reader");
        ParseObject older = place(unique("Old"), 41.9, 12.5);
        ParseObject newer = place(unique("New"), 41.9, 12.5);
        ParseObject reported = place(unique("Bad"), 41.9, 12.5);
        reported.put(Configurations.PLACES_REPORTED_BY, Collections.singletonList(me.getObjectId()));
        reported.save();

        Home home = open(Home.class, null, null);
        List<String> ids = feed(home);
        // With the reported place skipped, newer, created after older, is first and older second.
        assertEquals(0, ids.indexOf(newer.getObjectId()));
        assertEquals(1, ids.indexOf(older.getObjectId()));
        assertFalse(ids.contains(reported.getObjectId()));

        ListView list = home.findViewById(R.id.hPlacesListView);
        String newerName = newer.getString(Configurations.PLACES_NAME);
        await(() -> rows(list, R.id.cpNameTxt).get(0).equals(newerName));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(newer.getObjectId(), next(home).getStringExtra("objectID"));
        // Binds a row to position 1 (older) and reuses it for 0; the name must stay newer's.
        assertEquals(newerName, recycledRow(list, home.placesArray, Configurations.PLACES_USER_POINTER, 1, 0, R.id.cpNameTxt));
    }

    @Test
    public void topPlacesShowAtMostTenWithTenLikesOrMore() throws Exception {
        signUp("Tom Top");
        // One place with 9 likes and eleven with 10 to 20; the strip holds at most 10 items and
        // never the 9-like place.
        ParseObject nine = place(unique("Nine"), 41.9, 12.5);
        nine.put(Configurations.PLACES_LIKES, 9);
        nine.save();
        for (int i = 0; i < 11; i++) {
            ParseObject top = place(unique("Top"), 41.9, 12.5);
            top.put(Configurations.PLACES_LIKES, 10 + i);
            top.save();
        }
        Home home = open(Home.class, null, null);
        LinearLayout strip = home.findViewById(R.id.hTopPLacesLayout);
        await(() -> strip.getChildCount() == 10);
        List<String> names = new ArrayList<>();
        // Each strip item is a group whose child 1 is the name text and whose child 0 takes the
        // tap.
        for (int i = 0; i < 10; i++) names.add(((TextView) ((ViewGroup) strip.getChildAt(i)).getChildAt(1)).getText().toString());
        assertFalse(names.contains(nine.getString(Configurations.PLACES_NAME)));
        ((ViewGroup) strip.getChildAt(0)).getChildAt(0).performClick();
        // The opened id is checked by querying its name, tying the tapped item to the first name
        // read.
        String id = next(home).getStringExtra("objectID");
        assertEquals(names.get(0), ParseQuery.getQuery(Configurations.PLACES_CLASS_NAME).get(id).getString(Configurations.PLACES_NAME));
    }

    /**
     * Sets the text and fires the keyboard's search action, as pressing search on the keyboard
     * does.
     */
    static void search(Home home, String text) {
        home.searchEditText.setText(text);
        home.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchMatchesAnyWordOfKeywordsAndRefusesEmptyText() throws Exception {
        signUp("Sid Searcher");
        ParseObject found = place(unique("Grotto"), 41.9, 12.5);
        Home home = open(Home.class, null, null);
        feed(home);
        // Only the second word matches a keyword, the place's lowercased name, so exactly that
        // place is found.
        search(home, "nowhere " + found.getString(Configurations.PLACES_NAME));
        assertEquals(Collections.singletonList(found.getObjectId()), feed(home));
        // Empty text gives an alert instead of a search.
        search(home, "");
        assertEquals("Please type something.", alert());
    }

    @Test
    public void pullToRefreshDropsTheSearch() throws Exception {
        signUp("Ray Refresher");
        ParseObject found = place(unique("Grotto"), 41.9, 12.5);
        place(unique("Other"), 41.9, 12.5);
        Home home = open(Home.class, null, null);
        feed(home);
        search(home, found.getString(Configurations.PLACES_NAME));
        assertEquals(1, feed(home).size());
        // onRefresh is called directly, as the pull gesture would.
        home.onRefresh();
        // The list moves while the places reload, as when the top places strip shows or hides
        ListView list = home.findViewById(R.id.hPlacesListView);
        list.layout(0, list.getTop() + 1, list.getWidth(), list.getBottom() + 1);
        // Refresh clears the search text and loads every place again, so the other place makes the
        // feed longer than 1.
        assertEquals("", home.searchEditText.getText().toString());
        assertTrue(feed(home).size() > 1);
    }

    /**
     * Items 0, 1 and 2 are Nearby, All and Following, as the titles checked below show.
     */
    static void menu(Home home, int item) {
        click(home, R.id.hMenuButton);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void menuShowsNearbyAllAndFollowingPlaces() throws Exception {
        // The follower signs up first and the poster second; near is marked as followed by the
        // follower, and far lies in the southern hemisphere, far from the device set at 41.91,
        // 12.51.
        ParseUser follower = signUp("Flo Follower");
        signUp("Paul Poster");
        ParseObject near = place(unique("Near"), 41.9, 12.5);
        near.put(Configurations.PLACES_FOLLOWED_BY, Collections.singletonList(follower.getObjectId()));
        near.save();
        ParseObject far = place(unique("Far"), -33.9, 151.2);
        logIn(follower);
        deviceAt(41.91, 12.51);
        Home home = open(Home.class, null, null);
        feed(home);

        menu(home, 0);
        List<String> ids = feed(home);
        assertEquals("Nearby Places", home.titleTxt.getText().toString());
        assertTrue(ids.contains(near.getObjectId()));
        assertFalse(ids.contains(far.getObjectId()));

        menu(home, 1);
        assertTrue(feed(home).contains(far.getObjectId()));
        assertEquals("All Places", home.titleTxt.getText().toString());

        menu(home, 2);
        // Following gives exactly near, the only place whose followedBy holds the new follower's
        // id.
        assertEquals(Collections.singletonList(near.getObjectId()), feed(home));
        assertEquals("Places from Following", home.titleTxt.getText().toString());

        LocationManager lm = home.getSystemService(LocationManager.class);
        // With every provider off, asking for Nearby gives the location alert instead of a list.
        for (String provider : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(provider, false);
        menu(home, 0);
        assertEquals("Failed to get your Location.\nGo into Settings and make sure Location Service is enabled", alert());
    }

    @Test
    public void postButtonOpensIntroWhenSignedOut() {
        // Posting requires a user, so a signed-out tap leads to Intro.
        Home home = open(Home.class, null, null);
        click(home, R.id.hPostPlaceButton);
        assertEquals(Intro.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void startRegistersInstallationAndDeviceToken() throws Exception {
        ParseUser me = signUp("Ida Installed");
        // Home stores the user's id and username on the current installation during registration.
        registerForPush();
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        assertEquals(me.getObjectId(), installation.getString("userID"));
        assertEquals(me.getUsername(), installation.getString("username"));

        // unique("hello ") gives hello, a space and 8 characters, so this push is told apart from
        // earlier ones in the log.
        String message = unique("hello ");
        Map<String, Object> params = new HashMap<>();
        params.put("userObjectID", me.getObjectId());
        params.put("data", message);
        ParseCloud.callFunction("pushAndroid", params);
        await(() -> pushes().contains(message));
        // Takes the log from the message's first occurrence to the end; the line for this push
        // must name the installation id and the Firebase token.
        String line = pushes().substring(pushes().indexOf(message));
        assertTrue(line.contains(installation.getInstallationId()));
        assertTrue(line.contains(FirebaseInstanceId.getInstance().getToken()));
    }
}
