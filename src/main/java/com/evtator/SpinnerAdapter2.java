/*
 * Spinner adapter that puts a header row at position 0 ahead of a list of SpinnerItem rows, so
 * every adapter position is one more than its list index. getEntry maps a position back to the
 * list and returns null for the header. getView and getDropDownView use that position to choose
 * between a header view and a row view. The closed spinner shows the header text, while the
 * drop-down shows a separate header layout, or an empty View when none was given. Rows are striped
 * by position, and the header row is disabled so it cannot be picked.
 */
package com.evtator;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SpinnerAdapter2
        extends ArrayAdapter
        implements
        ListAdapter,
        SpinnerAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    private String headerText;

    protected int headerLayout;
    protected int itemLayout;
    protected int dropDownHeaderLayout;

    /**
     * Held by reference rather than copied; getCount and getEntry read it directly instead of
     * ArrayAdapter's own list.
     */
    private ArrayList<SpinnerItem> items;


    public SpinnerAdapter2(int headerLayout,
                           int dropDownHeaderLayout,
                           int itemLayout,
                           Context context,
                           String headerText,
                           ArrayList<SpinnerItem> items
    ) {
        super(context, itemLayout);

        this.context = context;
        this.headerLayout = headerLayout;
        this.dropDownHeaderLayout = dropDownHeaderLayout;
        this.itemLayout = itemLayout;
        this.inflater = LayoutInflater.from(context);

        this.headerText = headerText;

        this.items = items;
    }


    public SpinnerAdapter2(int headerLayout,
                           int itemLayout,
                           Context context,
                           String headerText,
                           ArrayList<SpinnerItem> entries
    ) {
        // -1 marks that there is no drop-down header layout, so getDropDownView shows an empty
        // View at position 0.
        this(headerLayout, -1, itemLayout, context, headerText, entries);
    }


    @Override
    public boolean areAllItemsEnabled() {
        // False because the header row is disabled, which makes the list ask isEnabled for each
        // position.
        return false;
    }


    @Override
    public int getViewTypeCount() {
        // A single view type is enough because neither getView nor getDropDownView reuses the view
        // passed in.
        return 1;
    }


    @Override
    public int getItemViewType(int i) {
        return 0;
    }


    /**
     * Only the first item (aka header) shall not be enabled. All the others shall be enabled.
     *
     * @param position position of the item to check
     * @return true if the item is enabled, false otherwise
     */
    @Override
    public boolean isEnabled(int position) {
        return (position != 0);
    }


    @Override
    public int getCount() {
        final int count = items.size();

        // An empty list reports no rows at all, so the header is hidden too; otherwise three items
        // give a count of 4.
        if (count == 0)
            return 0;

        return (count + 1);
    }


    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }


    public SpinnerItem getEntry(int position) {
        if (position == 0)
            return null;

        // Position p reads list index p - 1, so position 1 is the first item.
        return items.get(position - 1);
    }


    @Override
    public long getItemId(int position) {
        // Ids follow list indexes, so the header gets -1 and position 3 gets 2.
        return (position - 1);
    }


    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        View convertView = null;

        if (position == 0) {
            convertView = createHeaderView(viewGroup);
        } else {
            // The recycled view is dropped and null passed, so each row is inflated anew.
            convertView = getRowView(position, null, viewGroup, false);
        }

        return convertView;
    }


    private class ViewHolder {
        TextView titleView;
        TextView timeView;
    }


    /**
     * Inflates itemLayout and caches its name and time TextViews in a ViewHolder stored as the
     * tag. Drop-down rows alternate background by position parity: position 2 gets
     * dropdown_alt_color and position 1 white. Rows in the closed spinner get 5-pixel padding
     * instead.
     */
    private View getRowView(int position, View convertView, ViewGroup parent, boolean isDropDown) {
        final SpinnerItem entity = getEntry(position);

        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = inflater.inflate(itemLayout, parent, false);

            if (isDropDown) {
                convertView.setBackgroundColor(
                        (position % 2 == 0)
                                ? context.getResources().getColor(R.color.dropdown_alt_color)
                                : Color.WHITE
                );
            } else {
                convertView.setPadding(5, 5, 5, 5);
            }

            viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_time);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.titleView.setText(entity.label);
        viewHolder.timeView.setText(entity.value);

        return convertView;
    }


    protected View createHeaderView(ViewGroup parent) {
        View headerView = inflater.inflate(headerLayout, parent, false);

        // The header layout must contain a TextView with id text1, since its text is set without a
        // null check.
        final TextView headerTitleTextView = (TextView) headerView.findViewById(R.id.text1);
        headerTitleTextView.setText(headerText);

        return headerView;
    }


    protected View createDropDownHeaderView(ViewGroup parent) {
        return inflater.inflate(dropDownHeaderLayout, parent, false);
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Position 0 gets the drop-down header layout, or an empty View when dropDownHeaderLayout
        // is -1; other positions get striped rows.
        return (position == 0)
                ? (dropDownHeaderLayout == -1) ? new View(context) : createDropDownHeaderView(parent)
                : getRowView(position, null, parent, true);
    }
}
