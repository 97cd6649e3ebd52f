/*
 * Mutable rectangle that IssueViewPager updates after each layout and TouchHitTester reads;
 * all-zero until it is first set.
 */
package com.alvavex.svenbenny.mibkit.utils;

/**
 * The rectangle, in screen coordinates, the issue is drawn in.
 */
public class IssueBorder {
    public int left, top, right, bottom;

    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
