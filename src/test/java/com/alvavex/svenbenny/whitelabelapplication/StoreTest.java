/*
 * Robolectric tests of the store side of WhiteLabelActivity, which loads its config over HTTP from
 * a local FulfillmentServer started through Host. The tests list and download issues, buy through
 * the billing flow, and check the download completions posted back to the server. launchApp resets
 * the static activity flags and the server's static completions list, subscribes this instance to
 * the default EventBus and starts the activity; tearDown undoes all of this and resets the billing
 * paid flag. waitUntil drives the looper until event strings, completions or stored preferences
 * appear. configRules swaps in a server that serves a temp config file, which
 * applyConfigEnablesSubscriptions then rewrites.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static com.alvavex.svenbenny.stubs.FulfillmentServer.completions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowDialog.getShownDialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.stubs.FulfillmentServer;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;
import com.android.vending.billing.InAppBilling;
import com.basf.corpusmagazine.R;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/** The app config, purchases, downloads and store screens, against the fulfillment stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDownloads.class)
public class StoreTest {
    /** With My Account, which enabled subscriptions add. */
    static final String FULL_DRAWER_TAGS = "Now Reading|Library|Favorites|My Account|Live|Help|About|";

    /** Analytics events as description + issue + "/" + price; purchase results as "result" + code. */
    final List<String> events = new Vector<>();
    WhiteLabelActivity activity;
    /**
     * Only configRules sets this, so applyConfigEnablesSubscriptions, which writes to it, works
     * only in that test.
     */
    Path configFile;

    public void onEvent(AnalyticsEvent event) {
        // A missing parameter prints as "null"; a delivered issue without a price gives "Issue
        // Delivered5001/null".
        events.add(event.mEventDescription + event.mParameters.get("issue") + "/" + event.mParameters.get("price"));
    }

    public void onEvent(ProductPurchasedEvent event) {
        // For example, "result0" when billing reports unpaid and "result1" after a paid purchase.
        events.add("result" + event.mResult);
    }

    @After
    public void tearDown() {
        Host.finish();
        Host.stopServer();
        EventBus.getDefault().unregister(this);
        // The paid flag is static on the billing class, so it is reset for the next test.
        InAppBilling.setPaid(false);
    }

    void launchApp() {
        // Static flags would carry over from the test before.
        WhiteLabelActivity.subscriptionsEnabled = false;
        WhiteLabelActivity.consentGiven = false;
        WhiteLabelActivity.consentAccepted = false;
        // completions is a static list on FulfillmentServer, filled by every server this process
        // runs.
        completions.clear();
        // Subscribed before the launch, so events fired while the app starts are recorded too.
        EventBus.getDefault().register(this);
        activity = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    void waitUntil(BooleanSupplier condition) {
        // Fails the test unless the condition holds within 5 s of looper time.
        assertTrue(Host.idleUntil(condition, 5000));
    }

    /** Lets posted work and the stand-in's answers come in. */
    void runLooperBriefly() {
        Host.idleUntil(() -> false, 300);
    }

    void clickAndWait(String text) {
        Start.click(activity, text);
        runLooperBriefly();
    }

    /** As when the service connects anew. */
    void reconnectFulfillmentService() {
        // Hands the activity's existing binder back to its own connection, which makes it apply
        // the config again.
        activity.serviceConnection.onServiceConnected(null, activity.fulfillmentBinder);
    }

    SharedPreferences storeItemStates() {
        // Keys are "{issue}_downloadID" and "{issue}_MibId", e.g. "102_downloadID".
        return activity.getSharedPreferences("AlvaVexStoreItemViewStates", 0);
    }

    String screenTexts(String fragmentTag) {
        // Returns the texts in the fragment's view as a list string, e.g. "[Archive, Spring Issue,
        // Download, Summer Issue, Buy]". A tag with no fragment throws NullPointerException.
        return Start.texts(activity.getSupportFragmentManager().findFragmentByTag(fragmentTag).getView(), new ArrayList<>()).toString();
    }

    /** Opens the row with that tag, if any; returns all rows' tags, each ending in "|". */
    String openFromDrawer(String tag) {
        ListView drawer = Start.drawerList(activity);
        String rowTags = "";
        // 0 is the header.
        for (int position = 1; position < drawer.getCount(); position++) {
            // A fresh row view is built from the adapter for each position, so tags are read even
            // from rows that are not laid out.
            View row = drawer.getAdapter().getView(position, null, drawer);
            rowTags += row.getTag() + "|";
            if (row.getTag().equals(tag)) {
                // The loop goes on after a match, so every row's tag is still collected.
                drawer.performItemClick(row, position, position);
            }
        }
        runLooperBriefly();
        return rowTags;
    }

    String drawerTags() {
        // Clicks only a row tagged "", so with real tags this just returns them.
        return openFromDrawer("");
    }

    /** Connects the activity to a new service that has loaded this config. */
    boolean applyConfigEnablesSubscriptions(String configJson) throws Exception {
        // The server folder is this file's folder, and the server answers GET /config with
        // config.json, so the next fetch reads this text.
        Files.writeString(configFile, configJson);
        // Each call creates a new service, which loads the file as it now stands.
        FulfillmentService service = Robolectric.setupService(FulfillmentService.class);
        waitUntil(service::isConfigLoaded);
        activity.serviceConnection.onServiceConnected(null, service.onBind(null));
        runLooperBriefly();
        // Returns the static flag as the activity last set it.
        return WhiteLabelActivity.subscriptionsEnabled;
    }

    void finishPurchaseFlow() {
        // Answers the last started activity, the purchase flow, with RESULT_OK and an empty
        // intent.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
    }

    @Test
    public void configApplied() {
        launchApp();
        // Agree to download the inclusive issue 102.
        getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One back-stack entry and a stored download id for 102 show that the download started.
        waitUntil(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1
                && storeItemStates().contains("102_downloadID"));
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // setVisible returns the item, so share holds the menu's share item, now hidden.
        MenuItem share = menu.findItem(R.id.menu_share).setVisible(false);
        // The config, applied again, enables sharing.
        reconnectFulfillmentService();
        waitUntil(share::isVisible);
        assertEquals(2, getShownDialogs().size());
        assertEquals(FULL_DRAWER_TAGS, drawerTags());
    }

    @Test
    public void configUnreachable() throws Exception {
        Host.stopServer();
        // An unbound server: launch starts no stand-in.
        Host.server = HttpServer.create();
        launchApp();
        // The failed fetch shows exactly one toast and leaves My Account out of the drawer.
        assertEquals(activity.getString(R.string.unable_to_fetch_appconfig), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, getShownDialogs().size());
        assertFalse(drawerTags().contains("My"));
    }

    @Test
    public void downloadCompletion() throws Exception {
        launchApp();
        // Starts issue 101's download; Host.completeDownloads then finishes it.
        clickAndWait("Download");
        Host.completeDownloads();
        // The server receives "101 mibId=5001", the delivered event carries mib 5001, and the
        // Spring Issue row switches to Read.
        waitUntil(() -> completions.contains("101 mibId=5001") && events.contains("Issue Delivered5001/null")
                && screenTexts("Library").contains("Spring Issue, Read"));
        clickAndWait("Read");
        activity.onBackPressed();
        clickAndWait("Archive");
        ListView archive = Start.find(activity.getSupportFragmentManager().findFragmentByTag("Archive").getView(),
                view -> view instanceof ListView);
        // Clicks the first archive row without passing a view.
        archive.performItemClick(null, 0, 0);
        // Opening the issue by Read and again from the archive gives two Issue Opened events for
        // it.
        waitUntil(() -> Collections.frequency(events, "Issue Openedcorpus-sample-101/null") == 2);
    }

    @Test
    public void purchases() {
        launchApp();
        openFromDrawer("My Account");
        clickAndWait("Subscriptions");
        ShadowAlertDialog subscriptions = shadowOf(getLatestAlertDialog());
        // The item shows title and price from the store.
        assertEquals("Yearly Subscription (19.99 EUR)", subscriptions.getItems()[0].toString());
        subscriptions.clickOnItem(0);
        finishPurchaseFlow();
        // Billing reports unpaid.
        waitUntil(() -> events.contains("result0"));
        // From here on billing reports paid, so buying issue 102 gives result 1 and a purchase
        // event with its price.
        InAppBilling.setPaid(true);
        openFromDrawer("Library");
        clickAndWait("Buy");
        finishPurchaseFlow();
        waitUntil(() -> events.contains("result1") && events.contains("Item purchased102/2.99"));
        // After the purchase, issue 102's download id is stored.
        assertTrue(storeItemStates().contains("102_downloadID"));
        // The unpaid subscription posted no purchase event.
        assertFalse(events.contains("Item purchased201/19.99"));
    }

    @Test
    public void screens() {
        launchApp();
        // Spring Issue (101) offers Download and Summer Issue (102) offers Buy.
        assertEquals("[Archive, Spring Issue, Download, Summer Issue, Buy]", screenTexts("Library"));
        // A view link for issue 102 goes to the running activity; afterwards only the Summer Issue
        // row is listed.
        Host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("internal://issue/102/open")));
        runLooperBriefly();
        assertEquals("[Archive, Summer Issue, Buy]", screenTexts("Library"));
        clickAndWait("Archive");
        assertEquals("[Archive]", screenTexts("Archive"));
        String shown = "";
        // Each drawer tag is also the tag of the fragment it opens, which screenTexts looks up;
        // each screen adds its own bracketed list.
        for (String tag : List.of("My Account", "Live", "Help", "About")) {
            openFromDrawer(tag);
            shown += screenTexts(tag);
        }
        assertEquals("[You have no subscription., Subscriptions][[http://127.0.0.1:8089/live.html]]["
                + activity.getString(R.string.store_help_text) + "][Corpus Magazine, version 6.3.2]", shown);
    }

    @Test
    public void configRules() throws Exception {
        // The new server serves this folder, and its config.json answers GET /config.
        Path serverRoot = Files.createTempDirectory("cfg");
        configFile = Files.writeString(serverRoot.resolve("config.json"), "{}");
        // Stopped first so that port 8089 is free for the new server.
        Host.stopServer();
        Host.server = FulfillmentServer.start(8089, serverRoot.toFile());
        launchApp();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // "test" alone enables neither subscriptions nor sharing.
        assertFalse(applyConfigEnablesSubscriptions("{subscriptionApiState:test}"));
        assertFalse(menu.findItem(R.id.menu_share).isVisible());
        // Traced cases: "test" needs testDevice true, "x" stays off even on a test device, and
        // "Production" enables subscriptions without it.
        assertTrue(applyConfigEnablesSubscriptions("{subscriptionApiState:test,testDevice:true}"));
        assertFalse(applyConfigEnablesSubscriptions("{subscriptionApiState:x,testDevice:true}"));
        assertTrue(applyConfigEnablesSubscriptions("{subscriptionApiState:Production}"));
        // Consent keeps subscriptions as they were and shows no inclusive issue dialog.
        WhiteLabelActivity.consentGiven = true;
        // With consent given, a config without subscriptionApiState still returns true (the value
        // left by Production), and the dialog count stays 1.
        assertTrue(applyConfigEnablesSubscriptions("{inclusiveIssueId:102}"));
        assertEquals(1, getShownDialogs().size());
        WhiteLabelActivity.consentGiven = false;
        // Without consent, the same config returns false and the inclusive issue dialog appears.
        assertFalse(applyConfigEnablesSubscriptions("{inclusiveIssueId:102}"));
        // Declined; the dialog shows only once.
        getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        applyConfigEnablesSubscriptions("{inclusiveIssueId:102}");
        // Still two dialogs: after the decline, the dialog did not come back.
        assertEquals(2, getShownDialogs().size());
        // Declined, so issue 102 was not downloaded.
        assertFalse(storeItemStates().contains("102_downloadID"));
        assertEquals(FULL_DRAWER_TAGS, drawerTags());
    }

    @Test
    public void downloadRules() throws Exception {
        launchApp();
        clickAndWait("Download");
        // 0 if Download stored no id.
        long downloadId = storeItemStates().getLong("101_downloadID", 0);
        // "xyz" is no number: reported as id -1. "abc" has no mib id: only delivered, as issue -1.
        storeItemStates().edit().putLong("abc_downloadID", downloadId).putLong("xyz_downloadID", downloadId)
                .putInt("xyz_MibId", 7).commit();
        Host.completeDownloads();
        waitUntil(() -> completions.containsAll(List.of("101 mibId=5001", "-1 mibId=7"))
                && events.contains("Issue Delivered-1/null"));
        // Holds the completion reports the server has not confirmed, keyed by issue with the mib
        // id as value; "7" with 9 is later sent as "7 mibId=9".
        SharedPreferences unconfirmed = activity.getSharedPreferences("DownloadCompletePreferences", 0);
        // Failed reports are kept for the next connection.
        clickAndWait("OK");
        // The report for the download finished here (102, per the check below) fails because the
        // server is stopped, so it is kept.
        Host.completeDownloads();
        Host.stopServer();
        // Adds one numeric key and one non-numeric key by hand.
        unconfirmed.edit().putInt("7", 9).putInt("xyz", 7).commit();
        // Three entries: the failed 102 report plus the two added keys.
        waitUntil(() -> unconfirmed.getAll().size() == 3);
        Host.startServer();
        // The reconnect resends the kept reports.
        reconnectFulfillmentService();
        // Only numeric keys are resent, and each finished download is handled once.
        waitUntil(() -> unconfirmed.getAll().keySet().equals(Set.of("xyz")) && completions.containsAll(List.of("102 mibId=5002", "7 mibId=9")));
        // Four in all: 101, -1, and the resent 102 and 7.
        assertEquals(4, completions.size());
        // 101 was delivered only once, though downloads were completed twice.
        assertEquals(1, Collections.frequency(events, "Issue Delivered5001/null"));
    }
}
