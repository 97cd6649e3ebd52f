/*
 * Image view that toggles zoom on a double tap. From any scale type other than MATRIX it doubles
 * the current image matrix around the tapped point; from MATRIX it returns to FIT_CENTER. Every
 * touch is passed to the gesture detector and consumed.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    private final GestureDetector detector;

    public TouchImageView(Context context) {
        super(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            public boolean onDoubleTap(MotionEvent e) {
                if (getScaleType() == ScaleType.MATRIX) {
                    setScaleType(ScaleType.FIT_CENTER);
                } else {
                    // Starts from the matrix currently used for display, so the 2x zoom builds on
                    // what is shown. For example, a tap at (100, 50) keeps that point fixed while
                    // the rest of the image spreads away from it.
                    Matrix matrix = new Matrix(getImageMatrix());
                    matrix.postScale(2f, 2f, e.getX(), e.getY());
                    setScaleType(ScaleType.MATRIX);
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Always returns true so the detector receives the whole gesture, including the second
        // tap.
        return true;
    }
}
