/*
 * Names the JSON keys that parseNotificationMessage reads from a push payload, from its nested
 * action object and from that object's data object.
 */
package com.evsatix.ppapp.Notifications;

public interface NotificationsKeys {
    String KEY_ACTION = "action";
    String KEY_ACTION_ID = "actionID";
    String KEY_CAMPAIGN_ID = "campaignID";
    String KEY_CAMPAIGN_NAME = "campaignName";
    String KEY_TIME_INTERVAL = "timeInterval";
    String KEY_DATA = "data";
    String KEY_TWEET_ID = "id";
    String KEY_TWEET_CONTENT = "content";
    String KEY_TWEET_SCREEN_NAME = "screenName";
}
