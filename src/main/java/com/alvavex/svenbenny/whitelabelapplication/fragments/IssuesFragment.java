/*
 * Lists catalogue issues with a Read, Download or Buy button each, plus a button that opens the
 * archive. Through the event bus it narrows to one product on an IssuePreviewEvent and refreshes
 * after each successful decompression.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.whitelabelapplication.AppController;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;
import com.basf.corpusmagazine.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The Library: the catalogue's issues, or only the product of a sticky IssuePreviewEvent.
 */
public class IssuesFragment extends Fragment {
    private ListView list;
    /**
     * Non-null only while the list is narrowed to one product. It is reset each time the view is
     * created.
     */
    private ProductInfo onlyProduct;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_list, container, false);
        list = view.findViewById(R.id.store_list);
        Button archive = view.findViewById(R.id.store_button);
        archive.setText(WhiteLabelActivity.archiveTitle);
        archive.setVisibility(View.VISIBLE);
        // Opens the archive screen by posting the archive title as the fragment name.
        archive.setOnClickListener(v -> {
            SwitchFragmentEvent event = new SwitchFragmentEvent();
            event.fragment = WhiteLabelActivity.archiveTitle;
            EventBus.getDefault().post(event);
        });
        onlyProduct = null;
        showProducts();
        // Registered after the list exists. A sticky IssuePreviewEvent posted earlier is delivered
        // at this point and replaces the full list.
        EventBus.getDefault().registerSticky(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so a destroyed view gets no further events.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    public void onEventMainThread(IssuePreviewEvent event) {
        // The sticky event is removed so that the next view creation shows the full list again.
        EventBus.getDefault().removeStickyEvent(event);
        onlyProduct = event.mOnlyThisProduct ? event.mProduct : null;
        showProducts();
    }

    public void onEventMainThread(DecompressEvent event) {
        if (event.isDone && event.result) {
            // A finished, successful decompression can create an issue folder, so the products are
            // prepared again and their buttons change to Read.
            showProducts();
        }
    }

    private void showProducts() {
        List<ProductInfo> products = new ArrayList<>();
        if (onlyProduct == null) {
            products = AppController.getInstance().getProductRepository().getProducts(0);
        } else {
            // Prepared again so the on-device state is current. A product with no matching
            // catalogue entry keeps a null name and is left out, which leaves the list empty.
            onlyProduct.prepare();
            if (onlyProduct.getName() != null) {
                products.add(onlyProduct);
            }
        }
        list.setAdapter(new ArrayAdapter<ProductInfo>(getActivity(), 0, products) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) {
                    row = LayoutInflater.from(getContext()).inflate(R.layout.store_row, parent, false);
                }
                ProductInfo product = getItem(position);
                ((TextView) row.findViewById(R.id.store_row_name)).setText(product.getName());
                Button button = row.findViewById(R.id.store_row_button);
                // The checks run in this order: on the device shows Read, a price of 0 shows
                // Download, and anything else shows Buy. onButton follows the same order.
                button.setText(product.getType() == 4 ? R.string.store_read : product.getPrice() == 0 ? R.string.store_download : R.string.store_buy);
                button.setOnClickListener(v -> onButton(product));
                return row;
            }
        });
    }

    private void onButton(ProductInfo product) {
        if (product.getType() == 4) {
            LoadNewMIBEvent event = new LoadNewMIBEvent();
            event.mMIBPath = product.getMibPath();
            EventBus.getDefault().post(event);
        } else if (product.getPrice() == 0) {
            AppController.getInstance().download(product);
        } else {
            AppController.getInstance().purchase(getActivity(), product);
        }
    }
}
