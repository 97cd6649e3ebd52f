package com.alvavex.svenbenny.whitelabelapplication;

import static android.content.Intent.*;
import static com.alvavex.svenbenny.whitelabelapplication.Host.*;
import static com.alvavex.svenbenny.whitelabelapplication.Start.*;
import static de.greenrobot.event.EventBus.getDefault;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.*;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.*;
import com.alvavex.svenbenny.applib.events.*;
import com.alvavex.svenbenny.mibkit.events.*;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock.ClickableArea;
import com.alvavex.svenbenny.mibkit.utils.Decompressor;
import com.alvavex.svenbenny.whitelabelapplication.events.*;
import com.basf.corpusmagazine.R;
import io.fabric.sdk.android.Fabric;
import java.io.File;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    List<Object> got = new ArrayList<>();
    WhiteLabelActivity a;
    FragmentManager fm;
    DrawerLayout d;
    View l;

    public void onEvent(AnalyticsEvent e) { if (e.mScreenTag != null) got.add(e.mScreenTag); }
    public void onEvent(IssueSelectedEvent e) { got.add("#" + e.mIssueGUID); }
    public void onEvent(IssuePreviewEvent e) { got.add(e.mProduct.getType() + "/" + e.mProduct.getId()); }
    public void onEvent(ProductPurchasedEvent e) { got.add(e.mResult); }

    @After public void end() { getDefault().unregister(this); finish(); }

    void go(String s) {
        WhiteLabelActivity.consentGiven = WhiteLabelActivity.consentAccepted = false;
        a = launch(s == null ? new Intent(ACTION_MAIN) : in(s)).get();
        fm = a.getSupportFragmentManager();
        d = getField(a, "drawerLayout");
        l = getField(a, "navigationList");
        getDefault().register(this);
    }

    Intent in(String s) { return new Intent(ACTION_VIEW, Uri.parse("internal://" + s)); }
    void link(String s) { controller.newIntent(in(s)); idle(); }
    void idle() { idleUntil(() -> false, 50); }
    void tap(String s) { click(a, s); idle(); }
    void badge(int n) { a.getSharedPreferences("Badge New", 0).edit().putInt("Badge Count", n).apply(); }
    int color() { return ((ColorDrawable) getField(a, "actionBarBackground")).getColor(); }
    ViewPager pager() { return fm.findFragmentByTag("IssueFragment").getView().findViewById(R.id.pager); }

    String stack() { String s = ""; for (int i = 0; i < fm.getBackStackEntryCount(); i++) s += fm.getBackStackEntryAt(i).getName() + ","; return s; }

    @Test public void start() {
        go(null);
        assertEquals("Now Reading,Library,", stack());
        assertTrue(a.getActionBar().isShowing());
        link("now_reading/open");
        ContentLoader.init(a);
        idleUntil(() -> fm.getBackStackEntryCount() > 1, 3000);
        assertEquals("Now Reading,Library,", stack());
        d.openDrawer(l, false);
        assertEquals("[Now Reading, Library, Favorites, My Account, Live, Help, About]", "" + texts(l, new ArrayList<>()));
    }

    @Test public void drawerRows() {
        go(null);
        badge(5);
        d.openDrawer(l, false);
        tap("Help");
        tap("Help");
        assertEquals("Now Reading,Help,", stack());
        assertEquals("[#null, Help]", "" + got);
        View b = d.findViewWithTag("Library").findViewById(R.id.nav_drawer_new_items);
        assertEquals("5", label(b));
        assertEquals(0, b.getVisibility());
        SystemClock.sleep(1000);
        d.computeScroll();
        idle();
        assertFalse(d.isDrawerOpen(l));
        badge(0);
        d.openDrawer(l, false);
        tap("Now Reading");
        assertEquals("Now Reading,", stack());
        assertEquals(8, b.getVisibility());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void drawerToggle() {
        go(null);
        d.openDrawer(l, false);
        assertEquals(0xFF000000, color());
        d.closeDrawer(l, false);
        assertEquals(0xFF666666, color());
        assertEquals(1, d.getDrawerLockMode(l));
        link("now_reading/open");
        ((DrawerLayout.DrawerListener) getField(a, "drawerToggle")).onDrawerSlide(l, .5f);
        assertEquals(0xFF0A3260, color());
        LoadNewMIBEvent e = new LoadNewMIBEvent();
        e.mMIBPath = a.getMainIssuePath();
        getDefault().post(e);
        idle();
        d.openDrawer(l, false);
        assertEquals(0, d.getDrawerLockMode(l));
        d.closeDrawer(l, false);
        assertEquals("[#null, #null, #corpus-sample-main]", "" + got);
    }

    @Test public void links() {
        go("subscriptions/open");
        assertNotNull(fm.findFragmentByTag("SubscriptionsPopup"));
        link("now_reading/open");
        assertEquals("Now Reading,", stack());
        find(a.getWindow().getDecorView(), v -> v instanceof ClickableArea).performClick();
        idle();
        assertEquals("Now Reading,Library,", stack());
    }

    @Test public void consentYes() {
        go(null);
        Fabric.kits.clear();
        tap("Cancel");
        tap("OK");
        assertFalse(Fabric.kits.isEmpty());
        assertTrue(a.getSubscriptions().blockingFirst());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test public void optionsMenu() {
        go(null);
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        MenuItem s = findItem(m, "Share");
        s.setVisible(false);
        a.onPrepareOptionsMenu(m);
        assertTrue(s.isVisible());
        a.onOptionsItemSelected(findItem(m, "Favorites"));
        idle();
        assertNotNull(fm.findFragmentByTag("Favorites"));
        pager().setCurrentItem(1);
        a.onOptionsItemSelected(s);
        Intent i = shadowOf(a).getNextStartedActivity().getParcelableExtra(EXTRA_INTENT);
        String t = "Corpus Magazine Sample Issue";
        assertEquals(t, i.getStringExtra(EXTRA_SUBJECT));
        assertEquals(t + ": Story", i.getStringExtra(EXTRA_TEXT));
    }

    @Test public void activityResult() {
        go(null);
        tap("Buy");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), -1, null);
        assertEquals("[0]", "" + got);
    }

    @Test public void linkBranches() {
        go(null);
        for (String t : "help,my_account/open,live/open,help/open,issue/101,issue/102/open,subscriptions/201,issue/101/cover".split(",")) {
            link(t);
            got.add(stack());
        }
        assertEquals("[Now Reading,Library,, My Account, Now Reading,My Account,, Live, Now Reading,Live,, Help, Now Reading,Help,, Library, 0/101, Now Reading,Library,, 0/102, Now Reading,Library,, 1/201, Now Reading,Library,, 0/101, Now Reading,Library,]", "" + got);
        link("issue/999/cover");
        assertEquals("Unable to find issue", ShadowToast.getTextOfLatestToast());
        Decompressor.unzip(new File(a.getFilesDir(), "main.mib"), new File(a.getExternalFilesDir(null), "101"));
        link("issue/101/story/story-zoom");
        assertEquals("Now Reading,Library,IssueFragment,", stack());
        assertEquals(1, pager().getCurrentItem());
    }
}
