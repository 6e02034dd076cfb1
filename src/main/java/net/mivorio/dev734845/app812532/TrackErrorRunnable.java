/*
 * Closes dialog 3 on the given activity, then shows a long toast with the unable_to_get_track_info
 * message.
 */
package net.mivorio.dev734845.app812532;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
    final Audio334336 activity;

    TrackErrorRunnable(Audio334336 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // 3: lookup progress dialog
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
