/*
 * Loads an issue from the issue.json file in a folder and keeps its guid, title, url and an
 * ordered list of VerticalInfo. The folder path itself serves as the issue id. track posts
 * analytics events that are always tagged with the guid, and blocks and views call it on user
 * actions.
 */
package com.alvavex.svenbenny.mibkit.model;

import com.alvavex.svenbenny.mibkit.data.VerticalInfo;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class MIBIssue {
    private final String issueId;
    private final String guid;
    private final String title;
    private final String url;
    private final List<VerticalInfo> verticals = new ArrayList<>();

    public MIBIssue(String folder) throws IOException, JSONException {
        issueId = folder;
        // The whole file is read as one UTF-8 string, because the \A delimiter matches only at the
        // start of input. A missing file throws IOException, an empty one makes next throw
        // NoSuchElementException, and malformed JSON throws JSONException.
        try (Scanner scanner = new Scanner(new File(folder, "issue.json"), "UTF-8")) {
            JSONObject json = new JSONObject(scanner.useDelimiter("\\A").next());
            guid = json.getString("guid");
            title = json.getString("title");
            url = json.getString("url");
            JSONArray a = json.getJSONArray("verticals");
            for (int i = 0; i < a.length(); i++) {
                // Each VerticalInfo receives its zero-based index in the array.
                verticals.add(new VerticalInfo(a.getJSONObject(i), i));
            }
        }
    }

    public String getIssueId() {
        return issueId;
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the live list, so changes made by callers affect this issue.
     */
    public List<VerticalInfo> getVerticals() {
        return verticals;
    }

    /**
     * Posts an AnalyticsEvent: "issue" is the guid, then the given keys and values.
     */
    public void track(String description, String... keysAndValues) {
        AnalyticsEvent event = new AnalyticsEvent();
        event.mEventDescription = description;
        event.mParameters.put("issue", guid);
        // Pairs are read two at a time, so callers must pass an even number of strings. For
        // example, track("Video Played", "video id", "a.mp4") adds issue and video id.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            event.mParameters.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        EventBus.getDefault().post(event);
    }
}
