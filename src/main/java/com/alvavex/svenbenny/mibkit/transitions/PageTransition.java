/*
 * Page transformer that sets alpha from the page's offset. For example, an offset of 0.25 gives
 * alpha 0.75, and an offset of 1 or more in either direction gives full opacity.
 */
package com.alvavex.svenbenny.mibkit.transitions;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades pages while they move; pages at rest (one page or more away) stay opaque, since the
 * transformer is removed when the transition ends.
 */
public class PageTransition implements ViewPager.PageTransformer {
    public void transformPage(View page, float position) {
        page.setAlpha(Math.abs(position) >= 1f ? 1f : 1f - Math.abs(position));
    }
}
