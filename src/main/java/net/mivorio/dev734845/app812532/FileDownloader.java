/*
 * Fetches FROM_URI over HTTP into TO_PATH for each request in turn. A request skips the network
 * when the file exists and OVERWRITE is not set. Otherwise fetch checks the status and content
 * type, reports DOWNLOADING, copies the body into a .part file and renames it into place. Success
 * sends DOWNLOADED with TO_PATH and AUTOPLAY, and an IOException sends ERROR with its message.
 */
package net.mivorio.dev734845.app812532;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into a partial file beside TO_PATH and moves it there once complete, one
 * intent at a time, and reports by broadcast.
 */
public class FileDownloader extends IntentService
{
	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String from_uri = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.FROM_URI");
		String to_path = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.TO_PATH");
		boolean autoplay = intent.getBooleanExtra("net.mivorio.dev734845.app812532.extra.AUTOPLAY", false);
		File to_file = new File(to_path);
		try
		{
			// An existing file counts as a success: DOWNLOADED is sent without fetching.
			if (intent.getBooleanExtra("net.mivorio.dev734845.app812532.extra.OVERWRITE", false) || !to_file.exists())
				fetch(intent, from_uri, to_file);
			Intent my_int = broadcast("DOWNLOADED", from_uri);
			my_int.putExtra("net.mivorio.dev734845.app812532.extra.TO_PATH", to_path);
			my_int.putExtra("net.mivorio.dev734845.app812532.extra.AUTOPLAY", autoplay);
			sendBroadcast(my_int);
		}
		catch (IOException e)
		{
			Intent my_int = broadcast("ERROR", from_uri);
			my_int.putExtra("net.mivorio.dev734845.app812532.extra.ERROR_MESSAGE", e.getMessage());
			sendBroadcast(my_int);
		}
	}

	private void fetch(Intent intent, String from_uri, File to_file) throws IOException
	{
		// A malformed URI throws MalformedURLException, an IOException, so it too ends in ERROR.
		HttpURLConnection conn = (HttpURLConnection) new URL(from_uri).openConnection();
		try
		{
			String accept = intent.getStringExtra("net.mivorio.dev734845.app812532.extra.ACCEPT_HEADER");
			if (accept != null)
				conn.setRequestProperty("Accept", accept);
			int code = conn.getResponseCode();
			// Only 2xx passes: 200 and 206 continue, while 404 gives 4 and throws.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " for " + from_uri);
			String type = conn.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("net.mivorio.dev734845.app812532.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lowercased and without parameters: "Audio/MPEG;
			// charset=x" becomes "audio/mpeg", so list entries must be lowercase to match.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException("Unacceptable content type " + type + " for " + from_uri);

			Intent my_int = broadcast("DOWNLOADING", from_uri);
			my_int.putExtra("net.mivorio.dev734845.app812532.extra.TO_PATH", to_file.getPath());
			sendBroadcast(my_int);

			// The body goes to a .part file first, so to_file is not touched until the copy has
			// finished.
			File partial = new File(to_file.getPath() + ".part");
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(partial))
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
			}
			// The old file is removed first because File.renameTo can fail when the target exists.
			to_file.delete();
			if (!partial.renameTo(to_file))
				throw new IOException("Unable to move " + partial + " to " + to_file);
		}
		finally
		{
			// In finally, so the connection is closed on errors too.
			conn.disconnect();
		}
	}

	private static Intent broadcast(String name, String from_uri)
	{
		Intent my_int = new Intent("net.mivorio.dev734845.app812532.FileDownloader.broadcast." + name);
		my_int.addCategory(Intent.CATEGORY_DEFAULT);
		my_int.putExtra("net.mivorio.dev734845.app812532.extra.FROM_URI", from_uri);
		return my_int;
	}
}
