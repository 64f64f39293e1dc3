/*
 * Adapts a list of strings to the platform's one-line list row layout. The item id is simply the
 * position. Rows are reused when the list view offers one.
 */
package com.zenletra.authclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One text row per string of a choice list. getItem returns the string itself. A null list shows
 * no rows.
 */
public class DialogAdapter extends BaseAdapter {
    private final List<String> items;
    private final LayoutInflater mInflater;

    public DialogAdapter(Context context, List<String> items) {
        // A null list becomes an empty one, so getCount returns 0 instead of throwing. A given
        // list is kept by reference, so the caller's later changes show after
        // notifyDataSetChanged.
        this.items = items != null ? items : new ArrayList<String>();
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when the list view has none to recycle.
            convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(items.get(position));
        return convertView;
    }
}
