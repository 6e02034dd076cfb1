package net.mivorio.dev734845.app812532;

/**
 * What a track lookup found: the URL that answered, and the track's tags (null when it has none).
 */
final class TrackLookupResult {
    /**
     * Null when the track has no tags, so callers must check before reading.
     */
    final String url;
    final TrackInfo info;

    TrackLookupResult(String url, TrackInfo info) {
        this.url = url;
        this.info = info;
    }
}
