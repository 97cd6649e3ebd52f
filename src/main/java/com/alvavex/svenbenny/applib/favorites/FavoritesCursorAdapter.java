/*
 * Turns rows of a favorites cursor into favorites_item views, with a thumbnail, a name and a
 * remove button for each row. getView does all the binding by hand from named columns: it moves
 * the adapter's cursor to the requested row and reads the values from there. Pressing remove calls
 * removeFavorite on the activity, which must implement VerticalSelectionListener, and then posts a
 * FavoriteEvent.
 */
package com.alvavex.svenbenny.applib.favorites;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.LibraryItemInfo;
import com.alvavex.svenbenny.applib.R;
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent;
import com.alvavex.svenbenny.mibkit.listeners.VerticalSelectionListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;

public class FavoritesCursorAdapter extends SimpleCursorAdapter {
    private final Activity activity;
    private int extraFlags;

    public FavoritesCursorAdapter(Activity activity, int layout, Cursor c, String from[], int to[], int flags) {
        super(activity, layout, c, from, to, 0);
        this.activity = activity;
        extraFlags = flags;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused as it is. Its thumbnail, text and click listener are all
        // overwritten below.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.favorites_item, null);
        }
        Cursor cursor = getCursor();
        // This override replaces the default newView/bindView path, so the from/to mapping given
        // to the constructor is not used to fill the row.
        cursor.moveToPosition(position);
        String type = cursor.getString(cursor.getColumnIndex("type"));
        final String issueId = cursor.getString(cursor.getColumnIndex("issue_id"));
        final String verticalId = cursor.getString(cursor.getColumnIndex("vertical_id"));

        ImageView bookmarkThumbNailImageView = (ImageView) convertView.findViewById(R.id.bookmark_thumbnail);
        // When issue_available is 1, the thumbnail is loaded from disk. Any other value shows the
        // cloud icon instead.
        if (cursor.getInt(cursor.getColumnIndex("issue_available")) == 1) {
            String imagePath = null;
            // Integer.valueOf throws a NumberFormatException when the type column is null or not
            // numeric. Type 1 selects the issue thumbnail, and any other number selects the
            // vertical thumbnail.
            if (Integer.valueOf(type) == 1) {
                // issue thumbnail
                LibraryItemInfo itemInfo = new LibraryItemInfo();
                itemInfo.setIssuePath(issueId + File.separator);
                imagePath = itemInfo.getThumbnailPath();
            } else {
                // vertical thumbnail
                imagePath = issueId + File.separator + "verticals" + File.separator + verticalId
                                + File.separator + "thumbnails" + File.separator + verticalId
                                + "_stwt_00.jpg";
            }
            ImageLoader.getInstance().displayImage("file:///" + imagePath, bookmarkThumbNailImageView);
        } else {
            bookmarkThumbNailImageView.setImageResource(R.drawable.favorites_in_cloud);
            bookmarkThumbNailImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        String bookmarkName = cursor.getString(cursor.getColumnIndex("bookmark_name"));
        TextView verticalName = (TextView) convertView.findViewById(R.id.vertical_name);
        verticalName.setText(bookmarkName);

        // These values are captured as final so that the click listener acts on the row as it was
        // when bound, not on wherever the shared cursor has moved since.
        final int verticalNum = cursor.getInt(cursor.getColumnIndex("vertical_num"));
        ImageView deleteButton = (ImageView) convertView.findViewById(R.id.remove_bookmark_button);
        // Each call replaces the listener on a recycled button, so a stale row's ids are never
        // used.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((VerticalSelectionListener)activity).removeFavorite(issueId, verticalId);
                // The favorite is removed through the activity before the event is posted. mType 2
                // marks a removal, and FavoritesDialogFragment posts 1 for an add.
                FavoriteEvent event = new FavoriteEvent();
                // favorite removed
                event.mType = 2;
                event.mIssueID = issueId;
                event.mVerticalID = verticalId;
                event.mVerticalPosition = verticalNum;
                EventBus.getDefault().post(event);
            }
        });

        return convertView;
    }
}
