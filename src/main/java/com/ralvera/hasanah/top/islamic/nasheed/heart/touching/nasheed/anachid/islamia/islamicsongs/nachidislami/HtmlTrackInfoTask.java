/*
 * doInBackground turns the stream URL into its status-page URL, fetches a bounded part of the page
 * and parses it, recording in failure which step went wrong. onPostExecute then tells the optional
 * MediaEventListener of the failure or the details, and always hands the result to the required
 * callbacks. Failures never throw to the caller: both kinds end in StreamMetadata.empty().
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;

/**
 * Fetches the SHOUTcast status page 7.html of a live stream's server and reads the listener counts,
 * the stream status, the bitrate and the song title from it. A page that can't be fetched or read
 * gives StreamMetadata.empty().
 */
public class HtmlTrackInfoTask extends TrackInfoTask<String> {

    /** Receives the result on the main thread, empty() included. */
    public interface HtmlTrackInfoCallbacks {
        void htmlTrackInfoReady(StreamMetadata info);
    }

    /**
     * Optional second receiver: the details on success, else the stream URL with PARSE_FAILED or
     * FETCH_FAILED.
     */
    public interface MediaEventListener {
        void onTrackInfoReceived(StreamMetadata info);

        void onMessage(String message, int code);
    }

    /**
     * Both are non-zero, as 0 in failure means success.
     */
    static final int PARSE_FAILED = -1;
    static final int FETCH_FAILED = -3;

    private static final int TIMEOUT_MS = 5000;
    /** Longer than any status page; more is not read. */
    private static final int MAX_PAGE_CHARS = 8192;
    /** SHOUTcast v1 sends the page only to browsers, and the audio to any other agent. */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final HtmlTrackInfoCallbacks callbacks;
    private MediaEventListener mediaEventListener;
    private String streamUrl;
    /**
     * 0 until a step fails; set in doInBackground and read in onPostExecute.
     */
    private int failure;

    public HtmlTrackInfoTask(HtmlTrackInfoCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setMediaEventListener(MediaEventListener mediaEventListener) {
        this.mediaEventListener = mediaEventListener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            // A malformed stream URL throws MalformedURLException, which is an IOException, so it
            // also counts as FETCH_FAILED. So do timeouts, HTTP error responses and an unknown
            // charset name.
            page = fetch(statusPageUrl(streamUrl));
        } catch (IOException e) {
            failure = FETCH_FAILED;
            return StreamMetadata.empty();
        }
        StreamMetadata info = parse(page);
        if (info == null) {
            failure = PARSE_FAILED;
            return StreamMetadata.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamMetadata info) {
        if (mediaEventListener != null) {
            if (failure != 0) {
                mediaEventListener.onMessage(streamUrl, failure);
            } else {
                mediaEventListener.onTrackInfoReceived(info);
            }
        }
        // Called on every outcome, after the listener, so the caller always gets exactly one
        // result.
        callbacks.htmlTrackInfoReady(info);
    }

    /** The stream URL with its path replaced by /7.html; scheme, host and port are kept. */
    static String statusPageUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    private static String fetch(String pageUrl) throws IOException {
        HttpURLConnection connection = HttpHelper.openConnection(pageUrl, "text/html",
                Collections.singletonMap("User-Agent", USER_AGENT), TIMEOUT_MS, TIMEOUT_MS);
        try {
            // ISO-8859-1 applies when the response names no charset.
            String charset = "ISO-8859-1";
            String contentType = connection.getContentType();
            int at = contentType != null ? contentType.toLowerCase(Locale.ROOT).indexOf("charset=") : -1;
            if (at != -1) {
                // Example: for "text/html; charset=UTF-8; x=y" this takes "UTF-8", the text up to
                // the next semicolon; 8 is the length of "charset=".
                charset = contentType.substring(at + 8).split(";")[0].trim();
            }
            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), charset);
            try {
                char[] buffer = new char[1024];
                int count;
                // The limit is checked before each read, so the page may exceed 8192 chars by less
                // than one 1024-char buffer.
                while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
     * from the page's text. Only the first six commas split, since titles may hold commas. Returns
     * null when the text has another form.
     */
    @SuppressWarnings("deprecation") // Html.fromHtml(String, int) needs API 24
    static StreamMetadata parse(String page) {
        // Example: "<html><body>12,1,40,100,30,128,Artist - Song, Live</body></html>" loses its
        // tags, and the limit of 7 keeps "Artist - Song, Live" whole as the last field.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Any non-numeric field among the first six, such as text left ahead of the
                // numbers, makes the page unreadable.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // fromHtml turns entities in the title, such as &amp;, back into characters.
        StreamMetadata info = new StreamMetadata(Html.fromHtml(fields[6]).toString().trim());
        info.currentListeners = numbers[0];
        info.status = numbers[1];
        info.peakListeners = numbers[2];
        info.maxListeners = numbers[3];
        info.uniqueListeners = numbers[4];
        info.bitrate = numbers[5];
        return info;
    }
}
