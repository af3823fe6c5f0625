package com.bradevex.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.parse.ParseUser;

import org.junit.Test;

public class HomeTest extends AppCase {

    @Test
    public void startShowsSavedPlaceInFeed() throws Exception {
        signUp("Ann Poster");
        String name = unique("Place");
        place(name, 41.9, 12.5);
        ParseUser.logOut();

        Home home = open(Home.class, null, null);
        ListView list = home.findViewById(R.id.hPlacesListView);
        await(() -> rows(list, R.id.cpNameTxt).contains(name));
        assertNull(showingAlert());
        assertTrue(rows(list, R.id.cpFullnameViewsLikesTxt).get(0).contains("Ann Poster"));
    }
}
