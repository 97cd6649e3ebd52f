/*
 * Robolectric tests of the issue reader. The test object registers itself on the EventBus before
 * launch, and onEvent logs every posted event as a string. The helpers dispatch touches at pixel
 * points on the decor view, advance the paused main looper, and draw, and the tests compare the
 * log with the expected events. Downloads and priorities are tested on a standalone IssueView
 * against a local server socket. tearDown unregisters the test and finishes the app.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.model.TransitionSpec;
import com.alvavex.svenbenny.mibkit.services.download.VerticalDownloadListener;
import com.alvavex.svenbenny.mibkit.utils.TouchHitTester;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;
import com.alvavex.svenbenny.mibkit.views.IssueView;
import com.alvavex.svenbenny.mibkit.views.TouchImageView;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    final List<String> log = new ArrayList<>();
    WhiteLabelActivity activity;

    /** Logs each event as its class name and field values. */
    public void onEvent(Object event) throws IllegalAccessException {
        String entry = event.getClass().getSimpleName();
        for (java.lang.reflect.Field field : event.getClass().getFields()) {
            entry += " " + field.get(event);
        }
        log.add(entry.replace("AnalyticsEvent ", "").replace(" null {issue=corpus-sample-main", ""));
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        Host.finish();
    }

    void launchApp() {
        EventBus.getDefault().register(this);
        activity = Host.launch(new Intent()).get();
    }

    View rootView() {
        return activity.getWindow().getDecorView();
    }

    /**
     * Advances the paused main looper's clock by millis, running every task that falls due.
     */
    void runLooperFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The down time and event time are both the current uptime, and the meta state is 0.
     */
    MotionEvent touchEvent(int action, int pointX, int pointY) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, pointX, pointY, 0);
    }

    <T> T viewAt(Class<T> type, int pointX, int pointY) {
        return type.cast(TouchHitTester.findViewOfType(rootView(), touchEvent(MotionEvent.ACTION_DOWN, pointX, pointY), type));
    }

    /**
     * Runs 30 rounds of 20 ms, 600 ms of looper time in all. The draw in each round runs work that
     * only drawing triggers, such as computeScroll.
     */
    void postAndSettle(Object event) {
        EventBus.getDefault().post(event);
        for (int i = 0; i < 30; i++) {
            runLooperFor(20);
            rootView().draw(new Canvas());
        }
    }

    void openReader(String verticalId, String blockId) {
        // The event opens the main issue. A null blockId, as readsDownloadsAndTracks passes, gives
        // no start block.
        LoadNewMIBEvent event = new LoadNewMIBEvent();
        event.mMIBPath = activity.getMainIssuePath();
        event.mStartVerticalId = verticalId;
        event.mStartBlockId = blockId;
        postAndSettle(event);
    }

    void tap(int pointX, int pointY, long holdMillis, long afterMillis) {
        rootView().dispatchTouchEvent(touchEvent(MotionEvent.ACTION_DOWN, pointX, pointY));
        runLooperFor(holdMillis);
        rootView().dispatchTouchEvent(touchEvent(MotionEvent.ACTION_UP, pointX, pointY));
        runLooperFor(afterMillis);
    }

    /**
     * The 400 ms after the release lets a single tap be confirmed and posted. Passing no expected
     * events asserts that the tap posts nothing.
     */
    void assertTapPosts(int pointX, int pointY, String... expected) {
        log.clear();
        tap(pointX, pointY, 50, 400);
        assertEquals(List.of(expected), log);
    }

    /** The scroll 87 ms into a move from page 0 to 1: a quarter of the page if linear. */
    int scrollEarlyInTransition(DeckViewPager pager, int interpolator) throws Exception {
        pager.setCurrentItem(0, false);
        pager.transitionToPage(1, new TransitionSpec(new JSONObject("{interpolator:" + interpolator + "}")));
        runLooperFor(87);
        pager.computeScroll();
        int scrollY = pager.getScrollY();
        runLooperFor(300);
        pager.computeScroll();
        return scrollY;
    }

    @Test
    public void readsDownloadsAndTracks() throws Exception {
        launchApp();
        DeckViewPager pager = viewAt(DeckViewPager.class, 160, 200);
        // The child with id 1 starts exactly one pager height down, so the pages stack vertically.
        assertEquals(pager.getHeight(), pager.findViewById(1).getTop());
        // point the downloads at a folder the server lacks
        Path issueJson = Path.of(activity.getMainIssuePath(), "issue.json");
        // Rewriting "main/" to "x/" in issue.json sends the next vertical download to a path that
        // fails.
        Files.writeString(issueJson, Files.readString(issueJson).replace("main/", "x/"));
        openReader("extra", null);
        assertTrue(Host.idleUntil(() -> "The download failed.".contentEquals(viewAt(TextView.class, 160, 200).getText()), 5000));
        // Leaving the extra reader goes back to the main one, which the jump below acts on.
        activity.onBackPressed();
        JumpEvent jump = new JumpEvent();
        jump.mVerticalPosition = 2;
        postAndSettle(jump);
        // only a reader with a view jumps, so the main one's is back; one opening per reader
        assertTrue(Host.idleUntil(() -> viewAt(InlinePopupView.class, 160, 130) != null, 5000));
        // Each reader logs "Issue Opened" once, so the two readers give two entries.
        assertEquals(2, log.stream().filter("Issue Opened}"::equals).count());
        activity.addFavorite(activity.getMainIssuePath(), "extra", "Extra", 2, 2, true);
        assertTrue(log.containsAll(List.of("Article Viewed, article=Cover}", "Article Entered, article=Extra}", "Vertical Bookmarked, article=Extra}")));
    }

    @Test
    public void tapsTransitionsAndState() throws Exception {
        launchApp();
        openReader("story", "story-zoom");
        DeckViewPager pager = viewAt(DeckViewPager.class, 160, 200);
        assertEquals(1, pager.getCurrentItem());
        // a double tap zooms the image, posting nothing; elsewhere it posts
        tap(160, 400, 50, 100);
        assertTapPosts(160, 400);
        assertEquals(ImageView.ScaleType.MATRIX, viewAt(TouchImageView.class, 160, 400).getScaleType());
        // The same pairing at y 300 posts DoubleTapEvent. The single taps that follow post the hot
        // zones 0, 1 and 2, for the centre and the two sides.
        tap(160, 300, 50, 100);
        assertTapPosts(160, 300, "DoubleTapEvent 1");
        assertTapPosts(160, 300, "HotZoneEvent 0");
        assertTapPosts(30, 300, "HotZoneEvent 1");
        assertTapPosts(310, 300, "HotZoneEvent 2");
        log.clear();
        // Holding for 700 ms gives a long press and no tap.
        tap(160, 300, 700, 100);
        assertEquals(List.of("LongPressEvent"), log);
        pager.setAlpha(.5f);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(pager.onSaveInstanceState(), 0);
        // The data position is rewound so the saved state can be read back from the start. The
        // restore must bring back item 1 and alpha .5 after both were changed.
        parcel.setDataPosition(0);
        pager.setCurrentItem(0, false);
        pager.setAlpha(1);
        pager.onRestoreInstanceState(parcel.readParcelable(getClass().getClassLoader()));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(.5, pager.getAlpha(), 0);
        // Each interpolator gives its own scroll 87 ms in, checked within 9 pixels.
        assertEquals(120, scrollEarlyInTransition(pager, 0), 9);
        assertEquals(210, scrollEarlyInTransition(pager, 1), 9);
        assertEquals(30, scrollEarlyInTransition(pager, 2), 9);
        pager.setCurrentItem(0, false);
        // On page 0, the inline popup at this point takes the tap, so nothing is posted until the
        // popup is hidden.
        assertTapPosts(160, 130);
        InlinePopupView popup = viewAt(InlinePopupView.class, 160, 130);
        assertTrue(popup.length() > 0);
        popup.setVisibility(View.INVISIBLE);
        assertTapPosts(160, 130, "HotZoneEvent 0");
        // With compact mode off, taps near the top and bottom reach zones 3 and 4.
        pager.setCompact(false);
        assertTapPosts(160, 60, "HotZoneEvent 3");
        assertTapPosts(160, 440, "HotZoneEvent 4");
        assertTapPosts(160, 300, "Video Played, video id=clip.mp4}");
        assertTrue(viewAt(AlvaVexVideoView.class, 160, 300).isPlaying());
        postAndSettle(new JumpEvent());
        assertTapPosts(160, 200);
        tap(160, 200, 50, 100);
        assertTapPosts(160, 200);
        // A tap on the link area logs its analytics event first and then the InternalLinkEvent.
        assertTapPosts(100, 430, "Link Area, link type=internal, link=internal://library/open}", "InternalLinkEvent library/open");
    }

    @Test
    public void replaysQueuedDownloadsByPriority() throws Exception {
        Host.startServer();
        Host.bindServices();
        Activity hostActivity = Robolectric.setupActivity(Activity.class);
        IssueView issueView = new IssueView(hostActivity);
        // Port 0 picks a free port. The server accepts but never replies, and the timeout makes
        // accept fail instead of blocking forever.
        ServerSocket silentServer = new ServerSocket(0);
        silentServer.setSoTimeout(5000);
        String issueUrl = "http://127.0.0.1:8089/issues/main/";
        String[] issueUrls = {"http://127.0.0.1:" + silentServer.getLocalPort() + "/i/", issueUrl, issueUrl, issueUrl};
        String[] verticalLinks = {"a.zip", "missing.zip", "extra.zip", "extra.zip"};
        // Each entry is the link followed by the success flag, for example "a.zipfalse".
        VerticalDownloadListener listener = (verticalLink, success) -> log.add(verticalLink + success);
        // queued until the view is attached; the last two have priority 1
        for (int i = 0; i < 4; i++) {
            // i / 2 uses integer division, giving priorities 0, 0, 1, 1.
            EventBus.getDefault().post(new DownloadVerticalEvent(issueUrls[i], "UA7", hostActivity.getFilesDir().getPath(), verticalLinks[i], listener, i / 2));
        }
        hostActivity.setContentView(issueView);
        runLooperFor(9);
        Socket connection = silentServer.accept();
        // The request is read up to the blank line that ends its headers, and must ask for
        // /i/a.zip with the given user agent.
        assertTrue(new Scanner(connection.getInputStream()).useDelimiter("\r\n\r\n").next().matches("(?s)GET /i/a.zip .*User-Agent: UA7.*"));
        // Closing without a reply makes a.zip fail.
        silentServer.close();
        connection.close();
        Host.idleUntil(() -> log.size() > 2, 5000);
        // a.zip is logged first when its connection closes. extra.zip, priority 1, then completes
        // before missing.zip, priority 0, and the second extra.zip adds no entry.
        assertEquals(List.of("a.zipfalse", "extra.ziptrue", "missing.zipfalse"), log);
        // Detached, the view leaves the bus and keeps a late event until it is attached again.
        hostActivity.setContentView(new View(hostActivity));
        assertFalse(EventBus.getDefault().isRegistered(issueView));
        // The event is delivered directly because the view is no longer on the bus. It must be
        // kept, not run, while the view is detached.
        issueView.onEvent(new DownloadVerticalEvent(issueUrl, "UA7", hostActivity.getFilesDir().getPath(), "missing.zip", listener, 0));
        Host.idleUntil(() -> log.size() > 3, 1000);
        assertEquals(3, log.size());
        hostActivity.setContentView(issueView);
        Host.idleUntil(() -> log.size() > 3, 5000);
        // Attaching registered the view on the bus again, and tearDown does not unregister it.
        EventBus.getDefault().unregister(issueView);
        assertEquals("missing.zipfalse", log.get(3));
    }
}
