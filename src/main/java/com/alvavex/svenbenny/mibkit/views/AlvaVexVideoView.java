/*
 * Video view for a block's file that toggles between play and pause on each click; it tracks a
 * "Video Played" event with the file name only when playback starts.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.widget.VideoView;

import com.alvavex.svenbenny.mibkit.model.MIBIssue;

public class AlvaVexVideoView extends VideoView {
    public AlvaVexVideoView(Context context, String folder, final String file, final MIBIssue issue) {
        super(context);
        // The path is folder and file concatenated, so folder must end with a separator.
        setVideoPath(folder + file);
        setOnClickListener(v -> {
            if (isPlaying()) {
                pause();
            } else {
                start();
                issue.track("Video Played", "video id", file);
            }
        });
    }
}
