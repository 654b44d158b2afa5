/*
 * Runs the event controller against the local test backend. The tests cover the header when there
 * is no network, a batch after a failed send, an event queued while a send is in flight, and the
 * session start across a second init. Each test builds its controller through a helper that
 * records every status change, then waits on those statuses or on the events the backend received.
 */
package com.evsatix.bdsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evsatix.bdsclient.controller.BDSClientController;
import com.evsatix.bdsclient.environments.BDSClientEnvironments;
import com.evsatix.bdsclient.events.BDSClientEvent;
import com.evsatix.bdsclient.events.EventsStatus;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import testsupport.Await;
import testsupport.BackendTestCase;

@RunWith(RobolectricTestRunner.class)
public class EventsBatchTest extends BackendTestCase {
    /**
     * Synchronized list, so statuses that the listener may add off the test thread can be read
     * safely while Await.until polls contains.
     */
    private final List<EventsStatus> statuses = new Vector<>();

    /**
     * The batch size is how many queued events start a send: with 1 every event goes at once, with
     * 2 the second event starts the send.
     */
    private BDSClientController controller(String url, int batchSize) {
        BDSClientController controller = BDSClientController.init(RuntimeEnvironment.getApplication(),
                BDSClientEnvironments.INT.setUrl(url), "app", "secret", batchSize, 0);
        controller.setEventsStatusChangeListener((status, event, response) -> statuses.add(status));
        return controller;
    }

    /**
     * Collects the type field of every event the backend has received, in arrival order.
     */
    private static List<String> typesSent() {
        List<String> types = new ArrayList<>();
        for (JsonObject event : backend.events) types.add(event.get("type").getAsString());
        return types;
    }

    @Test
    public void withoutANetworkTheHeaderStillDescribesTheDevice() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info means no connectivity, and the header must still give
        // connection_type "other" and the screen size.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        JSONObject header = controller(backend.url() + "/v1/events", 10).getHeaderMetadata();
        assertEquals("other", header.optString("connection_type"));
        assertTrue(header.has("screen_width"));
    }

    @Test
    public void afterAFailedSendTheNewestEventIsSentAndTheOldestDiscarded() {
        // Nothing listens on loopback port 1, so the first send fails and its event stays as the
        // one batch operation.
        BDSClientController controller = controller("http://127.0.0.1:1/v1/events", 1);
        controller.generateCustomEvent("first", "u1", 0, null);
        Await.until(() -> statuses.contains(EventsStatus.EVENTS_SENT_AND_ERROR));
        assertEquals(1, controller.getBatchOperations().size());

        // The same environment now points at the backend, so the next send succeeds; only "second"
        // arrives, and the failed older event is reported as discarded.
        controller.getCurrentEnvironment().setUrl(backend.url() + "/v1/events");
        controller.generateCustomEvent("second", "u1", 0, null);
        Await.until(() -> statuses.contains(EventsStatus.EVENTS_SENT_AND_SUCCESS));
        assertEquals(List.of("second"), typesSent());
        assertTrue(statuses.contains(EventsStatus.EVENT_DISCARDED));
        assertEquals(0, controller.getBatchOperations().size());
    }

    @Test
    public void anEventAddedDuringASendIsSentWithTheNextOne() {
        // With batch size 2, a and b start a send and c is kept while that send is outstanding, so
        // one operation remains after success and d completes the next batch of four in total.
        BDSClientController controller = controller(backend.url() + "/v1/events", 2);
        controller.generateCustomEvent("a", "u1", 0, null);
        controller.generateCustomEvent("b", "u1", 0, null);
        // The send of a and b is in flight until the main looper runs its answer.
        controller.generateCustomEvent("c", "u1", 0, null);
        Await.until(() -> statuses.contains(EventsStatus.EVENTS_SENT_AND_SUCCESS));
        assertEquals(1, controller.getBatchOperations().size());

        controller.generateCustomEvent("d", "u1", 0, null);
        Await.until(() -> typesSent().size() == 4);
        assertTrue(typesSent().containsAll(List.of("a", "b", "c", "d")));
    }

    @Test
    public void anotherInitKeepsTheSessionStartForTheEndSessionDuration() {
        BDSClientController first = controller(backend.url() + "/v1/events", 10);
        first.setControlInitAndEndSessionEvents(false);
        first.generateInitSessionEvent("u1", 0, null);

        // A second controller's init must not reset the session start from the first one's init
        // event, so the end event's duration stays between 0 and 60000 ms.
        BDSClientController second = controller(backend.url() + "/v1/events", 10);
        second.setControlInitAndEndSessionEvents(false);
        BDSClientEvent end = second.generateEndSessionEvent("u1", 0, 0, null);
        assertTrue(end.getSessionDuration() >= 0 && end.getSessionDuration() < 60000);
    }
}
