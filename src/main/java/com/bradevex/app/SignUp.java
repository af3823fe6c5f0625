/*
 * Creates an account from four required fields and saves it with signUpInBackground, which also
 * makes the new user the current user. The reportedBy, followedBy and isFollowing lists are set to
 * empty lists before the sign-up. On success it sets Configurations.mustReload and closes; on
 * failure it shows the server's message, such as a username already taken, and stays open.
 */
package com.bradevex.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Sign-up screen: a new account with username, password, email and full name. It closes on
 * success, and Intro then closes itself.
 */
public class SignUp extends AppCompatActivity {

    /**
     * The activity itself, kept for the anonymous listeners.
     */
    Context ctx = this;
    TextView titleTxt;
    EditText usernameTxt, passwordTxt, emailTxt, fullnameTxt;
    Button signUpButt, backButt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();
        getWindow().setStatusBarColor(getResources().getColor(R.color.main_color));

        titleTxt = findViewById(R.id.suTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);
        usernameTxt = findViewById(R.id.suUsernameTxt);
        usernameTxt.setTypeface(Configurations.popRegular);
        passwordTxt = findViewById(R.id.suPasswordTxt);
        passwordTxt.setTypeface(Configurations.popRegular);
        emailTxt = findViewById(R.id.suEmailTxt);
        emailTxt.setTypeface(Configurations.popRegular);
        fullnameTxt = findViewById(R.id.suFullnameTxt);
        fullnameTxt.setTypeface(Configurations.popRegular);
        signUpButt = findViewById(R.id.suSignUpButt);
        signUpButt.setTypeface(Configurations.popBold);
        backButt = findViewById(R.id.suBackButt);

        signUpButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four fields must be non-empty; spaces alone count as filled, and any other
                // checks are left to the server.
                if (usernameTxt.getText().toString().matches("") || passwordTxt.getText().toString().matches("") ||
                        emailTxt.getText().toString().matches("") || fullnameTxt.getText().toString().matches("")) {
                    Configurations.simpleAlert("You must fill all the fields to Sign Up.", ctx);
                } else {
                    Configurations.showHUD(ctx);
                    // A fresh ParseUser is built and signed up, rather than the automatic user
                    // that Configurations enables.
                    ParseUser user = new ParseUser();
                    user.setUsername(usernameTxt.getText().toString());
                    user.setPassword(passwordTxt.getText().toString());
                    user.setEmail(emailTxt.getText().toString());
                    // fullName is a custom column, so it is set with put rather than a setter.
                    user.put(Configurations.USER_FULLNAME, fullnameTxt.getText().toString());
                    // The three user lists start out empty rather than unset, as other screens
                    // read them without a null check.
                    user.put(Configurations.USER_REPORTED_BY, new ArrayList<>());
                    user.put(Configurations.USER_FOLLOWED_BY, new ArrayList<>());
                    user.put(Configurations.USER_IS_FOLLOWING, new ArrayList<>());
                    // The sign-up runs in the background; the progress dialog shown above stays up
                    // until done runs.
                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(ParseException e) {
                            // Hidden first, so the dialog closes whichever way the sign-up ends.
                            Configurations.hideHUD();
                            if (e == null) {
                                // Set only when e is null, that is after the account was created.
                                Configurations.mustReload = true;
                                finish();
                            } else {
                                Configurations.simpleAlert(e.getMessage(), ctx);
                            }
                        }
                    });
                }
            }
        });

        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without creating an account.
                finish();
            }
        });
    }
}
