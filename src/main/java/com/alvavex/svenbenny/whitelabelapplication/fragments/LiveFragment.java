/*
 * Shows the page at the live_url string in a WebView created for each view.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.basf.corpusmagazine.R;

public class LiveFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.loadUrl(getString(R.string.live_url));
        return webView;
    }
}
