/*
 * Hosts the issue reader in a navigation-drawer layout and routes bus events into fragment
 * changes. A successful DecompressEvent for the main issue path installs an IssueFragment.
 * LoadNewMIBEvent stacks another reader above it, and SwitchFragmentEvent or a drawer tap passes a
 * title to the subclass's showFragment. The activity binds FavoritesService and registers with the
 * EventBus in onCreate, then undoes both in onDestroy. Sharing and bookmarking work on the
 * fragment found under ISSUE_FRAGMENT_TAG.
 */
package com.alvavex.svenbenny.applib;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.applib.favorites.FavoritesDialogFragment;
import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.mibkit.adapters.VerticalPagerAdapter;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.listeners.VerticalSelectionListener;
import com.alvavex.svenbenny.mibkit.utils.Decompressor;
import com.alvavex.svenbenny.mibkit.utils.Logger;

import de.greenrobot.event.EventBus;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.io.File;

/**
 * Drawer shell. The main reader is the bottom back-stack entry, named nowReadingTitle.
 */
public abstract class IssueActivity extends FragmentActivity implements VerticalSelectionListener {
    private static final String TAG = IssueActivity.class.getSimpleName();
    public static final String ISSUE_FRAGMENT_TAG = "IssueFragment";
    private static final String CONSENT = "consent";
    /**
     * Used as the back-stack name of the main reader and compared with each entry name when a
     * DecompressEvent arrives, so it must be non-null by then because equals is called on it.
     */
    public static String nowReadingTitle;

    protected DrawerLayout drawerLayout;
    protected ListView navigationList;
    protected View navigationHeader;
    protected ArrayAdapter<Pair<Integer, String>> navigationAdapter;
    protected IssueDrawerToggle drawerToggle;
    protected ColorDrawable actionBarBackground;
    protected MenuItem sharingMenuItem;
    protected Decompressor decompressor = new Decompressor();
    /**
     * Written only by favoritesConnection: it is set when the service connects and cleared on
     * disconnect, so it stays null until the bind completes.
     */
    protected Messenger messenger;
    /**
     * Created on the first call made before an answer is stored, and shared by later calls so that
     * only one dialog is shown.
     */
    private PublishSubject<Boolean> consentSubject;

    protected final AdapterView.OnItemClickListener navigationItemClickListener = (parent, view, position, id) -> {
        // rows are tagged with their title; the header has no tag
        if (view.getTag() != null) {
            // The tag is the row's title, which the subclass's showFragment maps to a screen.
            showFragment((String) view.getTag());
        }
    };

