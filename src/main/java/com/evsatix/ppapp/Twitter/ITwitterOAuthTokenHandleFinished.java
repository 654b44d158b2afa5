package com.evsatix.ppapp.Twitter;

import twitter4j.auth.AccessToken;

/**
 * Used to notify the outcome of the oAuth token retrieval from the twitter api
 */
public interface ITwitterOAuthTokenHandleFinished {
    /**
     * Notifies that a successful operation was performed
     * @param accessToken the access token retrieved from Twitter
     */
    void onHandleOAuthTokenSuccess(AccessToken accessToken);

    /**
     * Notifies that an error on the operations was encountered
     */
    void onHandleOAuthTokenError(int errorCode, String errorMessage);
}
