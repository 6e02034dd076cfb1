/*
 * Callback for the artist, album and year read from a track.
 */
package net.mivorio.dev734845.app812532;

interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}
