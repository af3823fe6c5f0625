/*
 * Tests Intro and the screens it leads to: SignUp, Login, Facebook login, TermsOfUse and
 * dismissing to Home. Intro is kept in the intro controller so follow() can pause and stop it
 * while another screen runs, and backOnIntro() can bring it back to check that its onStart closes
 * it once a user is signed in. After each test the Facebook token is cleared so a later test's
 * Intro does not see it.
 */
package com.bradevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

public class IntroTest extends AppCase {

    /**
     * Set by openIntro; follow, backOnIntro and facebookYes all need openIntro to have run first.
     */
    ActivityController<Intro> intro;

    /** Intro as a signed-out user opens it; the package's signatures are the host's. */
    Intro openIntro() {
        // Gives the package info a signature before Intro is built, so code reading the package's
        // signatures at start has one to read.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.bradevex.app").signatures = new Signature[]{new Signature("0102")};
        intro = Robolectric.buildActivity(Intro.class).setup();
        return intro.get();
    }

    /** Opens the screen that the button starts, as the user sees it. */
    <T extends android.app.Activity> T follow(int buttonId, Class<T> cls) {
        // After checking the target class, Intro is paused and stopped as it is when covered, and
        // the target is built from the very intent Intro started.
        click(intro.get(), buttonId);
        Intent intent = next(intro.get());
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        intro.pause().stop();
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Back on Intro: its onStart closes it once a user is signed in. */
    void backOnIntro() {
        // Restart, start and resume run Intro's onStart again with the new signed-in user.
        intro.restart().start().resume();
        assertTrue(intro.get().isFinishing());
    }

    @After
    public void noFacebookAccount() {
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void signUpMakesUserWithEmptyListsAndRefusesTakenUsername() throws Exception {
        openIntro();
        SignUp signUp = follow(R.id.inSignupButt, SignUp.class);
        String username = unique("sam");
        type(signUp, R.id.suUsernameTxt, username);
        type(signUp, R.id.suPasswordTxt, "pw");
        type(signUp, R.id.suEmailTxt, username + "@example.com");
        click(signUp, R.id.suSignUpButt);
        assertEquals("You must fill all the fields to Sign Up.", alert());
        type(signUp, R.id.suFullnameTxt, "Sam Smith");
        click(signUp, R.id.suSignUpButt);
        await(signUp::isFinishing);
        assertTrue(Configurations.mustReload);

        ParseUser user = ParseUser.getCurrentUser();
        assertNotNull(user.getObjectId());
        user.fetch();
        assertEquals("Sam Smith", user.getString(Configurations.USER_FULLNAME));
        assertEquals(Collections.emptyList(), user.getList(Configurations.USER_FOLLOWED_BY));
        assertEquals(Collections.emptyList(), user.getList(Configurations.USER_IS_FOLLOWING));
        assertEquals(Collections.emptyList(), user.getList(Configurations.USER_REPORTED_BY));
        backOnIntro();

        // A second sign-up with the same username but a new email is refused as taken.
        ParseUser.logOut();
        SignUp again = open(SignUp.class, null, null);
        type(again, R.id.suUsernameTxt, username);
        type(again, R.id.suPasswordTxt, "pw");
        type(again, R.id.suEmailTxt, unique("e") + "@example.com");
        type(again, R.id.suFullnameTxt, "Other Sam");
        click(again, R.id.suSignUpButt);
        assertEquals("Account already exists for this username.", alert());
    }

    @Test
    public void logInChecksFieldsAndPassword() throws Exception {
        // The user posts a place and logs out. Signed out, Account started from Home's tab goes
        // straight to Intro; after logging in, restarting that Account must load the user's
        // places.
        ParseUser user = signUp("Lou Login");
        String name = place(unique("Pantheon"), 41.9, 12.5).getString(Configurations.PLACES_NAME);
        ParseUser.logOut();
        // Signed out, Home's Account tab opens Account, which opens Intro
        Home home = open(Home.class, null, null);
        click(home, R.id.tab3);
        ActivityController<Account> account = Robolectric.buildActivity(Account.class, next(home)).setup();
        assertEquals(Intro.class.getName(), next(account.get()).getComponent().getClassName());
        account.pause().stop();
        openIntro();
        Login login = follow(R.id.inloginButt, Login.class);
        click(login, R.id.lLoginButt);
        // Empty fields give an alert before any request is made.
        assertEquals("You must type your Username and Password.", alert());

        type(login, R.id.lUsernameTxt, user.getUsername());
        type(login, R.id.lPasswordTxt, "wrong");
        click(login, R.id.lLoginButt);
        // A wrong password ends in Parse's invalid-credentials message.
        assertEquals("Invalid username/password.", alert());

        type(login, R.id.lPasswordTxt, "secret");
        click(login, R.id.lLoginButt);
        await(login::isFinishing);
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        backOnIntro();
        account.restart().start().resume();
        await(() -> rows(account.get().placesListView, R.id.cpNameTxt).contains(name));
    }

    /**
     * Taps the Facebook button and confirms its dialog with the positive button.
     */
    void facebookYes() {
        click(intro.get(), R.id.inFacebookButt);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void facebookLogInMakesNewUserThenFindsReturningOne() throws Exception {
        // A unique display name; the expected username is that name lowercased with spaces
        // removed, and the email is that username at the Facebook domain.
        String name = unique("Jack Davis");
        String username = name.toLowerCase().replace(" ", "");
        // The first token has an empty id, yet the new user still gets full name, empty lists and
        // an avatar.
        AccessToken.setCurrentAccessToken(new AccessToken(new JSONObject().put("name", name).put("id", "")));
        openIntro();
        facebookYes();
        await(() -> shadowOf(intro.get()).peekNextStartedActivity() != null);
        assertEquals(Home.class.getName(), next(intro.get()).getComponent().getClassName());
        ParseUser user = ParseUser.getCurrentUser();
        user.fetch();
        assertEquals(username, user.getUsername());
        assertEquals(username + "@facebook.com", user.getEmail());
        assertEquals(name, user.getString(Configurations.USER_FULLNAME));
        assertEquals(Collections.emptyList(), user.getList(Configurations.USER_FOLLOWED_BY));
        assertNotNull(user.getParseFile(Configurations.USER_AVATAR));

        ParseUser.logOut();
        openIntro();
        // Logging in again with the same token finds the existing user instead of making a new
        // one.
        facebookYes();
        await(() -> shadowOf(intro.get()).peekNextStartedActivity() != null);
        assertEquals(Home.class.getName(), next(intro.get()).getComponent().getClassName());
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());

        // Another Facebook account of the same name: its username is taken
        ParseUser.logOut();
        // A token with a different id but the same name maps to the same username, so sign-up is
        // refused and Intro starts nothing.
        AccessToken.setCurrentAccessToken(new AccessToken(new JSONObject().put("name", name).put("id", unique("fb"))));
        openIntro();
        facebookYes();
        assertEquals("Account already exists for this username.", alert());
        assertNull(shadowOf(intro.get()).peekNextStartedActivity());
    }

    @Test
    public void facebookPictureDownloadEndsTheWait() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken(new JSONObject().put("name", unique("Pia Picture")).put("id", unique("fb"))));
        openIntro();
        facebookYes();
        // The wait ends once Configurations.hud is no longer showing, after the picture download
        // for the new user.
        await(() -> !Configurations.hud.isShowing());
    }

