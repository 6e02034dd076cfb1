/*
 * Saves the AudioCacheMap passed in the intent as the raw bytes of its parcel, which
 * AudioCacheLoader reads back. It then broadcasts SAVED or ERROR with the file name.
 */
package net.mivorio.dev734845.app812532;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE extra to the app-private file FILENAME, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.FILENAME");
		// With no such extra, cache is null; the resulting NullPointerException is caught below
		// and reported as ERROR.
		AudioCacheMap cache = intent.getParcelableExtra("net.mivorio.dev734845.app812532.extra.AUDIO_CACHE");
		String result = "SAVED";
		Parcel parcel = Parcel.obtain();
		// MODE_PRIVATE replaces any existing file rather than appending.
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE))
		{
			cache.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		finally
		{
			parcel.recycle();
		}
		Intent my_int = new Intent("net.mivorio.dev734845.app812532.AudioCacheSaver.broadcast." + result);
		my_int.addCategory(Intent.CATEGORY_DEFAULT);
		my_int.putExtra("net.mivorio.dev734845.app812532.extra.FILENAME", filename);
		sendBroadcast(my_int);
	}
}
