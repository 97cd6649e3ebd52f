package com.alvavex.svenbenny.applib;

import android.animation.IntEvaluator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.mibkit.events.IssueSelectedEvent;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;

import de.greenrobot.event.EventBus;

/**
 * Drawer toggle that tints the action bar background while the drawer slides, locks or unlocks the
 * drawer in onDrawerOpened() and onDrawerClosed(), and posts IssueSelectedEvents.
 */
public class IssueDrawerToggle extends ActionBarDrawerToggle {
    private final IssueActivity activity;
    protected final DrawerLayout drawerLayout;
    private final IntEvaluator evaluator = new IntEvaluator();
    private final ColorDrawable backgroundDrawable;

    /**
     * Creates a new instance of {@link IssueDrawerToggle}
     */
    public IssueDrawerToggle(IssueActivity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes, ColorDrawable backgroundDrawable) {
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.backgroundDrawable = backgroundDrawable;
    }

    @Override
    public void onDrawerSlide(View view, float slideOffset) {
        super.onDrawerSlide(view, slideOffset);

        int actionBarColor = activity.getResources().getColor(R.color.custom_actionbar_background_color);
        // More than one back-stack entry selects grey as the base colour instead of the custom
        // colour, the same rule onDrawerClosed() uses to reset it.
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 1) {
            actionBarColor = activity.getResources().getColor(R.color.solid_grey_40);
        }
        // Each channel moves linearly from the base colour to opaque black: offset 0 keeps the
        // base, offset 1 gives alpha 255 and RGB 0. Example: base alpha 128 at offset 0.5 gives
        // (int)(128 + 0.5 * 127) = 191.
        final int alpha = evaluator.evaluate(slideOffset, Color.alpha(actionBarColor), 255);
        final int red = evaluator.evaluate(slideOffset, Color.red(actionBarColor), 0);
        final int green = evaluator.evaluate(slideOffset, Color.green(actionBarColor), 0);
        final int blue = evaluator.evaluate(slideOffset, Color.blue(actionBarColor), 0);
        actionBarColor = Color.argb(alpha, red, green, blue);
        backgroundDrawable.setColor(actionBarColor);
        // toggle the title display on API levels below 17
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Both calls are needed as a pair; the title always ends up hidden.
            activity.getActionBar().setDisplayShowTitleEnabled(true);
            activity.getActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onDrawerOpened(View view) {
        super.onDrawerOpened(view);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        activity.invalidateOptionsMenu();

        // This event carries no issue GUID, unlike the one onDrawerClosed() posts.
        EventBus.getDefault().post(new IssueSelectedEvent());
    }

    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        // The drawer is locked closed, and the colour is reset to the untinted base so no tint
        // from a partial slide remains.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        activity.invalidateOptionsMenu();
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 1) {
            backgroundDrawable.setColor(activity.getResources().getColor(R.color.solid_grey_40));
        } else {
            backgroundDrawable.setColor(activity.getResources().getColor(R.color.custom_actionbar_background_color));
        }
        activity.getActionBar().setBackgroundDrawable(backgroundDrawable);

        // re-select the issue when the issue fragment is on top of the back stack
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentManager.BackStackEntry stackEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
        if (stackEntry!=null && IssueActivity.ISSUE_FRAGMENT_TAG.equals(stackEntry.getName())) {
            IssueFragment page = (IssueFragment) activity.getSupportFragmentManager().findFragmentByTag(IssueActivity
                    .ISSUE_FRAGMENT_TAG);
            MIBIssue issue = page.getIssue();
            // A null issue or a null GUID posts nothing.
            if ((issue != null) && (issue.getGuid() != null)) {
                IssueSelectedEvent e = new IssueSelectedEvent();
                e.mIssueGUID = issue.getGuid();
                EventBus.getDefault().post(e);
            }
        }
    }
}
