package net.mivorio.dev734845.app812532;

final class TrackLookupHandler implements TrackLookup.TrackLookupListener {
    final Audio334336 activity;
    final AudioItem item;

    TrackLookupHandler(Audio334336 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLookupResult(String url, int result) {
        // Only a redirect or a found track records the URL on the activity; a failure leaves the
        // last URL as it was.
        if ((result == TrackLookup.RESULT_REDIRECTED) || (result == TrackLookup.RESULT_FOUND)) {
            activity.lastUrl = url;
        }
    }

    @Override
    public final void onLookupComplete(TrackLookupResult info) {
        Audio334336.showTrackInfo(activity, item, info);
    }
}
