/*
 * Converts lists of client events to a JSON array string and back again. buildEvent reads exactly
 * the shape that one pass of the serialize loop writes, including the nested "custom" object, so
 * the two must change together. Both directions catch JSONException, log it and return whatever
 * was built before the failure instead of throwing.
 */
package com.ralrinex.org.events;

import android.util.Log;

import com.ralrinex.org.Ralrinex;
import com.evsatix.bdsclient.events.BDSClientEvent;
import com.evsatix.bdsclient.events.EventSerializer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes each event as an object with userId, timestamp, type and a "custom" object holding header
 * and, when present, session_duration and custom_data.
 */
public class RalrinexEventSerializer implements EventSerializer {
	@Override
	public String serialize(List<BDSClientEvent> events) {
		JSONArray jso = new JSONArray();
		try {

			for (BDSClientEvent serverEvent : events) {
				JSONObject jobject = new JSONObject();
				JSONObject jcustom = new JSONObject();
				jobject.put("userId", serverEvent.getUserId());
				jobject.put("timestamp", serverEvent.getTimestamp());
				jobject.put("type", serverEvent.getType());
				jcustom.put("header", serverEvent.getHeader());
				// A duration of zero or less is left out, and buildEvent then never calls
				// setSessionDuration for that event.
				if (serverEvent.getSessionDuration() > 0) {
					jcustom.put("session_duration", serverEvent.getSessionDuration());
				}
				if (serverEvent.getCustomData() != null) {
					jcustom.put("custom_data", serverEvent.getCustomData());
				}
				jobject.put("custom", jcustom);
				jso.put(jobject);
			}

		} catch (JSONException e) {
			// One failing event ends the loop. The events written before it stay in the array,
			// which is still returned as a string.
			Log.e("Ralrinex Event Serializer - Serialize", e.getMessage());
		}

		return jso.toString();
	}

	@Override
	public List<BDSClientEvent> deserialize(String result) {
		ArrayList<BDSClientEvent> events = new ArrayList<BDSClientEvent>();
		BDSClientEvent event;
		try {
			JSONArray jarray = new JSONArray(result);
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject jobj = jarray.getJSONObject(i);

				// buildEvent throws when userId, type, timestamp, custom or header is missing.
				// That stops the loop at that element and keeps only the earlier events.
				event = buildEvent(jobj);
				events.add(event);
			}
		} catch (JSONException e) {
			Log.e("Ralrinex Event Serializer - Deserialize", e.getMessage());
		}

		return events;
	}

	private BDSClientEvent buildEvent(JSONObject jobj) throws JSONException {
		BDSClientEvent event = new BDSClientEvent();
		// The app id is taken from Ralrinex, not from the JSON, which never carries it.
		event.setAppId(Ralrinex.getAppId());
		event.setUserId(jobj.getString("userId"));
		event.setType(jobj.getString("type"));
		event.setTimestamp(jobj.getLong("timestamp"));

		JSONObject jcustom = jobj.getJSONObject("custom");
		event.setHeader(jcustom.getJSONObject("header"));
		// The optional keys are checked with has because getLong and getJSONObject throw on absent
		// keys.
		if (jcustom.has("session_duration")) {
			event.setSessionDuration(jcustom.getLong("session_duration"));
		}
		if (jcustom.has("custom_data")) {
			event.setCustomData(jcustom.getJSONObject("custom_data"));
		}
		return event;
	}
}
