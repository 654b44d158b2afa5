/*
 * Holds one HTTP call (method, endpoint, body kept as JSON text, and a header map) so that it can
 * be buffered, sent between Android components as a Parcelable, and encoded by toJson as one entry
 * of a batch. Three constructors build it from nothing, from a Parcel, or from a call's headers
 * and body. The Parcel constructor must read fields in the same order that writeToParcel writes
 * them. equals and hashCode use the same four fields.
 */
package com.ralrinex.org.batch;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.ralrinex.org.KRestClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RalrinexRequest implements Parcelable{

	private static String TAG = RalrinexRequest.class.getSimpleName();
	
	KRestClient.RequestMethod method;
	String endPoint;
	String body;
	HashMap<String,String> headers;
	
	/**
	 * Defaults to POST with an empty endpoint, and leaves the body and headers null.
	 */
	public RalrinexRequest(){
		method = KRestClient.RequestMethod.POST;
		endPoint = "";
	}
	
	public RalrinexRequest(Parcel in){
		// Reads in the exact order writeToParcel writes: method, endpoint, body, and a Bundle
		// holding the headers under "map".
		method =  (KRestClient.RequestMethod) in.readSerializable();
		endPoint = in.readString();
		body = in.readString();
		Bundle bundle = in.readBundle(Bundle.class.getClassLoader());
		headers = (HashMap<String, String>) bundle.get("map");
	}
	
	public RalrinexRequest(KRestClient.RequestMethod method, String endPoint,
			HashMap<String,String> headers, Map<String, Object> body) {
		super();
		this.method = method;
		this.endPoint = endPoint;
		// This removes Accept-Encoding from the caller's own map, which is then kept as this
		// request's headers rather than copied.
		headers.remove("Accept-Encoding");
		this.headers = headers;
		if(body != null && !body.isEmpty()){
			 // Kept as JSON text, which toJson later parses as a JSON object.
			 this.body = new Gson().toJson(body);
		}
		
	}
	
	public RalrinexRequest(KRestClient.RequestMethod method, String endPoint,
			ArrayList<NameValuePair> headers, ArrayList<NameValuePair> body) {
		super();
		this.method = method;
		this.endPoint = endPoint;
		// The removal relies on BasicNameValuePair equality on name and value, so only the pair
		// Accept-Encoding=gzip is dropped, and other values stay.
		headers.remove(new BasicNameValuePair("Accept-Encoding", "gzip"));
		HashMap<String,String> head_map = new HashMap<String, String>();
		for(int i=0; i < headers.size(); i ++){
			// If a header name repeats, the later pair overwrites the earlier one in the map.
			head_map.put(headers.get(i).getName(),headers.get(i).getValue());
		}
		this.headers = head_map;
		if(body != null && !body.isEmpty()){
			 // Only the first pair's value is used as the body; further pairs are ignored.
			 this.body = body.get(0).getValue();
		}
		
	}

	@Override
	public int hashCode() {
		// hashCode combines the same four fields that equals compares, so equal requests hash
		// alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((body == null) ? 0 : body.hashCode());
		result = prime * result
				+ ((endPoint == null) ? 0 : endPoint.hashCode());
		result = prime * result + ((headers == null) ? 0 : headers.hashCode());
		result = prime * result + ((method == null) ? 0 : method.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RalrinexRequest other = (RalrinexRequest) obj;
		if (body == null) {
			if (other.body != null)
				return false;
		} else if (!body.equals(other.body))
			return false;
		if (endPoint == null) {
			if (other.endPoint != null)
				return false;
		} else if (!endPoint.equals(other.endPoint))
			return false;
		if (headers == null) {
			if (other.headers != null)
				return false;
		} else if (!headers.equals(other.headers))
			return false;
		if (method != other.method)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "RalrinexRequest ["
				+ (method != null ? "method=" + method + ", " : "")
				+ (endPoint != null ? "endPoint=" + endPoint + ", " : "")
				+ (body != null ? "body=" + body + ", " : "")
				+ (headers != null ? "headers=" + headers : "") + "]";
	}

	public KRestClient.RequestMethod getMethod() {
		return method;
	}

	public void setMethod(KRestClient.RequestMethod method) {
		this.method = method;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public String getBody() {
		return body;
	}

	public void setBody(HashMap<String,Object> body) {
		this.body = new Gson().toJson(body);
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	public HashMap<String,String> getHeaders() {
		return headers;
	}

	public void setHeaders(HashMap<String,String> headers) {
		this.headers = headers;
	}
	
	/**
	 * Builds an object such as
	 * {"method":"PUT","headers":{"X":"1"},"body":{"a":1},"endpoint":"/items"} from method PUT,
	 * headers X=1, body text {"a":1} and endpoint /items.
	 */
	public JSONObject toJson(){
		Map<String, Object> data = new HashMap<String, Object>();
		// method must be non-null here, since name() is called on it.
		data.put("method", method.name());
		String jsonFixed = new Gson().toJson(data);
		
		JSONObject jsData = null;
			try {
				jsData = new JSONObject(jsonFixed);
				
				JSONObject jsob = new JSONObject(headers);
				jsData.put("headers", jsob);
				
				// A body that starts with '[' is parsed as a JSON array; any other non-empty text
				// is parsed as an object, and a null or empty body leaves out the "body" key.
				if(body != null && !body.isEmpty() && body.charAt(0) == '['){
					JSONArray jsob2 = new JSONArray(body);
					jsData.put("body", jsob2);
				}else if(body != null && !body.equals("")){
					JSONObject jsob2 = new JSONObject(body);
					jsData.put("body", jsob2);
				}
				
				jsData.put("endpoint", endPoint);
				
			} catch (JSONException e) {
				// On a parse failure the object built so far is returned: null if the first parse
				// failed, or an object without the later keys if a header or body step failed.
				e.printStackTrace();
			}
		return jsData;
	}
	
	public static final Parcelable.Creator<RalrinexRequest> CREATOR = new Parcelable.Creator<RalrinexRequest>() {
		@Override
		public RalrinexRequest createFromParcel(Parcel in) {
			return new RalrinexRequest(in);
		}

		@Override
		public RalrinexRequest[] newArray(int size) {
			return new RalrinexRequest[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(method);
		dest.writeString(endPoint);
		// A null body is written as "", so after a round trip through a Parcel it comes back as
		// "", and toJson then leaves out "body".
		if(body != null){
			dest.writeString(body);
		}else {
			dest.writeString("");
		}
		Bundle bundle = new Bundle();
		// Null headers are written as an empty map, so a copy read from the Parcel always has a
		// non-null map.
		if(headers != null)
			bundle.putSerializable("map" , headers);
		else
			bundle.putSerializable("map" , new HashMap<String,String>());
		dest.writeBundle(bundle);
	}

}
