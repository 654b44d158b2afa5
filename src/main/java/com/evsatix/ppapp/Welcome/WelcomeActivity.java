/*
 * Welcome screen that wires a continue button and two text links to a presenter, which calls back
 * into this activity to navigate. Continue opens registration in a fresh task. The privacy and
 * terms links both open the menu activity, each setting a different boolean extra to true. Views
 * are looked up on each call rather than cached.
 */
package com.evsatix.ppapp.Welcome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evsatix.ppapp.Menu.MenuActivity;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.Register.RegisterActivity;

public class WelcomeActivity extends ActionBarActivity implements IWelcomeView {

    private IWelcomePresenter presenter;

    /**
     * Lets another presenter be injected; without one, getPresenter creates a WelcomePresenter on
     * first use.
     */
    public void setPresenter(IWelcomePresenter presenter) {
        this.presenter = presenter;
    }

    public IWelcomePresenter getPresenter() {
        if (presenter == null) {
            presenter = new WelcomePresenter<WelcomeActivity>(this);
        }
        return presenter;
    }

    public Button getContinueButton() {
        return (Button) findViewById(R.id.button);
    }

    public TextView getPrivacyTextView() {
        return (TextView) findViewById(R.id.textView5);
    }

    public TextView getTermsTextView() {
        return (TextView) findViewById(R.id.textView6);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Continue goes through onContinueButtonClicked, while the two links call the presenter
        // directly; both paths end in getPresenter.
        this.getContinueButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onContinueButtonClicked(v);
            }
        });

        this.getPrivacyTextView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getPresenter().openPrivacyPolicy();
            }
        });

        this.getTermsTextView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getPresenter().openTermsAndConditions();
            }
        });
    }

    public void onContinueButtonClicked(View sender) {
        this.getPresenter().continueToRegister();
    }

    @Override
    public void startRegister() {
        launchActivity(RegisterActivity.class);
    }

    @Override
    public void startPrivacyPolicy() {
        // Privacy and terms open the same activity and differ only in which extra key is set to
        // true.
        Intent intent = new Intent(this, MenuActivity.class);
        intent.putExtra("extra_policy", true);
        startActivity(intent);
    }

    @Override
    public void startTermsAndConditions() {
        Intent intent = new Intent(this, MenuActivity.class);
        intent.putExtra("extra_terms", true);
        startActivity(intent);
    }

    private void launchActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // NEW_TASK together with CLEAR_TASK clears the existing task first. The welcome screen is
        // therefore gone, and Back from the launched screen does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
