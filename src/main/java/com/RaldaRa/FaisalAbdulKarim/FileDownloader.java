/*
 * Handles one download request: it checks the address and destination, reports DOWNLOADING, then
 * either keeps an existing file or streams the address over HttpURLConnection into the
 * destination, sending PROGRESS after each chunk it writes. Each non-null request ends in one of
 * DOWNLOADED, CANCELLED or ERROR. ERROR carries a message, and it removes the destination file
 * whenever an IOException led to it. The cancelRequested flag set by onDestroy is polled between
 * chunks.
 */
package com.RaldaRa.FaisalAbdulKarim;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one file an intent, over HTTP(S), on a single worker thread. Every broadcast carries
 * the request's extras: EXTRA_FROM_URI, EXTRA_TO_PATH, AUDIO_CACHE_FILENAME and the autoplay
 * extras, which AudioCacheService hands on to the updater.
 */
public class FileDownloader extends AudioCacheWorker {

    public FileDownloader() {
        super("FileDownloader");
    }

    // broadcasts
    private static final String BROADCAST_DOWNLOADING =
            "com.example.player.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS =
            "com.example.player.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED =
            "com.example.player.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED =
            "com.example.player.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.example.player.FileDownloader.broadcast.ERROR";
    // extras
    private static final String EXTRA_ACCEPT_HEADER =
            "com.example.player.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.example.player.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES =
            "com.example.player.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =
            "com.example.player.extra.TOTAL_BYTES";

    /**
     * No file is left behind after an error.
     */
    private void broadcastError(Intent workIntent, File file, String message) {
        if (file != null)
            file.delete();

        broadcastManager.sendBroadcast(createBroadcast(BROADCAST_ERROR, workIntent)
                .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null)
            return;

        String fromUri = workIntent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = workIntent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // An empty fromUri passes this check and then fails in new URL with an IOException.
        if ((fromUri == null)
                || (toPath == null)
                || (toPath.length() <= 0)) {
            broadcastError(workIntent, null, "No address or destination to download");
            return;
        }

        // Sent before the existence check, so a kept file produces DOWNLOADING followed by
        // DOWNLOADED.
        broadcast(BROADCAST_DOWNLOADING, workIntent);

        // Without overwrite, an existing destination file is kept and counts as downloaded.
        File file = new File(toPath);
        if (file.exists()
                && !workIntent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcast(BROADCAST_DOWNLOADED, workIntent);
            return;
        }

        HttpURLConnection connection = null;
        try {
            URLConnection urlConnection = new URL(fromUri).openConnection();
            if (!(urlConnection instanceof HttpURLConnection))
                throw new IOException("Not an HTTP(S) address: " + fromUri);

            connection = (HttpURLConnection) urlConnection;
            // Waits up to 15 seconds to connect and 30 seconds for each read before an IOException
            // ends the download.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String acceptHeader = workIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int responseCode = connection.getResponseCode();
            // Codes below 400 go on to be downloaded. An error code leaves any existing
            // destination file in place, since nothing has been written yet.
            if (responseCode >= 400) {
                broadcastError(workIntent, null,
                        "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }

            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes =
                    workIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Entries of the list must be in lower case, because only the response type is lowered
            // before contains.
            if ((contentType != null)
                    && (unacceptableTypes != null)
                    && unacceptableTypes.contains(
                            contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(workIntent, null, "Unacceptable content type " + contentType);
                return;
            }

            File folder = file.getParentFile();
            // The result of mkdirs is not checked; a folder that can't be made makes
            // FileOutputStream throw, which ends in ERROR.
            if (folder != null)
                folder.mkdirs();

            // This is minus one when the server sends no length, and it is passed on unchanged in
            // every PROGRESS broadcast.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                // cancelRequested is tested before each read, so a cancel takes effect within one
                // 16 KB chunk or one read timeout. A 1 MB body gives at least 64 PROGRESS
                // broadcasts, and more if reads return less than a full buffer.
                while (!cancelRequested
                        && ((count = in.read(buffer)) >= 0)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    broadcastManager.sendBroadcast(createBroadcast(BROADCAST_PROGRESS, workIntent)
                            .putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
                            .putExtra(EXTRA_TOTAL_BYTES, totalBytes));
                }
            }

            if (cancelRequested) {
                // The partial file is removed; the try-with-resources has already closed both
                // streams.
                file.delete();
                broadcast(BROADCAST_CANCELLED, workIntent);
                return;
            }

            broadcast(BROADCAST_DOWNLOADED, workIntent);
        } catch (IOException e) {
            // This also deletes a destination that existed before when EXTRA_OVERWRITE was set,
            // even if the failure came before writing began.
            broadcastError(workIntent, file, e.toString());
        } finally {
            // Runs on every return inside the try, including the early error returns.
            if (connection != null)
                connection.disconnect();
        }
    }
}
