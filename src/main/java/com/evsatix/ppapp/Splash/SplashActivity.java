package com.evsatix.ppapp.Splash;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.widget.TextView;

import com.evsatix.ppapp.ActivateAccount.ActivateAccountActivity;
import com.evsatix.ppapp.BaseActivity;
import com.evsatix.ppapp.MainActivity;
import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Ralrinex.Listeners.IRefreshSessionFinished;
import com.evsatix.ppapp.Model.Ralrinex.RalrinexWrapper;
import com.evsatix.ppapp.Model.Repository.UserRepository;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.Welcome.WelcomeActivity;

/**
 * Launcher: sends the user to the screen their stored state calls for. A validated registered
 * user's backend session is refreshed first.
 */
public class SplashActivity extends BaseActivity implements IRefreshSessionFinished {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        User user = new UserRepository(this).findOne();
        if (user == null) {
            launchActivity(WelcomeActivity.class);
        } else if (user.isAnonymous()) {
            launchActivity(MainActivity.class);
        } else if (!user.isValidated()) {
            launchActivity(ActivateAccountActivity.class);
        } else {
            new RalrinexWrapper().refreshSession(this, user.getSessionToken(), user.getInternalToken2(), this);
        }
    }

    @Override
    public void onRefreshSessionSuccess(SessionStatus sessionStatus) {
        launchActivity(MainActivity.class);
    }

    @Override
    public void onRefreshSessionError(@StringRes int stringResourceError) {
        ((TextView) findViewById(R.id.splashMessage)).setText(stringResourceError);
    }

    private void launchActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
        finish();
    }
}
