/*
 * Holds one track's URL, title, description and type, fixed at construction; PlaylistFile writes
 * them in this order.
 */
package net.mivorio.dev734845.app812532;

/**
 * One track of a playlist.
 */
final class AudioItem {
	final String url;
	final String title;
	final String description;
	final String trackType;

	AudioItem(final String url, final String title, final String description, final String trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
