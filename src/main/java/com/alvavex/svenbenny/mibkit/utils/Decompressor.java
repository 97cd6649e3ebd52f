/*
 * Provides a stream copy and zip extraction that DownloadBinder calls directly. decompress runs
 * unzip on a new named thread and posts a DecompressEvent with the destination, the result and a
 * done flag. unzip walks every entry: it creates folders for directory entries and parent folders
 * for files, and streams each file's bytes with copy.
 */
package com.alvavex.svenbenny.mibkit.utils;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips MIB files off the main thread and posts a DecompressEvent when done.
 */
public class Decompressor {
    private static final String TAG = Decompressor.class.getSimpleName();

    /**
     * @param destinationDirectory when null, a folder beside the file, named after it without
     *                             its extension
     */
    public void decompress(final String mibFilePath, String destinationDirectory) {
        // For example, /a/b/x.mib becomes /a/b/x. In /a/b.c/x the last dot comes before the last
        // separator, so the result is /a/b.c/x_content; a name with no dot at all also gets
        // _content.
        if (destinationDirectory == null) {
            int dot = mibFilePath.lastIndexOf('.');
            destinationDirectory = dot > mibFilePath.lastIndexOf(File.separatorChar) ? mibFilePath.substring(0, dot) : mibFilePath + "_content";
        }
        final String destination = destinationDirectory;
        // Each call starts its own thread; nothing limits how many run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DecompressEvent event = new DecompressEvent();
                event.mDecompressPath = destination;
                event.result = unzip(new File(mibFilePath), new File(destination));
                event.isDone = true;
                // The event is posted from the background thread, so subscribers run there unless
                // their EventBus thread mode says otherwise.
                EventBus.getDefault().post(event);
            }
        }, TAG).start();
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Loops until read reports the end of the stream. On a ZipInputStream that means the end
        // of the current entry, so each call copies one file. Neither stream is closed here.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Unzips the file into the destination folder, creating it; false when it can't be read.
     */
    public static boolean unzip(File zipFile, File destination) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Needed because an archive may list file entries without their directory entries.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
            }
            // An archive with no entries never creates destination, so the result is false unless
            // that folder already existed.
            return destination.isDirectory();
        } catch (IOException e) {
            // Files extracted before the failure are left in place.
            Logger.error(TAG, "Unable to decompress " + zipFile, e);
            return false;
        }
    }
}
