package com.ralrinex.org.notifications;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestListener;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.Logger;
import com.ralrinex.org.devices.RalrinexDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RalrinexNotifications {

	private final static String TAG = "Notifications";

	/**
	 * Blocks on the GCM register call and on the backend save, so this must not run on the main
	 * thread; returns true only when both succeed.
	 */
	public static boolean registerCurrentDevice(Context ctx, String senderId)
	{
		boolean success = false;
		// Verificamos que tenemos el servicio de Google Play instalado
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
		if (status == ConnectionResult.SUCCESS) {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
			try
			{
				// Register device on GCMServers
				String registration = gcm.register(senderId);
				// An empty registration id counts as failure and nothing is saved.
				if (registration.equals(""))
				{
					Log.w(TAG, "Device not registered on GCM");
				}
				else
				{
					// The sender id is stored only after GCM returns a registration id.
					Ralrinex.setSenderId(senderId);
					RalrinexDevice device = new RalrinexDevice(registration, true, null, null);
					RalrinexResult<RalrinexDevice> response = device.save(ctx);
				
					if (response.getErrorResult() != null)
					{
						Log.w(TAG, response.getErrorResult().getDescription());
					}
					else
					{
						Logger.i(TAG, "Device registered on GCM and updated on Ralrinex backend");
						success = true;						
					}				
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		else {
			Log.w(TAG, "Google Play Services is not available on this device. You need it in order to send and receive notifications");
		}
		return success;
	}

	/**
	 * Work runs on a new thread, so listener callbacks arrive off the calling thread; the listener
	 * must not be null, since every path calls it.
	 */
	public static void registerCurrentDeviceAsync(final Context ctx, final String senderId, final RalrinexListener<RalrinexDevice> listener)
	{
		try
		{
			// Verificamos que tenemos el servicio de Google Play instalado
			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
			// When Play Services is missing the error is reported at once on the calling thread.
			if (status == ConnectionResult.SUCCESS) {
				new Thread(new Runnable() {					
					@Override
					public void run() {
						
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
						try
						{
							// Register device on GCMServers
							String registration = gcm.register(senderId);
							if (registration.equals(""))
							{
								// Error codes -1 and 3 are the same ones used for every failure in
								// this class.
								listener.onError(new RalrinexError( -1, 3, "Device not registered on GCM. gcm.register(SENDER) call fails"));
							}
							else
							{
								Ralrinex.setSenderId(senderId);
								RalrinexDevice device = new RalrinexDevice(registration, true, null, null);
								// The outer listener gets the save result unchanged, whether
								// complete or error.
								device.saveAsync(ctx, new RalrinexListener<RalrinexDevice>() {

									@Override
									public void onComplete(RalrinexResponse<RalrinexDevice> result) {
										listener.onComplete(result);
									}

									@Override
									public void onError(RalrinexError error) {
										listener.onError(error);
									}
								});
							}
						} catch (Exception e) {
							listener.onError(new RalrinexError( -1, 3, e.getMessage()));
						}					
					}
				}).start();	
			} 
			else {
				listener.onError(new RalrinexError(-1, 3, "Google Play Services is not available on this device. You need it in order to send and receive notifications"));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends with no options and no custom data.
	 */
	public static void sendAsync(final String bodyMessage, final ArrayList<String> userIds, RalrinexListener<String> listener)
	{
		sendAsync(bodyMessage, userIds, null, null, listener);
	}

	/**
	 * 
	 * <p>
	 * Push a notification to a list of devices. The notification is associated with the user id. The message has a body and more options which can be included in custom parameter
	 * </p> 
	 * @param bodyMessage the message body of the notification message
	 * @param userIds the ids of the users to notify
	 * @param options the options of the notification message
	 * @param custom a key-value map with user defined data. 
	 * @param listener receives the server response or the error
	 */	
	public static void sendAsync(final String bodyMessage, final ArrayList<String> userIds, final RalrinexNotificationsOptions options, Map<String, Object> custom, final RalrinexListener<String> listener)
	{
		// Sends a PUT to <environment>/<version>/notifications/users with the whole payload as one
		// form field named "json".
		String ENDPOINT = Ralrinex.getEnvironment() + "/"  + Ralrinex.getServerVersion();
		String url = ENDPOINT + "/notifications/users";			
		final ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		JsonObject map = new JsonObject();
		// userIds must not be null, since Gson gives a JSON null that getAsJsonArray cannot turn
		// into an array.
		JsonArray jsar = new Gson().toJsonTree(userIds).getAsJsonArray();
		try{
			map.addProperty("bodyMessage", bodyMessage);				
			map.add("userIds", jsar);
			// options and custom are written only when given; absent keys are not sent as null.
			if (options!=null)
			{
				map.add("options", new Gson().toJsonTree(options, RalrinexNotificationsOptions.class));
			}
			if (custom!=null)
			{
				map.add("custom", new Gson().toJsonTree(custom, new TypeToken<HashMap<String, Object>>() {}.getType()));
			}

		}catch (Exception e1) {
			e1.printStackTrace();
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));			
		try {
			KRestClient.executeAsync(KRestClient.RequestMethod.PUT, url, headers, params, new KRestListener(){

				@Override
				public void onComplete(String result) {
					// A null listener is allowed; the result is then ignored.
					if (listener!=null){
						Logger.i(TAG, "save Complete. Response" + result);
						// Success is always reported with status 200 and the raw response body.
						RalrinexResponse<String>  kresult = new RalrinexResponse<String>(HttpStatus.SC_OK, result);	
						listener.onComplete(kresult);
					}						
				}

				@Override
				public void onError(RalrinexError e) {
					if (listener!=null){
						Logger.e(TAG, "onError on save "+e);
						listener.onError(e);
					}
				}
			});	
		} catch (Exception e) {
			if (listener!=null){
				listener.onError(new RalrinexError(-1, 3, e.getMessage()));
			}
		}
	}



	/**
	 * Sends with no options and no custom data and waits for the result.
	 */
	public static RalrinexResult<String> send(final String bodyMessage, final ArrayList<String> userIds)
	{
		return send(bodyMessage, userIds, null, null);
	}

	/**
	 * 
	 * <p>
	 * Push a notification to a list of devices. The notification is associated with the user id. The message has a body and more options which can be included in custom parameter
	 * </p> 
	 * @param bodyMessage the message body of the notification message
	 * @param userIds the ids of the users to notify
	 * @param options the options of the notification message
	 * @return the send result, or null when batch mode is enabled
	 */
	public static RalrinexResult<String> send(final String bodyMessage, final ArrayList<String> userIds, final RalrinexNotificationsOptions options, Map<String, Object> custom)
	{
		String ENDPOINT = Ralrinex.getEnvironment() + "/"  + Ralrinex.getServerVersion();
		String url = ENDPOINT + "/notifications/users";			
		final ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		JsonObject map = new JsonObject();
		JsonArray jsar = new Gson().toJsonTree(userIds).getAsJsonArray();

		try{
			map.addProperty("bodyMessage", bodyMessage);				
			map.add("userIds", jsar);	
			if (options!=null)
			{
				map.add("options",  new Gson().toJsonTree(options, RalrinexNotificationsOptions.class));
			}
			if (custom!=null)
			{
				map.add("custom", new Gson().toJsonTree(custom, new TypeToken<HashMap<String, Object>>() {}.getType()));
			}

		}catch (Exception e1) {
			e1.printStackTrace();
		}
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));	

		// The request is made before the batch check, so with batch mode on it is still sent and
		// null is returned.
		RalrinexResult<String> result = KRestClient.executeSync(KRestClient.RequestMethod.PUT, url, headers, params);
		if (KRestClient.isBatchEnabled())
		{
			// if true batch save could not return response
			return null;
		}
		else
		{
			if (result.hasError() == false)
			{				
				Logger.i(TAG, "Send notification response: " +result.getResult());	
				// On success the server body is only logged; callers always get "OK".
				return new RalrinexResult<String>(false, "OK", null);
			}
			else
			{			
				Logger.e(TAG, "Save event response: " + result.getErrorResult().toString());				
				// The error from the REST client is passed on as the result's error.
				return new RalrinexResult<String>(true, null, result.getErrorResult());
			}   
		}		
	}
}
