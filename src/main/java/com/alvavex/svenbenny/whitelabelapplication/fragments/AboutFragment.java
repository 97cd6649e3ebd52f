/*
 * About screen built on the shared store_list layout: it fills the text with the app name and
 * version.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.basf.corpusmagazine.R;

public class AboutFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_list, container, false);
        // Stays empty when the package lookup fails, so the text is still shown, only without a
        // version.
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("AboutFragment", "Unable to read the version", e);
        }
        ((TextView) view.findViewById(R.id.store_text)).setText(getString(R.string.store_about_text, getString(R.string.app_name), version));
        return view;
    }
}
