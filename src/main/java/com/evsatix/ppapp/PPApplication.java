package com.evsatix.ppapp;

import android.app.Application;

import com.evsatix.ppapp.MementoUtils.MementoHelper;
import com.ralrinex.org.Ralrinex;

/**
 * Sets the backend SDK and the events client up once per process, before any screen runs.
 */
public class PPApplication extends Application {

    private static final String RALRINEX_APP_ID = "YOUR_RALRINEX_APP_ID";

    @Override
    public void onCreate() {
        super.onCreate();
        Ralrinex.initialize(this, RALRINEX_APP_ID, Ralrinex.KEnvironment.PRE);
        // A backend other than the environment's, e.g. a local one (initialize resets the endpoint).
        String endpoint = System.getProperty("ralrinex.endpoint");
        if (endpoint != null) {
            Ralrinex.setCustomEnvironment(endpoint);
        }
        MementoHelper.getInstance().init(this);
    }
}
