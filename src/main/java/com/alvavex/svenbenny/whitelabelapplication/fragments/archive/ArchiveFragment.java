/*
 * Archive screen that lists only the issues already on the device, by name. A tap posts a
 * LoadNewMIBEvent for that issue's folder.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.archive;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.whitelabelapplication.AppController;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;
import com.basf.corpusmagazine.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The issues on the device; a tap reads one.
 */
public class ArchiveFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_list, container, false);
        ((TextView) view.findViewById(R.id.store_text)).setText(WhiteLabelActivity.archiveTitle);
        List<ProductInfo> issues = new ArrayList<>();
        for (ProductInfo product : AppController.getInstance().getProductRepository().getProducts(0)) {
            // Type 4 is reported only when the issue's folder exists, so downloaded issues that
            // are not yet unpacked are left out.
            if (product.getType() == 4) {
                issues.add(product);
            }
        }
        ListView list = view.findViewById(R.id.store_list);
        // simple_list_item_1 shows each product's toString, which is its name, so a product
        // without a name shows a blank row.
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, issues));
        list.setOnItemClickListener((parent, row, position, id) -> {
            LoadNewMIBEvent event = new LoadNewMIBEvent();
            // The issues list is in adapter order, so position indexes the tapped product
            // directly.
            event.mMIBPath = issues.get(position).getMibPath();
            EventBus.getDefault().post(event);
        });
        return view;
    }
}
