/*
 * Extends a vertical pager of slides so that it sorts taps and gestures on the current page and
 * runs timed page transitions. Touches pass through onInterceptTouchEvent and onTouchEvent. A
 * GestureDetector turns them into single taps, double taps and long presses, which GestureListener
 * and handleTap route to views on the page or post as EventBus events. transitionToPage starts its
 * own Scroller and a fake drag, and computeScroll moves the drag each frame until it jumps to the
 * target page and reports it once. layoutPending is set on attach and cleared by the first layout;
 * it decides whether page 0 is reported and whether setCurrentItem records savedItem for state
 * restore.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Scroller;

import com.alvavex.svenbenny.mibkit.adapters.SlideAdapter;
import com.alvavex.svenbenny.mibkit.transitions.PageTransition;
import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.TransitionSpec;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.TouchHitTester;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

/**
 * Page views are looked up with findViewById(getCurrentItem()), so this class relies on each
 * page's view id being its position.
 */
public class DeckViewPager extends VerticalViewPager {
    private static final String LOG_TAG = DeckViewPager.class.getSimpleName();
    private GestureDetector gestureDetector;
    private DisplayMetrics displayMetrics;
    /**
     * The hot zone margin, issueBorder and compact are passed unchanged to
     * TouchHitTester.getHotZone when a plain tap becomes a HotZoneEvent.
     */
    private float hotZoneMargin;
    private IssueBorder issueBorder;
    private boolean compact;
    private SlideAdapter adapter;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Non-null only from transitionToPage until computeScroll sees it finish; while it is
     * non-null, computeScroll does not call the base pager's scrolling.
     */
    private Scroller transitionScroller;
    /**
     * The base pager's own scroller, read by reflection; it stays null if the field lookup fails,
     * and then transitions simply don't stop it.
     */
    private Scroller scroller;
    private int transitionTargetPage;
    /**
     * True from construction or attach until the first onLayout finishes; isLayoutDone reports the
     * inverse.
     */
    private boolean layoutPending = true;
    private boolean toc = false;
    /**
     * Stays -1 until setVerticalPosition is called; it is copied into every DoubleTapEvent.
     */
    private int verticalPosition = -1;
    /**
     * Holds the last item set while layout was pending; any value other than -1 makes
     * onRestoreInstanceState keep the current item instead of the restored one.
     */
    private int savedItem = -1;
    /**
     * True only inside dispatchTouchEventNoIntercept, where it makes onTouchEvent return false so
     * the pager does not scroll.
     */
    private boolean dispatchingTouch = false;

    public DeckViewPager(Context context) {
        super(context);
        this.initGestureAndScroller();
    }

