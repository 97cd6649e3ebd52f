/*
 * Pager that shows each image of a slideshow block as its own page. It loads folder plus the image
 * name through SlideAdapter.load when a page is instantiated and removes that view when the page
 * is destroyed.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.adapters.SlideAdapter;

public class SlideShowViewPager extends ViewPager {
    public SlideShowViewPager(Context context, final String folder, final String[] images) {
        super(context);
        setAdapter(new PagerAdapter() {
            public int getCount() {
                // An empty images array, which Block builds when the key is absent, gives a pager
                // with no pages.
                return images.length;
            }

            public boolean isViewFromObject(View view, Object object) {
                // The page view itself is the key object, so an identity comparison is enough.
                return view == object;
            }

            public Object instantiateItem(ViewGroup container, int position) {
                View image = SlideAdapter.load(new ImageView(getContext()), folder + images[position]);
                container.addView(image);
                return image;
            }

            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing exactly the view that instantiateItem returned leaves only the pages
                // the pager still keeps.
                container.removeView((View) object);
            }
        });
    }
}
