/*
 * Loads remaining or performed actions from an ActionRepository, pushes them to an
 * IActionListView, and remembers which mode was loaded last. Each load shows progress, queries the
 * repository synchronously, shows either the list or a mode-specific empty message, and then hides
 * progress. Between start and stop it is registered on the default EventBus, and each
 * ActionUpdateEvent reloads the current mode. Tapping an action that is not yet executed asks the
 * view to launch the Twitter action screen for a result.
 */
package com.evsatix.ppapp.actionsList;

import android.content.Context;
import android.os.Bundle;

import com.evsatix.ppapp.Model.Entity.Action;
import com.evsatix.ppapp.Model.Events.ActionUpdateEvent;
import com.evsatix.ppapp.Model.Repository.ActionRepository;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.TwitterAction.TwitterActionActivity;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ActionListPresenter {

    /**
     * Request code for the Twitter action launch; the fragment reloads on any result regardless of
     * it.
     */
    public static final int REQCODE_TWITTERACTION = 20;

    final ActionRepository actionRepository;

    final IActionListView view;

    public MODE getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(MODE currentMode) {
        this.currentMode = currentMode;
    }

    public enum MODE {REMAINING, PERFORMED}

    /**
     * Null until the first load; reload treats null the same as REMAINING.
     */
    private MODE currentMode;

    /**
     * Builds the repository from the context; the other constructor accepts one directly.
     */
    public ActionListPresenter(Context context, IActionListView view) {
        this(view, new ActionRepository(context));
    }

    public ActionListPresenter(IActionListView view, ActionRepository actionRepository) {
        this.view = view;
        this.actionRepository = actionRepository;
    }

    public void start() {
        // EventBus throws if this object is registered twice, so start and stop must alternate.
        EventBus.getDefault().register(this);
    }

    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    public void reload() {
        if (currentMode == MODE.PERFORMED) getPerformedActions();
        else getRemainingActions();
    }

    public void getRemainingActions() {
        setCurrentMode(MODE.REMAINING);

        // Progress is shown and hidden around a synchronous query, all on the caller's thread.
        view.showProgress(R.string.on_action_list_loading);
        List<Action> actionList = actionRepository.getRemainingActions();
        // An empty result hides the list and shows the message specific to remaining actions.
        if (actionList.isEmpty()) view.showError(R.string.on_remaining_action_list_empty);
        else view.showActions(actionList);
        view.hideProgress();
    }

    public void getPerformedActions() {
        setCurrentMode(MODE.PERFORMED);

        view.showProgress(R.string.on_action_list_loading);
        List<Action> actionList = actionRepository.getPerformedActions();
        // Same flow as getRemainingActions, with the performed query and its own empty message.
        if (actionList.isEmpty()) view.showError(R.string.on_performed_action_list_empty);
        else view.showActions(actionList);
        view.hideProgress();
    }

    public void handleActionClickEvent(Action action) {
        // Taps on executed actions are ignored.
        if (!action.isExecuted()) {
            Bundle arguments = new Bundle();
            // Extras carry the action id and campaign id for the launched screen.
            arguments.putString("extra_actionId", action.getActionId());
            arguments.putString("extra_campaignId", action.getCampaignId());
            view.launchActivityForResultWithExtras(TwitterActionActivity.class, REQCODE_TWITTERACTION, arguments);
        }
    }

    /**
     * EventBus calls onEventMainThread handlers on the main thread, so the view can be updated
     * directly.
     */
    public void onEventMainThread(ActionUpdateEvent event) {
        this.reload();
    }
}
