/*
 * Five states an event can report: batched, sent, sent-with-error, sent-with-success, discarded.
 */
package com.evsatix.bdsclient.events;

public enum EventsStatus {
    EVENT_ADDED_TO_BATCH, EVENTS_SENT, EVENTS_SENT_AND_ERROR, EVENTS_SENT_AND_SUCCESS, EVENT_DISCARDED
}
