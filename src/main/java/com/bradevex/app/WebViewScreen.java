/*
 * Opens Configurations.WEB_PAGE_URL in a WebView inside the screen, locked to portrait with the
 * action bar hidden; the back button closes the screen.
 */
package com.bradevex.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

/**
 * Shows the app's web page, whose address is Configurations.WEB_PAGE_URL.
 */
public class WebViewScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_screen);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();
        getWindow().setStatusBarColor(getResources().getColor(R.color.main_color));

        TextView titleTxt = findViewById(R.id.wvTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);

        WebView webView = findViewById(R.id.wvWebView);
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The page loads on every onCreate; the WebView's settings are not changed, so JavaScript
        // stays off, as WebView has it by default.
        webView.loadUrl(Configurations.WEB_PAGE_URL);

        Button backButton = findViewById(R.id.wvBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole screen rather than going back through the page history.
                finish();
            }
        });
    }
}
