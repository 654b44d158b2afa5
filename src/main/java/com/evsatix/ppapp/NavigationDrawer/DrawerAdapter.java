/*
 * Supplies navigation drawer rows, each built from a DrawerItem, to a list view, with at most one
 * row drawn as selected. getView reuses recycled rows through a ViewHolder kept in the view's tag.
 * It resets every visual property on each call because a recycled row still carries the state of
 * the item it last showed. setSelectedPosition is the only member here that asks the list to
 * redraw.
 */
package com.evsatix.ppapp.NavigationDrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsatix.ppapp.R;

import java.util.List;

public class DrawerAdapter extends BaseAdapter {

    private List<DrawerItem> mValues;
    private Context mContext;
    /**
     * The value -1 matches no row, so nothing is highlighted until a position is selected.
     */
    private int highlightedPosition = -1;

    public DrawerAdapter(Context context, List<DrawerItem> values) {
        mContext = context;
        mValues = values;
    }

    /**
     * This does not notify the list. The new items appear after the next notifyDataSetChanged,
     * such as the one setSelectedPosition triggers when the position changes.
     */
    public void setValues(List<DrawerItem> values) {
        mValues = values;
    }

    public void setSelectedPosition(int selectedPosition) {
        if(selectedPosition != highlightedPosition) {
            this.highlightedPosition = selectedPosition;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mValues.size();
    }

    @Override
    public Object getItem(int position) {
        return mValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for every row, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(mContext == null) {
            return null;
        }

        ViewHolder holder;
        // Checking the tag's type means a recycled view without a ViewHolder is replaced by a
        // freshly inflated row.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        }
        else {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.drawer_cell, parent, false);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.cell_title);
            holder.image = (ImageView) convertView.findViewById(R.id.cell_image);
            holder.badge = (TextView) convertView.findViewById(R.id.notif_count);

            convertView.setTag(holder);
        }

        DrawerItem drawerItem = mValues.get(position);

        holder.title.setText(drawerItem.name);
        holder.image.setImageResource(drawerItem.imageId);
        // The badge is made non-clickable, non-focusable and disabled so it takes no touch or
        // focus away from the row. Its visibility is set in both branches so a recycled row does
        // not keep an old badge.
        holder.badge.setClickable(false);
        holder.badge.setFocusable(false);
        holder.badge.setEnabled(false);
        if(drawerItem.showBadge) {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(String.valueOf(drawerItem.badgeCount));
        }
        else
            holder.badge.setVisibility(View.GONE);

        // Both branches set the text and background colours, so a recycled row that was
        // highlighted loses the highlight when it shows another position.
        if(position == highlightedPosition) {
            holder.title.setTextColor(mContext.getResources().getColor(R.color.drawer_selected_text));
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.drawer_selected_background));
        }
        else {
            holder.title.setTextColor(mContext.getResources().getColor(android.R.color.white));
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.drawer_background));
        }

        return convertView;
    }

    static class ViewHolder {
        TextView title;
        ImageView image;
        TextView badge;
    }
}
