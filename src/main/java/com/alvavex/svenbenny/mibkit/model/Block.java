/*
 * Parses one block entry from a slide's JSON into immutable fields and later turns it into a view
 * chosen by its type string. Slide calls parse, which builds a ClickableAreaBlock for type "area"
 * and a plain Block for every other type. createView then builds a popup, video, slideshow or
 * zoomable image from those fields, or returns null for any unknown type.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.view.View;

import com.alvavex.svenbenny.mibkit.adapters.SlideAdapter;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;
import com.alvavex.svenbenny.mibkit.views.SlideShowViewPager;
import com.alvavex.svenbenny.mibkit.views.TouchImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A block at x, y of size w, h on its slide (pixels); its files lie in the vertical's folder.
 */
public class Block {
    public final String id;
    public final String type;
    public final int x, y, w, h;
    public final String text;
    public final String file;
    public final String[] images;

    /**
     * The keys id, type, x, y, w and h are required and throw JSONException when missing; text and
     * file fall back to empty strings through optString.
     */
    Block(JSONObject json) throws JSONException {
        id = json.getString("id");
        type = json.getString("type");
        x = json.getInt("x");
        y = json.getInt("y");
        w = json.getInt("w");
        h = json.getInt("h");
        text = json.optString("text");
        file = json.optString("file");
        JSONArray a = json.optJSONArray("images");
        // A missing images array produces an empty array, never null, so this loop and
        // SlideShowViewPager's page count can both read length safely.
        images = new String[a == null ? 0 : a.length()];
        for (int i = 0; i < images.length; i++) {
            images[i] = a.getString(i);
        }
    }

    static Block parse(JSONObject json) throws JSONException {
        return "area".equals(json.getString("type")) ? new ClickableAreaBlock(json) : new Block(json);
    }

    /**
     * folder and file are joined by plain concatenation, so folder must already end with a
     * separator; for "zoom" the path opened is folder + file.
     */
    public View createView(Context context, MIBIssue issue, String folder) {
        switch (type) {
        case "popup":
            return new InlinePopupView(context, text);
        case "video":
            return new AlvaVexVideoView(context, folder, file, issue);
        case "slideshow":
            return new SlideShowViewPager(context, folder, images);
        case "zoom":
            return SlideAdapter.load(new TouchImageView(context), folder + file);
        default:
            // Unknown types produce no view, so callers must handle null.
            return null;
        }
    }
}
