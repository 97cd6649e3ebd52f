/*
 * Account screen that shows whether billing reports a subscription. Its button posts a
 * SubscriptionPopupEvent.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent;
import com.android.vending.billing.InAppBilling;
import com.basf.corpusmagazine.R;

import de.greenrobot.event.EventBus;

public class MyAccountFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_list, container, false);
        ((TextView) view.findViewById(R.id.store_text)).setText(InAppBilling.isSubscribed() ? R.string.store_subscribed : R.string.store_not_subscribed);
        Button button = view.findViewById(R.id.store_button);
        button.setText(R.string.store_subscriptions);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> EventBus.getDefault().post(new SubscriptionPopupEvent()));
        return view;
    }
}
