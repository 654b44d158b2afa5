/*
 * Reads Action rows from the action table through BaseRepository, building each query from a where
 * clause, an optional limit and an order. Pending actions are those whose expiration_date lies
 * after the current time in milliseconds and whose status is 0, while performed actions have
 * status 1. The list methods return an empty list instead of null, and the single lookups return
 * null when nothing matches.
 */
package com.evsatix.ppapp.Model.Repository;

import android.content.Context;

import com.evsatix.ppapp.Model.Entity.Action;
import com.evsatix.ppapp.Model.Repository.Connection.DataBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActionRepository extends BaseRepository<Action> {

    public ActionRepository(Context context) {
        super(context, Action.class);
    }

    public ActionRepository(DataBase dataBase) {
        super(dataBase, Action.class);
    }

    @Override
    protected String getTable() {
        return "action";
    }

    public Action getLatestAvailableAction() {
        Action action = null;
        List<Action> actionList;
        String order = "expiration_date ASC";

        // expiration_date is compared with Date.getTime(), so it must hold epoch milliseconds;
        // ascending order with limit 1 picks the pending action that expires soonest.
        String where = "expiration_date > " + new Date().getTime() + " AND status = 0";
        actionList = super.findAllBy(where, null, "1", order);

        if (actionList != null && !actionList.isEmpty()) {
            action = actionList.get(0);
        } else {

            // No pending action left: fall back to the most recently received one
            order = "received_date DESC";
            // An empty where string applies no filter, so this can return an expired or already
            // performed action; null results only when the table has no rows.
            actionList = super.findAllBy("", null, "1", order);

            if(actionList != null && !actionList.isEmpty()){
                action = actionList.get(0);
            }

        }

        return action;

    }

    public List<Action> getRemainingActions() {
        List<Action> actionList;
        String order = "received_date ASC";

        // Unlike getLatestAvailableAction, pending actions here are ordered by when they were
        // received, oldest first.
        String where = "expiration_date > " + new Date().getTime() + " AND status = 0";
        actionList = super.findAllBy(where, null, null, order);

        // findAllBy yields null when no row matches, so the caller always gets a list it can
        // iterate.
        if (actionList == null) {
            actionList = new ArrayList<Action>();
        }

        return actionList;

    }

    public List<Action> getPerformedActions() {
        List<Action> actionList;
        String order = "received_date DESC";

        String where = "status = 1";
        actionList = super.findAllBy(where, null, null, order);

        if (actionList == null) {
            actionList = new ArrayList<Action>();
        }

        return actionList;

    }

    public Action getActionByIdAndCampaign(String actionId, String campaignId) {
        String where = "action_id = ? AND campaign_id = ?";
        // Both ids are bound as ? parameters; String.valueOf turns a null id into the text "null"
        // instead of throwing.
        String[] parameters = new String[]{String.valueOf(actionId), String.valueOf(campaignId)};
        return super.findOneBy(where, parameters);
    }

    public Action getActionById(long id) {

        List<Action> actionList;
        String order = "_id ASC";

        String where = "_id = " + id;
        actionList = super.findAllBy(where, null, "1", order);

        if (actionList != null && !actionList.isEmpty()) {
            return actionList.get(0);
        } else {
            return null;
        }
    }

    public Action getActionByTweetId(long tweetId) {

        List<Action> actionList;
        String order = "_id ASC";

        // Matches only a type 0 action whose data_id equals the tweet id and whose
        // data_screen_name is empty; if several match, the lowest _id wins.
        String where = "data_id = " + tweetId + " AND type = 0 AND data_screen_name = ''";
        actionList = super.findAllBy(where, null, "1", order);

        if (actionList != null && !actionList.isEmpty()) {
            return actionList.get(0);
        } else {
            return null;
        }
    }

}
