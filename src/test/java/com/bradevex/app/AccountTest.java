/*
 * These tests drive the account screens (Account, NotificationsScreen and EditProfile) under
 * Robolectric against a live Parse server. Each test first seeds users, places or notification
 * rows through the Parse SDK. It then opens a screen, spins the main looper until asynchronous
 * loads finish, and checks views, started intents and the server's copy of the data. Which user is
 * current during seeding decides who owns each object, so the order of signUp and logIn calls in
 * each test is part of its setup.
 */
package com.bradevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

public class AccountTest extends AppCase {

    /**
     * Calls rows first only for its measure and layout pass; without it the ListView has no child
     * views and getChildAt(0) would be null. Gives the intent the tap started, or null if it
     * started nothing.
     */
    static Intent tapFirstRow(Activity activity, ListView list) {
        rows(list, R.id.cpNameTxt);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return next(activity);
    }

    @Test
    public void showsProfileMyPlacesAndLikedPlaces() throws Exception {
        // The other user signs up first, so viewed and liked are saved while that user is current
        // and belong to them; only mine, saved after me signs up, is authored by me.
        ParseUser other = signUp("Otis Other");
        ParseObject viewed = place(unique("Viewed"), 41.9, 12.5);
        ParseObject liked = place(unique("Liked"), 41.9, 12.5);
        ParseUser me = signUp("Amy Account");
        me.put(Configurations.USER_BIO, "Hello");
        me.save();
        ParseObject mine = place(unique("Mine"), 41.9, 12.5);
        // Switches back to the places' author before changing them, then to me for the screen.
        logIn(other);
        // Only viewed gets views, so a row showing 0 Views must be liked; both places list me in
        // likedBy, while their likes counters stay at 0 because only the id list is set.
        viewed.put(Configurations.PLACES_VIEWS, 5);
        for (ParseObject p : Arrays.asList(viewed, liked)) {
            p.put(Configurations.PLACES_LIKED_BY, Collections.singletonList(me.getObjectId()));
            p.save();
        }
        logIn(me);

        // showBackButton false matches how Home's Account tab opens this screen.
        Account account = open(Account.class, "showBackButton", false);
        assertEquals("Amy Account", account.fullnameTxt.getText().toString());
        assertEquals("Hello", account.bioTxt.getText().toString());
        // Each button shows its label and count on two lines; both counts are 0 because signUp
        // gives the user empty follower and following lists.
        assertEquals("Followers\n0", account.followersButton.getText().toString());
        assertEquals("Following\n0", account.followingButton.getText().toString());
        // The places list gets its adapter only after the query returns, so the test waits rather
        // than reading it at once.
        await(() -> account.placesListView.getAdapter() != null);
        // My own place is the only row in My Places, and tapping it opens PostPlace with its id,
        // not PlaceDetails.
        Intent edit = tapFirstRow(account, account.placesListView);
        assertEquals(PostPlace.class.getName(), edit.getComponent().getClassName());
        assertEquals(mine.getObjectId(), edit.getStringExtra("objectID"));

        // Clearing the adapter makes the next wait see the adapter built for liked places, not the
        // one left from My Places.
        account.placesListView.setAdapter(null);
        click(account, R.id.accLikedPlacesButton);
        await(() -> account.placesListView.getAdapter() != null);
        Intent details = tapFirstRow(account, account.placesListView);
        assertEquals(PlaceDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(liked.getObjectId(), details.getStringExtra("objectID"));
        // Row format is three spaces, author, bullet, views and likes; 0 Views confirms row 0 is
        // liked and not viewed, which has 5.
        String likedRow = "   Otis Other • 0 Views ~ 0 Likes";
        // The author's name fills in only after its asynchronous load, so the row text is polled.
        await(() -> rows(account.placesListView, R.id.cpFullnameViewsLikesTxt).get(0).equals(likedRow));
        // Binds a row to position 1 (viewed) and then reuses it for position 0; row 0's text must
        // survive the late author load for position 1.
        assertEquals(likedRow, recycledRow(account.placesListView, account.placesArray, Configurations.PLACES_USER_POINTER, 1, 0, R.id.cpFullnameViewsLikesTxt));
    }

    @Test
    public void signedOutAccountAndNotificationsOpenIntro() {
        // With nobody signed in, both screens start Intro as soon as they open.
        assertEquals(Intro.class.getName(), next(open(Account.class, "showBackButton", false)).getComponent().getClassName());
        assertEquals(Intro.class.getName(), next(open(NotificationsScreen.class, null, null)).getComponent().getClassName());
    }

    @Test
    public void logOutThenHome() throws Exception {
        signUp("Leo Leaving");
        Account account = open(Account.class, "showBackButton", true);
        click(account, R.id.accLogoutButton);
        // Confirms the logout alert through its positive button; the logout and the Home start
        // happen after that, so the test waits for the started activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(account).peekNextStartedActivity() != null);
        assertEquals(Home.class.getName(), next(account).getComponent().getClassName());
        // A current user object remains after logout, but it is not a saved user, so its objectId
        // is null.
        assertNull(ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void editProfileSavesFieldsAndAvatarAndRequiresNameUsernameEmail() throws Exception {
        ParseUser me = signUp("Eve Editor");
        // Granting the permissions first lets the avatar tap reach the picker dialog instead of a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Configurations.permissions);
        EditProfile edit = open(EditProfile.class, null, null);
        assertEquals("Eve Editor", edit.fullnameTxt.getText().toString());
        assertEquals(me.getUsername(), edit.usernameTxt.getText().toString());

        click(edit, R.id.epAvatarImg);
        // Item 1 of the picker starts a chooser for a result; the test answers it with a file URI
        // to a small JPEG in the cache directory, as a gallery app would.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        File file = new File(edit.getCacheDir(), "avatar.jpg");
        Files.write(file.toPath(), jpeg());
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // A random username keeps repeated runs against the same server from colliding with
        // earlier users.
        String username = unique("eve");
        type(edit, R.id.epFullnameTxt, "Eve Edited");
        type(edit, R.id.epUsernameTxt, username);
        type(edit, R.id.epEmailTxt, username + "@example.com");
        type(edit, R.id.epBioTxt, "New bio");
        click(edit, R.id.epUpdateButton);
        assertEquals("You Profile has been updated.", alert());
        // The saved values are read back from the server, not from the screen, so this checks the
        // update really saved.
        ParseObject saved = fetch(me);
        assertEquals(Arrays.asList("Eve Edited", username, username + "@example.com", "New bio"), Arrays.asList(
                saved.getString(Configurations.USER_FULLNAME), saved.getString(Configurations.USER_USERNAME),
                saved.getString(Configurations.USER_EMAIL), saved.getString(Configurations.USER_BIO)));
        assertNotNull(saved.getParseFile(Configurations.USER_AVATAR));

        // An empty email alone is enough to trigger the required-fields alert.
        type(edit, R.id.epEmailTxt, "");
        click(edit, R.id.epUpdateButton);
        assertEquals("You must type your Full Name, Username and Email adress.", alert());
    }

    /**
     * The sender is whoever is current when this is called and the recipient is to, matching the
     * two user pointers the notifications screen reads.
     */
    static void notify(ParseUser to, String text) throws Exception {
        ParseObject n = new ParseObject(Configurations.NOTIFICATIONS_CLASS_NAME);
        n.put(Configurations.NOTIFICATIONS_TEXT, text);
        n.put(Configurations.NOTIFICATIONS_CURRENT_USER, ParseUser.getCurrentUser());
        n.put(Configurations.NOTIFICATIONS_OTHER_USER, to);
        n.save();
    }

    @Test
    public void notificationsNewestFirstOpenSendersProfile() throws Exception {
        // After both sign-ups the sender is current, so older, newer and not for me come from the
        // sender; not for me is addressed to the sender, and own is sent by me to me after logIn.
        ParseUser me = signUp("Nia Notified");
        ParseUser sender = signUp("Sol Sender");
        notify(me, "older");
        notify(me, "newer");
        notify(sender, "not for me");
        logIn(me);
        notify(me, "own");

        NotificationsScreen screen = open(NotificationsScreen.class, null, null);
        ListView list = screen.findViewById(R.id.notNotificationsListView);
        // Expected order is newest first, and not for me is absent because its recipient is the
        // sender.
        await(() -> rows(list, R.id.cnotNotificationtxt).equals(Arrays.asList("own", "newer", "older")));
        // Row 1 is newer, so its name field shows who sent it.
        assertEquals("Sol Sender", ((TextView) list.getChildAt(1).findViewById(R.id.cnotFullnameTxt)).getText().toString());
        // Binds a row to position 2 and reuses it for 1; the text must stay newer after position
        // 2's sender loads.
        assertEquals("newer", recycledRow(list, screen.notificationsArray, Configurations.NOTIFICATIONS_CURRENT_USER, 2, 1, R.id.cnotNotificationtxt));

        // A row from another user opens UserProfile with that user's id, while row 0, sent by me,
        // opens Account instead.
        list.performItemClick(list.getChildAt(1), 1, 1);
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent profile = next(screen);
        assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(sender.getObjectId(), profile.getStringExtra("userID"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(Account.class.getName(), next(screen).getComponent().getClassName());
    }
}
