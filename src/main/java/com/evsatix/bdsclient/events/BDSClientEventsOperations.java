/*
 * Wraps the factory so that each generated event is also queued: every generate method builds the
 * event, hands it to the batch operations taken from the controller, and returns the same object
 * so the caller can inspect what was queued.
 */
package com.evsatix.bdsclient.events;

import com.evsatix.bdsclient.batch.BDSClientBatchOperations;
import com.evsatix.bdsclient.controller.BDSClientController;

import org.json.JSONObject;

/**
 * This class delegates the event generation to its concrete implementation and then calls to the batch operations to
 * store it.
 */
public class BDSClientEventsOperations {

    BDSClientController controller;
    BDSClientEventsFactory factory;
    BDSClientBatchOperations batch;

    public BDSClientEventsOperations(BDSClientController controller) {
        this.controller = controller;
        factory = new BDSClientEventsFactoryImpl(controller);
        // The batch reference is taken once here, so the controller must already have its batch
        // operations when this constructor runs.
        batch = controller.getBatchOperations();
    }

    /**
     * The Long arguments are unboxed into the factory's long parameters, so passing null throws
     * NullPointerException; pass 0 to let the factory use the current time.
     */
    public BDSClientEvent generateInitSessionEvent(String userId, Long timestamp, JSONObject customData) {
        BDSClientEvent ev = factory.createInitSessionEvent(userId, timestamp, customData);
        batch.addEvent(ev);
        return ev;
    }

    public BDSClientEvent generateEndSessionEvent(String userId, Long sessionDuration, Long timestamp,
                                                  JSONObject customData) {
        // A sessionDuration of 0 makes the factory derive it from the stored init-session time.
        BDSClientEvent ev = factory.createEndSessionEvent(userId, sessionDuration, timestamp, customData);
        batch.addEvent(ev);
        return ev;
    }

    public BDSClientEvent generatePurchaseEvent(String userId, Long timestamp, JSONObject customData) {
        BDSClientEvent ev = factory.createPurchaseEvent(userId, timestamp, customData);
        batch.addEvent(ev);
        return ev;

    }

    public BDSClientEvent generateConnectionErrorEvent(String userId, Long timestamp, JSONObject customData) {
        BDSClientEvent ev = factory.createConnectionErrorEvent(userId, timestamp, customData);
        batch.addEvent(ev);
        return ev;

    }

    public BDSClientEvent generateCustomEvent(String eventId, String userId, Long timestamp, JSONObject customData) {
        BDSClientEvent ev = factory.createCustomEvent(eventId, userId, timestamp, customData);
        batch.addEvent(ev);
        return ev;

    }

    BDSClientEventsFactory getFactory() {
        return factory;
    }

}