    public DeckViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initGestureAndScroller();
    }

    protected void initGestureAndScroller() {
        this.gestureDetector = new GestureDetector(this.getContext(), new GestureListener());
        this.displayMetrics = this.getContext().getResources().getDisplayMetrics();

        // Grab the pager's own scroller so it can be stopped when a transition starts
        try {
            // The field is looked up on the library VerticalViewPager class because
            // getDeclaredField only sees fields declared by that exact class, not by subclasses.
            Field scrollerField = fr.castorflex.android.verticalviewpager.VerticalViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            this.scroller = (Scroller)scrollerField.get(this);
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException ex) {
            ex.printStackTrace();
        }

        this.savedItem = -1;
    }

    public void setAdapter(PagerAdapter adapter) {
        // A null adapter is accepted and clears the typed adapter, after which getCount returns 0
        // and getCurrentSlide returns null.
        if(adapter != null && !SlideAdapter.class.isInstance(adapter)) {
            throw new IllegalArgumentException("Adapter must be a " + SlideAdapter.class.getSimpleName());
        } else {
            super.setAdapter(adapter);
            this.adapter = (SlideAdapter)adapter;
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.layoutPending = true;
    }

    /**
     * Keeping the listener in a field lets onLayout and computeScroll call it directly.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
        this.pageChangeListener = listener;
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // On the first layout after attach, when the pager shows page 0, the listener gets one
        // onPageSelected(0); clearing layoutPending afterwards stops later layouts from repeating
        // it.
        if(this.layoutPending && this.pageChangeListener != null && this.getCurrentItem() == 0) {
            this.pageChangeListener.onPageSelected(0);
        }

        this.layoutPending = false;
    }

    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Takes the touch from children when it lands on a WebView that has an ImageView drawn
        // over it: both must be direct children of the current page, and the image must have the
        // higher child index, which draws later and so on top.
        WebView webView = (WebView)TouchHitTester.findViewOfType(this, e, WebView.class);
        if(webView != null) {
            ImageView imageView = (ImageView)TouchHitTester.findViewOfType(this, e, ImageView.class);
            ViewGroup viewGroup = (ViewGroup)this.findViewById(this.getCurrentItem());
            if(viewGroup != null && imageView != null) {
                int imageViewIndex = viewGroup.indexOfChild(imageView);
                int webViewIndex = viewGroup.indexOfChild(webView);
                if(imageViewIndex != -1 && webViewIndex != -1 && imageViewIndex > webViewIndex) {
                    return true;
                }
            }
        }

        return super.onInterceptTouchEvent(e);
    }

    public boolean onTouchEvent(MotionEvent e) {
        // The gesture detector sees every event, including those that arrive while
        // dispatchingTouch is set.
        this.gestureDetector.onTouchEvent(e);
        return this.dispatchingTouch?false:super.onTouchEvent(e);
    }

    /**
     * Sends an event down to the children through the normal dispatch while the pager's own touch
     * scrolling is switched off, then switches it back on.
     */
    boolean dispatchTouchEventNoIntercept(MotionEvent e) {
        this.dispatchingTouch = true;
        boolean handled = super.dispatchTouchEvent(e);
        this.dispatchingTouch = false;
        return handled;
    }

    /**
     * A view counts as inside a slide show when its grandparent is a SlideShowViewPager; such
     * views are left to that pager's handling.
     */
    boolean isInSlideShow(View v) {
        ViewParent parent = v.getParent();
        if(parent != null) {
            ViewParent grandparent = parent.getParent();
            if(grandparent != null && SlideShowViewPager.class.isInstance(grandparent)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Handles the first matching case in this order: a clickable area is clicked, an inline popup
     * gets the raw event, a video view is clicked. With none of these, a table of contents returns
     * false, and any other tap posts a HotZoneEvent. Each of the first three is skipped when it
     * sits inside a slide show.
     */
    public boolean handleTap(MotionEvent e) {
        ViewGroup currentPage = (ViewGroup)this.findViewById(this.getCurrentItem());
        ClickableAreaBlock.ClickableArea clickableArea = (ClickableAreaBlock.ClickableArea)TouchHitTester.findViewOfType(currentPage, e, ClickableAreaBlock.ClickableArea.class);
        boolean handled;
        if(clickableArea != null && !this.isInSlideShow(clickableArea)) {
            clickableArea.callOnClick();
            handled = true;
        } else {
            InlinePopupView inlinePopup = (InlinePopupView)TouchHitTester.findViewOfType(currentPage, e, InlinePopupView.class);
            if(inlinePopup != null && !this.isInSlideShow(inlinePopup)) {
                inlinePopup.dispatchTouchEvent(e);
                handled = true;
            } else {
                AlvaVexVideoView videoView = (AlvaVexVideoView)TouchHitTester.findViewOfType(currentPage, e, AlvaVexVideoView.class);
                if(videoView != null && !this.isInSlideShow(videoView)) {
                    videoView.callOnClick();
                    handled = true;
                } else if(this.toc) {
                    handled = false;
                } else {
                    HotZoneEvent hotZoneEvent = new HotZoneEvent();
                    hotZoneEvent.mZone = TouchHitTester.getHotZone(e, this.displayMetrics, this.hotZoneMargin, this.issueBorder, this.compact);
                    EventBus.getDefault().post(hotZoneEvent);
                    handled = true;
                }
            }
        }

        return handled;
    }

    /**
     * Returns null when no adapter is set.
     */
    public Slide getCurrentSlide() {
        return this.adapter != null?this.adapter.getSlide(this.getCurrentItem()):null;
    }

    public void transitionToPage(int targetPage, TransitionSpec transitionSpec) {
        // Runs when the target differs from the current page, or when a transition is still under
        // way, even if it aims at the same page; otherwise it does nothing.
        if(targetPage != this.getCurrentItem() || this.transitionScroller != null && !this.transitionScroller.isFinished()) {
            if(this.transitionScroller != null && !this.transitionScroller.isFinished()) {
                this.transitionScroller.forceFinished(true);
            }

            // Stops any settle or fling of the base pager so it does not fight the fake drag.
            if(this.scroller != null && !this.scroller.isFinished()) {
                this.scroller.abortAnimation();
            }

            Context context = this.getContext();
            if(context == null) {
                Logger.error(LOG_TAG, "Unable to preform transition, context is null");
            } else {
                PageTransition pageTransition = null;
                if(transitionSpec != null) {
                    // Interpolator type 0 gives linear, 1 decelerate, 2 accelerate, and any other
                    // value accelerate-decelerate; a null spec also uses accelerate-decelerate.
                    switch(transitionSpec.getInterpolatorType()) {
                    case 0:
                        this.transitionScroller = new Scroller(context, new LinearInterpolator());
                        break;
                    case 1:
                        this.transitionScroller = new Scroller(context, new DecelerateInterpolator());
                        break;
                    case 2:
                        this.transitionScroller = new Scroller(context, new AccelerateInterpolator());
                        break;
                    default:
                        this.transitionScroller = new Scroller(context, new AccelerateDecelerateInterpolator());
                    }

                    // Only transition type 1 installs a PageTransition as page transformer;
                    // computeScroll removes the transformer again when the transition ends.
                    switch(transitionSpec.getTransitionType()) {
                    case 1:
                        pageTransition = new PageTransition();
                    default:
                        break;
                    }
                } else {
                    this.transitionScroller = new Scroller(context, new AccelerateDecelerateInterpolator());
                }

                if(pageTransition != null) {
                    this.setPageTransformer(false, pageTransition);
                }

                this.transitionTargetPage = targetPage;
                int startX = this.getScrollX();
                int startY = this.getScrollY();
                // The target offset is the slide height times the target page. For example, with
                // 1000 px slides, a target of 3 and scrollY at 1000, dy is 2000, covered in 350
                // ms. This needs an adapter, because the current slide is read here.
                int dy = this.getCurrentSlide().getHeight() * targetPage - startY;
                this.transitionScroller.startScroll(startX, startY, startX, dy, 350);
                // The fake drag is what lets computeScroll move the pager in steps; beginFakeDrag
                // is skipped if a fake drag is already running.
                if(!this.isFakeDragging()) {
                    this.beginFakeDrag();
                }

                ViewCompat.postInvalidateOnAnimation(this);
            }

        }
    }

    public boolean isTransitioning() {
        return this.transitionScroller != null && !this.transitionScroller.isFinished();
    }

    /**
     * While a transition runs, each frame drags by the gap between the current scrollY and the
     * scroller's Y, so the pager follows the interpolated curve.
     */
    public void computeScroll() {
        if(this.transitionScroller != null) {
            if(this.transitionScroller.computeScrollOffset()) {
                if(this.isFakeDragging()) {
                    this.fakeDragBy(this.getScrollY() - this.transitionScroller.getCurrY());
                }

                ViewCompat.postInvalidateOnAnimation(this);
            }

            if(this.transitionScroller.isFinished()) {
                Logger.debug(LOG_TAG, "transition is done");
                this.transitionScroller = null;
                if(this.isFakeDragging()) {
                    // Jump to the target page without notifying the listener, then notify it once
                    ViewPager.OnPageChangeListener listener = this.pageChangeListener;
                    this.setOnPageChangeListener(null);
                    this.endFakeDrag();
                    this.setCurrentItem(this.transitionTargetPage, false);
                    this.setPageTransformer(false, null);
                    this.setOnPageChangeListener(listener);
                    if(listener != null) {
                        listener.onPageSelected(this.transitionTargetPage);
                    }
                }
            }
        } else {
            super.computeScroll();
        }

    }

    /**
     * Counts slides from the adapter, not pager pages; it is 0 without an adapter.
     */
    public int getCount() {
        return this.adapter == null?0:this.adapter.getSlideCount();
    }

    /**
     * Returns true unless the touch on the current page hits a clickable area, lands inside an
     * ImageView, or hits a WebView.
     */
    public boolean shouldInterceptTap(MotionEvent event) {
        ViewGroup currentPage = (ViewGroup)this.findViewById(this.getCurrentItem());
        boolean shouldIntercept = TouchHitTester.findViewOfType(currentPage, event, ClickableAreaBlock.ClickableArea.class) == null;
        ImageView imageView = (ImageView)TouchHitTester.findViewOfType(currentPage, event, ImageView.class);
        if(imageView != null && TouchHitTester.isTouchInside(imageView, event)) {
            shouldIntercept = false;
        }

        WebView webView = (WebView)TouchHitTester.findViewOfType(currentPage, event, WebView.class);
        if(webView != null) {
            shouldIntercept = false;
        }

        return shouldIntercept;
    }

    /**
     * True when the touch hits a SlideShowViewPager, a TouchImageView or a WebView on the current
     * page.
     */
    public boolean shouldHandleWebTouch(MotionEvent event) {
        ViewGroup currentPage = (ViewGroup)this.findViewById(this.getCurrentItem());
        boolean shouldHandle = TouchHitTester.findViewOfType(currentPage, event, SlideShowViewPager.class) != null || TouchHitTester.findViewOfType(currentPage, event, TouchImageView.class) != null;
        if(!shouldHandle) {
            shouldHandle = TouchHitTester.findViewOfType(currentPage, event, WebView.class) != null;
        }

        return shouldHandle;
    }

    /**
     * In table-of-contents mode, long presses and double taps post nothing, and plain taps that
     * reach no page view return false instead of posting a HotZoneEvent.
     */
    public void setTOC(boolean toc) {
        this.toc = toc;
    }

    public void setVerticalPosition(int pos) {
        this.verticalPosition = pos;
    }

    public void setDisplayMetrics(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    public void setHotZoneMargin(float hotZoneMargin) {
        this.hotZoneMargin = hotZoneMargin;
    }

    public void setIssueBorder(IssueBorder issueBorder) {
        this.issueBorder = issueBorder;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        DeckViewPager.SavedState ss = new DeckViewPager.SavedState(superState);
        // Alpha is the only state this class adds; the base pager saves the rest, including the
        // position.
        ss.alpha = this.getAlpha();
        return ss;
    }

    public void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof DeckViewPager.SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            DeckViewPager.SavedState ss = (DeckViewPager.SavedState)state;
            // When an item was set before the first layout, the restored position is replaced with
            // the current item, so the restore does not undo that earlier choice.
            if(this.savedItem != -1) {
                VerticalViewPager.SavedState vss = (VerticalViewPager.SavedState)ss.getSuperState();
                if(vss != null) {
                    vss.position = this.getCurrentItem();
                }
            }

            super.onRestoreInstanceState(ss.getSuperState());
            this.setAlpha(ss.alpha);
        }
    }

    public void setCurrentItem(int item) {
        // Both overloads record the item only while layout is pending, which is what
        // onRestoreInstanceState checks.
        if(this.layoutPending) {
            this.savedItem = item;
        }

        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if(this.layoutPending) {
            this.savedItem = item;
        }

        super.setCurrentItem(item, smoothScroll);
    }

    public boolean isLayoutDone() {
        return !this.layoutPending;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Long presses post a LongPressEvent except in table-of-contents mode.
         */
        public void onLongPress(MotionEvent e) {
            if(!DeckViewPager.this.toc) {
                Logger.debug(DeckViewPager.LOG_TAG, "longPress!");
                EventBus.getDefault().post(new LongPressEvent());
                super.onLongPress(e);
            }

        }

        /**
         * Returns false, posting nothing, in table-of-contents mode or over a TouchImageView,
         * which keeps double taps for its own zooming.
         */
        public boolean onDoubleTap(MotionEvent e) {
            boolean result = false;
            if(!DeckViewPager.this.toc) {
                TouchImageView touchImageView = (TouchImageView)TouchHitTester.findViewOfType(DeckViewPager.this, e, TouchImageView.class);
                if(touchImageView != null) {
                    return result;
                }

                Logger.debug(DeckViewPager.LOG_TAG, "DoubleTap!");
                result = true;
                DoubleTapEvent doubleTapEvent = new DoubleTapEvent();
                doubleTapEvent.mPosition = DeckViewPager.this.verticalPosition;
                EventBus.getDefault().post(doubleTapEvent);
            }

            return result;
        }

        /**
         * Taps over a TouchImageView are left to that view; others go through handleTap.
         */
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Logger.debug(DeckViewPager.LOG_TAG, "singletap!");
            TouchImageView touchImageView = (TouchImageView)TouchHitTester.findViewOfType(DeckViewPager.this, e, TouchImageView.class);
            return touchImageView != null?false:DeckViewPager.this.handleTap(e);
        }

        /**
         * Claims the scroll only when it is mostly vertical; for example, distanceX 3 and
         * distanceY 10 gives true.
         */
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return Math.abs(distanceX) < Math.abs(distanceY);
        }
    }

    /**
     * Adds the pager's alpha to the base pager's saved state.
     */
    public static class SavedState extends VerticalViewPager.SavedState {
        float alpha;
        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            public DeckViewPager.SavedState createFromParcel(Parcel source, ClassLoader loader) {
                return new DeckViewPager.SavedState(source, loader);
            }

            public DeckViewPager.SavedState[] newArray(int size) {
                return new DeckViewPager.SavedState[size];
            }
        });

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * The alpha is read after the base fields, matching the order writeToParcel writes them.
         */
        SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            this.alpha = in.readFloat();
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(this.alpha);
        }

        public String toString() {
            return "DeckViewPager.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " alpha=" + this.alpha + "}";
        }
    }
}