    @Test
    public void facebookOfflineShowsAlertOnly() {
        // No active network: tapping Facebook only shows the offline alert.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        openIntro();
        click(intro.get(), R.id.inFacebookButt);
        assertTrue(alert().startsWith("Your Internet connection seems to be offline"));
    }

    @Test
    public void termsOpenFromButtonAndFacebookDialog() {
        openIntro();
        TermsOfUse terms = follow(R.id.inTosButt, TermsOfUse.class);
        // The terms text must match the string resource, and the back button finishes TermsOfUse.
        assertEquals(terms.getString(R.string.terms_of_use), ((android.widget.TextView) terms.findViewById(R.id.touTermsTxt)).getText().toString());
        click(terms, R.id.touBackButt);
        assertTrue(terms.isFinishing());

        openIntro();
        click(intro.get(), R.id.inFacebookButt);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(() -> shadowOf(intro.get()).peekNextStartedActivity() != null);
        assertEquals(TermsOfUse.class.getName(), next(intro.get()).getComponent().getClassName());
    }

    @Test
    public void dismissOpensHome() {
        openIntro();
        // Dismiss goes to Home without signing in.
        click(intro.get(), R.id.inDismissButt);
        assertEquals(Home.class.getName(), next(intro.get()).getComponent().getClassName());
    }
}
