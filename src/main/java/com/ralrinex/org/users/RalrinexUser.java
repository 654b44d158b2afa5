package com.ralrinex.org.users;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestClient.RequestMethod;
import com.ralrinex.org.KRestListener;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexQuery;
import com.ralrinex.org.RalrinexQuery.QueryType;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.Logger;
import com.ralrinex.org.users.RalrinexAuthNode.AuthType;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class RalrinexUser.
 */
public class RalrinexUser implements Parcelable {

	/** The Constant TAG. */
	private static final String TAG = "User";

	/** The authenticators. */
	private RalrinexAuthData authenticators;
	
	/**
	 * The creator rebuilds a user through the Parcel constructor, which must read fields in
	 * writeToParcel's order.
	 */
	public static final Parcelable.Creator<RalrinexUser> CREATOR = new Parcelable.Creator<RalrinexUser>() {
		public RalrinexUser createFromParcel(Parcel in) {
			return new RalrinexUser(in);
		}

		public RalrinexUser[] newArray(int size) {
			return new RalrinexUser[size];
		}
	};

	/** The id. */
	private String id;
	
	/** The full name. */
	private String fullName;
	
	/** The avatar url. */
	private String avatarUrl;
	
	/** The created at. */
	private long createdAt;
	
	/** The updated at. */
	private long updatedAt;
	
	/** The custom values. */
	private HashMap<String,Object> customValues;
	
	/** The meta values. */
	private HashMap<String,Object> metaValues;

	/**
	 * The Enum OperationType.
	 */
	public static enum OperationType {
		/**
		 * REGISTER_EMAIL and ADD_EMAIL send the same operation to the server in requestCode; only
		 * the enum name differs.
		 */
		REGISTER_EMAIL, 
		CHANGE_EMAIL, 
		ADD_EMAIL, 
		RESET_PASSWORD;		
	};
	
	/**
	 * Instantiates a new user.
	 */
	public RalrinexUser() {
		// This constructor gives all three containers non-null starting values. The parse and
		// register methods rely on authenticators being non-null when they call into it.
		this.authenticators = new RalrinexAuthData();
		this.customValues = new HashMap<String, Object>();
		this.metaValues = new HashMap<String, Object>();
	}

	/**
	 * Instantiates a new ralrinex user.
	 *
	 * @param in the in
	 */
	public RalrinexUser(Parcel in) {
		id = in.readString();
		fullName = in.readString();
		avatarUrl = in.readString();
		createdAt = in.readLong();
		updatedAt = in.readLong();
		
		// Two bundles are read in the same order writeToParcel wrote them: first custom, then
		// meta. Each holds its map under the key "map".
		Bundle bundle1 = in.readBundle(Bundle.class.getClassLoader());
		Bundle bundle2 = in.readBundle(Bundle.class.getClassLoader());
		// After a round trip these maps are never null, because writeToParcel substitutes an empty
		// map for null. They come back as fresh objects, not the sender's instances.
		this.customValues = (HashMap<String,Object>) bundle1.get("map");
		this.metaValues = (HashMap<String,Object>) bundle2.get("map");
		// This read must stay last to match the write order in writeToParcel.
		this.authenticators = in.readParcelable(RalrinexAuthData.class.getClassLoader());
	}

	/**
	 * Instantiates a new user.
	 *
	 * @param fullName    The full name of this user
	 * @param avatarUrl   The avatar url of this user
	 * @param customValues  Custom parameter key/value Hashmap
	 * @param metaValues  Meta custom parameter key/value Hashmap
	 */
	public RalrinexUser(String fullName, String avatarUrl,
			HashMap<String,Object> customValues, HashMap<String,Object> metaValues) {
		super();
		this.fullName = fullName;
		this.avatarUrl = avatarUrl;
		// Only authenticators is created here. The two maps are kept by reference, so later
		// changes the caller makes to them show up in this user, and null stays null.
		this.authenticators = new RalrinexAuthData();
		this.customValues = customValues;
		this.metaValues = metaValues;

	}

	/**
	 * Gets the ID of this user.
	 *
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the ID of this user.
	 *
	 * @param id the new id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Gets the full name of this user.
	 *
	 * @return the full name
	 */
	public String getFullName() {
		return fullName;
	}

	/**
	 * Sets the full name of this user.
	 *
	 * @param fullName the new full name
	 */
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/**
	 * Gets the avatar url of this user.
	 *
	 * @return the avatar url
	 */
	public String getAvatarUrl() {
		return avatarUrl;
	}

	/**
	 * Sets the avatar url of this user.
	 *
	 * @param avatarUrl the new avatar url
	 */
	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	/**
	 * Gets the timestamp when this user was created.
	 *
	 * @return the created at
	 */
	public long getCreatedAt() {
		return createdAt;
	}

