/*
 * Shows one place record from a Parse backend, picked by the objectID extra, with its owner,
 * photos, map and like, comment, share and report actions. onCreate binds the views, makes an
 * id-only place object and fetches it; only on success does showPlaceDetails fetch the owner, fill
 * the texts and images, count the view, start the map and wire the action buttons, then
 * queryPlacePictures fills the three-column grid through GridAdapter. The fetched place object and
 * the picture list are shared by every callback. The details panel and the full-size image preview
 * are shown and hidden by moving their top margin, not by changing visibility.
 */
package com.bradevex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class PlaceDetails extends AppCompatActivity {

    Button backButton, readMoreButton, closeDetailsButton, dismissPreviewButton, openInMapsButton, commentButton, likeButton, shareButton, reportButton;
    ImageView placeImg, previewImg;
    /**
     * The place on screen. It starts as an id-only reference, is filled by the fetch in onCreate,
     * and likes, views and reports are changed on this same object and saved from it.
     */
    ParseObject pObj;
    /**
     * The activity itself, kept so anonymous listeners and callbacks can pass it wherever a
     * Context is needed.
     */
    Context ctx = this;
    CircleImageView avatarImg;
    TextView placeNameTxt, fullnameTxt, viewsLikesTxt, byVisitedTxt, cityCountryTxt, likesTxt, descriptionTxt, commentsTxt;
    ScrollView detailsScrollView;
    RelativeLayout imagePreviewLayout;
    /**
     * Starts empty, so GridAdapter reports zero cells until queryPlacePictures replaces it with a
     * non-empty result list.
     */
    List<ParseObject> picturesArray = new ArrayList<>();
    GridView picturesGridView;
    /**
     * Set from the place's geo point in showPlaceDetails before getMapAsync is called, so the map
     * callback always finds it filled.
     */
    LatLng coords;
    MapView mapView;
    /**
     * Assigned only inside the map-ready callback and null before it.
     */
    GoogleMap gMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.place_details);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requireNonNull throws at once if the theme gives no action bar, rather than failing on
        // hide.
        Objects.requireNonNull(getSupportActionBar()).hide();
        getWindow().setStatusBarColor(getResources().getColor(R.color.main_color));

        placeImg = findViewById(R.id.pdPlaceImg);
        avatarImg = findViewById(R.id.pdAvatarImg);
        backButton = findViewById(R.id.pdBackButton);
        readMoreButton = findViewById(R.id.pdReadMoreButton);
        readMoreButton.setTypeface(Configurations.popBold);
        placeNameTxt = findViewById(R.id.pdPlaceNameTxt);
        placeNameTxt.setTypeface(Configurations.popBold);
        fullnameTxt = findViewById(R.id.pdFullnameTxt);
        fullnameTxt.setTypeface(Configurations.popBold);
        viewsLikesTxt = findViewById(R.id.pdViewsLikesTxt);
        viewsLikesTxt.setTypeface(Configurations.popRegular);

        detailsScrollView = findViewById(R.id.pdDetailsScrollView);
        closeDetailsButton = findViewById(R.id.pdCloseButton);
        cityCountryTxt = findViewById(R.id.pdCityCountryTxt);
        cityCountryTxt.setTypeface(Configurations.popMedium);
        byVisitedTxt = findViewById(R.id.pdByVisitedTxt);
        byVisitedTxt.setTypeface(Configurations.popRegular);
        likeButton = findViewById(R.id.pdLikeButton);
        shareButton = findViewById(R.id.pdShareButton);
        reportButton = findViewById(R.id.pdReportButton);
        likesTxt = findViewById(R.id.pdLikesTxt);
        likesTxt.setTypeface(Configurations.popRegular);
        descriptionTxt = findViewById(R.id.pdDescriptionTxt);
        descriptionTxt.setTypeface(Configurations.popRegular);
        openInMapsButton = findViewById(R.id.pdOpenInMapsButton);
        openInMapsButton.setTypeface(Configurations.popBold);
        picturesGridView = findViewById(R.id.pdPicturesGridView);
        imagePreviewLayout = findViewById(R.id.pdImagePreviewView);
        previewImg = findViewById(R.id.pdPreviewImg);
        dismissPreviewButton = findViewById(R.id.pdDismissPreviewButton);
        commentsTxt = findViewById(R.id.pdCommentsTxt);
        commentsTxt.setTypeface(Configurations.popRegular);
        commentButton = findViewById(R.id.pdCommentButton);

        mapView = findViewById(R.id.pdMapView);
        // The maps library is initialised before the MapView is used, and the MapView must get
        // onCreate with the saved state here; onResume, onPause and onDestroy below forward the
        // remaining lifecycle calls.
        MapsInitializer.initialize(ctx);
        mapView.onCreate(savedInstanceState);
        mapView.setClipToOutline(true);

        Bundle extras = getIntent().getExtras();
        // The caller must put the place's objectId under the objectID key.
        String objectID = extras.getString("objectID");

        // Only the class name and id are set here; no field can be read until the fetch below
        // completes.
        pObj = ParseObject.createWithoutData(Configurations.PLACES_CLASS_NAME, objectID);

        // The place's fields load in the background. Until then, or if the load fails, none of the
        // listeners in this block are set, so only the back button works.
        pObj.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
          @Override
          public void done(ParseObject object, ParseException e) {
            if (e == null) {

            // Starts the owner fetch. The remaining place UI and the like, comment, share and
            // report listeners are set inside that fetch's callback.
            showPlaceDetails();

            // open details
            readMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Converts dp to pixels by multiplying by the screen density, e.g. 84 dp is
                    // 252 px at density 3.0. That top margin slides the details panel up so its
                    // top edge sits 84 dp from the top of the layout.
                    int pixelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 84, getResources().getDisplayMetrics());

                    // Copies the current params so width and height stay as they are and only the
                    // top margin changes.
                    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(detailsScrollView.getLayoutParams());
                    lp1.setMargins(0, pixelHeight, 0, 0);
                    detailsScrollView.setLayoutParams(lp1);
                }
            });

            // close details
            closeDetailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 10000 dp (30000 px at density 3.0) pushes the panel far below any screen,
                    // which hides it while it stays visible in the view tree.
                    int pixelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10000, getResources().getDisplayMetrics());

                    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(detailsScrollView.getLayoutParams());
                    lp1.setMargins(0, pixelHeight, 0, 0);
                    detailsScrollView.setLayoutParams(lp1);
                }
            });

            // open in Maps
            openInMapsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ParseGeoPoint geoPoint = pObj.getParseGeoPoint(Configurations.PLACES_LOCATION);
                    // Puts the point in the geo URI both as the centre and as a labelled query, so
                    // a maps app drops a pin named after the place; for 41.9, 12.5 and name Forum
                    // the URI is geo:41.9,12.5?q=41.9,12.5(Forum).
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + geoPoint.getLatitude() + "," + geoPoint.getLongitude() +
                            "?q=" + geoPoint.getLatitude() + "," + geoPoint.getLongitude() + "(" + pObj.getString(Configurations.PLACES_NAME) + ")"));
                    startActivity(mapIntent);
                }
            });

            // close image preview
            dismissPreviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same off-screen margin as the details panel, applied to the image preview to
                    // hide it.
                    int pixelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10000, getResources().getDisplayMetrics());
                    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(imagePreviewLayout.getLayoutParams());
                    lp1.setMargins(0, pixelHeight, 0, 0);
                    imagePreviewLayout.setLayoutParams(lp1);
                }
            });

            // open user's profile
            avatarImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fetches the place's owner, then routes the tap to the user's own Account
                    // screen, to the owner's UserProfile, or to Intro when no one is logged in.
                    Objects.requireNonNull(pObj.getParseUser(Configurations.PLACES_USER_POINTER)).fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                        @Override
                        public void done(ParseUser object, ParseException e) {
                            if (e == null){
                                // A current user without an objectId is treated as not logged in.
                                if (ParseUser.getCurrentUser().getObjectId() != null){
                                    // Equal ids mean the place belongs to the viewer, so their own
                                    // account screen opens instead of a public profile.
                                    if (ParseUser.getCurrentUser().getObjectId().matches(object.getObjectId())){
                                        // open account
                                        Intent goAccount = new Intent(ctx, Account.class);
                                        Bundle extras = new Bundle();
                                        // Account is opened on top of this screen here, so it is
                                        // asked to show a back button.
                                        extras.putBoolean("showBackButton", true);
                                        goAccount.putExtras(extras);
                                        startActivity(goAccount);
                                    } else {
                                        // open user profile
                                        Intent goProfile = new Intent(ctx, UserProfile.class);
                                        Bundle extras = new Bundle();
                                        // UserProfile reads the owner's id from the userID key.
                                        extras.putString("userID", object.getObjectId());
                                        goProfile.putExtras(extras);
                                        startActivity(goProfile);
                                    }
                                } else {
                                    // show intro activity
                                    startActivity(new Intent(ctx, Intro.class));
                                }
                            } else {
                                Configurations.simpleAlert(e.getMessage(), ctx);
                            }
                        }
                    });
                }
            });

            } else {
                // The place could not be loaded; only the error message is shown and the screen
                // stays empty.
                Configurations.simpleAlert(e.getMessage(), ctx);
            }
          }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @SuppressLint("SetTextI18n")
    void showPlaceDetails(){

        Objects.requireNonNull(pObj.getParseUser(Configurations.PLACES_USER_POINTER)).fetchIfNeededInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser uObj, ParseException e) {
                if (e == null){
                    // get the images
                    Configurations.getParseImage(pObj, Configurations.PLACES_IMAGE, placeImg);
                    Configurations.getParseImage(uObj, Configurations.USER_AVATAR, avatarImg);
                    String placeName = pObj.getString(Configurations.PLACES_NAME);
                    placeNameTxt.setText(placeName);
                    fullnameTxt.setText(uObj.getString(Configurations.USER_FULLNAME));

                    // The record's creation time is used as the visit date, formatted as
                    // abbreviated month, two-digit day and four-digit year in the device locale.
                    Date vDate = pObj.getCreatedAt();
                    @SuppressLint("SimpleDateFormat") String date = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(vDate);
                    int views = pObj.getInt(Configurations.PLACES_VIEWS);
                    int likes = pObj.getInt(Configurations.PLACES_LIKES);
                    // Views and likes are read before the view increment below, so the text does
                    // not count the current visit.
                    viewsLikesTxt.setText(Configurations.roundLargeNumber(views) + " Views ~ " + Configurations.roundLargeNumber(likes) + " Likes | Visited on " + date);
                    likesTxt.setText(Configurations.roundLargeNumber(likes));

                    // change the like button's background
                    List<String> likedBy = pObj.getList(Configurations.PLACES_LIKED_BY);

                    // With no logged-in user the button keeps its layout background.
                    if (ParseUser.getCurrentUser().getObjectId() != null){
                        if (likedBy.contains(ParseUser.getCurrentUser().getObjectId())){
                            // you already liked this place
                            likeButton.setBackgroundResource(R.drawable.liked_butt);
                        } else {
                            // place was never liked by you
                            likeButton.setBackgroundResource(R.drawable.like_butt);
                        }
                    }

                    int commentsCount = pObj.getInt(Configurations.PLACES_COMMENTS);
                    commentsTxt.setText(Configurations.roundLargeNumber(commentsCount));

                    cityCountryTxt.setText(pObj.getString(Configurations.PLACES_CITY) + ", " + pObj.getString(Configurations.PLACES_COUNTRY));
                    byVisitedTxt.setText("By " + uObj.getString(Configurations.USER_FULLNAME) + " •\u00A0Visited on " +
                            date);
                    String description = pObj.getString(Configurations.PLACES_DESCRIPTION);
                    descriptionTxt.setText(description);

                    // increment the views count
                    pObj.increment(Configurations.PLACES_VIEWS, 1);
                    // increment changes the local value at once and is sent as an atomic increment
                    // when saved, so viewers who open the place at the same time each add one.
                    // Every successful opening of this screen counts a view, including the
                    // owner's.
                    pObj.saveInBackground();

                    // get the coords
                    ParseGeoPoint geoPoint = pObj.getParseGeoPoint(Configurations.PLACES_LOCATION);
                    // Stored in a field because the map callback runs later and reads it from
                    // there.
                    coords = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());

                    // locate Place on the map
                    OnMapReadyCallback callback = new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            gMap = googleMap;
                            Log.i(Configurations.TAG, "COORDS ON MAP READY: " + coords);
                            // setMyLocationEnabled requires a location permission. The place is
                            // shown with or without one.
                            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                    || ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                                // The map's own location layer is switched off only after a
                                // location permission check passes, as the call requires.
                                gMap.setMyLocationEnabled(false);
                            }
                            // show the Place on the map
                            gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            // Centres on the place at once, then animates to zoom level 14.
                            gMap.moveCamera(CameraUpdateFactory.newLatLng(coords));
                            gMap.animateCamera(CameraUpdateFactory.zoomTo(14));
                            // Pinch zoom is disabled so the small map keeps that zoom level.
                            gMap.getUiSettings().setZoomGesturesEnabled(false);
                            gMap.addMarker(new MarkerOptions().position(coords).title(pObj.getString(Configurations.PLACES_NAME)));
                        }
                    };

                    // The callback may run after this method returns; it reads coords and pObj
                    // from fields, not from locals.
                    mapView.getMapAsync(callback);

                    // Starts the pictures query; the grid fills only when the query returns.
                    queryPlacePictures();
                    detailsScrollView.smoothScrollTo(0, 0);

                    likeButton.setOnClickListener(new View.OnClickListener() {
                        @SuppressLint("SetTextI18n")
                        @Override
                        public void onClick(View view) {
                            // Logged-out users are sent to Intro instead of liking.
                            if (ParseUser.getCurrentUser().getObjectId() == null){
                                // show intro activity
                                startActivity(new Intent(ctx, Intro.class));
                            } else {
                                ParseUser user = ParseUser.getCurrentUser();
                                List<String> likedBy = pObj.getList(Configurations.PLACES_LIKED_BY);

                                // Toggles the user's like: with likes at 7 and the id absent, the
                                // id is added, likes becomes 8 locally and the label shows 8
                                // before the save completes; a second tap removes the id and
                                // brings it back to 7.
                                if (likedBy.contains(user.getObjectId())){
                                    // already liked, remove it
                                    likedBy.remove(user.getObjectId());
                                    // The changed list is put back on the object so the save
                                    // includes it.
                                    pObj.put(Configurations.PLACES_LIKED_BY, likedBy);
                                    pObj.increment(Configurations.PLACES_LIKES, -1);
                                    pObj.saveInBackground();
                                    likeButton.setBackgroundResource(R.drawable.like_butt);
                                } else {
                                    // like it
                                    likedBy.add(user.getObjectId());
                                    pObj.put(Configurations.PLACES_LIKED_BY, likedBy);
                                    pObj.increment(Configurations.PLACES_LIKES, 1);
                                    pObj.saveInBackground();
                                    likeButton.setBackgroundResource(R.drawable.liked_butt);

                                    String message = user.getString(Configurations.USER_FULLNAME) + " liked your Place: '" +
                                            pObj.getString(Configurations.PLACES_NAME) + "'";
                                    // Only a new like sends a push message; removing a like sends
                                    // none.
                                    Configurations.sendPushNotification(pObj, Configurations.PLACES_USER_POINTER, message, ctx);
                                }

                                // Read after the increment, so it already holds the new local
                                // count.
                                int newLikesCount = pObj.getInt(Configurations.PLACES_LIKES);
                                likesTxt.setText(Configurations.roundLargeNumber(newLikesCount));
                            }
                        }
                    });

                    commentButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // open Comments
                            Intent goComments = new Intent(ctx, Comments.class);
                            Bundle extras = new Bundle();
                            // Comments reads the place id from the objectID key.
                            extras.putString("objectID", pObj.getObjectId());
                            goComments.putExtras(extras);
                            startActivity(goComments);
                        }
                    });

                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // share Place's image
                            if (!checkPermissions()){
                                checkPermissions();
                            } else {
                                // Shares the bitmap that placeImg currently shows, turned into a
                                // content Uri by getImageUri, together with a text line naming the
                                // app.
                                Drawable drawable = placeImg.getDrawable();
                                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                                Uri imgUri=Configurations.getImageUri(bitmap, ctx);
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("image/jpeg");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, "Sharing this cool place, found on #" + getString(R.string.app_name));
                                // A chooser lets the user pick the target app each time.
                                startActivity(Intent.createChooser(shareIntent, "Share on..."));
                            }
                        }
                    });

                    reportButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only logged-in users can report; others are sent to Intro.
                            if (ParseUser.getCurrentUser().getObjectId() != null){
                                // user is logged in
                                ParseUser user = ParseUser.getCurrentUser();
                                new AlertDialog.Builder(ctx)
                                        .setMessage("Are you sure you want to report this Place to the Admin?")
                                        .setTitle(R.string.app_name)
                                        .setPositiveButton("Report Place", new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {

                                                // The ids of users who reported this place.
                                                List<String> reportedBy = pObj.getList(Configurations.PLACES_REPORTED_BY);

                                                // A confirmed report adds the user's id once.
                                                if (!reportedBy.contains(user.getObjectId())) reportedBy.add(user.getObjectId());
                                                pObj.put(Configurations.PLACES_REPORTED_BY, reportedBy);
                                                // The thank-you dialog is shown right away, without
                                                // waiting for the save to finish.
                                                pObj.saveInBackground();

                                                // thank the user, then close
                                                new AlertDialog.Builder(ctx)
                                                        .setMessage("Thanks for reporting this Place, we'll take action for it within 24h.")
                                                        .setTitle(R.string.app_name)
                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            public void onClick(final DialogInterface dialog, int id) {
                                                                // Sets the shared reload flag before this screen
                                                                // closes.
                                                                Configurations.mustReload = true;
                                                                finish();
                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .setIcon(R.drawable.logo)
                                                        .create()
                                                        .show();
                                            }
                                        })
                                        .setNegativeButton("Cancel", null)
                                        .setCancelable(false)
                                        .setIcon(R.drawable.logo)
                                        .create()
                                        .show();
                            } else {
                                // show intro activity
                                startActivity(new Intent(ctx, Intro.class));
                            }
                        }
                    });

                } else {
                    // The owner could not be loaded, so none of the details or action listeners
                    // are set.
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });

    }

    /**
     * Finds the Pictures records whose place pointer is this place. A non-empty result replaces
     * picturesArray and shows the grid; an empty one hides the grid and leaves the list unchanged.
     */
    void queryPlacePictures(){
        ParseQuery qPictures = ParseQuery.getQuery(Configurations.PICTURES_CLASS_NAME);
        qPictures.whereEqualTo(Configurations.PICTURES_PLACE_POINTER, pObj);
        qPictures.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null){
                    if (objects.size() != 0){
                        picturesArray = objects;
                        picturesGridView.setVisibility(View.VISIBLE);
                        showDataInGridView();
                    } else {
                        picturesGridView.setVisibility(View.GONE);
                    }
                } else {
                    // Hides the progress indicator before showing the query error.
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    /**
     * Attaches a new adapter over picturesArray in three columns and wires each cell tap to the
     * full-size preview.
     */
    void showDataInGridView(){
        picturesGridView.setAdapter(new GridAdapter(ctx));
        picturesGridView.setNumColumns(3);

        picturesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 0 dp is 0 px, so the preview moves back to the top of the layout and comes into
                // view.
                int pixelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(imagePreviewLayout.getLayoutParams());
                lp1.setMargins(0, pixelHeight, 0, 0);
                imagePreviewLayout.setLayoutParams(lp1);

                // The tapped position indexes picturesArray in the same order the adapter used to
                // draw the cells.
                ParseObject pic = picturesArray.get(position);
                Configurations.getParseImage(pic, Configurations.PICTURES_PICTURE, previewImg);
            }
        });
    }

    /**
     * Reads the activity's picturesArray directly, so it shows whatever list that field holds at
     * draw time; item ids are just positions.
     */
    class GridAdapter extends BaseAdapter {

        private Context context;

        public GridAdapter(Context c) {
            context = c;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A cell is inflated only when no recycled view is offered; recycled cells are reused
            // and refilled below.
            if (convertView == null) {

                // get layout from cell_picture.xml
                LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.cell_picture, null);
            }

            RelativeLayout cellLayout = convertView.findViewById(R.id.cpicCell);
            ImageView image = convertView.findViewById(R.id.cpicPlaceImg);
            // Clips the image to its background outline, so any rounded shape set in the layout
            // also crops the picture.
            image.setClipToOutline(true);

            // set grid cell size
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Each cell is a square one third of the screen width: 1080 px gives 360 by 360, and
            // integer division drops any leftover pixels.
            int gridWidth = metrics.widthPixels;
            cellLayout.getLayoutParams().width = gridWidth/3;
            cellLayout.getLayoutParams().height = gridWidth/3;

            ParseObject pic = picturesArray.get(position);
            // The picture is loaded on every bind, because a recycled cell may still show another
            // position's picture.
            Configurations.getParseImage(pic, Configurations.PICTURES_PICTURE, image);

            return convertView;
        }

        @Override
        public int getCount() {
            return picturesArray.size();
        }

        @Override
        public Object getItem(int position) {
            return picturesArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    // check permissions
    private  boolean checkPermissions() {
        int result;
        // Collects each permission in Configurations.permissions that is not yet granted. If any
        // are missing, all of them are requested in one call under MULTIPLE_PERMISSIONS and false
        // is returned; true comes back only when none is missing, including when the list is
        // empty.
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p:Configurations.permissions) {
            result = ContextCompat.checkSelfPermission(this,p);
            if (result != PackageManager.PERMISSION_GRANTED){
                listPermissionsNeeded.add(p);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), Configurations.MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    // Handling permissions result
    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
        // Only logs, and checks just the first result; the action that asked for the permissions
        // is not run again.
        if (requestCode == Configurations.MULTIPLE_PERMISSIONS && (grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i(Configurations.TAG, "ALL PERMISSIONS GRANTED!");
        }
    }

    @Override
    public void onResume() {
        // The MapView needs each activity lifecycle call forwarded to it to start, pause and
        // release its map.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the map's resources before the activity is torn down.
        mapView.onDestroy();
        super.onDestroy();
    }

}
