/*
 * Shows a portrait list of users who follow, or are followed by, either the signed-in user or a
 * user whose ID arrives in the launching intent. onCreate reads the intent flags, fetches that
 * user, sets the title and calls callQuery, which resets the paging state and starts
 * queryFollowersFollowing. That method pages through Parse users 100 at a time, gathering them
 * into followArray, and after the last page builds the list adapter. Tapping a row opens the
 * signed-in user's account screen or another user's profile, and onStart reruns the query whenever
 * the shared Configurations.mustReload flag is set.
 */
package com.bradevex.app;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Follow extends AppCompatActivity {

    Context ctx = this;
    ListView followListView;
    Button backButton;
    TextView titleTxt;

    /**
     * Holds the viewed user's ID once its fetch succeeds; it is a list because whereContainedIn
     * matches against a collection.
     */
    List<String> userObjID = new ArrayList<>();
    ParseUser userObj;
    /**
     * Set from intent extras in onCreate: isFollowers picks which relation column is matched, and
     * isCurrentUser picks whether the signed-in user's ID or userObjID is matched.
     */
    boolean isCurrentUser = false;
    boolean isFollowers = false;

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is shared and static; clearing it before querying means one request to reload
        // triggers one query.
        if (Configurations.mustReload) {
            Configurations.mustReload = false;
            callQuery();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.follow);
        super.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();
        getWindow().setStatusBarColor(getResources().getColor(R.color.main_color));

        titleTxt = findViewById(R.id.fTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);

        followListView = findViewById(R.id.fFollowListView);

        backButton = findViewById(R.id.fBackButton);

        // getBoolean yields false when a key is absent, so a missing isFollowers shows the
        // Following list for that user.
        Bundle extras = getIntent().getExtras();
        isCurrentUser = extras.getBoolean("isCurrentUser");
        isFollowers = extras.getBoolean("isFollowers");
        String userID = extras.getString("userID");
        if (userID != null) {
            // The user ID is added to userObjID only when this blocking fetch succeeds; on failure
            // the error shows, the list stays empty and queries for another user match against no
            // IDs.
            userObj = (ParseUser) ParseObject.createWithoutData(Configurations.USER_CLASS_NAME, userID);
            try {
                userObj.fetchIfNeeded();
                userObjID.add(userObj.getObjectId());
            } catch (ParseException e) {
                e.printStackTrace();
                Configurations.simpleAlert(e.getMessage(), ctx);
            }
        }

        if (isFollowers) {
            titleTxt.setText("Followers");
        } else {
            titleTxt.setText("Following");
        }

        Log.i(Configurations.TAG, "USER OBJECT ID: " + userObjID);

        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
            }
        });

        callQuery();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Offset of the next page within the query results; it grows by 100 per full page.
     */
    int skip = 0;
    void callQuery(){
        Configurations.showHUD(ctx);
        // Resetting the offset and replacing the list makes a reload start again from the first
        // result instead of appending to the earlier list.
        skip = 0;
        followArray = new ArrayList<>();
        queryFollowersFollowing();
    }

    void queryFollowersFollowing(){
        ParseQuery<ParseUser> query = ParseQuery.getQuery(Configurations.USER_CLASS_NAME);
        ParseUser user = ParseUser.getCurrentUser();
        List<String> userID = new ArrayList<>();
        userID.add(user.getObjectId());

        // Followers of a user are the users whose USER_IS_FOLLOWING column contains that user's
        // ID, and the users they follow are those whose USER_FOLLOWED_BY column contains it.
        if (isFollowers) {
            if (isCurrentUser) {
                query.whereContainedIn(Configurations.USER_IS_FOLLOWING, userID);
            } else {
                query.whereContainedIn(Configurations.USER_IS_FOLLOWING, userObjID);
            }
        } else {
            if (isCurrentUser) {
                query.whereContainedIn(Configurations.USER_FOLLOWED_BY, userID);
            } else {
                query.whereContainedIn(Configurations.USER_FOLLOWED_BY, userObjID);
            }
        }

        query.setSkip(skip);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    Configurations.hideHUD();
                    followArray.addAll(objects);
                    // A full page of 100 means more results may follow
                    if (objects.size() == 100) {
                        // With 250 matches, calls at offsets 0 and 100 each return 100 rows and
                        // offset 200 returns 50, so the list shows 250 rows. With exactly 200, a
                        // third call returns 0 rows and ends the paging.
                        skip = skip + 100;
                        queryFollowersFollowing();
                    }else {
                        Configurations.hideHUD();
                        showDataInListView();
                    }
                } else {
                    // On failure the adapter is not rebuilt, so rows gathered from earlier pages
                    // are not shown.
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    List<ParseUser> followArray = new ArrayList<>();
    void showDataInListView() {
        // Declared locally so getView and getCount read the activity's followArray directly; the
        // list always draws the field's current contents.
        class ListAdapter extends BaseAdapter {
            private Context context;

            ListAdapter(Context context) {
                this.context = context;
            }

            @SuppressLint("InflateParams")
            @Override
            public View getView(int position, View cellView, ViewGroup parent) {
                // ListView passes back a recycled cell when it can; a new one is inflated only
                // when none is available, so every field must be set again below.
                if (cellView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    cellView = inflater.inflate(R.layout.cell_follow, null);
                }
                CircleImageView avatarImg = cellView.findViewById(R.id.cfAvatarImg);
                TextView fullnameTxt = cellView.findViewById(R.id.cfFullnameTxt);
                fullnameTxt.setTypeface(Configurations.popBold);
                TextView bioTxt = cellView.findViewById(R.id.cfBioTxt);
                bioTxt.setTypeface(Configurations.popRegular);

                ParseUser user = followArray.get(position);
                // The avatar is loaded into the cell by the Configurations helper using the user's
                // USER_AVATAR field.
                Configurations.getParseImage(user, Configurations.USER_AVATAR, avatarImg);
                fullnameTxt.setText(user.getString(Configurations.USER_FULLNAME));

                // The bio text is set only when the user has a bio; a recycled cell is cleared.
                if (user.get(Configurations.USER_BIO) != null) {
                    bioTxt.setText(user.getString(Configurations.USER_BIO));
                } else {
                    bioTxt.setText(null);
                }

                return cellView;
            }
            @Override
            public int getCount() {
                return followArray.size();
            }
            @Override
            public Object getItem(int position) {
                return followArray.get(position);
            }
            @Override
            public long getItemId(int position) {
                // The row position serves as the item ID, since the rows have no other stable key.
                return position;
            }
        }

        // A new adapter is attached each time a query finishes, replacing any list shown before.
        followListView.setAdapter(new ListAdapter(ctx));
        followListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ParseUser user = followArray.get(position);
                // When the tapped user is the signed-in user, the account screen opens with a back
                // button; anyone else opens the profile screen, keyed by their object ID.
                if (ParseUser.getCurrentUser().getObjectId().matches(user.getObjectId())) {
                    Intent accountIntent = new Intent(ctx, Account.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("showBackButton", true);
                    accountIntent.putExtras(bundle);
                    startActivity(accountIntent);
                } else {
                    Intent profileIntent = new Intent(ctx, UserProfile.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("userID", user.getObjectId());
                    profileIntent.putExtras(bundle);
                    startActivity(profileIntent);
                }
            }
        });
    }
}
