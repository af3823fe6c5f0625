/*
 * Shows a feed of places stored on a Parse server, with a horizontal strip of well-liked places
 * above it, a keyword search, a nearby/all/following filter menu, bottom tabs and ads. Every feed
 * reload goes through callQuery, which resets placesArray and skip; after a short delay
 * queryPlaces pages through results 100 at a time into that list, and showDataInListView then
 * binds an adapter that reads the same list. The identity of the placesArray object acts as a
 * generation marker: a callback that finds it replaced by a newer query drops its result.
 * currentLocation, searchTxt and isFromFollowing are read as filters only when the query is built,
 * so they must be set before the delayed query runs. onStart also registers the installation for
 * push messages when the current user has an object id.
 */
package com.bradevex.app;

import android.Manifest;
import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.ActionSheet;
import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.Interface.ActionSheetCallBack;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.iid.FirebaseInstanceId;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class Home extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, LocationListener {

    Context ctx = this;
    /**
     * Offset of the next page in queryPlaces. callQuery resets it to 0 and each full page of 100
     * adds 100.
     */
    int skip = 0;
    EditText searchEditText;
    ListView placesListView;
    Button postPlaceButton, menuButton;
    TextView topPlacesTxt, titleTxt;
    LocationManager locationManager;
    /**
     * Centre of the distance filter, where null means no distance filter. getCurrentLocation and
     * onLocationChanged set it and removeCurrentLocation clears it.
     */
    Location currentLocation;
    SwipeRefreshLayout refreshControl;
    /**
     * Places of the current feed, filled page by page and read by position by the adapter and the
     * item click listener. callQuery replaces the object instead of clearing it, so pending
     * callbacks still holding the old reference can tell they are stale.
     */
    List<ParseObject> placesArray = new ArrayList<>();
    /**
     * Result of the last top-places query, used only while building the tiles.
     */
    List<ParseObject> topPlacesArray = new ArrayList<>();
    HorizontalScrollView topPlacesScrollView;
    /**
     * Last submitted search text, where empty means no keyword filter. Only the search action sets
     * it and onRefresh clears it.
     */
    String searchTxt = "";
    /**
     * When true and the user has an object id, queryPlaces keeps only places whose followed-by
     * field contains the current user's id.
     */
    boolean isFromFollowing = false;

    @Override
    protected void onStart() {
        super.onStart();
        if (!checkPermissions()){
            checkPermissions();
        }


        //Register for push notifications
        if (ParseUser.getCurrentUser().getObjectId() != null) {
            final ParseInstallation inst = ParseInstallation.getCurrentInstallation();
            inst.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
            inst.put("userID", ParseUser.getCurrentUser().getObjectId());
            inst.put("username", ParseUser.getCurrentUser().getUsername());

            // The device token is sent only once the installation has saved.
            inst.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Log.i(Configurations.TAG, e.getMessage());
                        return;
                    }

                    String tokenFCM = FirebaseInstanceId.getInstance().getToken();
                    Map<String, Object> params = new HashMap<>(2);
                    params.put("installationId", inst.getObjectId());
                    params.put("deviceToken", tokenFCM);
                    // The cloud function gets the installation's object id, which exists only
                    // after the save above succeeded, together with the FCM token.
                    ParseCloud.callFunctionInBackground("setDeviceToken", params, new FunctionCallback<Boolean>() {
                        @Override
                        public void done(Boolean isSet, ParseException e) {
                            if (e == null) {
                                Log.i(Configurations.TAG, "REGISTERED FOR PUSH NOTIFICATIONS!");
                            } else {
                                Log.i(Configurations.TAG, e.getMessage());
                            }
                        }
                    });
                }
            });
        }

        //Refresh our content when returning to this activity
        if (Configurations.mustReload) {
            // The flag is cleared before reloading, so each time it is set causes exactly one
            // reload of both the feed and the top strip when this screen next starts.
            Configurations.mustReload = false;
            callQuery();
            setupTopPlacesScrollView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Assign our XML Design Elements Here
        Objects.requireNonNull(getSupportActionBar()).hide();
        getWindow().setStatusBarColor(getResources().getColor(R.color.main_color));
        searchEditText = findViewById(R.id.hSearchEditText);
        searchEditText.setTypeface(Configurations.popRegular);
        placesListView = findViewById(R.id.hPlacesListView);
        postPlaceButton = findViewById(R.id.hPostPlaceButton);
        topPlacesTxt = findViewById(R.id.hTopPlacesTxt);
        topPlacesTxt.setTypeface(Configurations.popBold);
        titleTxt = findViewById(R.id.hTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);
        menuButton = findViewById(R.id.hMenuButton);
        topPlacesScrollView = findViewById(R.id.hTopPlacesScrollView);
        refreshControl = findViewById(R.id.refreshControl);
        refreshControl.setOnRefreshListener(this);
        Button tab2 = findViewById(R.id.tab2);
        Button tab3 = findViewById(R.id.tab3);
        Button tab4 = findViewById(R.id.tab4);

        //Button actions
        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, NotificationsScreen.class));
            }
        });

        tab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account screen opened from a tab is told not to show a back button.
                Intent intent = new Intent(ctx, Account.class);
                Bundle b = new Bundle();
                b.putBoolean("showBackButton", false);
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        tab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, WebViewScreen.class));
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entries are added in the order the switch below relies on: index 0 nearby, 1
                // all, 2 following. The third entry exists only for a user with an object id, so
                // index 2 can only be chosen then.
                List<String> list = new ArrayList<>();
                String s = "Show Places within " + Configurations.MAXIMUM_DISTANCE_FOR_PLACES + " Miles";
                list.add(s);
                list.add("Show All Places");
                if (ParseUser.getCurrentUser().getObjectId() != null ) {
                    list.add("Show Places from Following");
                }
                new ActionSheet(ctx, list)
                        .setTitle("Select option")
                        .setCancelTitle("Cancel")
                        .setColorTitle(Color.BLACK)
                        .setColorTitleCancel(Color.BLACK)
                        .setColorData(Color.BLACK)
                        .create(new ActionSheetCallBack() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void data(@NotNull String data, int which) {
                                // isFromFollowing is set after getCurrentLocation or
                                // removeCurrentLocation may already have called callQuery. This
                                // still works because callQuery only posts queryPlaces 300 ms
                                // later on the same thread, so the flag is in place when the query
                                // is built. If location permission is missing, getCurrentLocation
                                // returns without querying, so the title changes but the feed
                                // stays as it was.
                                switch (which) {
                                    case 0:
                                        getCurrentLocation();
                                        isFromFollowing = false;
                                        titleTxt.setText("Nearby Places");
                                        break;
                                    case 1:
                                        removeCurrentLocation();
                                        isFromFollowing = false;
                                        titleTxt.setText("All Places");
                                        break;
                                    case 2:
                                        removeCurrentLocation();
                                        isFromFollowing = true;
                                        titleTxt.setText("Places from Following");
                                        break;
                                }
                            }
                        });
            }
        });

        //When searching for a Place
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed. Returning false for other actions leaves
                // them to default handling. matches("") is true only for an empty string, so text
                // made only of spaces still starts a search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!searchEditText.getText().toString().matches("")) {
                        searchTxt = searchEditText.getText().toString();
                        callQuery();
                        dismissKeyboard();
                    } else {
                        Configurations.simpleAlert("Please type something.", ctx);
                    }
                    return true;
                }
                return false;
            }
        });

        //Call our queries.
        callQuery();
        setupTopPlacesScrollView();

        //Show interstitial ads
        Configurations.showAdMobInterstitial(ctx);

        //When tapping the Post Button
        postPlaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Users without an object id are sent to Intro instead of the posting screen.
                if (ParseUser.getCurrentUser().getObjectId() == null) {
                    startActivity(new Intent(ctx, Intro.class));
                } else {
                    startActivity(new Intent(ctx, PostPlace.class));
                }
            }
        });


        //Show Google AdMob Ads
        MobileAds.initialize(this,getString(R.string.ADMOB_APP_ID));
        AdView adView = findViewById(R.id.admobBanner);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The listener only logs the load, failure and open events. The other callbacks do
        // nothing.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.i(Configurations.TAG, "BANNER LOADED");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.i(Configurations.TAG, "BANNER FAILED LOADING");
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                Log.i(Configurations.TAG, "BANNER OPENED");
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        });

    }

    //Get the current Location of the User.
    protected void getCurrentLocation() {
        // The criteria ask for a fine, low-power provider without altitude or bearing.
        // getBestProvider(criteria, true) considers only enabled providers, so null means no
        // provider is enabled.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(criteria, true);

        // Without fine or coarse permission, the method returns silently, with no alert and no
        // query.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (provider == null) {
            Configurations.simpleAlert("Failed to get your Location.\nGo into Settings and make sure Location Service is enabled", ctx);
            return;
        }

        // A cached fix is used at once. Otherwise updates are requested every 1000 ms with no
        // minimum distance, and onLocationChanged stops them after the first fix, which makes the
        // request one-shot.
        currentLocation = locationManager.getLastKnownLocation(provider);
        if (currentLocation != null) {
            callQuery();
        } else {
            locationManager.requestLocationUpdates(provider, 1000, 0, this);
        }
    }

    //Location listener methods
    @Override
    public void onLocationChanged(Location location) {
        // If permission has been revoked, the method returns before removeUpdates, so the request
        // stays registered until onDestroy removes it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Updates are removed before the query so that later fixes do not start further reloads.
        locationManager.removeUpdates(this);
        currentLocation = location;

        if (currentLocation != null) {
            callQuery();
        } else {
            Configurations.simpleAlert("Failed to get your Location.\nGo into Settings and make sure Location Service is enabled", ctx);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A location request still waiting for its first fix ends with the screen.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    void removeCurrentLocation() {
        // Dropping the location removes the distance filter. The reload still applies the current
        // search text and follow flag.
        currentLocation = null;
        callQuery();
    }

    //Setup our Horizontal Scroll View with top places
    void setupTopPlacesScrollView() {
        LinearLayout lay = findViewById(R.id.hTopPLacesLayout);
        lay.setOrientation(LinearLayout.HORIZONTAL);
        // The old tiles are removed at once, before the new query returns, so the strip is empty
        // while it loads.
        lay.removeAllViews();

        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.PLACES_CLASS_NAME);
        // Top places are those with at least 10 likes, at most 10 results, with no sort order set.
        // For a user with an object id, places whose reported-by value includes that id are left
        // out.
        query.whereGreaterThanOrEqualTo(Configurations.PLACES_LIKES, 10);
        if (ParseUser.getCurrentUser().getObjectId() != null) {
            ParseUser currUser = ParseUser.getCurrentUser();
            List<String> userIds = new ArrayList<>();
            userIds.add(currUser.getObjectId());
            query.whereNotContainedIn(Configurations.PLACES_REPORTED_BY, userIds);
        }
        query.setLimit(10);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> placesObjects, ParseException e) {
                if (e == null) {
                    topPlacesArray = placesObjects;
                    if (topPlacesArray.size() != 0) {
                        topPlacesTxt.setVisibility(View.VISIBLE);
                        topPlacesScrollView.setVisibility(View.VISIBLE);
                        for (int i = 0; i < topPlacesArray.size(); i++) {
                            final ParseObject pObj = topPlacesArray.get(i);
                            // dp values are converted to pixels for the current screen. For
                            // example, at density 3.0 a tile is 330 by 342 px and a label is 60 px
                            // high. The margins below are raw pixels.
                            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
                            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 114, getResources().getDisplayMetrics());
                            int lblHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                            RelativeLayout objLay = new RelativeLayout(ctx);
                            RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(width, height);
                            layParams.setMargins(10, 0, 10, 0);
                            objLay.setLayoutParams(layParams);
                            objLay.setClipToOutline(true);
                            objLay.setBackgroundResource(R.drawable.rounded_image);

                            final ImageView placeImg = new ImageView(ctx);
                            RelativeLayout.LayoutParams layParams2 = new RelativeLayout.LayoutParams(width, height);
                            placeImg.setLayoutParams(layParams2);
                            Configurations.getParseImage(pObj, Configurations.PLACES_IMAGE, placeImg);
                            placeImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            objLay.addView(placeImg);

                            // Tapping a tile opens the place details with its object id, the same
                            // as a row tap in the feed.
                            placeImg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(ctx, PlaceDetails.class);
                                    Bundle b = new Bundle();
                                    b.putString("objectID", pObj.getObjectId());
                                    intent.putExtras(b);
                                    startActivity(intent);
                                }
                            });

                            TextView lbl1 = new TextView(ctx);
                            RelativeLayout.LayoutParams lblParams = new RelativeLayout.LayoutParams(width, lblHeight);
                            // Both labels align to the tile bottom. lbl1 has a bottom margin of
                            // one label height, so the name sits just above the city line.
                            lblParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            lblParams.setMargins(5, 0, 5, lblHeight);
                            lbl1.setLayoutParams(lblParams);
                            lbl1.setTextColor(Color.WHITE);
                            lbl1.setMaxLines(1);
                            lbl1.setTypeface(Configurations.popBold);
                            lbl1.setTextSize(10);
                            lbl1.setText(pObj.getString(Configurations.PLACES_NAME));

                            objLay.addView(lbl1);

                            TextView lbl2 = new TextView(ctx);
                            RelativeLayout.LayoutParams lbl2Params = new RelativeLayout.LayoutParams(width, lblHeight);
                            lbl2Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            lbl2Params.setMargins(5, 0, 5, 0);
                            lbl2.setLayoutParams(lbl2Params);
                            lbl2.setMaxLines(1);
                            lbl2.setTextColor(Color.WHITE);
                            lbl2.setTextSize(10);
                            lbl2.setTypeface(Configurations.popRegular);
                            lbl2.setText(pObj.getString(Configurations.PLACES_CITY));
                            objLay.addView(lbl2);


                            lay.addView(objLay);
                        }
                    } else {
                        topPlacesTxt.setVisibility(View.GONE);
                        topPlacesScrollView.setVisibility(View.GONE);
                    }
                } else {
                    // On failure, the HUD that callQuery may have shown is hidden as well, and the
                    // server message is shown.
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    //Start our main query
    void callQuery() {
        // The HUD stays visible until queryPlaces ends, either on an error, on an empty first
        // page, or once the last page is shown.
        Configurations.showHUD(ctx);
        // skip goes back to 0 and a fresh list is created, so every call starts paging from the
        // newest place.
        skip = 0;
        dismissKeyboard();
        placesArray = new ArrayList<>();
        // The list lets go of its adapter, which reads placesArray, until the new list is built.
        placesListView.setAdapter(null);
        // The new list is captured so the delayed runnable can check whether it is still current.
        final List<ParseObject> list = placesArray;


        final Handler handler = new Handler();
        // The query runs 300 ms after the HUD is shown, unless a newer query has replaced the list
        // meanwhile. Every path through queryPlaces ends by hiding the HUD.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (list == placesArray) {
                    queryPlaces();
                }
            }
        }, 300);

    }

    //Get our Places
    void queryPlaces() {

        // All the constraints below are combined, so a place must meet every active filter.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.PLACES_CLASS_NAME);

        if (ParseUser.getCurrentUser().getObjectId() != null) {
            ParseUser currUser = ParseUser.getCurrentUser();
            List<String> userIds = new ArrayList<>();
            userIds.add(currUser.getObjectId());
            // Places whose reported-by value includes the current user's id are excluded, as in
            // the top strip.
            query.whereNotContainedIn(Configurations.PLACES_REPORTED_BY, userIds);

            // The follow filter uses the same one-element id list. Without an object id the flag
            // is ignored and all places show.
            if (isFromFollowing){
                query.whereContainedIn(Configurations.PLACES_FOLLOWED_BY, userIds);
            }
        }


        if (currentLocation != null) {
            ParseGeoPoint geoPoint = new ParseGeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
            // The radius is in miles, taken from Configurations.MAXIMUM_DISTANCE_FOR_PLACES,
            // around the last fix.
            query.whereWithinMiles(Configurations.PLACES_LOCATION, geoPoint, Configurations.MAXIMUM_DISTANCE_FOR_PLACES);
        }

        if (!searchTxt.matches("")) {
            // The search text is lowercased and split on single spaces. For example, "Beach Bar"
            // becomes beach and bar. Consecutive spaces produce empty words. A place matches when
            // its keywords field holds any of these words.
            String[] separated = searchTxt.toLowerCase().split(" ");
            List<String> stringArray = new ArrayList<>(Arrays.asList(separated));
            query.whereContainedIn(Configurations.PLACES_KEYWORDS, stringArray);
        }

        // Newest first, with skip selecting the page, so the pages stay in order as long as no
        // place is added during paging.
        query.orderByDescending(Configurations.PLACES_CREATED_AT);
        query.setSkip(skip);
        // A page that arrives after a newer query has replaced the list is dropped.
        final List<ParseObject> list = placesArray;
        query.findInBackground(new FindCallback<ParseObject>() {
            @SuppressLint("SetTextI18n")
            public void done(final List<ParseObject> placesObjects, ParseException e) {
                if (list != placesArray) {
                    return;
                }
                if (e == null) {
                    // An empty first page hides the list without rebuilding the adapter. An empty
                    // page after full ones still shows what was already fetched.
                    if (placesObjects.size() == 0 && placesArray.size() == 0) {
                        Configurations.hideHUD();
                        placesListView.setVisibility(View.INVISIBLE);
                    } else {
                        placesListView.setVisibility(View.VISIBLE);
                        placesArray.addAll(placesObjects);
                        // No limit is set, so Parse's default page size of 100 applies, and a full
                        // page means more may follow. For example, 230 places load as pages of
                        // 100, 100 and 30 at skip 0, 100 and 200, and the list is shown after the
                        // third page. With exactly 200, the third page is empty while placesArray
                        // is not, so the 200 are shown.
                        if (placesObjects.size() == 100) {
                            //Find more Places
                            skip += 100;
                            // The next page is appended to the same placesArray object, so the
                            // staleness check still passes for it.
                            queryPlaces();
                        } else {
                            //Show our data
                            Configurations.hideHUD();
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

    //Construct our List View
    void showDataInListView() {

        // Our ListView Adapter
        class ListAdapter extends BaseAdapter {
            /**
             * The context is used only to get the layout inflater.
             */
            private Context context;

            //constructor
            ListAdapter(Context context) {
                this.context = context;

            }

            @NotNull
            @SuppressLint("InflateParams")
            @Override
            public View getView(int position, View convertView, @NotNull ViewGroup parent) {


                // Recycled rows are reused and only new rows are inflated, so every view below
                // must be reset for the new position.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.cell_place, null);
                }

                final ImageView placeImg = convertView.findViewById(R.id.cpPlaceImg);
                placeImg.setClipToOutline(true);
                ImageView shadowImg = convertView.findViewById(R.id.cpShadow);
                shadowImg.setClipToOutline(true);

                final TextView nameTxt = convertView.findViewById(R.id.cpNameTxt);
                nameTxt.setTypeface(Configurations.popBold);

                final TextView visitedTxt = convertView.findViewById(R.id.cpVisitedTxt);
                visitedTxt.setTypeface(Configurations.popRegular);

                final TextView descriptionTxt = convertView.findViewById(R.id.cpDescriptionTxt);
                descriptionTxt.setTypeface(Configurations.popRegular);

                final TextView fullnameViewsLikesTxt = convertView.findViewById(R.id.cpFullnameViewsLikesTxt);
                fullnameViewsLikesTxt.setTypeface(Configurations.popRegular);

                // The adapter reads placesArray directly, so the position indexes the list as it
                // is now.
                final ParseObject pObj = placesArray.get(position);
                final View row = convertView;
                // The tag marks which place the row currently shows. The fetch callback compares
                // against it because a recycled row may show another place by the time the author
                // arrives.
                row.setTag(pObj);

                // requireNonNull throws if the place has no user pointer. Row text is only filled
                // after the author fetch succeeds, and only while the row still shows this place,
                // so a failed fetch leaves the row blank or showing the previous place.
                ParseUser user = pObj.getParseUser(Configurations.PLACES_USER_POINTER);
                Objects.requireNonNull(user).fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void done(ParseUser object, ParseException e) {
                        if (row.getTag() != pObj) {
                            return;
                        }
                        if (e == null) {
                            // The image, name and all text are set only after the author fetch,
                            // even those that come from the place itself.
                            Configurations.getParseImage(pObj, Configurations.PLACES_IMAGE, placeImg);
                            nameTxt.setText(pObj.getString(Configurations.PLACES_NAME));
                            Date createdAt = pObj.getCreatedAt();
                            // The date is shown as an abbreviated month, a two-digit day and a
                            // four-digit year, in the device locale.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                            String str = simpleDateFormat.format(createdAt);

                            visitedTxt.setText(pObj.getString(Configurations.PLACES_CITY) + ", " + pObj.getString(Configurations.PLACES_COUNTRY) + " • Visited on " + str);
                            descriptionTxt.setText(pObj.getString(Configurations.PLACES_DESCRIPTION));

                            int views = pObj.getInt(Configurations.PLACES_VIEWS);
                            int likes = pObj.getInt(Configurations.PLACES_LIKES);

                            // The line joins the author's full name with the view and like counts,
                            // each passed through Configurations.roundLargeNumber.
                            fullnameViewsLikesTxt.setText("   " + object.getString(Configurations.USER_FULLNAME) + " • " + Configurations.roundLargeNumber(views) + " Views ~ " + Configurations.roundLargeNumber(likes) + " Likes");

                        } else {
                            // Each row whose author fetch fails shows its own alert, so several
                            // failing rows give several alerts.
                            Configurations.simpleAlert(e.getMessage(), ctx);
                        }
                    }
                });

                return convertView;
            }

            /**
             * The count reads the live list, so it changes if placesArray grows after the adapter
             * is set.
             */
            @Override
            public int getCount() {
                //return how many rows to show
                return placesArray.size();
            }

            @Override
            public Object getItem(int i) {
                //return the current item , i tells us which item in the array
                return placesArray.get(i);
            }

            /**
             * The position doubles as the id. No stable id is provided.
             */
            @Override
            public long getItemId(int i) {
                //the id of the current item, i tells us which item in the array
                return i;
            }
        }

        ListAdapter adapter = new ListAdapter(ctx);
        // A new adapter and click listener are set on every call. This replaces the null adapter
        // set by callQuery.
        placesListView.setAdapter(adapter);

        placesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                // The tapped position indexes placesArray, and its object id is passed to the
                // details screen.
                final ParseObject currentObj = placesArray.get(position);
                Intent intent = new Intent(ctx, PlaceDetails.class);
                Bundle b = new Bundle();
                b.putString("objectID", currentObj.getObjectId());
                intent.putExtras(b);
                startActivity(intent);
            }

        });

    }

    //Refresh our main query
    @Override
    public void onRefresh() {

        // The pull gesture clears the search but keeps the location and follow filters.
        searchTxt = "";
        searchEditText.setText("");

        callQuery();
        setupTopPlacesScrollView();

        // The spinner is stopped at once, and the HUD from callQuery shows progress instead.
        if (refreshControl.isRefreshing()) {
            refreshControl.setRefreshing(false);
        }


    }

    //Dismiss the keyboard
    void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the search field's window token, which works wherever focus is in this window.
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    //Check our needed Permissions
    private boolean checkPermissions() {
        // Returns true only when every entry in Configurations.permissions is granted. Otherwise
        // it requests just the missing ones under MULTIPLE_PERMISSIONS and returns false, and the
        // answer comes back in onRequestPermissionsResult.
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : Configurations.permissions) {
            result = ContextCompat.checkSelfPermission(ctx, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), Configurations.MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
        switch (requestCode) {
            case Configurations.MULTIPLE_PERMISSIONS: {
                // Only the first result is checked, so the log line reflects only the first
                // requested permission. Nothing else reacts to the answer.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(Configurations.TAG, "ALL PERMISSIONS GRANTED!");
                }
            }
            break;
        }
    }
}
