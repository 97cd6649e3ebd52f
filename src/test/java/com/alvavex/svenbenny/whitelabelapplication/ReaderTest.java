package com.alvavex.svenbenny.whitelabelapplication;

import static android.os.Looper.getMainLooper;
import static java.util.List.of;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.*;
import android.view.*;
import android.widget.*;
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.mibkit.events.*;
import com.alvavex.svenbenny.mibkit.model.*;
import com.alvavex.svenbenny.mibkit.services.download.*;
import com.alvavex.svenbenny.mibkit.utils.*;
import com.alvavex.svenbenny.mibkit.views.*;
import de.greenrobot.event.EventBus;
import java.net.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    List<String> log = new ArrayList<>();
    WhiteLabelActivity a;

    public void onEvent(Object e) throws Exception {
        String s = e.getClass().getSimpleName();
        for (var f : e.getClass().getFields()) s += " " + f.get(e);
        log.add(s.replace("AnalyticsEvent ", "").replace(" null {issue=corpus-sample-main", ""));
    }

    @After public void tearDown() { EventBus.getDefault().unregister(this); Host.finish(); }

    void launch() {
        EventBus.getDefault().register(this);
        a = Host.launch(new android.content.Intent()).get();
    }

    View root() { return a.getWindow().getDecorView(); }

    static void idle(long ms) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static MotionEvent ev(int k, int x, int y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, k, x, y, 0);
    }

    <T> T at(Class<T> t, int x, int y) { return t.cast(TouchHitTester.findViewOfType(root(), ev(0, x, y), t)); }

    void post(Object o) {
        EventBus.getDefault().post(o);
        for (int i = 0; i < 30; i++) {
            idle(20);
            root().draw(new Canvas());
        }
    }

    void load(String v, String b) {
        LoadNewMIBEvent l = new LoadNewMIBEvent();
        l.mMIBPath = a.getMainIssuePath();
        l.mStartVerticalId = v;
        l.mStartBlockId = b;
        post(l);
    }

    void tap(int x, int y, long h, long w) {
        root().dispatchTouchEvent(ev(0, x, y));
        idle(h);
        root().dispatchTouchEvent(ev(1, x, y));
        idle(w);
    }

    void is(int x, int y, String... e) {
        log.clear();
        tap(x, y, 50, 400);
        assertEquals(of(e), log);
    }

    int quarter(DeckViewPager d, int i) throws Exception {
        d.setCurrentItem(0, false);
        d.transitionToPage(1, new TransitionSpec(new JSONObject("{interpolator:" + i + "}")));
        idle(87);
        d.computeScroll();
        int y = d.getScrollY();
        idle(300);
        d.computeScroll();
        return y;
    }

    @Test public void readsDownloadsAndTracks() throws Exception {
        launch();
        DeckViewPager d = at(DeckViewPager.class, 160, 200);
        assertEquals(d.getHeight(), d.findViewById(1).getTop());
        var m = Paths.get(a.getMainIssuePath(), "issue.json");
        Files.writeString(m, Files.readString(m).replace("main/", "x/"));
        load("extra", null);
        assertTrue(Host.idleUntil(() -> "The download failed.".contentEquals(at(TextView.class, 160, 200).getText()), 5000));
        a.onBackPressed();
        JumpEvent j = new JumpEvent();
        j.mVerticalPosition = 2;
        post(j);
        assertTrue(Host.idleUntil(() -> at(InlinePopupView.class, 160, 130) != null, 5000));
        a.addFavorite(a.getMainIssuePath(), "extra", "Extra", 2, 2, true);
        assertTrue(log.containsAll(of("Issue Opened}", "Article Viewed, article=Cover}", "Article Entered, article=Extra}", "Vertical Bookmarked, article=Extra}")));
    }

    @Test public void tapsTransitionsAndState() throws Exception {
        launch();
        load("story", "story-zoom");
        DeckViewPager d = at(DeckViewPager.class, 160, 200);
        assertEquals(1, d.getCurrentItem());
        tap(160, 400, 50, 100);
        is(160, 400);
        assertEquals(ImageView.ScaleType.MATRIX, at(TouchImageView.class, 160, 400).getScaleType());
        tap(160, 300, 50, 100);
        is(160, 300, "DoubleTapEvent 1");
        is(160, 300, "HotZoneEvent 0");
        is(30, 300, "HotZoneEvent 1");
        is(310, 300, "HotZoneEvent 2");
        log.clear();
        tap(160, 300, 700, 100);
        assertEquals(of("LongPressEvent"), log);
        d.setAlpha(.5f);
        Parcel q = Parcel.obtain();
        q.writeParcelable(d.onSaveInstanceState(), 0);
        q.setDataPosition(0);
        Parcelable s = q.readParcelable(getClass().getClassLoader());
        d.setCurrentItem(0, false);
        d.setAlpha(1);
        d.onRestoreInstanceState(s);
        assertEquals(1, d.getCurrentItem());
        assertEquals(.5, d.getAlpha(), 0);
        assertEquals(120, quarter(d, 0), 9);
        assertEquals(210, quarter(d, 1), 9);
        assertEquals(30, quarter(d, 2), 9);
        d.setCurrentItem(0, false);
        is(160, 130);
        InlinePopupView v = at(InlinePopupView.class, 160, 130);
        assertTrue(v.length() > 0);
        v.setVisibility(View.INVISIBLE);
        is(160, 130, "HotZoneEvent 0");
        d.setCompact(false);
        is(160, 60, "HotZoneEvent 3");
        is(160, 440, "HotZoneEvent 4");
        is(160, 300, "Video Played, video id=clip.mp4}");
        assertTrue(at(AlvaVexVideoView.class, 160, 300).isPlaying());
        post(new JumpEvent());
        is(160, 200);
        tap(160, 200, 50, 100);
        is(160, 200);
        is(100, 430, "Link Area, link type=internal, link=internal://library/open}", "InternalLinkEvent library/open");
    }

    @Test public void replaysQueuedDownloadsByPriority() throws Exception {
        Host.startServer();
        Host.bindServices();
        var c = Robolectric.setupActivity(android.app.Activity.class);
        var v = new IssueView(c);
        ServerSocket s = new ServerSocket(0);
        s.setSoTimeout(5000);
        String u = "http://127.0.0.1:8089/issues/main/", x = "extra.zip";
        String[] w = {"http://127.0.0.1:" + s.getLocalPort() + "/i/", u, u, u}, n = {"a.zip", "missing.zip", x, x};
        VerticalDownloadListener l = (p, ok) -> log.add(p + ok);
        for (int i = 0; i < 4; i++) EventBus.getDefault().post(new DownloadVerticalEvent(w[i], "UA7", c.getFilesDir().getPath(), n[i], l, i / 2));
        c.setContentView(v);
        idle(9);
        Socket k = s.accept();
        assertTrue(new Scanner(k.getInputStream()).useDelimiter("\r\n\r\n").next().matches("(?s)GET /i/a.zip .*User-Agent: UA7.*"));
        s.close();
        k.close();
        Host.idleUntil(() -> log.size() > 2, 5000);
        EventBus.getDefault().unregister(v);
        assertEquals(of("a.zipfalse", "extra.ziptrue", "missing.zipfalse"), log);
    }
}
