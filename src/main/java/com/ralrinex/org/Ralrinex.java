package com.ralrinex.org;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The Ralrinex base class.
 * 
 * This class is the entry point to the Ralrinex API. 
 * You must initialize the SDK with {@link com.ralrinex.org.Ralrinex#initialize(Context context, String appId, KEnvironment env)} before 
 * using it.
 */
public class Ralrinex {
	
	public final static String OK = "OK";
	private static final String TAG = "Ralrinex";
	
	/* Environment */
	public static enum KEnvironment {DEV, PRE, PRO}

	/**
	 * Static state shared by the whole process; initialize must run before getContext returns
	 * anything but null.
	 */
	private static Context mContext;
	private static String SERVER_VERSION = "v1";
	private static int CONNECTION_TIMEOUT = 10000; //We wait X seconds to connect to Ralrinex server
	private static int SOCKETCONNECTION_TIMEOUT = 15000; //If the communication is broken, wait X seconds to ensure the other party is not in slow mode accepting.
	/**
	 * Milliseconds between retries; the array length sets how many retries there are.
	 */
	private static long[] RETRIES_ARRAY = new long[]{2000, 5000};
	private static String USER_ID = "";
	private static String SESSION_TOKEN = "";
	private static String APP_ID = "";
	private static String SENDER_ID = "";
    private static String APP_INTERNAL_TOKEN = "";	
	private static boolean acceptGzip = true; //When issuing http requests we accepted gzipped content by default
	private static final int DEV = 1;
	private static final int PRE = 2;
	private static final int PRO = 3;
	/**
	 * Holds either an environment number as a string ("1" to "3") or a full custom URL; the
	 * getters below tell them apart by length or parse it as a number.
	 */
	private static String ENDPOINT = "" + PRE;
	
	/**
	 * Initializes the Ralrinex SDK. Making sure to call this first is very important.
	 * 
	 * @param context application or activity context
	 * @param my_application_id the application id of your Ralrinex app
	 * @param env
	 */
	public static void initialize (Context context, String my_application_id, KEnvironment env) {
		mContext = context;			
		setAppId(my_application_id);
		// Maps enum ordinals DEV=0, PRE=1, PRO=2 to the constants 1, 2, 3, so reordering
		// KEnvironment changes which server is used.
		setEnvironment(env.ordinal() + 1);
	}
	
	/**
	 * Retrieves the current application context for internal use.
	 * @return the application context
	 */
	public static Context getContext (){
		return mContext;
	}

	/**
	 * Returns the setted AppId
	 * @return
	 */
	public static String getAppId(){
		return APP_ID;
	}
	
	/**
	 * Sets the AppId based on the Ralrinex Application.
	 * @param appId
	 */
	public static void setAppId(String appId) {
		if (appId != null){
			APP_ID = appId;
		}else{
			APP_ID = "";
		}
	}

	/**
	 * Returns the setted SenderId
	 * @return
	 */
	public static String getSenderId(){
		return SENDER_ID;

	}
	
	/**
     * Sets the SenderId based on the Google Project object.
     * @param senderId
     */
	public static void setSenderId(String senderId) {
		if (senderId != null){
			SENDER_ID = senderId;
		}else{
			SENDER_ID = "";
		}
	}

	/**
     * Sets the AppInternalToken based on Ralrinex Application object.
     * @param appInternalToken
     */
	public static void setAppInternalToken(String appInternalToken) {
	        // Unlike the other setters, a null token keeps the previous value instead of clearing
	        // it.
	        if (appInternalToken != null) {
	            APP_INTERNAL_TOKEN = appInternalToken;
	        }
	}

	/**
	 * Returns the setted AppInternalToken Id
	 * @return
	 */
	public static String getAppInternalToken(){
		return APP_INTERNAL_TOKEN;
	}

	/**
	 * Returns the setted ServerVersion value
	 * @return
	 */
	public static String getServerVersion(){
		return SERVER_VERSION;
	}
	
	/**
	 * Sets the ServerVersion based on the Ralrinex Application object.
	 * @param version
	 */
	public static void setServerAppVersion(String version) {
		if (version != null) {
			SERVER_VERSION = version;
		} else {
			// A null version falls back to the same "v1" the field starts with.
			SERVER_VERSION = "v1";
		}
	}

	/**
	 * Returns the setted Connection Timeout value
	 * @return
	 */
	public static int getConnectionTimeout(){
		return CONNECTION_TIMEOUT;
	}
	
	/**
	 * Returns the setted Socket Timeout value
	 * @return
	 */
	public static int getSocketTimeout(){
		return SOCKETCONNECTION_TIMEOUT;
	}
	
	/**
	 * Sets the Connection Timeout to wait for internet connetions. 
	 * @param timeout
	 */
	public static void setConnectionTimeout(int timeout){
		CONNECTION_TIMEOUT = timeout;
	}
	
	/**
	 * Sets the Socket Timeout in order to wait for response.
	 * @param timeout
	 */
	public static void setSocketTimeout(int timeout){
		SOCKETCONNECTION_TIMEOUT= timeout;
	}
	
	/**
	 * Sets the retry intervals
	 * @param retries
	 */
	public static void setRetryIntervals(long[] retries){
		// The array is stored as given, so later changes by the caller show up here.
		RETRIES_ARRAY= retries;
	}
	
	/**
	 * Returns the setted retry intervals
	 * @return
	 */
	public static long[] getRetryIntervals(){
		return RETRIES_ARRAY;
	}

	/**
	 * Returns the setted UserId, unique Id of App users
	 * @return
	 */
	public static String getUserId(){
		return USER_ID;
	}
	
	/**
	 * Sets the user ID, unique Id of App users.
	 * @param userId
	 */
	public static void setUserId(String userId){
		if (userId != null ){
			USER_ID = userId;
		}else{
			USER_ID = "";
		}
	}
	
	/**
	 * Sets the session token for handling open session in the communications with the Ralrinex server.
	 * @param sessionToken
	 */
	public static void setUserSession(String sessionToken){
		if (sessionToken != null) {
			SESSION_TOKEN = sessionToken;
		}else{
			SESSION_TOKEN = "";
		}
	}
	
	/**
	 * Removes the current used session token
	 */
	public static void removeUserSession(){
		SESSION_TOKEN = "";
	}
	
	/**
	 * Gets the current session token
	 * @return
	 */
	public static String getUserSession(){
		return SESSION_TOKEN;
	}
	
	//Endpoint
	/**
	 * Sets the current environment object to target to Dev, Pre or Prod depending calling params
	 * @param environment
	 */
	public static void setEnvironment(int environment){
	    // Any integer is accepted; values other than 1 to 3 fall through the switch in
	    // getEnvironment and are returned as the literal string.
	    ENDPOINT = Integer.toString(environment);
	}
	
	/**
	 * Sets the current environment to a custom endpoint
	 * @param endpoint
	 */
	public static void setCustomEnvironment(String endpoint){
		// A null or empty endpoint makes the getters use the PRE defaults.
		ENDPOINT = endpoint;
	}

	/**
	 * Sets the current environment object to target to Dev, Pre or Prod depending calling params
	 * @param environment
	 */
	public static void setEnvironment(KEnvironment environment){
	    setEnvironment(environment.ordinal() + 1);
	}
    
	/**
	 * Gets the API endpoint URL of the current environment (Dev, Pre, Prod or a custom endpoint)
	 * @return
	 */
	public static String getEnvironment(){
	        String urlEndpoint = ENDPOINT;
	        Log.v(TAG, "Endpoint from CONFIG " + urlEndpoint);
	        
	        if (urlEndpoint==null || urlEndpoint.equals("")){ // if it was not set, we set the DEFAULT
	                urlEndpoint="https://api-pre.ralrinex.com";
	        }
	        
	        // Strings of five characters or fewer are taken as an environment number; a short
	        // string that is not numeric throws NumberFormatException here.
	        if (urlEndpoint.length() <= 5){
	            switch (Integer.parseInt(urlEndpoint)) {
	                case DEV:
	                    urlEndpoint = "https://api-dev.ralrinex.com";
	                    break;
	                case PRE:
	                    urlEndpoint = "https://api-pre.ralrinex.com";
	                    break;
	                case PRO:
	                    urlEndpoint = "https://api.ralrinex.com";
	                    break;
	                default:
	                    break;
	            }
	        }
	        
	        return urlEndpoint;
	}
	
	/**
	 * Gets the current environment to be used for file uploads or downloads.
	 * @return
	 */
	public static String getFilesEnvironment(){
	    String urlEndpoint = ENDPOINT;
            Log.v(TAG, "Endpoint from CONFIG " + urlEndpoint);
            
            if (urlEndpoint==null || urlEndpoint.equals("")){ // if it was not set, we set the DEFAULT
                    urlEndpoint="https://static-pre.ralrinex.com";
            } else if (urlEndpoint.length() <= 5) {
                // As in getEnvironment, only a short string is an environment number; a custom URL
                // is returned unchanged.
                switch (Integer.parseInt(urlEndpoint)) {
                	case DEV:
                		// DEV files use plain http while every other environment uses https.
                		urlEndpoint = "http://static-dev.ralrinex.com";
                		break;
                	case PRE:
                		urlEndpoint = "https://static-pre.ralrinex.com";
                		break;
                	case PRO:
                		urlEndpoint = "https://static.ralrinex.com";
                		break;
                	default:
                		// An unknown number is returned unchanged as the files endpoint.
                		break;
                }
            }

            return urlEndpoint;
	}

	/**
	 * Gets the current environment object linked to the current environment target
	 * @return
	 */
	public static KEnvironment getCurrentEnvironment() {
	        String urlEndpoint = ENDPOINT;
	        KEnvironment en = KEnvironment.PRE;
	        
	        if (urlEndpoint != null && urlEndpoint.length() > 0 && urlEndpoint.length() <= 5) {
	                // A custom URL endpoint or an unknown number leaves the PRE default.
	                switch (Integer.parseInt(urlEndpoint)) {
	                case DEV:
	                        en = KEnvironment.DEV;
	                        break;
	                case PRE:
	                        en = KEnvironment.PRE;
	                        break;
	                case PRO:
	                        en = KEnvironment.PRO;
	                        break;
	                default:
	                        break;
	                }
	        }
	
	        return en;
	}
	/**
	 * Configures the gzip encoding in http requests
	 * @param accept It is set by default
	 */
	public static void setAcceptGzipEncoding(boolean accept){
		acceptGzip = accept;
	}
	
	/**
	 * Create default rest header.
	 * @return header list
	 */
	public static ArrayList<NameValuePair> createRestHeader(boolean addSession, boolean uploadFile){
		ArrayList<NameValuePair> reqHeaders = new ArrayList<NameValuePair>();
		// Uploads leave out the JSON content type so the upload request can set its own.
		if(!uploadFile){
			reqHeaders.add(new BasicNameValuePair("Content-Type", "application/json"));
		}
		
		reqHeaders.add(new BasicNameValuePair("Ralrinex-App-Id", Ralrinex.getAppId()));
		if (acceptGzip){
			reqHeaders.add(new BasicNameValuePair("Accept-Encoding", "gzip"));
		}
		
		/* Avoid cache */
	    reqHeaders.add(new BasicNameValuePair("Pragma","no-cache"));
	    reqHeaders.add(new BasicNameValuePair("Cache-Control","no-cache, no-store, must-revalidate"));
	    reqHeaders.add(new BasicNameValuePair("Expires","0"));
		
		String session = Ralrinex.getUserSession();
		// The token is added only when asked for and when Utils.isValidString accepts it, so a
		// cleared session sends no token header.
		if (addSession && Utils.isValidString(session)){
			reqHeaders.add(new BasicNameValuePair("Ralrinex-Session-Token", session));
		}
		
		return reqHeaders;
	}

}
