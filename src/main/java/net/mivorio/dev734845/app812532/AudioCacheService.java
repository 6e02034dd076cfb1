/*
 * Runs an Android service that owns the audio cache store, forwards every AudioCacheStore call to
 * an inner `cache` object, and coordinates the background services that download files, delete
 * them, and save or load the store itself. Requests arrive as intents in onStartCommand, or as
 * direct calls through the binder. They lead to download, delete, startSave or startLoad, which
 * start FileDownloader, AudioCacheSaver or AudioCacheLoader. Those services report back by
 * broadcast to three receivers, registered in onCreate and unregistered in onDestroy. The
 * receivers update `cache` and send AudioCache.* broadcasts of their own. The saving/loading flags
 * and file names are shared between calls: a load asked for during a save is held in
 * queuedLoadFileName and started when that save ends.
 */
package net.mivorio.dev734845.app812532;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

import net.mivorio.dev734845.app812532.CacheItem.CacheState;

/**
 * Answers from the current `cache`, or from neutral defaults once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
	/**
	 * Each receiver is null until onCreate registers it and again after onDestroy unregisters it;
	 * the null checks in onCreate stop a second registration.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Backing store that every interface method forwards to. A finished load replaces it with the
	 * loaded map, and onDestroy sets it to null.
	 */
	AudioCacheStore cache;
	/**
	 * Name of the last file whose load completed; onDestroy saves the cache back to it, and while
	 * it is still "" that save returns without starting.
	 */
	String loadedFileName = "";
	/**
	 * A load that was asked for while a save was running; the saver receiver starts it when the
	 * save is saved, cancelled or fails. "" means nothing is queued.
	 */
	String queuedLoadFileName = "";
	/**
	 * The file of the load or save in flight. Receivers ignore broadcasts for any other file name,
	 * and startLoad/startSave will not restart the same name.
	 */
	private String loadingFileName;
	private boolean loading;
	private String savingFileName;
	private boolean saving;
	
	@Override
	public String getCacheDirPath()
	{
		// Each accessor below takes this form: forward to cache if one exists, else return "",
		// false, NONE or CacheItem.getItem() rather than null.
		if (cache != null)
			return cache.getCacheDirPath();
		return "";
	}

	@Override
	public CacheItem getItem(String from_uri)
	{
		if (cache != null)
			return cache.getItem(from_uri);
		return CacheItem.getItem();
	}

	@Override
	public void setListener(CacheListener listener)
	{
		// The outer listener, which may be null; the listener installed on cache forwards each
		// status change here after broadcasting it.
		this.listener = listener;
	}

	private CacheListener listener;
	
	@Override
	public void setItemSize(String from_uri, int size)
	{
		if (cache != null)
			cache.setItemSize(from_uri, size);
	}

	@Override
	public void setItemStatusWithSize(String from_uri, int size, CacheState cache_state)
	{
		if (cache != null)
			cache.setItemStatusWithSize(from_uri, size, cache_state);
	}
	
	@Override
	public void setItemPath(String from_uri, String path)
	{
		if (cache != null)
			cache.setItemPath(from_uri, path);
	}

	@Override
	public void setItemStatus(String from_uri, CacheState cache_state)
	{
		if (cache != null)
			cache.setItemStatus(from_uri, cache_state);
	}

	@Override
	public void setItemDownloaded(String from_uri, boolean downloaded)
	{
		if (cache != null)
			cache.setItemDownloaded(from_uri, downloaded);
	}

	/**
	 * Returns true when the file is already present or a FileDownloader job was started. Returns
	 * false for a null cache, a null or empty uri, or caching disabled. makeNew skips the cache
	 * check. Example: makeNew false, uri cached, file on disk → status READY and an
	 * ALREADY_IN_CACHE broadcast carrying `play`, with no download. If the uri is cached but its
	 * file is gone, it falls through to a fresh download.
	 */
	public boolean download(String from_uri, boolean makeNew, final boolean play)
	{
		if (cache == null || from_uri == null || from_uri.length() <= 0)
			return false;
		if (!makeNew && cache.isCached(from_uri))
		{
			String file_path = cache.getFilePath(from_uri);
			File f = new File(file_path);
			if (f.exists())
			{
				cache.setItemStatus(from_uri, CacheState.READY);
				Intent my_int = new Intent();
				my_int.setAction("net.mivorio.dev734845.app812532.AudioCache.broadcast.ALREADY_IN_CACHE");
				my_int.addCategory(Intent.CATEGORY_DEFAULT);
				my_int.putExtra("net.mivorio.dev734845.app812532.extra.FROM_URI", from_uri);
				my_int.putExtra("net.mivorio.dev734845.app812532.extra.TO_PATH", file_path);
				my_int.putExtra("net.mivorio.dev734845.app812532.extra.AUTOPLAY", play);
				sendBroadcast(my_int);
				return true;
			}
		}
		// New downloads are only queued while caching is enabled
		if (!CacheSettings.isEnabled())
			return false;
		// QUEUED is set before the downloader starts; FileDownloaderReceiver later moves it on,
		// but only for uris that cache.containsItem reports.
		cache.setItemStatus(from_uri, CacheState.QUEUED);
		File f = new File(cache.getCacheDirPath());
		// Makes sure the cache directory exists before the downloader writes into it; when it
		// already exists, mkdirs changes nothing.
		f.mkdirs();
		String temp_path = cache.getPartialPath(from_uri);
		
		cache.setItemPath(from_uri, temp_path);
		Intent my_int = new Intent(this, FileDownloader.class);
		my_int.putExtra("net.mivorio.dev734845.app812532.extra.FROM_URI", from_uri);
		my_int.putExtra("net.mivorio.dev734845.app812532.extra.TO_PATH", cache.getFilePath(from_uri));
		my_int.putExtra("net.mivorio.dev734845.app812532.extra.ACCEPT_HEADER", "audio/*");
		my_int.putExtra("net.mivorio.dev734845.app812532.extra.AUTOPLAY", play);
		my_int.putExtra("net.mivorio.dev734845.app812532.extra.OVERWRITE", false);
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		my_int.putStringArrayListExtra("net.mivorio.dev734845.app812532.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(my_int);
		return true;
	}

	/**
	 * Sends the state as its enum name, the same form that the SET_ITEM branch of onStartCommand
	 * turns back into a CacheState with valueOf.
	 */
	final void broadcastStatus(String from_uri, CacheState cache_state)
	{
		Intent my_int = new Intent();
		my_int.setAction("net.mivorio.dev734845.app812532.AudioCache.broadcast.STATUS_CHANGE");
		my_int.addCategory(Intent.CATEGORY_DEFAULT);
		my_int.putExtra("net.mivorio.dev734845.app812532.extra.STATUS", cache_state.name());
		my_int.putExtra("net.mivorio.dev734845.app812532.extra.FILE", from_uri);
		sendBroadcast(my_int);
	}
	
	/**
	 * Generic error with an empty FILE extra and no message, used for failed saves, failed loads
	 * and download errors that carry no message.
	 */
	final void broadcastError()
	{
		Intent my_int = new Intent();
		my_int.setAction("net.mivorio.dev734845.app812532.AudioCache.broadcast.ERROR");
		my_int.addCategory(Intent.CATEGORY_DEFAULT);
		my_int.putExtra("net.mivorio.dev734845.app812532.extra.FILE", "");
		sendBroadcast(my_int);
	}
	
	/**
	 * Skips a null or empty name, a missing cache, and a save of the file already being saved. A
	 * save of a different file replaces savingFileName, so the receiver then ignores broadcasts
	 * from the earlier job.
	 */
	final void startSave(String filename)
	{
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFileName))
			return;
		Intent my_int = new Intent(this, AudioCacheSaver.class);
		my_int.putExtra("net.mivorio.dev734845.app812532.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		my_int.putExtra("net.mivorio.dev734845.app812532.extra.FILENAME", filename);
		saving = true;
		savingFileName = filename;
		startService(my_int);
	}
	
	/**
	 * Same guards as startSave. It does not check `saving`; onStartCommand defers a load during a
	 * save before it gets here. A queued name is cleared when it is the one being started.
	 */
	final void startLoad(String filename)
	{
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFileName))
			return;
		Intent my_int = new Intent(this, AudioCacheLoader.class);
		my_int.putExtra("net.mivorio.dev734845.app812532.extra.FILENAME", filename);
		loading = true;
		loadingFileName = filename;
		startService(my_int);
		if (filename.equals(queuedLoadFileName))
			queuedLoadFileName = "";
	}
	
	/**
	 * Shared by the loader and saver receivers, so listeners can tell the two jobs apart only by
	 * the FILENAME extra.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent my_int = new Intent();
		my_int.setAction("net.mivorio.dev734845.app812532.AudioCache.broadcast.CANCELLED");
		my_int.addCategory(Intent.CATEGORY_DEFAULT);
		my_int.putExtra("net.mivorio.dev734845.app812532.extra.FILENAME", filename);
		sendBroadcast(my_int);
	}

	@Override
	public boolean containsItem(String from_uri)
	{
		if (cache != null)
			return cache.containsItem(from_uri);
		return false;
	}
	
	@Override
	public boolean isCached(String uri)
	{
		if (cache != null)
			return cache.isCached(uri);
		return false;
	}
	
	@Override
	public CacheState getStatus(String from_uri)
	{
		if (cache != null)
			return cache.getStatus(from_uri);
		return CacheState.NONE;
	}

	@Override
	public String getFilePath(String from_uri)
	{
		if (cache != null)
			return cache.getFilePath(from_uri);
		return "";
	}
	
	@Override
	public String getTempPath(String from_uri)
	{
		if (cache != null)
			return cache.getTempPath(from_uri);
		return "";
	}
	
	@Override
	public String getPartialPath(String from_uri)
	{
		if (cache != null)
			return cache.getPartialPath(from_uri);
		return "";
	}
	
	/**
	 * Returns false unless cache exists, the uri is non-empty, caching is enabled and the uri is
	 * cached. If the file exists, DeleteFileTask deletes it in the background and the method
	 * returns true at once, with the outcome sent later as DELETED or ERROR. If the file is
	 * already gone, the item is marked not downloaded and READY right away. An empty path returns
	 * true with no change.
	 */
	public boolean delete(final String from_uri)
	{
		if (cache != null && from_uri != null && from_uri.length() > 0 && CacheSettings.isEnabled() && cache.isCached(from_uri))
		{
			final String file_path = cache.getFilePath(from_uri);
			if (file_path != null && file_path.length() > 0)
			{
				File f = new File(file_path);
				if (f.exists())
				{
					DeleteFileTask delTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback()
					{
	
						@Override
						public void onDeleteResult(boolean success)
						{
							if (success)
							{
								// On success the entry stays in the cache, marked not downloaded
								// with status READY, the same state as the missing-file branch
								// below.
								cache.setItemDownloaded(from_uri, false);
								cache.setItemStatus(from_uri, CacheItem.CacheState.READY);
								Intent my_int = new Intent();
								my_int.setAction("net.mivorio.dev734845.app812532.AudioCache.broadcast.DELETED");
								my_int.addCategory(Intent.CATEGORY_DEFAULT);
								my_int.putExtra("net.mivorio.dev734845.app812532.extra.FROM_URI", from_uri);
								my_int.putExtra("net.mivorio.dev734845.app812532.extra.TO_PATH", file_path);
								sendBroadcast(my_int);
							}
							else
							{
								// The message is built from a string resource with the failing
								// path filled in, and is sent with the uri as FILE.
								String error = getString(R.string.unable_to_delete_file, file_path);
								Intent my_int = new Intent();
								my_int.setAction("net.mivorio.dev734845.app812532.AudioCache.broadcast.ERROR");
								my_int.addCategory(Intent.CATEGORY_DEFAULT);
								my_int.putExtra("net.mivorio.dev734845.app812532.extra.ERROR_MESSAGE", error);
								my_int.putExtra("net.mivorio.dev734845.app812532.extra.FILE", from_uri);
								sendBroadcast(my_int);
							}
						}
					});
					delTask.execute(file_path);
					return true;
				}
				cache.setItemDownloaded(from_uri, false);
				cache.setItemStatus(from_uri, CacheItem.CacheState.READY);
			}
			return true;
		}
		return false;
	}
	
	private final Handler handler = new Handler();

	public AudioCacheService()
	{
		cache = new AudioCacheMap();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns a ServiceBinder wrapping this service, through which bound clients reach its
		// methods.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each branch handles one AudioCache action; START and unknown actions only keep the
		// service started, and START_NOT_STICKY keeps the system from restarting it with a null
		// intent.
		String action = intent.getAction();

		if (action.equals("net.mivorio.dev734845.app812532.AudioCache.action.START"))
		{
		}
		else if (action.equals("net.mivorio.dev734845.app812532.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "net.mivorio.dev734845.app812532_cache.dat";
			startSave(filename);
		}
		else if (action.equals("net.mivorio.dev734845.app812532.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "net.mivorio.dev734845.app812532_cache.dat";
			// A load asked for during a save waits for that save to end. Only the latest request
			// is kept, because a later one overwrites queuedLoadFileName.
			if (saving)
				queuedLoadFileName = filename;
			else
				startLoad(filename);
		}
		else if (action.equals("net.mivorio.dev734845.app812532.AudioCache.action.SET_ITEM"))
		{
			String from_uri = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.FROM_URI");
			String status = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.STATUS");
			String path = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.TO_PATH");
			// CacheState.valueOf throws IllegalArgumentException for a name that is not a
			// CacheState constant.
			if (status != null)
				setItemStatus(from_uri, CacheState.valueOf(status));
			if (path != null)
				setItemPath(from_uri, path);
		}
		else if (action.equals("net.mivorio.dev734845.app812532.AudioCache.action.DOWNLOAD"))
		{
			String from_uri = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("net.mivorio.dev734845.app812532.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("net.mivorio.dev734845.app812532.extra.AUTOPLAY", false);
			// The OVERWRITE extra becomes download's makeNew, so true downloads again even when
			// the file is cached.
			download(from_uri, overwrite, autoplay);
		}
		else if (action.equals("net.mivorio.dev734845.app812532.AudioCache.action.DELETE"))
		{
			String from_uri = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.FROM_URI");
			delete(from_uri);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onCreate()
	{
		// Replaces the map if it is missing or is the shared AudioCacheMap.DEFAULT instance, so
		// that changes never go to that shared object.
		if (cache == null || cache == AudioCacheMap.DEFAULT)
			cache = new AudioCacheMap();
		// Every status change in the store becomes a STATUS_CHANGE broadcast and is then passed to
		// the outer listener, if one is set.
		cache.setListener(new CacheListener()
		{
			
			@Override
			public void onStatusChanged(String from_uri, CacheState status)
			{
				broadcastStatus(from_uri, status);
				if (listener != null)
					listener.onStatusChanged(from_uri, status);
			}
		});
		if (downloaderReceiver == null)
		{
			// Registered with the app's broadcast permission, so only senders holding it reach
			// this receiver; the null scheduler runs onReceive on the main thread.
			IntentFilter intfil = new IntentFilter("net.mivorio.dev734845.app812532.FileDownloader.broadcast.DOWNLOADED");
			intfil.addAction("net.mivorio.dev734845.app812532.FileDownloader.broadcast.DOWNLOADING");
			intfil.addAction("net.mivorio.dev734845.app812532.FileDownloader.broadcast.CANCELLED");
			intfil.addAction("net.mivorio.dev734845.app812532.FileDownloader.broadcast.ERROR");
			intfil.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				this.registerReceiver(downloaderReceiver, intfil, "net.mivorio.dev734845.app812532.permission.BROADCAST", null);
		}
		
		if (saverReceiver == null)
		{
			IntentFilter intfil = new IntentFilter("net.mivorio.dev734845.app812532.AudioCacheSaver.broadcast.SAVED");
			intfil.addAction("net.mivorio.dev734845.app812532.AudioCacheSaver.broadcast.CANCELLED");
			intfil.addAction("net.mivorio.dev734845.app812532.AudioCacheSaver.broadcast.ERROR");
			intfil.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				this.registerReceiver(saverReceiver, intfil, "net.mivorio.dev734845.app812532.permission.BROADCAST", null);
				// The saving state is reset only when the receiver is freshly registered, so a
				// repeated onCreate leaves a save in flight untouched.
				saving = false;
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			IntentFilter intfil = new IntentFilter("net.mivorio.dev734845.app812532.AudioCacheLoader.broadcast.LOADED");
			intfil.addAction("net.mivorio.dev734845.app812532.AudioCacheLoader.broadcast.CANCELLED");
			intfil.addAction("net.mivorio.dev734845.app812532.AudioCacheLoader.broadcast.ERROR");
			intfil.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				this.registerReceiver(loaderReceiver, intfil, "net.mivorio.dev734845.app812532.permission.BROADCAST", null);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver!= null)
		{
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			this.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			this.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Runs while cache is still set, since startSave returns early on null. savingFileName was
		// just reset, so the same-name guard cannot block it. The saver receiver is already
		// unregistered, so this instance never sees the result.
		startSave(loadedFileName);
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}

	/**
	 * Acts only on broadcasts for loadingFileName. LOADED swaps in the loaded store, installs the
	 * same forwarding listener as onCreate, records loadedFileName for the save on destroy, and
	 * broadcasts AudioCache LOADED. CANCELLED and ERROR only broadcast and clear the loading
	 * state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev734845.app812532.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
				{
					loadedFileName = filename;
					// The previous map is dropped, so entries held only in it are no longer seen
					// by this service.
					cache = intent.getParcelableExtra("net.mivorio.dev734845.app812532.extra.AUDIO_CACHE");
					if (filename.equals(queuedLoadFileName))
						queuedLoadFileName = "";
					cache.setListener(new CacheListener()
					{
						
						@Override
						public void onStatusChanged(String from_uri, CacheState status)
						{
							broadcastStatus(from_uri, status);
							if (listener != null)
								listener.onStatusChanged(from_uri, status);
						}
					});

					Intent my_int = new Intent();
					my_int.setAction("net.mivorio.dev734845.app812532.AudioCache.broadcast.LOADED");
					my_int.addCategory(Intent.CATEGORY_DEFAULT);
					my_int.putExtra("net.mivorio.dev734845.app812532.extra.FILENAME", filename);
					sendBroadcast(my_int);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("net.mivorio.dev734845.app812532.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("net.mivorio.dev734845.app812532.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Every outcome of the current save (saved, cancelled or error) broadcasts its own notice,
	 * clears the saving state and then starts any queued load, so a deferred load runs even when
	 * the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev734845.app812532.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					Intent my_int = new Intent();
					my_int.setAction("net.mivorio.dev734845.app812532.AudioCache.broadcast.SAVED");
					my_int.addCategory(Intent.CATEGORY_DEFAULT);
					my_int.putExtra("net.mivorio.dev734845.app812532.extra.FILENAME", filename);
					sendBroadcast(my_int);
					saving = false;
					savingFileName = "";
					if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
					{
						startLoad(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
			else if ("net.mivorio.dev734845.app812532.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";
					if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
					{
						startLoad(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
			else if ("net.mivorio.dev734845.app812532.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastError();
					saving = false;
					savingFileName = "";
					if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
					{
						startLoad(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Turns downloader broadcasts into cache state and AudioCache broadcasts, ignoring empty uris
	 * and uris not in the store; the actions are distinct, so at most one block runs per
	 * broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev734845.app812532.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String from_uri = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && cache.containsItem(from_uri))
				{
					String to_path = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.TO_PATH");
					// Moves the item to DOWNLOADING and passes the downloader's TO_PATH on in an
					// AudioCache DOWNLOADING broadcast.
					cache.setItemStatus(from_uri, CacheState.DOWNLOADING);
					Intent my_int = new Intent();
					my_int.setAction("net.mivorio.dev734845.app812532.AudioCache.broadcast.DOWNLOADING");
					my_int.addCategory(Intent.CATEGORY_DEFAULT);
					my_int.putExtra("net.mivorio.dev734845.app812532.extra.FROM_URI", from_uri);
					my_int.putExtra("net.mivorio.dev734845.app812532.extra.TO_PATH", to_path);
					sendBroadcast(my_int);
				}
			}

			if ("net.mivorio.dev734845.app812532.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String from_uri = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && cache.containsItem(from_uri))
				{
					String to_path = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.TO_PATH");
					// Marks the file downloaded, then sets DOWNLOADED; the AUTOPLAY flag given to
					// download() comes back from the downloader and goes out with this broadcast.
					cache.setItemDownloaded(from_uri, true);
					cache.setItemStatus(from_uri, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("net.mivorio.dev734845.app812532.extra.AUTOPLAY", false);
					Intent my_int = new Intent();
					my_int.setAction("net.mivorio.dev734845.app812532.AudioCache.broadcast.DOWNLOADED");
					my_int.addCategory(Intent.CATEGORY_DEFAULT);
					my_int.putExtra("net.mivorio.dev734845.app812532.extra.FROM_URI", from_uri);
					my_int.putExtra("net.mivorio.dev734845.app812532.extra.TO_PATH", to_path);
					my_int.putExtra("net.mivorio.dev734845.app812532.extra.AUTOPLAY", autoplay);
					sendBroadcast(my_int);
				}
			}

			if ("net.mivorio.dev734845.app812532.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from_uri = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && cache.containsItem(from_uri))
					cache.setItemStatus(from_uri, CacheState.CANCELLED);
			}

			if ("net.mivorio.dev734845.app812532.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from_uri = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && cache.containsItem(from_uri))
				{
					// Sets ERROR, then forwards the downloader's message with the uri when it is
					// non-empty, and otherwise sends the generic error.
					cache.setItemStatus(from_uri, CacheState.ERROR);
					String error = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0)
					{
						Intent my_int = new Intent();
						my_int.setAction("net.mivorio.dev734845.app812532.AudioCache.broadcast.ERROR");
						my_int.addCategory(Intent.CATEGORY_DEFAULT);
						my_int.putExtra("net.mivorio.dev734845.app812532.extra.ERROR_MESSAGE", error);
						my_int.putExtra("net.mivorio.dev734845.app812532.extra.FILE", from_uri);
						sendBroadcast(my_int);
					}
					else
						broadcastError();
				}
			}
		}
	}
}
