package com.altatix.surahalbaqarahmp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page, 7.html, of a live stream. The task is
 * executed with the stream's uri; the page is read from the same scheme,
 * host and port.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * Receives the stream's status on the main thread once the task is done.
     */
    interface Listener {
        /**
         * @param info The status, or ShoutcastInfo.empty() when the status
         *             page could not be read.
         */
        void onShoutcastInfo(ShoutcastInfo info);
    }

    /** How long to wait for the server to connect and to answer, in milliseconds. */
    private static final int TIMEOUT = 15000;

    /** Receives the status. */
    private final Listener listener;

    /**
     * @param listener Receives the status.
     */
    ShoutcastInfoTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(final String... uris) {
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(uris[0]);
            final URL page = new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // A SHOUTcast server answers other user agents with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    body.write(buffer, 0, count);
                }
            }
            return ShoutcastInfo.parse(body.toString("UTF-8"));
        } catch (IOException e) {
            // A malformed uri or an unreachable server gives the empty status.
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final ShoutcastInfo info) {
        listener.onShoutcastInfo(info);
    }
}
