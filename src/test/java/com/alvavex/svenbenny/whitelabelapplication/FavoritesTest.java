package com.alvavex.svenbenny.whitelabelapplication;

import static com.alvavex.svenbenny.whitelabelapplication.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.*;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.*;

import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.mibkit.utils.Decompressor;
import com.basf.corpusmagazine.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDownloads.class)
public class FavoritesTest {
    WhiteLabelActivity a;

    @After public void tearDown() { Host.finish(); }

    ListView list() {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("Favorites");
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.bookmarksListView);
    }

    boolean rows(String s) {
        return Host.idleUntil(() -> list() != null && ("" + texts(list(), new ArrayList<>())).equals(s), 5000);
    }

    @Test public void dialog() {
        a = Host.launch(new Intent()).get();
        ViewPager p = a.findViewById(R.id.pager);
        p.setCurrentItem(1);
        FavoritesService.getInstance().addFavorite("x", "story", "X", 1, 2, true);
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        a.onOptionsItemSelected(findItem(m, "Favorites"));
        assertTrue(rows("[]"));
        click(a, "[Add]");
        assertTrue(rows("[Story, [Remove]]"));
        click(a, "[Add]");
        assertEquals(a.getString(R.string.favorites_already_added), ShadowToast.getTextOfLatestToast());
        click(a, "[Remove]");
        assertTrue(rows("[]"));
        click(a, "[Add]");
        assertTrue(rows("[Story, [Remove]]"));
        p.setCurrentItem(0);
        click(a, "Story");
        assertTrue(Host.idleUntil(() -> list() == null && p.getCurrentItem() == 1, 5000));
    }

    @Test public void screen() {
        WhiteLabelActivity.consentGiven = WhiteLabelActivity.consentAccepted = false;
        a = Host.launch(new Intent()).get();
        FavoritesService f = FavoritesService.getInstance();
        String o = a.getFilesDir() + "/o";
        f.addFavorite(a.getMainIssuePath(), "cover", "Cover", 0, 2, true);
        f.addFavorite(o, "story", "Story", 1, 2, false);
        ListView d = drawerList(a);
        d.performItemClick(d.getAdapter().getView(3, null, d), 3, 3);
        assertTrue(rows("[Cover, [Remove], Story, [Remove]]"));
        ImageView t = list().getChildAt(1).findViewById(R.id.bookmark_thumbnail);
        assertEquals(R.drawable.favorites_in_cloud, shadowOf(t.getDrawable()).getCreatedFromResId());
        new Decompressor().decompress(a.getFilesDir() + "/main.mib", o);
        assertTrue(Host.idleUntil(() -> ((Cursor) list().getItemAtPosition(1)).getInt(6) == 1, 5000));
        click(a, "Story");
        assertTrue(Host.idleUntil(() -> {
            Fragment g = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return g instanceof IssueFragment && ((IssueFragment) g).getIssue().getIssueId().equals(o)
                    && ((ViewPager) g.getView().findViewById(R.id.pager)).getCurrentItem() == 1;
        }, 5000));
    }

    static void send(Messenger m, int what, Messenger to, String issue) throws Exception {
        Message g = Message.obtain(null, what);
        g.replyTo = to;
        g.getData().putString("issueID", issue);
        m.send(g);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void messages() throws Exception {
        FavoritesService s = Robolectric.setupService(FavoritesService.class);
        Messenger m = new Messenger(s.onBind(null));
        List<Integer> got = new ArrayList<>();
        Messenger live = new Messenger(new Handler(Looper.getMainLooper(), x -> got.add(x.what)));
        Messenger gone = new Messenger(new Binder() {
            protected boolean onTransact(int c, Parcel d, Parcel r, int f) throws RemoteException {
                got.add(-1);
                throw new DeadObjectException();
            }
        });
        send(m, 1, live, null);
        send(m, 1, gone, null);
        send(m, 9, live, null);
        s.addFavorite("i", "v", "V", 0, 2, false);
        s.addFavorite("i", "v", "V", 0, 2, false);
        send(m, 6, null, "i");
        s.removeFavorite("i", "v");
        s.removeFavorite("i", "v");
        send(m, 2, live, null);
        s.addFavorite("i", "w", "W", 1, 2, false);
        send(m, 6, null, "j");
        assertEquals(List.of(-1, 3, 4, 4), got);
    }
}
