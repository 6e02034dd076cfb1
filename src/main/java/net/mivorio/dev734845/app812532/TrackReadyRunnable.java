/*
 * Shows track info with no lookup result. It closes dialog 3, keeps only the item's title and
 * description, and blanks artist, album, year and shoutcast. It then refreshes the view, marks the
 * info as showing, updates the layout and opens dialog 2.
 */
package net.mivorio.dev734845.app812532;

final class TrackReadyRunnable implements Runnable {
    final Audio334336 activity;
    final AudioItem item;

    TrackReadyRunnable(Audio334336 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: lookup progress dialog, 2: track info dialog
        activity.removeDialog(3);

        activity.clearTrackInfo();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoLayout();

        activity.showDialog(2);
    }
}
