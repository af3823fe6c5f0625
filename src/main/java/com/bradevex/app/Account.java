/*
 * Shows the signed-in user's profile: name, bio, avatar, follower and following counts, and a list
 * of places that the user either posted or liked. onCreate binds the views and the tab-bar and
 * button handlers, and starts the first places query when a user id is present. onStart opens
 * Intro when there is no user id. Otherwise it refreshes the header and re-runs the query while
 * the shared Configurations.mustReload flag is set. callQuery resets the shared placesArray and
 * skip state, and queryPlaces fetches pages into that list. showDataInListView then attaches an
 * adapter that reads placesArray and isLikedPlaces on every call.
 */
package com.bradevex.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Its fields hold the views bound in onCreate and the paging state that the query methods, the
 * adapter and the row click listener all share.
 */
public class Account extends AppCompatActivity {

    /**
     * The activity itself, used as the Context for intents, dialogs, the HUD and the adapter,
     * including inside anonymous listeners where this would refer to the listener.
     */
    Context ctx = this;

    TextView titleTxt;
    Button backButton, logoutButton, editProfileButton, followersButton, followingButton, myPlacesButton, likedPlacesButton;
    CircleImageView avatarImg;
    TextView fullnameTxt, bioTxt;
    ListView placesListView;

    /**
     * Read from the launching intent's extras on every onStart. It decides whether the back button
     * is visible.
     */
    boolean showBackButton = false;

    /**
     * Rows shown by the list. callQuery swaps in a new list instead of clearing this one, and
     * queryPlaces compares its captured reference against this field to drop results from an older
     * load.
     */
    List<ParseObject> placesArray = new ArrayList<>();

    /**
     * false lists places whose user pointer is the current user; true lists places whose liked-by
     * list holds the user's object id. The tab buttons set it before calling callQuery, and the
     * adapter and row click listener read it too.
     */
    boolean isLikedPlaces = false;
    /**
     * Offset of the next page to fetch. callQuery resets it to 0, and each full page of 100
     * advances it by 100.
     */
    int skip = 0;


