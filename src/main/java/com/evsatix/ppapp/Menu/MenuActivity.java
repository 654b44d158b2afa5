/*
 * Shows one bundled HTML page by putting a MenuFragment into the placeholder layout's container.
 * The launching intent picks the page: if it has EXTRA_TERMS, the terms page is shown, and
 * otherwise the privacy policy page.
 */
package com.evsatix.ppapp.Menu;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.evsatix.ppapp.R;

public class MenuActivity extends ActionBarActivity {

    public static final String EXTRA_TERMS = "extra_terms";

    public static final String EXTRA_POLICY = "extra_policy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_placeholder);

        MenuFragment fragment = null;

        // Only whether the extra is present matters, not its value. EXTRA_POLICY is never read
        // here, so any intent without EXTRA_TERMS gets the policy page.
        if (getIntent().hasExtra(EXTRA_TERMS)) {
            fragment = MenuFragment.newInstance("file:///android_asset/TyC_BitmonlabSocial_App.htm");
        } else {
            fragment = MenuFragment.newInstance("file:///android_asset/BitmonlabSocialApp_politica_de_privacidad_final.htm");
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
