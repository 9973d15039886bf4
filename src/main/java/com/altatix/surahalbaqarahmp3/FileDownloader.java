package com.altatix.surahalbaqarahmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the file at FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI, TO_PATH and AUTOPLAY as given.
 * An answer whose content type is listed in UNACCEPTABLE_MIME_TYPES ends in ERROR with an
 * ERROR_MESSAGE. The CANCEL action stops the download of its FROM_URI, queued or running.
 */
public class FileDownloader extends IntentService {

    /**
     * The uris whose downloads are to stop. Written on the main thread, read on the worker thread.
     */
    private final Set<String> cancelledUris =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String fromUri = intent.getStringExtra("com.altatix.surahalbaqarahmp3.extra.FROM_URI");
            // CANCEL is handled here, on the main thread, as soon as it is delivered. Queued to
            // onHandleIntent, it would only run after the download it is meant to stop.
            if (fromUri != null) {
                if ("com.altatix.surahalbaqarahmp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                    this.cancelledUris.add(fromUri);
                } else {
                    // A new request for the uri outlives an earlier cancel.
                    this.cancelledUris.remove(fromUri);
                }
            }
        }
        // CANCEL is still queued, so the service stops once the queue is done; it does nothing
        // there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null
                || "com.altatix.surahalbaqarahmp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra("com.altatix.surahalbaqarahmp3.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.altatix.surahalbaqarahmp3.extra.TO_PATH");
        final boolean autoplay = intent.getBooleanExtra("com.altatix.surahalbaqarahmp3.extra.AUTOPLAY", false);

        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            this.broadcast("com.altatix.surahalbaqarahmp3.FileDownloader.broadcast.ERROR", fromUri, toPath,
                    autoplay, null);
            return;
        }
        // Cancelled while it waited in the queue
        if (this.cancelledUris.remove(fromUri)) {
            this.broadcast("com.altatix.surahalbaqarahmp3.FileDownloader.broadcast.CANCELLED", fromUri, toPath,
                    autoplay, null);
            return;
        }

        this.broadcast("com.altatix.surahalbaqarahmp3.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath,
                autoplay, null);

        final File file = new File(toPath);
        boolean written = false;
        boolean cancelled = false;
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("com.altatix.surahalbaqarahmp3.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);

            final String contentType = connection.getContentType();
            if (connection.getResponseCode() / 100 != 2) {
                error = this.getString(R.string.download_failed, fromUri);
            } else if (isUnacceptable(contentType, intent.getStringArrayListExtra(
                    "com.altatix.surahalbaqarahmp3.extra.UNACCEPTABLE_MIME_TYPES"))) {
                error = this.getString(R.string.download_unacceptable_type, fromUri, contentType);
            } else {
                final File directory = file.getParentFile();
                if (directory != null) {
                    directory.mkdirs();
                }
                final InputStream in = connection.getInputStream();
                try {
                    final OutputStream out = new FileOutputStream(file);
                    written = true;
                    try {
                        final byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            if (this.cancelledUris.contains(fromUri)) {
                                cancelled = true;
                                break;
                            }
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
        } catch (IOException | ClassCastException ex) {
            // ClassCastException: the uri is not an http or https uri.
            error = this.getString(R.string.download_failed, fromUri);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A cancel that arrives after the last read is spent too.
        cancelled |= this.cancelledUris.remove(fromUri);

        if (error != null || cancelled) {
            // Only a file this download wrote is removed; a refused answer leaves the path alone.
            if (written) {
                file.delete();
            }
            this.broadcast(error != null ? "com.altatix.surahalbaqarahmp3.FileDownloader.broadcast.ERROR"
                    : "com.altatix.surahalbaqarahmp3.FileDownloader.broadcast.CANCELLED", fromUri, toPath,
                    autoplay, error);
        } else {
            this.broadcast("com.altatix.surahalbaqarahmp3.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath,
                    autoplay, null);
        }
    }

    /**
     * @param contentType    the answer's content type, parameters included, or null.
     * @param unacceptable   the refused types, or null.
     * @return true if the type without its parameters is one of the refused types.
     */
    private static boolean isUnacceptable(final String contentType,
                                          final ArrayList<String> unacceptable) {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        final int semicolon = contentType.indexOf(';');
        final String type = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType)
                .trim().toLowerCase(Locale.US);
        for (final String refused : unacceptable) {
            if (refused != null && type.equals(refused.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    private void broadcast(final String action, final String fromUri, final String toPath,
                           final boolean autoplay, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.altatix.surahalbaqarahmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.altatix.surahalbaqarahmp3.extra.TO_PATH", toPath);
        intent.putExtra("com.altatix.surahalbaqarahmp3.extra.AUTOPLAY", autoplay);
        if (errorMessage != null) {
            intent.putExtra("com.altatix.surahalbaqarahmp3.extra.ERROR_MESSAGE", errorMessage);
        }
        this.sendBroadcast(intent);
    }

}
