/*
 * Robolectric tests of Audio334336_PlaylistManager, which loads, saves and expands the current
 * playlist in response to intents. Each intent goes through a Host to one manager instance per
 * test. The tests read results from the action and STATUS or FILENAME extras of the broadcasts
 * that follow, from the playlist held through the static getter, and from the status in shared
 * preferences. setUp clears that playlist so each test starts with none. Cases cover a save/load
 * round trip, expansion from resource arrays, failed loads, missing inputs, cancelling and the
 * status helpers.
 */
package net.mivorio.dev734845.app812532;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "net.mivorio.dev734845.app812532.Audio334336.PlaylistManager.action.";
    private static final String BROADCAST = "net.mivorio.dev734845.app812532.Audio334336.PlaylistManager.broadcast.";
    private static final String EXTRA = "net.mivorio.dev734845.app812532.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    @Before
    public void setUp() {
        Audio334336_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent intent(String action) {
        return new Intent(app, Audio334336_PlaylistManager.class).setAction(ACTION + action);
    }

    /**
     * Clears earlier broadcasts, delivers the intent, waits for the named broadcast and returns
     * its STATUS extra, which is null when absent; some callers use it only to wait.
     */
    private String awaitStatus(String broadcast, Intent intent) throws Exception {
        shadowOf(app).clearBroadcastIntents();
        host.start(intent);
        return host.awaitBroadcast(BROADCAST + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Every call passes exactly two files, matching the two-entry titles, descriptions and types
     * arrays.
     */
    private static Playlist playlist(String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("mix", "Mix");
        builder.description = "Evening mix";
        builder.author = "Ann";
        builder.link = "https://example.com/mix";
        return builder.addSources(files, new String[] { "One", "Two" }, new String[] { "First", "Second" },
            new String[] { "audio/mpeg", "audio/ogg" }).build();
    }

    @Test
    public void saveThenLoadGivesBackThePlaylist() throws Exception {
        Audio334336_PlaylistManager.setCurrentPlaylist(playlist("https://example.com/1.mp3", "https://example.com/2.ogg"));
        awaitStatus("PLAYLIST_SAVED", intent("SAVE").putExtra(EXTRA + "FILENAME", "mix.dat"));
        // Dropping the in-memory playlist makes the load below rebuild it from mix.dat alone.
        Audio334336_PlaylistManager.setCurrentPlaylist(null);

        host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "mix.dat"));
        host.awaitBroadcast(BROADCAST + "PLAYLIST_LOADED");

        // After a successful load the stored status reads FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio334336_PlaylistManager.readStatus(app));
        Playlist loaded = Audio334336_PlaylistManager.getCurrentPlaylist();
        assertEquals("mix", loaded.id);
        assertEquals("Mix", loaded.title);
        assertEquals("Evening mix", loaded.description);
        assertEquals("Ann", loaded.author);
        assertEquals("https://example.com/mix", loaded.link);
        assertEquals(2, loaded.items.size());
        AudioItem second = loaded.items.get(1);
        assertEquals("https://example.com/2.ogg", second.url);
        assertEquals("Two", second.title);
        assertEquals("Second", second.description);
        assertEquals("audio/ogg", second.trackType);
    }

    @Test
    public void expandAddsTheArraysTracksAndSaves() throws Exception {
        // The base playlist has no tracks, so after expanding, the item count equals the arrays'
        // length and each index matches the same array entry.
        Audio334336_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("base", "Base").build());
        // Four parallel resource arrays supply files, titles, descriptions and types;
        // SAVE_AFTER_EXPANDING asks for a save to base.dat once expansion is done.
        host.start(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
            .putExtra(EXTRA + "FILENAME", "base.dat")
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // PLAYLIST_EXPANDED carries the playlist id, and the later PLAYLIST_SAVED carries the file
        // name.
        assertEquals("base", host.awaitBroadcast(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("base.dat", host.awaitBroadcast(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist expanded = Audio334336_PlaylistManager.getCurrentPlaylist();
        assertEquals("Base", expanded.title);
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        assertEquals(titles.length, expanded.items.size());
        assertEquals(titles[1], expanded.items.get(1).title);
        assertEquals(app.getResources().getStringArray(R.array.track_files)[1], expanded.items.get(1).url);
        assertTrue(app.getFileStreamPath("base.dat").exists());
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        Audio334336_PlaylistManager.setCurrentPlaylist(playlist("a", "b"));
        awaitStatus("PLAYLIST_SAVED", intent("SAVE").putExtra(EXTRA + "FILENAME", "old.dat"));
        // The file is then at least 20 ms old, which exceeds the 10 ms MAX_AGE_MILLISECS, so the
        // load must report STALE.
        Thread.sleep(20);
        assertEquals("STALE", awaitStatus("PLAYLIST_NOT_LOADED",
            intent("LOAD").putExtra(EXTRA + "FILENAME", "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        // A missing file comes back as PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty name is
        // broadcast as ERROR.
        assertEquals("NOT_FOUND", awaitStatus("PLAYLIST_NOT_LOADED", intent("LOAD").putExtra(EXTRA + "FILENAME", "none.dat")));
        assertEquals("ERROR_LOADING", awaitStatus("ERROR", intent("LOAD").putExtra(EXTRA + "FILENAME", "")));

        try (FileOutputStream out = app.openFileOutput("corrupt.dat", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Unreadable content is reported through PLAYLIST_NOT_LOADED, with the ERROR_LOADING
        // status also used for an empty name.
        assertEquals("ERROR_LOADING", awaitStatus("PLAYLIST_NOT_LOADED", intent("LOAD").putExtra(EXTRA + "FILENAME", "corrupt.dat")));
        // awaitStatus clears broadcasts on each call, so this check only covers the corrupt-file
        // load.
        assertNull(Host.broadcast(BROADCAST + "PLAYLIST_LOADED"));
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndAName() throws Exception {
        // EXPAND with no current playlist and no array ids fails as ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", awaitStatus("ERROR", intent("EXPAND")));
        // A save needs a current playlist and a non-empty name; lacking either is ERROR_SAVING and
        // writes nothing.
        assertEquals("ERROR_SAVING", awaitStatus("ERROR", intent("SAVE").putExtra(EXTRA + "FILENAME", "x.dat")));
        Audio334336_PlaylistManager.setCurrentPlaylist(playlist("a", "b"));
        assertEquals("ERROR_SAVING", awaitStatus("ERROR", intent("SAVE").putExtra(EXTRA + "FILENAME", "")));
        assertFalse(app.getFileStreamPath("x.dat").exists());
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() throws Exception {
        Audio334336_PlaylistManager.setCurrentPlaylist(playlist("a", "b"));
        awaitStatus("PLAYLIST_SAVED", intent("SAVE").putExtra(EXTRA + "FILENAME", "c.dat"));
        // The cancel stays in force for later intents to the same manager instance, which Host
        // reuses.
        host.start(intent("CANCEL"));

        assertEquals("CANCELLED_LOADING", awaitStatus("ERROR", intent("LOAD").putExtra(EXTRA + "FILENAME", "c.dat")));
        assertEquals("CANCELLED_EXPANDING", awaitStatus("ERROR", intent("EXPAND")));
    }

    @Test
    public void builderCancelledPartWayStaysRunning() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "P").addSources(
            new String[] { "a" }, new String[] { "A" }, new String[] { "" }, new String[] { "" });
        // A builder cancelled before build() still reports running after it.
        builder.cancel();
        builder.build();
        assertTrue(builder.isRunning());
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        for (PlaylistStatus status : new PlaylistStatus[] { PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING }) {
            // The status is stored in shared preferences as the enum name under "STATUS", and
            // readStatus maps it back.
            app.getSharedPreferences("net.mivorio.dev734845.app812532.Audio334336.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", status.name()).commit();
            assertEquals(status, Audio334336_PlaylistManager.readStatus(app));
            // Each helper is true for the statuses its name lists: EXPANDING alone for
            // isExpanding, all but SAVING for isLoadingOrExpanding, all but LOADING for
            // isSavingOrExpanding.
            assertEquals(status == PlaylistStatus.EXPANDING, Audio334336_PlaylistManager.isExpanding(app));
            assertEquals(status != PlaylistStatus.SAVING, Audio334336_PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(status != PlaylistStatus.LOADING, Audio334336_PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
