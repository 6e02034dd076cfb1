/*
 * Resolves a track URL by hand so that each redirect can be reported, then reads the final track's
 * tags. run reports each Location as RESULT_REDIRECTED. On a 2xx it reports RESULT_FOUND, then
 * onLookupComplete with the tags. Any other outcome ends in RESULT_FAILED and a null completion.
 * Callbacks run on the lookup thread, not the caller's.
 */
package net.mivorio.dev734845.app812532;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Follows a track's URL over HTTP on its own thread, one redirect at a time, then reads the tags of
 * the track it reaches.
 */
final class TrackLookup implements Runnable {
    static final int RESULT_FOUND = -1;
    static final int RESULT_FAILED = -2;
    static final int RESULT_REDIRECTED = -3;
    static final int MAX_HOPS = 5;

    interface TrackLookupListener {
        void onLookupResult(String url, int result);

        void onLookupComplete(TrackLookupResult info);
    }

    private final String url;
    private final TrackLookupListener listener;

    TrackLookup(String url, TrackLookupListener listener) {
        this.url = url;
        this.listener = listener;
    }

    void start() {
        new Thread(this, "TrackLookup").start();
    }

    @Override
    public void run() {
        String current = url;
        try {
            // hop runs from 0 to MAX_HOPS, six requests: a track is found after at most five
            // redirects, and a sixth redirect ends the loop as a failure.
            for (int hop = 0; hop <= MAX_HOPS; hop++) {
                HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
                // Redirects are not followed automatically, so each one passes through the branch
                // below.
                conn.setInstanceFollowRedirects(false);
                int code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if ((code / 100 == 3) && (location != null)) {
                    current = new URL(new URL(current), location).toString();
                    listener.onLookupResult(current, RESULT_REDIRECTED);
                } else if (code / 100 == 2) {
                    listener.onLookupResult(current, RESULT_FOUND);
                    // If readInfo throws, the catch below runs, so the listener gets RESULT_FAILED
                    // and a null completion after RESULT_FOUND.
                    listener.onLookupComplete(new TrackLookupResult(current, readInfo(current)));
                    return;
                } else {
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        listener.onLookupResult(current, RESULT_FAILED);
        listener.onLookupComplete(null);
    }

    /** The track's artist, album and year, or null when it has none of them. */
    private static TrackInfo readInfo(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // One tag is enough for a TrackInfo; the missing ones stay null in it.
            if ((artist == null) && (album == null) && (year == null)) {
                return null;
            }
            return new TrackInfo(artist, album, year);
        } finally {
            retriever.release();
        }
    }
}
