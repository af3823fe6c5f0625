/*
 * Serves as the entry screen for signed-out users. onStart closes it once the Parse current user
 * has an object id, and onCreate wires buttons to the sign-up, login, terms and Home screens. The
 * Facebook button first checks connectivity and shows a terms dialog, then starts a Parse-Facebook
 * login whose result comes back through onActivityResult. A returning user goes straight to Home.
 * A new one runs getUserInfoFromFB, which reads the Graph profile, saves username, email, full
 * name and empty lists, then stores an avatar in a second save. The progress HUD shown before
 * login stays up through that chain and is hidden at its successful end or on failures.
 */
package com.bradevex.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.facebook.ParseFacebookUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Intro extends AppCompatActivity {
	
	TextView appNameTxt;
	TextView descriptionTxt;
	Button termsOfUseButt;
	Button facebookButt;
	Button signupButt;
	Button loginButt;
	Button dismissButt;
	
	/**
	 * Kept as a field so the anonymous listeners and callbacks below can pass the activity as a
	 * Context.
	 */
	Context ctx = this;
	
	
	
    @Override
    protected void onStart() {
    	super.onStart();
        
        // A cached user with a saved object id means there is nothing to do here, so the screen
        // finishes every time it becomes visible again, for example after a login on another
        // screen has set that id.
        if (ParseUser.getCurrentUser().getObjectId() != null) {
            finish();
        }
    }
	
	
	
@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
setContentView(R.layout.intro);
super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
Objects.requireNonNull(getSupportActionBar()).hide();
getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
appNameTxt = findViewById(R.id.inAppNameTxt);
appNameTxt.setTypeface(Configurations.popBlack);
descriptionTxt = findViewById(R.id.inDescriptionTxt);
descriptionTxt.setTypeface(Configurations.popRegular);
facebookButt = findViewById(R.id.inFacebookButt);
facebookButt.setTypeface(Configurations.popSemibold);
signupButt = findViewById(R.id.inSignupButt);
signupButt.setTypeface(Configurations.popSemibold);
loginButt = findViewById(R.id.inloginButt);
loginButt.setTypeface(Configurations.popSemibold);
termsOfUseButt = findViewById(R.id.inTosButt);
termsOfUseButt.setTypeface(Configurations.popRegular);
dismissButt = findViewById(R.id.inDismissButt);
	
appNameTxt.setText(getString(R.string.app_name));
// Overrides the semibold face set a few lines above, so the sign-up button ends up bold.
signupButt.setTypeface(Configurations.popBold);
	
signupButt.setOnClickListener(
new View.OnClickListener() {
public void onClick(View v) {
startActivity(new Intent(ctx, SignUp.class));
}
});
loginButt.setOnClickListener(
new View.OnClickListener() {
public void onClick(View v) {
startActivity(new Intent(ctx, Login.class));
}
});
dismissButt.setOnClickListener(
new View.OnClickListener() {
public void onClick(View v) {
// Lets the visitor reach Home without an account; this activity is not finished, so it stays on
// the back stack.
startActivity(new Intent(ctx, Home.class));
}
});
termsOfUseButt.setOnClickListener(
new View.OnClickListener() {
public void onClick(View v) {
startActivity(new Intent(ctx, TermsOfUse.class));
}
});
facebookButt.setOnClickListener(
new View.OnClickListener() {
public void onClick(View v) {
// When offline, only an alert is shown; the terms dialog and the login start only when a
// connection is reported.
if (!Configurations.isInternetConnectionAvailable(ctx)) {
Configurations.simpleAlert("Your Internet connection seems to be offline, please check it out and get connected to either WiFi or Mobile data.",ctx);
}
else {
	
AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
builder.setMessage("Do you agree with our terms of Service?")
.setTitle(R.string.app_name)
.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
public void onClick(DialogInterface dialog, int id) {
	
// Email is the field getUserInfoFromFB later reads, and it may still be absent from the profile,
// which that method handles.
List<String> permissions = Arrays.asList("public_profile", "email");
// The HUD stays on screen through the login and, for a new user, through both saves in
// getUserInfoFromFB; each branch that ends the flow is meant to hide it.
Configurations.showHUD(ctx);
ParseFacebookUtils.logInWithReadPermissionsInBackground(Intro.this, permissions, new LogInCallback() {
public void done(ParseUser user, ParseException err) {
// An error is only logged; the next step depends on whether a user came back, so an error with no
// user is handled like a cancel.
if (err != null) {
Log.i(Configurations.TAG, "ERROR ON FB LOGIN: " + err.getMessage());
}
if (user == null) {
Log.i(Configurations.TAG, "CANCELLED Facebook login.");
Configurations.hideHUD();
}
else if (user.isNew()) {
Log.i(Configurations.TAG, "NEW USER from Facebook.");
getUserInfoFromFB();
}
else {
Log.i(Configurations.TAG, "RETURNING USER from Facebook!");
Configurations.hideHUD();
startActivity(new Intent(ctx, Home.class));
}
}
});
}})
.setNeutralButton("Read Terms of Service", new DialogInterface.OnClickListener() {
public void onClick(DialogInterface dialog, int id) {
startActivity(new Intent(ctx, TermsOfUse.class));
}})
.setNegativeButton("Cancel", null)
.setCancelable(false)
.setIcon(R.drawable.logo);
	
// Cancel has no listener, so it only closes the dialog, and setCancelable(false) stops back or
// outside taps from closing it another way.
AlertDialog alert = builder.create();
alert.show();
}}
});
	
	
	/** SHOW KEY HASH IN THE LOG */
	// SHOW PACKAGE NAME
	try {
// Logs a Base64 SHA digest of each signing certificate next to the package name; a missing package
// or digest algorithm is ignored and onCreate simply ends.
PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
for (Signature signature : info.signatures) {
MessageDigest md = MessageDigest.getInstance("SHA");
md.update(signature.toByteArray());
String sign = Base64.encodeToString(md.digest(), Base64.DEFAULT);
Log.i(Configurations.TAG, "HASH KEY TO COPY: " + sign + "\nPACKAGE NAME: " + getPackageName());
}
}
catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException ignored) {
}
}
	
	
	
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
super.onActivityResult(requestCode, resultCode, data);
// Hands the result of the Facebook login screen to ParseFacebookUtils so the login started from
// the terms dialog can finish and reach its LogInCallback.
ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
}
	
	
	
	
	// QUERY INFO FROM FACEBOOK
	void getUserInfoFromFB() {
		// Uses the access token left by the Facebook login; the fields bundle attached after the
		// callback decides what jsonUser holds, and executeAsync sends the request.
		GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(final JSONObject jsonUser, GraphResponse response) {
						// A failed request gives no profile.
						if (jsonUser == null) {
							Configurations.hideHUD();
							Configurations.simpleAlert("Failed to get your Facebook profile, please try again.", ctx);
							return;
						}
						try {
							// GET USER'S INFO
							final String fullname = jsonUser.getString("name");
							// optString with a null fallback lets an account without a shared
							// email through, while getString for name and id throws JSONException
							// and ends at the catch below.
							final String email = jsonUser.optString("email", null);
							final String facebookID = jsonUser.getString("id");
							
							// CREATE THE PARSE USERNAME BY CONCATENATING THE FB NAME, ex: Jack Davis -> jackdavis
							String comp[] = fullname.toLowerCase().split(" ");
							String username = "";
							// Other characters are kept: "Mary-Jo  Ray" splits into mary-jo, an
							// empty piece and ray, giving mary-joray.
							for (String aComp : comp) {
								username += aComp;
							}
							
							Log.i(Configurations.TAG, "username: "+username+"\n");
							Log.i(Configurations.TAG, "email: "+email+"\n");
							Log.i(Configurations.TAG, "full name: "+fullname+"\n");
							Log.i(Configurations.TAG, "facebookID: "+facebookID+"\n");
					
							// SETUP INSTANCE OF THE NEW USER
							final ParseUser currentUser = ParseUser.getCurrentUser();
							// Fills the cached user that the Facebook login just created; nothing
							// reaches the server until saveInBackground below.
							currentUser.put(Configurations.USER_USERNAME, username);
							
							if (email != null) {
								currentUser.put(Configurations.USER_EMAIL, email);
							} else {
								// Without a Facebook email, a placeholder made from the username
								// and a fixed domain is stored, so the email column still gets a
								// value.
								currentUser.put(Configurations.USER_EMAIL, username+"@facebook.com");
							}
							
							currentUser.put(Configurations.USER_FULLNAME, fullname);
							// The three list columns start as empty lists for the new account.
							currentUser.put(Configurations.USER_REPORTED_BY, new ArrayList<>());
							currentUser.put(Configurations.USER_FOLLOWED_BY, new ArrayList<>());
							currentUser.put(Configurations.USER_IS_FOLLOWING, new ArrayList<>());
							
							// The avatar step begins only after this first save succeeds; on
							// failure the HUD is hidden, the error is shown and the user stays on
							// this screen.
							currentUser.saveInBackground(new SaveCallback() {
								@Override
								public void done(ParseException e) {
									if (e != null) {
										Configurations.hideHUD();
										Configurations.simpleAlert(e.getMessage(), ctx);
										return;
									}
									Log.i(Configurations.TAG, "NEW USER from Facebook...");
									
									// A non-empty Facebook id leads to downloading that profile's
									// large picture; otherwise the bundled default_avatar drawable
									// is used.
									if (!facebookID.matches("")) {
										
										// TimerTask runs on a background thread, which keeps the
										// network download off the main thread, where Android
										// would throw. It starts after 1000 ms, and the timer's
										// thread ends after it.
										final Timer timer = new Timer();
										timer.schedule(new TimerTask() {
											@Override
											public void run() {
												timer.cancel();
												try {
													
													// Opens the Graph picture endpoint for this id and
													// decodes the stream into a bitmap; an IOException
													// from connecting or reading goes to the catch
													// below.
													InputStream in = new URL("https://graph.facebook.com/" + facebookID + "/picture?type=large").openConnection().getInputStream();
													Bitmap bitmap = BitmapFactory.decodeStream(in);
													in.close();
													
													// COMPRESS THE AVATAR'S IMAGE
													ByteArrayOutputStream stream = new ByteArrayOutputStream();
													// Quality 100 keeps the JPEG at full quality; the
													// bytes become a file named image.jpg that the
													// second save uploads with the user.
													bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
													byte[] byteArray = stream.toByteArray();
													ParseFile parseFile = new ParseFile("image.jpg", byteArray);
													
													currentUser.put(Configurations.USER_AVATAR, parseFile);
													
													// Second save of the same user, now adding the
													// avatar; success hides the HUD and opens Home.
													currentUser.saveInBackground(new SaveCallback() {
														@Override
														public void done(ParseException e) {
															if (e != null) {
																Configurations.hideHUD();
																Configurations.simpleAlert(e.getMessage(), ctx);
																return;
															}
															Log.i(Configurations.TAG,"... AND AVATAR SAVED!");
														
														Configurations.hideHUD();
														startActivity(new Intent(ctx, Home.class));
													}});
												
											} catch (final IOException e) {
													e.printStackTrace();
													// The HUD and the alert belong to the main thread.
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Configurations.hideHUD();
															Configurations.simpleAlert(e.getMessage(), ctx);
														}
													});
												}}},1000);
										
									} else {
										
										// The default picture goes through the same JPEG
										// compression and second save as a downloaded one, with no
										// timer because nothing is read from the network.
										Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.default_avatar);
										
										// COMPRESS THE AVATAR'S IMAGE
										ByteArrayOutputStream stream = new ByteArrayOutputStream();
										bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
										byte[] byteArray = stream.toByteArray();
										ParseFile parseFile = new ParseFile("image.jpg", byteArray);
										
										currentUser.put(Configurations.USER_AVATAR, parseFile);
										
										currentUser.saveInBackground(new SaveCallback() {
											@Override
											public void done(ParseException e) {
												if (e != null) {
													Configurations.hideHUD();
													Configurations.simpleAlert(e.getMessage(), ctx);
													return;
												}
												Log.i(Configurations.TAG,"... AND LOGO AVATAR SAVED!");
											
											Configurations.hideHUD();
											startActivity(new Intent(ctx, Home.class));
										}});
									}
								}});
							} catch (JSONException e) {
								// A missing name or id is only printed here; no alert is shown and
								// no save starts.
								e.printStackTrace();
							}}});
		// Attached to the request before it runs; the picture field is requested, but the avatar
		// is fetched separately by id.
		Bundle parameters = new Bundle();
		parameters.putString("fields", "email, name, picture.type(large)");
		request.setParameters(parameters);
		request.executeAsync();
	}
	
	
	
	
}
