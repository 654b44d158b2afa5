package com.evsatix.bdsclient.controller;

import android.content.Context;
import android.os.Handler;

import com.evsatix.bdsclient.batch.BDSClientBatchOperations;
import com.evsatix.bdsclient.environments.BDSClientEnvironments;
import com.evsatix.bdsclient.events.BDSClientEvent;
import com.evsatix.bdsclient.events.BDSClientEventsOperations;
import com.evsatix.bdsclient.events.DefaultEventSerializer;
import com.evsatix.bdsclient.events.EventSerializer;
import com.evsatix.bdsclient.events.EventsStatusChangeListener;
import com.evsatix.mementoclient.DeviceInfoHelper;
import com.evsatix.mementoclient.MementoClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Controller to coordinate the logic of the different operations done in the client
 */
public class BDSClientController {
	/**
	 * Only one instance is kept; each init call replaces it, and getInstance returns null before
	 * the first init.
	 */
	private static BDSClientController controller;
	public static String PREFS_NAME = ".zed.bds.prefs";
	private static final String VERSION = "0.5.0";
	private int readTimeout = 15000;
	private int connectionTimeout = 10000;
	private int endSessionTimeout = 15000;
	private BDSClientBatchOperations batch;
	private BDSClientEventsOperations operations;
	private BDSClientEnvironments currentEnvironment;
	private String appId;
	private String appPassword;
	private Context ctx;
	private int visibleActivities;
	private JSONObject headerNode;
	/**
	 * These defaults apply only when the constructor path is bypassed; init always overwrites
	 * batchSize and sendingTimeout.
	 */
	private int batchSize = 10;
	private long sendingTimeout = 0;
	private boolean waitingInitEvent = true;
	private boolean controlInitAndEndSessionEvents = true;
	private boolean persistentBatch = true;
	private Map<String, String> customHeaders;
	private EventSerializer eventSerializer;
	private EventsStatusChangeListener listener;

	private BDSClientController() { }

	/**
	 * Initiates the controller using a singleton
	 * @param ctx A context to access to the application resources.
	 */
	public static BDSClientController init(Context ctx, BDSClientEnvironments currentEnvironment, String appId, String appPassword, int batchSize, long sendingTimeout) {
		controller = new BDSClientController();

		// The package name is prepended once, so every init reads the same preferences file.
		if (!PREFS_NAME.startsWith(ctx.getPackageName())) PREFS_NAME = ctx.getPackageName() + PREFS_NAME;

		controller.ctx = ctx;
		controller.currentEnvironment = currentEnvironment;
		controller.appId = appId;
		controller.appPassword = appPassword;
		controller.sendingTimeout = sendingTimeout;
		controller.batchSize = batchSize;
		controller.visibleActivities = 0;
		controller.headerNode = DeviceInfoHelper.getMetadata(ctx);
		controller.customHeaders = new HashMap<String, String>();
		
		// The serializer must be set before the batch is built, because sending reads it from the
		// controller.
		controller.setEventSerializer(new DefaultEventSerializer());
		// The batch reads the stored last-send time from the context set above, so ctx must be
		// assigned first.
		controller.batch = new BDSClientBatchOperations(controller, batchSize, sendingTimeout);
		controller.operations = new BDSClientEventsOperations(controller);

		return controller;
	}

	public static BDSClientController getInstance() {
		return controller;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppPassword() {
		return appPassword;
	}

	public BDSClientEnvironments getCurrentEnvironment() {
		return currentEnvironment;
	}

	public String getEndpoint() {
		return currentEnvironment.getUrl();
	}

	public int getReadTimeout() {
		return readTimeout;
	}


	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}


	public int getConnectionTimeout() {
		return connectionTimeout;
	}


	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getEndSessionTimeout() {
		return this.endSessionTimeout;
	}

	public void setEndSessionTimeout(int endSessionTimeout) {
		this.endSessionTimeout = endSessionTimeout < 0 ? 0 : endSessionTimeout;
	}

	public String getVersion() {
		return VERSION;
	}

	public Context getContext() {
		return this.ctx;
	}

	public BDSClientBatchOperations getBatchOperations() {
		return batch;
	}

	public BDSClientEventsOperations getEventsOperations() {
		return operations;
	}

	/**
	 * visibleActivities counts the screens reported as started but not yet stopped; it never drops
	 * below 0.
	 */
	private void onActivityStart() {
		++visibleActivities;
	}

	private void onActivityStop() {
		if(visibleActivities > 0) {
			--visibleActivities;		
		}
	}

	private boolean isApplicationInBackground() {
		return visibleActivities <= 0;
	}

	private boolean isAppJustOpened() {
		return visibleActivities == 1;
	}

	public int getBatchLimit() {
		return batchSize;
	}

	public long getSendingTimeout() {
		return sendingTimeout;
	}
	
	/**
	 * Get the header metadata node that is used to track session used variables
	 * @return A JSONObject with the content or null if no params were set
	 */
	public JSONObject getHeaderMetadata() {
		return headerNode;
	}
	
	/**
	 * Set the header metadata node that is used to track session used variables
	 */
	public void setHeaderMetadata(JSONObject headerNode) {
		this.headerNode = headerNode;
	}

	public void setEventsStatusChangeListener(EventsStatusChangeListener listener) {
		this.listener = listener;
	}

