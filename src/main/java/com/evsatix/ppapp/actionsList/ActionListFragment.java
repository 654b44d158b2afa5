/*
 * Fragment that shows the action list with two toggle buttons, remaining and performed, and acts
 * as the view for an ActionListPresenter. It builds the presenter and adapter in
 * onActivityCreated, then simulates a tap on the remaining button so the first load runs through
 * that listener. The presenter is registered for events between onStart and onStop. After any
 * activity result, the next onStart reloads the current mode. The view getters throw when the
 * fragment is detached or has no view, and callers catch and print those exceptions, so a detached
 * fragment simply skips the UI update.
 */
package com.evsatix.ppapp.actionsList;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evsatix.ppapp.Model.Entity.Action;
import com.evsatix.ppapp.R;
import com.evsatix.ppapp.ui.common.ProgressFragment;

import java.util.ArrayList;
import java.util.List;

public class ActionListFragment extends Fragment implements IActionListView, ActionAdapter.IActionItemClickListener {

    /**
     * Backing list handed to the adapter by reference; showActions replaces its contents in place
     * so the adapter sees the change.
     */
    List<Action> actionList = new ArrayList<Action>();
    private ActionAdapter mAdapter;
    ActionListPresenter presenter;
    private ProgressFragment progressFragment;
    /**
     * Set by onActivityResult and used up by the next onStart, which refreshes the list after a
     * launched screen returns.
     */
    private boolean reloadOnRestart = false;

    /**
     * Throws a checked exception instead of calling findViewById on a missing view.
     */
    private TextView getError() throws Exception {
        if (!isAdded() || getView() == null) throw new Exception("View not attached");
        return (TextView) getView().findViewById(R.id.errorMessage);
    }

    private RecyclerView getListView() throws Exception {
        if (!isAdded() || getView() == null) throw new Exception("View not attached");
        return (RecyclerView) getView().findViewById(R.id.listview);
    }

    private Button getPerformedBtn() throws Exception {
        if (!isAdded() || getView() == null) throw new Exception("View not attached");
        return (Button) getView().findViewById(R.id.performedBtn);
    }

    private Button getRemainingBtn() throws Exception {
        if (!isAdded() || getView() == null) throw new Exception("View not attached");
        return (Button) getView().findViewById(R.id.remainingBtn);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_action_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The presenter's repository and the adapter's string and colour lookups use the
        // application context, not the activity.
        presenter = new ActionListPresenter(getActivity().getApplicationContext(), this);

        mAdapter = new ActionAdapter(getActivity().getApplicationContext(), actionList);
        mAdapter.setListener(this);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        try {
            getListView().setLayoutManager(layoutManager);
            // Tells RecyclerView that content changes will not change its own size.
            getListView().setHasFixedSize(true);
            getListView().setAdapter(mAdapter);

            // The two buttons form a toggle: each loads its mode, selects itself and deselects the
            // other.
            getPerformedBtn().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.getPerformedActions();
                    v.setSelected(true);
                    try {
                        getRemainingBtn().setSelected(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            getRemainingBtn().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.getRemainingActions();
                    v.setSelected(true);
                    try {
                        getPerformedBtn().setSelected(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Runs the remaining listener, so the first load and the initial selection take the
            // same path as a user tap.
            getRemainingBtn().performClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onActivityCreated has already run, so presenter is set here.
        presenter.start();
        // The reload happens after registering, and at most once per result, because the flag is
        // cleared either way.
        if (reloadOnRestart) presenter.reload();
        reloadOnRestart = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.stop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code or result code triggers the reload; the returned intent is not read.
        reloadOnRestart = true;
    }

    @Override
    public void showProgress(@StringRes int progressMessage) {
        if (isAdded() && getView() != null) {
            // Adds a progress fragment over R.id.content through the child manager, and keeps the
            // latest one so hideProgress can remove it.
            progressFragment = ProgressFragment.newInstance(getString(progressMessage));
            getChildFragmentManager().beginTransaction().add(R.id.content, progressFragment).commit();
        }
    }

    @Override
    public void hideProgress() {
        // Does nothing if nothing was shown or the fragment has been detached.
        if (progressFragment != null && isAdded() && getView() != null) {
            getChildFragmentManager().beginTransaction().remove(progressFragment).commit();
        }
    }

    @Override
    public void showActions(List<Action> actionList) {
        try {
            getListView().setVisibility(View.VISIBLE);
            getError().setVisibility(View.GONE);

            // Copies into the adapter's own list instead of swapping the reference, which the
            // adapter would not see.
            this.actionList.clear();
            this.actionList.addAll(actionList);
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showError(@StringRes int errorMessage) {
        try {
            getListView().setVisibility(View.GONE);
            getError().setVisibility(View.VISIBLE);
            // Takes a string resource id, which TextView.setText(int) resolves.
            getError().setText(errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActionClicked(Action action, int i, View clickedView) {
        // The position and clicked view are unused; the presenter decides from the action alone.
        presenter.handleActionClickEvent(action);
    }

    @Override
    public void launchActivityForResultWithExtras(Class activityClass, int reqcode, Bundle extras)
    {
        Intent intent = new Intent(getActivity(), activityClass);
        intent.putExtras(extras);
        // Started through the host activity, so the result is delivered to the activity's
        // onActivityResult with this request code.
        getActivity().startActivityForResult(intent, reqcode);
    }
}
