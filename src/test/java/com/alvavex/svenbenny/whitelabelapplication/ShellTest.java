package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.IssueSelectedEvent;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock.ClickableArea;
import com.alvavex.svenbenny.mibkit.utils.Decompressor;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;
import com.basf.corpusmagazine.R;

import de.greenrobot.event.EventBus;
import io.fabric.sdk.android.Fabric;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Holds one string per captured event, in arrival order; linkBranches also adds back-stack
     * snapshots. A run is checked by comparing its text, e.g. "[#null, Help]".
     */
    List<Object> received = new ArrayList<>();
    ActivityController<WhiteLabelActivity> controller;
    WhiteLabelActivity activity;
    FragmentManager fragmentManager;
    DrawerLayout drawerLayout;
    View navigationList;

    /**
     * Events without a screen tag are skipped, so only screen views are listed; opening Help adds
     * "Help".
     */
    public void onEvent(AnalyticsEvent event) {
        if (event.mScreenTag != null) {
            received.add(event.mScreenTag);
        }
    }

    /**
     * A null GUID shows as "#null", which drawerRows and drawerToggle expect.
     */
    public void onEvent(IssueSelectedEvent event) {
        received.add("#" + event.mIssueGUID);
    }

    /**
     * Recorded as type + "/" + id, e.g. "0/101" for the issue/101 link and "1/201" for
     * subscriptions/201.
     */
    public void onEvent(IssuePreviewEvent event) {
        received.add(event.mProduct.getType() + "/" + event.mProduct.getId());
    }

    public void onEvent(ProductPurchasedEvent event) {
        received.add(event.mResult);
    }

    @After
    public void tearDown() {
        // The default bus is shared by the whole process, so without this the instance would stay
        // subscribed and keep collecting events from later tests.
        EventBus.getDefault().unregister(this);
        Host.finish();
    }

    void launchApp(String link) {
        // These flags are static and outlive the activity, so each launch starts with consent
        // neither given nor accepted.
        WhiteLabelActivity.consentGiven = false;
        WhiteLabelActivity.consentAccepted = false;
        // A null link starts the app as the launcher would; any other link is delivered as a view
        // intent from linkIntent.
        controller = Host.launch(link == null ? new Intent(Intent.ACTION_MAIN) : linkIntent(link));
        activity = controller.get();
        fragmentManager = activity.getSupportFragmentManager();
        // These are read by reflection from private fields, so the names have to match the
        // activity's field names.
        drawerLayout = getField(activity, "drawerLayout");
        navigationList = getField(activity, "navigationList");
        // Subscribes only after launch, so events the bus delivers while the activity starts up
        // are not recorded.
        EventBus.getDefault().register(this);
    }

    Intent linkIntent(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("internal://" + link));
    }

    void openLink(String link) {
        // newIntent hands the link to the running activity instead of starting a new one; the 50
        // ms of looper time lets the resulting fragment work run before the test checks anything.
        controller.newIntent(linkIntent(link));
        runLooperFor(50);
    }

    void runLooperFor(long millis) {
        // The condition is never met, so the looper runs for the whole given time.
        Host.idleUntil(() -> false, millis);
    }

    void clickText(String text) {
        Start.click(activity, text);
        runLooperFor(50);
    }

    void setNewIssuesBadge(int count) {
        // The Library row's badge shows this count; drawerRows sets it before the drawer opens so
        // the rows pick it up.
        activity.getSharedPreferences("Badge New", 0).edit().putInt("Badge Count", count).apply();
    }

    int actionBarColor() {
        // Assumes the field holds a ColorDrawable. The result is an ARGB int, e.g. 0xFF666666
        // while the drawer is closed.
        return ((ColorDrawable) getField(activity, "actionBarBackground")).getColor();
    }

    ViewPager readerPager() {
        // Works only while a fragment tagged "IssueFragment" with a view is present, that is,
        // after the reader has opened.
        return fragmentManager.findFragmentByTag("IssueFragment").getView().findViewById(R.id.pager);
    }

    String backStackNames() {
        // Lists the entries from bottom to top, each followed by a comma: "Now Reading" then
        // "Library" gives "Now Reading,Library,", and an empty stack gives "".
        String names = "";
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            names += fragmentManager.getBackStackEntryAt(i).getName() + ",";
        }
        return names;
    }

    @Test
    public void start() {
        launchApp(null);
        assertEquals("Now Reading,Library,", backStackNames());
        assertTrue(activity.getActionBar().isShowing());
        // Opening Now Reading leaves it as the only entry, as links checks; only the init below
        // brings Library back.
        openLink("now_reading/open");
        // a second unzip opens the Library again
        ContentLoader.init(activity);
        // Waits up to 3 s for a second entry rather than a fixed time.
        Host.idleUntil(() -> fragmentManager.getBackStackEntryCount() > 1, 3000);
        assertEquals("Now Reading,Library,", backStackNames());
        drawerLayout.openDrawer(navigationList, false);
        assertEquals("[Now Reading, Library, Favorites, My Account, Live, Help, About]", "" + Start.texts(navigationList, new ArrayList<>()));
    }

    @Test
    public void drawerRows() {
        launchApp(null);
        setNewIssuesBadge(5);
        drawerLayout.openDrawer(navigationList, false);
        clickText("Help");
        assertEquals("Now Reading,Help,", backStackNames());
        // Clicking Help posts one IssueSelectedEvent with no GUID and the Help screen view.
        assertEquals("[#null, Help]", "" + received);
        View badge = drawerLayout.findViewWithTag("Library").findViewById(R.id.nav_drawer_new_items);
        assertEquals("5", Start.label(badge));
        // 0 is View.VISIBLE: a count of 5 shows the badge.
        assertEquals(0, badge.getVisibility());
        // let the drawer finish closing
        SystemClock.sleep(1000);
        // The drawer's close animation is stepped by hand after the clock has moved, so that it
        // can finish.
        drawerLayout.computeScroll();
        runLooperFor(50);
        assertFalse(drawerLayout.isDrawerOpen(navigationList));
        setNewIssuesBadge(0);
        drawerLayout.openDrawer(navigationList, false);
        clickText("Now Reading");
        // Choosing Now Reading pops back to that single entry.
        assertEquals("Now Reading,", backStackNames());
        // 8 is View.GONE: with the count now 0, the badge is hidden.
        assertEquals(8, badge.getVisibility());
        activity.onBackPressed();
        // With a single entry left, back finishes the activity instead of popping.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerToggle() {
        launchApp(null);
        drawerLayout.openDrawer(navigationList, false);
        // The action bar is black while the drawer is open and 0xFF666666 once it is closed.
        assertEquals(0xFF000000, actionBarColor());
        drawerLayout.closeDrawer(navigationList, false);
        assertEquals(0xFF666666, actionBarColor());
        // 1 is DrawerLayout.LOCK_MODE_LOCKED_CLOSED, so the drawer can't be swiped open yet; after
        // the load below it reads 0, unlocked.
        assertEquals(1, drawerLayout.getDrawerLockMode(navigationList));
        openLink("now_reading/open");
        ((DrawerLayout.DrawerListener) getField(activity, "drawerToggle")).onDrawerSlide(navigationList, .5f);
        assertEquals(0xFF0A3260, actionBarColor());
        LoadNewMIBEvent loadEvent = new LoadNewMIBEvent();
        // Loading the main issue path is recorded as "#corpus-sample-main".
        loadEvent.mMIBPath = activity.getMainIssuePath();
        EventBus.getDefault().post(loadEvent);
        runLooperFor(50);
        drawerLayout.openDrawer(navigationList, false);
        assertEquals(0, drawerLayout.getDrawerLockMode(navigationList));
        drawerLayout.closeDrawer(navigationList, false);
        assertEquals("[#null, #null, #corpus-sample-main]", "" + received);
    }

    @Test
    public void links() {
        launchApp("subscriptions/open");
        // A launch link to subscriptions opens the popup over the start screen.
        assertNotNull(fragmentManager.findFragmentByTag("SubscriptionsPopup"));
        openLink("now_reading/open");
        assertEquals("Now Reading,", backStackNames());
        // Clicks the first ClickableArea in the window, which leads to the Library.
        Start.find(activity.getWindow().getDecorView(), view -> view instanceof ClickableArea).performClick();
        runLooperFor(50);
        assertEquals("Now Reading,Library,", backStackNames());
    }

    @Test
    public void consentYes() {
        launchApp(null);
        // Kits are cleared so the check below proves that accepting consent registered one again.
        Fabric.kits.clear();
        clickText("Cancel");
        clickText("OK");
        assertFalse(Fabric.kits.isEmpty());
        // blockingFirst waits for the first value of the subscriptions stream.
        assertTrue(activity.getSubscriptions().blockingFirst());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void optionsMenu() {
        launchApp(null);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem shareItem = Start.findItem(menu, "Share");
        // Hidden here so that the check below shows onPrepareOptionsMenu turns sharing back on.
        shareItem.setVisible(false);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(shareItem.isVisible());
        activity.onOptionsItemSelected(Start.findItem(menu, "Favorites"));
        runLooperFor(50);
        assertNotNull(fragmentManager.findFragmentByTag("Favorites"));
        readerPager().setCurrentItem(1);
        activity.onOptionsItemSelected(shareItem);
        // The started activity is a chooser; the share intent itself travels in its EXTRA_INTENT
        // extra.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String title = "Corpus Magazine Sample Issue";
        assertEquals(title, shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(title + ": Story", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void activityResult() {
        launchApp(null);
        clickText("Buy");
        // -1 is Activity.RESULT_OK. The reply goes to the activity that Buy started, with no data,
        // and a purchase result of 0 is expected.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), -1, null);
        assertEquals("[0]", "" + received);
    }

    @Test
    public void linkBranches() {
        launchApp(null);
        for (String link : "help,my_account/open,live/open,help/open,issue/101,subscriptions/201,issue/101/cover".split(",")) {
            openLink(link);
            received.add(backStackNames());
        }
        // Traced: "help" without an action only repeats the starting stack. The /open links each
        // post their screen and replace Library. issue/101 shows the Library and previews 0/101,
        // subscriptions/201 previews 1/201, and the cover link previews 0/101 again.
        assertEquals("[Now Reading,Library,, My Account, Now Reading,My Account,, Live, Now Reading,Live,, Help, Now Reading,Help,, Library, 0/101, Now Reading,Library,, 1/201, Now Reading,Library,, 0/101, Now Reading,Library,]", "" + received);
        openLink("issue/999/cover");
        // An id with no known issue only shows a toast.
        assertEquals("Unable to find issue", ShadowToast.getTextOfLatestToast());
        // issue 101 opens in a reader once unzipped
        Decompressor.unzip(new File(activity.getFilesDir(), "main.mib"), new File(activity.getExternalFilesDir(null), "101"));
        openLink("issue/101/story/story-zoom");
        // The story link pushes the reader above the Library and turns it to page 1.
        assertEquals("Now Reading,Library,IssueFragment,", backStackNames());
        assertEquals(1, readerPager().getCurrentItem());
    }

    @Test
    public void turningTheDeviceKeepsTheReader() {
        launchApp(null);
        openLink("now_reading/open");
        readerPager().setCurrentItem(1);
        // Counted now so the turn can be shown to add no dialog.
        int dialogsBeforeTurn = ShadowDialog.getShownDialogs().size();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // a recreation would unzip, open the Library and ask consent
        runLooperFor(1500);
        // The same instance remains, so the activity handled the change itself instead of being
        // recreated.
        assertSame(activity, controller.get());
        assertEquals(1, readerPager().getCurrentItem());
        assertEquals("Now Reading,", backStackNames());
        assertEquals(dialogsBeforeTurn, ShadowDialog.getShownDialogs().size());
        // Exactly one shown dialog holds the consent text, so consent was asked only once.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> Start.texts(dialog.getWindow().getDecorView(), new ArrayList<>()).contains(activity.getString(R.string.consent_text))).count());
    }
}
