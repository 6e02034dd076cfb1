/*
 * Loads the saved audio cache on request. It reads the whole file into memory, rebuilds an
 * AudioCacheMap from the parcel bytes, and broadcasts the result together with the file name.
 */
package net.mivorio.dev734845.app812532;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME that AudioCacheSaver wrote and reports LOADED with the cache,
 * or ERROR. No file yet (the first start) loads an empty cache.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.FILENAME");
		Intent my_int = new Intent();
		my_int.addCategory(Intent.CATEGORY_DEFAULT);
		// Echoed on every reply, including ERROR, so a receiver can tell which file it concerns.
		my_int.putExtra("net.mivorio.dev734845.app812532.extra.FILENAME", filename);
		Parcel parcel = Parcel.obtain();
		try (FileInputStream in = openFileInput(filename))
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
			// Reading starts at the data position, so it is set back to 0 for createFromParcel to
			// read from the first byte.
			parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
			parcel.setDataPosition(0);
			my_int.putExtra("net.mivorio.dev734845.app812532.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
			my_int.setAction("net.mivorio.dev734845.app812532.AudioCacheLoader.broadcast.LOADED");
		}
		catch (FileNotFoundException e)
		{
			my_int.putExtra("net.mivorio.dev734845.app812532.extra.AUDIO_CACHE", new AudioCacheMap());
			my_int.setAction("net.mivorio.dev734845.app812532.AudioCacheLoader.broadcast.LOADED");
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			my_int.setAction("net.mivorio.dev734845.app812532.AudioCacheLoader.broadcast.ERROR");
		}
		finally
		{
			parcel.recycle();
		}
		sendBroadcast(my_int);
	}
}
