/*
 * Drawer list adapter whose items pair a drawable resource id with a title. Each row shows the
 * icon and the title, and the title is kept as the row's tag.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.basf.corpusmagazine.R;

import java.util.List;

public class NavigationAdapter extends ArrayAdapter<Pair<Integer, String>> {

    public NavigationAdapter(Context context, int resource, List<Pair<Integer, String>> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // first is the icon resource id and second is the title text.
        Pair<Integer, String> item = getItem(position);
        // a row is reused only for its own title, so a shown badge stays on its row
        View row = convertView != null && item.second.equals(convertView.getTag()) ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.navigation_item, parent, false);
        ((ImageView) row.findViewById(R.id.nav_drawer_icon)).setImageResource(item.first);
        ((TextView) row.findViewById(R.id.nav_drawer_title)).setText(item.second);
        // The tag is what the reuse check compares, so it must always be the title just shown.
        row.setTag(item.second);
        return row;
    }
}
