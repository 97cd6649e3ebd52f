/*
 * Pager that rewrites its IssueBorder after every layout; callers hold that same object, which
 * changes in place, so hit tests always read current values.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.support.v4.view.ViewPager;

import com.alvavex.svenbenny.mibkit.utils.IssueBorder;

/**
 * The horizontal pager of an issue's verticals; keeps its screen rectangle as the issue border.
 */
public class IssueViewPager extends ViewPager {
    private final IssueBorder issueBorder = new IssueBorder();

    public IssueViewPager(Context context) {
        super(context);
    }

    public IssueBorder getIssueBorder() {
        return issueBorder;
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Uses the screen position rather than the parent-relative l and t, so the border matches
        // the raw coordinates that TouchHitTester compares against.
        issueBorder.set(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());
    }
}
