package com.evsatix.ppapp.ConnectWithTwitter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evsatix.ppapp.APIKeys;
import com.evsatix.ppapp.BaseActivity;
import com.evsatix.ppapp.MainActivity;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.TwitterLogin.TwitterLoginActivity;
import com.evsatix.ppapp.ui.common.ProgressFragment;

/**
 * Twitter connect screen; a cancelled login or an error leaves a message and the connect button to
 * try again.
 */
public class TwitterConnectActivity extends BaseActivity implements ITwitterConnectView {
    private TwitterConnectPresenter presenter;

    public TwitterConnectPresenter getPresenter() {
        if (presenter == null) {
            presenter = new TwitterConnectPresenter(getApplicationContext(), this);
        }
        return presenter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_connect);
        findViewById(R.id.connectButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().connect();
            }
        });
        getPresenter().start(getIntent().getExtras());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getPresenter().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showProgress(boolean show) {
        ProgressFragment progress = (ProgressFragment) getSupportFragmentManager().findFragmentByTag(ProgressFragment.class.getName());
        if (show && progress == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    ProgressFragment.newInstance(getString(R.string.twitter_connecting)), ProgressFragment.class.getName()).commit();
        } else if (!show && progress != null) {
            getSupportFragmentManager().beginTransaction().remove(progress).commit();
        }
    }

    @Override
    public void openLoginPage(String authenticationUrl) {
        Intent intent = new Intent(this, TwitterLoginActivity.class);
        intent.putExtra(APIKeys.EXTRA_KEY_TWITTER_LOGIN, authenticationUrl);
        startActivityForResult(intent, TwitterConnectPresenter.REQCODE_TWITTERLOGIN);
    }

    @Override
    public void showMessage(int message) {
        ((TextView) findViewById(R.id.connectMessage)).setText(message);
    }

    @Override
    public void launchMainAndFinish() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void finishWithSuccess() {
        setResult(Activity.RESULT_OK);
        finish();
    }
}
