/*
 * Drives the place details screen through Robolectric against Parse data that each test creates. A
 * user signs up, a place (and sometimes picture rows) is saved, and the screen is opened by the
 * place's object id. Each test then clicks a control and checks one of three things: the views
 * right away, the intent the screen started (taken with next()), or the place re-read with fetch()
 * inside await, since server writes can land after the click returns. Signing up someone else, or
 * logging out, before opening the screen changes which user the screen acts for, which is how the
 * owner, visitor and signed-out cases are reached.
 */
package com.bradevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlaceDetailsTest extends AppCase {

    /** Opens the place's details, once its owner is loaded and its buttons work. */
    static PlaceDetails details(ParseObject place) {
        PlaceDetails details = open(PlaceDetails.class, "objectID", place.getObjectId());
        // The name label is filled from the loaded place, so polling until it is non-empty keeps
        // callers from asserting on an unloaded screen.
        await(() -> details.placeNameTxt.getText().length() > 0);
        return details;
    }

    /**
     * Requires the view's layout params to be MarginLayoutParams, or the cast throws. The tests
     * read show and hide state from this margin: 0 or dp(84) when a panel is shown, dp(10000) when
     * it is pushed away.
     */
    static int marginTop(ViewGroup view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    /**
     * Converts dp to pixels with the app's display metrics and truncates to int; at a density of
     * 2.0, dp(84) gives 168.
     */
    static int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }

    @Test
    public void showsPlaceMapAndPicturesAndCountsAView() throws Exception {
        signUp("Olga Owner");
        ParseObject place = place(unique("Pantheon"), 41.8986, 12.4769);
        // Two picture rows point at the place, so the grid later has exactly two cells.
        for (int i = 0; i < 2; i++) {
            ParseObject picture = new ParseObject(Configurations.PICTURES_CLASS_NAME);
            picture.put(Configurations.PICTURES_PLACE_POINTER, place);
            picture.put(Configurations.PICTURES_PICTURE, new ParseFile("image.jpg", jpeg()));
            picture.save();
        }
        deviceAt(41.9, 12.5);
        PlaceDetails details = details(place);
        assertEquals(place.getString(Configurations.PLACES_NAME), details.placeNameTxt.getText().toString());
        assertEquals("Olga Owner", details.fullnameTxt.getText().toString());
        assertEquals("Rome, Italy", details.cityCountryTxt.getText().toString());
        assertEquals("A place", details.descriptionTxt.getText().toString());
        // Opening the screen counts one view, but the counter need not be saved when details()
        // returns, so the fresh value is polled.
        await(() -> fetch(place).getInt(Configurations.PLACES_VIEWS) == 1);

        await(() -> details.gMap != null);
        // The camera is centred on the place's own latitude, not the device's (41.9), at zoom 14.
        assertEquals(41.8986, details.gMap.cameraTarget.latitude, 1e-6);
        assertEquals(14, details.gMap.zoom, 0);
        assertEquals(place.getString(Configurations.PLACES_NAME), details.gMap.markers.get(0).title);

        await(() -> details.picturesGridView.getAdapter() != null);
        assertEquals(2, details.picturesGridView.getAdapter().getCount());
        // Clicking position 1 (the second picture) slides the preview up to a top margin of 0, and
        // dismissing it sets the margin back to dp(10000).
        details.picturesGridView.performItemClick(null, 1, 1);
        assertEquals(0, marginTop(details.imagePreviewLayout));
        await(() -> details.previewImg.getDrawable() != null);
        click(details, R.id.pdDismissPreviewButton);
        assertEquals(dp(10000), marginTop(details.imagePreviewLayout));

        click(details, R.id.pdReadMoreButton);
        assertEquals(dp(84), marginTop(details.detailsScrollView));
        click(details, R.id.pdCloseButton);
        assertEquals(dp(10000), marginTop(details.detailsScrollView));
    }

    @Test
    public void likeNotifiesOwnerAndUnlikeUndoesIt() throws Exception {
        ParseUser owner = signUp("Otto Owner");
        registerForPush();
        ParseObject place = place(unique("Trevi"), 41.9, 12.5);
        // This sign-up makes the liker the current user, so the screen opened next acts for the
        // liker rather than the owner.
        ParseUser liker = signUp("Lia Liker");
        PlaceDetails details = details(place);

        click(details, R.id.pdLikeButton);
        // The label changes as soon as the button is clicked, while the saved likes and likedBy
        // values are polled after it.
        assertEquals("1", details.likesTxt.getText().toString());
        await(() -> fetch(place).getList(Configurations.PLACES_LIKED_BY).contains(liker.getObjectId()));
        assertEquals(1, fetch(place).getInt(Configurations.PLACES_LIKES));
        // The owner is told with this exact text, made from the liker's full name and the place
        // name in quotes.
        String message = "Lia Liker liked your Place: '" + place.getString(Configurations.PLACES_NAME) + "'";
        ParseObject notification = notified(owner, message);
        assertEquals(liker.getObjectId(), notification.getParseUser(Configurations.NOTIFICATIONS_CURRENT_USER).getObjectId());

        // A second click by the same user undoes the like: the label goes back to "0" and the
        // liker's id leaves likedBy.
        click(details, R.id.pdLikeButton);
        assertEquals("0", details.likesTxt.getText().toString());
        await(() -> fetch(place).getList(Configurations.PLACES_LIKED_BY).isEmpty());
        assertEquals(0, fetch(place).getInt(Configurations.PLACES_LIKES));

        ParseUser.logOut();
        // Signed out, the like button does not like; it sends the user to the intro screen.
        PlaceDetails signedOut = details(place);
        click(signedOut, R.id.pdLikeButton);
        assertEquals(Intro.class.getName(), next(signedOut).getComponent().getClassName());
    }

    @Test
    public void commentButtonOpensComments() throws Exception {
        signUp("Cora Commenter");
        ParseObject place = place(unique("Spanish Steps"), 41.9, 12.5);
        PlaceDetails details = details(place);
        click(details, R.id.pdCommentButton);
        Intent intent = next(details);
        assertEquals(Comments.class.getName(), intent.getComponent().getClassName());
        assertEquals(place.getObjectId(), intent.getStringExtra("objectID"));
    }

    @Test
    public void shareSendsImageAndText() throws Exception {
        signUp("Stan Sharer");
        ParseObject place = place(unique("Navona"), 41.9, 12.5);
        // The permissions in Configurations.permissions are granted before the screen opens, so
        // sharing does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Configurations.permissions);
        PlaceDetails details = details(place);
        // The share needs the place image to be loaded, so the test waits for the drawable before
        // clicking.
        await(() -> details.placeImg.getDrawable() != null);
        click(details, R.id.pdShareButton);
        Intent chooser = next(details);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, which carries the image as a content URI from
        // the app's provider and the fixed text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertEquals("com.bradevex.app.provider", image.getAuthority());
        assertEquals("Sharing this cool place, found on #Bradevex", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reportHidesPlaceFromReportersFeed() throws Exception {
        signUp("Olly Owner");
        ParseObject place = place(unique("Bad"), 41.9, 12.5);
        ParseUser reporter = signUp("Rex Reporter");
        PlaceDetails details = details(place);
        click(details, R.id.pdReportButton);
        // The first dialog asks for confirmation, and its positive button sends the report.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the click, so the thank-you dialog is the
        // latest one when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thanks for reporting this Place, we'll take action for it within 24h.", shadowOf(thanks).getMessage().toString());
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the thank-you dialog finishes the screen and sets mustReload, so Home reloads
        // its feed.
        assertTrue(details.isFinishing());
        assertTrue(Configurations.mustReload);
        await(() -> fetch(place).getList(Configurations.PLACES_REPORTED_BY).contains(reporter.getObjectId()));

        Home home = open(Home.class, null, null);
        // The reporter's id is now in the place's reportedBy, and the reporter's feed leaves the
        // place out.
        assertFalse(HomeTest.feed(home).contains(place.getObjectId()));
    }

    @Test
    public void openInMapsSendsGeoIntent() throws Exception {
        signUp("Max Mapper");
        ParseObject place = place(unique("Circus"), 41.8, 12.4);
        PlaceDetails details = details(place);
        click(details, R.id.pdOpenInMapsButton);
        Intent intent = next(details);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The geo URI repeats the coordinates and appends the place name in brackets: for 41.8,
        // 12.4 and name N it is "geo:41.8,12.4?q=41.8,12.4(N)".
        assertEquals("geo:41.8,12.4?q=41.8,12.4(" + place.getString(Configurations.PLACES_NAME) + ")", intent.getData().toString());
        // Without a location permission the map still shows the place
        await(() -> details.gMap != null);
        assertEquals(place.getString(Configurations.PLACES_NAME), details.gMap.markers.get(0).title);
    }

    @Test
    public void ownersAvatarOpensAccountProfileOrIntro() throws Exception {
        ParseUser owner = signUp("Oona Owner");
        ParseObject place = place(unique("Garden"), 41.9, 12.5);
        PlaceDetails own = details(place);
        click(own, R.id.pdAvatarImg);
        // The avatar opens its screen only after some later step, so the test polls until an
        // activity has been started.
        await(() -> shadowOf(own).peekNextStartedActivity() != null);
        Intent account = next(own);
        assertEquals(Account.class.getName(), account.getComponent().getClassName());
        // When the owner looks at their own place, the avatar opens the account screen with its
        // back button enabled.
        assertTrue(account.getBooleanExtra("showBackButton", false));

        signUp("Vic Visitor");
        PlaceDetails other = details(place);
        click(other, R.id.pdAvatarImg);
        await(() -> shadowOf(other).peekNextStartedActivity() != null);
        Intent profile = next(other);
        assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
        // Any other signed-in user gets the owner's public profile, chosen by the owner's id.
        assertEquals(owner.getObjectId(), profile.getStringExtra("userID"));

        ParseUser.logOut();
        PlaceDetails signedOut = details(place);
        click(signedOut, R.id.pdAvatarImg);
        await(() -> shadowOf(signedOut).peekNextStartedActivity() != null);
        assertEquals(Intro.class.getName(), next(signedOut).getComponent().getClassName());
    }
}
