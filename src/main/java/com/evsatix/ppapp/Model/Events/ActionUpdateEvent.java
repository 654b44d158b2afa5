/*
 * Carries one received Action, set at construction, with no way to replace it afterwards.
 */
package com.evsatix.ppapp.Model.Events;

import com.evsatix.ppapp.Model.Entity.Action;

public class ActionUpdateEvent {

    private Action receivedAction;

    public ActionUpdateEvent(Action receivedAction) {
        this.receivedAction = receivedAction;
    }

    public Action getReceivedAction() {
        return receivedAction;
    }
}
