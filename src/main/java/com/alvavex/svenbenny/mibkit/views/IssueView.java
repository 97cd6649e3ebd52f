/*
 * Forwards download requests and listener changes, which arrive as EventBus events, to a bound
 * download service. The view binds the service on attach and unbinds on detach. Events that arrive
 * while no binder is held are queued in arrival order and replayed once onServiceConnected
 * receives the binder.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadListenerEvent;
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class IssueView extends RelativeLayout implements ServiceConnection {
    private DownloadBinder downloadBinder;
    /**
     * Each list keeps one event type in arrival order; onServiceConnected drains both, download
     * events first.
     */
    private List<DownloadVerticalEvent> pendingDownloadEvents = new ArrayList<DownloadVerticalEvent>();
    private List<VerticalDownloadListenerEvent> pendingListenerEvents = new ArrayList<VerticalDownloadListenerEvent>();

    public IssueView(Context context) {
        this(context, null);
    }

    public IssueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IssueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        EventBus.getDefault().register(this);
    }

    /**
     * Each bind on attach is paired with the unbind in onDetachedFromWindow, and so is the event bus
     * registration after the first, which the constructor makes.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Intent downloadServiceIntent = new Intent(this.getContext(), MIBDownloadService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the binder comes back later
        // through onServiceConnected.
        this.getContext().bindService(downloadServiceIntent, this, Context.BIND_AUTO_CREATE);
    }

    protected void onDetachedFromWindow() {
        this.getContext().unbindService(this);
        // An unbind calls no onServiceDisconnected: events queue again until the next attach binds.
        this.downloadBinder = null;
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        this.downloadBinder = (DownloadBinder)service;
        // Replay events that arrived before the service was bound
        for(DownloadVerticalEvent event : this.pendingDownloadEvents) {
            // The binder is already set here, so each replayed event goes straight to the service
            // instead of being queued again.
            this.onEvent(event);
        }

        this.pendingDownloadEvents.clear();

        for(VerticalDownloadListenerEvent event : this.pendingListenerEvents) {
            this.onEvent(event);
        }

        this.pendingListenerEvents.clear();
    }

    public void onServiceDisconnected(ComponentName name) {
        this.downloadBinder = null;
    }

    /**
     * greenrobot EventBus delivers posted DownloadVerticalEvents to this method; with a binder the
     * download starts at once using all of the event's fields, without one it waits in the queue.
     */
    public void onEvent(DownloadVerticalEvent event) {
        if(this.downloadBinder == null) {
            this.pendingDownloadEvents.add(event);
        } else {
            this.downloadBinder.startDownload(event.getIssueUrl(), event.getUserAgent(), event.getDownloadDirectory(), event.getVerticalLink(), event.getListener(), event.getPriority());
        }

    }

    /**
     * Action 0 adds the listener and action 1 removes it; any other action is ignored once bound,
     * but is still queued while unbound.
     */
    public void onEvent(VerticalDownloadListenerEvent event) {
        if(this.downloadBinder == null) {
            this.pendingListenerEvents.add(event);
        } else if(event.getAction() == 0) {
            this.downloadBinder.addListener(event.getIssueUrl(), event.getVerticalLink(), event.getListener());
        } else if(event.getAction() == 1) {
            this.downloadBinder.removeListener(event.getIssueUrl(), event.getVerticalLink(), event.getListener());
        }

    }
}
