/*
 * Signs a user in with the typed username and password through ParseUser.logInInBackground, with
 * the shared progress dialog shown while it runs. Empty fields are rejected before any network
 * call; on success it sets Configurations.mustReload and closes, and on failure it shows the
 * server's message and stays open.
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

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.Objects;

/**
 * Login screen: username and password. It closes on success, and Intro then closes itself.
 */
public class Login extends AppCompatActivity {

    /**
     * The activity itself, kept for the anonymous listeners, where this refers to the listener.
     */
    Context ctx = this;
    TextView titleTxt;
    EditText usernameTxt, passwordTxt;
    Button loginButt, backButt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requireNonNull throws at once if the theme gives the screen no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        getWindow().setStatusBarColor(getResources().getColor(R.color.main_color));

        titleTxt = findViewById(R.id.lTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);
        usernameTxt = findViewById(R.id.lUsernameTxt);
        usernameTxt.setTypeface(Configurations.popRegular);
        passwordTxt = findViewById(R.id.lPasswordTxt);
        passwordTxt.setTypeface(Configurations.popRegular);
        loginButt = findViewById(R.id.lLoginButt);
        loginButt.setTypeface(Configurations.popBold);
        backButt = findViewById(R.id.lBackButt);

        loginButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only for an empty string, so a value made only of spaces
                // passes this check and goes to the server.
                if (usernameTxt.getText().toString().matches("") || passwordTxt.getText().toString().matches("")) {
                    Configurations.simpleAlert("You must type your Username and Password.", ctx);
                } else {
                    Configurations.showHUD(ctx);
                    ParseUser.logInInBackground(usernameTxt.getText().toString(), passwordTxt.getText().toString(), new LogInCallback() {
                        @Override
                        public void done(ParseUser user, ParseException e) {
                            // The dialog is hidden before either branch, so it closes on success
                            // and on failure alike.
                            Configurations.hideHUD();
                            // A non-null user means the login worked; otherwise e carries the
                            // reason, such as wrong credentials.
                            if (user != null) {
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
                // Closes without signing in; mustReload stays as it was.
                finish();
            }
        });
    }
}
