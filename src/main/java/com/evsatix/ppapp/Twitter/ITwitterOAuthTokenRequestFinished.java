package com.evsatix.ppapp.Twitter;

import twitter4j.auth.RequestToken;

/**
 * Used to notify the outcome of the oAuth token request from Twitter
 */
public interface ITwitterOAuthTokenRequestFinished {
    /**
     * Used to notify the successful retrieval of the oAuth token
     * @param requestToken the oAuth token
     */
    void onGetOAuthRequestTokenSuccess(RequestToken requestToken);

    /**
     * Used to notify the failure of the oAuth token retrieval
     * @param errorCode the error code of the response result
     * @param errorMsg the error message of the response result
     */
    void onGetOAuthRequestTokenError(int errorCode, String errorMsg);
}
