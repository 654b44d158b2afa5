package com.evsatix.bdsclient.events;

/**
 * Receives each status change with its event and, where there is one, the raw server response.
 */
public interface EventsStatusChangeListener {
    /**
     * This callback will return the events status which has been changed and the associated event.
     */
    public void onEventStatusChanged(EventsStatus statusChange, BDSClientEvent event, String response);

}
