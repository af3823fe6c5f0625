/*
 * Shows another user's profile: it reads a user id from the launching intent, fetches that user,
 * fills the name, bio, avatar and follower counts, lists the user's places, and wires the
 * follow/unfollow, follower-list and report buttons. The fetched user in userObj is state shared
 * by every handler. All listeners except back are registered inside the fetch callback, so those
 * buttons do nothing until the fetch succeeds. Places load through callQuery, which resets paging,
 * then queryPlaces, which pulls 100-row pages into placesArray, then showDataInListView, which
 * binds an adapter to that list. Follow and report each send an edited list to a cloud function
 * and, on success, update the related place rows.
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

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Single activity with no public API beyond the lifecycle; every network step is an asynchronous
 * Parse call whose callback runs the next step.
 */
public class UserProfile extends AppCompatActivity {
    
    /**
     * Kept as a field so the anonymous listeners and callbacks below can pass the activity as a
     * Context, where a bare this would refer to the listener object.
     */
    Context ctx = UserProfile.this;
    
    /**
     * Starts as an id-only reference built in onCreate; its fields are empty until the background
     * fetch fills them, and every profile read below assumes that fetch has finished.
     */
    ParseUser userObj;
    
    TextView fullnameTxt, bioTxt;
    CircleImageView avatarImg;
    Button followButton, followersButton, followingButton, backButton, reportUserButton;
    ListView placesListView;
    
    /**
     * Holds all pages of places for the shown user in newest-first order; the adapter's getCount,
     * getView and getItem and the click listener read this field directly by position, so they
     * always see the current list.
     */
    List<ParseObject> placesArray = new ArrayList<>();
    
