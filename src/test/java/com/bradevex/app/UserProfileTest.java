/*
 * Covers the public profile screen and the followers and following lists. Users and places are
 * created through sign-ups, which also switch the current user, and logIn switches back. Server
 * state is re-read with list(), which fetches the object again on each call, so it can be polled
 * inside await after follow, unfollow and report clicks. setFollowedBy builds a follow link
 * directly, so the Follow screen tests start from known data.
 */
package com.bradevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserProfileTest extends AppCase {

    /**
     * Opens the profile for the user's id and waits until the places list has an adapter, which
     * the screen sets once its query returns.
     */
    static UserProfile profile(ParseUser user) {
        UserProfile profile = open(UserProfile.class, "userID", user.getObjectId());
        await(() -> profile.placesListView.getAdapter() != null);
        return profile;
    }

    static List<?> list(ParseObject obj, String key) {
        return fetch(obj).getList(key);
    }

    @Test
    public void showsUserCountsAndPlaces() throws Exception {
        ParseUser fan = signUp("Fred Fan");
        ParseUser user = signUp("Uma User");
        user.put(Configurations.USER_BIO, "Traveller");
        user.put(Configurations.USER_FOLLOWED_BY, Collections.singletonList(fan.getObjectId()));
        user.save();
        ParseObject place = place(unique("Villa"), 41.9, 12.5);
        signUp("Vera Viewer");
        UserProfile profile = profile(user);
        assertEquals("Uma User", profile.fullnameTxt.getText().toString());
        assertEquals("Traveller", profile.bioTxt.getText().toString());
        // Each button shows its label and count on two lines; the one id in followedBy gives
        // "Followers\n1".
        assertEquals("Followers\n1", profile.followersButton.getText().toString());
        assertEquals("Following\n0", profile.followingButton.getText().toString());
        assertEquals(1, profile.placesListView.getAdapter().getCount());
        rows(profile.placesListView, R.id.cpNameTxt);
        profile.placesListView.performItemClick(profile.placesListView.getChildAt(0), 0, 0);
        assertEquals(place.getObjectId(), next(profile).getStringExtra("objectID"));

        // An id that matches no user shows Parse's "Object not found." message in an alert.
        open(UserProfile.class, "userID", "nosuchuser");
        assertEquals("Object not found.", alert());
    }

    @Test
    public void followThenUnfollow() throws Exception {
        ParseUser user = signUp("Gus Guide");
        registerForPush();
        ParseObject place = place(unique("Beach"), 41.9, 12.5);
        ParseUser me = signUp("Mia Me");
        UserProfile profile = profile(user);

        click(profile, R.id.upFollowButton);
        // The button label flips as soon as it is clicked, while the three lists below are polled.
        assertEquals("Following", profile.followButton.getText().toString());
        await(() -> list(user, Configurations.USER_FOLLOWED_BY).contains(me.getObjectId()));
        await(() -> list(me, Configurations.USER_IS_FOLLOWING).contains(user.getObjectId()));
        // Following a user also adds the follower to followedBy on that user's existing places.
        await(() -> list(place, Configurations.PLACES_FOLLOWED_BY).contains(me.getObjectId()));
        notified(user, "Mia Me started to follow you");

        click(profile, R.id.upFollowButton);
        assertEquals("Follow", profile.followButton.getText().toString());
        await(() -> list(user, Configurations.USER_FOLLOWED_BY).isEmpty());
        await(() -> list(me, Configurations.USER_IS_FOLLOWING).isEmpty());
        await(() -> list(place, Configurations.PLACES_FOLLOWED_BY).isEmpty());
    }

    @Test
    public void reportUserReportsPlacesAndGoesHome() throws Exception {
        ParseUser user = signUp("Bob Bad");
        ParseObject place = place(unique("Dump"), 41.9, 12.5);
        ParseUser me = signUp("Rae Reporter");
        UserProfile profile = profile(user);
        click(profile, R.id.upReportUserButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Thanks for reporting this User. We'll take action within 24h.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // This is checked without polling because the thank-you message only appears after the
        // user's reportedBy has been saved.
        assertTrue(list(user, Configurations.USER_REPORTED_BY).contains(me.getObjectId()));
        // Reporting a user also reports each of their places, which is polled separately.
        await(() -> list(place, Configurations.PLACES_REPORTED_BY).contains(me.getObjectId()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = next(profile);
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertFalse(HomeTest.feed(Robolectric.buildActivity(Home.class, home).setup().get()).contains(place.getObjectId()));
    }

    /**
     * The followed user's list is set through the followUnfollowUser cloud function, since the
     * current session belongs to the follower. The follower's own isFollowing is then saved
     * directly, so the follower must be the logged-in user when this runs. Both lists are replaced
     * with a single id, not appended to.
     */
    static void setFollowedBy(ParseUser user, ParseUser follower) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", user.getObjectId());
        params.put("followedBy", Collections.singletonList(follower.getObjectId()));
        ParseCloud.callFunction("followUnfollowUser", params);
        follower.put(Configurations.USER_IS_FOLLOWING, Collections.singletonList(user.getObjectId()));
        follower.save();
    }

    static Follow follow(boolean isCurrentUser, boolean isFollowers, ParseUser user) {
        Intent intent = new Intent().putExtra("isCurrentUser", isCurrentUser).putExtra("isFollowers", isFollowers);
        // With no userID extra the screen is opened for the current user.
        if (user != null) intent.putExtra("userID", user.getObjectId());
        Follow follow = Robolectric.buildActivity(Follow.class, intent.setClass(RuntimeEnvironment.getApplication(), Follow.class)).setup().get();
        await(() -> follow.followListView.getAdapter() != null);
        return follow;
    }

    static List<String> names(Follow follow) {
        return rows(follow.followListView, R.id.cfFullnameTxt);
    }

    @Test
    public void followersAndFollowingOfMeAndOfAnotherUser() throws Exception {
        ParseUser followed = signUp("Ed Followed");
        ParseUser fan = signUp("Fay Fan");
        // This bio is only stored when setFollowedBy(me, fan) later saves fan.
        fan.put(Configurations.USER_BIO, "Hi");
        ParseUser me = signUp("Moe Me");
        setFollowedBy(followed, me);
        // fan must be logged in before its own isFollowing can be saved.
        logIn(fan);
        setFollowedBy(me, fan);
        logIn(me);

        Follow followers = follow(true, true, null);
        assertEquals("Followers", followers.titleTxt.getText().toString());
        assertEquals(Collections.singletonList("Fay Fan"), names(followers));
        Follow following = follow(true, false, null);
        assertEquals(Collections.singletonList("Ed Followed"), names(following));
        View cell = followers.followListView.getAdapter().getView(0, null, followers.followListView);
        TextView bio = cell.findViewById(R.id.cfBioTxt);
        assertEquals("Hi", bio.getText().toString());
        // The cell made for Fay Fan is passed back as the recycled view for Ed Followed, who has
        // no bio. The empty bio shows that the adapter clears the old text rather than leaving
        // "Hi".
        following.followListView.getAdapter().getView(0, cell, following.followListView);
        assertEquals("", bio.getText().toString());
        following.followListView.performItemClick(following.followListView.getChildAt(0), 0, 0);
        Intent profile = next(following);
        assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(followed.getObjectId(), profile.getStringExtra("userID"));

        Follow theirFollowers = follow(false, true, followed);
        assertEquals(Collections.singletonList("Moe Me"), names(theirFollowers));
        theirFollowers.followListView.performItemClick(theirFollowers.followListView.getChildAt(0), 0, 0);
        // The only follower listed here is the current user, so clicking that row opens the
        // account screen instead of a profile.
        assertEquals(Account.class.getName(), next(theirFollowers).getComponent().getClassName());
    }
}
