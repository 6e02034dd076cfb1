/*
 * Fills the activity's track-info fields when a lookup delivers its info, then shows dialog 2. The
 * title and description always come from the audio item. Artist, album and year come from the
 * info, or are blank when it is null, and the shoutcast field is always blank.
 */
package net.mivorio.dev734845.app812532;

final class TrackInfoHandler implements TrackInfoListener {
    final Audio334336 activity;
    final AudioItem item;

    TrackInfoHandler(Audio334336 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // 3: lookup progress dialog, 2: track info dialog
        activity.removeDialog(3);

        activity.clearTrackInfo();

        activity.trackInfoTitle = item.title;

        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Every field is set before the view refresh and layout update, so dialog 2 opens with the
        // new values.
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoLayout();

        activity.showDialog(2);
    }
}
