/*
 * Displays the terms text from its layout with the shared fonts, in portrait, with the action bar
 * hidden and the status bar tinted; the back button closes it.
 */
package com.bradevex.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

/**
 * Shows the app's terms of use.
 */
public class TermsOfUse extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_of_use);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requireNonNull throws if the theme gives the screen no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        getWindow().setStatusBarColor(getResources().getColor(R.color.main_color));

        TextView titleTxt = findViewById(R.id.touTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);
        // The text itself comes from the layout; only the typeface is set here.
        TextView termsTxt = findViewById(R.id.touTermsTxt);
        termsTxt.setTypeface(Configurations.popRegular);

        Button backButt = findViewById(R.id.touBackButt);
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish returns to whichever screen opened this one.
                finish();
            }
        });
    }
}
