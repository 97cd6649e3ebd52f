/*
 * Reader fragment for one issue. onCreate loads the issue from the "mib" argument, finds the start
 * position from the "vertical" argument, and tracks the opening. onCreateView builds a paging view
 * over the verticals, which also opens at the "block" argument. Page changes and JumpEvents move
 * the pager, and each shown vertical is tracked. The fragment stays registered on the bus from
 * onCreate to onDestroy, even while its view is gone.
 */
package com.alvavex.svenbenny.applib.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvavex.svenbenny.applib.R;
import com.alvavex.svenbenny.mibkit.adapters.VerticalPagerAdapter;
import com.alvavex.svenbenny.mibkit.data.VerticalInfo;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.views.IssueView;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;

import de.greenrobot.event.EventBus;

import org.json.JSONException;

import java.io.IOException;

public class IssueFragment extends Fragment {
    private MIBIssue issue;
    private IssueViewPager pager;
    private int start;

    /**
     * Null start ids are allowed: a null vertical leaves the start at 0, and a null block opens
     * the vertical at its first slide.
     */
    public static IssueFragment newInstance(String mibPath, String startVerticalId, String startBlockId) {
        Bundle args = new Bundle();
        args.putString("mib", mibPath);
        args.putString("vertical", startVerticalId);
        args.putString("block", startBlockId);
        IssueFragment fragment = new IssueFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public MIBIssue getIssue() {
        return issue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If reading fails, issue stays null, getIssue returns null, and onCreateView shows an
            // empty view.
            issue = new MIBIssue(getArguments().getString("mib"));
            for (VerticalInfo vertical : issue.getVerticals()) {
                // The loop has no break, so if ids repeated the last match would win; with no
                // match, start stays 0 and the reader opens at the first vertical.
                if (vertical.getVerticalId().equals(getArguments().getString("vertical"))) {
                    start = vertical.getPosition();
                }
            }
            // the opening is tracked once, not each time the view is rebuilt
            issue.track("Issue Opened");
            verticalShown(start);
        } catch (IOException | JSONException e) {
            Logger.error("IssueFragment", "Unable to read the issue", e);
        }
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IssueView view = new IssueView(getActivity());
        pager = new IssueViewPager(getActivity());
        pager.setId(R.id.pager);
        view.addView(pager, -1, -1);
        // The adapter and listener are only attached when the issue loaded.
        if (issue != null) {
            pager.setAdapter(new VerticalPagerAdapter(getActivity(), issue, start, getArguments().getString("block")));
            pager.setCurrentItem(start);
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Only newly selected pages reach this; the start page was already tracked in
                    // onCreate, so a rebuilt view does not count it twice.
                    verticalShown(position);
                }
            });
        }
        return view;
    }

    private void verticalShown(int position) {
        // The index must be valid for the verticals list; start and pager positions always come
        // from that list.
        String name = issue.getVerticals().get(position).getVerticalName();
        issue.track("Article Entered", "article", name);
        issue.track("Article Viewed", "article", name);
    }

    public void onEventMainThread(JumpEvent event) {
        // The EventBus registration outlives the view, so a JumpEvent can arrive while this
        // reader's view is destroyed.
        if (pager != null) {
            pager.setCurrentItem(event.mVerticalPosition);
        }
    }

    @Override
    public void onDestroyView() {
        // a reader under another one has no pager to jump
        pager = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
