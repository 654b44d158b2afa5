package com.evsatix.ppapp.ConnectWithTwitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evsatix.ppapp.APIKeys;
import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Repository.UserRepository;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.Twitter.ITwitterOAuthTokenHandleFinished;
import com.evsatix.ppapp.Twitter.ITwitterOAuthTokenRequestFinished;
import com.evsatix.ppapp.Twitter.ITwitterRepository;
import com.evsatix.ppapp.Twitter.ITwitterUserInfoRequestFinished;
import com.evsatix.ppapp.Twitter.TwitterRepository;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Connects the user's Twitter account: request token, login page, callback, access token, then the
 * account's id, screen name and picture stored on the user.
 */
public class TwitterConnectPresenter implements ITwitterOAuthTokenRequestFinished,
        ITwitterOAuthTokenHandleFinished, ITwitterUserInfoRequestFinished {

    /**
     * What follows a successful connect; without one the screen returns RESULT_OK to its caller.
     */
    public enum SUCCESS_CALLBACK {
        LAUNCH_MAIN
    }

    public static final String EXTRA_CALLBACK = "extra_callback";
    public static final int REQCODE_TWITTERLOGIN = 24;

    final ITwitterConnectView view;
    final ITwitterRepository repository;
    final UserRepository userRepository;
    private SUCCESS_CALLBACK callback;
    private Twitter twitter;
    private RequestToken requestToken;
    private AccessToken accessToken;

    public TwitterConnectPresenter(Context context, ITwitterConnectView view) {
        this(view, new TwitterRepository(context), new UserRepository(context));
    }

    public TwitterConnectPresenter(ITwitterConnectView view, ITwitterRepository repository, UserRepository userRepository) {
        this.view = view;
        this.repository = repository;
        this.userRepository = userRepository;
    }

    public void start(Bundle extras) {
        if (extras != null) {
            callback = (SUCCESS_CALLBACK) extras.getSerializable(EXTRA_CALLBACK);
        }
        connect();
    }

    public void connect() {
        view.showProgress(true);
        twitter = repository.getTwitter();
        repository.getOAuthRequestToken(twitter, this);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQCODE_TWITTERLOGIN) return;
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(APIKeys.EXTRA_KEY_TWITTER_LOGIN)) {
            repository.handleOAuthRequestCallback(Uri.parse(data.getStringExtra(APIKeys.EXTRA_KEY_TWITTER_LOGIN)),
                    requestToken, twitter, this);
        } else {
            onError();
        }
    }

    @Override
    public void onGetOAuthRequestTokenSuccess(RequestToken requestToken) {
        this.requestToken = requestToken;
        view.openLoginPage(requestToken.getAuthenticationURL());
    }

    @Override
    public void onGetOAuthRequestTokenError(int errorCode, String errorMsg) {
        onError();
    }

    @Override
    public void onHandleOAuthTokenSuccess(AccessToken accessToken) {
        this.accessToken = accessToken;
        repository.getUserInfo(twitter, this);
    }

    @Override
    public void onHandleOAuthTokenError(int errorCode, String errorMessage) {
        onError();
    }

    @Override
    public void onGetUserInfoRequestSuccess(twitter4j.User twitterUser) {
        User user = userRepository.findOne();
        if (user != null) {
            user.setTwitter_id(String.valueOf(twitterUser.getId()));
            user.setTwitter_screenName(twitterUser.getScreenName());
            user.setProfileImageUrl(twitterUser.getProfileImageURL());
            user.setTwitterOAuthToken(accessToken.getToken());
            user.setTwitterOAuthTokenSecret(accessToken.getTokenSecret());
            userRepository.save(user);
        }
        view.showProgress(false);
        if (callback == SUCCESS_CALLBACK.LAUNCH_MAIN) {
            view.launchMainAndFinish();
        } else {
            view.finishWithSuccess();
        }
    }

    @Override
    public void onGetUserInfoRequestError() {
        onError();
    }

    private void onError() {
        view.showProgress(false);
        view.showMessage(R.string.twitter_connect_error);
    }
}
