/*
 * Covers the post-place screen for new and edited places. pickImage answers the image chooser with
 * a JPEG written to the cache dir, fill types the four text fields, and the post button saves the
 * place. The saved row is then read back from Parse and checked field by field. A post is refused,
 * with an alert and the screen left open, unless there is an image and name, city and country are
 * all filled.
 */
package com.bradevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

public class PostPlaceTest extends AppCase {

    /** The user picks a picture from the gallery. */
    static void pickImage(PostPlace post) throws Exception {
        click(post, R.id.ppPlaceImg);
        // Item 1 of the picker dialog leads to an activity started for a result, whose intent is
        // answered with RESULT_OK and the file's URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(post).getNextStartedActivityForResult().intent;
        File file = new File(post.getCacheDir(), "picked.jpg");
        Files.write(file.toPath(), jpeg());
        shadowOf(post).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static void fill(PostPlace post, String name, String city) {
        type(post, R.id.ppNameTxt, name);
        // The double space must not leave an empty keyword: the saved keywords hold just "old",
        // "town" and "walk" from this text.
        type(post, R.id.ppDescriptionTxt, "Old  town walk");
        type(post, R.id.ppCityTxt, city);
        type(post, R.id.ppCountryTxt, "Italy");
    }

    @Test
    public void postFromHomeSavesPlaceThatShowsInFeed() throws Exception {
        ParseUser follower = signUp("Fay Follower");
        ParseUser poster = signUp("Pat Poster");
        // Saving the poster's followers first lets the test check that the new place copies them
        // into its own followedBy.
        poster.put(Configurations.USER_FOLLOWED_BY, Collections.singletonList(follower.getObjectId()));
        poster.save();
        deviceAt(45.4, 12.3);
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        click(home.get(), R.id.hPostPlaceButton);
        Intent intent = next(home.get());
        // Home is paused and stopped so it can be resumed later, at which point it reloads because
        // mustReload is set.
        home.pause().stop();
        PostPlace post = Robolectric.buildActivity(PostPlace.class, intent).setup().get();
        pickImage(post);
        String name = unique("Lido");
        fill(post, name, "Venice");
        click(post, R.id.ppPostButton);
        await(post::isFinishing);
        assertTrue(Configurations.mustReload);

        ParseObject place = ParseQuery.getQuery(Configurations.PLACES_CLASS_NAME).whereEqualTo(Configurations.PLACES_NAME, name).getFirst();
        assertNotNull(place.getParseFile(Configurations.PLACES_IMAGE));
        assertEquals(45.4, place.getParseGeoPoint(Configurations.PLACES_LOCATION).getLatitude(), 1e-6);
        // Keywords are the lower-cased name followed by the words of description, city and
        // country, in that order; with name "Lido" they would be lido, old, town, walk, venice,
        // italy.
        assertEquals(Arrays.asList(name.toLowerCase(), "old", "town", "walk", "venice", "italy"), place.getList(Configurations.PLACES_KEYWORDS));
        assertEquals(poster.getObjectId(), place.getParseUser(Configurations.PLACES_USER_POINTER).getObjectId());
        assertEquals(0, place.getInt(Configurations.PLACES_LIKES));
        assertEquals(Collections.emptyList(), place.getList(Configurations.PLACES_LIKED_BY));
        assertEquals(Collections.emptyList(), place.getList(Configurations.PLACES_REPORTED_BY));
        assertEquals(Collections.singletonList(follower.getObjectId()), place.getList(Configurations.PLACES_FOLLOWED_BY));

        home.restart().start().resume();
        ListView list = home.get().findViewById(R.id.hPlacesListView);
        await(() -> rows(list, R.id.cpNameTxt).contains(name));
    }

    @Test
    public void editOwnPlaceFromAccountMyPlaces() throws Exception {
        signUp("Ed Editor");
        ParseObject place = place(unique("Forum"), 41.9, 12.5);
        // The account screen lists the current user's own places, and clicking a row hands the
        // place id on in "objectID".
        Account account = open(Account.class, "showBackButton", false);
        ListView list = account.findViewById(R.id.accPlacesListView);
        await(() -> rows(list, R.id.cpNameTxt).contains(place.getString(Configurations.PLACES_NAME)));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = next(account);
        assertEquals(place.getObjectId(), intent.getStringExtra("objectID"));

        // The device moves far away before the edit, and the saved latitude still reads 41.9, so
        // editing does not take the new device location.
        deviceAt(40.7128, -74.006);
        PostPlace post = Robolectric.buildActivity(PostPlace.class, intent).setup().get();
        assertEquals(place.getString(Configurations.PLACES_NAME), ((TextView) post.findViewById(R.id.ppNameTxt)).getText().toString());
        // The stored image has to load before posting, or the post would be refused for having no
        // image.
        await(() -> post.placeImg.getDrawable() != null);
        String name = unique("Colosseum");
        fill(post, name, "Rome");
        click(post, R.id.ppPostButton);
        await(post::isFinishing);
        ParseObject saved = fetch(place);
        assertEquals(name, saved.getString(Configurations.PLACES_NAME));
        assertTrue(saved.getList(Configurations.PLACES_KEYWORDS).contains(name.toLowerCase()));
        assertEquals(41.9, saved.getParseGeoPoint(Configurations.PLACES_LOCATION).getLatitude(), 1e-6);
    }

    @Test
    public void emptyFieldOrNoImageIsRefused() throws Exception {
        signUp("Nora Noimage");
        deviceAt(45.4, 12.3);
        PostPlace post = open(PostPlace.class, null, null);
        // All text is filled but no image has been picked, so the first post is refused.
        fill(post, "Lido", "Venice");
        click(post, R.id.ppPostButton);
        assertEquals("You must add an image and type the Name, City and Country of this Place.", alert());
        pickImage(post);
        // With the image present, clearing the city alone is enough to refuse the post again.
        type(post, R.id.ppCityTxt, "");
        click(post, R.id.ppPostButton);
        assertEquals("You must add an image and type the Name, City and Country of this Place.", alert());
        assertTrue(!post.isFinishing());
    }
}
