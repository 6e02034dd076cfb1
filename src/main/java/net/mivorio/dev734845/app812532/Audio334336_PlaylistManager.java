/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome by broadcast. updateStatus records every status both in a volatile field
 * and in private SharedPreferences, so other components can poll it through readStatus and the isX
 * helpers. A loaded or expanded playlist is kept in a static field for the rest of the process,
 * and EXPAND works on whatever a prior load or expand put there. CANCEL is caught in
 * onStartCommand on the main thread, where it sets a flag and cancels the active file or builder.
 * onHandleIntent then checks that flag and the builder after each stage.
 */
package net.mivorio.dev734845.app812532;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio334336_PlaylistManager extends IntentService
{
	/*****************
	 * Class Membership
	 *****************/

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because these are written on the worker thread and read in onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Only CANCEL sets this, and nothing here clears it, so later LOAD and EXPAND intents handled
	 * by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; otherwise the stored enum name is turned
	 * back into the constant with valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		final SharedPreferences prefs =
			context.getSharedPreferences("net.mivorio.dev734845.app812532.Audio334336.PlaylistManager", MODE_PRIVATE);

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		if ((prefs != null) && (prefs.contains("STATUS"))) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus st = readStatus(context);

		return ((st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus st = readStatus(context);

		return ((st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING));
	}

	/**
	 * The field is set first so broadcasts sent afterward carry the new status. commit writes
	 * synchronously, so pollers see the value once this returns.
	 */
	private void updateStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs =
			getSharedPreferences("net.mivorio.dev734845.app812532.Audio334336.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers can tell which stage failed from the status name. The filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("net.mivorio.dev734845.app812532.Audio334336.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev734845.app812532.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("net.mivorio.dev734845.app812532.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("net.mivorio.dev734845.app812532.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.sendBroadcast(broadcastIntent);
	}

	/**
	 * Example with maxAge one day: a file saved 2 hours ago is FRESH and returned. One saved 25
	 * hours ago, or with a future timestamp (negative age), is STALE and yields null. A maxAge of
	 * 0 or less skips the age check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// The time is taken before loading, so time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A file marked FAILED or invalid yields no playlist and counts as a loading error.
				if (!playlistFile.isInvalid() && (playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED)) {
					long age = now - playlistFile.lastModified;
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = new Playlist(playlistFile, this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist or an empty filename skips the write and goes straight to ERROR_SAVING with
	 * an error broadcast. Otherwise the playlist is snapshotted into a new PlaylistFile, and its
	 * state moves from SAVING to COMPLETE, or to FAILED on a write error.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {
			updateStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;

				DataOutputStream dos = null;
				try {
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					this.playlistFile.write(dos);
					this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.COMPLETE;
				} catch (IOException e) {
					this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
					// Rethrown so the outer catch reaches the shared ERROR_SAVING tail after the
					// stream is closed.
					throw e;
				} finally {
					if (dos != null) {
						// The nested try makes close run even if flush throws; an IOException from
						// either also ends in ERROR_SAVING.
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}

				updateStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();

				broadcastIntent.setAction("net.mivorio.dev734845.app812532.Audio334336.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("net.mivorio.dev734845.app812532.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(broadcastIntent);

				// Returning here keeps a successful save from reaching the error tail below.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/*************************************
	 * IntentService implementation
	 *************************************/

	public Audio334336_PlaylistManager() {
		super("Audio334336_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("net.mivorio.dev734845.app812532.Audio334336.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("net.mivorio.dev734845.app812532.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAge = intent.getLongExtra("net.mivorio.dev734845.app812532.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if ((filename == null) || ("".equals(filename))) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAge);

				// The cancel check comes before the result check, so a cancel that arrives during
				// loading discards even a fresh playlist.
				if (cancelled || ((playlistFile != null) && (playlistFile.isInvalid()))
					|| ((playlistExpander != null) && (playlistExpander.isRunning()))) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					final Intent broadcastIntent = new Intent();

					broadcastIntent.setAction("net.mivorio.dev734845.app812532.Audio334336.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before broadcasting, so receivers calling
					// getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("net.mivorio.dev734845.app812532.PlaylistManager.extra.FILENAME", filename);

					this.sendBroadcast(broadcastIntent);
				} else {
					final Intent broadcastIntent = new Intent();

					broadcastIntent.setAction("net.mivorio.dev734845.app812532.Audio334336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcastIntent.putExtra("net.mivorio.dev734845.app812532.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("net.mivorio.dev734845.app812532.PlaylistManager.extra.FILENAME", filename);

					this.sendBroadcast(broadcastIntent);
				}
			} else if ("net.mivorio.dev734845.app812532.Audio334336.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				Playlist currentPlaylist = Audio334336_PlaylistManager.getCurrentPlaylist();
				// EXPAND needs a playlist already in the static field from an earlier LOAD or
				// EXPAND.
				if (currentPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistID = currentPlaylist.id;

				int filesId = intent.getIntExtra("net.mivorio.dev734845.app812532.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("net.mivorio.dev734845.app812532.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionId = intent.getIntExtra("net.mivorio.dev734845.app812532.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("net.mivorio.dev734845.app812532.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String expandedPlaylistFile = intent.getStringExtra("net.mivorio.dev734845.app812532.PlaylistManager.extra.FILENAME");
				// An empty filename disables the save. A missing filename does not, because
				// "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ((!("".equals(expandedPlaylistFile))) && (intent.getBooleanExtra("net.mivorio.dev734845.app812532.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

				Playlist playlist = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistID);
					return;
				} else if (currentPlaylist != null) {
					Resources res = this.getResources();
					if (res != null) {
						// The builder copies the current playlist's metadata, then adds the four
						// string arrays named by the resource-id extras.
						playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
						if (playlistExpander != null) {
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.artworkUrl = currentPlaylist.artworkUrl;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.link = currentPlaylist.link;
							playlist = playlistExpander.addSources(res.getStringArray(filesId), res.getStringArray(titlesId), res.getStringArray(descriptionId), res.getStringArray(trackTypesId)).build();
						}
					}
				}
				// A builder still reporting running is treated as a cancelled expand rather than a
				// result.
				if ((playlistExpander != null) && (playlistExpander.isRunning())) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistID);
					return;
				} else if (playlist != null) {
					updateStatus(PlaylistStatus.EXPANDED);

					final Intent broadcastIntent = new Intent();

					broadcastIntent.setAction("net.mivorio.dev734845.app812532.Audio334336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the shared one before the broadcast.
					Audio334336_PlaylistManager.setCurrentPlaylist(playlist);
					broadcastIntent.putExtra("net.mivorio.dev734845.app812532.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					this.sendBroadcast(broadcastIntent);

					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, expandedPlaylistFile);
					}

					return;
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistID);
				}

				return;
			} else if ("net.mivorio.dev734845.app812532.Audio334336.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again when its input is valid; with invalid input the
				// status goes straight to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);

				final Playlist playlist = Audio334336_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra("net.mivorio.dev734845.app812532.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);

				return;
			} else if ("net.mivorio.dev734845.app812532.Audio334336.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. Calling super still queues the CANCEL intent, which onHandleIntent then
	 * ignores.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("net.mivorio.dev734845.app812532.Audio334336.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels any builder that is still
				// pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// a save in progress is not interrupted
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
			&& ((playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING)
				|| (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING))) {
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		// Only a builder that is pending or running is cancelled; a finished builder is left
		// alone.
		if ((playlistExpander != null) && ((playlistExpander.state == Playlist.PlaylistBuilder.BuilderState.PENDING)
			|| (playlistExpander.state == Playlist.PlaylistBuilder.BuilderState.RUNNING))) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
}
