/*
 * Embeds the favorites dialog as a screen with its add button hidden. A tap on a favorite posts a
 * LoadNewMIBEvent with that favorite's issue and vertical.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.favorites.FavoritesDialogFragment;
import com.basf.corpusmagazine.R;

import de.greenrobot.event.EventBus;

/**
 * The favorites dialog embedded as a screen: added to a container it shows no dialog, so its
 * issue stays null and it lists every favorite. A tap opens that issue at that vertical.
 */
public class FavoritesFragment extends FavoritesDialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The add button is hidden here because the screen has no issue to add a favorite to.
        view.findViewById(R.id.favorites_plus_button).setVisibility(View.GONE);
        ListView listView = (ListView) view.findViewById(R.id.bookmarksListView);
        // Replaces whatever click listener the superclass set on this list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                LoadNewMIBEvent event = new LoadNewMIBEvent();
                // The issue_id column is passed as the MIB path, and the vertical_id column as the
                // vertical to open first.
                event.mMIBPath = cursor.getString(cursor.getColumnIndex("issue_id"));
                event.mStartVerticalId = cursor.getString(cursor.getColumnIndex("vertical_id"));
                EventBus.getDefault().post(event);
            }
        });
        return view;
    }
}
