package com.bradevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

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

    @Test
    public void tabsOpenNotificationsAccountAndWebPage() {
        Home home = open(Home.class, null, null);
        click(home, R.id.tab2);
        assertEquals(NotificationsScreen.class.getName(), next(home).getComponent().getClassName());
        click(home, R.id.tab3);
        Intent account = next(home);
        assertEquals(Account.class.getName(), account.getComponent().getClassName());
        assertFalse(account.getBooleanExtra("showBackButton", true));
        click(home, R.id.tab4);
        Intent web = next(home);
        WebViewScreen screen = Robolectric.buildActivity(WebViewScreen.class, web).setup().get();
        assertEquals(Configurations.WEB_PAGE_URL, shadowOf((WebView) screen.findViewById(R.id.wvWebView)).getLastLoadedUrl());
    }
}
