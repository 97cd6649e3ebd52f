package com.alvavex.svenbenny.mibkit.transitions;

import android.support.v4.view.ViewPager;
import android.view.View;

public class PageTransition implements ViewPager.PageTransformer {
    public void transformPage(View page, float position) {
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
