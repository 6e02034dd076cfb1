/*
 * Lets cache code read and update per-URI items and derive file paths without depending on
 * AudioCacheMap, which implements it.
 */
package net.mivorio.dev734845.app812532;

import net.mivorio.dev734845.app812532.CacheItem.CacheState;

/**
 * The audio cache: an item per track URI, and where its file lives.
 */
public interface AudioCacheStore
{
	String getCacheDirPath();

	CacheItem getItem(String from_uri);

	void setListener(CacheListener listener);

	void setItemSize(String from_uri, int size);

	void setItemStatusWithSize(String from_uri, int size, CacheState cache_state);

	void setItemPath(String from_uri, String path);

	void setItemStatus(String from_uri, CacheState cache_state);

	void setItemDownloaded(String from_uri, boolean downloaded);

	boolean containsItem(String from_uri);

	/**
	 * In AudioCacheMap, containsItem is true for any URI ever set, while isCached also needs the
	 * downloaded flag.
	 */
	boolean isCached(String uri);

	CacheState getStatus(String from_uri);

	String getFilePath(String from_uri);

	String getTempPath(String from_uri);

	String getPartialPath(String from_uri);
}
