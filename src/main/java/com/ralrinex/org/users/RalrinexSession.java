package com.ralrinex.org.users;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestClient.RequestMethod;
import com.ralrinex.org.KRestListener;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.Logger;
import com.ralrinex.org.Utils;
import com.ralrinex.org.users.RalrinexAuthNode.AuthType;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one user's session token, user id, app id and active flag. The static methods open, read
 * and close sessions over REST, and successful calls also update the session stored in Ralrinex.
 */
public class RalrinexSession implements Parcelable {

	private static String TAG = "Session";

	private String userId;

	private String appId;

	private String sessionToken;

	private boolean active;

	public RalrinexSession() {

	}

	/**
	 * RalrinexSession Constructor.
	 * 
	 * @param in
	 */
	public RalrinexSession(Parcel in) {
		// Fields must be read in exactly the order writeToParcel writes them: userId, appId,
		// sessionToken, then active.
		this.userId = in.readString();
		this.appId = in.readString();
		this.sessionToken = in.readString();
		// writeToParcel stores active with writeValue, so it comes back as a Boolean and is
		// unboxed here.
		this.active = (Boolean) in.readValue(boolean.class.getClassLoader());

	}

	public RalrinexSession(String userId, String appId, String sessionToken) {
		this.userId = userId;
		this.appId = appId;
		this.sessionToken = sessionToken;
	}

	/**
	 * Returns the session's user id.
	 * 
	 * @return The userId as String
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * Sets the session's user id.
	 * 
	 * @param userId
	 *            The new user id of the session
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return The appId as String
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * @param appId
	 *            The appId to set
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * @return The sessionToken as String
	 */
	public String getSessionToken() {
		return sessionToken;
	}

