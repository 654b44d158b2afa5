package com.evsatix.ppapp.Twitter;

import twitter4j.Status;

/**
 * Used to notify the outcome of the getStatuses request.
 *
 */
public interface ITwitterGetStatusesRequestFinished {
    /**
     * Used to notify the outcome of the getStatuses request.
     * @param errorCode the error code of the failed request.
     * @param errorMessage the error message of the failed request.
     */
    void onTwitterGetStatusesError(int errorCode, String errorMessage);

    /**
     * Used to notify the outcome of the getStatuses request.
     * @param status the status as a result of the successful request.
     */
    void onTwitterGetStatusesSuccess(Status status);
}
