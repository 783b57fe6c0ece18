/*
 * Downloads one file per intent with HttpURLConnection, copying 8 KB chunks to the target path.
 * Each reply action ends in DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR and is built by
 * reply, so it always echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. An existing target
 * without OVERWRITE goes straight to DOWNLOADED. The cancelled flag is set by onDestroy on the
 * main thread and polled by the worker's copy loop.
 */
package com.Milevan.Abdullah;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH, one intent at a time, and reports each step by local broadcast.
 * Stopping the service while it fetches cancels the download and removes the partial file.
 */
public class FileDownloader extends IntentService
{
	/**
	 * It is volatile because onDestroy writes it on the main thread while the worker reads it in
	 * the copy loop.
	 */
	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	private Intent reply(String name, Intent intent)
	{
		final Intent reply = new Intent("com.example.audioapp.FileDownloader.broadcast." + name);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.example.audioapp.extra.FROM_URI", intent.getStringExtra("com.example.audioapp.extra.FROM_URI"));
		reply.putExtra("com.example.audioapp.extra.TO_PATH", intent.getStringExtra("com.example.audioapp.extra.TO_PATH"));
		reply.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME"));
		return reply;
	}

	private void send(Intent reply)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		// TO_PATH must be set, because a null path makes the File constructor throw
		// NullPointerException.
		final File file = new File(intent.getStringExtra("com.example.audioapp.extra.TO_PATH"));
		if (!intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false) && file.exists())
		{
			// An existing file is reported as downloaded without any network access, and the
			// autoplay extras are still passed on.
			sendDownloaded(intent);
			return;
		}
		send(reply("DOWNLOADING", intent));
		try
		{
			final HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.audioapp.extra.FROM_URI")).openConnection();
			final String accept = intent.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			try
			{
				final int code = connection.getResponseCode();
				// Any 4xx or 5xx code is reported with its message before the output file is
				// opened, so no partial file exists yet.
				if (code >= 400)
				{
					sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
					return;
				}
				final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES");
				final String type = connection.getContentType();
				// Only the media type before any ';' is compared, exactly, so "text/html;
				// charset=UTF-8" matches an entry "text/html".
				if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim()))
				{
					sendError(intent, "Unacceptable MIME type " + type);
					return;
				}
				// getContentLength gives -1 when the length is unknown, and TOTAL_BYTES then
				// carries -1.
				final long total = connection.getContentLength();
				final InputStream in = connection.getInputStream();
				final OutputStream out = new FileOutputStream(file);
				try
				{
					final byte[] buffer = new byte[8192];
					long progress = 0;
					int count;
					while ((count = in.read(buffer)) > 0)
					{
						// The flag is checked after each read, so a cancel takes effect at the
						// next chunk; the file is closed before it is deleted.
						if (cancelled)
						{
							out.close();
							file.delete();
							send(reply("CANCELLED", intent));
							return;
						}
						out.write(buffer, 0, count);
						progress += count;
						// Each chunk sends one PROGRESS broadcast, so a 1,048,576-byte file in
						// 8192-byte reads sends at least 128.
						send(reply("PROGRESS", intent)
								.putExtra("com.example.audioapp.extra.PROGRESS_BYTES", progress)
								.putExtra("com.example.audioapp.extra.TOTAL_BYTES", total));
					}
				}
				finally
				{
					in.close();
					out.close();
				}
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			// Any IOException, even one while connecting, deletes the target, including a file
			// that existed before when OVERWRITE was set.
			file.delete();
			sendError(intent, e.toString());
			return;
		}
		// This is reached only when the copy ran to the end of the stream, because every other
		// path above returns first.
		sendDownloaded(intent);
	}

	private void sendDownloaded(Intent intent)
	{
		final Intent reply = reply("DOWNLOADED", intent);
		// AUTOPLAY_INTENT is forwarded as it came and is null when the start intent had none.
		final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
		reply.putExtra("com.example.audioapp.extra.AUTOPLAY", intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false));
		reply.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
		send(reply);
	}

	private void sendError(Intent intent, String message)
	{
		send(reply("ERROR", intent).putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message));
	}
}
