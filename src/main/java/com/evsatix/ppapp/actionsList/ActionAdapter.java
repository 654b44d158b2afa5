/*
 * RecyclerView adapter that shows Action entities as cards, each with an image, a caption, a
 * formatted subtitle and a short date. Performed actions get a tinted background and the rest are
 * white. A tap on a card goes to an optional listener together with the action and its position.
 * The list is held by reference, so the owner changes it and then calls notifyDataSetChanged.
 */
package com.evsatix.ppapp.actionsList;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsatix.ppapp.Model.Entity.Action;
import com.evsatix.ppapp.R;

import java.util.List;

public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ViewHolder> {

    private Context mContext;

    /**
     * Shared with the caller: the adapter keeps the reference it was given, and getItemCount reads
     * its current size.
     */
    public List<Action> actionList;

    private IActionItemClickListener listener;

    /**
     * Receives the bound action, the position at bind time and the tapped card view.
     */
    public static interface IActionItemClickListener {
        void onActionClicked(Action action, int position, View clickedView);
    }

    public ActionAdapter(Context context, List<Action> actionList) {
        this.actionList = actionList;
        mContext = context;
    }

    public void setListener(IActionItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder (ViewGroup viewGroup, int i) {

        // Inflating against the parent with attachToRoot false takes layout params from the parent
        // without adding the view; RecyclerView attaches it itself.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.cell_action, viewGroup, false);

        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        final Action action = actionList.get(position);

        viewHolder.actionImage.setImageResource(action.getActionImageResource());
        viewHolder.actionTitle.setText(action.getActionCaption());
        // The summary is a string resource whose format argument is filled with the campaign name.
        String subtitle = mContext.getString(action.getActionSummary(), action.getCampaignName());
        viewHolder.actionSubtitle.setText(subtitle);
        viewHolder.actionDate.setText(action.getFormattedShortReceivedAtDate());

        // Both branches set a colour because cards are recycled; without the else, a reused card
        // would keep the performed tint.
        if (action.isExecuted()) {
            ((CardView)viewHolder.itemView).setCardBackgroundColor(mContext.getResources().getColor(R.color.action_list_performed_background));
        } else {
            ((CardView)viewHolder.itemView).setCardBackgroundColor(Color.WHITE);
        }

        // A fresh listener is made on each bind so it captures this action and this position.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while no listener is set.
                if (listener != null) listener.onActionClicked(action, position, v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return actionList.size();
    }

    /**
     * Finds the four child views once per inflated cell, so binding does not search the layout
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView actionImage;
        public TextView actionDate;
        public TextView actionTitle;
        public TextView actionSubtitle;

        public ViewHolder(View itemView) {
            super(itemView);

            actionImage = (ImageView) itemView.findViewById(R.id.actionImage);
            actionDate = (TextView) itemView.findViewById(R.id.actionDate);
            actionTitle = (TextView) itemView.findViewById(R.id.actionTitle);
            actionSubtitle = (TextView) itemView.findViewById(R.id.actionSubtitle);

        }

    }

}
