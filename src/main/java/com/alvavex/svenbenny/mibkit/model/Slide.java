/*
 * Parses one slide's JSON: a required height and image, an optional transition turned into a
 * TransitionSpec, and an optional list of blocks, each built through Block.parse.
 */
package com.alvavex.svenbenny.mibkit.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Slide {
    private final int height;
    private final String image;
    private final TransitionSpec transition;
    private final List<Block> blocks = new ArrayList<>();

    public Slide(JSONObject json) throws JSONException {
        height = json.getInt("height");
        image = json.getString("image");
        JSONObject t = json.optJSONObject("transition");
        // A missing transition leaves null, so callers of getTransition must check for it.
        transition = t == null ? null : new TransitionSpec(t);
        JSONArray a = json.optJSONArray("blocks");
        // The null check in the loop condition leaves the list empty when blocks is absent; a
        // single malformed entry aborts the whole slide.
        for (int i = 0; a != null && i < a.length(); i++) {
            blocks.add(Block.parse(a.getJSONObject(i)));
        }
    }

    public int getHeight() {
        return height;
    }

    public String getImage() {
        return image;
    }

    public TransitionSpec getTransition() {
        return transition;
    }

    public List<Block> getBlocks() {
        return blocks;
    }
}
