package com.parse;

/** Parse.initialize runs once per JVM: this clears Parse's static state so each test starts anew. */
public class ParseTestReset {
    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
        ParseUser.disableAutomaticUser();
    }
}
