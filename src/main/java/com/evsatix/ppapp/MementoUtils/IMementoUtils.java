/*
 * Analytics event API: init runs first with a Context, then each send method reports one session,
 * registration, validation, notification or Twitter action event keyed by user ID or msisdn, with
 * the other arguments as event fields.
 */
package com.evsatix.ppapp.MementoUtils;

import android.content.Context;

public interface IMementoUtils {

    void init(Context context);
    void sendStartSessionEvent(String msisdn);
    void sendCloseSessionEvent(String msisdn);
    void sendUserRegisterEvent(String userID, String msisdn);
    void sendAccountValidationEvent(String userID, String msisdn);
    void sendNotificationReceivedEvent(String userID, String msisdn, String receivedAt, String actionID, String campaignID, String actionType, String content);
    void sendTwitterActionSentEvent(String userID, String msisdn, String actionID, String campaignID, String sentAt, long sentTweetID, String userName, String twAccount, String messageText);

}
