/*
 * Queues analytics events in memory, optionally mirrored to local storage, and ships them to the
 * server in batches. addEvent puts each new event at the front of the list and starts a send when
 * the batch is full, when the sending timeout has elapsed since the stored last-send time, or when
 * any queued event has type end_session. sendEvents serializes the list and passes it to
 * ConnectionController, whose callbacks run on the main thread. On success the sent events are
 * dropped and the last-send time is saved. On error they stay queued. The sending flag keeps a
 * second send from starting while one is in flight.
 */
package com.evsatix.bdsclient.batch;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsatix.bdsclient.connection.ConnectionController;
import com.evsatix.bdsclient.connection.ConnectionListener;
import com.evsatix.bdsclient.controller.BDSClientController;
import com.evsatix.bdsclient.events.BDSClientEvent;
import com.evsatix.bdsclient.events.EventsStatus;
import com.evsatix.bdsclient.events.EventsStatusChangeListener;
import com.evsatix.bdsclient.events.InternalStorageController;
import com.evsatix.mementoclient.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to manage the lifecycle of each request done from the client to the server
 * <p><b>
 * This class is reserved for internal use. To send events to BDS use the corresponding methods
 * in the BDSClientController object
 * </b></p>
 */
public class BDSClientBatchOperations {
	private BDSClientController controller;
	/**
	 * Newest event at index 0 and oldest at the end; clear and sendEvents both rely on this order.
	 */
	private List<BDSClientEvent> events;
	private long timeout;
	private int batchLimit;
	/**
	 * Read once from SharedPreferences at construction and compared against the sending timeout.
	 */
	private long lastSendingTime;
	/**
	 * True from the start of sendEvents until either connection callback runs.
	 */
	private boolean sending;
	private ConnectionController connection;
	private InternalStorageController storage;
	private static final String PREFS_LAST_SENDING_TS = "com.evsatix.bds.prefs.lastsending";

	public BDSClientBatchOperations(BDSClientController controller, int sendingLimit, long sendingTimeout) {
		this.controller = controller;
		// A limit below 1 becomes 1, and a negative timeout becomes 0, which turns off the time
		// trigger.
		this.batchLimit = (sendingLimit < 1) ? 1 : sendingLimit;
		this.timeout = sendingTimeout < 0 ? 0 : sendingTimeout;
		this.lastSendingTime = getLastSendingTime();
		this.sending = false;
		this.events = new ArrayList<BDSClientEvent>();
		this.storage = new InternalStorageController(controller);
		this.connection = new ConnectionController(controller);
	}

	public void addEvent(BDSClientEvent eventRequest) {
		if(controller.isPersistentBatch() && !this.sending) {
			// With persistence on, storage is the source of truth and replaces the in-memory list
			// before each add, except while a send is in flight: the list then holds the events
			// being sent, which the file does not.
			this.events = this.storage.readStoredEvents();
			Logger.w("Read events from storage");
		}

		this.events.add(0, eventRequest);

		Logger.i("EVENT ADDED TO BATCH. Batch size: " + this.events.size());
		if(this.controller.getEventsStatusChangeListener() != null) {
			this.controller.getEventsStatusChangeListener().onEventStatusChanged(EventsStatus.EVENT_ADDED_TO_BATCH, eventRequest, null);
		}

		// Example: with batchLimit 10, a tenth event gives !(10 < 10), so a send starts; with
		// timeout 60000 and a last send 70000 ms ago, any add starts one.
		if(!(this.events.size() < this.batchLimit) || (this.timeout > 0 && System.currentTimeMillis() - this.lastSendingTime > this.timeout) || checkIfEndSession()) {
			if(!this.sending) {
				sendEvents();
			} else if(controller.isPersistentBatch()) {
				this.storage.writeEvents(this.events);
				Logger.w("Write events on storage");
			}
		} else if(controller.isPersistentBatch()) {
			this.storage.writeEvents(this.events);
			Logger.w("Write events on storage");
		}
	}
	
