package net.mivorio.dev734845.app812532;

/**
 * What the audio cache keeps for one track.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
	}

	String path = "";
	int size;
	CacheState status = CacheState.NONE;
	boolean downloaded;

	/**
	 * Always a new blank item: empty path, size 0, NONE, not downloaded.
	 */
	public static CacheItem getItem()
	{
		return new CacheItem();
	}
}
