/*
 * Saves a registered audio cache map to the app's private file named by FILENAME and answers with
 * a local broadcast whose action ends in SAVED or ERROR. notification builds the foreground
 * notification that both this saver and AudioCacheUpdater show.
 */
package com.Milevan.Abdullah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the private file of that name. It is started as a
 * foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification that the saver and the updater show while they write a cache file, on the
	 * channel that AudioCacheService creates.
	 */
	static Notification notification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		// This is the same id AudioCacheUpdater uses, so both services occupy one notification
		// slot.
		startForeground(R.id.audio_download_notification, notification(this));
		final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
		final AudioCacheMap cache = AudioCacheService.getCache(filename);
		// ERROR covers both an unregistered name and a failed write, and the IOException itself is
		// not passed on.
		String result = "ERROR";
		if (cache != null)
		{
			try
			{
				cache.write(this, filename);
				result = "SAVED";
			}
			catch (IOException ignore)
			{
			}
		}
		final Intent reply = new Intent("com.example.audioapp.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.example.audioapp.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
