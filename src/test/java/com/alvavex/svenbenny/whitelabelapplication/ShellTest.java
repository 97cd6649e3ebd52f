package com.alvavex.svenbenny.whitelabelapplication;

import static android.content.Intent.*;
import static com.alvavex.svenbenny.whitelabelapplication.Host.*;
import static com.alvavex.svenbenny.whitelabelapplication.Start.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.MenuItem;
import android.widget.ListView;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import com.alvavex.svenbenny.applib.IssueDrawerToggle;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.favorites.FavoritesDialogFragment;
import com.alvavex.svenbenny.applib.fragments.IssueFragment;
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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDownloads.class)
public class ShellTest {
    List<Object> got = new ArrayList<>();
    WhiteLabelActivity a;
    FragmentManager fm;
    DrawerLayout d;
    ListView l;
    EventBus bus = EventBus.getDefault();

    public void onEvent(AnalyticsEvent e) { if (e.mScreenTag != null) got.add(e.mScreenTag); }
    public void onEvent(IssueSelectedEvent e) { got.add("" + e.mIssueGUID); }
    public void onEvent(ProductPurchasedEvent e) { got.add(e.mResult); }

    @After public void tearDown() { bus.unregister(this); finish(); }

    void go(String link) {
        WhiteLabelActivity.consentGiven = WhiteLabelActivity.consentAccepted = false;
        a = launch(new Intent(link == null ? ACTION_MAIN : ACTION_VIEW, link == null ? null : Uri.parse("internal://" + link))).get();
        fm = a.getSupportFragmentManager();
        d = getField(a, "drawerLayout");
        l = getField(a, "navigationList");
        bus.register(this);
    }

    void link(String s) { controller.newIntent(new Intent(ACTION_VIEW, Uri.parse("internal://" + s))); idleUntil(() -> false, 200); }

    String top() { return fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName(); }

    IssuePreviewEvent preview() { return bus.getStickyEvent(IssuePreviewEvent.class); }

    @Test public void launchShowsReaderThenStartPage() {
        go(null);
        assertTrue(new File(a.getMainIssuePath(), "issue.json").exists());
        assertEquals("Now Reading", fm.getBackStackEntryAt(0).getName());
        assertEquals("Library", top());
        assertTrue(a.getActionBar().isShowing());
        assertEquals(1, l.getHeaderViewsCount());
        assertEquals(asList("Now Reading", "Library", "Favorites", "My Account", "Live", "Help", "About"), texts(l, new ArrayList<>()));
    }

