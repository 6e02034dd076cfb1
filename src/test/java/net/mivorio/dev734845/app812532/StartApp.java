package net.mivorio.dev734845.app812532;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints the playlist it shows. Not a test:
 * run it with mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Audio334336 activity = Robolectric.buildActivity(Audio334336.class).setup().get();
        ListView list = activity.findViewById(R.id.track_list);
        // A bare Host without the rule starts no server and only drains service starts. It waits
        // for the adapter, not for the cache load.
        new Host().runUntil(() -> list.getAdapter() != null);

        System.out.println("Playlist: " + ((TextView) activity.findViewById(R.id.playlist_title)).getText());
        ListAdapter tracks = list.getAdapter();
        for (int i = 0; i < tracks.getCount(); i++) {
            // Rows are printed numbered from 1.
            System.out.println("  " + (i + 1) + ". " + tracks.getItem(i));
        }
    }
}
