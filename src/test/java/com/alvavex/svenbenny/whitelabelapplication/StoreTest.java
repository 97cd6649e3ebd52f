package com.alvavex.svenbenny.whitelabelapplication;

import static com.alvavex.svenbenny.stubs.FulfillmentServer.completions;
import static com.alvavex.svenbenny.whitelabelapplication.Host.*;
import static com.alvavex.svenbenny.whitelabelapplication.Start.*;
import static com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowDialog.getShownDialogs;

import android.content.*;
import android.net.Uri;
import android.widget.ListView;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.stubs.FulfillmentServer;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;
import com.android.vending.billing.InAppBilling;
import com.basf.corpusmagazine.R;
import com.sun.net.httpserver.HttpServer;
import de.greenrobot.event.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDownloads.class)
public class StoreTest {
    static final String DRAWER = "Now Reading|Library|Favorites|My Account|Live|Help|About|";
    List<String> events = new Vector<>();
    WhiteLabelActivity a;
    Path cfg;

    public void onEvent(AnalyticsEvent e) { events.add(e.mEventDescription + e.mParameters.get("issue") + "/" + e.mParameters.get("price")); }
    public void onEvent(ProductPurchasedEvent e) { events.add("result" + e.mResult); }

    @After
    public void tearDown() { finish(); stopServer(); EventBus.getDefault().unregister(this); InAppBilling.setPaid(false); }

    void go() {
        subscriptionsEnabled = consentGiven = consentAccepted = false;
        completions.clear();
        EventBus.getDefault().register(this);
        a = launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    void idle(BooleanSupplier c) { assertTrue(idleUntil(c, 5000)); }
    void idle() { idleUntil(() -> false, 300); }
    void tap(String t) { click(a, t); idle(); }
    void reconnect() { a.serviceConnection.onServiceConnected(null, a.fulfillmentBinder); }
    SharedPreferences items() { return a.getSharedPreferences("AlvaVexStoreItemViewStates", 0); }
    String screen(String t) { return texts(a.getSupportFragmentManager().findFragmentByTag(t).getView(), new ArrayList<>()) + ""; }

    String drawer(String t) {
        var l = drawerList(a);
        String s = "";
        for (int i = 1; i < l.getCount(); i++) {
            var row = l.getAdapter().getView(i, null, l);
            s += row.getTag() + "|";
            if (row.getTag().equals(t)) l.performItemClick(row, i, i);
        }
        idle();
        return s;
    }

    boolean config(String j) throws Exception {
        Files.writeString(cfg, j);
        FulfillmentService f = Robolectric.setupService(FulfillmentService.class);
        idle(f::isConfigLoaded);
        a.serviceConnection.onServiceConnected(null, f.onBind(null));
        idle();
        return subscriptionsEnabled;
    }

    @Test
    public void configApplied() {
        go();
        getLatestAlertDialog().getButton(-1).performClick();
        idle(() -> a.getSupportFragmentManager().getBackStackEntryCount() == 1 && items().contains("102_downloadID"));
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        var share = m.findItem(R.id.menu_share).setVisible(false);
        reconnect();
        idle(share::isVisible);
        assertEquals(2, getShownDialogs().size());
        assertEquals(DRAWER, drawer(""));
    }

    @Test
    public void configUnreachable() throws Exception {
        stopServer();
        server = HttpServer.create();
        go();
        assertEquals(a.getString(R.string.unable_to_fetch_appconfig), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, getShownDialogs().size());
        assertFalse(drawer("").contains("My"));
    }

    @Test
    public void downloadCompletion() throws Exception {
        go();
        tap("Download");
        completeDownloads();
        idle(() -> completions.contains("101 mibId=5001") && events.contains("Issue Delivered5001/null")
                && screen("Library").contains("Spring Issue, Read"));
        tap("Read");
        a.onBackPressed();
        tap("Archive");
        ListView l = find(a.getSupportFragmentManager().findFragmentByTag("Archive").getView(), v -> v instanceof ListView);
        l.performItemClick(null, 0, 0);
        idle(() -> Collections.frequency(events, "Issue Openedcorpus-sample-101/null") == 2);
    }

    @Test
    public void purchases() {
        go();
        drawer("My Account");
        tap("Subscriptions");
        var p = shadowOf(getLatestAlertDialog());
        assertEquals("Yearly Subscription (19.99 EUR)", "" + p.getItems()[0]);
        p.clickOnItem(0);
        result();
        idle(() -> events.contains("result0"));
        InAppBilling.setPaid(true);
        drawer("Library");
        tap("Buy");
        result();
        idle(() -> events.contains("result1") && events.contains("Item purchased102/2.99"));
        assertTrue(items().contains("102_downloadID"));
        assertFalse(events.contains("Item purchased201/19.99"));
    }

    void result() { var s = shadowOf(a); s.receiveResult(s.getNextStartedActivity(), -1, new Intent()); }

    @Test
    public void screens() {
        go();
        assertEquals("[Archive, Spring Issue, Download, Summer Issue, Buy]", screen("Library"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("internal://issue/102/open")));
        idle();
        assertEquals("[Archive, Summer Issue, Buy]", screen("Library"));
        tap("Archive");
        assertEquals("[Archive]", screen("Archive"));
        String s = "";
        for (String t : List.of("My Account", "Live", "Help", "About")) {
            drawer(t);
            s += screen(t);
        }
        assertEquals("[You have no subscription., Subscriptions][[http://127.0.0.1:8089/live.html]]["
                + a.getString(R.string.store_help_text) + "][Corpus Magazine, version 6.3.2]", s);
    }

    @Test
    public void configRules() throws Exception {
        var d = Files.createTempDirectory("cfg");
        cfg = Files.writeString(d.resolve("config.json"), "{}");
        stopServer();
        server = FulfillmentServer.start(8089, d.toFile());
        go();
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        assertFalse(config("{subscriptionApiState:test}"));
        assertFalse(m.findItem(R.id.menu_share).isVisible());
        assertTrue(config("{subscriptionApiState:test,testDevice:true}"));
        assertFalse(config("{subscriptionApiState:x,testDevice:true}"));
        assertTrue(config("{subscriptionApiState:Production}"));
        consentGiven = true;
        assertTrue(config("{inclusiveIssueId:102}"));
        assertEquals(1, getShownDialogs().size());
        consentGiven = false;
        assertFalse(config("{inclusiveIssueId:102}"));
        getLatestAlertDialog().getButton(-2).performClick();
        config("{inclusiveIssueId:102}");
        assertEquals(2, getShownDialogs().size());
        assertFalse(items().contains("102_downloadID"));
        assertEquals(DRAWER, drawer(""));
    }

    @Test
    public void downloadRules() throws Exception {
        go();
        tap("Download");
        var id = items().getLong("101_downloadID", 0);
        items().edit().putLong("abc_downloadID", id).putLong("xyz_downloadID", id).putInt("xyz_MibId", 7).commit();
        completeDownloads();
        idle(() -> completions.containsAll(List.of("101 mibId=5001", "-1 mibId=7")) && events.contains("Issue Delivered-1/null"));
        assertEquals(2, completions.size());
        var done = a.getSharedPreferences("DownloadCompletePreferences", 0);
        stopServer();
        done.edit().putInt("7", 9).commit();
        reconnect();
        idle(() -> done.getAll().size() == 3);
        startServer();
        reconnect();
        idle(() -> done.getAll().keySet().equals(Set.of("xyz")) && completions.contains("7 mibId=9"));
    }
}
