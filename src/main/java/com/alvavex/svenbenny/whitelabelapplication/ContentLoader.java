/*
 * Prepares the bundled main issue at startup. It sets up the image loader, copies the main.mib
 * asset into internal files, then posts a DecompressIssueEvent so the issue is unpacked into
 * files/main.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.utils.Decompressor;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentLoader {
    private static final String TAG = ContentLoader.class.getSimpleName();

    public static void init(Context context) {
        // ignored once initialised
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        File mib = new File(context.getFilesDir(), "main.mib");
        // Both streams are closed by try-with-resources before the event is posted, so the file is
        // complete when decompression starts.
        try (InputStream in = context.getAssets().open("main.mib"); OutputStream out = new FileOutputStream(mib)) {
            Decompressor.copy(in, out);
        } catch (IOException e) {
            Logger.error(TAG, "Unable to copy main.mib", e);
            // A failed copy is logged and no event is posted, so the main issue is not unpacked on
            // this run.
            return;
        }
        DecompressIssueEvent event = new DecompressIssueEvent();
        event.mMIBFilePath = mib.getPath();
        // the same folder as IssueActivity.getMainIssuePath()
        event.mDestinationDirectory = new File(context.getFilesDir(), "main").getPath();
        EventBus.getDefault().post(event);
    }
}