	public EventsStatusChangeListener getEventsStatusChangeListener() {
		return this.listener;
	}

	/**
	 * Generate a BDSClientEvent of type init_session
	 * @param userId Optional - The ID of the user that generates the event
	 * @param timestamp Optional - UTC in milliseconds
	 * @param eventMetadata Optional - the data associated with the event
	 * @return A BDSClientEvent. Null if the event can't be generated
	 */
	public BDSClientEvent generateInitSessionEvent(String userId, long timestamp, JSONObject eventMetadata) {
		if(getControlInitAndEndSessionEvents()) {
			onActivityStart();

			// Only the first visible screen of a session produces init_session; later starts
			// return null until an end_session resets the wait flag.
			if(isAppJustOpened() && waitingInitEvent) {				
				waitingInitEvent = false;
			} else {
				return null;
			}
		}

		return operations.generateInitSessionEvent(userId, timestamp, eventMetadata);
	}

	/**
	 * Generate a BDSClientEvent of type end_session
	 * @param userId  Optional -  The ID of the user that generates the event
	 * @param sessionDuration Optional - milliseconds
	 * @param timestamp Optional - UTC in milliseconds
	 * @param eventMetadata Optional - the data associated with the event
	 * @return A BDSClientEvent. Null if the event can't be generated
	 */
	public BDSClientEvent generateEndSessionEvent(final String userId, final long sessionDuration, final long timestamp, final JSONObject eventMetadata) {
		BDSClientEvent ret = null; 

		if(getControlInitAndEndSessionEvents()) {
			onActivityStop();
			// new Handler() binds to the calling thread's looper, so this method must be called
			// from a thread that has one, usually the main thread.
			Handler handler = new Handler();
			Runnable r = new Runnable() {
				public void run() {
					// The end_session is created only if no screen came back within
					// endSessionTimeout; for example, stopping and restarting within 15000 ms
					// keeps the session open.
					if(isApplicationInBackground() && !waitingInitEvent) {
						waitingInitEvent = true;
						operations.generateEndSessionEvent(userId, sessionDuration, timestamp, eventMetadata);
					}
				}
			};
			handler.postDelayed(r, endSessionTimeout);
		} else {
			// In automatic mode the event is created later on the handler, so the caller gets
			// null; only manual mode returns the event.
			ret = operations.generateEndSessionEvent(userId, sessionDuration, timestamp, eventMetadata);
		}

		return ret;
	}

	/**
	 * Generates a BDSClientEvent of type purchase
	 * @param userId Optional - The ID of the user that generates the event
	 * @param timestamp Optional - UTC in milliseconds
	 * @param eventMetadata Optional - the data associated with the event
	 * @return A BDSClientEvent. Null if the event can't be generated
	 */
	public BDSClientEvent generatePurchaseEvent(String userId, long timestamp, JSONObject eventMetadata) {		
		return operations.generatePurchaseEvent(userId, timestamp, eventMetadata);
	}

	/**
	 * Generate a BDSClientEvent with a custom type
	 * @param eventType Mandatory - The type of the event
	 * @param userId Optional - The ID of the user that generates the event
	 * @param timestamp Optional - UTC in milliseconds
	 * @param eventMetadata Optional - the data associated with the event
	 * @return A BDSClientEvent. Null if the event can't be generated
	 */
	public BDSClientEvent generateCustomEvent(String eventType, String userId, long timestamp, JSONObject eventMetadata) {
		return operations.generateCustomEvent(eventType, userId, timestamp, eventMetadata);
	}
	
	/**
	 * Generates a BDSClientEvent of type connection_error
	 * @param userId Optional - The ID of the user that generates the event
	 * @param timestamp Optional - UTC in milliseconds
	 * @param eventMetadata Optional - the data associated with the event
	 * @return A BDSClientEvent. Null if the event can't be generated
	 */
	public BDSClientEvent generateConnectionErrorEvent(String userId, long timestamp, JSONObject eventMetadata) {
		return operations.generateConnectionErrorEvent(userId, timestamp, eventMetadata);
	}

	public boolean getControlInitAndEndSessionEvents() {
		return this.controlInitAndEndSessionEvents;
	}

	/**
	 * Defines if the control of init_session and end_session events is done automagically
	 * @param controlInitAndEndSessionEvents Default is true
	 */
	public void setControlInitAndEndSessionEvents(boolean controlInitAndEndSessionEvents) {
		this.controlInitAndEndSessionEvents = controlInitAndEndSessionEvents;
	}

	public boolean isPersistentBatch() {
		return persistentBatch;
	}

	/**
	 * Defines if the in-memory batch should persist on local storage.
	 */
	public void setPersistentBatch(boolean persistentBatch) {
		this.persistentBatch = persistentBatch;
	}

	public void setDebugMode(boolean mode) {
		MementoClient.setDebugMode(mode);
	}

	public boolean isDegugEnabled() {
		return MementoClient.isDegugEnabled();
	}

	public Map<String, String> getCustomHeaders() {
		return customHeaders;
	}
	
	public void setCustomHeaders(Map<String, String> customHeaders) {
		this.customHeaders = customHeaders;
	}
	
	public EventSerializer getEventSerializer() {
		return this.eventSerializer;
	}
	
	public void setEventSerializer(EventSerializer eventSerializer) {
		this.eventSerializer = eventSerializer;
	}
}
