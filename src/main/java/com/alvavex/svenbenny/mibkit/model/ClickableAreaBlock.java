package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickableAreaBlock extends Block {
    private static final String INTERNAL = "internal://";
    public final String link;

    ClickableAreaBlock(JSONObject json) throws JSONException {
        super(json);
        // Unlike the optional block fields, link is required, so an area without one throws and
        // fails the whole Slide parse.
        link = json.getString("link");
    }

    public View createView(Context context, MIBIssue issue, String folder) {
        return new ClickableArea(context, link, issue);
    }

    public static class ClickableArea extends View {
        public ClickableArea(Context context, final String link, final MIBIssue issue) {
            super(context);
            setOnClickListener(v -> {
                boolean internal = link.startsWith(INTERNAL);
                issue.track("Link Area", "link", link, "link type", internal ? "internal" : "external");
                if (internal) {
                    InternalLinkEvent event = new InternalLinkEvent();
                    event.mDestination = link.substring(INTERNAL.length());
                    EventBus.getDefault().post(event);
                } else {
                    // Any non-internal string is parsed as a URI here, whatever its scheme.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
            });
        }
    }
}
