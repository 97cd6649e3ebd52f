/*
 * Help screen: the shared store_list layout showing the help text.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.basf.corpusmagazine.R;

public class HelpFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_list, container, false);
        ((TextView) view.findViewById(R.id.store_text)).setText(R.string.store_help_text);
        return view;
    }
}