	/**
	 * @param sessionToken
	 *            The sessionToken to set
	 */
	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	/**
	 * @return Whether the session is active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @param active
	 *            The active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (this.active ? 1231 : 1237);
		result = prime * result + ((this.appId == null) ? 0 : this.appId.hashCode());
		result = prime * result + ((this.sessionToken == null) ? 0 : this.sessionToken.hashCode());
		result = prime * result + ((this.userId == null) ? 0 : this.userId.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RalrinexSession other = (RalrinexSession) obj;
		// Equality compares all four fields, the same set hashCode combines, so equal sessions
		// hash alike.
		if (this.active != other.active)
			return false;
		if (this.appId == null) {
			if (other.appId != null)
				return false;
		} else if (!this.appId.equals(other.appId))
			return false;
		if (this.sessionToken == null) {
			if (other.sessionToken != null)
				return false;
		} else if (!this.sessionToken.equals(other.sessionToken))
			return false;
		if (this.userId == null) {
			if (other.userId != null)
				return false;
		} else if (!this.userId.equals(other.userId))
			return false;
		return true;
	}

	/**
	 * Parses a String(in JSON format) returned by REST and set every attribute.
	 * 
	 * @param response
	 */
	public void parseRestResponse(String response) {
		if (response != null) {
			try {
				JSONObject jsob;
				jsob = new JSONObject(response);
				// Only keys present in the response overwrite fields; missing keys leave the
				// current values, and a null response changes nothing.
				if (jsob.has("sessionToken")) {
					this.setSessionToken(jsob.getString("sessionToken"));
				}
				if (jsob.has("userId")) {
					this.setUserId(jsob.getString("userId"));
				}
				if (jsob.has("appId")) {
					this.setAppId(jsob.getString("appId"));
				}
				// The value is read as a string and passed to Boolean.valueOf, so "true" in any
				// letter case, or a JSON true, sets active; any other text clears it.
				if (jsob.has("active")) {
					this.setActive(Boolean.valueOf(jsob.getString("active")));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RalrinexSession [");
		if (this.userId != null)
			builder.append("userId=").append(this.userId).append(", ");
		if (this.appId != null)
			builder.append("appId=").append(this.appId).append(", ");
		if (this.sessionToken != null)
			builder.append("sessionToken=").append(this.sessionToken).append(", ");
		// Null fields are left out, but active is always printed; the session token appears in
		// plain text.
		builder.append("active=").append(this.active).append("]");
		return builder.toString();
	}

	/**
	 * Creates a session by email and password(required to identify the user).
	 * 
	 * @param email
	 * @param password
	 */
	public static RalrinexResult<RalrinexSession> openByEmail(String email, String password) {
		RalrinexResult<RalrinexSession> restResult = null;

		ArrayList<NameValuePair> kPostValues = new ArrayList<NameValuePair>();
		JSONObject map = new JSONObject();
		try {
			map.put("email", email);
			map.put("password", password);
		} catch (JSONException e1) {
			e1.printStackTrace();

			// Error code -1 with 3 is the value every local failure in this class uses.
			return new RalrinexResult<RalrinexSession>(true, null,
					new RalrinexError(-1, 3, e1.getMessage()));
		}
		// The credentials go to the server as one form field named "json" holding the serialized
		// object.
		kPostValues.add(new BasicNameValuePair("json", map.toString()));
		restResult = login(AuthType.EMAIL, kPostValues);
		return restResult;
	}

	/**
	 * Creates a session by email and password(required to identify the user).
	 * 
	 * @param email
	 * @param password
	 * @param listener
	 */
	public static void openByEmailAsync(String email, String password, final RalrinexListener<RalrinexSession> listener) {

		ArrayList<NameValuePair> kPostValues = new ArrayList<NameValuePair>();
		JSONObject map = new JSONObject();
		try {
			map.put("email", email);
			map.put("password", password);
		} catch (JSONException e1) {
			e1.printStackTrace();
			listener.onError(
					new RalrinexError(-1, 3, e1.getMessage()));
		}
		kPostValues.add(new BasicNameValuePair("json", map.toString()));
		loginAsync(AuthType.EMAIL, kPostValues, listener);
	}

	/**
	 * Login the user with the given authentication type and parameters
	 * 
	 * @param authType
	 * @param kPostParams
	 */
	private static RalrinexResult<RalrinexSession> login(AuthType authType, ArrayList<NameValuePair> kPostParams) {
		RalrinexResult<RalrinexSession> restResult = null;
		// An AuthType with no case here leaves the URL ending in "session/".
		String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/" + "session" + "/";
		switch (authType) {
		case EMAIL:
			url += "email";
			break;
		case FACEBOOK:
			url += "facebook";
			break;
		case INTERNAL_TOKEN:
			url += "internalToken";
			break;
		case INTERNAL_TOKEN_TWO:
			url += "internalTokenTwo";
			break;
		default:
			break;
		}
		ArrayList<NameValuePair> kRestHeader = Ralrinex.createRestHeader(false, false);
		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.POST, url, kRestHeader, kPostParams);

		// While batching is enabled this returns null instead of a result, and the response is not
		// parsed or stored.
		if (KRestClient.isBatchEnabled()) {
			restResult = null;
			// skipping, operation included in a batch
		} else {
			if (!rawResponse.hasError()) {
				// response and session obtained
				Logger.i(TAG, rawResponse.getResult());

				// On success the parsed token and user id also become the SDK-wide session through
				// Ralrinex, so later calls run as this user.
				RalrinexSession session = new RalrinexSession();
				session.parseRestResponse(rawResponse.getResult());
				Ralrinex.setUserSession(session.getSessionToken());
				Ralrinex.setUserId(session.getUserId());
				restResult = new RalrinexResult<RalrinexSession>(false, session, null);
			} else {
				Logger.e(TAG, rawResponse.getErrorResult().toString());
				restResult = new RalrinexResult<RalrinexSession>(true, null, rawResponse.getErrorResult());
			}
		}
		return restResult;
	}

	/**
	 * Login the user with the given authentication type and parameters
	 * 
	 * @param authType
	 * @param kPostParams
	 * @param listener
	 */
	private static void loginAsync(AuthType authType, ArrayList<NameValuePair> kPostParams,
			final RalrinexListener<RalrinexSession> listener) {
		String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/" + "session" + "/";
		switch (authType) {
		case EMAIL:
			url += "email";
			break;
		case FACEBOOK:
			url += "facebook";
			break;
		case INTERNAL_TOKEN:
			url += "internalToken";
			break;
		case INTERNAL_TOKEN_TWO:
			url += "internalTokenTwo";
			break;
		default:
			break;
		}
		ArrayList<NameValuePair> kRestHeader = Ralrinex.createRestHeader(false, false);
		try {
			// The global session is updated with or without a listener.
			KRestClient.executeAsync(RequestMethod.POST, url, kRestHeader, kPostParams, new KRestListener() {
				@Override
				public void onComplete(String response) {
					// response obtained
					RalrinexSession session = new RalrinexSession();
					session.parseRestResponse(response);
					Ralrinex.setUserSession(session.getSessionToken());
					Ralrinex.setUserId(session.getUserId());
					if (listener != null) {
						Logger.i(TAG, "login Complete. Response" + response);
						// 200 is reported here without being read from the HTTP response.
						listener.onComplete(new RalrinexResponse<RalrinexSession>(200, session));
					}
				}

				@Override
				public void onError(RalrinexError error) {
					if (listener != null) {
						Logger.e(TAG, "onError on login " + error);
						listener.onError(error);
					}

				}
			});
		} catch (Exception e) {
			if (listener != null) {
				listener.onError(
						new RalrinexError(-1, 3, e.getMessage()));
			}
		}
	}

	/**
	 * Creates a session by Facebook id and access token.
	 * 
	 * @param facebookId
	 * @param facebookToken
	 */
	public static RalrinexResult<RalrinexSession> openByFacebook(String facebookId, String facebookToken) {
		RalrinexResult<RalrinexSession> restResult = null;
		ArrayList<NameValuePair> kPostValues = new ArrayList<NameValuePair>();
		JSONObject map = new JSONObject();
		try {
			// Facebook login sends the id as "uid" and the token as "accessToken".
			map.put("uid", facebookId);
			map.put("accessToken", facebookToken);
		} catch (JSONException e1) {
			e1.printStackTrace();

			return new RalrinexResult<RalrinexSession>(true, null,
					new RalrinexError(-1, 3, e1.getMessage()));
		}
		kPostValues.add(new BasicNameValuePair("json", map.toString()));
		restResult = login(AuthType.FACEBOOK, kPostValues);
		return restResult;
	}

	/**
	 * Creates a session by Facebook id and access token.
	 * 
	 * @param facebookId
	 * @param facebookToken
	 * @param listener
	 */
	public static void openByFacebookAsync(String facebookId, String facebookToken,
			final RalrinexListener<RalrinexSession> listener) {
		ArrayList<NameValuePair> kPostValues = new ArrayList<NameValuePair>();
		JSONObject map = new JSONObject();
		try {
			map.put("uid", facebookId);
			map.put("accessToken", facebookToken);
		} catch (JSONException e1) {
			e1.printStackTrace();
			listener.onError(
					new RalrinexError(-1, 3, e1.getMessage()));
		}
		kPostValues.add(new BasicNameValuePair("json", map.toString()));
		loginAsync(AuthType.FACEBOOK, kPostValues, listener);
	}

	/**
	 * Creates a session by internal token and userId(required to identify the
	 * user).
	 * 
	 * @param internalToken
	 * @param userId
	 */
	public static RalrinexResult<RalrinexSession> openByInternalToken(String internalToken, String userId) {
		RalrinexResult<RalrinexSession> restResult = null;
		ArrayList<NameValuePair> kPostValues = new ArrayList<NameValuePair>();
		JSONObject map = new JSONObject();
		try {
			// Both values must pass Utils.isValidString, otherwise an error result is returned and
			// no request is sent.
			if (Utils.isValidString(internalToken) && Utils.isValidString(userId)) {
				map.put("accessToken", internalToken);
				map.put("userId", userId);
			} else {
				return new RalrinexResult<RalrinexSession>(true, null, new RalrinexError(-1,
						3, "No internal token or valid user."));
			}

		} catch (JSONException e1) {
			e1.printStackTrace();

			return new RalrinexResult<RalrinexSession>(true, null,
					new RalrinexError(-1, 3, e1.getMessage()));
		}
		kPostValues.add(new BasicNameValuePair("json", map.toString()));
		Logger.v(TAG, "login by internal token");
		restResult = login(AuthType.INTERNAL_TOKEN, kPostValues);
		return restResult;
	}

	/**
	 * Creates a session by internal token and userId(required to identify the
	 * user).
	 * 
	 * @param internalToken
	 * @param userId
	 * @param listener
	 */
	public static void openByInternalTokenAsync(String internalToken, String userId,
			final RalrinexListener<RalrinexSession> listener) {
		ArrayList<NameValuePair> kPostValues = new ArrayList<NameValuePair>();
		JSONObject map = new JSONObject();
		try {
			// Both values must pass Utils.isValidString, otherwise the listener gets an error and
			// no request is sent.
			if (Utils.isValidString(internalToken) && Utils.isValidString(userId)) {
				map.put("accessToken", internalToken);
				map.put("userId", userId);
			} else {
				listener.onError(new RalrinexError(-1, 3,
						"No internal token or valid user."));
				return;
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
			listener.onError(
					new RalrinexError(-1, 3, e1.getMessage()));
		}
		kPostValues.add(new BasicNameValuePair("json", map.toString()));
		Logger.v(TAG, "login by internal token");
		loginAsync(AuthType.INTERNAL_TOKEN, kPostValues, listener);
	}

	/**
	 * Creates a session by the second kind of internal token.
	 * 
	 * @param internalTokenTwo
	 */
	public static RalrinexResult<RalrinexSession> openByInternalTokenTwo(String internalTokenTwo) {
		RalrinexResult<RalrinexSession> restResult = null;
		ArrayList<NameValuePair> kPostValues = new ArrayList<NameValuePair>();
		JSONObject map = new JSONObject();
		try {
			// The token must pass Utils.isValidString, otherwise an error result is returned
			// without a request.
			if (Utils.isValidString(internalTokenTwo)) {
				map.put("accessToken", internalTokenTwo);
			} else {
				return new RalrinexResult<RalrinexSession>(true, null, new RalrinexError(-1,
						3, "Invalid internal token value"));
			}

		} catch (JSONException e1) {
			e1.printStackTrace();

			return new RalrinexResult<RalrinexSession>(true, null,
					new RalrinexError(-1, 3, e1.getMessage()));
		}
		kPostValues.add(new BasicNameValuePair("json", map.toString()));
		Logger.v(TAG, "login by internal token two");
		restResult = login(AuthType.INTERNAL_TOKEN_TWO, kPostValues);
		return restResult;
	}

	/**
	 * Creates a session by the second kind of internal token.
	 * 
	 * @param internalTokenTwo
	 * @param listener
	 */
	public static void openByInternalTokenTwoAsync(String internalTokenTwo,
			final RalrinexListener<RalrinexSession> listener) {
		ArrayList<NameValuePair> kPostValues = new ArrayList<NameValuePair>();
		JSONObject map = new JSONObject();
		try {
			// The token must pass Utils.isValidString, otherwise the listener gets an error and no
			// request is sent.
			if (Utils.isValidString(internalTokenTwo)) {
				map.put("accessToken", internalTokenTwo);
			} else {
				listener.onError(new RalrinexError(-1, 3,
						"Invalid internal token."));
				return;
			}

		} catch (JSONException e1) {
			e1.printStackTrace();

			listener.onError(
					new RalrinexError(-1, 3, e1.getMessage()));
		}
		kPostValues.add(new BasicNameValuePair("json", map.toString()));
		Logger.v(TAG, "login by internal token two");
		loginAsync(AuthType.INTERNAL_TOKEN_TWO, kPostValues, listener);
	}

	/**
	 * Closes the current session.
	 */
	public static RalrinexResult<String> close() {
		RalrinexResult<String> restResult = null;
		String url = "";
		url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/" + "session" + "/";
		Logger.v(TAG, "URL " + url);
		// The first flag differs from login, which passes false, false.
		ArrayList<NameValuePair> kRestHeader = Ralrinex.createRestHeader(true, false);
		Logger.v(TAG, "close HEADER " + kRestHeader.toString());
		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.DELETE, url, kRestHeader, null);
		// While batching is enabled this returns null and the response is ignored.
		if (KRestClient.isBatchEnabled()) {
			restResult = null;
			// skipping, operation included in a batch
		} else {
			if (!rawResponse.hasError()) {
				// response obtained
				Logger.i(TAG, "Close session response: " + rawResponse.getResult());
				// Any successful response yields the fixed result "OK"; the body is only logged.
				restResult = new RalrinexResult<String>(false, "OK", null);
			} else {
				Logger.e(TAG, "Close session response: " + rawResponse.getErrorResult().toString());
				restResult = new RalrinexResult<String>(true, null, rawResponse.getErrorResult());
			}
		}
		return restResult;
	}

	/**
	 * Closes the current session.
	 * 
	 * @param listener
	 *            A RalrinexListener to listen the request's response.
	 */
	public static void closeAsync(final RalrinexListener<String> listener) {
		String url = "";
		url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/" + "session" + "/";
		Logger.v(TAG, "URL " + url);
		ArrayList<NameValuePair> kRestHeader = Ralrinex.createRestHeader(true, false);
		Logger.v(TAG, "close HEADER " + kRestHeader.toString());
		try {
			KRestClient.executeAsync(RequestMethod.DELETE, url, kRestHeader, null, new KRestListener() {
				@Override
				public void onComplete(String responseString) {
					Logger.i(TAG, "close Complete. Response" + responseString);
					// The listener always gets status 204 with "OK", whatever body the server
					// sent.
					if (listener != null) listener.onComplete(new RalrinexResponse<String>(204, "OK"));

				}

				@Override
				public void onError(RalrinexError error) {
					Logger.e(TAG, "onError on close " + error);
					if (listener != null) listener.onError(error);
				}
			});
		} catch (Exception e) {
			if (listener != null) listener.onError(
					new RalrinexError(-1, 3, e.getMessage()));
		}
	}

	/**
	 * Gets the current user's session.
	 * 
	 * @param sessionToken
	 *            The sessionToken that will be validate.
	 */
	public static RalrinexResult<RalrinexSession> getSession(String sessionToken) {
		RalrinexResult<RalrinexSession> restResult = null;

		String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/" + "session";
		// The token is stored globally before createRestHeader is called, so the header is built
		// after the stored session already holds this token.
		Ralrinex.setUserSession(sessionToken);
		ArrayList<NameValuePair> kRestHeader = Ralrinex.createRestHeader(true, true);
		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.GET, url, kRestHeader, null);
		if (KRestClient.isBatchEnabled()) {
			restResult = null;
			// skipping, operation included in a batch
		} else {
			if (!rawResponse.hasError()) {
				// response obtained
				Logger.i(TAG, "Get session response: " + rawResponse.getResult());
				RalrinexSession session = new RalrinexSession();
				session.parseRestResponse(rawResponse.getResult());
				// Only an active session replaces the stored token and user id; an inactive one is
				// still returned, and the token set above stays in place.
				if (session.isActive()) {
					Ralrinex.setUserSession(session.getSessionToken());
					Ralrinex.setUserId(session.getUserId());
				} else {
					Log.w(TAG, "Current session is not active!!");
				}
				restResult = new RalrinexResult<RalrinexSession>(false, session, null);
			} else {
				Logger.e(TAG, "Get session response: " + rawResponse.getErrorResult().toString());
				restResult = new RalrinexResult<RalrinexSession>(true, null, rawResponse.getErrorResult());
			}
		}
		return restResult;
	}

	/**
	 * Gets the current user's session.
	 * 
	 * @param sessionToken
	 *            The sessionToken that will be validate.
	 */
	public static void getSessionAsync(String sessionToken, final RalrinexListener<RalrinexSession> listener) {
		String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/" + "session";
		// The token is stored globally before the header is built, as in getSession.
		Ralrinex.setUserSession(sessionToken);
		ArrayList<NameValuePair> kRestHeader = Ralrinex.createRestHeader(true, true);
		try {
			KRestClient.executeAsync(RequestMethod.GET, url, kRestHeader, null, new KRestListener() {
				@Override
				public void onComplete(String response) {
					if (listener != null) {
						Logger.i(TAG, "getToken Complete. Response: " + response);
						RalrinexSession session = new RalrinexSession();
						session.parseRestResponse(response);
						// An inactive session is still passed to the listener; only the stored
						// token and user id are left as set above.
						if (session.isActive()) {
							Ralrinex.setUserSession(session.getSessionToken());
							Ralrinex.setUserId(session.getUserId());
						} else {
							Log.w(TAG, "Current session is not active!!");
						}

						listener.onComplete(new RalrinexResponse<RalrinexSession>(200, session));
					}
				}

				@Override
				public void onError(RalrinexError error) {
					if (listener != null) {
						Logger.e(TAG, "onError on getToken " + error);
						listener.onError(error);
					}
				}
			});
		} catch (Exception e) {
			if (listener != null) {
				listener.onError(
						new RalrinexError(-1, 3, e.getMessage()));
			}
		}
	}

	/**
	 * Required by the Parcelable interface.
	 * 
	 * @return 0
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the RalrinexSession values to a Parcel.
	 * 
	 * @param dest
	 *            The Parcel to write to.
	 * @param flags
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null strings are written as "", so after a parcel round trip a null field becomes an
		// empty string, and the copy no longer equals the original.
		if (userId != null) {
			dest.writeString(this.userId);
		} else {
			dest.writeString("");
		}
		if (appId != null) {
			dest.writeString(this.appId);
		} else {
			dest.writeString("");
		}
		if (sessionToken != null) {
			dest.writeString(this.sessionToken);
		} else {
			dest.writeString("");
		}
		// read back with readValue in the Parcel constructor
		dest.writeValue(this.active);
	}

	/**
	 * Creates RalrinexSession instances from a Parcel.
	 */
	public static final Parcelable.Creator<RalrinexSession> CREATOR = new Parcelable.Creator<RalrinexSession>() {
		public RalrinexSession createFromParcel(Parcel in) {
			return new RalrinexSession(in);
		}

		public RalrinexSession[] newArray(int size) {
			return new RalrinexSession[size];
		}
	};

}
