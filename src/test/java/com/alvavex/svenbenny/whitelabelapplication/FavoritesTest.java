/*
 * Robolectric tests of favorites. They cover the favorites dialog in the reader, the favorites
 * screen reached from the drawer, and FavoritesService's messages to bound clients. The helpers
 * wait through Host.idleUntil until the list's printed texts match, because the list fills
 * asynchronously. Each test leaves `activity` set for these helpers, and tearDown finishes the
 * app.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.mibkit.utils.Decompressor;
import com.basf.corpusmagazine.R;

import de.greenrobot.event.EventBus;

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
    private WhiteLabelActivity activity;

    @After
    public void tearDown() {
        Host.finish();
    }

    /**
     * Returns null while the fragment is absent or has no view yet, so the waiting conditions
     * retry instead of throwing.
     */
    ListView favoritesList() {
        Fragment favorites = activity.getSupportFragmentManager().findFragmentByTag("Favorites");
        return favorites == null || favorites.getView() == null ? null : favorites.getView().findViewById(R.id.bookmarksListView);
    }

    void assertRows(String rows) {
        // A row prints as its title followed by its remove button's description in brackets, for
        // example "[Story, [Remove]]".
        assertTrue(Host.idleUntil(() -> favoritesList() != null && rows.equals("" + Start.texts(favoritesList(), new ArrayList<>())), 5000));
    }

    /**
     * Unlike Start's menu action, this calls no onPrepareOptionsMenu. The Favorites item only
     * needs to exist in the created menu.
     */
    void openFavoritesDialog() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(Start.findItem(menu, "Favorites"));
    }

    /** Adds the vertical the reader shows, Story, to the empty list. */
    void addStoryToEmptyList() {
        assertRows("[]");
        Start.click(activity, "[Add]");
        assertRows("[Story, [Remove]]");
    }

    /**
     * The reader counts as showing the issue when its issue id equals the issue path and the
     * pager's zero-based current item equals verticalPosition.
     */
    void assertReaderShows(String issuePath, int verticalPosition) {
        assertTrue(Host.idleUntil(() -> {
            Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return top instanceof IssueFragment && ((IssueFragment) top).getIssue().getIssueId().equals(issuePath)
                    && ((ViewPager) top.getView().findViewById(R.id.pager)).getCurrentItem() == verticalPosition;
        }, 5000));
    }

    @Test
    public void dialog() {
        activity = Host.launch(new Intent()).get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Position 1 is Story, the vertical that addStoryToEmptyList expects to add.
        pager.setCurrentItem(1);
        // Another issue's, which the dialog does not list.
        FavoritesService.getInstance().addFavorite("x", "story", "X", 1, 2, true);
        openFavoritesDialog();
        addStoryToEmptyList();
        // Adding the same vertical a second time shows a toast instead of adding a duplicate row.
        Start.click(activity, "[Add]");
        assertEquals(activity.getString(R.string.favorites_already_added), ShadowToast.getTextOfLatestToast());
        // Removing the row empties the list again, so addStoryToEmptyList can run a second time.
        Start.click(activity, "[Remove]");
        addStoryToEmptyList();
        // After moving to position 0, tapping the Story row must close the dialog and bring the
        // pager back to position 1.
        pager.setCurrentItem(0);
        Start.click(activity, "Story");
        assertTrue(Host.idleUntil(() -> favoritesList() == null && pager.getCurrentItem() == 1, 5000));
    }

    @Test
    public void addInAnIssueOpenedOverTheMainReaderBookmarksThatIssuesVertical() {
        activity = Host.launch(new Intent()).get();
        String otherIssuePath = activity.getFilesDir() + "/other";
        // On this thread, so the reader opens a whole folder.
        Decompressor.unzip(new File(activity.getFilesDir(), "main.mib"), new File(otherIssuePath));
        // As the Library's Read does.
        LoadNewMIBEvent openIssue = new LoadNewMIBEvent();
        openIssue.mMIBPath = otherIssuePath;
        openIssue.mStartVerticalId = "story";
        EventBus.getDefault().post(openIssue);
        // Position 1 in the other issue is the "story" vertical that the event asked for.
        assertReaderShows(otherIssuePath, 1);
        openFavoritesDialog();
        addStoryToEmptyList();
        // The favorite is stored against the other issue's path, not the main issue's, and only
        // for the vertical in view.
        assertTrue(FavoritesService.getInstance().isFavorite(otherIssuePath, "story"));
        assertFalse(FavoritesService.getInstance().isFavorite(otherIssuePath, "cover"));
    }

    @Test
    public void screen() {
        // The drawer lists Favorites only without consent.
        WhiteLabelActivity.consentGiven = false;
        WhiteLabelActivity.consentAccepted = false;
        activity = Host.launch(new Intent()).get();
        String otherIssuePath = activity.getFilesDir() + "/other";
        FavoritesService.getInstance().addFavorite(activity.getMainIssuePath(), "cover", "Cover", 0, 2, true);
        FavoritesService.getInstance().addFavorite(otherIssuePath, "story", "Story", 1, 2, false);
        ListView drawer = Start.drawerList(activity);
        // Counting header views, position 3 is the row that opens the favorites list checked
        // below.
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
        // Unlike the dialog, the screen lists favorites from every issue.
        assertRows("[Cover, [Remove], Story, [Remove]]");
        // The other issue is not on the device yet.
        ImageView thumbnail = favoritesList().getChildAt(1).findViewById(R.id.bookmark_thumbnail);
        assertEquals(R.drawable.favorites_in_cloud, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
        // Unpacking it marks its favorite available (column 6).
        new Decompressor().decompress(activity.getFilesDir() + "/main.mib", otherIssuePath);
        assertTrue(Host.idleUntil(() -> ((Cursor) favoritesList().getItemAtPosition(1)).getInt(6) == 1, 5000));
        Start.click(activity, "Story");
        assertReaderShows(otherIssuePath, 1);
    }

    /**
     * onBind(null) gives the service's binder, so the message reaches its handler. Idling the main
     * looper lets the handler and any replies run before the method returns.
     */
    static void sendMessage(int what, Messenger replyTo, String issueId) throws Exception {
        Message message = Message.obtain(null, what);
        message.replyTo = replyTo;
        message.getData().putString("issueID", issueId);
        new Messenger(FavoritesService.getInstance().onBind(null)).send(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messages() throws Exception {
        FavoritesService favorites = Robolectric.setupService(FavoritesService.class);
        List<Integer> received = new ArrayList<>();
        Messenger liveClient = new Messenger(new Handler(Looper.getMainLooper(), message -> received.add(message.what)));
        // Every transaction on this client records -1 and then throws DeadObjectException, as a
        // dead process's binder would.
        Messenger deadClient = new Messenger(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
                received.add(-1);
                throw new DeadObjectException();
            }
        });
        // Sent: 1 registers, 2 unregisters, 6 sets availability, 9 is unknown. Replies: 3 added, 4 removed or updated.
        sendMessage(1, liveClient, null);
        sendMessage(1, deadClient, null);
        // A message with an unknown code produces no reply.
        sendMessage(9, liveClient, null);
        favorites.addFavorite("i", "v", "V", 0, 2, false);
        favorites.addFavorite("i", "v", "V", 0, 2, false);
        sendMessage(6, null, "i");
        favorites.removeFavorite("i", "v");
        favorites.removeFavorite("i", "v");
        sendMessage(2, liveClient, null);
        favorites.addFavorite("i", "w", "W", 1, 2, false);
        // Traced against the sends above: the first add tries the dead client once (-1) and then
        // replies 3 to the live one. The duplicate add sends nothing. The availability message
        // replies 4, the first remove replies 4, and the second remove sends nothing. After the
        // unregister, the last add reaches no client.
        assertEquals(List.of(-1, 3, 4, 4), received);
    }
}