	/**
	 * Sets the timestamp when this user was created.
	 *
	 * @param createdAt the new created at
	 */
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * Gets the timestamp when this user was updated.
	 *
	 * @return the updated at
	 */
	public long getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * Sets the timestamp when this user was updated.
	 *
	 * @param updatedAt the new updated at
	 */
	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}
	
	
	/**
	 * Gets the Custom-defined key/value field for this user.
	 * 
	 * @return the customValues Custom value for developers
	 */
	public HashMap<String,Object> getCustomValues() {
		return customValues;
	}

	/**
	 * Sets the Custom-defined key/value field for this user.
	 *
	 * @param customValues the new customValues
	 */
	public void setCustomValues(HashMap<String,Object> customValues) {
		this.customValues = customValues;
	}

	/**
	 * Gets the Custom-defined meta key/value field for this user.
	 * 
	 * @return the metaValues Custom meta value for developers
	 */
	public HashMap<String,Object> getMetaValues() {
		return metaValues;
	}

	/**
	 * Sets the Custom-defined meta key/value field for this user.
	 * 
	 * @param metaValues the new metaValues
	 */
	public void setMetaValues(HashMap<String,Object> metaValues) {
		this.metaValues = metaValues;
	}

	/**
	 * Gets the authenticators data of the user
	 *
	 * @return the authenticators
	 */
	public RalrinexAuthData getAuthenticators() {
		return authenticators;
	}

	/**
	 * Sets the authenticators data of the user
	 * 
	 * @param authenticators the new authenticators
	 */
	public void setAuthenticators(RalrinexAuthData authenticators) {
		this.authenticators = authenticators;
	}

	/**
	 * Gets the JSONObject of this user.
	 *
	 * @return the JSONObject
	 */
	public JSONObject toJson() {
		Map<String, Object> map = new HashMap<String, Object>();
		if(this.fullName != null && !this.fullName.equals("")) map.put("fullName", fullName);
		if(this.avatarUrl != null && !this.avatarUrl.equals("")) map.put("avatarUrl", avatarUrl);
		if(this.customValues != null && !this.customValues.isEmpty())map.put("custom", customValues);
		if(this.metaValues != null && !this.metaValues.isEmpty()) map.put("metadata", metaValues);

	    // Gson serializes the nested HashMap values into JSON text. That text is then re-parsed so
	    // authData can be added with org.json. Empty strings and empty maps were left out above,
	    // so they never reach the body.
	    String jsonFixed = new Gson().toJson(map);
	    JSONObject jsData = null;
	    try {	
			jsData = new JSONObject(jsonFixed);

			// authData is always added, even when every optional field was skipped. For example, a
			// user with no name, no avatar and empty maps yields {"authData":{...}}. A
			// JSONException here makes the method return null, or an object without authData.
			jsData.put("authData", authenticators.toJson());
	    } catch (JSONException e) {
			e.printStackTrace();
		}

	    return jsData;
	}

	/**
	 * get the JSON object to register one user
	 * 
	 * @param type one of RalrinexAuthNode.AuthType
	 * @return the new JSONObject to register one user
	 */
	public JSONObject registerParams(AuthType type){
		// This builds the same optional fields as toJson, but nests the credentials under
		// "authentication", keyed by the auth type.
		Map<String, Object> map = new HashMap<String, Object>();
		if(this.fullName != null && !this.fullName.equals("")) map.put("fullName", fullName);
		if(this.avatarUrl != null && !this.avatarUrl.equals("")) map.put("avatarUrl", avatarUrl);
		if(this.customValues != null && !this.customValues.isEmpty())map.put("custom", customValues);
		if(this.metaValues != null && !this.metaValues.isEmpty()) map.put("metadata", metaValues);

		String jsonFixed = new Gson().toJson(map);
		JSONObject jsData = null;
		try {	
			jsData = new JSONObject(jsonFixed);
			JSONObject auth = new JSONObject();
			// Every type except INTERNAL_TOKEN uses its enum name lower-cased as the key, for
			// example FACEBOOK becomes "facebook" and EMAIL becomes "email". INTERNAL_TOKEN needs
			// the camel-case key "internalToken", which toLowerCase would not produce.
			if(!type.equals(AuthType.INTERNAL_TOKEN)){
				// authenticators.get(type) must already hold a node for this type. The registerBy*
				// methods add one just before calling register.
				auth.put(type.name() .toLowerCase(), authenticators.get(type).toJson());
			} else {
				JSONObject internalTokenData = authenticators.get(type).toJson();
				auth.put("internalToken", internalTokenData);
			}
			jsData.put("authentication", auth);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsData;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		// Null strings and zero timestamps are left out entirely rather than printed as null or 0.
		String id = (this.id!=null)? "id="+this.id+", ":"";
		String fullName = (this.fullName!=null)? "fullName="+this.fullName+", ":"";
		String avatarUrl = (this.avatarUrl!=null)? "avatarUrl="+this.avatarUrl+", ":"";
		String createdAt = (this.createdAt!=0)? "createdAt="+this.createdAt+", ":"";
		String updatedAt = (this.updatedAt!=0)? "updatedAt="+this.updatedAt+", ":"";
		// The custom part always begins with ", ", even when the map is null. Any parser of this
		// output must expect that separator.
		String customValues = ", ";
		if(this.customValues!=null){
			customValues += "custom="+this.customValues+", ";
		}
		String metaValues = (this.metaValues!=null)? "metadata="+this.metaValues+", ":"";
		String authentication = (this.authenticators!=null)? "authentication="+this.authenticators:"";


		sb.append(id).append(fullName).append(avatarUrl).append(createdAt).append(updatedAt)
		.append(customValues).append(metaValues).append(authentication);
		sb.append("}");

		return sb.toString();
	}

	/**
	 * Method to parse the user recieved as json from api into the invoking user.
	 *
	 * @param response the response
	 */
	public void parseRestResponse(String response){
		// This merges into the current object. Keys missing from the response leave the existing
		// values untouched, and a null response changes nothing.
		if(response != null){
			try {
				JSONObject jsob = new JSONObject(response);

				if(jsob.has("id")){
					this.setId(jsob.getString("id"));
				} 
				if(jsob.has("fullName")){
					String fullName = jsob.getString("fullName");
					// org.json's getString returns the text "null" for a JSON null. Checking for
					// that string, and for "", keeps an existing name from being overwritten by an
					// empty server value.
					if(fullName != null && !fullName.equals("") && !fullName.equals("null")) this.setFullName(fullName);
				}
				if(jsob.has("avatarUrl")){
					String avatarUrl = jsob.getString("avatarUrl");
					if(avatarUrl != null && !avatarUrl.equals("") && !avatarUrl.equals("null")) this.setAvatarUrl(jsob.getString("avatarUrl"));
				}	
				if(jsob.has("custom")) {
					// Nested values come back as Gson's generic types, so numbers arrive as Double
					// and objects as maps.
					Type mapType = new TypeToken<HashMap<String, Object>>(){}.getType();
					HashMap<String, Object> userCI = new Gson().fromJson(jsob.getString("custom"), mapType);
					// An empty or null map in the response does not clear the local custom values; the
					// previous map is kept.
					if(userCI != null && !userCI.isEmpty())this.setCustomValues(userCI);
				}
				if(jsob.has("metadata")) {
					Type mapType = new TypeToken<HashMap<String, Object>>(){}.getType();
					HashMap<String, Object> userCI = new Gson().fromJson(jsob.getString("metadata"), mapType);
					if(userCI != null && !userCI.isEmpty())this.setMetaValues(userCI);
				}
				if(jsob.has("createdAt")) this.setCreatedAt(jsob.getLong("createdAt"));
				if(jsob.has("updatedAt")) this.setUpdatedAt(jsob.getLong("updatedAt"));
				if(jsob.has("authentication")){
					// Authentication is merged into the existing authenticators object rather than
					// replacing it.
					this.authenticators.parseRestResponse(jsob.getString("authentication"));
				}
			} catch (JSONException e) {
				// On a parse error, fields assigned before the failing key stay applied. The
				// object can end up partly updated.
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Parses the json a user object.
	 *
	 * @param response the json in response
	 * @return the then parsed user
	 */
	private static RalrinexUser parseRestResponseIntoUser(String response){
		RalrinexUser user = new RalrinexUser();
		if(response != null){
			try {
				JSONObject jsob = new JSONObject(response);

				if(jsob.has("id")){
					user.setId(jsob.getString("id"));
				} 
				if(jsob.has("fullName")){
					String fullName = jsob.getString("fullName");
					if(fullName != null && !fullName.equals("") && !fullName.equals("null")) user.setFullName(fullName);
				}
				if(jsob.has("avatarUrl")){
					String avatarUrl = jsob.getString("avatarUrl");
					if(avatarUrl != null && !avatarUrl.equals("") && !avatarUrl.equals("null")) user.setAvatarUrl(jsob.getString("avatarUrl"));
				}	
				if(jsob.has("custom")) {
					Type mapType = new TypeToken<HashMap<String, Object>>(){}.getType();
					HashMap<String, Object> userCI = new Gson().fromJson(jsob.getString("custom"), mapType);
					if(userCI != null && !userCI.isEmpty())user.setCustomValues(userCI);
				}
				if(jsob.has("metadata")) {
					Type mapType = new TypeToken<HashMap<String, Object>>(){}.getType();
					HashMap<String, Object> userCI = new Gson().fromJson(jsob.getString("metadata"), mapType);
					if(userCI != null && !userCI.isEmpty())user.setMetaValues(userCI);
				}
				if(jsob.has("createdAt")) user.setCreatedAt(jsob.getLong("createdAt"));
				if(jsob.has("updatedAt")) user.setUpdatedAt(jsob.getLong("updatedAt"));
				if(jsob.has("authentication")){
					user.authenticators.parseRestResponse(jsob.getString("authentication"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return user;
	}

	/**
	 * Parses the rest list respose.
	 *
	 * @param response the list of users in json format
	 * @return the array list of users
	 */
	public static ArrayList<RalrinexUser> parseRestListResponse(String response){
		ArrayList<RalrinexUser> userList = new ArrayList<RalrinexUser>();

		try {
			if(response!=null){
				JSONArray jsar = new JSONArray(response);

				for(int i=0; i < jsar.length(); i++){
					RalrinexUser user = new RalrinexUser();
					if(jsar.getJSONObject(i).has("id")){
						user.setId(jsar.getJSONObject(i).getString("id"));
					} 
					if(jsar.getJSONObject(i).has("fullName")){
						String fullName = jsar.getJSONObject(i).getString("fullName");
						if(fullName != null && !fullName.equals("") && !fullName.equals("null")) user.setFullName(fullName);
					}
					if(jsar.getJSONObject(i).has("avatarUrl")){
						String avatarUrl = jsar.getJSONObject(i).getString("avatarUrl");
						if(avatarUrl != null && !avatarUrl.equals("") && !avatarUrl.equals("null")) user.setAvatarUrl(avatarUrl);
					}	
					// getString throws for a missing key rather than returning null, so the has()
					// check is what guards this branch.
					if(jsar.getJSONObject(i).has("custom") && jsar.getJSONObject(i).getString("custom")!=null) {
						Type mapType = new TypeToken<HashMap<String, Object>>(){}.getType();
						HashMap<String, Object> userCI = new Gson().fromJson(jsar.getJSONObject(i).getString("custom"), mapType);
						if(userCI != null && !userCI.isEmpty())user.setCustomValues(userCI);
					}
					if(jsar.getJSONObject(i).has("metadata") && jsar.getJSONObject(i).getString("metadata")!=null) {
						Type mapType = new TypeToken<HashMap<String, Object>>(){}.getType();
						HashMap<String, Object> userCI = new Gson().fromJson(jsar.getJSONObject(i).getString("metadata"), mapType);
						if(userCI != null && !userCI.isEmpty())user.setMetaValues(userCI);
					}
					if(jsar.getJSONObject(i).has("createdAt")) user.setCreatedAt(jsar.getJSONObject(i).getLong("createdAt"));
					if(jsar.getJSONObject(i).has("updatedAt")) user.setUpdatedAt(jsar.getJSONObject(i).getLong("updatedAt"));

					if(jsar.getJSONObject(i).has("authentication")){
						user.getAuthenticators().parseRestResponse(jsar.getJSONObject(i).getString("authentication"));
					}

					// A user is added only after all its fields parsed. A failure inside one
					// element drops that element and every element after it.
					userList.add(user);
				}

				return userList;
			} 
		} catch (JSONException e1) {}

		return userList;
	}


	/**
	 * Deletes the invoking user from the api.
	 *
	 * @return the answer of the api
	 */
	public RalrinexResult<String> delete() {
		// The id goes into the path as is; if this user has no id, the path ends in "/users/null".
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/"+this.getId();

		String url = ENDPOINT; 
		Logger.v(TAG, "URL " + url);


		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		Logger.v(TAG, "delete HEADERS "+headers.toString());

		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.DELETE, url, headers, null);
		RalrinexResult<String> result;
		// In batch mode the request is only queued, so every synchronous call here returns null
		// instead of a result. Callers must handle null before calling hasError().
		if(KRestClient.isBatchEnabled()){
			result = null;
		} else {
			if(!rawResponse.hasError()){
				Logger.i(TAG, "Delete user response: "+rawResponse.getResult());
				// A successful delete returns the fixed text "OK", not the server body.
				result = new RalrinexResult<String>(false, "OK", null);
			} else {
				Logger.e(TAG, "Delete user response: "+rawResponse.getErrorResult().toString());
				result = new RalrinexResult<String>(true, null, rawResponse.getErrorResult());
			}
		}
		return result;
	}

	/**
	 * Deletes the invoking user from the api in an asynchronous way.
	 *
	 * @param listener the listener
	 */
	public void deleteAsync(final RalrinexListener<String> listener) {
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/"+this.getId();

		String url = ENDPOINT; 
		Logger.v(TAG, "URL " + url);


		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		Logger.v(TAG, "delete HEADERS "+headers.toString());

		try {
			KRestClient.executeAsync(RequestMethod.DELETE, url, headers, null, new KRestListener() {
				@Override
				public void onComplete(String response) {
					if(listener!=null){
						Logger.i(TAG, "delete user Complete. Response "+response);
						// The listener always receives status 204 and "OK", whatever body the
						// server sent.
						listener.onComplete(new RalrinexResponse<String>(204, "OK"));
					}
				}

				@Override
				public void onError(RalrinexError exception) {		
					if(listener!=null){
						Logger.e(TAG, "onError on delete user "+exception.toString());
						listener.onError(exception);
					}
				}
			});
		} catch(Exception e) {
			// Failures thrown while starting the request reach the listener as error (-1, 3) with
			// the exception message.
			if(listener != null) listener.onError(new RalrinexError(-1, 3,e.getMessage()));
		}
	}
	
	
	/**
	 * Replace custom value of the invoking user from the api.
	 *
	 * @param customValues the new custom fields
	 * @return the result of the api
	 */
	public RalrinexResult<RalrinexUser> replaceCustomValues(Map<String, Object> customValues) {
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/"+this.getId();

		String url = ENDPOINT; 


		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		Map<String, Object> map = new HashMap<String, Object>();
		// "custom" is always set, even to null or an empty map. Gson omits null map entries by
		// default, so a null argument sends no "custom" key. An empty map sends "custom":{}.
		map.put("custom", customValues);
		if(this.metaValues!=null && !this.metaValues.isEmpty()) map.put("metadata", metaValues);
		if(this.fullName!=null && !this.fullName.equals("")) map.put("fullName", fullName);
		if(this.avatarUrl!=null && !this.avatarUrl.equals("")) map.put("avatarUrl", avatarUrl);

		/** serialize the object into the jsonBody */
		String jsonFixed = new Gson().toJson(map);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", jsonFixed));

		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.PUT, url, headers, params);
		RalrinexResult<RalrinexUser> result;
		if(KRestClient.isBatchEnabled()){
			result = null;
		} else {
			if(!rawResponse.hasError()){
				Logger.i(TAG, "Replace user's custom response: "+rawResponse.getResult());
				// The local user is rebuilt from the server's reply. The customValues argument is
				// never stored directly on this object.
				this.parseRestResponse(rawResponse.getResult());
				result = new RalrinexResult<RalrinexUser>(false, this, null);
			} else {
				Logger.e(TAG, "Replace user's custom response: "+rawResponse.getErrorResult().toString());
				result = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
			}
		}
		return result;
	}
	
	/**
	 * Replace custom value of the invoking user from the api in an asynchronous way.
	 *
	 * @param customValues the new custom fields
	 * @param listener the listener
	 */
	public void replaceCustomValuesAsync(Map<String, Object> customValues, final RalrinexListener<RalrinexUser> listener) {
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/"+this.getId();

		String url = ENDPOINT; 


		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
		
		Map<String, Object> map = new HashMap<String, Object>();
		// Same body rule as replaceCustomValues: a null argument drops the key, and an empty map
		// is sent as {}.
		map.put("custom", customValues);
		if(this.metaValues!=null && !this.metaValues.isEmpty()) map.put("metadata", metaValues);
		if(this.fullName!=null && !this.fullName.equals("")) map.put("fullName", fullName);
		if(this.avatarUrl!=null && !this.avatarUrl.equals("")) map.put("avatarUrl", avatarUrl);

		/** serialize the object into the jsonBody */
		String jsonFixed = new Gson().toJson(map);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", jsonFixed));

		try {
			KRestClient.executeAsync(RequestMethod.PUT, url, headers, params, new KRestListener() {
				@Override
				public void onComplete(String response) {
					if(listener!=null){
						Logger.i(TAG, "updateCustomValues Complete. Response "+response);
						// The response is applied only when a listener is present. With a null
						// listener the server changes but this object is not updated.
						parseRestResponse(response);
						listener.onComplete(new RalrinexResponse<RalrinexUser>(200, RalrinexUser.this));
					}
				}
	
				@Override
				public void onError(RalrinexError exception) {	
					if(listener!=null){
						Logger.e(TAG, "onError on updateCustomValues "+exception.toString());
						listener.onError(exception);
					}
				}
			});
		} catch(Exception e) {
			if(listener != null) listener.onError(new RalrinexError(-1, 3,e.getMessage()));
		}
	}

	
	/**
	 * Replace the invoking user from the api.
	 *
	 * @return the result of the api
	 */
	public RalrinexResult<RalrinexUser> replace() {
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/"+this.getId();

		String url = ENDPOINT; 


		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		Map<String, Object> map = new HashMap<String, Object>();
		// Empty or null fields are omitted, so replace cannot clear them on the server. Use
		// replaceCustomValues with an empty map to send an empty "custom" value.
		if(this.customValues!=null && !this.customValues.isEmpty()) map.put("custom", customValues);
		if(this.metaValues!=null && !this.metaValues.isEmpty()) map.put("metadata", metaValues);
		if(this.fullName!=null && !this.fullName.equals("")) map.put("fullName", fullName);
		if(this.avatarUrl!=null && !this.avatarUrl.equals("")) map.put("avatarUrl", avatarUrl);

		/** serialize the object into the jsonBody */
		String jsonFixed = new Gson().toJson(map);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", jsonFixed));

		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.PUT, url, headers, params);
		RalrinexResult<RalrinexUser> result;
		if(KRestClient.isBatchEnabled()){
			result = null;
		} else {
			if(!rawResponse.hasError()){
				Logger.i(TAG, "Replace user response: "+rawResponse.getResult());
				this.parseRestResponse(rawResponse.getResult());
				result = new RalrinexResult<RalrinexUser>(false, this, null);
			} else {
				Logger.e(TAG, "Replace user response: "+rawResponse.getErrorResult().toString());
				result = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
			}
		}
		return result;
	}

	/**
	 * Replace the invoking user from the api in an asynchronous way.
	 *
	 * @param listener the listener
	 */
	public void replaceAsync(final RalrinexListener<RalrinexUser> listener) {
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/"+this.getId();

		String url = ENDPOINT; 


		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
		
		Map<String, Object> map = new HashMap<String, Object>();
		if(this.customValues!=null && !this.customValues.isEmpty()) map.put("custom", customValues);
		if(this.metaValues!=null && !this.metaValues.isEmpty()) map.put("metadata", metaValues);
		if(this.fullName!=null && !this.fullName.equals("")) map.put("fullName", fullName);
		if(this.avatarUrl!=null && !this.avatarUrl.equals("")) map.put("avatarUrl", avatarUrl);

		/** serialize the object into the jsonBody */
		String jsonFixed = new Gson().toJson(map);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", jsonFixed));

		try {
			KRestClient.executeAsync(RequestMethod.PUT, url, headers, params, new KRestListener() {
				@Override
				public void onComplete(String response) {
					if(listener!=null){
					Logger.i(TAG, "replace user Complete. Response "+response);
					parseRestResponse(response);
					listener.onComplete(new RalrinexResponse<RalrinexUser>(200, RalrinexUser.this));
					}
				}
	
				@Override
				public void onError(RalrinexError exception) {	
					if(listener!=null){
					Logger.e(TAG, "onError on replace user "+exception.toString());
					listener.onError(exception);
					}
				}
			});
		}  catch(Exception e) {
			if(listener != null) listener.onError(new RalrinexError(-1, 3,e.getMessage()));
		}
	}

	/**
	 * Gets the user from the api and return as a RalrinexUser.
	 *
	 * @param userId the user _id to get from api
	 * @return the result of the api
	 */
	public RalrinexResult<RalrinexUser> get(String userId) {
		// The fetched data is merged into this instance, which may be a different user than the
		// one it represented before. Fields the response lacks keep their old values.
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/"+userId;

		String url = ENDPOINT; 


		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.GET, url, headers, null);
		RalrinexResult<RalrinexUser> result;
		if(KRestClient.isBatchEnabled()){
			result = null;
		} else {
			if(!rawResponse.hasError()){
				Logger.i(TAG, "Get user response: "+rawResponse.getResult());

				this.parseRestResponse(rawResponse.getResult());

				result = new RalrinexResult<RalrinexUser>(false, this, null);
			} else {
				Logger.e(TAG, "Get user response: "+rawResponse.getErrorResult().toString());
				result = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
			}
		}
		return result;
	}

	/**
	 * Gets the user from the api and return as a RalrinexUser in an asynchronous way.
	 *
	 * @param userId the user _id to get from api
	 * @param listener the listener
	 */
	public void getAsync(final String userId, final RalrinexListener<RalrinexUser> listener) {
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/"+userId;

		String url = ENDPOINT; 

		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		try {
			KRestClient.executeAsync(RequestMethod.GET, url, headers, null, new KRestListener() {
				@Override
				public void onComplete(final String response) {
					if(listener!=null){
						Logger.i(TAG, "get user Complete. Response"+response);
						// Handler(Callback) binds to the Looper of the thread running onComplete,
						// and throws if that thread has none. The listener is then called back on
						// that same thread.
						final Handler handler = new Handler(new Handler.Callback() {

							@Override
							public boolean handleMessage(Message msg) {
								if (msg.what == 1)
									listener.onComplete(new RalrinexResponse<RalrinexUser>(200, RalrinexUser.this));
								return true;
							}
						});
			            // Parsing runs on a separate thread. The message with what == 1 is sent
			            // only after parseRestResponse returns, so the listener sees the fully
			            // parsed user.
			            new Thread(new Runnable() {
							
							@Override
							public void run() {
								parseRestResponse(response);
								handler.sendEmptyMessage(1);
								
							}
						}).start();
					}
	
				}
	
				@Override
				public void onError(RalrinexError exception) {	
					if(listener!=null){
						Logger.e(TAG, "onError on get "+exception);
						listener.onError(exception);
					}
				}
			});
		}  catch(Exception e) {
			if(listener != null) listener.onError(new RalrinexError(-1, 3,e.getMessage()));
		}	
	}

	
	/**
	 * Query users whose have this email associated.
	 *
	 * @param query the RalrinexQuery Object to perform the query to the api
	 * @return the users searched if they exist.
	 */
	public static RalrinexResult<ArrayList<RalrinexUser>> queryByEmail(RalrinexQuery query){
		// Only the service path is passed; queryByAuth prefixes environment and server version.
		String url = "/users/auth/email/queryTwo"; 
		return queryByAuth(url, query);
	}
	 
	
	/**
	 * Query users whose have this email associated in an asynchronous way.
	 *
	 * @param query the RalrinexQuery Object to perform the query to the api
	 * @param listener the listener
	 */
	public static void queryByEmailAsync(final RalrinexQuery query, final RalrinexListener<ArrayList<RalrinexUser>> listener){
		String url = "/users/auth/email/queryTwo"; 
		queryByAuthAsync(url, query, listener);
	}

	/**
	 * Query users whose have this facebook id associated.
	 *
	 * @param query the RalrinexQuery Object to perform the query to the api
	 * @return the users searched if they exist.
	 */
	public static RalrinexResult<ArrayList<RalrinexUser>> queryByFacebook(RalrinexQuery query){
		String url = "/users/auth/facebook/queryTwo"; 
		return queryByAuth(url, query);
	}
	 
	
	/**
	 * Query users whose have this facebook id associated in an asynchronous way.
	 *
	 * @param query the RalrinexQuery Object to perform the query to the api
	 * @param listener the listener
	 */
	public static void queryByFacebookAsync(final RalrinexQuery query, final RalrinexListener<ArrayList<RalrinexUser>> listener){
		String url = "/users/auth/facebook/queryTwo"; 
		queryByAuthAsync(url, query, listener);
	}
	 

	/**
	 * Query users.
	 *
	 * @param serviceURL the kind of query
	 * @param query the RalrinexQuery Object to perform the query to the api
	 * @return the users searched if they exist.
	 */
	private static RalrinexResult<ArrayList<RalrinexUser>> queryByAuth(String serviceURL, RalrinexQuery query){
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion();

		String url = ENDPOINT+serviceURL; 

		// This mutates the caller's query object; it stays set to FIND after the call.
		query.setType(QueryType.FIND);

		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The query is sent as its toString() form under the "json" parameter of a POST.
		params.add(new BasicNameValuePair("json", query.toString()));

		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.POST, url, headers, params);
		RalrinexResult<ArrayList<RalrinexUser>> result;
		if(KRestClient.isBatchEnabled()){
			result = null;
		} else {
			if(!rawResponse.hasError()){
				Logger.i(TAG, "Query users response: "+rawResponse.getResult());

				// A body that fails to parse still yields a successful result, holding an empty or
				// partial list.
				ArrayList<RalrinexUser> responseContent = parseRestListResponse(rawResponse.getResult());
				result = new RalrinexResult<ArrayList<RalrinexUser>>(false, responseContent, null);
			} else {
				Logger.e(TAG, "Query users response: "+rawResponse.getErrorResult().toString());
				result = new RalrinexResult<ArrayList<RalrinexUser>>(true, null, rawResponse.getErrorResult());
			}
		}
		return result;
	}	

	/**
	 * Query users in an asynchronous way.
	 *
	 * @param serviceURL the kind of query
	 * @param query the RalrinexQuery Object to perform the query to the api
	 * @param listener the listener
	 */
	private static void queryByAuthAsync(String serviceURL, final RalrinexQuery query, final RalrinexListener<ArrayList<RalrinexUser>> listener){
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion();

		String url = ENDPOINT+serviceURL; 

		query.setType(QueryType.FIND);

		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", query.toString()));

		try {
			KRestClient.executeAsync(RequestMethod.POST, url, headers, params, new KRestListener() {
				@Override
				public void onComplete(String response) {
					if(listener!=null){
					Logger.i(TAG, "queryByAuth Complete. Response"+response);
					ArrayList<RalrinexUser> responseContent = parseRestListResponse(response);
					listener.onComplete(new RalrinexResponse<ArrayList<RalrinexUser>>(200, responseContent));
					}
				}
	
				@Override
				public void onError(RalrinexError exception) {	
					if(listener!=null){
					Logger.e(TAG, "onError on queryByAuth "+exception);
					listener.onError(exception);
					}
				}
			});
		} catch(Exception e) {
			if(listener != null) listener.onError(new RalrinexError(-1, 3,e.getMessage()));
		}
	}	

	
	/**
	 * Register a user by email.
	 *
	 * @param email the email of the user
	 * @param password the password of the user
	 * @param verificationCode the verificationCode of the user
	 * @return the invoking RalrinexUser
	 * @warning You need call requestCode method to verify the email and obtain the verificationCode of the user.
	 */
	public RalrinexResult<RalrinexUser> registerByEmail(String email, String password, String verificationCode){
		// The credentials are added to this user's authenticators before the request. They remain
		// there even if registration then fails.
		try {
			this.authenticators.addAuthenticator(new RalrinexAuthNode(email));
			this.authenticators.addPassword(password);
			this.authenticators.addValidationCode(verificationCode);
		} catch (IOException e) {
			e.printStackTrace();
			return new RalrinexResult<RalrinexUser>(true, null, new RalrinexError(-1, 3,e.getMessage()));
		}
		return register(AuthType.EMAIL);
	}

	/**
	 * Register a user by email in an asynchronous way.
	 *
	 * @param email the email of the user
	 * @param password the password of the user
	 * @param verificationCode the verificationCode of the user
	 * @param listener the listener
	 * @warning You need call requestCode method to verify the email and obtain the verificationCode of the user.
	 */
	public void registerByEmailAsync(final String email, String password, String verificationCode, final RalrinexListener<RalrinexUser> listener){
		try {
			this.authenticators.addAuthenticator(new RalrinexAuthNode(email));
			this.authenticators.addPassword(password);
			this.authenticators.addValidationCode(verificationCode);
		} catch (IOException e) {
			e.printStackTrace();
			listener.onError(new RalrinexError(-1, 3,e.getMessage()));
			return;
		}
		registerAsync(AuthType.EMAIL, listener);
	}

	/**
	 * Register a user and login by email.
	 *
	 * @param email the email of the user
	 * @param password the password of the user
	 * @param verificationCode the verificationCode of the user
	 * @return the RalrinexSession object obtained as result of the login
	 * @warning You need call requestCode method to verify the email and obtain the verificationCode of the user.
	 */
	public RalrinexResult<RalrinexSession> registerAndLoginByEmail(String email, String password, String verificationCode){
		RalrinexResult<RalrinexUser> registerResult = registerByEmail(email, password, verificationCode);
		
		// Login runs only after registration succeeds, reusing the same email and password. A
		// registration error is passed through unchanged as the session error.
		return (registerResult.hasError())? new RalrinexResult<RalrinexSession>(true, null, registerResult.getErrorResult()):RalrinexSession.openByEmail(email, password);
	}
	
	/**
	 * Register a user and login by email in an asynchronous way.
	 *
	 * @param email the email of the user
	 * @param password the password of the user
	 * @param verificationCode the verificationCode of the user
	 * @param listener the listener
	 * @warning You need call requestCode method to verify the email and obtain the verificationCode of the user.
	 */
	public void registerAndLoginByEmailAsync(final String email, final  String password, String verificationCode, final RalrinexListener<RalrinexSession> listener){
		registerByEmailAsync(email, password, verificationCode, new RalrinexListener<RalrinexUser>() {
			
			@Override
			public void onError(RalrinexError exception) {
				// The outer listener is dereferenced without a null check, so a null listener
				// causes a NullPointerException.
				listener.onError(exception);
			}
			
			@Override
			public void onComplete(RalrinexResponse<RalrinexUser> object) {
				
				// The session opens only after the registration callback reports completion.
				RalrinexSession.openByEmailAsync(email, password, new RalrinexListener<RalrinexSession>() {
					
					@Override
					public void onError(RalrinexError exception) {
						listener.onError(exception);
						
					}
					
					@Override
					public void onComplete(RalrinexResponse<RalrinexSession> object) {
						listener.onComplete(object);
						
					}
				});
			}
		});
	}



	/**
	 * Register a user to the api.
	 *
	 * @param authType the auth type of the register (one of RalrinexAuthNode.AuthType)
	 * @return the result of the api
	 */
	private RalrinexResult<RalrinexUser> register(AuthType authType) {
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users";

		String url = ENDPOINT; 


		// Registration builds headers with false as the first argument, unlike the other user
		// calls here, which pass true.
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(false, false);

		// registerParams can return null on a JSONException; the toString below would then throw.
		JSONObject map = this.registerParams(authType);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));

		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.POST, url, headers, params);
		RalrinexResult<RalrinexUser> result;
		if(KRestClient.isBatchEnabled()){
			result = null;
		} else {
			if(!rawResponse.hasError()){
				Logger.i(TAG, "Register response: "+rawResponse.getResult());
				this.parseRestResponse(rawResponse.getResult());
				result = new RalrinexResult<RalrinexUser>(false, this, null);
			} else {
				Logger.e(TAG, "Register response: "+rawResponse.getErrorResult().toString());
				result = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
			}
		}
		return result;
	}

	/**
	 * Register a user to the api in an asynchronous way.
	 *
	 * @param authType the auth type of the register (one of RalrinexAuthNode.AuthType)
	 * @param listener the listener
	 */
	private void registerAsync(AuthType authType, final RalrinexListener<RalrinexUser> listener) {
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users";

		String url = ENDPOINT; 


		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(false, false);

		JSONObject map = this.registerParams(authType);
	
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));

		try {
			KRestClient.executeAsync(RequestMethod.POST, url, headers, params, new KRestListener() {
				@Override
				public void onComplete(String response) {
					if(listener!=null){
					Logger.i(TAG, "register Complete. Response"+response);
					parseRestResponse(response);
					listener.onComplete(new RalrinexResponse<RalrinexUser>(200, RalrinexUser.this));
					}
				}
	
				@Override
				public void onError(RalrinexError exception) {	
					if(listener!=null){
					Logger.e(TAG, "onError on register "+exception);
					listener.onError(exception);
					}
				}
			});
		}  catch(Exception e) {
			if(listener != null) listener.onError(new RalrinexError(-1, 3,e.getMessage()));
		}
	}


	/**
	 * Register a user by facebook.
	 *
	 * @param facebookId the facebook _id of the user
	 * @param facebookToken the facebook token of the user
	 * @return the invoking RalrinexUser
	 */
	public RalrinexResult<RalrinexUser> registerByFacebook(String facebookId, String facebookToken){
		// This adds a Facebook node built from the id and token. registerParams then sends it
		// under the key "facebook".
		this.authenticators.addAuthenticator(new RalrinexAuthNode(facebookId, facebookToken));
		return register(AuthType.FACEBOOK);
	}

	/**
	 * Register a user by facebook in an asynchronous way.
	 *
	 * @param facebookId the facebook _id of the user
	 * @param facebookToken the facebook token of the user
	 * @param listener the listener
	 */
	public void registerByFacebookAsync(String facebookId, String facebookToken, RalrinexListener<RalrinexUser> listener){
		this.authenticators.addAuthenticator(new RalrinexAuthNode(facebookId, facebookToken));
		registerAsync(AuthType.FACEBOOK, listener);
	}

	/**
	 * Register a user and login by facebook.
	 *
	 * @param facebookId the facebook _id of the user
	 * @param facebookToken the facebook token of the user
	 * @return the RalrinexSession object obtained as result of the login
	 */
	public RalrinexResult<RalrinexSession> registerAndLoginByFacebook(String facebookId, String facebookToken){
		RalrinexResult<RalrinexUser> registerResult = registerByFacebook(facebookId, facebookToken);
		
		return (registerResult.hasError())? new RalrinexResult<RalrinexSession>(true, null, registerResult.getErrorResult()):RalrinexSession.openByFacebook(facebookId, facebookToken);
	}
	
	/**
	 * Register a user and login by facebook.
	 *
	 * @param facebookId the facebook _id of the user
	 * @param facebookToken the facebook token of the user
	 * @param listener the listener
	 */
	public void registerAndLoginByFacebookAsync(final String facebookId, final String facebookToken, final RalrinexListener<RalrinexSession> listener){
		registerByFacebookAsync(facebookId, facebookToken, new RalrinexListener<RalrinexUser>() {
			
			@Override
			public void onError(RalrinexError exception) {
				listener.onError(exception);
			}
			
			@Override
			public void onComplete(RalrinexResponse<RalrinexUser> object) {
				
				RalrinexSession.openByFacebookAsync(facebookId, facebookToken, new RalrinexListener<RalrinexSession>() {
					
					@Override
					public void onError(RalrinexError exception) {
						listener.onError(exception);
						
					}
					
					@Override
					public void onComplete(RalrinexResponse<RalrinexSession> object) {
						listener.onComplete(object);
						
					}
				});
			}
		});
	}
	
	
	/**
	 * REGISTER BY INTERNAL TOKEN
	 */

	/**
	 * Register a user by internal token.
	 *
	 * @param accessToken the token from ralrinex of this app
	 * @return the invoking RalrinexUser
	 */
	public RalrinexResult<RalrinexUser> registerByInternalToken(String accessToken){
		// An empty node is added first, and the token is attached through addAppInternalToken.
		// registerParams later reads this node under INTERNAL_TOKEN.
		this.authenticators.addAuthenticator(new RalrinexAuthNode());
		this.authenticators.addAppInternalToken(accessToken);
		return register(AuthType.INTERNAL_TOKEN);
	}

	/**
	 *  Register a user by internal token
	 *
	 * @param accessToken the token from ralrinex of this app
	 * @param userId the Id of the user in the internal app
	 * @return the invoking RalrinexUser
	 */
	public RalrinexResult<RalrinexUser> registerByInternalToken(String accessToken, String userId){
		this.authenticators.addAuthenticator(new RalrinexAuthNode());
		this.authenticators.addAppInternalToken(accessToken);
		this.authenticators.addAppInternalId(userId);
		return register(AuthType.INTERNAL_TOKEN);
	}
	
	/**
	 * Register a user by internal token in an asynchronous way.
	 *
	 * @param accessToken the access from ralrinex of this app
	 * @param listener the listener
	 */
	public void registerByInternalTokenAsync(String accessToken, RalrinexListener<RalrinexUser> listener){
		this.authenticators.addAuthenticator(new RalrinexAuthNode());
		this.authenticators.addAppInternalToken(accessToken);
		registerAsync(AuthType.INTERNAL_TOKEN, listener);
	}
	
	/**
	 * Register a user by internal token
	 *
	 * @param accessToken the token from ralrinex of this app
	 * @param userId the Id of the user in the internal app
	 * @param listener the listener
	 */
	public void registerByInternalTokenAsync(String accessToken, String userId, RalrinexListener<RalrinexUser> listener){
		this.authenticators.addAuthenticator(new RalrinexAuthNode());
		this.authenticators.addAppInternalToken(accessToken);
		this.authenticators.addAppInternalId(userId);
		registerAsync(AuthType.INTERNAL_TOKEN, listener);
	}
	
	/**
	 *  Register a user and login by internal token
	 *
	 * @param accessToken the token from ralrinex of this app
	 * @return the RalrinexSession object obtained as result of the login
	 */
	public RalrinexResult<RalrinexSession> registerAndLoginByInternalToken(String accessToken){
		RalrinexResult<RalrinexUser> registerResult = registerByInternalToken(accessToken);
		
		if(registerResult.hasError()){
			return new RalrinexResult<RalrinexSession>(true, null, registerResult.getErrorResult());
		} else {
			// Without a caller-supplied user id, the internal id for login is taken from the
			// registered user's authenticator, as filled in from the server's reply.
			String _id = registerResult.getResult().authenticators.getAuthenticator(AuthType.INTERNAL_TOKEN).getInternalId();
			// registerResult.getResult() is this same instance, because register returns this on
			// success.
			return RalrinexSession.openByInternalToken(accessToken, _id);
		}
		
	}
	
	/**
	 * Register a user and login by internal token
	 *
	 * @param accessToken the token from ralrinex of this app
	 * @param userId the Id of the user in the internal app
	 * @return the RalrinexSession object obtained as result of the login
	 */
	public RalrinexResult<RalrinexSession> registerAndLoginByInternalToken(String accessToken, String userId){
		RalrinexResult<RalrinexUser> registerResult = registerByInternalToken(accessToken, userId);
		
		// When the caller supplies userId, that value is used for login directly, not the one the
		// server returned.
		return (registerResult.hasError())? new RalrinexResult<RalrinexSession>(true, null, registerResult.getErrorResult()):RalrinexSession.openByInternalToken(accessToken, userId);
	}

	/**
	 * Register a user and login by internal token
	 *
	 * @param accessToken the token from ralrinex of this app
	 * @param listener the listener
	 */
	public void registerAndLoginByInternalTokenAsync(final String accessToken, final RalrinexListener<RalrinexSession> listener){
		this.registerByInternalTokenAsync(accessToken, new RalrinexListener<RalrinexUser>() {
			
			@Override
			public void onError(RalrinexError exception) {
				listener.onError(exception);
			}
			
			@Override
			public void onComplete(RalrinexResponse<RalrinexUser> object) {
				// The internal id is read from the registered user returned in the response, which
				// is this instance after parsing.
				String _id = object.getContent().authenticators.getAuthenticator(AuthType.INTERNAL_TOKEN).getInternalId();
				RalrinexSession.openByInternalTokenAsync(accessToken, _id, new RalrinexListener<RalrinexSession>() {
					
					@Override
					public void onError(RalrinexError exception) {
						listener.onError(exception);
						
					}
					
					@Override
					public void onComplete(RalrinexResponse<RalrinexSession> object) {
						listener.onComplete(object);
						
					}
				});
				
			}
		});
	}
		
	/**
	 * Register a user and login by internal token
	 *
	 * @param accessToken the token from ralrinex of this app
	 * @param userId the Id of the user in the internal app
	 * @param listener the listener
	 */
	public void registerAndLoginByInternalTokenAsync(final String accessToken, final String userId, final RalrinexListener<RalrinexSession> listener){
		this.registerByInternalTokenAsync(accessToken, userId, new RalrinexListener<RalrinexUser>() {
			
			@Override
			public void onError(RalrinexError exception) {
				listener.onError(exception);
			}
			
			@Override
			public void onComplete(RalrinexResponse<RalrinexUser> object) {
				
				// The caller's userId is reused for login.
				RalrinexSession.openByInternalTokenAsync(accessToken, userId, new RalrinexListener<RalrinexSession>() {
					
					@Override
					public void onError(RalrinexError exception) {
						listener.onError(exception);
						
					}
					
					@Override
					public void onComplete(RalrinexResponse<RalrinexSession> object) {
						listener.onComplete(object);
						
					}
				});
				
			}
		});
	}
	

	/**
	 * Request a code (by email) for email auth operation (register, change email and reset password)
	 * using no custom template and no language.
	 * 
	 * @param operationType an operation type of OperationType
	 * @param email 	the email to request code
	 * @return the result of the api
	 */
	public static RalrinexResult<String> requestCode(OperationType operationType, String email){
		return requestCode(operationType, email, null, null);
	}

	/**
	 * Request a code (by email) for email auth operation (register, change email and reset password)
	 * The optional parameter template is the URL of the customized HTML for the email.
	 * The optional parameter language is the language for the email.
	 * 
	 * @param operationType an operation type of OperationType
	 * @param email 	the email to request code
	 * @param template	the optional customized HTML
	 * @param language	the optional language to HTML
	 * @return the result of the api
	 */
	public static RalrinexResult<String> requestCode(OperationType operationType, String email, String template, String language){
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/auth/email/token?email="+Uri.encode(email)+"&operation_type=";

		String url; 
		// REGISTER_EMAIL and ADD_EMAIL share the "register_new_email" operation. Only CHANGE_EMAIL
		// and RESET_PASSWORD map to distinct operations.
		switch (operationType) {
		case REGISTER_EMAIL:
		case ADD_EMAIL:
			url = ENDPOINT + "register_new_email";
			break;
		case CHANGE_EMAIL:
			url = ENDPOINT + "change_email";
			break;
		case RESET_PASSWORD:
			url = ENDPOINT + "reset_password";
			break;
		default:
			return new RalrinexResult<String>(true, null, new RalrinexError(-1, 3, "Wrong operationType"));
		}
		
		// Blank or whitespace-only values are skipped. Other values are URL-encoded into the query
		// string.
		if(template!=null && !template.trim().equals("")) url += "&template="+Uri.encode(template);
		if(language!=null && !language.trim().equals("")) url += "&language="+Uri.encode(language);

		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.GET, url, headers, null);
		RalrinexResult<String> result;
		if(KRestClient.isBatchEnabled()){
			result = null;
		} else {
			if(!rawResponse.hasError()){
				Logger.i(TAG, "Request code response: "+rawResponse.getResult());
				// On success the raw response is returned unchanged, with the server body as its
				// result.
				result = rawResponse;
			} else {
				Logger.e(TAG, "Request code response: "+rawResponse.getErrorResult().toString());
				result = new RalrinexResult<String>(true, null, rawResponse.getErrorResult());
			}
		}
		return result;
	}
	
	/**
	 * Request a code (by email) for email auth operation (register, change email and reset password)
	 * in an asynchronous way, using no custom template and no language.
	 *
	 * @param operationType an operation type of OperationType
	 * @param email the email to request code
	 * @param listener the listener
	 */
	public static void requestCodeAsync(OperationType operationType, String email, RalrinexListener<String> listener){
		requestCodeAsync(operationType, email, null, null, listener);
	}

	/**
	 * Request a code (by email) for email auth operation (register, change email and reset password)
	 * The optional parameter template is the URL of the customized HTML for the email.
	 * The optional parameter language is the language for the email.
	 *
	 * @param operationType the operation type of OperationType
	 * @param email 	the email to request code
	 * @param template	the optional customized HTML
	 * @param language	the optional language to HTML
	 * @param listener the listener
	 */
	public static void requestCodeAsync(OperationType operationType, String email, String template, String language, final RalrinexListener<String> listener) {
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/auth/email/token?email="+Uri.encode(email)+"&operation_type=";

		String url; 
		switch (operationType) {
		case REGISTER_EMAIL:
		case ADD_EMAIL:
			url = ENDPOINT+"register_new_email";
			break;
		case CHANGE_EMAIL:
			url = ENDPOINT+"change_email";
			break;
		case RESET_PASSWORD:
			url = ENDPOINT+"reset_password";
			break;
		default:
			listener.onError(new RalrinexError(-1, 3, "Wrong operationType"));
			url = ENDPOINT;
			break;
		}
		
		// Same optional-parameter rule as the synchronous requestCode.
		if(template!=null && !template.trim().equals("")) url += "&template="+Uri.encode(template);
		if(language!=null && !language.trim().equals("")) url += "&language="+Uri.encode(language);

		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		
		try {
			KRestClient.executeAsync(RequestMethod.GET, url, headers, null, new KRestListener() {
				@Override
				public void onComplete(String response) {
					if(listener!=null){
					Logger.i(TAG, "requestCode Complete. Response"+response);
					listener.onComplete(new RalrinexResponse<String>(200, response));
					}
				}
	
				@Override
				public void onError(RalrinexError exception) {	
					if(listener!=null){
					Logger.e(TAG, "onError on requestCode "+exception);
					listener.onError(exception);
					}
				}
			});
		} catch(Exception e) {
			if(listener!=null) listener.onError(new RalrinexError(-1, 3, e.getMessage()));
		}
	}
	


	/**
	 * UPDATE EMAIL
	 */

	/**
	 * Updates the invoking user's email.
	 *
	 * @param email the new email
	 * @param password the password
	 * @param verificationCode the verification code sent to email
	 * @return the result of the api
	 * @warning You need call requestCode method previously to verify the email and obtain the verificationCode of the user.
	 */
	public RalrinexResult<RalrinexUser> updateEmail(String email, String password, String verificationCode) {
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/"+this.getId() + "/auth/email";
		String url = ENDPOINT; 

		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
	
		// The validation code goes out under "validationCode". The reset endpoints use
		// "verificationCode" for the same kind of value.
		JSONObject map = new JSONObject();
		try {
			map.put("email", email);
			map.put("password", password);
			map.put("validationCode", verificationCode);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));

		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.PUT, url, headers, params);
		RalrinexResult<RalrinexUser> result;
		if(KRestClient.isBatchEnabled()){
			result = null;
		} else {
			if(!rawResponse.hasError()){
				Logger.i(TAG, "Update email response: "+rawResponse.getResult());
				this.parseRestResponse(rawResponse.getResult());
				result = new RalrinexResult<RalrinexUser>(false, this, null);
			} else {
				Logger.e(TAG, "Update email response: "+rawResponse.getErrorResult().toString());
				result = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
			}
		}

		return result;
	}
	
	/**
	 * Update invoking user's email in an asynchronous way.
	 *
	 * @param email the new email
	 * @param password the password
	 * @param verificationCode the verification code sent to email
	 * @param listener the listener
	 * @warning You need call requestCode method previously to verify the email and obtain the verificationCode of the user.
	 */
	public void updateEmailAsync(String email, String password, String verificationCode, final RalrinexListener<RalrinexUser> listener) {
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/"+this.getId() + "/auth/email";
		String url = ENDPOINT; 

		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
	
		JSONObject map = new JSONObject();
		try {
			map.put("email", email);
			map.put("password", password);
			map.put("validationCode", verificationCode);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));

		try {
			KRestClient.executeAsync(RequestMethod.PUT, url, headers, params, new KRestListener() {
				@Override
				public void onComplete(String response) {
					if(listener!=null){
					Logger.i(TAG, "updateEmail Complete. Response"+response);
					parseRestResponse(response);
					listener.onComplete(new RalrinexResponse<RalrinexUser>(200, RalrinexUser.this));
					}
				}
	
				@Override
				public void onError(RalrinexError exception) {	
					if(listener!=null){
					Logger.e(TAG, "onError on updateEmail "+exception);
					listener.onError(exception);
					}
				}
			});
		} catch(Exception e) {
			if(listener!=null) listener.onError(new RalrinexError(-1, 3, e.getMessage()));
		}
	}
	

	/**
	 * UPDATE FACEBOOK ACCOUNT
	 */
	
	/**
	 * Updates the invoking user's facebook account.
	 *
	 * @param facebookId the new facebook_id
	 * @param facebookToken the new facebook_token
	 * @return the result of the api
	 * @warning You need call FB API to obtain a valid facebook _id and a valid facebook token from user.
	 */
	public RalrinexResult<RalrinexUser> updateFacebookAccount(String facebookId, String facebookToken){
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/"+this.getId() + "/auth/facebook";
		String url = ENDPOINT; 


		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		JSONObject map = new JSONObject();
		try {
			// The Facebook id travels under "uid" and the token under "accessToken".
			map.put("uid", facebookId);
			map.put("accessToken", facebookToken);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));

		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.PUT, url, headers, params);
		RalrinexResult<RalrinexUser> result;
		if(KRestClient.isBatchEnabled()){
			result = null;
		} else {
			if(!rawResponse.hasError()){
				Logger.i(TAG, "Update facebook response: "+rawResponse.getResult());
				this.parseRestResponse(rawResponse.getResult());
				result = new RalrinexResult<RalrinexUser>(false, this, null);
			} else {
				Logger.e(TAG, "Update facebook response: "+rawResponse.getErrorResult().toString());
				result = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
			}
		}
		return result;
	}
	
	/**
	 * Updates the invoking user's facebook to the api in an asynchronous way.
	 *
	 * @param facebookId the new facebook_id
	 * @param facebookToken the new facebook_token
	 * @param listener the listener
	 * @warning You need call FB API to obtain a valid facebook _id and a valid facebook token from user.
	 */
	public void updateFacebookAccountAsync(String facebookId, String facebookToken, final RalrinexListener<RalrinexUser> listener){
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/"+this.getId() + "/auth/facebook";
		String url = ENDPOINT; 


		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		JSONObject map = new JSONObject();
		try {
			map.put("uid", facebookId);
			map.put("accessToken", facebookToken);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));

		try {
			KRestClient.executeAsync(RequestMethod.PUT, url, headers, params, new KRestListener() {
				@Override
				public void onComplete(String response) {
					if(listener!=null){
					Logger.i(TAG, "updateFacebookAccount Complete. Response"+response);
					parseRestResponse(response);
					listener.onComplete(new RalrinexResponse<RalrinexUser>(200, RalrinexUser.this));
					}
				}
	
				@Override
				public void onError(RalrinexError exception) {	
					if(listener!=null){
					Logger.e(TAG, "onError on updateFacebookAccount "+exception);
					listener.onError(exception);
					}
				}
			});
		} catch(Exception e) {
			if(listener!=null) listener.onError(new RalrinexError(-1, 3, e.getMessage()));
		}
	}
	

	/**
	 * UPDATE APP's INTERNAL TOKEN
	 */

	/**
	 * Updates the invoking user's app internal token at the api
	 *
	 * @param accessToken the new access token
	 * @return the invoking RalrinexUser
	 */
	public RalrinexResult<RalrinexUser> updateInternalToken(String accessToken){
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/"+this.getId() + "/auth/internalToken";
		String url = ENDPOINT; 


		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		JSONObject map = new JSONObject();
		try {
			map.put("accessToken", accessToken);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));

		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.PUT, url, headers, params);
		RalrinexResult<RalrinexUser> result;
		if(KRestClient.isBatchEnabled()){
			result = null;
		} else {
			if(!rawResponse.hasError()){
				Logger.i(TAG, "Update internal token response: "+rawResponse.getResult());
				this.parseRestResponse(rawResponse.getResult());
				result = new RalrinexResult<RalrinexUser>(false, this, null);
			} else {
				Logger.e(TAG, "Update internal token response: "+rawResponse.getErrorResult().toString());
				result = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
			}
		}
		return result;
	}
	
	/**
	 * Updates the invoking user's app internal token at the user in an asynchronous way.
	 *
	 * @param accessToken the new access token
	 * @param listener the listener
	 */
	public void updateInternalTokenAsync(final String accessToken, final RalrinexListener<RalrinexUser> listener){
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/"+this.getId() + "/auth/internalToken";
		String url = ENDPOINT; 


		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		JSONObject map = new JSONObject();
		try {
			map.put("accessToken", accessToken);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));

		try {
			KRestClient.executeAsync(RequestMethod.PUT, url, headers, params, new KRestListener() {
				@Override
				public void onComplete(String response) {
					if(listener!=null){
					Logger.i(TAG, "updateAppInternalToken Complete. Response"+response);
					parseRestResponse(response);
					// In the asynchronous path, the globally stored app internal token is updated
					// only after the server confirms the change.
					Ralrinex.setAppInternalToken(accessToken);
					listener.onComplete(new RalrinexResponse<RalrinexUser>(200, RalrinexUser.this));
					}
				}
	
				@Override
				public void onError(RalrinexError exception) {	
					if(listener!=null){
					Logger.e(TAG, "onError on updateAppInternalToken "+exception);
					listener.onError(exception);
					}
				}
			});
		} catch(Exception e) {
			if(listener!=null) listener.onError(new RalrinexError(-1, 3, e.getMessage()));
		}
	}
	
	
	
	/**
	 * UPDATE PASS
	 */

	/**
	 * Updates the invoking user's password at the api.
	 *
	 * @param newPassword the new password
	 * @param oldPassword the current password
	 * @return the result of the api
	 */
	public RalrinexResult<RalrinexUser> changePassword(String newPassword, String oldPassword){
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/"+this.getId() + "/auth/email";
		String url = ENDPOINT; 

		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
	
		JSONObject map = new JSONObject();
		try {
			// This requires an EMAIL authenticator to already exist on this user; its email
			// identifies the account together with the old password.
			map.put("email", this.getAuthenticators().getAuthenticator(AuthType.EMAIL).getEmail());
			map.put("newPassword", newPassword);
			// The current password goes under "password" and the replacement under "newPassword".
			map.put("password", oldPassword);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));

		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.PUT, url, headers, params);
		RalrinexResult<RalrinexUser> result;
		if(KRestClient.isBatchEnabled()){
			result = null;
		} else {
			if(!rawResponse.hasError()){
				Logger.i(TAG, "Change pass response: "+rawResponse.getResult());
				this.parseRestResponse(rawResponse.getResult());
				result = new RalrinexResult<RalrinexUser>(false, this, null);
			} else {
				Logger.e(TAG, "Change pass response: "+rawResponse.getErrorResult().toString());
				result = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
			}
		}
		return result;
	}
	
	/**
	 * Updates the invoking user's password at the api in an asynchronous way.
	 *
	 * @param newPassword the new password
	 * @param oldPassword the current password
	 * @param listener the listener
	 */
	public void changePasswordAsync(String newPassword, String oldPassword, final RalrinexListener<RalrinexUser> listener){
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/"+this.getId() + "/auth/email";
		String url = ENDPOINT; 


		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		JSONObject map = new JSONObject();
		try {
			map.put("email", this.getAuthenticators().getAuthenticator(AuthType.EMAIL).getEmail());
			map.put("newPassword", newPassword);
			map.put("password", oldPassword);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));

		try {
			KRestClient.executeAsync(RequestMethod.PUT, url, headers, params, new KRestListener() {
				@Override
				public void onComplete(String response) {
					if(listener!=null){
					Logger.i(TAG, "changePassword Complete. Response"+response);
					parseRestResponse(response);
					listener.onComplete(new RalrinexResponse<RalrinexUser>(200, RalrinexUser.this));
					}
				}
	
				@Override
				public void onError(RalrinexError exception) {	
					if(listener!=null){
					Logger.e(TAG, "onError on changePassword "+exception);
					listener.onError(exception);
					}
				}
			});
		} catch(Exception e) {
			if(listener!=null) listener.onError(new RalrinexError(-1, 3, e.getMessage()));
		}
	}

	/**
	 * RESET PASSWORD
	 */

	/**
	 * Resets the password.
	 *
	 * @param email the email
	 * @param newPassword the new password
	 * @param verificationCode the verification code sent to email
	 * @return the result of the api
	 * @warning You need call requestCode method previously to verify the email and obtain the verificationCode of the user.
	 */
	public static RalrinexResult<RalrinexUser> resetPassword(String email, String newPassword, String verificationCode){

		// This is static, so it needs no user object; the account is chosen only by the email in
		// the body.
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/auth/email/reset";
		String url = ENDPOINT; 

		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
	
		JSONObject map = new JSONObject();
		try {
			map.put("email", email);
			map.put("newPassword", newPassword);
			map.put("verificationCode", verificationCode);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));

		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.PUT, url, headers, params);
		RalrinexResult<RalrinexUser> result;
		if(KRestClient.isBatchEnabled()){
			result = null;
		} else {
			if(!rawResponse.hasError()){
				Logger.i(TAG, "Reset pass response: "+rawResponse.getResult());
				// A new user object is built from the reply; no existing instance is changed.
				RalrinexUser user = parseRestResponseIntoUser(rawResponse.getResult());
				result = new RalrinexResult<RalrinexUser>(false, user, null);
			} else {
				Logger.e(TAG, "Reset pass response: "+rawResponse.getErrorResult().toString());
				result = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
			}
		}
		return result;
	}

	/**
	 * Updates the user password at the api.
	 *
	 * @param email the email
	 * @param newPassword the new password
	 * @param verificationCode the verification code sent to email
	 * @param listener the listener
	 * @warning You need call requestCode method previously to verify the email and obtain the verificationCode of the user.
	 */
	public static void resetPasswordAsync(String email, String newPassword, String verificationCode, final RalrinexListener<RalrinexUser> listener){
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/auth/email/reset";
		String url = ENDPOINT; 


		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		JSONObject map = new JSONObject();
		try {
			map.put("email", email);
			map.put("newPassword", newPassword);
			map.put("verificationCode", verificationCode);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));

		try {
			KRestClient.executeAsync(RequestMethod.PUT, url, headers, params, new KRestListener() {
				@Override
				public void onComplete(String response) {
					if(listener!=null){
					Logger.i(TAG, "resetPassword Complete. Response"+response);
					RalrinexUser user = parseRestResponseIntoUser(response);
					listener.onComplete(new RalrinexResponse<RalrinexUser>(200, user));
					}
				}
	
				@Override
				public void onError(RalrinexError exception) {	
					if(listener!=null){
					Logger.e(TAG, "onError on resetPassword "+exception);
					listener.onError(exception);
					}
				}
			});
		} catch(Exception e) {
			if(listener!=null) listener.onError(new RalrinexError(-1, 3, e.getMessage()));
		}
	}
	

	/**
	 * Resets the password of the invoking user's email account.
	 *
	 * @param newPassword the new password
	 * @param verificationCode the verification code sent to email
	 * @return the result of the api
	 * @warning You need call requestCode method previously to verify the email and obtain the verificationCode of the user.
	 */
	public RalrinexResult<RalrinexUser> resetPassword(String newPassword, String verificationCode){

		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/auth/email/reset";
		String url = ENDPOINT; 

		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
	
		JSONObject map = new JSONObject();
		try {
			// The email comes from this user's EMAIL authenticator, which must be present.
			map.put("email", this.getAuthenticators().getAuthenticator(AuthType.EMAIL).getEmail());
			map.put("newPassword", newPassword);
			map.put("verificationCode", verificationCode);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));

		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.PUT, url, headers, params);
		RalrinexResult<RalrinexUser> result;
		if(KRestClient.isBatchEnabled()){
			result = null;
		} else {
			if(!rawResponse.hasError()){
				Logger.i(TAG, "Reset pass response: "+rawResponse.getResult());
				// Even though this is an instance method, the synchronous version returns a
				// freshly parsed user and leaves this one unchanged. The asynchronous version
				// below updates this instance instead.
				RalrinexUser user = parseRestResponseIntoUser(rawResponse.getResult());
				result = new RalrinexResult<RalrinexUser>(false, user, null);
			} else {
				Logger.e(TAG, "Reset pass response: "+rawResponse.getErrorResult().toString());
				result = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
			}
		}
		return result;
	}

	/**
	 * Updates the user password at the api.
	 *
	 * @param newPassword the new password
	 * @param verificationCode the verification code sent to email
	 * @param listener the listener
	 * @warning You need call requestCode method previously to verify the email and obtain the verificationCode of the user.
	 */
	public void resetPasswordAsync(String newPassword, String verificationCode, final RalrinexListener<RalrinexUser> listener){
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/auth/email/reset";
		String url = ENDPOINT; 

		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		JSONObject map = new JSONObject();
		try {
			map.put("email", this.getAuthenticators().getAuthenticator(AuthType.EMAIL).getEmail());
			map.put("newPassword", newPassword);
			map.put("verificationCode", verificationCode);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));

		try {
			KRestClient.executeAsync(RequestMethod.PUT, url, headers, params, new KRestListener() {
				@Override
				public void onComplete(String response) {
					if(listener!=null){
					Logger.i(TAG, "resetPassword Complete. Response"+response);
					// Unlike the synchronous resetPassword, this path merges the reply into this
					// instance.
					parseRestResponse(response);
					listener.onComplete(new RalrinexResponse<RalrinexUser>(200, RalrinexUser.this));
					}
				}
	
				@Override
				public void onError(RalrinexError exception) {	
					if(listener!=null){
					Logger.e(TAG, "onError on resetPassword "+exception);
					listener.onError(exception);
					}
				}
			});
		} catch(Exception e) {
			if(listener!=null) listener.onError(new RalrinexError(-1, 3, e.getMessage()));
		}
	}
	

	
	
	/*
	 * GET INTERNAL TOKEN TWO
	 */
	
	/**
	 * Get the user's new secure internal token
	 *
	 * @return the new secure internal token as String
	 */
	public static RalrinexResult<String> getInternalTokenTwo(){
		// The path uses the globally stored user id from Ralrinex.getUserId(), not any instance id,
		// so this works without a user object.
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/"+Ralrinex.getUserId() + "/auth/internalTokenTwo";

		String url = ENDPOINT; 


		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.GET, url, headers, null);
		RalrinexResult<String> result;
		if(KRestClient.isBatchEnabled()){
			result = null;
		} else {
			if(!rawResponse.hasError()){
				// the response carries the access token, so it is not logged
				Logger.i(TAG, "Get internalTokenTwo response received");
				try {
					JSONObject responseObj = new JSONObject(rawResponse.getResult());
					// Only the "accessToken" field of the reply is returned.
					result = new RalrinexResult<String>(false, responseObj.getString("accessToken"), null);
				} catch (Exception e){
					result = new RalrinexResult<String>(true, null, new RalrinexError(0, 0, e.getMessage()));
				}
				
				} else {
				Logger.e(TAG, "Get internalTokenTwo response: "+rawResponse.getErrorResult().toString());
				result = new RalrinexResult<String>(true, null, rawResponse.getErrorResult());
			}
		}
		return result;
	}
	
	/**
	 * Get the user's new secure internal token in an asynchronous way.
	 *
	 * @param listener the listener
	 */
	public static void getInternalTokenTwoAsync(final RalrinexListener<String> listener){
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+
				Ralrinex.getServerVersion()+"/users/"+Ralrinex.getUserId() + "/auth/internalTokenTwo";

		String url = ENDPOINT; 

		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		try {
			KRestClient.executeAsync(RequestMethod.GET, url, headers, null, new KRestListener() {
				@Override
				public void onComplete(String response) {
					if(listener!=null){
					// the response carries the access token, so it is not logged
					Logger.i(TAG, "updateAppInternalToken Complete.");
					try {
						JSONObject responseObj = new JSONObject(response);
						// A reply without "accessToken" is reported to the listener as error (0,
						// 0) instead of completion.
						listener.onComplete(new RalrinexResponse<String>(200, responseObj.getString("accessToken")));
					} catch(JSONException e){
						Logger.e(TAG, "onError on get internalTokenTwo "+e.getMessage());
						listener.onError(new RalrinexError(0, 0, e.getMessage()));
					}
					
					}
				}
	
				@Override
				public void onError(RalrinexError exception) {	
					if(listener!=null){
					Logger.e(TAG, "onError on get internalTokenTwo "+exception);
					listener.onError(exception);
					}
				}
			});
		} catch(Exception e) {
			if(listener!=null) listener.onError(new RalrinexError(-1, 3, e.getMessage()));
		}
	}
	
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no special contents to flag.
		return 0;
	}

	/**
	 * Field order here must match the order the Parcel constructor reads them: id, fullName,
	 * avatarUrl, createdAt, updatedAt, custom bundle, meta bundle, authenticators. Reordering
	 * either side shifts every later read onto the wrong value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null string is written as "", so a user that crosses a parcel comes back with ""
		// instead of null. For id that means getId() returns "" after unparcelling.
		if (this.id != null) {
			dest.writeString(this.id);
		} else {
			dest.writeString("");
		}
		if (this.fullName != null) {
			dest.writeString(this.fullName);
		} else {
			dest.writeString("");
		}
		if (this.avatarUrl != null) {
			dest.writeString(this.avatarUrl);
		} else {
			dest.writeString("");
		}
		dest.writeLong(this.createdAt);
		dest.writeLong(this.updatedAt);
		
		// Each map goes in its own Bundle under the same key "map". A null map is replaced by an
		// empty HashMap, so the reader's bundle.get("map") is never null and the cast in the
		// Parcel constructor always has a map to work with.
		Bundle bundle = new Bundle();
		if(this.customValues!=null){
			bundle.putSerializable("map",customValues);
		} else{
			bundle.putSerializable("map", new HashMap<String,Object>());
		}
		dest.writeBundle(bundle);
		Bundle bundle2 = new Bundle();
		if(this.metaValues!=null){
			bundle2.putSerializable("map",metaValues);
		} else{
			bundle2.putSerializable("map", new HashMap<String,Object>());
		}
		dest.writeBundle(bundle2);
		// The authenticators go last, matching the final readParcelable call in the Parcel
		// constructor.
		dest.writeParcelable(this.authenticators, 0);
	}

}
