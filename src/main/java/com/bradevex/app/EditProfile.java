/*
 * Lets the signed-in Parse user edit their full name, username, email, bio and avatar. onCreate
 * fills the fields from the user through showUserDetails. Tapping the avatar offers camera or
 * gallery, and either choice is gated on checkPermissions. onActivityResult decodes the chosen
 * image, scales it with a limit of 300 and places it in avatarImg, which holds the pending avatar
 * until the user saves. The update button checks the required fields, copies all fields and the
 * avatar into the user and saves in the background. openCamera sets file and imageURI, and the
 * camera branch of onActivityResult reads them back.
 */
package com.bradevex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import static com.bradevex.app.Configurations.*;

public class EditProfile extends AppCompatActivity {
	
	Context ctx;
	TextView titleTxt;
	Button dismissButton;
	Button updateButton;
	
	EditText fullnameTxt;
	EditText emailTxt;
	EditText usernameTxt;
	EditText bioTxt;
	CircleImageView avatarImg;
	
	/**
	 * Set by openCamera and handed to the camera app as the output location; file is the same
	 * location as a path, which is decoded after capture.
	 */
	Uri imageURI;
    File file;
    /**
     * Request codes that route onActivityResult to the camera or gallery branch.
     */
    int CAMERA = 0;
    int GALLERY = 1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile);
        
        ctx = this;
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Objects.requireNonNull(getSupportActionBar()).hide();
		getWindow().setStatusBarColor(getResources().getColor(R.color.main_color));
        
		titleTxt = findViewById(R.id.epTitleTxt);
		titleTxt.setTypeface(popBold);
		dismissButton = findViewById(R.id.epBackButton);
		updateButton = findViewById(R.id.epUpdateButton);
		updateButton.setTypeface(popBold);
		
		fullnameTxt = findViewById(R.id.epFullnameTxt);
		fullnameTxt.setTypeface(popRegular);
		usernameTxt = findViewById(R.id.epUsernameTxt);
		usernameTxt.setTypeface(popRegular);
		emailTxt = findViewById(R.id.epEmailTxt);
		emailTxt.setTypeface(popRegular);
		bioTxt = findViewById(R.id.epBioTxt);
		bioTxt.setTypeface(popRegular);
		
		avatarImg = findViewById(R.id.epAvatarImg);
		
		showUserDetails();
		
		avatarImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissKeyboard();
				
				AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
				alert.setTitle("Select source");
				alert.setIcon(R.drawable.logo);
				final CharSequence[] items = { "Take a photo", "Pick from Gallery" };
				alert.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
							// When permissions are missing, the first call requests them and
							// returns false, so nothing opens; the user has to pick a source again
							// after granting.
							case 0: if (checkPermissions()) openCamera(); else checkPermissions(); break;
							case 1:
								if (checkPermissions()) openGallery(); else checkPermissions();
									break;
							}
					}
				});			
				alert.setNegativeButton("Cancel", null);
				alert.create().show();
			}
		});
		
		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// matches("") is true only for a completely empty string, so a field holding only
				// spaces passes this check. The bio is optional.
				if (fullnameTxt.getText().toString().matches("") || usernameTxt.getText().toString().matches("") || emailTxt.getText().toString().matches("")) {
					simpleAlert("You must type your Full Name, Username and Email adress.", ctx);
				} else {
					showHUD(ctx);
					final ParseUser currentUser = ParseUser.getCurrentUser();
					dismissKeyboard();
					currentUser.put(USER_FULLNAME, fullnameTxt.getText().toString());
					currentUser.put(USER_USERNAME, usernameTxt.getText().toString());
					currentUser.put(USER_EMAIL, emailTxt.getText().toString());
					currentUser.put(USER_BIO, bioTxt.getText().toString());
					// Whatever image avatarImg shows, whether the loaded avatar or a newly picked
					// one, is passed to saveParseImage before the user is saved.
					saveParseImage(currentUser, USER_AVATAR, avatarImg);
					currentUser.saveInBackground(new SaveCallback() {
						public void done(ParseException e) {
							if (e == null) {
								hideHUD();
								simpleAlert("You Profile has been updated.", ctx);
							} else {
								hideHUD();
								simpleAlert(e.getMessage(), ctx);
							}
						}
					});
				}
			}
		});
		
		dismissButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
    }
	
	void showUserDetails() {
		ParseUser currentUser = ParseUser.getCurrentUser();
		getParseImage(currentUser, USER_AVATAR, avatarImg);
		fullnameTxt.setText(currentUser.getString(USER_FULLNAME));
		usernameTxt.setText(currentUser.getString(USER_USERNAME));
		emailTxt.setText(currentUser.getString(USER_EMAIL));
		// A user with no bio gets an empty field rather than leftover text.
		if (currentUser.get(USER_BIO) != null) bioTxt.setText(currentUser.getString(USER_BIO)); else bioTxt.setText("");
	}

    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Uses a fixed name in the external storage root, so each capture overwrites the previous
        // one. The provider authority is the package name plus ".provider" and must match a
        // FileProvider declared for the app.
        file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        imageURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
        startActivityForResult(intent, CAMERA);
    }
	
    public void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Image"), GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored and leave the current avatar unchanged.
        if (resultCode == RESULT_OK) {
			if (requestCode == CAMERA) {
				try {
					// The EXIF orientation is read so the photo shows upright.
					// ORIENTATION_ROTATE_90 gives an angle of 90 and a matrix rotated by 90
					// degrees; any value other than the three checked rotations leaves the angle
					// at 0.
					ExifInterface ei = new ExifInterface(file.getPath());
					int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					int srcWidth, srcHeight;
					int rotationAngle = 0;
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
					if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
					if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
					Matrix matrix = new Matrix();
					matrix.postRotate(rotationAngle);
					// Decodes the capture at full size before rotating; an OutOfMemoryError from
					// this or from createBitmap is caught below and only logged.
					Bitmap srcBitmap = BitmapFactory.decodeFile(file.getPath());
					srcWidth = srcBitmap.getWidth();
					srcHeight = srcBitmap.getHeight();
					Bitmap rotatedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcWidth, srcHeight, matrix, true);
					Bitmap resBitmap = scaleBitmapToMaxSize(300, rotatedBitmap);
					avatarImg.setImageBitmap(resBitmap);
				} catch (IOException | OutOfMemoryError e) {
					Log.i(TAG, e.getMessage());
				}
			} else if (requestCode == GALLERY) {
				try {
					// Uses the URI returned by the picker; unlike the camera branch, no EXIF
					// rotation is applied here.
					Bitmap bitmap = scaleBitmapToMaxSize(300, MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData()));
					avatarImg.setImageBitmap(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        }
    }
	
	/**
	 * Hides the keyboard against each of the four fields in turn, since any one of them may hold
	 * focus.
	 */
	void dismissKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fullnameTxt.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(emailTxt.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(usernameTxt.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(bioTxt.getWindowToken(), 0);
	}
	
	/**
	 * Returns true only when every entry in the shared permissions array is already granted.
	 * Otherwise it requests just the missing ones in one call under MULTIPLE_PERMISSIONS and
	 * returns false. For example, if the camera permission is granted and a storage permission is
	 * not, only the storage permission is requested.
	 */
	private boolean checkPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            int result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), MULTIPLE_PERMISSIONS);
            return false;
        } else {
            return true;
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
		// Only logs, and checks just the first result; granting does not reopen the camera or
		// gallery.
		if (requestCode == MULTIPLE_PERMISSIONS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) Log.i(TAG, "ALL PERMISSIONS GRANTED!");
	}
}
