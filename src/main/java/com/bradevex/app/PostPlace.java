/*
 * Lets the signed-in user create a place or edit an existing one. With an objectID extra, the form
 * is filled from the fetched Places row; otherwise a new unsaved object is made.
 * getCurrentLocation stores the last known fix, or the first update, in currentLocation, and the
 * image comes from the camera or the gallery through onActivityResult. savePlace copies the
 * fields, the keyword list and the image into pObj, adds the location, owner, counters and lists
 * only for a new object, then saves in the background and closes on success. Whether
 * pObj.getObjectId() is null is how each step tells a new place from an edit.
 */
package com.bradevex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Posts a new place, or edits one of the user's own places when opened with its "objectID". A new
 * place's location is the device's current location; an edited place keeps its own.
 */
public class PostPlace extends AppCompatActivity implements LocationListener {

    Context ctx = this;
    TextView titleTxt;
    Button backButton, postButton;
    ImageView placeImg;
    EditText nameTxt, descriptionTxt, cityTxt, countryTxt;
    /**
     * Either a fetched existing place or a new unsaved one; a null objectId means new.
     */
    ParseObject pObj;
    LocationManager locationManager;
    /**
     * Stays null when no enabled provider or no location permission is found, or until the first
     * update arrives.
     */
    Location currentLocation;
    /**
     * The camera's output file, set by openCamera and read back in onActivityResult.
     */
    File file;
    /**
     * Request codes that tell onActivityResult which source the image came from.
     */
    int CAMERA = 0;
    int GALLERY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_place);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();
        getWindow().setStatusBarColor(getResources().getColor(R.color.main_color));

        titleTxt = findViewById(R.id.ppTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);
        backButton = findViewById(R.id.ppBackButton);
        postButton = findViewById(R.id.ppPostButton);
        postButton.setTypeface(Configurations.popBold);
        placeImg = findViewById(R.id.ppPlaceImg);
        nameTxt = findViewById(R.id.ppNameTxt);
        nameTxt.setTypeface(Configurations.popRegular);
        descriptionTxt = findViewById(R.id.ppDescriptionTxt);
        descriptionTxt.setTypeface(Configurations.popRegular);
        cityTxt = findViewById(R.id.ppCityTxt);
        cityTxt.setTypeface(Configurations.popRegular);
        countryTxt = findViewById(R.id.ppCountryTxt);
        countryTxt.setTypeface(Configurations.popRegular);

        Bundle extras = getIntent().getExtras();
        // Only a non-null objectID extra switches to edit mode; no extras at all means a new
        // place.
        if (extras != null && extras.getString("objectID") != null) {
            // Edit one of the user's own places
            pObj = ParseObject.createWithoutData(Configurations.PLACES_CLASS_NAME, extras.getString("objectID"));
            try {
                // Loads the row's fields before the form reads them; on failure the alert shows,
                // and pObj stays an unfetched object whose objectId is set.
                pObj.fetchIfNeeded();
                titleTxt.setText("Edit Place");
                // The image arrives later, so placeImg has no drawable until that download
                // finishes.
                Configurations.getParseImage(pObj, Configurations.PLACES_IMAGE, placeImg);
                nameTxt.setText(pObj.getString(Configurations.PLACES_NAME));
                descriptionTxt.setText(pObj.getString(Configurations.PLACES_DESCRIPTION));
                cityTxt.setText(pObj.getString(Configurations.PLACES_CITY));
                countryTxt.setText(pObj.getString(Configurations.PLACES_COUNTRY));
            } catch (ParseException e) {
                Configurations.simpleAlert(e.getMessage(), ctx);
            }
        } else {
            pObj = new ParseObject(Configurations.PLACES_CLASS_NAME);
        }

        // Called in both modes, though only a new place uses the result.
        getCurrentLocation();

        placeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                alert.setTitle("Select source");
                alert.setIcon(R.drawable.logo);
                final CharSequence[] items = {"Take a photo", "Pick from Gallery"};
                alert.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // If any permission was missing, the system request appears and the chosen
                        // source is not opened; the user taps the image again after granting.
                        if (checkPermissions()) {
                            // The item index follows the order of items: 0 is the camera, 1 the
                            // gallery.
                            if (item == 0) openCamera(); else openGallery();
                        }
                    }
                });
                alert.setNegativeButton("Cancel", null);
                alert.create().show();
            }
        });

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null drawable means no image yet; in edit mode that also holds until the
                // existing image finishes downloading.
                if (placeImg.getDrawable() == null || nameTxt.getText().toString().matches("") ||
                        cityTxt.getText().toString().matches("") || countryTxt.getText().toString().matches("")) {
                    Configurations.simpleAlert("You must add an image and type the Name, City and Country of this Place.", ctx);
                } else if (currentLocation == null && pObj.getObjectId() == null) {
                    Configurations.simpleAlert("Failed to get your Location.\nGo into Settings and make sure Location Service is enabled", ctx);
                } else {
                    savePlace();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    void savePlace() {
        Configurations.showHUD(ctx);
        ParseUser currentUser = ParseUser.getCurrentUser();
        String name = nameTxt.getText().toString();
        String description = descriptionTxt.getText().toString();
        String city = cityTxt.getText().toString();
        String country = countryTxt.getText().toString();
        pObj.put(Configurations.PLACES_NAME, name);
        pObj.put(Configurations.PLACES_DESCRIPTION, description);
        pObj.put(Configurations.PLACES_CITY, city);
        pObj.put(Configurations.PLACES_COUNTRY, country);
        // Home's search matches any typed word against these lowercased words.
        String words = (name + " " + description + " " + city + " " + country).toLowerCase().trim();
        // For example, name "Old Mill", empty description, city "Rome" and country "Italy" give
        // "old mill  rome italy", and the split on runs of spaces yields [old, mill, rome, italy].
        pObj.put(Configurations.PLACES_KEYWORDS, new ArrayList<>(Arrays.asList(words.split("\\s+"))));
        // Runs in edit mode too, so an edit always uploads the image shown, as a new file.
        Configurations.saveParseImage(pObj, Configurations.PLACES_IMAGE, placeImg);

        // Only a new place gets this block; the post button's check has already made sure
        // currentLocation is not null here.
        if (pObj.getObjectId() == null) {
            pObj.put(Configurations.PLACES_LOCATION, new ParseGeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
            pObj.put(Configurations.PLACES_USER_POINTER, currentUser);
            pObj.put(Configurations.PLACES_VIEWS, 0);
            pObj.put(Configurations.PLACES_LIKES, 0);
            pObj.put(Configurations.PLACES_COMMENTS, 0);
            // The lists start out present, as the $nin queries skip rows that lack them. The
            // poster's followers see the place in "Places from Following".
            pObj.put(Configurations.PLACES_LIKED_BY, new ArrayList<String>());
            pObj.put(Configurations.PLACES_REPORTED_BY, new ArrayList<String>());
            // getList gives null when the user has no such list, so an empty list is stored in its
            // place.
            List<String> followedBy = currentUser.getList(Configurations.USER_FOLLOWED_BY);
            pObj.put(Configurations.PLACES_FOLLOWED_BY, followedBy != null ? followedBy : new ArrayList<String>());
        }

        pObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Hidden before either branch, so the dialog closes on both outcomes.
                Configurations.hideHUD();
                if (e == null) {
                    Configurations.mustReload = true;
                    finish();
                } else {
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    // Get the current Location of the User, as Home does
    void getCurrentLocation() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Passing true considers only enabled providers; null means none is enabled, and the
        // method returns, leaving currentLocation null.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        currentLocation = locationManager.getLastKnownLocation(provider);
        if (currentLocation == null) {
            // Asks for updates at most every 1000 ms with no minimum distance; onLocationChanged
            // then stops them after the first fix.
            locationManager.requestLocationUpdates(provider, 1000, 0, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Removing updates first means only one location is ever taken.
        locationManager.removeUpdates(this);
        currentLocation = location;
    }

    /**
     * The three remaining LocationListener callbacks have nothing to do here and stay empty.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A fixed name in the external storage root, so each photo overwrites the previous one.
        file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        // The Uri goes through the same ".provider" authority as Configurations.getImageUri, so
        // the provider's paths have to cover external storage as well.
        Uri imageURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
        startActivityForResult(intent, CAMERA);
    }

    void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // ACTION_GET_CONTENT wrapped in a chooser lets any app that offers images supply one.
        startActivityForResult(Intent.createChooser(intent, "Select Image"), GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored, and the current image stays.
        if (resultCode == RESULT_OK) {
            try {
                // The camera writes to file rather than returning the picture in data, so the
                // bitmap is read back from that path; a gallery pick comes as a content Uri.
                Bitmap bitmap = requestCode == CAMERA ? BitmapFactory.decodeFile(file.getPath())
                        : MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                // Capped at 800 pixels on the longer side, e.g. 4000x3000 becomes 800x600.
                placeImg.setImageBitmap(Configurations.scaleBitmapToMaxSize(800, bitmap));
            } catch (IOException e) {
                Log.i(Configurations.TAG, e.getMessage());
            }
        }
    }

    // Asks for the missing permissions and returns true when none are missing
    boolean checkPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : Configurations.permissions) {
            // Each missing permission is collected, so a single request covers all of them at
            // once.
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), Configurations.MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }
}
