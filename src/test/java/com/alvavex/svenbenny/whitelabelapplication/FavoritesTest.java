package com.alvavex.svenbenny.whitelabelapplication;

import static com.alvavex.svenbenny.whitelabelapplication.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.*;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;

import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.mibkit.utils.Decompressor;
import com.basf.corpusmagazine.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
        return Host.idleUntil(() -> list() != null && texts(list(), new ArrayList<>()).toString().equals(s), 5000);
    }

    @Test public void dialog() {
        a = Host.launch(new Intent()).get();
        ViewPager p = a.findViewById(R.id.pager);
        p.setCurrentItem(1);
        FavoritesService.getInstance().addFavorite("x", "story", "X", 1, 2, true);
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        a.onOptionsItemSelected(findItem(m, "Favorites"));
        assertTrue(rows("[[Add]]"));
        click(a, "[Add]");
        assertTrue(rows("[[Add], Story, [Remove]]"));
        click(a, "[Add]");
        assertEquals(a.getString(R.string.favorites_already_added), ShadowToast.getTextOfLatestToast());
        click(a, "[Remove]");
        assertTrue(rows("[[Add]]"));
        click(a, "[Add]");
        assertTrue(rows("[[Add], Story, [Remove]]"));
        p.setCurrentItem(0);
        click(a, "Story");
        assertTrue(Host.idleUntil(() -> list() == null && p.getCurrentItem() == 1, 5000));
    }

    @Test public void screen() {
        WhiteLabelActivity.consentGiven = WhiteLabelActivity.consentAccepted = false;
        a = Host.launch(new Intent()).get();
        String o = new File(a.getFilesDir(), "o").getPath();
        FavoritesService.getInstance().addFavorite(a.getMainIssuePath(), "cover", "Cover", 0, 2, true);
        FavoritesService.getInstance().addFavorite(o, "story", "Story", 1, 2, false);
        click(a, "Favorites");
        assertTrue(rows("[Cover, [Remove], Story, [Remove]]"));
        ImageView t = list().getChildAt(1).findViewById(R.id.bookmark_thumbnail);
        assertEquals(R.drawable.favorites_in_cloud, shadowOf(t.getDrawable()).getCreatedFromResId());
        new Decompressor().decompress(a.getFilesDir() + "/main.mib", o);
        assertTrue(Host.idleUntil(() -> ((Cursor) list().getItemAtPosition(1)).getInt(6) == 1, 5000));
        click(a, "Story");
        assertTrue(Host.idleUntil(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return f instanceof IssueFragment && ((IssueFragment) f).getIssue().getIssueId().equals(o)
                    && ((ViewPager) f.getView().findViewById(R.id.pager)).getCurrentItem() == 1;
        }, 5000));
    }

    @Test public void messages() throws Exception {
        FavoritesService s = Robolectric.setupService(FavoritesService.class);
        Messenger m = new Messenger(s.onBind(null));
        List<Integer> got = new ArrayList<>();
        int[] dead = {0};
        Messenger live = new Messenger(new Handler(Looper.getMainLooper(), x -> got.add(x.what)));
        Messenger gone = new Messenger(new Binder() {
            @Override protected boolean onTransact(int c, Parcel d, Parcel r, int f) throws RemoteException {
                dead[0]++;
                throw new DeadObjectException();
            }
        });
        for (Object[] x : new Object[][]{{1, live}, {1, gone}, {9, live}, {6, "i"}, {6, "j"}}) {
            Message g = Message.obtain(null, (int) x[0]);
            g.replyTo = x[1] instanceof Messenger ? (Messenger) x[1] : null;
            g.getData().putString("issueID", "" + x[1]);
            m.send(g);
            if (g.what == 9) {
                shadowOf(Looper.getMainLooper()).idle();
                s.addFavorite("i", "v", "V", 0, 2, false);
                s.addFavorite("i", "v", "V", 0, 2, false);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        s.removeFavorite("i", "v");
        s.removeFavorite("i", "v");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(3, 4, 4), got);
        assertEquals(1, dead[0]);
    }
}
