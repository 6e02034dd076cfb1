/*
 * Keeps one CacheItem per track URI and derives each track's file paths from the URI alone.
 * Writers go through obtain, which adds an item on first use, while getItem and getStatus answer
 * unknown URIs with a fresh default that is not stored. Of the setters, only setItemStatus
 * notifies the listener. writeToParcel and CREATOR define the byte layout that the saver writes
 * and the loader reads.
 */
package net.mivorio.dev734845.app812532;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mivorio.dev734845.app812532.CacheItem.CacheState;

/**
 * The cache's items by track URI, with each track's file in the app's own folder on external
 * storage. Parcelable, so that the saver and the loader can take it in an intent.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
	public static final AudioCacheMap DEFAULT = new AudioCacheMap();

	/**
	 * A null URI throws NullPointerException, as ConcurrentHashMap rejects null keys.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	/**
	 * Not written to the parcel, so a map rebuilt by CREATOR starts with no listener.
	 */
	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	private CacheItem obtain(String from_uri)
	{
		CacheItem item = items.get(from_uri);
		if (item == null)
		{
			item = CacheItem.getItem();
			items.put(from_uri, item);
		}
		return item;
	}

	@Override
	public String getCacheDirPath()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/net.mivorio.dev734845.app812532/cache/audio").getPath();
	}

	@Override
	public CacheItem getItem(String from_uri)
	{
		CacheItem item = items.get(from_uri);
		// The default is not stored, so reading never adds an entry, and a change made to it is
		// lost.
		return (item != null) ? item : CacheItem.getItem();
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setItemSize(String from_uri, int size)
	{
		obtain(from_uri).size = size;
	}

	@Override
	public void setItemStatusWithSize(String from_uri, int size, CacheState cache_state)
	{
		setItemSize(from_uri, size);
		setItemStatus(from_uri, cache_state);
	}

	@Override
	public void setItemPath(String from_uri, String path)
	{
		obtain(from_uri).path = path;
	}

	@Override
	public void setItemStatus(String from_uri, CacheState cache_state)
	{
		CacheItem item = obtain(from_uri);
		// Only a real change notifies: setting QUEUED twice calls onStatusChanged once.
		if (item.status != cache_state)
		{
			item.status = cache_state;
			if (listener != null)
				listener.onStatusChanged(from_uri, cache_state);
		}
	}

	@Override
	public void setItemDownloaded(String from_uri, boolean downloaded)
	{
		obtain(from_uri).downloaded = downloaded;
	}

	@Override
	public boolean containsItem(String from_uri)
	{
		// True as soon as any setter has touched the URI; isCached also needs the downloaded flag.
		return items.containsKey(from_uri);
	}

	@Override
	public boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);
		return (item != null) && item.downloaded;
	}

	@Override
	public CacheState getStatus(String from_uri)
	{
		return getItem(from_uri).status;
	}

	/** One file name per URI, from its name-based UUID. */
	@Override
	public String getFilePath(String from_uri)
	{
		return new File(getCacheDirPath(), UUID.nameUUIDFromBytes(from_uri.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
	}

	@Override
	public String getTempPath(String from_uri)
	{
		// The temp and partial paths add a suffix to the file path, so all three files of a URI
		// share one base name.
		return getFilePath(from_uri) + ".tmp";
	}

	@Override
	public String getPartialPath(String from_uri)
	{
		return getFilePath(from_uri) + ".part";
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The count comes first, then per entry the key, path, size, status name and downloaded as
		// 0 or 1. CREATOR reads in the same order, so the two must change together.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			dest.writeInt(item.size);
			// Stored by name, so valueOf on load needs the same constant names; renaming one makes
			// older files fail to load.
			dest.writeString(item.status.name());
			dest.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			AudioCacheMap map = new AudioCacheMap();
			for (int count = source.readInt(); count > 0; count--)
			{
				// Read through obtain, so a key repeated in the data keeps only its last values.
				CacheItem item = map.obtain(source.readString());
				item.path = source.readString();
				item.size = source.readInt();
				item.status = CacheState.valueOf(source.readString());
				item.downloaded = (source.readInt() != 0);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
