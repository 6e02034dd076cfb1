/*
 * Holds a playlist's fields and an unmodifiable copy of its tracks. PlaylistFile is the mutable
 * form kept on disk. Its load reads the layout write produces: a magic int, a timestamp, six
 * strings, a count, and four strings per track. load stops early once its state is CANCELLED.
 * PlaylistBuilder turns parallel arrays into a playlist and stops when cancel() has been called.
 */
package net.mivorio.dev734845.app812532;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its own fields and its tracks. PlaylistFile reads and writes it in the app's private
 * files; PlaylistBuilder makes it from string arrays.
 */
final class Playlist {
	final String id;
	final String title;
	final String description;
	final String artworkUrl;
	final String author;
	final String link;
	final List<AudioItem> items;

	private Playlist(final String id, final String title, final String description, final String artworkUrl,
		final String author, final String link, final List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.artworkUrl = artworkUrl;
		this.author = author;
		this.link = link;
		// A copy in an unmodifiable wrapper, so later changes to the source list, such as a
		// PlaylistFile's items, do not reach this playlist.
		this.items = Collections.unmodifiableList(new ArrayList<>(items));
	}

	Playlist(final PlaylistFile file, final Context context) {
		this(file.id, file.title, file.description, file.artworkUrl, file.author, file.link, file.items);
	}

	static final class PlaylistFile {
		enum PlaylistFileState { LOADING, SAVING, COMPLETE, FAILED, CANCELLED }

		/**
		 * load rejects with an IOException any file whose first int differs.
		 */
		private static final int MAGIC = 0x504c5354;

		/**
		 * volatile, so a CANCELLED written from another thread is seen by the load loop.
		 */
		volatile PlaylistFileState state;
		long lastModified;
		private String id = "", title = "", description = "", artworkUrl = "", author = "", link = "";
		private final List<AudioItem> items = new ArrayList<>();

		PlaylistFile() {}

		PlaylistFile(final Playlist playlist) {
			id = playlist.id;
			title = playlist.title;
			description = playlist.description;
			artworkUrl = playlist.artworkUrl;
			author = playlist.author;
			link = playlist.link;
			items.addAll(playlist.items);
		}

		boolean isInvalid() {
			return state == PlaylistFileState.CANCELLED;
		}

		/** Throws FileNotFoundException when there is no such file; stops early once cancelled. */
		void load(final Context context, final String filename) throws IOException {
			if (state != PlaylistFileState.CANCELLED) {
				state = PlaylistFileState.LOADING;
			}
			try (DataInputStream dis = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				if (dis.readInt() != MAGIC) {
					throw new IOException("not a playlist file: " + filename);
				}
				lastModified = dis.readLong();
				id = dis.readUTF();
				title = dis.readUTF();
				description = dis.readUTF();
				artworkUrl = dis.readUTF();
				author = dis.readUTF();
				link = dis.readUTF();
				// Cleared first, so a second load replaces the tracks rather than appending to
				// them.
				items.clear();
				for (int count = dis.readInt(); count > 0; count--) {
					// Checked before each track; a cancelled load returns with the header and only
					// some tracks read, state still CANCELLED and no exception.
					if (state == PlaylistFileState.CANCELLED) {
						return;
					}
					items.add(new AudioItem(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF()));
				}
			} catch (final IOException e) {
				state = PlaylistFileState.FAILED;
				throw e;
			}
			// Only LOADING becomes COMPLETE; a cancel that arrived during the header keeps
			// CANCELLED.
			if (state == PlaylistFileState.LOADING) {
				state = PlaylistFileState.COMPLETE;
			}
		}

		/** Writes what load reads, stamped with the current time. */
		void write(final DataOutputStream dos) throws IOException {
			// Set before writing, so lastModified changes even when the write later fails.
			lastModified = System.currentTimeMillis();
			dos.writeInt(MAGIC);
			dos.writeLong(lastModified);
			for (final String s : new String[] { id, title, description, artworkUrl, author, link }) {
				writeString(dos, s);
			}
			dos.writeInt(items.size());
			for (final AudioItem item : items) {
				writeString(dos, item.url);
				writeString(dos, item.title);
				writeString(dos, item.description);
				writeString(dos, item.trackType);
			}
		}

		private static void writeString(final DataOutputStream dos, final String s) throws IOException {
			// writeUTF rejects null, so null is written as empty and reads back as an empty string
			// rather than null.
			dos.writeUTF((s == null) ? "" : s);
		}
	}

	static final class PlaylistBuilder {
		enum BuilderState { PENDING, RUNNING, COMPLETE }

		private final String id;
		private final String title;
		String description;
		String artworkUrl;
		String author;
		String link;
		volatile BuilderState state = BuilderState.PENDING;
		private volatile boolean cancelled;
		private final List<String[]> sources = new ArrayList<>();

		PlaylistBuilder(final String id, final String title) {
			this.id = id;
			this.title = title;
		}

		/** Each file becomes one track; the other arrays give its title, description and type. */
		PlaylistBuilder addSources(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			for (int i = 0; i < files.length; i++) {
				// The other arrays are indexed by the files' index, so each needs at least
				// files.length entries or an ArrayIndexOutOfBoundsException is thrown; extra
				// entries are ignored.
				sources.add(new String[] { files[i], titles[i], descriptions[i], trackTypes[i] });
			}
			return this;
		}

		/** A build that cancel() stops part-way stays RUNNING, so the caller can tell it was cut short. */
		Playlist build() {
			state = BuilderState.RUNNING;
			final List<AudioItem> items = new ArrayList<>();
			for (final String[] source : sources) {
				// Checked once per source, so a cancelled builder returns null, while one with no
				// sources still returns a playlist.
				if (cancelled) {
					return null;
				}
				items.add(new AudioItem(source[0], source[1], source[2], source[3]));
			}
			state = BuilderState.COMPLETE;
			// description, artworkUrl, author and link are null unless the caller set them first.
			return new Playlist(id, title, description, artworkUrl, author, link, items);
		}

		void cancel() {
			cancelled = true;
		}

		boolean isRunning() {
			return state == BuilderState.RUNNING;
		}
	}
}
