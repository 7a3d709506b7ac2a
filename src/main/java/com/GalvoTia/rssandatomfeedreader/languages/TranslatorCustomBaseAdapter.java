/*
 * Shows a list of TranslatorCustom in a spinner and uses the list position as the item id. getView
 * inflates the row layout only when no recycled view is offered, then sets its name text, so the
 * layout must contain a TextView with that id.
 */
package com.GalvoTia.rssandatomfeedreader.languages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.GalvoTia.rssandatomfeedreader.R;

import java.util.List;

/**
 * Spinner adapter that shows the name of each speech language in the given row layout.
 */
public class TranslatorCustomBaseAdapter extends BaseAdapter {
    private final Context context;
    private final List<TranslatorCustom> languages;
    private final int layout;

    public TranslatorCustomBaseAdapter(Context context, List<TranslatorCustom> languages, int layout) {
        this.context = context;
        this.languages = languages;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Object getItem(int position) {
        return languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as id, so a spinner's selected id always equals its selected index.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old text until the line below overwrites it.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.name)).setText(languages.get(position).getName());
        return convertView;
    }
}