	/**
	 * Scans the whole queue, so once an end_session event is queued, every add triggers the send
	 * condition until that event is removed.
	 */
	private boolean checkIfEndSession() {
		boolean isEndSession = false;
		
		for(int i= 0; i < this.events.size(); i++) {
			if("end_session".equals(this.events.get(i).getType())) {
				isEndSession = true;
				break;
			}
		}
		
		return isEndSession;
	}

	/**
	 * lastSize is the count captured when the send began. Example: 3 sent while 2 more arrived
	 * gives size 5; the 3 oldest are removed from the end and the 2 newest remain.
	 */
	public void clear(int lastSize) {
		if(lastSize != this.events.size()) {
			// The sent events are the oldest ones, at the end of the list.
			for(int i= 0; i < lastSize; i++) {
				this.events.remove(this.events.size() - 1);
			}

			if(controller.isPersistentBatch()) {
				this.storage.writeEvents(this.events);
			}
		} else {
			// Sizes match, so everything was sent; storage is emptied here even when persistence
			// is off.
			this.events.clear();
			this.storage.clearEvents();
		}
	}

	private void sendEvents() {
		final EventsStatusChangeListener eventListener = controller.getEventsStatusChangeListener();
		
		if(this.events.size() > this.batchLimit) {
			// i is never incremented because each removal shifts the next item into index i.
			// Example: limit 10 and size 12 removes the two oldest events and reports each as
			// discarded.
			for(int i= this.batchLimit; i < this.events.size(); ) {
				BDSClientEvent event = this.events.get(i);
				this.events.remove(i);

				if(eventListener != null) {
					eventListener.onEventStatusChanged(EventsStatus.EVENT_DISCARDED, event, null);
				}
			}
		}

		if(eventListener != null) {
			eventListener.onEventStatusChanged(EventsStatus.EVENTS_SENT, null, null);
		}

		this.sending = true;
		
		// Captured before the async call so that clear removes only the events that were sent, not
		// ones added meanwhile.
		final int sendingSize = this.events.size();

		String allEvents = this.controller.getEventSerializer().serialize(this.events);
		
		this.connection.executeAsync(allEvents, new ConnectionListener() {
			
			@Override
			public void onSuccess(String result) {
				if(eventListener != null) {
					eventListener.onEventStatusChanged(EventsStatus.EVENTS_SENT_AND_SUCCESS, null, result);
				}
				sending = false;
				resetValues(sendingSize);
			}
			
			@Override
			public void onError(String error) {
				if(eventListener != null) {
					eventListener.onEventStatusChanged(EventsStatus.EVENTS_SENT_AND_ERROR, null, error);				
				}
				sending = false;
				
				if(controller.isPersistentBatch()) {
					// The failed events are still in the list and are written back so a later send
					// retries them.
					storage.writeEvents(events);
				}
			}
		});
	}

	private void resetValues(int lastSendingSize) {
		clear(lastSendingSize);
		setLastSendingTime();
	}
	
	public int size() {
		return this.events.size();
	}

	/**
	 * The current time is the default, so a result equal to it is treated as missing and stored. A
	 * new install therefore starts its timeout window now.
	 */
	private long getLastSendingTime() {
		long currentTime = System.currentTimeMillis();

		SharedPreferences settings = controller.getContext().
				getSharedPreferences(BDSClientController.PREFS_NAME, Context.MODE_PRIVATE);
		long ret = settings.getLong(PREFS_LAST_SENDING_TS, currentTime); 

		if(ret == currentTime) {
			setLastSendingTime();
		}
		return ret;
	}
	
	private void setLastSendingTime() {
		SharedPreferences settings = controller.getContext().
				getSharedPreferences(BDSClientController.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putLong(PREFS_LAST_SENDING_TS, System.currentTimeMillis());
		// commit writes synchronously on the calling thread.
		edit.commit();
	}
}
