/*
 * Text view that starts empty and, on each press, switches between the stored text and empty; it
 * returns true for every event, so the whole gesture stays with this view.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A marker whose text a touch shows or hides.
 */
public class InlinePopupView extends TextView {
    private final String text;

    public InlinePopupView(Context context, String text) {
        super(context);
        this.text = text;
        setBackgroundColor(0xC0FFFFFF);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // If the stored text is itself empty, presses change nothing visible.
            setText(getText().length() == 0 ? text : "");
        }
        return true;
    }
}
