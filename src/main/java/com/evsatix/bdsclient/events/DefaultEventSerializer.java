/*
 * Turns a list of events into JSON array text and back. Each element has appId, userId, timestamp
 * and type at the top level and a payload object holding header, plus session_duration when
 * positive and custom_data when not null; deserialize reads the same layout, so omitted fields
 * come back as 0 or null.
 */
package com.evsatix.bdsclient.events;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This serializer follows the BDSClientEvent definition used by the event factories
 */
public class DefaultEventSerializer implements EventSerializer {
    @Override
    public String serialize(List<BDSClientEvent> batch) {
        JSONArray jsonEvents = new JSONArray();
        // A JSONException ends the loop; the array still holds the events written before it and is
        // returned, so the output may be shorter than the input.
        try {
            for (BDSClientEvent e : batch) {
                JSONObject jsonEvent = new JSONObject();
                JSONObject jsonPayload = new JSONObject();

                jsonEvent.put("appId", e.appId);
                jsonEvent.put("userId", e.userId);
                jsonEvent.put("timestamp", e.timestamp);
                jsonEvent.put("type", e.type);
                jsonPayload.put("header", e.header);
                if (e.sessionDuration > 0)
                    jsonPayload.put("session_duration", e.sessionDuration);
                if (e.customData != null)
                    jsonPayload.put("custom_data", e.customData);
                jsonEvent.put("payload", jsonPayload);
                jsonEvents.put(jsonEvent);
            }

        } catch (JSONException e) {
            Log.e("Default Event Serializer - Serialize", e.getMessage());
        }
        return jsonEvents.toString();
    }

    @Override
    public List<BDSClientEvent> deserialize(String jsonStr) {
        List<BDSClientEvent> batch = new ArrayList<BDSClientEvent>();
        try {
            // Malformed text or a bad element likewise yields the events parsed before the error,
            // or an empty list.
            JSONArray jsonEvents = new JSONArray(jsonStr);
            for (int i = 0; i < jsonEvents.length(); i++) {
                batch.add(buildEvent(jsonEvents.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e("Default Event Serializer - Deserialize", e.getMessage());
        }

        return batch;
    }

    /**
     * appId, userId, type, timestamp, payload and its header are required; any missing one throws
     * JSONException up to deserialize.
     */
    private BDSClientEvent buildEvent(JSONObject jsonEvent) throws JSONException {
        BDSClientEvent event;
        JSONObject jsonPayload;
        event = new BDSClientEvent();
        event.appId = jsonEvent.getString("appId");
        event.userId = jsonEvent.getString("userId");
        event.type = jsonEvent.getString("type");
        event.timestamp = jsonEvent.getLong("timestamp");
        jsonPayload = jsonEvent.getJSONObject("payload");
        event.header = jsonPayload.getJSONObject("header");
        if (jsonPayload.has("session_duration"))
            event.sessionDuration = jsonPayload.getLong("session_duration");
        if (jsonPayload.has("custom_data"))
            event.customData = jsonPayload.getJSONObject("custom_data");
        return event;
    }
}
