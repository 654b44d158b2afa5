/*
 * Implements ITwitterRepository on twitter4j, keeping an access token, its secret and a logged-in
 * flag in the private SharedPreferences file named after the app package. getTwitter builds a
 * client from the consumer keys, adding the stored token when both stored values pass
 * Utils.isValidString. Each network call runs in its own AsyncTask: doInBackground makes the
 * blocking call and records error details in task fields, then onPostExecute reports success or
 * error to the listener on the main thread. Login runs getOAuthRequestToken, then
 * handleOAuthRequestCallback, which trades the verifier for an access token and saves it for later
 * getTwitter and isLoggedInOnTwitter calls.
 */
package com.evsatix.ppapp.Twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.evsatix.ppapp.APIKeys;
import com.evsatix.ppapp.Utils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterRepository implements ITwitterRepository {
    /**
     * Keys in the package-named preferences file; saveAccessTokenCredentials writes the token,
     * secret and login flag together, and getTwitter and isLoggedInOnTwitter read them.
     */
    static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
    static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
    static final String PREF_KEY_TWITTER_LOGIN = "isTwitterLogedIn";
    static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";

    /**
     * Every preferences read and write goes through this context, which is held for the
     * repository's lifetime.
     */
    private Context context;


    public TwitterRepository(Context context) {
        this.context = context;
    }

    @Override
    public Twitter getTwitter() {
        // A new client is built on each call, so credentials saved after login only reach Twitter
        // instances obtained afterwards, not ones already handed out.
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setDebugEnabled(true)
                .setOAuthConsumerKey(APIKeys.TWITTER_CONSUMER_KEY)
                .setOAuthConsumerSecret(APIKeys.TWITTER_CONSUMER_SECRET);

        String oAuthToken = this.getOauthToken(context);
        String oAuthSecret = this.getOauthTokenSecret(context);

        // Both stored values must be valid; if only one is present, the client gets the consumer
        // keys alone, as before login.
        if (Utils.isValidString(oAuthSecret) && Utils.isValidString(oAuthToken)) {
            cb.setOAuthAccessToken(oAuthToken);
            cb.setOAuthAccessTokenSecret(oAuthSecret);
        }
        TwitterFactory tf = new TwitterFactory(cb.build());
        return tf.getInstance();
    }

    @Override
    public boolean isLoggedInOnTwitter() {
        // Requires the flag and both stored strings, so a flag left true while the token or secret
        // is missing still reports not logged in.
        return this.context.
                getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE).
                getBoolean(PREF_KEY_TWITTER_LOGIN, false)
                && Utils.isValidString(this.getOauthToken(this.context)) && Utils.isValidString(this.getOauthTokenSecret(this.context));
    }

    /**
     * A missing key reads back as an empty string rather than null, so Utils.isValidString
     * receives a String in both getters.
     */
    private String getOauthToken(Context context) {
        return context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE)
                .getString(PREF_KEY_OAUTH_TOKEN, "");
    }

    private String getOauthTokenSecret(Context context) {
        return context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE)
                .getString(PREF_KEY_OAUTH_SECRET, "");
    }

    /**
     * Function to store user accessToken key/secret in shared preferences
     */
    private void saveAccessTokenCredentials(AccessToken accessToken) {
        // All three values go into one editor so they are applied together; apply updates the
        // in-memory preferences at once and writes to disk in the background, so a following
        // getTwitter sees them.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
        editor.putString(PREF_KEY_OAUTH_SECRET, accessToken.getTokenSecret());
        editor.putBoolean(PREF_KEY_TWITTER_LOGIN, true);
        editor.apply();
    }

    @Override
    public void getOAuthRequestToken(final Twitter twitter, final ITwitterOAuthTokenRequestFinished listener) {
        // errorCode and errorMessage are written in doInBackground and read in onPostExecute;
        // AsyncTask makes those background writes visible on the main thread. Unlike the later
        // request methods, this listener is called without a null check, so it must be supplied.
        new AsyncTask<Void, Void, RequestToken>() {
            int errorCode;
            String errorMessage;

            @Override
            protected RequestToken doInBackground(Void... params) {
                RequestToken requestToken;
                try {
                    // This callback URL must match the prefix that handleOAuthRequestCallback
                    // checks, or the redirect it produces is rejected there.
                    requestToken = twitter.getOAuthRequestToken("oauth://t4jsample");
                } catch (TwitterException e) {
                    this.errorCode = e.getErrorCode();
                    this.errorMessage = e.getErrorMessage();
                    requestToken = null;
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    // IllegalStateException has no Twitter error code, so the listener receives
                    // 500 together with the exception's message.
                    this.errorCode = 500;
                    this.errorMessage = e.getMessage();
                    requestToken = null;
                    e.printStackTrace();
                }
                return requestToken;
            }

            @Override
            protected void onPostExecute(RequestToken requestToken) {
                super.onPostExecute(requestToken);
                // Null selects the error path with whatever the catch recorded; a token goes to
                // the success callback.
                if (requestToken == null) {
                    listener.onGetOAuthRequestTokenError(errorCode, errorMessage);
                }
                else {
                    listener.onGetOAuthRequestTokenSuccess(requestToken);
                }
            }
        }.execute();
    }

    @Override
    public void handleOAuthRequestCallback(final Uri intentUri, final RequestToken requestToken, final Twitter twitter,
                                     final ITwitterOAuthTokenHandleFinished listener) {
        // Runs the second login step: exchanges the verifier from the redirect URI for an access
        // token and stores it. As in getOAuthRequestToken, the listener is called without a null
        // check.
        new AsyncTask<Void, Void, AccessToken>() {
            int errorCode;
            String errorMessage;

            @Override
            protected AccessToken doInBackground(Void... params) {
                AccessToken accessToken = null;
                // A null URI, or one that does not start with the callback prefix, skips the
                // exchange; the result is then null with errorCode 0 and errorMessage null, so the
                // listener gets onHandleOAuthTokenError(0, null).
                if (intentUri != null && intentUri.toString().startsWith("oauth://t4jsample")) {
                    String oauthVerifier = intentUri.getQueryParameter("oauth_verifier");
                    try {
                        // requestToken must be the one from getOAuthRequestToken; the credentials
                        // are saved before returning, so isLoggedInOnTwitter already answers true
                        // when the success callback runs.
                        accessToken = twitter.getOAuthAccessToken(requestToken, oauthVerifier);
                        TwitterRepository.this.saveAccessTokenCredentials(accessToken);
                        Log.e("Twitter OAuth Token", "> received");
                    } catch (TwitterException e) {
                        this.errorCode = e.getErrorCode();
                        this.errorMessage = e.getErrorMessage();
                        Log.e("Twitter Login Error", "> " + e.getMessage());
                    } catch (Exception e) {
                        // Clears the token because this failure may come from saving after
                        // getOAuthAccessToken already returned one; the listener then gets error
                        // 10 instead of success.
                        accessToken = null;
                        this.errorCode = 10;
                        this.errorMessage = "There was an error";
                    }
                }
                return accessToken;
            }

            @Override
            protected void onPostExecute(AccessToken accessToken) {
                super.onPostExecute(accessToken);
                if (accessToken == null) {
                    listener.onHandleOAuthTokenError(errorCode, errorMessage);
                }
                else {
                    listener.onHandleOAuthTokenSuccess(accessToken);
                }
            }
        }.execute();
    }

    /**
     * Looks up any user by numeric id; every TwitterException ends in onGetUserInfoRequestError
     * without details, and with a null listener the result is dropped.
     */
    @Override
    public void getUserInfo(final Twitter twitter, final long userID, final ITwitterUserInfoRequestFinished listener) {
        new AsyncTask<Void, Void, User>() {
            @Override
            protected User doInBackground(Void... voids) {
                User user;
                try {
                    user = twitter.showUser(userID);
                } catch (TwitterException e) {
                    e.printStackTrace();
                    user = null;
                }
                return user;
            }

            @Override
            protected void onPostExecute(User user) {
                super.onPostExecute(user);
                if (listener != null) {
                    if (user == null) {
                        listener.onGetUserInfoRequestError();
                    }
                    else {
                        listener.onGetUserInfoRequestSuccess(user);
                    }
                }

            }
        }.execute();
    }

    @Override
    public void getUserInfo(final Twitter twitter, final ITwitterUserInfoRequestFinished listener) {
        new AsyncTask<Void, Void, User>() {

            @Override
            protected User doInBackground(Void... voids) {
                User user;
                try {
                    // getId resolves the id of the authenticated account, and showUser then loads
                    // that account's full profile.
                    long id = twitter.getId();
                    user = twitter.showUser(id);
                } catch (TwitterException e) {
                    e.printStackTrace();
                    user = null;
                } catch (IllegalStateException e) {
                    // No access token stored: no credentials to ask with.
                    user = null;
                }
                return user;
            }

            @Override
            protected void onPostExecute(User user) {
                super.onPostExecute(user);
                if (listener != null) {
                    if (user == null) {
                        listener.onGetUserInfoRequestError();
                    }
                    else {
                        listener.onGetUserInfoRequestSuccess(user);
                    }
                }
            }
        }.execute();
    }

    /**
     * Reports through the update-status listener, so a retweet and a posted tweet reach callers
     * through the same two callbacks; errorCode and errorMessage come only from a
     * TwitterException.
     */
    @Override
    public void retweet(final Twitter twitter, final long tweetID, final ITwitterUpdateStatusRequestFinished listener) {
        new AsyncTask<Void, Void, twitter4j.Status>() {

            private String errorMessage;
            private int errorCode;

            @Override
            protected twitter4j.Status doInBackground(Void... voids) {
                twitter4j.Status status;

                try {
                    // On success the returned Status is the retweet; on failure status is left
                    // null, which onPostExecute turns into the error callback.
                    status = twitter.retweetStatus(tweetID);
                } catch (TwitterException e) {
                    this.errorCode = e.getErrorCode();
                    this.errorMessage = e.getErrorMessage();
                    status = null;
                    e.printStackTrace();
                }

                return status;
            }

            @Override
            protected void onPostExecute(twitter4j.Status status) {
                super.onPostExecute(status);
                if (listener != null) {
                    if (status == null) {
                        listener.onTwitterUpdateStatusError(errorCode, errorMessage);
                    }
                    else {
                        listener.onTwitterUpdateStatusSuccess(status);
                    }
                }
            }
        }.execute();
    }

    /**
     * Posts the given text as a new tweet, reporting the created Status or the TwitterException's
     * code and message; a null listener drops the result.
     */
    @Override
    public void updateStatus(final Twitter twitter, final String status, final ITwitterUpdateStatusRequestFinished listener) {
        new AsyncTask<Void, Void, twitter4j.Status>() {

            private String errorMessage;
            private int errorCode;

            @Override
            protected twitter4j.Status doInBackground(Void... voids) {
                twitter4j.Status sentStatus;

                try {
                    sentStatus = twitter.updateStatus(status);
                } catch (TwitterException e) {
                    this.errorCode = e.getErrorCode();
                    this.errorMessage = e.getErrorMessage();
                    sentStatus = null;
                    e.printStackTrace();
                }

                return sentStatus;
            }

            @Override
            protected void onPostExecute(twitter4j.Status status) {
                super.onPostExecute(status);
                if (listener != null) {
                    if (status == null) {
                        listener.onTwitterUpdateStatusError(errorCode, errorMessage);
                    }
                    else {
                        listener.onTwitterUpdateStatusSuccess(status);
                    }
                }
            }
        }.execute();
    }

    /**
     * Fetches a single tweet by id and reports it through the get-statuses listener; a null
     * listener drops the result.
     */
    @Override
    public void getStatusesById(final Twitter twitter, final long tweetID, final ITwitterGetStatusesRequestFinished listener) {
        new AsyncTask<Void, Void, twitter4j.Status>() {

            private String errorMessage;
            private int errorCode;

            @Override
            protected twitter4j.Status doInBackground(Void... voids) {
                twitter4j.Status status;

                try {
                    status = twitter.showStatus(tweetID);
                } catch (TwitterException e) {
                    this.errorCode = e.getErrorCode();
                    this.errorMessage = e.getErrorMessage();
                    status = null;
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    // Not connected to Twitter: no credentials to ask with.
                    this.errorMessage = e.getMessage();
                    status = null;
                }

                // Null from either catch leads to onTwitterGetStatusesError; after an
                // IllegalStateException, errorCode is still 0 and only the message is set.
                return status;
            }

            @Override
            protected void onPostExecute(twitter4j.Status status) {
                super.onPostExecute(status);
                if (listener != null) {
                    if (status == null) {
                        listener.onTwitterGetStatusesError(errorCode, errorMessage);
                    }
                    else {
                        listener.onTwitterGetStatusesSuccess(status);
                    }
                }
            }
        }.execute();
    }
}
