package com.evsatix.ppapp;

import android.support.v7.app.ActionBarActivity;

/**
 * Base of the app's screens.
 */
public class BaseActivity extends ActionBarActivity {
}
