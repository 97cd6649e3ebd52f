package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;

import android.content.Intent;
import android.os.SystemClock;

import com.a.a.b.e;
import com.alvavex.svenbenny.applib.analytics.*;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.*;
import com.localytics.android.Localytics;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDownloads.class)
public class AnalyticsTest {
    List<String> L = Localytics.calls, F = FlurryAgent.calls, E = e.a().calls;
    List<Tracker> G = GoogleAnalytics.getInstance(null).trackers;
    AnalyticsManager M = AnalyticsManager.getInstance();

    @After public void tearDown() { Host.finish(); }

    WhiteLabelActivity go(boolean yes) {
        WhiteLabelActivity.consentGiven = WhiteLabelActivity.consentAccepted = false;
        getApplication().getSharedPreferences("consent", 0).edit().putBoolean("consent", yes).commit();
        clear();
        return Host.launch(new Intent()).get();
    }

    void clear() { L.clear(); F.clear(); E.clear(); }

    @Test public void consent() {
        List<AnalyticsTracker> s = new ArrayList<>();
        M.setTrackers(s);
        go(false);
        assertSame(s, M.getTrackers());
        Host.finish();
        go(true);
        String c = "";
        for (AnalyticsTracker t : M.getTrackers()) c += t.getClass().getSimpleName().charAt(0);
        assertEquals("LAFG", c);
        assertEquals("[integrate localytics-key, registerPush localytics-sender][init flurry-key][configure agent-key 127.0.0.1:8089, debug false]",
                "" + L.subList(0, 2) + F.subList(0, 1) + E.subList(0, 2));
    }

    @Test public void events() {
        WhiteLabelActivity a = go(true);
        Tracker g = G.get(G.size() - 1);
        clear();
        g.hits.clear();
        Start.click(a, "Archive");
        Host.idleUntil(() -> true, 99);
        assertEquals("[tagScreen Archive][logEvent Archive {}][state Archive][{&t=screenview, &cd=Archive}]", "" + L + F + E + g.hits);
    }

    @Test public void lifecycle() {
        go(true);
        int n = G.size();
        clear();
        Host.controller.pause().stop().start().resume();
        for (List<String> l : List.of(L, F, E)) l.removeIf(x -> x.contains(" Session"));
        assertEquals("[closeSession, upload, openSession, upload][onEndSession WhiteLabelActivity, onStartSession WhiteLabelActivity]"
                + "[pause, reporting true, timeout 10000, resume com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity]", "" + L + F + E);
        assertEquals(n + 1, G.size());
    }

    @Test public void session() {
        go(true);
        Host.controller.pause().stop();
        L.clear();
        Host.controller.restart();
        SystemClock.sleep(3000);
        Host.controller.stop();
        assertEquals("[tagEvent Session Started {}, tagEvent Session Ended {session length=3}]", "" + L);
    }

    @Test public void mapping() {
        M.setTrackers(List.of(new GoogleAnalyticsTracker(getApplication(), "g"), new AgentAnalyticsTracker(getApplication(), "k", "s")));
        Tracker g = G.get(G.size() - 1);
        E.clear();
        for (String s : new String[]{"#S", "Article Entered|article=A", "Article Viewed|issue=I|article=A", "Video Played|video id=V",
                "Vertical Bookmarked|article=B", "Link Area|link=L|link type=internal", "Issue Opened|issue=I",
                "Item purchased|issue=I|price=2.99|currency=EUR", "Other|article=O"}) {
            AnalyticsEvent v = new AnalyticsEvent();
            String[] p = s.split("\\|");
            if (s.startsWith("#")) v.mScreenTag = p[0].substring(1); else v.mEventDescription = p[0];
            for (int i = 1; i < p.length; i++) v.mParameters.put(p[i].split("=")[0], p[i].split("=")[1]);
            EventBus.getDefault().post(v);
        }
        assertEquals("[{&t=screenview, &cd=S}, {&ea=Article Viewed, &ec=I, &el=A, &t=event, &cd=Reading}, {&ea=Video Played, &ec=null, &el=V, &t=event, &cd=Reading}, "
                + "{&ea=Vertical Bookmarked, &ec=null, &el=B, &t=event, &cd=Reading}, {&ea=Link Area, &ec=null, &el=L, &t=event, &cd=Reading}, "
                + "{&ea=Issue Opened, &ec=I, &t=event, &cd=Reading}, {&cu=EUR, &ti=I, &ip=2.99, &t=item, &iq=1, &cd=Reading}, {&ea=Other, &ec=null, &el=O, &t=event, &cd=Reading}]", "" + g.hits);
        assertEquals("[state S, action A {article=A}, action Video Played {video id=V}, action Vertical Bookmarked {article=B}, link L o internal {link type=internal, link=L}, "
                + "action Issue Opened {issue=I}, action Item purchased {currency=EUR, issue=I, price=2.99}, action Other {article=O}]", "" + E);
    }
}
