package com.bradevex.app;

import com.parse.ParseTestReset;

/** The app's Application, run after Parse's static state is cleared (see robolectric.properties). */
public class TestApp extends Configurations {
    @Override
    public void onCreate() {
        ParseTestReset.reset();
        Configurations.mustReload = false;
        super.onCreate();
    }
}
