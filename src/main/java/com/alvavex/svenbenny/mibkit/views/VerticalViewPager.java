/*
 * Subclass of the library's vertical pager that adds the current page to the saved instance state
 * and restores it without animation. SavedState wraps the superclass's state and appends one int.
 * onRestoreInstanceState unwraps it, restores the superclass state first and then jumps to the
 * saved position.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.view.AbsSavedState;
import android.util.AttributeSet;

public class VerticalViewPager extends fr.castorflex.android.verticalviewpager.VerticalViewPager {
    public VerticalViewPager(Context context) {
        super(context);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.position = getCurrentItem();
        return ss;
    }

    public void onRestoreInstanceState(Parcelable state) {
        // Any other Parcelable goes unchanged to the superclass, and no position is applied.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        // The superclass state is restored first and the page is set afterwards with smoothScroll
        // false. For example, a saved position of 3 shows page 3 directly instead of scrolling
        // there from page 0.
        super.onRestoreInstanceState(ss.getSuperState());
        super.setCurrentItem(ss.position, false);
    }

    // wraps the served pager's state
    public static class SavedState extends AbsSavedState {
        int position;
        /**
         * Parcelable requires CREATOR; the compat factory may pass a null class loader, which the
         * constructor replaces with this class's own loader.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            public SavedState createFromParcel(Parcel source, ClassLoader loader) {
                return new SavedState(source, loader);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        });

        public SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in, ClassLoader loader) {
            // The superclass state is read before position, matching the write order in
            // writeToParcel; changing either order breaks the parcel.
            super(in, loader == null ? SavedState.class.getClassLoader() : loader);
            position = in.readInt();
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(position);
        }
    }
}
