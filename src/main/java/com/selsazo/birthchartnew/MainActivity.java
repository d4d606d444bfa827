package com.selsazo.birthchartnew;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start, as Cordova's project template gives it: the web app loads in Cordova's web view,
 * and the plug-ins registered in res/xml/config.xml are reached through its bridge.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
