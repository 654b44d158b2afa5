package com.evsatix.ppapp.Twitter;

import twitter4j.User;

/**
 * Used to send notifications when the twitter api request finished
 */
public interface ITwitterUserInfoRequestFinished {
    /**
     * Success carries the user; the error call has no details.
     */
    void onGetUserInfoRequestSuccess(User user);
    void onGetUserInfoRequestError();
}
