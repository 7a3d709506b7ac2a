/*
 * Feeds a list of CountrySelectItem into a spinner. Count, item and id come straight from the
 * list. getView inflates the given layout only when no recycled view is offered, then fills the
 * image and name views for that position, so the layout must contain views with those ids.
 */
package com.GalvoTia.rssandatomfeedreader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.GalvoTia.rssandatomfeedreader.R;
import com.GalvoTia.rssandatomfeedreader.datastructure.CountrySelectItem;

import java.util.List;

/**
 * Spinner adapter for the countries: each row shows the flag and the name in the given layout.
 */
public class CountryCustomBaseAdapter extends BaseAdapter {
    private final Context context;
    private final List<CountrySelectItem> items;
    private final int layout;

    public CountryCustomBaseAdapter(Context context, List<CountrySelectItem> items, int layout) {
        this.context = context;
        this.items = items;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        // The list is held by reference, so changes to it show once the adapter is told the data
        // changed.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Reports the item's stored id, not its position.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old contents, so every view in it must be overwritten on each
        // call.
        if (convertView == null) {
            // Passing parent with false gives the row the parent's layout params without attaching
            // it; the spinner attaches it itself.
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        CountrySelectItem item = items.get(position);
        // A country without a flag drawable has image id 0, which clears the image.
        ((ImageView) convertView.findViewById(R.id.image)).setImageResource(item.getImageId());
        ((TextView) convertView.findViewById(R.id.name)).setText(item.getName());
        return convertView;
    }
}
