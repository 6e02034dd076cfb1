/*
 * Shows the playlist and plays its tracks. onCreate registers one receiver before starting the
 * cache load and the playlist load, and the replies then drive the screen. A not-loaded reply sets
 * a base playlist and asks the manager to expand and save it. A loaded or expanded reply shows the
 * manager's current playlist, and a download reply with autoplay plays the file at TO_PATH. The
 * trackInfo fields hold a long-press lookup's text, which refreshTrackInfoView and
 * updateTrackInfoLayout copy into the single info view that dialog 2 wraps.
 */
package net.mivorio.dev734845.app812532;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: the playlist, which it loads or builds through the playlist manager; a tap
 * downloads a track through the audio cache and plays it, a long press shows the track's info.
 */
public class Audio334336 extends Activity {
    /**
     * Passed to both the LOAD and the EXPAND requests, so the playlist saved after expanding is
     * the one the next start loads.
     */
    static final String PLAYLIST_FILE = "net.mivorio.dev734845.app812532_playlist.dat";
    /**
     * Action and extra names are these prefixes plus a suffix. The filter in onCreate, the checks
     * in the receiver and the senders must all build the same strings, so changing a prefix
     * renames every action built on it.
     */
    private static final String MANAGER = "net.mivorio.dev734845.app812532.Audio334336.PlaylistManager.";
    private static final String MANAGER_EXTRA = "net.mivorio.dev734845.app812532.PlaylistManager.extra.";
    private static final String CACHE = "net.mivorio.dev734845.app812532.AudioCache.";
    private static final String EXTRA = "net.mivorio.dev734845.app812532.extra.";

    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    String lastUrl;
    /**
     * While false, updateTrackInfoLayout hides the artist, album and year rows even when their
     * text is set.
     */
    boolean showingTrackInfo;

    MediaPlayer player;
    /**
     * Set by showPlaylist; list positions index its items, since the adapter's titles are built
     * from them in the same order.
     */
    private Playlist playlist;
    private TextView playlistTitle;
    private ListView trackList;
    private View trackInfoView;

    /**
     * Registered without a handler, so onReceive runs on the main thread and may touch the views
     * directly.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandBasePlaylist();
            } else if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action) || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(Audio334336_PlaylistManager.getCurrentPlaylist());
            } else if ((CACHE + "broadcast.DOWNLOADED").equals(action) || (CACHE + "broadcast.ALREADY_IN_CACHE").equals(action)) {
                if (intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)) {
                    play(intent.getStringExtra(EXTRA + "TO_PATH"));
                }
            } else if ((CACHE + "broadcast.ERROR").equals(action)) {
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // A missing or empty message falls back to the download_error string.
                Toast.makeText(Audio334336.this, TextUtils.isEmpty(message) ? getString(R.string.download_error) : message,
                    Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        playlistTitle = findViewById(R.id.playlist_title);
        trackList = findViewById(R.id.track_list);
        // Inflated once with no parent; every refresh and the dialog built for id 2 use this same
        // view, so its text stays until replaced.
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);

        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks can only come once showPlaylist has set an adapter, so playlist is set by
                // then; the request carries AUTOPLAY so that the reply starts playback.
                startService(new Intent(Audio334336.this, AudioCacheService.class).setAction(CACHE + "action.DOWNLOAD")
                    .putExtra(EXTRA + "FROM_URI", playlist.items.get(position).url)
                    .putExtra(EXTRA + "AUTOPLAY", true));
            }
        });
        trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AudioItem item = playlist.items.get(position);
                // 3: lookup progress dialog
                showDialog(3);
                // The lookup runs on its own thread and its handler reports back through
                // showTrackInfo; returning true consumes the long press so no click follows it.
                new TrackLookup(item.url, new TrackLookupHandler(Audio334336.this, item)).start();
                return true;
            }
        });

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
            MANAGER + "broadcast.PLAYLIST_EXPANDED", CACHE + "broadcast.DOWNLOADED",
            CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR" }) {
            filter.addAction(action);
        }
        // The services add CATEGORY_DEFAULT to their broadcasts, and an intent matches only if all
        // its categories are in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only senders holding this permission can deliver to the receiver.
        registerReceiver(receiver, filter, "net.mivorio.dev734845.app812532.permission.BROADCAST", null);

        // The receiver is registered above before these requests, so a reply that comes quickly is
        // not lost.
        startService(new Intent(this, AudioCacheService.class).setAction(CACHE + "action.LOAD_CACHE"));
        startService(new Intent(this, Audio334336_PlaylistManager.class).setAction(MANAGER + "action.LOAD")
            .putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /** No saved playlist: the base playlist from the strings, expanded with the track arrays and saved. */
    private void expandBasePlaylist() {
        // The builder gets no sources, so this playlist has only the id and title and no tracks.
        // It becomes current before EXPAND is requested, and the EXPANDED reply shows whatever the
        // manager then holds as current.
        Audio334336_PlaylistManager.setCurrentPlaylist(
            new Playlist.PlaylistBuilder(getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
        startService(new Intent(this, Audio334336_PlaylistManager.class).setAction(MANAGER + "action.EXPAND")
            .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.track_files)
            .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.track_titles)
            .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
            .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
            .putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE)
            .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist playlist) {
        this.playlist = playlist;
        playlistTitle.setText(playlist.title);
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // post queues the fade-in on the UI thread after the current pass, once the new adapter is
        // in place.
        trackList.post(new ViewAnimationTask(trackList, AnimationUtils.loadAnimation(this, android.R.anim.fade_in)));
    }

