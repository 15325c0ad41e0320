/*
 * Wraps HttpURLConnection for the rest of the app. openConnection sets timeouts and headers,
 * follows redirects and turns error statuses into exceptions. Callers therefore only ever receive
 * a connection with a status below 400, or a last 3xx once the redirect limit is used up. A caller
 * may then test hasContentType and either read the stream itself or pass the connection to
 * download, which owns it from then on and always disconnects it. The class keeps no state; every
 * method works only on the connection it is given.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Opens HTTP connections and copies their bodies to files for FileDownloader, the live-stream
 * track info fetch and the feed expansion.
 */
public final class HttpHelper {

    /** Redirects followed by hand, for those HttpURLConnection leaves alone. */
    private static final int MAX_REDIRECTS = 5;

    /** Told about each chunk written by download. */
    public interface ProgressCallback {
        /** Called after each chunk with its size; returning true stops the download. */
        boolean onProgress(long progressBytes);

        /** Called after each chunk, before onProgress, with its size. */
        void addBytes(long bytes);
    }

    /**
     * Not instantiable; every member is static.
     */
    private HttpHelper() {
    }

    /**
     * Connects to url and returns the connection once the response headers are in. accept (the
     * Accept header) and headers may be null. Redirects are followed, also between http and https.
     * A status of 400 or more throws, with the status line as message: FileNotFoundException for
     * 404 and 410, IOException otherwise.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                                   int connectMs, int readMs) throws IOException {
        // Each pass of the loop opens a fresh connection, because one HttpURLConnection carries
        // only one request.
        URL location = new URL(url);
        // redirects counts the hops followed by hand. With MAX_REDIRECTS at 5, hops 0 to 4 are
        // followed, so a sixth 3xx is returned to the caller unchanged.
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) location.openConnection();
            connection.setConnectTimeout(connectMs);
            connection.setReadTimeout(readMs);
            connection.setInstanceFollowRedirects(true);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            // getResponseCode sends the request and waits for the status line. Both timeouts apply
            // here, and a timeout surfaces from this call as an IOException.
            int code = connection.getResponseCode();
            String target = connection.getHeaderField("Location");
            // HttpURLConnection follows redirects only within one protocol.
            if (code >= 300 && code < 400 && target != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                location = new URL(location, target);
                continue;
            }
            if (code >= 400) {
                // Header field 0 is the status line, such as "HTTP/1.1 404 Not Found", which
                // becomes the exception message.
                String status = connection.getHeaderField(0);
                // Disconnected before throwing, because the caller never gets this connection and
                // could not release it.
                connection.disconnect();
                if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
                    throw new FileNotFoundException(status);
                }
                throw new IOException(status);
            }
            return connection;
        }
    }

    /** Whether the media type of the response (before any ';') is one of types, ignoring case. */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        // Parameters are dropped before comparing: "text/xml; charset=utf-8" is matched as
        // "text/xml".
        String mediaType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        for (String type : types) {
            if (mediaType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to file. After each chunk it calls addBytes and then onProgress
     * with the chunk size; when onProgress returns true it stops and deletes the file. A file left
     * incomplete by an error is deleted too.
     */
    public static void download(HttpURLConnection connection, File file, ProgressCallback callback)
            throws IOException {
        try {
            // The nested finally blocks release the file, the stream and the connection in the
            // reverse order of opening, each one even when an inner step throws.
            InputStream in = connection.getInputStream();
            try {
                // complete stays false if a read, a write or a callback throws, so the inner
                // finally deletes the partial file.
                boolean complete = false;
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    boolean stopped = false;
                    // stopped is tested before the next read, so no further chunk is fetched after
                    // onProgress asks to stop.
                    while (!stopped && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        callback.addBytes(count);
                        // Both callbacks get the chunk size, not a running total. A 20000-byte
                        // body may arrive as 8192, 8192 and 3616 bytes, however read happens to
                        // split it.
                        stopped = callback.onProgress(count);
                    }
                    // A stopped download counts as incomplete, so its file is deleted just like
                    // one broken by an error.
                    complete = !stopped;
                } finally {
                    // The file is closed before it may be deleted, so no writer is still open on
                    // it.
                    out.close();
                    if (!complete) {
                        file.delete();
                    }
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
