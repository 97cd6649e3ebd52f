/*
 * Runs the main reading screen. It binds to a fulfillment service, turns finished DownloadManager
 * downloads into decompressed issues, builds the navigation drawer and swaps content fragments by
 * drawer title. onCreate binds the service, registers the download receivers, loads the localized
 * titles and builds the drawer. Once the service has a loaded config, the connection callback
 * retries stored download completions, processes finished downloads and applies the config
 * (analytics trackers, inclusive issue dialog, subscription entry, sharing item). Drawer clicks,
 * internal links and EventBus events all end in showFragment, which keys everything on the static
 * title strings. Unconfirmed completions wait in shared preferences until the service acknowledges
 * them.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.basf.corpusmagazine.R;
import com.crashlytics.android.Crashlytics;
import com.alvavex.svenbenny.applib.IssueActivity;
import com.alvavex.svenbenny.applib.IssueDrawerToggle;
import com.alvavex.svenbenny.applib.analytics.AgentAnalyticsTracker;
import com.alvavex.svenbenny.applib.analytics.AnalyticsManager;
import com.alvavex.svenbenny.applib.analytics.AnalyticsTracker;
import com.alvavex.svenbenny.applib.analytics.FlurryAnalyticsTracker;
import com.alvavex.svenbenny.applib.analytics.GoogleAnalyticsTracker;
import com.alvavex.svenbenny.applib.analytics.LocalyticsAnalyticsTracker;
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.FulfillmentApi;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent;
import com.alvavex.svenbenny.whitelabelapplication.fragments.AboutFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.FavoritesFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.HelpFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.LiveFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.MyAccountFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.SubscriptionsPopupFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.archive.ArchiveFragment;

import de.greenrobot.event.EventBus;
import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhiteLabelActivity extends IssueActivity
{
    static final String TAG = WhiteLabelActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance. applyAppConfig sets it, and setupNavigationDrawer
     * reads it to decide whether the My Account row is built.
     */
    public static boolean subscriptionsEnabled = false;
    /**
     * Loaded from a brand boolean resource in onCreate before the drawer is built. When it is
     * false, the Live row is left out.
     */
    public static boolean liveEnabled = false;
    /**
     * When either consent flag is true, the drawer omits library and favorites. applyAppConfig
     * then skips the inclusive issue dialog and leaves subscriptionsEnabled unchanged. onCreate
     * also skips the lifecycle callback and AppController setup.
     */
    public static boolean consentAccepted = false;
    public static boolean consentGiven = false;

    /**
     * Set in onServiceConnected and cleared on disconnect. Callers check serviceBound before using
     * it, except the methods that run from the connection callback itself.
     */
    FulfillmentService.FulfillmentBinder fulfillmentBinder;
    boolean serviceBound;

    // Fragments
    Fragment issuesFragment;
    /**
     * Cached so reselecting a drawer entry reuses the same instance. Help is the one screen
     * created fresh each time.
     */
    Fragment favoritesFragment;
    Fragment myAccountFragment;
    Fragment aboutFragment;
    Fragment archiveFragment;
    Fragment liveFragment;

    // Drawer Titles
    public static String issuesTitle;
    /**
     * Static, loaded from string resources in onCreate. Each title is also the fragment tag, the
     * back-stack entry name and the drawer row's view tag, so showFragment and the badge code
     * match on these exact strings.
     */
    public static String favoritesTitle;
    public static String myAccountTitle;
    public static String aboutTitle;
    public static String helpTitle;
    public static String archiveTitle;
    public static String liveTitle;

    // First opened drawer title
    private static String startPageLibrary = "Library";
    /**
     * Compared against the brand_start_in resource after the main issue is decompressed. Any other
     * value opens no start page.
     */
    private static String startPageMyAccount = "MyAccount";
    private static String startPageLive = "Live";

    // Inclusive Issue Settings
    private static String inclusiveIssuePreferences = "InclusiveIssuePreferences";
    /**
     * Read with a default of true and set to false just before the dialog is shown, so the
     * inclusive issue dialog appears at most once for these preferences.
     */
    private static String inclusiveIssueFirstKey = "InclusiveIssueFirst";

    /**
     * Preferences file that maps a product key to its mib id for completions the service has not
     * yet confirmed. resendDownloadCompletions drains it.
     */
    private static String downloadCompletePreferences = "DownloadCompletePreferences";


    /**
     * Receives download status updates; once a download is complete the downloaded files
     * are handed to the decompressor.
     */
    private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {

        // A missing download-id extra gives 0. On success this calls processCompletedDownloads,
        // which rescans every stored download id rather than only the one in the broadcast.
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            // Get the download request ID with which we created the
            // download request
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);

            // Query the status of that download
            Cursor c = dm.query(new DownloadManager.Query().setFilterById(downloadId));
            // The query filters on one id, so the cursor holds at most that download's row. The
            // cursor is closed after the loop.
            while (c.moveToNext()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                // get the status
                switch (status) {
                    case DownloadManager.STATUS_PENDING:
                        Logger.info(TAG, "Download pending!");
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        Logger.info(TAG, "Download in progress!");
                        break;
                    case DownloadManager.STATUS_PAUSED:
                        Logger.info(TAG, "Download paused!");
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Logger.info(TAG, "Download complete!");
                        processCompletedDownloads();
                        break;
                    case DownloadManager.STATUS_FAILED:
                        Logger.info(TAG, "Download failed!");
                        // A failed download only shows a toast. Its stored id stays in the store
                        // item states, and the scan skips it because no file URI is returned.
                        Toast.makeText(getApplicationContext(), "Download Failed!", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Logger.info(TAG, "Download is nowhere in sight");
                        break;

                }
            }
            c.close();
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy. Its receive method does nothing.
     */
    private final BroadcastReceiver notificationClickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // notification clicks are not handled
        }
    };


    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the service returns a FulfillmentBinder from its bind call.
            fulfillmentBinder = (FulfillmentService.FulfillmentBinder) service;
            serviceBound = true;

            // Both branches run the same three steps, either now or once the config arrives.
            // resendDownloadCompletions goes first so older stored completions are retried before
            // new ones are processed.
            if (fulfillmentBinder.getService().isConfigLoaded()) {
                // Makes onPrepareOptionsMenu run again; now that the config is available, it can
                // set the sharing item's visibility.
                WhiteLabelActivity.this.invalidateOptionsMenu();

                resendDownloadCompletions();
                processCompletedDownloads();
                applyAppConfig();
            } else {
                fulfillmentBinder.getService().requestConfig(new FulfillmentApi.ConfigListener() {
                    @Override
                    public void onConfigLoaded(AppConfig config) {

                        // The listener unregisters itself, so it handles exactly one config
                        // delivery.
                        fulfillmentBinder.getService().removeConfigListener(this);

                        // With a null config only a toast is shown. Completions and config are not
                        // processed until a later connection finds the config loaded.
                        if (config == null) {
                            Toast.makeText(getApplicationContext(), R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show();
                        } else {
                            WhiteLabelActivity.this.invalidateOptionsMenu();

                            resendDownloadCompletions();
                            processCompletedDownloads();
                            applyAppConfig();
                        }
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing both fields makes the serviceBound guards in processCompletedDownloads and
            // onPrepareOptionsMenu skip the service.
            fulfillmentBinder = null;
            serviceBound = false;
        }
    };

    /**
     * Scans the store item states for keys containing "_downloadID". For example,
     * "1234_downloadID" gives the product key "1234", and the mib id is read from "1234_MibId".
     * Only downloads for which DownloadManager returns a file URI are handled, and their stored ids
     * are removed, so each finished download is handled once.
     */
    protected void processCompletedDownloads()
    {


        SharedPreferences storeItemViewStates = getSharedPreferences("AlvaVexStoreItemViewStates", MODE_PRIVATE);
        Map<String, ?> map = storeItemViewStates.getAll();
        for (String key : map.keySet())
        {
            if(key.contains("_downloadID")) {
                // A stored id of 0 is treated as "no download" and skipped.
                long downloadID = storeItemViewStates.getLong(key, 0);
                if (downloadID != 0) {
                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    // DownloadManager returns a URI only for a download that finished
                    // successfully. Pending, running or failed ones are left for a later scan.
                    Uri uri = downloadManager.getUriForDownloadedFile(downloadID);
                    if (uri != null) {
                        // The id is removed before any further work, so a later scan cannot
                        // decompress or report the same download again.
                        storeItemViewStates.edit().remove(key).apply();
                        int index = key.indexOf("_downloadID");
                        // For example, with key "1234_downloadID", indexOf gives 4, so productKey
                        // is "1234".
                        String productKey = key.substring(0, index);
                        // A default of -1 means no mib id was stored. The service is then not told
                        // about the download, but the file is still decompressed and reported.
                        final int mibId = storeItemViewStates.getInt(productKey + "_MibId", -1);
                        long downID = -1;

                        try {
                            // downID stays -1 when the product key is not numeric, and that -1 is
                            // what the service is sent.
                            downID = Long.valueOf(productKey);
                        } catch (NumberFormatException e) {
                        }
                        if (mibId != -1) {
                            // With a ready service, the completion is sent right away and saved to
                            // the completion preferences only if the call fails. Without one it is
                            // saved directly. Either way, resendDownloadCompletions retries it on
                            // the next connection.
                            if (serviceBound && fulfillmentBinder.getService().isConfigLoaded()) {
                                fulfillmentBinder.getService().markDownloadComplete(downID, mibId, new FulfillmentApi.DownloadListener() {
                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onFailure() {
                                        WhiteLabelActivity.this.getSharedPreferences(downloadCompletePreferences, Context.MODE_PRIVATE).edit().putInt(productKey, mibId).apply();
                                    }
                                });
                            } else {
                                WhiteLabelActivity.this.getSharedPreferences(downloadCompletePreferences, Context.MODE_PRIVATE).edit().putInt(productKey, mibId).apply();
                            }
                        }

                        // The local path of the downloaded file is decompressed with a null
                        // destination directory.
                        String decompressPath = uri.getPath();

                        decompressor.decompress(decompressPath, null);

                        // report issue delivered analytics event
                        AnalyticsEvent event = new AnalyticsEvent();
                        event.mEventDescription = "Issue Delivered";
                        // The issue parameter is the mib id, so it reads "-1" when no mib id was
                        // stored.
                        event.mParameters.put("issue", String.valueOf(mibId));
                        EventBus.getDefault().post(event);
                    }
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(getApplicationContext(), FulfillmentService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The binder arrives later in
        // serviceConnection, so nothing else in onCreate uses it.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // initCrashReporting(false) starts nothing. Otherwise the activity callbacks and
        // AppController are set up and crash reporting starts at once; onStart later applies the
        // emitted consent value.
        if (consentGiven || consentAccepted) {
            initCrashReporting(false);
        } else {
            getApplication().registerActivityLifecycleCallbacks(ActivityCallbacks.getInstance());
            AppController.getInstance().init(getApplicationContext());

            initCrashReporting(true);
        }

        getActionBar().setIcon(R.drawable.app_icon);

        // Each time the drawer starts settling, this refreshes the badge count on the library row.
        // It reads the count from the "Badge New" preferences, defaulting to 0, and hides the
        // badge when the count is zero.
        drawerToggle = new IssueDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, 0, 0, actionBarBackground) {
            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_SETTLING) {
                    SharedPreferences prefs = getSharedPreferences("Badge New", Context.MODE_PRIVATE);
                    int newItems = prefs.getInt("Badge Count", 0);
                    // The row is found by its view tag. When the library row is absent (consent
                    // flags set), v is null and nothing happens.
                    View v = drawerLayout.findViewWithTag(issuesTitle);
                    if (v != null) {
                        TextView countView = (TextView) v.findViewById(R.id.nav_drawer_new_items);
                        countView.setText(String.valueOf(newItems));
                        countView.setVisibility(newItems > 0 ? View.VISIBLE : View.GONE);
                    }
                }
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        // Load booleans
        Resources resources = this.getResources();
        // Must be read before setupNavigationDrawer runs below, since that method decides from it
        // whether to add the Live row.
        liveEnabled = resources.getBoolean(R.bool.brand_live_enabled);

        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(notificationClickReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));

        // The titles are loaded before handleInternalLink and setupNavigationDrawer, because both
        // compare against these strings.
        nowReadingTitle = resources.getString(R.string.nowreading_title);
        issuesTitle = resources.getString(R.string.issues_title);
        favoritesTitle = resources.getString(R.string.favorites_title);
        myAccountTitle = resources.getString(R.string.myaccount_title);
        liveTitle = resources.getString(R.string.live_title);
        helpTitle = resources.getString(R.string.help_title);
        aboutTitle = resources.getString(R.string.about_title);
        archiveTitle = resources.getString(R.string.archive_title);
        Intent startIntent = getIntent();
        //Handle possible intent from InternalLink
        if (startIntent != null && (startIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            if (handleInternalLink(startIntent)) {
                // Replacing the intent with a plain ACTION_MAIN stops later reads of getIntent
                // from seeing the already handled link.
                setIntent(new Intent(Intent.ACTION_MAIN));
            }
        }
        setupNavigationDrawer();

        ContentLoader.init(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (AppController.getInstance().isSessionTrackingEnabled()) {
            // Paired with stopSessionTracking in onStop, under the same enabled check.
            AppController.getInstance().startSessionTracking();
        }

        // initCrashReporting runs once for each consent value emitted. An error is only logged.
        getSubscriptions().subscribe(consent -> initCrashReporting(consent),
                throwable -> Logger.error(TAG, "Unable to get consent", throwable));
    }

    /**
     * Only a true value starts Fabric with Crashlytics and sets three diagnostic keys. False does
     * nothing, so reporting that was already started is not stopped here.
     */
    void initCrashReporting(Boolean userConsent) {
        if (userConsent) {
            Fabric.with(this, new Crashlytics());
            Crashlytics.setString("manifest git sha", "f23188a");
            Crashlytics.setString("flavor", "google");
            Crashlytics.setString("alvavex version", "6.3.2");
        }
    }

    private void setupNavigationDrawer() {
        // Row order is: now reading; library and favorites (only when both consent flags are
        // false); My Account if subscriptions are enabled; Live if enabled; help; about. For
        // example, with no consent flags, subscriptions off and live on, there are six rows.
        // Archive has no row.
        List<Pair<Integer, String>> items = new ArrayList<>();

        // Create List
        items.add(new Pair<>(R.drawable.now_reading, nowReadingTitle));
        if (!consentGiven && !consentAccepted) {
            items.add(new Pair<>(R.drawable.library, issuesTitle));
            items.add(new Pair<>(R.drawable.favorites, favoritesTitle));
        }
        if (subscriptionsEnabled) {
            items.add(new Pair<>(R.drawable.my_account, myAccountTitle));
        }
        if (liveEnabled) {
            items.add(new Pair<>(R.drawable.live, liveTitle));
        }
        items.add(new Pair<>(R.drawable.help, helpTitle));
        items.add(new Pair<>(R.drawable.about, aboutTitle));

        // The header is inflated and added only once, so rebuilding the drawer does not stack a
        // second header.
        if (navigationHeader == null) {
            navigationHeader = getLayoutInflater().inflate(R.layout.navigation_drawer_header, null);
            ImageView logo = (ImageView) navigationHeader.findViewById(R.id.nav_drawer_logo);

            // The logo is looked up by name. A brand without that drawable gets 0 and keeps the
            // layout's default image.
            int resId = getResources().getIdentifier("menu_top_logo", "drawable", getPackageName());
            if (resId != 0) {
                logo.setImageResource(resId);
            }

            navigationList.addHeaderView(navigationHeader);
        }

        // Setup adapter
        navigationAdapter = new NavigationAdapter(this, 0, items);
        // Because a header view is present, the ListView wraps this adapter in a
        // HeaderViewListAdapter. applyAppConfig depends on that when it unwraps it.
        navigationList.setAdapter(navigationAdapter);

        // Setup click listener
        navigationList.setOnItemClickListener(navigationItemClickListener);
    }

    /**
     * Update main view
     * @param title Title
     */
    @Override
    protected void showFragment(String title) {
        Fragment fragment = null;
        String fragmentTag = null;

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Now reading pops the back stack down to the entry named nowReadingTitle, keeping that
        // entry itself (flag 0), and turns the scrubber off. Every other title resets the action
        // bar to solid grey and shows it.
        if (nowReadingTitle.equals(title)) {
            Logger.info(TAG, "Now Reading");
            // pop back to the reader and turn the scrubber off
            fragmentManager.popBackStack(nowReadingTitle, 0);
            ScrubberEvent event = new ScrubberEvent();
            event.mAction = "off";
            EventBus.getDefault().post(event);
        } else {
            // reset the action bar colour and show the action bar
            int bkg = getResources().getColor(R.color.solid_grey_40);
            // The colour is set only when it differs, to avoid redrawing an unchanged background.
            if (actionBarBackground.getColor() != bkg) {
                actionBarBackground.setColor(bkg);
            }

            ActionBar actionBar = this.getActionBar();
            if ( actionBar != null)
            {
                actionBar.show();
            }
        }

        if (issuesTitle.equals(title)) {
            // Each branch builds a fragment only when none with that tag is already in the
            // manager. If one is, fragment and fragmentTag stay null: no transaction runs and no
            // screen event is posted. Now reading never sets them.
            if (fragmentManager.findFragmentByTag(issuesTitle) == null) {
                if (issuesFragment == null) {
                    issuesFragment = new IssuesFragment();
                }
                fragment = issuesFragment;
                fragmentTag = title;
            }
        } else if (favoritesTitle.equals(title)) {
            if (fragmentManager.findFragmentByTag(favoritesTitle) == null) {
                if (favoritesFragment == null) {
                    favoritesFragment = new FavoritesFragment();
                }
                fragment = favoritesFragment;
                fragmentTag = title;
            }
        } else if (myAccountTitle.equals(title)) {
            if (fragmentManager.findFragmentByTag(myAccountTitle) == null) {
                if (myAccountFragment == null) {
                    myAccountFragment = new MyAccountFragment();
                }
                fragment = myAccountFragment;
                fragmentTag = title;
            }
        } else if (liveTitle.equals(title)) {
            if (fragmentManager.findFragmentByTag(liveTitle) == null) {
                if (liveFragment == null) {
                    liveFragment = new LiveFragment();
                }
                fragment = liveFragment;
                fragmentTag = title;
            }
        } else if (helpTitle.equals(title)) {
            if (fragmentManager.findFragmentByTag(helpTitle) == null) {
                // Help is not cached, unlike the other screens, so a new instance is made each
                // time one is needed.
                fragment = new HelpFragment();
                fragmentTag = title;
            }
        } else if (aboutTitle.equals(title)) {
            if (fragmentManager.findFragmentByTag(aboutTitle) == null) {
                if (aboutFragment == null) {
                    aboutFragment = new AboutFragment();
                }
                fragment = aboutFragment;
                fragmentTag = title;
            }
        } else if (archiveTitle.equals(title)) {
            if (fragmentManager.findFragmentByTag(archiveTitle) == null) {
                if (archiveFragment == null) {
                    archiveFragment = new ArchiveFragment();
                }
                fragment = archiveFragment;
                fragmentTag = title;
            }
        }


        if (fragment != null && fragmentTag != null) {
            // Popping to the reader first keeps at most one drawer screen above it. Archive skips
            // the pop, so it stacks on top of whatever screen is showing.
            if ( !archiveTitle.equals(title) ) {
                // pop back to the reader first, except for the archive
                fragmentManager.popBackStack(nowReadingTitle, 0);

            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // add rather than replace keeps the reader underneath. The back-stack entry is named
            // after the tag so Back returns to the previous screen.
            fragmentTransaction.add(R.id.content_frame, fragment, fragmentTag);

            fragmentTransaction.addToBackStack(fragmentTag);
            fragmentTransaction.commit();
        }


        // A screen event is posted only when a new fragment was added in this call.
        if (null != fragmentTag)
        {
            // report screen analytics event
            AnalyticsEvent event = new AnalyticsEvent();
            event.mScreenTag = fragmentTag;
            EventBus.getDefault().post(event);
        }

        // close the navigation drawer
        drawerLayout.closeDrawer(navigationList);
    }

    // Will be read by EventBus.
    @Override
    public void onEventMainThread(SwitchFragmentEvent event) {


        // The event carries a drawer title string, which goes through the same title matching as a
        // drawer click.
        showFragment(event.fragment);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The guard avoids the null binder before connection. Sharing visibility follows the
        // loaded config, and returning true keeps the menu shown.
        if (serviceBound && fulfillmentBinder.getService().isConfigLoaded()) {
            AppConfig config = fulfillmentBinder.getService().getConfig();
            sharingMenuItem.setVisible(config.isSharingEnabled());
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // navigation drawer open
        if(drawerLayout.isDrawerOpen(navigationList)) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (AppController.getInstance().isSessionTrackingEnabled()) {
            AppController.getInstance().stopSessionTracking();
        }
    }

    @Override
    protected void onDestroy() {

        // AppController is released only when the activity is really finishing, not on a
        // configuration change such as rotation. Both receivers are unregistered to match their
        // registration in onCreate.
        unbindService(serviceConnection);
        if (!isChangingConfigurations()) {
            AppController.getInstance().release();
        }

        unregisterReceiver(downloadCompleteReceiver);
        unregisterReceiver(notificationClickReceiver);

        super.onDestroy();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A link arriving at the running activity is handled directly, without the
        // launched-from-history check used in onCreate.
        handleInternalLink(intent);
    }

    protected boolean handleInternalLink(Intent intent) {
        boolean handled = false;
        Uri data = intent.getData();
        if (data != null && data.getScheme() != null && data.getScheme().equals("internal")) {
            InternalLinkEvent internalLink = new InternalLinkEvent();
            internalLink.mDestination = data.getSchemeSpecificPart().substring(2);
            onEvent(internalLink);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onEvent(InternalLinkEvent event) {
        super.onEvent(event);
        String[] params = event.mDestination.split("/");
        // Destinations with fewer than two segments are ignored. The first segment picks the
        // target and the second is the action or id.
        if (params.length >= 2) {
            String targetWhiteLabel = params[0];
            String targetAction = params[1];
            long targetId = -1;

            //check for issue links
            if ("issue".equalsIgnoreCase(targetWhiteLabel)) {
                try {
                    // A non-numeric id is logged and leaves targetId at -1.
                    targetId = Long.valueOf(targetAction);
                } catch (NumberFormatException e) {
                    Logger.error(TAG, "Unable to parse issue id", e);
                }
                // For "issue/42" or "issue/42/open", a bare ProductInfo with id 42 and type 0 is
                // previewed. The library is shown first, and the event is posted sticky so the
                // issues fragment still receives it if it subscribes after the post.
                if (params.length <= 2 || "open".equalsIgnoreCase(params[2])) {
                    // Show the product preview

                    ProductInfo publicationProduct = new ProductInfo(getApplicationContext());
                    publicationProduct.setId(targetId);
                    publicationProduct.setType(0);

                    IssuePreviewEvent newEvent = new IssuePreviewEvent();
                    newEvent.mProduct = publicationProduct;
                    newEvent.mOnlyThisProduct = true;
                    showFragment(issuesTitle);

                    EventBus.getDefault().postSticky(newEvent);
                } else if (targetId != -1) {
                    // For "issue/42/v7/b3", product 42 of type 0 is looked up. A type 4 product
                    // with a mib path opens directly at vertical "v7" and block "b3". Otherwise
                    // the found product is previewed.
                    ProductInfo issueProduct = AppController.getInstance().getProductRepository().findProduct(targetId, 0);


                    if (issueProduct == null) {
                        Toast.makeText(getApplicationContext(), "Unable to find issue", Toast.LENGTH_SHORT).show();
                        // Returning here ends the whole method, so the subscription and navigation
                        // checks below are skipped too.
                        return;
                    }

                    if (!TextUtils.isEmpty(issueProduct.getMibPath()) && issueProduct.getType() == 4) {

                        //open issue
                        LoadNewMIBEvent loadEvent = new LoadNewMIBEvent();
                        loadEvent.mMIBPath = issueProduct.getMibPath();
                        loadEvent.mStartVerticalId = params[2];
                        if (params.length > 3) {
                            loadEvent.mStartBlockId = params[3];
                        }

                        EventBus.getDefault().post(loadEvent);
                    } else {
                        IssuePreviewEvent newEvent = new IssuePreviewEvent();
                        newEvent.mProduct = issueProduct;
                        newEvent.mOnlyThisProduct = true;
                        showFragment(issuesTitle);

                        EventBus.getDefault().postSticky(newEvent);
                    }

                }
            }
            //check for subscription links
            if ("subscriptions".equalsIgnoreCase(targetWhiteLabel)) {
                // "subscriptions/open" posts the popup event, which onEventMainThread shows as a
                // dialog. "subscriptions/77" previews a type 1 product with id 77; a non-numeric
                // id previews id -1.
                if ("open".equalsIgnoreCase(targetAction)) {
                    SubscriptionPopupEvent popupEvent = new SubscriptionPopupEvent();
                    EventBus.getDefault().post(popupEvent);
                } else {
                    try {
                        targetId = Long.valueOf(targetAction);
                    } catch (NumberFormatException e) {
                        Logger.error(TAG, "Unable to parse subscription id", e);
                    }

                    ProductInfo publicationProduct = new ProductInfo(getApplicationContext());
                    publicationProduct.setId(targetId);
                    publicationProduct.setType(1);

                    IssuePreviewEvent newEvent = new IssuePreviewEvent();
                    newEvent.mProduct = publicationProduct;
                    newEvent.mOnlyThisProduct = true;
                    showFragment(issuesTitle);

                    EventBus.getDefault().postSticky(newEvent);

                }

            }

            //check navi destinations
            if ("open".equalsIgnoreCase(targetAction)) {
                if ("library".equalsIgnoreCase(targetWhiteLabel)) {
                    showFragment(issuesTitle);
                }
                if ("help".equalsIgnoreCase(targetWhiteLabel)) {
                    showFragment(helpTitle);
                }
                if ("my_account".equalsIgnoreCase(targetWhiteLabel)) {
                    showFragment(myAccountTitle);
                }
                if ("live".equalsIgnoreCase(targetWhiteLabel)) {
                    showFragment(liveTitle);
                }
                if ("now_reading".equalsIgnoreCase(targetWhiteLabel)) {
                    showFragment(nowReadingTitle);
                }
            }
        }
    }

    @Override
    public void onEventMainThread(DecompressEvent event) {
        super.onEventMainThread(event);

        if (event.isDone) {
            // Only the main issue's successful decompression opens the configured start page and
            // shows the action bar. Other successful decompressions report the issue path as
            // available through the messenger. Failures get no handling here beyond the
            // superclass.
            if (event.result && event.mDecompressPath.equals(getMainIssuePath())) {
                // open the configured start page
                String startPage = getResources().getString(R.string.brand_start_in);

                if (startPage.equals(startPageLibrary)) {
                    showFragment(issuesTitle);
                } else if (startPage.equals(startPageLive)) {
                    showFragment(liveTitle);
                } else if (startPage.equals(startPageMyAccount)) {
                    showFragment(myAccountTitle);
                }

                getActionBar().show();
            } else if (event.result) {
                Message message = Message.obtain();
                message.what = 6;

                Bundle bundle = new Bundle();
                bundle.putString("issueID", event.mDecompressPath);
                bundle.putBoolean("isAvailable", true);
                message.setData(bundle);

                try {
                    messenger.send(message);
                } catch (RemoteException e) {
                }
            }
        }
    }


    void resendDownloadCompletions()
    {
        // Each key is a product key and each value a mib id, as written by
        // processCompletedDownloads. Runs only from the connection callback after the config is
        // loaded, which is why the binder is used without a serviceBound check.
        SharedPreferences downloadCompletionSource = getSharedPreferences(downloadCompletePreferences, Context.MODE_PRIVATE);
        Map<String, ?> map = downloadCompletionSource.getAll();
        for (String key: map.keySet())
        {
            try {
                // A key that does not parse as an integer throws NumberFormatException, which is
                // logged, and the loop moves to the next key.
                final long downID = Integer.valueOf(key);
                final int mibId = downloadCompletionSource.getInt(key, 0);
                // A stored value of 0 is skipped and stays in the preferences.
                if (mibId != 0) {
                    fulfillmentBinder.getService().markDownloadComplete(downID, mibId, new FulfillmentApi.DownloadListener() {
                        @Override
                        public void onSuccess() {
                            // Only a confirmed completion is removed. A failure keeps the entry
                            // for the next connection.
                            getSharedPreferences(downloadCompletePreferences, Context.MODE_PRIVATE).edit().remove(key).apply();
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                }
            }
            catch (IllegalStateException e)
            {
                // An IllegalStateException from the service call is caught per key, so one failure
                // does not stop the remaining retries.
                Logger.error(TAG, "Unable post download complete", e);
            }
            catch (NumberFormatException e)
            {
                Logger.error(TAG, "Unable post download complete", e);
            }
        }
    }

    void applyAppConfig()
    {
        // extendedAccess mirrors the consent flags used in onCreate and setupNavigationDrawer, so
        // this method skips the same features they skip.
        boolean extendedAccess = consentGiven || consentAccepted;
        AppConfig appConfig = fulfillmentBinder.getService().getConfig();
        if (appConfig != null) {

            // The trackers are rebuilt from this config for each consent value emitted.
            getSubscriptions().subscribe(consent -> configureAnalytics(appConfig, consent),
                    throwable -> Logger.error(TAG, "Unable to get consent", throwable));
            SharedPreferences prefs = getSharedPreferences(inclusiveIssuePreferences, MODE_PRIVATE);
            // The dialog needs a non-zero inclusive issue id, no extended access and the
            // first-time flag still true. The flag is cleared before showing, so dismissing the
            // dialog does not bring it back.
            if (appConfig.getInclusiveIssueId() != 0 && !extendedAccess && prefs.getBoolean(inclusiveIssueFirstKey, true)) {
                prefs.edit().putBoolean(inclusiveIssueFirstKey, false).apply();
                InclusiveIssueDialog.newInstance(R.string.inclusive_issue_download_dialog_title, R.string.inclusive_issue_download_dialog_text, appConfig.getInclusiveIssueId()).show(getSupportFragmentManager(), null);
            }


            if (!extendedAccess) {
                String apiState = appConfig.getSubscriptionApiState();
                // A test device with state "test" enables subscriptions. Otherwise only
                // "production" does: a regular device reporting "test" gets false. With extended
                // access the flag keeps its previous value.
                if (appConfig.isTestDevice() && "test".equalsIgnoreCase(apiState)) {
                    subscriptionsEnabled = true;
                } else {

                    subscriptionsEnabled = "production".equalsIgnoreCase(apiState);
                }
            }

            if (subscriptionsEnabled) {
                HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) navigationList.getAdapter();
                @SuppressWarnings("unchecked") ArrayAdapter<Pair<Integer, String>> listAdapter = (ArrayAdapter<Pair<Integer, String>>) headerAdapter.getWrappedAdapter();
                // Position 3 of the wrapped adapter is where My Account belongs, after now
                // reading, library and favorites. For example, [now reading, library, favorites,
                // help, about] becomes [now reading, library, favorites, My Account, help, about].
                // The row is inserted only when both its icon and its title differ from My
                // Account.
                Pair<Integer, String> myAccount = listAdapter.getItem(3);

                if (myAccount.first != R.drawable.my_account && !myAccount.second.equals(myAccountTitle)) {
                    listAdapter.insert(new Pair<>(R.drawable.my_account, myAccountTitle), 3);
                }
            }

            if (sharingMenuItem != null) {
                boolean sharingEnabled = appConfig.isSharingEnabled();
                // The item and menu are refreshed only when the config's sharing flag differs from
                // the current visibility.
                if (sharingEnabled != sharingMenuItem.isVisible()) {
                    sharingMenuItem.setVisible(sharingEnabled);
                    invalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * consent is the emitted consent value. When it is false, the current trackers are left
     * unchanged. Otherwise one tracker is added for each key present, and the resulting list
     * replaces the manager's trackers.
     */
    void configureAnalytics(AppConfig config, Boolean consent) {
        if (consent) {
            // The list starts empty, so the manager ends up with only the trackers whose keys are
            // non-null in the config. For example, with only the Flurry and Google Analytics keys
            // set, it holds two trackers.
            List<AnalyticsTracker> trackers = createAnalyticsTrackers();

            if (config.getLocalyticsKey() != null) {

                trackers.add(new LocalyticsAnalyticsTracker(getApplicationContext(),
                        config.getLocalyticsKey(),
                        config.getLocalyticsSenderId(),
                        config.getLocalyticsPushEnabled()));
            }

            if (config.getOmnitureKey() != null) {
                trackers.add(new AgentAnalyticsTracker(getApplicationContext(),
                        config.getOmnitureKey(),
                        config.getOmnitureTrackingServer()));
            }

            if (config.getFlurryKey() != null) {
                trackers.add(new FlurryAnalyticsTracker(getApplicationContext(),
                        config.getFlurryKey()));
            }


            if (config.getGoogleAnalyticsKey() != null) {

                trackers.add(new GoogleAnalyticsTracker(getApplicationContext(),
                        config.getGoogleAnalyticsKey()));
            }


            AnalyticsManager.getInstance().setTrackers(trackers);
        }
    }

    private ArrayList<AnalyticsTracker> createAnalyticsTrackers() {

        return new ArrayList<>();
    }

    public void onEventMainThread(SubscriptionPopupEvent event) {

        // Shown with the tag "SubscriptionsPopup" on the support fragment manager.
        SubscriptionsPopupFragment
                .newInstance()
                .show(getSupportFragmentManager(), "SubscriptionsPopup");
    }

    // Will be read by EventBus.
    public void onEventBackgroundThread(ProductPurchasedEvent event) {

        // Only events whose mResult is 1 and whose product has a currency are reported, and
        // prepare is called before the price is read. The price is divided by one million, so
        // 4990000 is reported as "4.99".
        if (event.mResult == 1) {
            ProductInfo product = event.mProduct;

            if (product != null && product.getCurrency() != null) {
                product.prepare();

                float price = product.getPrice() / 1000000f;

                // report purchase analytics event
                AnalyticsEvent analyticsEvent = new AnalyticsEvent();
                analyticsEvent.mEventDescription = "Item purchased";

                HashMap<String, String> map = new HashMap<>();
                map.put("issue", product.getId());
                map.put("price", String.valueOf(price));
                map.put("currency", product.getCurrency());

                analyticsEvent.mParameters = map;

                EventBus.getDefault().post(analyticsEvent);
            }
        }
    }

    public void onEvent(DecompressIssueEvent event) {

        // Decompresses the file into the event's destination directory. With no decompressor, the
        // event is dropped.
        if (decompressor != null) {
            decompressor.decompress(event.mMIBFilePath, event.mDestinationDirectory);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go to ActivityCallbacks before the superclass handles them.
        ActivityCallbacks.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static class InclusiveIssueDialog extends DialogFragment {
        /**
         * Title, message and issue id are stored as fragment arguments, so the dialog can rebuild
         * itself when the fragment is recreated.
         */
        public static InclusiveIssueDialog newInstance(int title, int msg, final int id) {
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putInt("msg", msg);
            args.putInt("id", id);

            InclusiveIssueDialog frag = new InclusiveIssueDialog();
            frag.setArguments(args);

            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");
            int msg = getArguments().getInt("msg");
            final int id = getArguments().getInt("id");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Accepting passes the inclusive issue id to AppController and
                            // switches the activity to the reader. Declining only cancels the
                            // dialog.
                            AppController.getInstance().acceptInclusiveIssue(id);
                            ((WhiteLabelActivity) getActivity()).showFragment(IssueActivity.nowReadingTitle);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    })
                    .create();
        }
    }


}
