/*
 * Declares five event creators; each takes a user id, a timestamp and custom JSON data,
 * end-session also takes a duration, and the custom one takes its type string.
 */
package com.evsatix.bdsclient.events;

import org.json.JSONObject;

public interface BDSClientEventsFactory {

    public BDSClientEvent createInitSessionEvent(String userId, long timestamp, JSONObject customData);

    public BDSClientEvent createEndSessionEvent(String userId, long sessionDuration, long timestamp, JSONObject customData);

    public BDSClientEvent createPurchaseEvent(String userId, long timestamp, JSONObject customData);

    public BDSClientEvent createConnectionErrorEvent(String userId, long timestamp, JSONObject customData);

    public BDSClientEvent createCustomEvent(String eventId, String userId, long timestamp, JSONObject customData);

}
