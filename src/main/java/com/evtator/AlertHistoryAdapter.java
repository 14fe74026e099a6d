package com.evtator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Rows of the received alerts: the message and the time it was posted.
 */
public class AlertHistoryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<AlertHistory> histories;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, h:mm a");

    public AlertHistoryAdapter(Context context, ArrayList<AlertHistory> histories) {
        this.inflater = LayoutInflater.from(context);
        this.histories = histories;
    }

    @Override
    public int getCount() {
        return histories.size();
    }

    @Override
    public Object getItem(int position) {
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.alert_history_row, parent, false);
        }
        AlertHistory history = histories.get(position);
        ((TextView) convertView.findViewById(R.id.tv_history_msg)).setText(history.message);
        ((TextView) convertView.findViewById(R.id.tv_history_time)).setText(dateFormat.format(new Date(history.time)));
        return convertView;
    }
}
