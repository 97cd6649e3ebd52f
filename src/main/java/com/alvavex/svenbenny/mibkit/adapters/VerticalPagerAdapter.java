/*
 * Pager adapter with one page per vertical of an issue. A page shows the vertical's slide deck
 * when its folder exists. Otherwise it shows a downloading message, asks for the vertical over the
 * EventBus and starts listening for the result. The page being viewed asks with higher priority
 * than its neighbours, and a page that is destroyed while listening withdraws its listener. The
 * first time the start vertical is shown, its deck jumps to the slide holding the start block.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.R;
import com.alvavex.svenbenny.mibkit.data.VerticalInfo;
import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadListenerEvent;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.services.download.VerticalDownloadListener;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * The verticals of an issue; a vertical whose folder is missing is downloaded first.
 */
public class VerticalPagerAdapter extends PagerAdapter {
    private final Context context;
    private final MIBIssue issue;
    private final int startVertical;
    /**
     * Cleared after its first use, so only the first showing of the start vertical jumps to the
     * block; a later rebuild of that page opens at the first slide.
     */
    private String startBlockId;

    public VerticalPagerAdapter(Context context, MIBIssue issue, int startVertical, String startBlockId) {
        this.context = context;
        this.issue = issue;
        this.startVertical = startVertical;
        this.startBlockId = startBlockId;
    }

    public VerticalInfo getVertical(int position) {
        return issue.getVerticals().get(position);
    }

    public int getCount() {
        return issue.getVerticals().size();
    }

    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        // The container must be an IssueViewPager, because the page's border comes from it.
        IssueViewPager pager = (IssueViewPager) container;
        VerticalPage page = new VerticalPage(getVertical(position), pager.getIssueBorder());
        if (!page.showDeck()) {
            // Only the page under the current item asks with priority 1: with the pager on page 2,
            // neighbours 1 and 3 ask with 0.
            page.startDownload(position == pager.getCurrentItem() ? 1 : 0);
        }
        container.addView(page);
        return page;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        VerticalPage page = (VerticalPage) object;
        container.removeView(page);
        // This is the counterpart of the 0-valued listener event posted in startDownload, so only
        // pages that started a download send it.
        if (page.listening) {
            EventBus.getDefault().post(new VerticalDownloadListenerEvent(1, issue.getUrl(), page.vertical.getLink(), page));
        }
    }

    private class VerticalPage extends FrameLayout implements VerticalDownloadListener {
        final VerticalInfo vertical;
        final IssueBorder border;
        /**
         * Set once a download was requested and never cleared, so a destroyed page withdraws its
         * listener even when the download has already finished.
         */
        boolean listening;

        VerticalPage(VerticalInfo vertical, IssueBorder border) {
            super(context);
            this.vertical = vertical;
            this.border = border;
        }

        /**
         * Shows the vertical's deck; false when its folder is missing.
         */
        boolean showDeck() {
            // The folder is checked relative to the issue id, the same root that SlideAdapter
            // builds its paths on.
            if (!new File(issue.getIssueId(), "verticals/" + vertical.getVerticalId()).isDirectory()) {
                return false;
            }
            final DeckViewPager deck = new DeckViewPager(context);
            deck.setAdapter(new SlideAdapter(context, issue, vertical));
            deck.setVerticalPosition(vertical.getPosition());
            deck.setTOC(vertical.isToc());
            deck.setHotZoneMargin(getResources().getDimension(R.dimen.hot_zone_margin));
            deck.setIssueBorder(border);
            // Screens whose smallest width is below 600 dp get the compact deck.
            deck.setCompact(getResources().getConfiguration().smallestScreenWidthDp < 600);
            if (vertical.getPosition() == startVertical && startBlockId != null) {
                final int slide = vertical.findSlide(startBlockId);
                startBlockId = null;
                if (slide >= 0) {
                    // runs after the deck's first layout
                    deck.post(() -> deck.transitionToPage(slide, vertical.getSlides().get(slide).getTransition()));
                }
            }
            // This also removes the downloading text when the deck appears after a download.
            removeAllViews();
            addView(deck);
            return true;
        }

        void startDownload(int priority) {
            TextView text = new TextView(context);
            text.setGravity(Gravity.CENTER);
            text.setText(R.string.vertical_downloading);
            addView(text);
            listening = true;
            // The user agent sent with the download is the system http.agent property, or the
            // package name when that property is unset.
            String userAgent = System.getProperty("http.agent", context.getPackageName());
            EventBus.getDefault().post(new DownloadVerticalEvent(issue.getUrl(), userAgent, issue.getIssueId(), vertical.getLink(), this, priority));
            EventBus.getDefault().post(new VerticalDownloadListenerEvent(0, issue.getUrl(), vertical.getLink(), this));
        }

        public void onVerticalDownloaded(String verticalLink, boolean success) {
            // The TextView from startDownload is the only child at this point, because showDeck
            // adds its deck only on success; it is reused to report a failed download or a folder
            // still missing afterwards.
            if (!success || !showDeck()) {
                ((TextView) getChildAt(0)).setText(R.string.vertical_download_failed);
            }
        }
    }
}
