/*
 * Robolectric tests that run the Audio334336 activity end to end, with the Host rule standing in
 * for the system. The rule delivers each started intent to one instance of its service and serves
 * tracks from a local HTTP server. start builds the activity and pumps Host until the playlist
 * list has the expected count and the cache has broadcast LOADED. savePlaylist writes a playlist
 * file through the playlist manager service first, so the activity loads that file instead of
 * expanding the resource arrays. Tests then click or long-press rows and check the player, the
 * downloaded file, info dialogs and toasts. The last test measures AspectRatioImageView on its
 * own.
 */
package net.mivorio.dev734845.app812532;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio334336Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * As a rule, Host's after() stops its local server at the end of each test; start and
     * savePlaylist both rely on this one instance for service dispatch and for server URLs.
     */
    @Rule
    public final Host host = new Host();

    /** Starts the app and runs it until its playlist shows the given number of tracks. */
    private ActivityController<Audio334336> start(int tracks) throws Exception {
        // setup() runs the activity to resumed, but the playlist and cache arrive through services
        // that Host only runs while pumping, so the list can still be empty here.
        ActivityController<Audio334336> controller = Robolectric.buildActivity(Audio334336.class).setup();
        ListView list = controller.get().findViewById(R.id.track_list);
        // Requiring the cache's LOADED broadcast as well as the row count makes the wait cover
        // both services, not only the playlist.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == tracks
            && Host.broadcast("net.mivorio.dev734845.app812532.AudioCache.broadcast.LOADED") != null);
        return controller;
    }

    /** Saves a playlist of these tracks as the app's playlist file, for the start to load. */
    private void savePlaylist(String... paths) throws Exception {
        // Each path becomes a URL on Host's server, which url() starts on first use.
        String[] urls = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = host.url(paths[i]);
        }
        // The titles, descriptions and types arrays are fixed at three entries and given alongside
        // the paths; longPressShowsTheTrackInfo expects "Tagged"/"one" at row 0 and "Plain"/"two"
        // at row 1.
        Audio334336_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("local", "Local")
            .addSources(urls, new String[] { "Tagged", "Plain", "Gone" }, new String[] { "one", "two", "three" },
                new String[] { "audio/mpeg", "audio/mpeg", "audio/mpeg" }).build());
        // Saving under Audio334336.PLAYLIST_FILE puts the playlist in the file the activity's
        // start reads.
        host.start(new Intent(app, Audio334336_PlaylistManager.class)
            .setAction("net.mivorio.dev734845.app812532.Audio334336.PlaylistManager.action.SAVE")
            .putExtra("net.mivorio.dev734845.app812532.PlaylistManager.extra.FILENAME", Audio334336.PLAYLIST_FILE));
        host.awaitBroadcast("net.mivorio.dev734845.app812532.Audio334336.PlaylistManager.broadcast.PLAYLIST_SAVED");
        // Clearing the recorded broadcasts keeps this save's broadcasts from satisfying later
        // lookups, such as start's wait.
        shadowOf(app).clearBroadcastIntents();
    }

    @Test
    public void firstStartExpandsTheArraysAndTheNextLoadsTheSavedFile() throws Exception {
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        // No playlist file exists yet, so the test expects this start to show every title from the
        // resource arrays.
        Audio334336 activity = start(titles.length).get();
        assertEquals(app.getString(R.string.playlist_title), ((TextView) activity.findViewById(R.id.playlist_title)).getText().toString());
        ListView list = activity.findViewById(R.id.track_list);
        assertEquals(titles[2], list.getAdapter().getItem(2));
        // The second start only loads from file if the expanded playlist has been written, so the
        // test waits for the stored status to read SAVED.
        host.runUntil(() -> Audio334336_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);

        // Dropping the in-memory playlist forces the next start to read the file; clearing
        // broadcasts ties the PLAYLIST_LOADED check below to that start.
        Audio334336_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(app).clearBroadcastIntents();
        activity = start(titles.length).get();
        assertNotNull(Host.broadcast("net.mivorio.dev734845.app812532.Audio334336.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        assertEquals(titles[0], ((ListView) activity.findViewById(R.id.track_list)).getAdapter().getItem(0));
    }

    @Test
    public void tapDownloadsAndPlaysTheTrack() throws Exception {
        // Host serves /song.mp3 as audio/mpeg with the TRACK bytes.
        savePlaylist("/song.mp3");
        String path = new AudioCacheMap().getFilePath(host.url("/song.mp3"));
        // ShadowMediaPlayer only prepares data sources it has media info for; a 1000 ms duration
        // with no preparation delay lets the player reach STARTED once it gets the cached path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio334336 activity = start(1).get();

        ListView list = activity.findViewById(R.id.track_list);
        list.performItemClick(null, 0, 0);
        // Downloading and playing happen through services and the looper, so this pumps until the
        // player exists and its shadow is STARTED.
        host.runUntil(() -> activity.player != null && shadowOf(activity.player).getState() == ShadowMediaPlayer.State.STARTED);

        // The player is given the local cache file, not the track's URL.
        assertEquals(DataSource.toDataSource(path), shadowOf(activity.player).getDataSource());
        assertArrayEquals(Host.TRACK, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void longPressShowsTheTrackInfo() throws Exception {
        // /redirect answers 302 to /track.mp3, /plain.mp3 is served with no registered tags, and
        // /gone answers 404.
        savePlaylist("/redirect", "/plain.mp3", "/gone");
        String found = host.url("/track.mp3");
        // Tags are registered under the redirect target's URL, so they appear only if the lookup
        // follows the redirect; no album is registered.
        ShadowMediaMetadataRetriever.addMetadata(found, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
        ShadowMediaMetadataRetriever.addMetadata(found, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio334336 activity = start(3).get();
        ListView list = activity.findViewById(R.id.track_list);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog dialog = awaitInfoDialog();
        // lastUrl holds the URL that answered, after the redirect.
        assertEquals(found, activity.lastUrl);
        assertEquals("Tagged", text(dialog, R.id.track_title));
        assertEquals("Ann Artist", text(dialog, R.id.track_artist));
        assertEquals("1999", text(dialog, R.id.track_year));
        assertEquals(View.GONE, dialog.findViewById(R.id.track_album).getVisibility());
        // The description comes from the playlist entry, not from the file's tags.
        assertEquals("one", text(dialog, R.id.track_description));

        dialog.dismiss();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        dialog = awaitInfoDialog();
        assertEquals("Plain", text(dialog, R.id.track_title));
        assertEquals("two", text(dialog, R.id.track_description));
        assertEquals(View.GONE, dialog.findViewById(R.id.track_artist).getVisibility());

        dialog.dismiss();
        // The 404 from /gone makes the lookup fail, so the expected result is a toast rather than
        // a dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        String error = app.getString(R.string.unable_to_get_track_info);
        host.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    private AlertDialog awaitInfoDialog() throws Exception {
        // A ProgressDialog is shown while the lookup runs; the wait lasts until the latest dialog
        // is something else and is showing.
        host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Checking visibility first makes a hidden field fail the test instead of yielding its
        // leftover text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /**
     * In every case the result keeps the drawable's 2:1 ratio; the flags and the ratio attributes
     * only choose which side comes from the spec and what caps it.
     */
    @Test
    public void artworkTakesItsDrawablesRatio() {
        // a 200x100 drawable: both flags fit 300x300 as 300x150
        assertArrayEquals(new int[] { 300, 150 }, measure("3", null, null, 300, 300));
        // width flag: 400 wide gives 200 high
        assertArrayEquals(new int[] { 400, 200 }, measure("1", null, null, 400, 900));
        // height flag: 50 high gives 100 wide
        assertArrayEquals(new int[] { 100, 50 }, measure("2", null, null, 900, 50));
        // the ancestor's 1000 px width times 0.5 limits 800 to 500
        assertArrayEquals(new int[] { 500, 250 }, measure("3", "0.5", "@id/main", 800, 800));
        // in a window with no ancestor of that id, the spec size stays
        assertArrayEquals(new int[] { 800, 400 }, measure("3", "0.5", "@id/track_list", 800, 800));
    }

    /**
     * widthRatio and parentViewId are added only together, so the cases without a ratio set
     * neither.
     */
    private int[] measure(String flags, String widthRatio, String parentId, int width, int height) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentViewId, parentId);
        }
        AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        // The intrinsic 200x100 size is the ratio the view is expected to copy.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(R.id.main);
        ancestor.addView(view);
        // The ancestor, with the id the ratio cases refer to, gets 1000x1000 layout params; that
        // is the 1000 px width multiplied by the ratio.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(ancestor, new FrameLayout.LayoutParams(1000, 1000));
        // Both specs are EXACTLY, yet the assertions expect the view to report the drawable's
        // ratio rather than the spec sizes.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }
}