    private void play(String path) {
        if (player == null) {
            player = new MediaPlayer();
        }
        try {
            // reset returns the player to the idle state from any state, which setDataSource
            // requires, so a new tap replaces a track that is still playing.
            player.reset();
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Called on the lookup's thread; the dialogs are changed on the UI thread. */
    static void showTrackInfo(final Audio334336 activity, final AudioItem item, final TrackLookupResult result) {
        // A null result means the lookup failed, and a result with null info means the track has
        // no artist, album or year. Each case goes through runOnUiThread because views and dialogs
        // may only change on the UI thread.
        if (result == null) {
            activity.runOnUiThread(new TrackErrorRunnable(activity));
        } else if (result.info == null) {
            activity.runOnUiThread(new TrackReadyRunnable(activity, item));
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TrackInfoHandler(activity, item).onTrackInfoLoaded(result.info);
                }
            });
        }
    }

    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    void refreshTrackInfoView() {
        setTrackInfoText(R.id.track_title, trackInfoTitle);
        setTrackInfoText(R.id.track_artist, trackInfoArtist);
        setTrackInfoText(R.id.track_album, trackInfoAlbum);
        setTrackInfoText(R.id.track_year, trackInfoYear);
        setTrackInfoText(R.id.track_shoutcast, trackInfoShoutcast);
        setTrackInfoText(R.id.track_description, trackInfoDescription);
    }

    private void setTrackInfoText(int id, String text) {
        ((TextView) trackInfoView.findViewById(id)).setText(text);
    }

    /** The artist, album and year rows show only while track info is shown, and only those it has. */
    void updateTrackInfoLayout() {
        showTrackInfoRow(R.id.track_artist, trackInfoArtist);
        showTrackInfoRow(R.id.track_album, trackInfoAlbum);
        showTrackInfoRow(R.id.track_year, trackInfoYear);
    }

    private void showTrackInfoRow(int id, String value) {
        trackInfoView.findViewById(id).setVisibility((showingTrackInfo && !TextUtils.isEmpty(value)) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates each id's dialog once through this method and then reuses it: id 3 is
        // the lookup progress dialog and id 2 the info dialog around trackInfoView.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.looking_up_track));
            return dialog;
        } else if (id == 2) {
            return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }
}