    @Test public void drawerRowsShowScreensOnce() {
        go(null);
        d.openDrawer(l, false);
        click(a, "Help");
        int n = fm.getBackStackEntryCount();
        assertEquals("Help", top());
        assertEquals(asList("Help"), got);
        System.out.println("open " + d.isDrawerOpen(l) + " visible " + d.isDrawerVisible(l));
        View badge = d.findViewWithTag("Library").findViewById(R.id.nav_drawer_new_items);
        assertEquals("2", label(badge));
        assertEquals(View.VISIBLE, badge.getVisibility());
        click(a, "Help");
        assertEquals(n, fm.getBackStackEntryCount());
        assertEquals(asList("Help"), got);
        a.getSharedPreferences("Badge New", 0).edit().putInt("Badge Count", 0).apply();
        click(a, "Now Reading");
        assertEquals(1, fm.getBackStackEntryCount());
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test public void drawerToggleTintsLocksAndSelects() {
        go(null);
        ((IssueDrawerToggle) getField(a, "drawerToggle")).onDrawerSlide(l, .5f);
        assertEquals(0xFF333333, ((ColorDrawable) getField(a, "actionBarBackground")).getColor());
        d.openDrawer(l, false);
        assertEquals(0xFF000000, ((ColorDrawable) getField(a, "actionBarBackground")).getColor());
        assertEquals(0, d.getDrawerLockMode(l));
        d.closeDrawer(l, false);
        assertEquals(0xFF666666, ((ColorDrawable) getField(a, "actionBarBackground")).getColor());
        assertEquals(1, d.getDrawerLockMode(l));
        assertEquals(asList("null"), got);
        a.showFragment("Now Reading");
        ((IssueDrawerToggle) getField(a, "drawerToggle")).onDrawerSlide(l, .5f);
        assertEquals(0xFF0A3260, ((ColorDrawable) getField(a, "actionBarBackground")).getColor());
        LoadNewMIBEvent e = new LoadNewMIBEvent();
        e.mMIBPath = a.getMainIssuePath();
        bus.post(e);
        idleUntil(() -> false, 200);
        d.openDrawer(l, false);
        d.closeDrawer(l, false);
        assertEquals(asList("null", "null", "corpus-sample-main"), got);
    }

    @Test public void internalLinks() {
        go("help/open");
        System.out.println("launch link: " + fm.findFragmentByTag("Help") + " top " + top() + " bottom " + fm.getBackStackEntryAt(0).getName());
        String[] nav = {"my_account", "My Account", "live", "Live", "help", "Help", "library", "Library", "now_reading", "Now Reading"};
        for (int i = 0; i < nav.length; i += 2) {
            link(nav[i] + "/open");
            assertEquals(nav[i + 1], top());
        }
        int n = fm.getBackStackEntryCount();
        link("help");
        assertEquals(n, fm.getBackStackEntryCount());
        link("issue/101");
        assertEquals("101", preview().mProduct.getId());
        assertEquals("Library", top());
        link("issue/102/open");
        assertEquals("102", preview().mProduct.getId());
        link("subscriptions/201");
        assertEquals(1, preview().mProduct.getType());
        link("issue/101/cover");
        assertEquals("101", preview().mProduct.getId());
        link("issue/999/cover");
        assertEquals("Unable to find issue", ShadowToast.getTextOfLatestToast());
        link("subscriptions/open");
        assertNotNull(fm.findFragmentByTag("SubscriptionsPopup"));
        File f = new File(a.getExternalFilesDir(null), "101");
        Decompressor.unzip(new File(a.getFilesDir(), "main.mib"), f);
        link("issue/101/story/story-zoom");
        idleUntil(() -> false, 500);
        assertEquals("IssueFragment", top());
        IssueFragment r = (IssueFragment) fm.findFragmentByTag("IssueFragment");
        assertEquals(f.getPath(), r.getIssue().getIssueId());
        assertEquals(1, ((ViewPager) r.getView().findViewById(R.id.pager)).getCurrentItem());
        link("now_reading/open");
        ClickableArea area = find(r.getView(), v -> v instanceof ClickableArea);
        System.out.println("area " + area);
    }

    @Test public void consentAskedOnceAndStored() {
        go(null);
        Fabric.kits.clear();
        int n = ShadowDialog.getShownDialogs().size();
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(a.getSharedPreferences("consent", 0).getBoolean("consent", false));
        assertTrue(a.getSubscriptions().blockingFirst());
        assertEquals(n, ShadowDialog.getShownDialogs().size());
        assertFalse(Fabric.kits.isEmpty());
    }

    @Test public void optionsMenuAndActivityResult() {
        go(null);
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        ((MenuItem) getField(a, "sharingMenuItem")).setVisible(false);
        a.onPrepareOptionsMenu(m);
        assertTrue(((MenuItem) getField(a, "sharingMenuItem")).isVisible());
        a.onOptionsItemSelected(findItem(m, "Favorites"));
        idleUntil(() -> false, 200);
        assertTrue(fm.findFragmentByTag("Favorites") instanceof FavoritesDialogFragment);
        IssueFragment r = (IssueFragment) fm.findFragmentByTag("IssueFragment");
        ((ViewPager) r.getView().findViewById(R.id.pager)).setCurrentItem(1);
        a.onOptionsItemSelected(findItem(m, "Share"));
        Intent s = shadowOf(a).getNextStartedActivity().getParcelableExtra(EXTRA_INTENT);
        assertEquals("Corpus Magazine Sample Issue", s.getStringExtra(EXTRA_SUBJECT));
        assertEquals("Corpus Magazine Sample Issue: Story", s.getStringExtra(EXTRA_TEXT));
        click(a, "Buy");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), -1, null);
        assertEquals(asList(0), got);
    }
}