    /**
     * Offset for the next page request, always a multiple of 100; callQuery resets it to 0 before
     * a fresh load.
     */
    int skip = 0;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.user_profile);
        
        // Locks the screen to portrait regardless of device rotation.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    
        // requireNonNull makes this throw a NullPointerException at once if the theme supplies no
        // action bar, rather than failing later.
        Objects.requireNonNull(this.getSupportActionBar()).hide();
        getWindow().setStatusBarColor(getResources().getColor(R.color.main_color));
    
        // DECLARE VIEWS
        fullnameTxt = findViewById(R.id.upFullnameTxt);
        // Each text view and button gets its typeface from Configurations as soon as it is looked
        // up, before any data arrives.
        fullnameTxt.setTypeface(Configurations.popBold);
    
        bioTxt = findViewById(R.id.upBioTxt);
        bioTxt.setTypeface(Configurations.popRegular);
        
        avatarImg = findViewById(R.id.upAvatarImg);
        
        followButton = findViewById(R.id.upFollowButton);
        followButton.setTypeface(Configurations.popBold);
    
        followersButton = findViewById(R.id.upFollowersButton);
        followersButton.setTypeface(Configurations.popMedium);
    
        followingButton = findViewById(R.id.upFollowingButton);
        followingButton.setTypeface(Configurations.popMedium);
    
        placesListView = findViewById(R.id.upPlacesListView);
    
        backButton = findViewById(R.id.upBackButton);
        reportUserButton = findViewById(R.id.upReportUserButton);
    
        // GET USER ID FROM INTENT EXTRAS
        String userID = this.getIntent().getExtras().getString("userID");

        // The intent must carry a "userID" extra; if the intent has no extras bundle at all,
        // getExtras() returns null and the getString call above throws. createWithoutData yields
        // an object holding only that id, which is cast to ParseUser and filled by the fetch
        // below.
        userObj = (ParseUser) ParseObject.createWithoutData(Configurations.USER_CLASS_NAME, userID);
        // The user loads in the background; the buttons get their listeners once it has loaded.
        userObj.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
          @Override
          public void done(ParseUser object, ParseException e) {
            // On a failed fetch only an alert is shown; the follow, followers, following and
            // report buttons then keep no listeners and the profile stays unfilled.
            if (e == null) {
        
            // This extra refresh ignores its result and does not delay the next line;
            // showUserDetails uses the data already loaded by the outer fetch.
            userObj.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject objects, ParseException e) {
                    // Object fetched!
                }
            });
            // Fills the views from userObj and then starts the places query, so the list load
            // begins only after the user data exists.
            showUserDetails(); // PUT USER INFO INTO VIEWS
        
        
            // SHOW FOLLOWERS BUTTON
            followersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The followers and following buttons open the same Follow screen with
                    // identical extras except isFollowers, which is true here and false for the
                    // following button.
                    Intent followIntent = new Intent(ctx, Follow.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isCurrentUser", false);
                    bundle.putBoolean("isFollowers", true);
                    bundle.putString("userID", userObj.getObjectId());
                    followIntent.putExtras(bundle);
                    startActivity(followIntent);
                }
            });
            followingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent followIntent = new Intent(ctx, Follow.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isCurrentUser", false);
                    bundle.putBoolean("isFollowers", false);
                    bundle.putString("userID", userObj.getObjectId());
                    followIntent.putExtras(bundle);
                    startActivity(followIntent);
                }
            });
            
            
            
            // FOLLOW/UNFOLLOW USER
            followButton.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onClick(View v) {
                    
                    // The profile user's followed-by id list as last fetched; it is edited here
                    // and then sent whole to the cloud function as the new value.
                    final List followedBy = userObj.getList(Configurations.USER_FOLLOWED_BY);
                    
                    // The refresh started here does not block, so the contains check below runs
                    // against the current user data already held in memory.
                    final ParseUser currentUser = ParseUser.getCurrentUser();
                    currentUser.fetchInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject objects, ParseException e) {
                            // Object fetched!
                        }
                    });
                    
                    // IF ALREADY FOLLOWING => UNFOLLOW USER
                    if (followedBy.contains(currentUser.getObjectId())){
                        // The button text and background switch before the server call is made, so
                        // the UI reflects the new state immediately.
                        followButton.setText("Follow");
                        followButton.setBackgroundResource(R.drawable.rounded_butt);
                        // The list is raw, so this is remove(Object), which drops the first entry
                        // equal to the current user's id string.
                        followedBy.remove(currentUser.getObjectId());
                        
                        
                        // The cloud function receives the target user id and the complete
                        // replacement list under the keys userId and followedBy.
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("userId", userObj.getObjectId());
                        params.put("followedBy", followedBy);
                        
                        // The same cloud function name serves both follow and unfollow; the
                        // direction is carried only by whether the current user's id is in the
                        // list sent.
                        ParseCloud.callFunctionInBackground("followUnfollowUser", params, new FunctionCallback<Object>() {
                            public void done(Object object, ParseException e) {
                                if (e == null) {
        
                                    // REFRESH USER OBJECT
                                    userObj.fetchInBackground(new GetCallback<ParseObject>() {
                                        @Override
                                        public void done(ParseObject objects, ParseException e) {
                                            // Object fetched!
                                        }
                                    });
        
        
                                    // CHANGE CURRENT USER FOLLOWING VALUES
                                    List isFollowing = currentUser.getList(Configurations.USER_IS_FOLLOWING);
                                    // Only after the server accepts the change does the current
                                    // user's own following list drop this profile user's id; it is
                                    // saved in the background with no callback.
                                    isFollowing.remove(userObj.getObjectId());
                                    currentUser.put(Configurations.USER_IS_FOLLOWING, isFollowing);
                                    currentUser.saveInBackground();
        
                                    // REMOVE CURRENT USER FROM USER PLACES LIST
                                    ParseQuery query = ParseQuery.getQuery(Configurations.PLACES_CLASS_NAME);
                                    // Every place owned by the profile user has the current user's
                                    // id removed from its followed-by list, and each place is
                                    // saved on its own, so a user with 3 places triggers 3
                                    // separate saves.
                                    query.whereEqualTo(Configurations.PLACES_USER_POINTER, userObj);
                                    query.findInBackground(new FindCallback<ParseObject>() {
                                        @Override
                                        public void done(List<ParseObject> objects, ParseException e) {
                                            if (e == null) {
                                                for (int i = 0; i < objects.size(); i++) {
                                                    ParseObject place = objects.get(i);
                                                    List placeFollowedBy = place.getList(Configurations.PLACES_FOLLOWED_BY);
                                                    placeFollowedBy.remove(currentUser.getObjectId());
        
                                                    place.put(Configurations.PLACES_FOLLOWED_BY, placeFollowedBy);
                                                    place.saveInBackground();
                                                }
                                            } else {
                                                Configurations.simpleAlert(e.getMessage(), ctx);
                                            }
                                        }
                                    });
                                    
                                } else {
                                    Configurations.simpleAlert(e.getMessage(), ctx);
                                }
                            }
                        });
                        
                        
                        // NOT FOLLOWING USER => FOLLOW USER
                    } else {
                        // The follow branch mirrors unfollow with add in place of remove; the
                        // contains check above guarantees the id is not already in followedBy when
                        // it is added.
                        followButton.setText("Following");
                        followButton.setBackgroundResource(R.drawable.rounded_butt_gray);
                        followedBy.add(currentUser.getObjectId());
        
                        
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("userId", userObj.getObjectId());
                        params.put("followedBy", followedBy);
                        
                        ParseCloud.callFunctionInBackground("followUnfollowUser", params, new FunctionCallback<Object>() {
                            public void done(Object object, ParseException e) {
                                if (e == null) {
        
                                    // REFRESH USER OBJECT
                                    userObj.fetchInBackground(new GetCallback<ParseObject>() {
                                        @Override
                                        public void done(ParseObject objects, ParseException e) {
                                            // Object fetched!
                                        }
                                    });
                                    
        
                                    
                                    // UPDATE USER FOLLOWING LIST
                                    List isFollowing = currentUser.getList(Configurations.USER_IS_FOLLOWING);
                                    // The profile user's id is appended to the current user's
                                    // following list and saved without waiting, in parallel with
                                    // the place updates below.
                                    isFollowing.add(userObj.getObjectId());
                                    currentUser.put(Configurations.USER_IS_FOLLOWING, isFollowing);
                                    currentUser.saveInBackground();
                                   
        
                                    // UPDATE THIS USER PLACES FOLLOW LISTS
                                    ParseQuery query = ParseQuery.getQuery(Configurations.PLACES_CLASS_NAME);
                                    query.whereEqualTo(Configurations.PLACES_USER_POINTER, userObj);
                                    query.findInBackground(new FindCallback<ParseObject>() {
                                        @Override
                                        public void done(List<ParseObject> objects, ParseException e) {
                                            if (e == null) {
                                                for (int i = 0; i < objects.size(); i++) {
                                                    ParseObject place = objects.get(i);
                                                    List placeFollowedBy = place.getList(Configurations.PLACES_FOLLOWED_BY);
                                                    // Each of the profile user's places gains the
                                                    // current user's id in its followed-by list, one
                                                    // background save per place.
                                                    placeFollowedBy.add(currentUser.getObjectId());
                                                    
                                                    place.put(Configurations.PLACES_FOLLOWED_BY, placeFollowedBy);
                                                    place.saveInBackground();
                                                }
                                            } else {
                                                Configurations.simpleAlert(e.getMessage(), ctx);
                                            }
                                        }
                                    });


                                    // The text is built from the follower's full name; if that
                                    // field is null, Java string concatenation yields "null
                                    // started to follow you".
                                    final String message = currentUser.getString(Configurations.USER_FULLNAME) + " started to follow you";
        
                                    // SEND PUSH TO THIS USER
                                    HashMap<String, Object> push = new HashMap<>();
                                    // The push payload names the recipient by object id and
                                    // carries the message under data; the pushAndroid cloud
                                    // function is called without waiting for the place or user
                                    // saves above.
                                    push.put("userObjectID", userObj.getObjectId());
                                    push.put("data", message);
                                    
                                    ParseCloud.callFunctionInBackground("pushAndroid", push, new FunctionCallback<Object>() {
                                        public void done(Object object, ParseException e) {
                                            if (e == null) {
                                                // A successful push is only logged, with the
                                                // recipient's username and the message text.
                                                Log.i(Configurations.TAG, "PUSH SENT TO: " + userObj.getString(Configurations.USER_USERNAME) + "\nMESSAGE: " + message);
                                                
                                            } else {
                                                Configurations.simpleAlert(e.getMessage(), ctx);
                                            }
                                        }
                                    });
        
        
                                    // ADD NOTIFICATION TO DATABASE
                                    ParseObject notificationObj = new ParseObject(Configurations.NOTIFICATIONS_CLASS_NAME);
                                    // The notification row stores the same message with the
                                    // current user as the actor and the profile user as the other
                                    // party, so the event is kept even if the push is not
                                    // delivered.
                                    notificationObj.put(Configurations.NOTIFICATIONS_TEXT, message);
                                    notificationObj.put(Configurations.NOTIFICATIONS_CURRENT_USER, currentUser);
                                    notificationObj.put(Configurations.NOTIFICATIONS_OTHER_USER, userObj);
                                    notificationObj.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                Log.i(Configurations.TAG, "NOTIFICATION SAVED IN THE DATABASE!");
                                            } else {
                                                Configurations.simpleAlert(e.getMessage(), ctx);
                                            }
                                        }
                                    });
                                    
                                    
                                } else {
                                    Configurations.hideHUD();
                                    Configurations.simpleAlert(e.getMessage(), ctx);
                                }
                            }
                        });
        
                    }



                }
            });
        
        
        
            ////////////////////////////////////////////////////////////////////////////////////////////////////
            // REPORT USER OBJECT BUTTON
            ////////////////////////////////////////////////////////////////////////////////////////////////////
            reportUserButton.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onClick(View v) {
        
                    // Captured before the dialog opens, so a confirmed report edits the
                    // reported-by list as it stood when the button was tapped.
                    final List reportedBy = userObj.getList(Configurations.USER_REPORTED_BY);
        
                    final ParseUser currentUser = ParseUser.getCurrentUser();

                    // Cancel has a null listener and only dismisses the dialog, and
                    // setCancelable(false) stops back presses or outside taps from closing it, so
                    // one of the two buttons must be chosen.
                    new AlertDialog.Builder(ctx)
                            .setMessage("Are you sure you want to report " + userObj.getString(Configurations.USER_FULLNAME) + " to the Admin?")
                            .setTitle(R.string.app_name)
                            .setPositiveButton("Report " + userObj.getString(Configurations.USER_FULLNAME), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
        
                                    // The progress HUD stays up until the reportUser call either
                                    // fails or returns successfully.
                                    Configurations.showHUD(ctx);
        
                                    // The contains check keeps one entry per reporter; if the list
                                    // is already [A] and the current user is A, it stays [A] and
                                    // the call just resends it.
                                    if (!reportedBy.contains(currentUser.getObjectId())) reportedBy.add(currentUser.getObjectId());
                                    
                                    // CALL CLOUD CODE
                                    HashMap<String, Object> params = new HashMap<>();
                                    params.put("userId", userObj.getObjectId());
                                    params.put("reportedBy", reportedBy);
                                    
                                    // The cloud function gets the target user id and the full
                                    // reported-by list under the keys userId and reportedBy.
                                    ParseCloud.callFunctionInBackground("reportUser", params, new FunctionCallback<Object>() {
                                        public void done(Object object, ParseException e) {
                                            if (e == null) {
                                                
                                                // FIND ALL USER PLACES AND REPORT THEM, TOO
                                                ParseQuery query = ParseQuery.getQuery(Configurations.PLACES_CLASS_NAME);
                                                // Every place owned by the reported user is marked
                                                // as reported by the current user, using the same
                                                // no-duplicate check, and each place is saved
                                                // separately without a callback.
                                                query.whereEqualTo(Configurations.PLACES_USER_POINTER, userObj);
                                                query.findInBackground(new FindCallback<ParseObject>() {
                                                    @Override
                                                    public void done(List<ParseObject> objects, ParseException e) {
                                                        if (e == null) {
                                                            if (objects.size() != 0) {
                                                                for (int i = 0; i < objects.size(); i++) {
                                                                    ParseObject place = objects.get(i);
                                                                    List placeReportedBy = place.getList(Configurations.PLACES_REPORTED_BY);
                                                                    if (!placeReportedBy.contains(currentUser.getObjectId())) placeReportedBy.add(currentUser.getObjectId());
                                                                    
                                                                    place.put(Configurations.PLACES_REPORTED_BY, placeReportedBy);
                                                                    place.saveInBackground();
                                                                }
                                                            }
                                                        } else {
                                                            Configurations.hideHUD();
                                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                                        }
                                                    }
                                                });
        
                                                // These steps run right after the place query is
                                                // started, without waiting for its result, so the
                                                // HUD hides and the thank-you dialog appears while
                                                // the place updates may still be in flight.
                                                Configurations.hideHUD();
                                                // Sets the shared mustReload flag on Configurations
                                                // to true after a successful report.
                                                Configurations.mustReload = true;
        
                                                // The thank-you dialog cannot be dismissed except
                                                // through OK, which starts the Home activity.
                                                AlertDialog alert = new AlertDialog.Builder(ctx)
                                                        .setMessage("Thanks for reporting this User. We'll take action within 24h.")
                                                        .setTitle(R.string.app_name)
                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                startActivity(new Intent(ctx, Home.class));
                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .setIcon(R.drawable.logo)
                                                        .create();
                                                alert.show();
                                            } else {
                                                Configurations.hideHUD();
                                                Configurations.simpleAlert(e.getMessage(), ctx);
                                            }
                                        }
                                    });
                                    
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .setCancelable(false)
                            .setIcon(R.drawable.logo)
                            .create()
                            .show();
        
                }
            });
    
    
            } else {
                // Reached when the initial user fetch fails; the alert shows the Parse error
                // message.
                Configurations.simpleAlert(e.getMessage(), ctx);
            }
          }
        });
    
    
        
        // BACK BUTTON CLICKED
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This listener is set outside the fetch callback, so back closes the screen even
                // when the user fetch fails or is still running.
                finish();
            }
        });
        
        
        // SHOW ADMOB INTERSTITIAL
        Configurations.showAdMobInterstitial(ctx);
        
    }
    
    
    
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // SHOW USER DETAILS
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    @SuppressLint("SetTextI18n")
    void showUserDetails() {
        
        // The current user is used here only to decide which state the follow button starts in.
        ParseUser currentUser = ParseUser.getCurrentUser();
        
        // FULLNAME
        fullnameTxt.setText(userObj.getString(Configurations.USER_FULLNAME));
        
        // AVATAR
        Configurations.getParseImage(userObj, Configurations.USER_AVATAR, avatarImg);
        
        
        // BIO
        if (userObj.get(Configurations.USER_BIO) != null) {
            // Any non-null bio is shown as stored, including an empty string; only a missing field
            // falls back to the placeholder text.
            bioTxt.setText(userObj.getString(Configurations.USER_BIO));
        } else {
            bioTxt.setText("This user hasn't a bio yet.");
        }
        
        
        // FOLLOW/UNFOLLOW BUTTON
        List followedBy = userObj.getList(Configurations.USER_FOLLOWED_BY);
        // The counts are list sizes; a followed-by list of 3 ids shows "Followers" and "3" on two
        // lines.
        followersButton.setText("Followers\n" + followedBy.size());
        
        // The button starts as Following with a gray background when the current user's id is
        // already in the list, and as Follow otherwise, matching the branch the click handler will
        // take.
        if (followedBy.contains(currentUser.getObjectId())) {
            followButton.setText("Following");
            followButton.setBackgroundResource(R.drawable.rounded_butt_gray);
        } else {
            followButton.setText("Follow");
            followButton.setBackgroundResource(R.drawable.rounded_butt);
        }
        
        // IS FOLLOWING
        List isFollowing = userObj.getList(Configurations.USER_IS_FOLLOWING);
        // Same two-line label pattern, counting the ids in the profile user's following list.
        followingButton.setText("Following\n" + isFollowing.size());
        
        // Logs both id lists, which is useful for checking follow state against the button labels.
        Log.i(Configurations.TAG, "FOLLOWED BY: " + followedBy + "\nIS FOLLOWING: " + isFollowing);
        
        // GET USER PLACES
        callQuery();
    }
    
    
    
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // QUERY PLACES
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    void callQuery() {
        // The HUD shown here is hidden by queryPlaces, either on the last page or on an error.
        Configurations.showHUD(ctx);
    
        // EMPTY VARIABLES
        skip = 0;
        // A new list replaces the old one, so places from an earlier load are not duplicated.
        placesArray = new ArrayList<>();
        
        queryPlaces();
    }
    
    
    /**
     * Fetches one page of the profile user's places and calls itself until a page comes back
     * short, adding each page to placesArray.
     */
    void queryPlaces() {
        
        ParseUser currentUser = ParseUser.getCurrentUser();

        List blocked = new ArrayList();
        // A one-element list holding the current user's id, used as the exclusion set for the
        // reported-by filter.
        blocked.add(currentUser.getObjectId());
        
        
        // GET USER PLACES NOT REPORTED BY THE CURRENT USER
        ParseQuery query = ParseQuery.getQuery(Configurations.PLACES_CLASS_NAME);
        // This excludes any place whose reported-by array contains the current user's id, so
        // places that user reported stay hidden from them only.
        query.whereNotContainedIn(Configurations.PLACES_REPORTED_BY, blocked);
        query.whereEqualTo(Configurations.PLACES_USER_POINTER, userObj);
        // Newest-first ordering by creation time keeps the skip-based pages in a consistent order
        // across the repeated queries.
        query.orderByDescending(Configurations.PLACES_CREATED_AT);
        // No limit is set, so each page uses Parse's default of 100 rows; the size check below
        // relies on that.
        query.setSkip(skip);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    
                    // IF NO PLACES FOUND (AN EMPTY PAGE AFTER FULL ONES STILL SHOWS THEM)
                    if (objects.size() == 0 && placesArray.size() == 0) {
                        Configurations.hideHUD();
                        // With no places at all, the list is hidden rather than left empty, and no
                        // adapter is attached.
                        placesListView.setVisibility(View.INVISIBLE);
                        
                    } else {
                        placesListView.setVisibility(View.VISIBLE);
                        
                        // PLACES FOUND => ADD TO ARRAYLIST
                        placesArray.addAll(objects);
    
                        
                        // IF 100 ITEMS WERE RETURNED => CALL ANOTHER QUERY TO FIND MORE, ELSE SHOW DATA IN LISTVIEW
                        if (objects.size() == 100) {
                            // With 230 places the pages come back as 100 (skip 0), 100 (skip 100)
                            // and 30 (skip 200), giving 230 items; with exactly 200, the third
                            // query returns 0 and the 200 already loaded are shown.
                            skip = skip + 100;
                            queryPlaces();
                        } else {
                            Configurations.hideHUD();
                            
                            // The adapter is built only once every page has arrived.
                            showDataInListView();
                        }
                    }
                } else {
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }
    
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // SHOW DATA IN LISTVIEW
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    void showDataInListView() {
    
    
        // A local class declared inside the method; it reads the activity's placesArray field on
        // each call rather than keeping its own copy.
        class ListAdapter extends BaseAdapter {
    
            private Context context;
    
            public ListAdapter(Context context) {
                super();
                this.context = context;
            }
    
            @SuppressLint({"SetTextI18n", "InflateParams"})
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as they are, so every view inside must be set again on
                // each call, as the code below does, or stale data from another place would show.
                View row = convertView;
    
                if (row == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.cell_place, null);
                }
    
                ImageView imageView = row.findViewById(R.id.cpPlaceImg);
                // Clipping to the outline trims the image and its shadow overlay to the shape of
                // the view's background.
                imageView.setClipToOutline(true);
        
                ImageView shadowImg = row.findViewById(R.id.cpShadow);
                shadowImg.setClipToOutline(true);
                
                
                TextView nameTxt = row.findViewById(R.id.cpNameTxt);
                nameTxt.setTypeface(Configurations.popBold);
        
                TextView visitedText = row.findViewById(R.id.cpVisitedTxt);
                visitedText.setTypeface(Configurations.popRegular);
        
                TextView descTxt = row.findViewById(R.id.cpDescriptionTxt);
                descTxt.setTypeface(Configurations.popRegular);
        
                TextView viewsLikesTxt = row.findViewById(R.id.cpFullnameViewsLikesTxt);
                viewsLikesTxt.setTypeface(Configurations.popRegular);
    
    
                // GET SINGLE PLACE DATA
                ParseObject place = placesArray.get(position);
    
    
                // PLACE IMAGE
                Configurations.getParseImage(place, Configurations.PLACES_IMAGE, imageView);
    
                
                // NAME
                nameTxt.setText(place.getString(Configurations.PLACES_NAME));
                
                
                // DATE, CITY, COUNTRY
                @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                // The place's creation time is shown as the visited date, formatted with a
                // three-letter month, two-digit day and four-digit year in the device's default
                // locale.
                Date date = place.getCreatedAt();
                String visitedDate = formatter.format(date);
    
                // Builds a line such as "Lyon, France • Visited on" followed by the date; a
                // missing city or country appears as the text "null".
                String cityCountry = place.getString(Configurations.PLACES_CITY) + ", " + place.getString(Configurations.PLACES_COUNTRY) + " • " + "Visited on " + visitedDate;
                visitedText.setText(cityCountry);
    
                
                // DESCRIPTION
                descTxt.setText(place.getString(Configurations.PLACES_DESCRIPTION));
    
    
                // VIEWS & LIKES
                int views = place.getInt(Configurations.PLACES_VIEWS);
                int likes = place.getInt(Configurations.PLACES_LIKES);
                
                // The three leading spaces are part of the displayed text; both counts pass
                // through Configurations.roundLargeNumber before display.
                String viewsLikes = "   " + Configurations.roundLargeNumber(views) + " Views ~ " + Configurations.roundLargeNumber(likes) + " Likes";
                viewsLikesTxt.setText(viewsLikes);
    
    
                return row;
            }
    
            @Override
            public int getCount() {
                // The row count follows the live placesArray field.
                return placesArray.size();
            }
    
            @Override
            public Object getItem(int position) {
                return placesArray.get(position);
            }
    
            @Override
            public long getItemId(int position) {
                // The position doubles as the row id; the click handler below uses the position,
                // not this id.
                return position;
            }
        }
        
        
        // SHOW LIST ADAPTER
        placesListView.setAdapter(new ListAdapter(ctx));
        
        
        // LISTVIEW ITEM CLICK LISTENER
        placesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A tapped row opens PlaceDetails and passes the place's object id under the objectID
            // key.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    
                // GET PLACE DETAILS
                ParseObject place = placesArray.get(position);
                
                // SHOW PLACE DETAILS
                Intent placeIntent = new Intent(ctx, PlaceDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("objectID", place.getObjectId());
                placeIntent.putExtras(bundle);
                startActivity(placeIntent);
            }
        });
    }
    

}
