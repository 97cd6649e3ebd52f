/*
 * Robolectric tests of analytics. Each test launches the app with consent stored in preferences,
 * drives it, and compares the recorded call lists of each analytics SDK, along with the Google
 * tracker's hits, against exact strings. The fields hold the shared call lists. clearCalls empties
 * them so that only the step under test is compared, and tearDown finishes the app after each
 * test.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.RuntimeEnvironment.getApplication;

import android.content.Intent;
import android.os.SystemClock;

import com.a.a.b.e;
import com.alvavex.svenbenny.applib.analytics.AgentAnalyticsTracker;
import com.alvavex.svenbenny.applib.analytics.AnalyticsManager;
import com.alvavex.svenbenny.applib.analytics.AnalyticsTracker;
import com.alvavex.svenbenny.applib.analytics.GoogleAnalyticsTracker;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDownloads.class)
public class AnalyticsTest {
    // The SDK stand-ins record every call.
    private final List<String> agentCalls = e.a().calls;
    /**
     * The tests treat the last tracker in this list as the one the app made most recently.
     */
    private final List<Tracker> googleTrackers = GoogleAnalytics.getInstance(null).trackers;

    @After
    public void tearDown() {
        Host.finish();
    }

    /**
     * The static consent flags and the stored preference are both set before launch, so the launch
     * reads the intended state. commit writes the preference synchronously.
     */
    private WhiteLabelActivity launchApp(boolean consented) {
        // Static flags, which an earlier test may have set.
        WhiteLabelActivity.consentGiven = false;
        WhiteLabelActivity.consentAccepted = false;
        getApplication().getSharedPreferences("consent", 0).edit().putBoolean("consent", consented).commit();
        // Calls made by an earlier launch in the same test are dropped here.
        clearCalls();
        return Host.launch(new Intent()).get();
    }

    private void clearCalls() {
        Localytics.calls.clear();
        FlurryAgent.calls.clear();
        agentCalls.clear();
    }

    /** Posts "#screen" as a screen tag and "description|name=value|..." as an event. */
    private void postEvent(String written) {
        AnalyticsEvent event = new AnalyticsEvent();
        String[] parts = written.split("\\|");
        if (written.startsWith("#")) {
            event.mScreenTag = parts[0].substring(1);
        } else {
            event.mEventDescription = parts[0];
        }
        for (int i = 1; i < parts.length; i++) {
            event.mParameters.put(parts[i].split("=")[0], parts[i].split("=")[1]);
        }
        EventBus.getDefault().post(event);
    }

    @Test
    public void consent() {
        // Refused, the trackers stay as they were.
        List<AnalyticsTracker> trackersBefore = new ArrayList<>();
        AnalyticsManager.getInstance().setTrackers(trackersBefore);
        launchApp(false);
        // assertSame checks that the manager still holds the very list instance it was given, not
        // merely an equal list.
        assertSame(trackersBefore, AnalyticsManager.getInstance().getTrackers());
        // Finishing between the launches makes the second launch start fresh.
        Host.finish();
        launchApp(true);
        // Localytics, Agent, Flurry, Google.
        StringBuilder initials = new StringBuilder();
        for (AnalyticsTracker tracker : AnalyticsManager.getInstance().getTrackers()) {
            // The first letter of each tracker's simple class name records their order. The Agent
            // tracker is identified by its "A".
            initials.append(tracker.getClass().getSimpleName().charAt(0));
        }
        assertEquals("LAFG", initials.toString());
        // Only the leading calls of each SDK are compared, which are the initialisation calls the
        // consented launch makes.
        assertEquals("[integrate localytics-key, registerPush localytics-sender][init flurry-key][configure agent-key 127.0.0.1:8089, debug false]",
                "" + Localytics.calls.subList(0, 2) + FlurryAgent.calls.subList(0, 1) + agentCalls.subList(0, 2));
    }

    @Test
    public void events() {
        WhiteLabelActivity activity = launchApp(true);
        Tracker googleTracker = googleTrackers.get(googleTrackers.size() - 1);
        clearCalls();
        // The tracker's hits are cleared too, so the launch's own screen view is not compared.
        googleTracker.hits.clear();
        Start.click(activity, "Archive");
        // One looper pass delivers the screen change.
        Host.idleUntil(() -> true, 99);
        // The expected strings show one navigation to Archive producing one call per SDK and one
        // screen-view hit.
        assertEquals("[tagScreen Archive][logEvent Archive {}][state Archive][{&t=screenview, &cd=Archive}]",
                "" + Localytics.calls + FlurryAgent.calls + agentCalls + googleTracker.hits);
    }

    @Test
    public void lifecycle() {
        launchApp(true);
        int googleTrackerCount = googleTrackers.size();
        clearCalls();
        // Runs a full pause, stop, start and resume cycle on the launched activity.
        Host.controller.pause().stop().start().resume();
        // Session events: see session().
        for (List<String> calls : List.of(Localytics.calls, FlurryAgent.calls, agentCalls)) {
            // Session tag events are removed because session() asserts them separately.
            calls.removeIf(call -> call.contains(" Session"));
        }
        assertEquals("[closeSession, upload, openSession, upload][onEndSession WhiteLabelActivity, onStartSession WhiteLabelActivity]"
                + "[pause, reporting true, timeout 10000, resume com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity]", "" + Localytics.calls + FlurryAgent.calls + agentCalls);
        // Each resume makes a new Google tracker.
        assertEquals(googleTrackerCount + 1, googleTrackers.size());
    }

    @Test
    public void session() {
        launchApp(true);
        Host.controller.pause().stop();
        // Clearing after the stop keeps only what the restart and the next stop report.
        Localytics.calls.clear();
        Host.controller.restart();
        // Under Robolectric, SystemClock.sleep advances the simulated clock, and the 3000 appears
        // as a session length of 3.
        SystemClock.sleep(3000);
        Host.controller.stop();
        assertEquals("[tagEvent Session Started {}, tagEvent Session Ended {session length=3}]", "" + Localytics.calls);
    }

    @Test
    public void mapping() {
        // The trackers are set directly, without launching the app, so only the events posted
        // below reach them.
        AnalyticsManager.getInstance().setTrackers(List.of(new GoogleAnalyticsTracker(getApplication(), "g"), new AgentAnalyticsTracker(getApplication(), "k", "s")));
        Tracker googleTracker = googleTrackers.get(googleTrackers.size() - 1);
        agentCalls.clear();
        for (String event : List.of("#S", "Article Entered|article=A", "Article Viewed|issue=I|article=A", "Video Played|video id=V",
                "Vertical Bookmarked|article=B", "Link Area|link=L|link type=internal", "Issue Opened|issue=I", "Item purchased|issue=I|price=2.99|currency=EUR", "Other|article=O")) {
            postEvent(event);
        }
        // Google skips "Article Entered", the agent sends it as action A and skips "Article Viewed".
        assertEquals("[{&t=screenview, &cd=S}, {&ea=Article Viewed, &ec=I, &el=A, &t=event, &cd=Reading}, {&ea=Video Played, &ec=null, &el=V, &t=event, &cd=Reading}, "
                + "{&ea=Vertical Bookmarked, &ec=null, &el=B, &t=event, &cd=Reading}, {&ea=Link Area, &ec=null, &el=L, &t=event, &cd=Reading}, "
                + "{&ea=Issue Opened, &ec=I, &t=event, &cd=Reading}, {&cu=EUR, &ti=I, &ip=2.99, &t=item, &iq=1, &cd=Reading}, {&ea=Other, &ec=null, &el=O, &t=event, &cd=Reading}]", "" + googleTracker.hits);
        assertEquals("[state S, action A {article=A}, action Video Played {video id=V}, action Vertical Bookmarked {article=B}, link L o internal {link type=internal, link=L}, "
                + "action Issue Opened {issue=I}, action Item purchased {currency=EUR, issue=I, price=2.99}, action Other {article=O}]", "" + agentCalls);
    }
}