    private final ServiceConnection favoritesConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder returned by FavoritesService.onBind; messages sent through it reach
            // FavoritesService.handleMessage on the main looper.
            messenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
        }
    };

    /**
     * Called on the main thread from drawer taps and from SwitchFragmentEvent, with the title as
     * given.
     */
    protected abstract void showFragment(String title);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issue_activity);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationList = findViewById(R.id.left_drawer);

        actionBarBackground = new ColorDrawable(getResources().getColor(R.color.custom_actionbar_background_color));
        ActionBar bar = getActionBar();
        bar.setBackgroundDrawable(actionBarBackground);
        bar.setDisplayHomeAsUpEnabled(true);
        // shown once the main issue is in
        bar.hide();

        // BIND_AUTO_CREATE starts the service if it is not running, which also sets the
        // FavoritesService instance that addFavorite and removeFavorite rely on.
        bindService(new Intent(this, FavoritesService.class), favoritesConnection, BIND_AUTO_CREATE);
        // After this the onEvent and onEventMainThread methods below receive posts; the MainThread
        // variants run on the UI thread, so they may commit fragment transactions.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // drawerToggle is used without a null check here, in onConfigurationChanged and in
        // onOptionsItemSelected, so the subclass must assign it during onCreate.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops events from reaching an activity that is being torn down;
        // unbindService pairs with the bindService in onCreate.
        EventBus.getDefault().unregister(this);
        unbindService(favoritesConnection);
        super.onDestroy();
    }

    // the main reader stays the bottom entry: back from it leaves the app
    @Override
    public void onBackPressed() {
        // With only the main reader the count is 1, so back finishes the activity; with a linked
        // issue on top the count is 2, so back pops to the reader. A count of 0, before any
        // decompression, also finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.issue_menu, menu);
        sharingMenuItem = menu.findItem(R.id.menu_share);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle is asked first so that a home tap opens or closes the drawer instead of
        // reaching the later branches.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.menu_favorites) {
            FavoritesDialogFragment.newInstance().show(getSupportFragmentManager(), "Favorites");
            return true;
        }
        if (item.getItemId() == R.id.menu_share) {
            IssueFragment page = reader();
            // No reader, or a reader whose issue failed to load, makes sharing a no-op, but the
            // tap is still consumed.
            if (page != null && page.getIssue() != null) {
                String title = page.getIssue().getTitle();
                // R.id.pager is the id that IssueFragment.onCreateView gives its pager.
                ViewPager pager = page.getView().findViewById(R.id.pager);
                // For an issue titled "Spring" whose current page is the vertical "Recipes", the
                // subject is "Spring" and the text is "Spring: Recipes".
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title)
                        .putExtra(Intent.EXTRA_TEXT, title + ": " + ((VerticalPagerAdapter) pager.getAdapter()).getVertical(pager.getCurrentItem()).getVerticalName());
                startActivity(Intent.createChooser(send, item.getTitle()));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private IssueFragment reader() {
        // Null until the main issue has been added after decompression.
        return (IssueFragment) getSupportFragmentManager().findFragmentByTag(ISSUE_FRAGMENT_TAG);
    }

    // consent to analytics and crash reporting, asked once
    public Observable<Boolean> getSubscriptions() {
        // The answer is stored under the key CONSENT in a preferences file of the same name, so a
        // stored answer skips the dialog for good.
        SharedPreferences prefs = getSharedPreferences(CONSENT, MODE_PRIVATE);
        if (prefs.contains(CONSENT)) {
            return Observable.just(prefs.getBoolean(CONSENT, false));
        }
        if (consentSubject == null) {
            consentSubject = PublishSubject.create();
            DialogInterface.OnClickListener answer = (dialog, which) -> {
                // Only the positive button counts as consent; the dialog cannot be cancelled, so a
                // button press is the only way it closes.
                boolean consent = which == DialogInterface.BUTTON_POSITIVE;
                prefs.edit().putBoolean(CONSENT, consent).apply();
                // A PublishSubject delivers only to observers already subscribed, so callers must
                // subscribe before the user answers; later calls read the stored preference
                // instead.
                consentSubject.onNext(consent);
                consentSubject.onComplete();
            };
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.consent_text)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, answer)
                    .setNegativeButton(android.R.string.no, answer)
                    .show();
        }
        return consentSubject;
    }

    public String getMainIssuePath() {
        // The result is compared exactly with DecompressEvent.mDecompressPath, so the decompressor
        // must report this same string, for example the files directory followed by "/main".
        return new File(getFilesDir(), "main").getPath();
    }

    public void onEventMainThread(SwitchFragmentEvent event) {
        showFragment(event.fragment);
    }

    public void onEvent(InternalLinkEvent event) {
        Logger.info(TAG, "Internal link " + event.mDestination);
    }

    public void onEventMainThread(DecompressEvent event) {
        // The reader is installed only for a finished and successful decompression of exactly the
        // main issue path; other paths and failures are ignored.
        if (event.isDone && event.result && event.mDecompressPath.equals(getMainIssuePath())) {
            FragmentManager fm = getSupportFragmentManager();
            // If an entry named nowReadingTitle already exists, a repeated event does not add a
            // second reader.
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                if (nowReadingTitle.equals(fm.getBackStackEntryAt(i).getName())) {
                    return;
                }
            }
            // screens a launch link opened before the reader give way, so the reader is the bottom entry
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // The reader is added, not replaced, with no start vertical or block, so it opens at
            // the first vertical.
            fm.beginTransaction()
                    .add(R.id.content_frame, IssueFragment.newInstance(event.mDecompressPath, null, null), ISSUE_FRAGMENT_TAG)
                    .addToBackStack(nowReadingTitle)
                    .commit();
        }
    }

    public void onEventMainThread(LoadNewMIBEvent event) {
        // The replace destroys the current reader's view but keeps that fragment on the back
        // stack, so back restores it; the event supplies the path, start vertical and start block.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, IssueFragment.newInstance(event.mMIBPath, event.mStartVerticalId, event.mStartBlockId), ISSUE_FRAGMENT_TAG)
                .addToBackStack(ISSUE_FRAGMENT_TAG)
                .commit();
    }

    public void addFavorite(String issueId, String verticalId, String verticalName, int position, int type, boolean available) {
        // This dereferences both reader() and the service instance, so it needs a loaded reader
        // and a created FavoritesService; the bookmark is tracked on the reader's issue before it
        // is stored.
        reader().getIssue().track("Vertical Bookmarked", "article", verticalName);
        FavoritesService.getInstance().addFavorite(issueId, verticalId, verticalName, position, type, available);
    }

    @Override
    public void removeFavorite(String issueId, String verticalId) {
        // Clients of the service are notified only if a row matching both ids was deleted.
        FavoritesService.getInstance().removeFavorite(issueId, verticalId);
    }
}
