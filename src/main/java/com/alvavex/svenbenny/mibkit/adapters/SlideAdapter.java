/*
 * Builds one pager page per slide of a vertical. Each page is a frame with the slide image at the
 * back and each block's view placed on top at its own position and size. Images are loaded from
 * the issue's vertical folder through the shared ImageLoader. The page itself serves as the
 * pager's key object.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.data.VerticalInfo;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.utils.TouchHitTester;
import com.alvavex.svenbenny.mibkit.views.SlideShowViewPager;
import com.alvavex.svenbenny.mibkit.views.TouchImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SlideAdapter extends PagerAdapter {
    private final Context context;
    private final MIBIssue issue;
    private final VerticalInfo vertical;
    private final String folder;

    public SlideAdapter(Context context, MIBIssue issue, VerticalInfo vertical) {
        this.context = context;
        this.issue = issue;
        this.vertical = vertical;
        // For issue "i1" and vertical "v2" the folder is "i1/verticals/v2/", and slide images and
        // block files are resolved under it.
        folder = issue.getIssueId() + "/verticals/" + vertical.getVerticalId() + "/";
    }

    public static ImageView load(ImageView view, String path) {
        // The path is turned into a file URI, and the view is returned so the call can be used
        // inline.
        ImageLoader.getInstance().displayImage("file://" + path, view);
        return view;
    }

    public Slide getSlide(int position) {
        return vertical.getSlides().get(position);
    }

    public int getSlideCount() {
        return vertical.getSlides().size();
    }

    public int getCount() {
        return getSlideCount();
    }

    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        Slide slide = getSlide(position);
        // Taps on blocks go to DeckViewPager.handleTap; slide shows and zoom images take theirs.
        FrameLayout page = new FrameLayout(context) {
            // The frame takes the gesture away from its children unless it lands on a slide show
            // or a zoomable image, which keep their own touch handling.
            public boolean onInterceptTouchEvent(MotionEvent e) {
                return TouchHitTester.findViewOfType(this, e, SlideShowViewPager.class) == null
                        && TouchHitTester.findViewOfType(this, e, TouchImageView.class) == null;
            }
        };
        page.setId(position);
        // The slide image is added first, so blocks added later draw above it.
        page.addView(load(new ImageView(context), folder + slide.getImage()), -1, -1);
        for (Block block : slide.getBlocks()) {
            View view = block.createView(context, issue, folder);
            if (view != null) {
                // Block sizes and offsets are used as pixels in the frame: a block with x 40, y
                // 120, w 200, h 100 covers 200 by 100 px starting 40 px from the left and 120 px
                // from the top.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(block.w, block.h);
                params.leftMargin = block.x;
                params.topMargin = block.y;
                page.addView(view, params);
            }
        }
        // Returning the page itself is what lets isViewFromObject compare by identity.
        container.addView(page);
        return page;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
