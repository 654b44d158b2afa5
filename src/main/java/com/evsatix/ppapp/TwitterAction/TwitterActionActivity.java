package com.evsatix.ppapp.TwitterAction;

import android.app.Activity;
import android.os.Bundle;

import com.evsatix.ppapp.BaseActivity;
import com.evsatix.ppapp.R;

/**
 * Shows one action picked from the history list; returning always reports RESULT_OK so the list
 * reloads.
 */
public class TwitterActionActivity extends BaseActivity {
    public static final String EXTRA_ACTIONID = "extra_actionId";
    public static final String EXTRA_CAMPAIGNID = "extra_campaignId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placeholder);
        setResult(Activity.RESULT_OK);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container,
                    TwitterActionFragment.newInstance(getIntent().getStringExtra(EXTRA_ACTIONID),
                            getIntent().getStringExtra(EXTRA_CAMPAIGNID))).commit();
        }
    }
}
