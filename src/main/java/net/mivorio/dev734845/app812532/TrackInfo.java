package net.mivorio.dev734845.app812532;

/**
 * The tags read from a track.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /**
     * Any field may be null; readInfo only rules out all three being null.
     */
    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
