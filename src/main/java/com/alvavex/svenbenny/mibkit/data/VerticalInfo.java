/*
 * Reads one vertical from its JSON entry: a required id, name and slides array, plus an optional
 * table-of-contents flag and link. The position is the vertical's index as supplied by the caller.
 * findSlide maps a block id to the slide that holds it.
 */
package com.alvavex.svenbenny.mibkit.data;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.Slide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class VerticalInfo {
    private final String verticalId;
    private final String verticalName;
    private final boolean toc;
    private final String link;
    private final int position;
    private final List<Slide> slides = new ArrayList<>();

    public VerticalInfo(JSONObject json, int position) throws JSONException {
        verticalId = json.getString("id");
        verticalName = json.getString("name");
        // A missing "toc" reads as false and a missing "link" as an empty string, while missing
        // id, name or slides throw JSONException.
        toc = json.optBoolean("toc");
        link = json.optString("link");
        this.position = position;
        JSONArray a = json.getJSONArray("slides");
        for (int i = 0; i < a.length(); i++) {
            slides.add(new Slide(a.getJSONObject(i)));
        }
    }

    public String getVerticalId() {
        return verticalId;
    }

    public String getVerticalName() {
        return verticalName;
    }

    public boolean isToc() {
        return toc;
    }

    public String getLink() {
        return link;
    }

    public int getPosition() {
        return position;
    }

    public List<Slide> getSlides() {
        return slides;
    }

    /**
     * The index of the slide holding that block, or -1.
     */
    public int findSlide(String blockId) {
        // The scan returns the first slide holding the block: a block on slides 2 and 4 gives 2.
        // Every block's id must be non-null, since equals is called on it.
        for (int i = 0; i < slides.size(); i++) {
            for (Block block : slides.get(i).getBlocks()) {
                if (block.id.equals(blockId)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
