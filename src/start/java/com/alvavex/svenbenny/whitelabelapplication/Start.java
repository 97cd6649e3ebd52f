/*
 * Runs the app from a command line. main passes its arguments to the Screen test, which launches
 * WhiteLabelActivity through Host and prints the screen. It then applies each argument as one
 * action, lets the looper run, and prints again. print reads the drawer, the top fragment, any
 * shown dialogs, started activities and the latest toast. The helpers texts, label and find walk
 * view trees depth-first, and click uses them to locate a view by its shown text. Screen depends
 * on the system property that main sets before the run.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.mibkit.adapters.VerticalPagerAdapter;
import com.alvavex.svenbenny.mibkit.data.VerticalInfo;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;
import com.basf.corpusmagazine.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the host would: the fulfillment stand-in, then WhiteLabelActivity under
 * Robolectric, printing what the screen shows. Each argument is one user action (README.md).
 */
public class Start {
    public static void main(String[] args) {
        // JUnitCore takes classes, not arguments, so the actions travel in a system property
        // joined by newlines, and run() splits them back. An argument that holds a newline
        // therefore becomes two actions.
        System.setProperty("start.actions", String.join("\n", args));
        // Failures are collected in the Result instead of being thrown, so they are printed below.
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 1 on any failure, including the IllegalArgumentException thrown for
        // an unknown menu title or for text that nothing shows.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = ShadowDownloads.class)
    public static class Screen {
        @Test
        public void run() throws Exception {
            ActivityController<WhiteLabelActivity> controller = Host.launch(new Intent(Intent.ACTION_MAIN));
            WhiteLabelActivity activity = controller.get();
            print(activity);
            // When the property is missing, the default "" splits into a single empty action,
            // which the isEmpty check skips.
            for (String action : System.getProperty("start.actions", "").split("\n")) {
                if (action.isEmpty()) {
                    continue;
                }
                System.out.println("\n> " + action);
                String value = action.substring(action.indexOf(':') + 1);
                if (action.startsWith("tap:")) {
                    ListView list = drawerList(activity);
                    // The loop clicks every row whose tag equals the value, header rows included,
                    // because it starts at position 0. When no row matches, nothing happens and no
                    // error is raised.
                    for (int i = 0; i < list.getCount(); i++) {
                        // With a null convertView, the adapter builds a fresh row, which is used
                        // only to read its tag and as the clicked view.
                        View row = list.getAdapter().getView(i, null, list);
                        if (value.equals(row.getTag())) {
                            list.performItemClick(row, i, i);
                        }
                    }
                } else if (action.startsWith("link:")) {
                    // The intent reaches the running activity as a new intent, the way a tapped
                    // link would.
                    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
                } else if (action.startsWith("menu:")) {
                    // The menu is built and prepared fresh for each action, so its items reflect
                    // the current state. findItem throws when no item has that title.
                    RoboMenu menu = new RoboMenu(activity);
                    activity.onCreateOptionsMenu(menu);
                    activity.onPrepareOptionsMenu(menu);
                    activity.onOptionsItemSelected(findItem(menu, value));
                } else if (action.startsWith("click:")) {
                    click(activity, value);
                } else if (action.startsWith("page:")) {
                    ((ViewPager) activity.getSupportFragmentManager().findFragmentByTag("IssueFragment").getView().findViewById(R.id.pager)).setCurrentItem(Integer.parseInt(value) - 1, false);
                } else if (action.equals("download")) {
                    Host.completeDownloads();
                } else if (action.equals("back")) {
                    activity.onBackPressed();
                } else if (action.equals("turn")) {
                    // The current configuration is copied so that only the orientation changes.
                    // Landscape becomes portrait, and any other value, undefined included, becomes
                    // landscape.
                    Configuration turned = new Configuration(activity.getResources().getConfiguration());
                    turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                            ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
                    controller.configurationChange(turned);
                }
                // The condition never holds, so the idle runs to its 1500 limit and posted work
                // can settle before the screen is printed.
                Host.idleUntil(() -> false, 1500);
                print(activity);
            }
        }
    }

    static void print(WhiteLabelActivity activity) {
        System.out.println("action bar: " + (activity.getActionBar().isShowing() ? activity.getActionBar().getTitle() : "(hidden)"));
        ListView list = drawerList(activity);
        List<String> rows = new ArrayList<>();
        // The loop starts after the header views, so only item rows are printed. Each item is
        // expected to be a Pair whose second value is the label. A visible badge is appended in
        // parentheses, for example "Archive (3)".
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            TextView badge = list.getAdapter().getView(i, null, list).findViewById(R.id.nav_drawer_new_items);
            rows.add(((android.util.Pair<?, ?>) list.getItemAtPosition(i)).second + (badge.getVisibility() == View.VISIBLE ? " (" + badge.getText() + ")" : ""));
        }
        System.out.println("drawer: " + String.join(" | ", rows));
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (top instanceof IssueFragment) {
            IssueViewPager pager = top.getView().findViewById(R.id.pager);
            VerticalInfo vertical = ((VerticalPagerAdapter) pager.getAdapter()).getVertical(pager.getCurrentItem());
            // The page in view is the pager's direct child whose left edge equals the pager's
            // scroll offset. When no child matches, only the reading line is printed.
            View page = find(pager, v -> v.getParent() == pager && v.getLeft() == pager.getScrollX());
            System.out.println("reading " + ((IssueFragment) top).getIssue().getTitle() + ", vertical " + vertical.getVerticalName()
                    + " (" + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount() + ")" + (page == null ? "" : ": " + texts(page, new ArrayList<>())));
        } else if (top != null && top.getView() != null) {
            System.out.println("screen " + top.getTag() + ": " + texts(top.getView(), new ArrayList<>()));
        }
        // getShownDialogs also lists dialogs that were shown earlier, so isShowing filters out the
        // closed ones.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("dialog: " + texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
            }
        }
        // Each call removes the intent from the queue, so every started activity is printed once.
        // A wrapped EXTRA_INTENT, as a chooser carries, has its extras printed as well.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("started: " + started + (inner == null ? "" : " " + inner.getExtras()));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // The reset keeps the same toast from printing again after the next action.
            ShadowToast.reset();
        }
    }

    /**
     * Collects labels in depth-first pre-order into the list it is given, and returns that same
     * list. A view that is not VISIBLE is skipped together with its whole subtree, and empty
     * labels are left out.
     */
    static List<String> texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (label(view).length() > 0) {
            texts.add(label(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    /** A text view's text, another view's content description (as [description]). */
    static String label(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof android.webkit.WebView) {
            return "[" + ((android.webkit.WebView) view).getUrl() + "]";
        }
        return view.getContentDescription() == null ? "" : "[" + view.getContentDescription() + "]";
    }

    static ListView drawerList(WhiteLabelActivity activity) {
        // The drawer is taken to be the first ListView, in depth-first order, that has header
        // views. When there is none, the result is null and callers fail with a
        // NullPointerException.
        return find(activity.getWindow().getDecorView(), v -> v instanceof ListView && ((ListView) v).getHeaderViewsCount() > 0);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, java.util.function.Predicate<View> test) {
        if (test.test(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return (T) found;
                }
            }
        }
        return null;
    }

    static MenuItem findItem(android.view.Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the String with the item's CharSequence title by content. The
            // first of any duplicate titles is returned.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    /** Clicks the first shown view with that text, in a dialog first, then on the screen. */
    static void click(WhiteLabelActivity activity, String text) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                // Each showing dialog is inserted at the front, so the one listed last is searched
                // first. The activity window always comes last.
                roots.add(0, dialog.getWindow().getDecorView());
            }
        }
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            // isShown requires the view and all its ancestors to be visible, so text inside a
            // hidden parent never matches.
            View view = find(root, v -> v.isShown() && text.equals(label(v)));
            // The loop climbs from the matched view toward the root. A view inside an AdapterView
            // is clicked as a list item, with its position and id. Otherwise the nearest clickable
            // view is clicked. When neither is found, the next root is searched.
            for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                if (view.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                    return;
                }
                if (view.isClickable()) {
                    view.performClick();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("nothing shows " + text);
    }
}