    /**
     * Runs after onCreate and each time the screen returns to the foreground.
     * getIntent().getExtras() is dereferenced directly, so the intent that opens this screen must
     * carry a bundle. A bundle without the showBackButton key reads as false.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (ParseUser.getCurrentUser().getObjectId() == null) {
            startActivity(new Intent(ctx, Intro.class));

        } else {
            showBackButton = getIntent().getExtras().getBoolean("showBackButton");
            if (showBackButton) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE, so the hidden button still takes up its place in the
                // layout.
                backButton.setVisibility(View.INVISIBLE);
            }

            // Runs on every start, so changes to the current user's fields show when the screen
            // comes back.
            showUserDetails();

            // A shared static flag. Clearing it before callQuery gives one reload each time it is
            // set to true. On a first launch with the flag set, the query from onCreate is
            // superseded, because callQuery replaces placesArray.
            if (Configurations.mustReload) {
                Configurations.mustReload = false;
                callQuery();
            }
        }
    }


    /**
     * Sets up views and handlers once. The places query here runs only for a user with an object
     * id; with no id, onStart sends the user to Intro instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requireNonNull throws if the activity's theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();


        getWindow().setStatusBarColor(getResources().getColor(R.color.main_color));


        titleTxt = findViewById(R.id.accTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);

        backButton = findViewById(R.id.accBackButton);
        logoutButton = findViewById(R.id.accLogoutButton);
        editProfileButton = findViewById(R.id.accEditProfileButton);
        editProfileButton.setTypeface(Configurations.popBold);
        followersButton = findViewById(R.id.accFollowersButton);
        followersButton.setTypeface(Configurations.popMedium);
        followingButton = findViewById(R.id.accFollowingButton);
        followingButton.setTypeface(Configurations.popMedium);
        myPlacesButton = findViewById(R.id.accMyPlacesButton);
        myPlacesButton.setTypeface(Configurations.popBold);
        likedPlacesButton = findViewById(R.id.accLikedPlacesButton);
        likedPlacesButton.setTypeface(Configurations.popBold);

        avatarImg = findViewById(R.id.accAvatarImg);
        fullnameTxt = findViewById(R.id.accFullnameTxt);
        fullnameTxt.setTypeface(Configurations.popBold);
        bioTxt = findViewById(R.id.accBioTxt);
        bioTxt.setTypeface(Configurations.popRegular);

        placesListView = findViewById(R.id.accPlacesListView);


        //TAB BAR
        Button tab1 = findViewById(R.id.tab1);
        Button tab2 = findViewById(R.id.tab2);
        Button tab4 = findViewById(R.id.tab4);

        // Tab buttons each open their screen as a new activity on top of this one; this screen is
        // not finished.
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, Home.class));
            }
        });

        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, NotificationsScreen.class));
            }
        });


        tab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, WebViewScreen.class));
            }
        });



        if (ParseUser.getCurrentUser().getObjectId() != null) {
            callQuery();
        }



        // Initializes Mobile Ads and loads the banner. The listener only logs load, open and
        // failure events, so a failed banner does not affect the rest of the screen.
        MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID));
        AdView mAdView = findViewById(R.id.admobBanner);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdClicked() {}

            @Override
            public void onAdClosed() {}

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i(Configurations.TAG, "BANNER FAILED LOADING");
            }

            @Override
            public void onAdLeftApplication() {}

            @Override
            public void onAdOpened() {
                Log.i(Configurations.TAG, "BANNER OPENED");
            }

            @Override
            public void onAdLoaded() {
                Log.i(Configurations.TAG, "BANNER LOADED");
            }
        });



        // Each tab sets isLikedPlaces before callQuery, so the query filter, the row text and the
        // row click target all switch together. The bottom_line drawable marks the selected tab.
        myPlacesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLikedPlaces = false;
                myPlacesButton.setBackgroundResource(R.drawable.bottom_line);
                likedPlacesButton.setBackground(null);
                callQuery();
            }
        });


        likedPlacesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLikedPlaces = true;
                myPlacesButton.setBackground(null);
                likedPlacesButton.setBackgroundResource(R.drawable.bottom_line);
                callQuery();
            }
        });


        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, EditProfile.class));
            }
        });

        // Asks for confirmation in a dialog that only its buttons can dismiss. On Logout it shows
        // the HUD and logs out in the background. The done callback ignores e, so Home opens
        // whether or not logout reported an error.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ctx)
                    .setMessage("Are you sure you want to log out?").setTitle(R.string.app_name)
                    .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Configurations.showHUD(ctx);

                            ParseUser.logOutInBackground(new LogOutCallback() {
                                @Override
                                public void done(ParseException e) {
                                    Configurations.hideHUD();

                                    startActivity(new Intent(ctx, Home.class));
                                }
                            });
                        }
                    }).setNegativeButton("Cancel", null)
                    .setCancelable(false).setIcon(R.drawable.logo).create().show();
            }
        });



        // Back only finishes this activity and returns to whatever screen opened it.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }



    /**
     * Fills the header from the locally held current user. The fetchIfNeededInBackground callback
     * only logs, and the fields below are read at once, not after the fetch. Both follow lists are
     * used without a null check, so the user object must carry them. Each call sets new click
     * listeners, replacing the earlier ones.
     */
    @SuppressLint("SetTextI18n")
    void showUserDetails() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        currentUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser object, ParseException e) {
                Log.i(Configurations.TAG, "FOLLOWED BY - CURRENT USER: " + currentUser.getList(Configurations.USER_FOLLOWED_BY));
            }
        });

        fullnameTxt.setText(currentUser.getString(Configurations.USER_FULLNAME));

        Configurations.getParseImage(currentUser, Configurations.USER_AVATAR, avatarImg);

        // The fallback shows only when the bio field is absent; an empty string is non-null and
        // shows as blank.
        if (currentUser.get(Configurations.USER_BIO) != null) {
            bioTxt.setText(currentUser.getString(Configurations.USER_BIO));
        } else {
            bioTxt.setText("No Bio yet.");
        }



        List followedByUserList = currentUser.getList(Configurations.USER_FOLLOWED_BY);
        // The label and count sit on two lines; for example, a followed-by list of 3 ids gives
        // "Followers" above "3".
        followersButton.setText("Followers\n" + followedByUserList.size());

        List isFollowingUserList = currentUser.getList(Configurations.USER_IS_FOLLOWING);
        followingButton.setText("Following\n" + isFollowingUserList.size());

        Log.i(Configurations.TAG, "FOLLOWED BY: " + followedByUserList + "\nIS FOLLOWING: " + isFollowingUserList);



        // Follow receives isCurrentUser true in both buttons. isFollowers picks the followers list
        // here and the following list below.
        followersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, Follow.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isCurrentUser", true);
                bundle.putBoolean("isFollowers", true);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });


        followingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, Follow.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isCurrentUser", true);
                bundle.putBoolean("isFollowers", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }



    /**
     * Starts a fresh load. The HUD shown here is hidden by queryPlaces on a short or empty last
     * page, or on an error, but not by a stale result it drops.
     */
    void callQuery() {
        Configurations.showHUD(ctx);
        skip = 0;
        // This is a fresh list rather than a cleared one. The adapter and click listener read the
        // placesArray field on each call, so the list lets go of its adapter until the new list
        // is built.
        placesArray = new ArrayList<>();
        placesListView.setAdapter(null);
        queryPlaces();
    }

    /**
     * Requests one page at offset skip. Own places match the user pointer, while liked places
     * match when PLACES_LIKED_BY contains the user's object id string. In both modes places whose
     * reported-by list holds that id are excluded, and the newest come first.
     */
    void queryPlaces() {
        ParseUser currentUser = ParseUser.getCurrentUser();

        // A one-element list of the user's id, as whereContainedIn and whereNotContainedIn need.
        List currentUserList = new ArrayList();
        currentUserList.add(currentUser.getObjectId());

        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.PLACES_CLASS_NAME);

        if (!isLikedPlaces) {
            query.whereEqualTo(Configurations.PLACES_USER_POINTER, currentUser);
        } else {
            query.whereContainedIn(Configurations.PLACES_LIKED_BY, currentUserList);
        }

        query.whereNotContainedIn(Configurations.PLACES_REPORTED_BY, currentUserList);
        query.orderByDescending(Configurations.PLACES_CREATED_AT);
        // No limit is set, so each page has Parse's default size of 100, which the size check in
        // the callback relies on.
        query.setSkip(skip);

        // Pages of 100 are fetched recursively until a shorter page arrives, for as long as no
        // newer query has replaced the list
        final List<ParseObject> list = placesArray;
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // list was captured when this page was requested. If callQuery has since replaced
                // placesArray, this result belongs to an older load and is dropped, leaving the
                // HUD to the newer load.
                if (list != placesArray) {
                    return;
                }
                if (e == null) {

                    // An empty page ends paging. If nothing was gathered, the list is hidden. If
                    // earlier pages filled placesArray, the rows are shown; for example, exactly
                    // 100 places give pages of 100 and then 0.
                    if (objects.size() == 0) {
                        Configurations.hideHUD();
                        if (placesArray.isEmpty()) {
                            placesListView.setVisibility(View.INVISIBLE);
                        } else {
                            showDataInListView();
                        }
                    } else {
                        placesListView.setVisibility(View.VISIBLE);

                        placesArray.addAll(objects);

                        // A full page means more may follow. For example, 250 places come in pages
                        // of 100, 100 and 50 at skip 0, 100 and 200. The shorter third page ends
                        // paging, and the adapter is built once.
                        if (objects.size() == 100) {
                            skip = skip + 100;
                            queryPlaces();
                        } else {
                            Configurations.hideHUD();

                            showDataInListView();
                        }
                    }

                } else {
                    // On an error, rows from earlier pages stay in placesArray, but no adapter is
                    // set, so the list shows none of them.
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }




    /**
     * Sets a new adapter and row click listener on each call. Neither copies placesArray or
     * isLikedPlaces; both read the fields at call time, which is why callQuery detaches the
     * adapter before it swaps the list.
     */
    void showDataInListView() {
        class ListAdapter extends BaseAdapter {
            private final Context context;

            ListAdapter(Context context) {
                this.context = context;
            }

            @SuppressLint({"InflateParams", "SetTextI18n"})
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Recycled rows are reused and only new ones are inflated. Because a row can be
                // recycled, every field below is set on each call so no value is left over from an
                // earlier place.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                    assert inflater != null;
                    convertView = inflater.inflate(R.layout.cell_place, null);
                }

                final ImageView placeImg = convertView.findViewById(R.id.cpPlaceImg);
                placeImg.setClipToOutline(true);
                ImageView shadow = convertView.findViewById(R.id.cpShadow);
                shadow.setClipToOutline(true);
                TextView nameTxt = convertView.findViewById(R.id.cpNameTxt);
                nameTxt.setTypeface(Configurations.popBold);
                TextView visitedTxt = convertView.findViewById(R.id.cpVisitedTxt);
                visitedTxt.setTypeface(Configurations.popRegular);
                TextView descriptionTxt = convertView.findViewById(R.id.cpDescriptionTxt);
                descriptionTxt.setTypeface(Configurations.popRegular);
                final TextView fullnameViewsLikesTxt = convertView.findViewById(R.id.cpFullnameViewsLikesTxt);
                fullnameViewsLikesTxt.setTypeface(Configurations.popRegular);


                // position runs from 0 to getCount() - 1, and getCount() is the current size of
                // placesArray.
                ParseObject object = placesArray.get(position);

                Configurations.getParseImage(object, Configurations.PLACES_IMAGE, placeImg);

                nameTxt.setText(object.getString(Configurations.PLACES_NAME));

                Date createdAt = object.getCreatedAt();
                // Formats the creation time as an abbreviated month, a two-digit day and a
                // four-digit year, with the month name in the device locale. That creation time is
                // shown as the visit date.
                DateFormat df = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                String createdAtText = df.format(createdAt);
                visitedTxt.setText(object.getString(Configurations.PLACES_CITY) + ", " + object.getString(Configurations.PLACES_COUNTRY) +
                    " • Visited on " + createdAtText);

                descriptionTxt.setText(object.getString(Configurations.PLACES_DESCRIPTION));

                final int views = object.getInt(Configurations.PLACES_VIEWS);
                final int likes = object.getInt(Configurations.PLACES_LIKES);

                // Own places show only the rounded view and like counts; liked places also name
                // the place's creator, once that user has been fetched.
                if (!isLikedPlaces) {
                    fullnameViewsLikesTxt.setText("   " + Configurations.roundLargeNumber(views) + " Views ~ " + Configurations.roundLargeNumber(likes) + " Likes");
                } else {
                    // Throws if a liked place has no user pointer.
                    ParseUser postCreator = Objects.requireNonNull(object.getParseUser(Configurations.PLACES_USER_POINTER));
                    // The callback writes into the row's TextView captured here, after getView has
                    // already returned, so it writes only while the row still shows this place.
                    fullnameViewsLikesTxt.setText(null);
                    // A recycled row gets the newer place as its tag, so the identity check in the
                    // callback fails for any older fetch that finishes late.
                    fullnameViewsLikesTxt.setTag(object);
                    postCreator.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                        @Override
                        public void done(ParseUser user, ParseException e) {
                            if (e == null) {
                                if (fullnameViewsLikesTxt.getTag() == object) {
                                    fullnameViewsLikesTxt.setText("   " + user.getString(Configurations.USER_FULLNAME) + " • " + Configurations.roundLargeNumber(views) + " Views ~ " +
                                            Configurations.roundLargeNumber(likes) + " Likes");
                                }
                            } else {
                                // Each row whose creator fetch fails raises its own alert.
                                Configurations.simpleAlert(e.getMessage(), ctx);
                            }
                        }
                    });
                }

                return convertView;
            }

            public int getCount() {
                return placesArray.size();
            }

            public Object getItem(int position) {
                return placesArray.get(position);
            }

            /**
             * The id is the position itself, so ids are not stable across reloads.
             */
            public long getItemId(int position) {
                return position;
            }
        }


        ListAdapter adapter = new ListAdapter(ctx);
        placesListView.setAdapter(adapter);

        // Both branches pass only the place's objectID. Liked places open PlaceDetails, and the
        // user's own places open PostPlace.
        placesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ParseObject object = placesArray.get(position);

                if (isLikedPlaces) {
                    Intent i = new Intent(ctx, PlaceDetails.class);

                    //Bundle will be used to pass data between activities
                    Bundle bundle = new Bundle();

                    bundle.putString("objectID", object.getObjectId());

                    i.putExtras(bundle);
                    startActivity(i);
                } else {
                    Intent intent = new Intent(ctx, PostPlace.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("objectID", object.getObjectId());
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            }
        });
    }
}
