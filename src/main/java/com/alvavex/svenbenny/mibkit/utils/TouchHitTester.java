/*
 * Answers touch-geometry questions in raw screen coordinates: whether a touch falls inside a view,
 * which is the deepest visible view of a class under it, and which edge zone of the issue
 * rectangle it hits. Every test compares getRawX and getRawY against on-screen locations. That
 * keeps the tests consistent with IssueViewPager, which stores its border in screen coordinates.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class TouchHitTester {
    public static final int ZONE_CENTER = 0;
    public static final int ZONE_LEFT = 1;
    public static final int ZONE_RIGHT = 2;
    public static final int ZONE_TOP = 3;
    public static final int ZONE_BOTTOM = 4;

    /**
     * The deepest visible view of that type under the touch (raw, screen position).
     */
    public static View findViewOfType(View root, MotionEvent event, Class<?> type) {
        // A hidden or untouched subtree is skipped as a whole, even if one of its children is
        // drawn outside the parent's bounds.
        if (root == null || root.getVisibility() != View.VISIBLE || !isTouchInside(root, event)) {
            return null;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Children are tried from last to first, which matches the default drawing order, so
            // the topmost overlapping child wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findViewOfType(group.getChildAt(i), event, type);
                if (found != null) {
                    return found;
                }
            }
        }
        // A matching parent is returned only when no descendant matched, which makes the result
        // the deepest match.
        return type.isInstance(root) ? root : null;
    }

    public static boolean isTouchInside(View view, MotionEvent event) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = event.getRawX() - location[0];
        float y = event.getRawY() - location[1];
        // The right and bottom edges are exclusive. For example, on a 100-pixel-wide view at
        // screen x 50, raw x 149 is inside and 150 is not.
        return x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight();
    }

    /**
     * Which margin-wide edge strip of the border (else the screen) holds the touch, left and
     * right first; compact layouts have no top and bottom zones.
     */
    public static int getHotZone(MotionEvent event, DisplayMetrics metrics, float margin, IssueBorder border, boolean compact) {
        IssueBorder r = border;
        // A missing or zero-width border, such as the all-zero border before the first layout,
        // falls back to the whole screen.
        if (r == null || r.right <= r.left) {
            r = new IssueBorder();
            r.set(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        float x = event.getRawX();
        float y = event.getRawY();
        // For example, with a border 1080 wide from 0 and a margin of 100: x 50 is LEFT, x 1000 is
        // RIGHT (1000 >= 980), and x 500 goes on to the vertical checks.
        if (x < r.left + margin) {
            return ZONE_LEFT;
        }
        // The side strips are tested first, so a touch in a corner counts as LEFT or RIGHT, never
        // TOP or BOTTOM.
        if (x >= r.right - margin) {
            return ZONE_RIGHT;
        }
        if (compact) {
            return ZONE_CENTER;
        }
        if (y < r.top + margin) {
            return ZONE_TOP;
        }
        return y >= r.bottom - margin ? ZONE_BOTTOM : ZONE_CENTER;
    }
}
