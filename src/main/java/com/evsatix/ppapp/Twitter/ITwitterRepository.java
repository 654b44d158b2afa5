/*
 * Defines Twitter access as asynchronous calls that report their outcome through listener
 * interfaces rather than return values. Login runs in this order: getTwitter, then
 * getOAuthRequestToken, then handleOAuthRequestCallback with the same Twitter and the RequestToken
 * received. isLoggedInOnTwitter reports whether login credentials are stored.
 */
package com.evsatix.ppapp.Twitter;

import android.net.Uri;

import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

public interface ITwitterRepository {
    Twitter getTwitter();
    boolean isLoggedInOnTwitter();
    void getOAuthRequestToken(Twitter twitter, ITwitterOAuthTokenRequestFinished listener);
    void handleOAuthRequestCallback(Uri oauthUri, RequestToken requestToken, Twitter twitter, ITwitterOAuthTokenHandleFinished listener);
    void getUserInfo(Twitter twitter, ITwitterUserInfoRequestFinished listener);
    void getUserInfo(Twitter twitter, long userID, ITwitterUserInfoRequestFinished listener);
    void retweet(Twitter twitter, long tweetID, ITwitterUpdateStatusRequestFinished listener);
    void updateStatus(Twitter twitter, String status, ITwitterUpdateStatusRequestFinished listener);
    void getStatusesById(Twitter twitter, long id, ITwitterGetStatusesRequestFinished listener);
}
