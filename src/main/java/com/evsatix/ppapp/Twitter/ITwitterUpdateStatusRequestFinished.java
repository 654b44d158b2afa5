package com.evsatix.ppapp.Twitter;

import twitter4j.Status;

/**
 * Used to notify the outcome of the update status request.
 *
 */
public interface ITwitterUpdateStatusRequestFinished {
    /**
     * Used to notify the outcome of the update status request.
     * @param errorCode the error code of the failed request.
     * @param errorMessage the error message of the failed request.
     */
    void onTwitterUpdateStatusError(int errorCode, String errorMessage);

    /**
     * Used to notify the outcome of the update status request.
     * @param status the status as a result of the successful request.
     */
    void onTwitterUpdateStatusSuccess(Status status);
}
