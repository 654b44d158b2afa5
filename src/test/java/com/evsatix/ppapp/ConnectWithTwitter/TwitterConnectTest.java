/*
 * Covers linking a Twitter account through the connect screen and the login web screen, against a
 * Twitter stub. The tests check that the linked account is saved on the stored user and main
 * opens, and that a user info request made with no access token ends in the error callback. They
 * also check that a cancelled login shows its message and can be retried, and that the login
 * screen finishes only once it reaches the OAuth callback URL, which it returns as its result.
 */
package com.evsatix.ppapp.ConnectWithTwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.evsatix.ppapp.APIKeys;
import com.evsatix.ppapp.MainActivity;
import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Repository.UserRepository;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.Twitter.ITwitterUserInfoRequestFinished;
import com.evsatix.ppapp.Twitter.TwitterRepository;
import com.evsatix.ppapp.TwitterLogin.TwitterLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.TwitterStub;
import testsupport.Await;
import testsupport.BackendTestCase;
import testsupport.Screens;
import testsupport.TwitterLogin;
import testsupport.Users;

@RunWith(RobolectricTestRunner.class)
public class TwitterConnectTest extends BackendTestCase {

    @Test
    public void connectAfterActivationStoresTheAccountAndOpensMain() {
        Users.registered("600000040", true);
        TwitterStub.Account account = twitter.account("ana_pp", "Ana");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwitterConnectActivity.class);
        // LAUNCH_MAIN is the callback the activation screen asks for, so on success connect must
        // open MainActivity and finish.
        intent.putExtra("extra_callback", TwitterConnectPresenter.SUCCESS_CALLBACK.LAUNCH_MAIN);
        ActivityController<TwitterConnectActivity> controller = Robolectric.buildActivity(TwitterConnectActivity.class, intent).setup();
        TwitterConnectActivity connect = controller.get();

        // The signed-in stub account's id, screen name and profile image URL must end up on the
        // stored user, and the repository must report a Twitter login.
        TwitterLogin.signIn(controller);
        assertTrue(Screens.opens(connect, MainActivity.class));
        User user = new UserRepository(connect).findOne();
        assertEquals(String.valueOf(account.id), user.getTwitter_id());
        assertEquals("ana_pp", user.getTwitter_screenName());
        assertTrue(user.getProfileImageUrl().contains("ana_pp"));
        assertTrue(new TwitterRepository(connect).isLoggedInOnTwitter());
        assertTrue(connect.isFinishing());
    }

    @Test
    public void ownUserInfoWithoutAnAccessTokenIsReportedAsAnError() {
        // Nothing has signed in here, so the request has no access token and must end in
        // onGetUserInfoRequestError.
        TwitterRepository repository = new TwitterRepository(RuntimeEnvironment.getApplication());
        // One-element array so the anonymous listener can set the flag, since a captured local
        // must be effectively final.
        boolean[] failed = {false};
        repository.getUserInfo(repository.getTwitter(), new ITwitterUserInfoRequestFinished() {
            @Override
            public void onGetUserInfoRequestSuccess(twitter4j.User user) {
            }

            @Override
            public void onGetUserInfoRequestError() {
                failed[0] = true;
            }
        });
        // The callback may come later or off the test thread, so the flag is polled and not
        // asserted right away.
        Await.until(() -> failed[0]);
    }

    @Test
    public void aCancelledLoginShowsItsMessageAndTheUserCanTryAgain() {
        Users.registered("600000042", true);
        ActivityController<TwitterConnectActivity> controller = Robolectric.buildActivity(TwitterConnectActivity.class).setup();
        TwitterConnectActivity connect = controller.get();
        // Started with no extras, the connect screen opens the login screen at once; its intent is
        // kept so the test can answer it.
        Intent login = Screens.nextScreen(connect);
        // Pausing and stopping first matches the connect screen being covered by the login screen
        // before the result comes back.
        controller.pause().stop();
        Screens.returnResult(controller, login, Activity.RESULT_CANCELED, null);
        // A cancel must show twitter_connect_error and leave the screen open for another try.
        assertEquals(connect.getString(R.string.twitter_connect_error), ((TextView) connect.findViewById(R.id.connectMessage)).getText().toString());
        assertFalse(connect.isFinishing());

        // The retry signs in a different stub account, so the stored screen name shows the second
        // attempt was the one saved.
        twitter.account("eva_pp", "Eva");
        connect.findViewById(R.id.connectButton).performClick();
        TwitterLogin.signIn(controller);
        Await.until(connect::isFinishing);
        assertEquals("eva_pp", new UserRepository(connect).findOne().getTwitter_screenName());
    }

    @Test
    public void theLoginScreenCancelsWithoutItsUrlAndWaitsForTheCallback() {
        // With no login URL extra, the login screen finishes at once with RESULT_CANCELED.
        TwitterLoginActivity withoutUrl = Robolectric.setupActivity(TwitterLoginActivity.class);
        assertTrue(withoutUrl.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutUrl).getResultCode());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwitterLoginActivity.class);
        intent.putExtra(APIKeys.EXTRA_KEY_TWITTER_LOGIN, "http://127.0.0.1/oauth/authenticate?oauth_token=t");
        TwitterLoginActivity login = Robolectric.buildActivity(TwitterLoginActivity.class, intent).setup().get();
        // A finished page on the authenticate URL is not the callback, so the screen keeps
        // running.
        login.getPresenter().onPageFinished(login.getWebView(), "http://127.0.0.1/oauth/authenticate?oauth_token=t");
        assertFalse(login.isFinishing());
        // Reaching the oauth callback finishes the screen, and the full callback URL, verifier
        // included, comes back under EXTRA_KEY_TWITTER_LOGIN.
        login.getPresenter().onPageFinished(login.getWebView(), "oauth://t4jsample?oauth_token=t&oauth_verifier=v");
        assertTrue(login.isFinishing());
        Bundle extras = shadowOf(login).getResultIntent().getExtras();
        assertEquals("oauth://t4jsample?oauth_token=t&oauth_verifier=v", extras.getString(APIKeys.EXTRA_KEY_TWITTER_LOGIN));
    }
}
