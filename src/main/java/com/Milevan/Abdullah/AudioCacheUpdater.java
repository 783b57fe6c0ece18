/*
 * Handles only SET_DOWNLOADED intents. It enters the foreground, marks KEY downloaded at PATH in
 * the named map, writes that map back to its file, and broadcasts SAVED or ERROR with every extra
 * of the start intent copied in.
 */
package com.Milevan.Abdullah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that finished for an audio cache file other than the current one: KEY is
 * marked downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file
 * read in, else a new one), and the file is saved. The reply carries the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ((intent == null) || !"com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
		final String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
		String result;
		try
		{
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null)
			{
				// A map made here is never registered, so it serves only this write; with no file
				// yet, the file written holds just this entry.
				cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
				if (getFileStreamPath(filename).exists()) cache.read(this, filename);
			}
			cache.setPath(key, intent.getStringExtra("com.example.audioapp.extra.PATH"));
			cache.setLoaded(key, true);
			// Status is set last, so a status listener on a registered map sees the path and
			// loaded already set.
			cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
			cache.write(this, filename);
			result = "SAVED";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		final Intent reply = new Intent("com.example.audioapp.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies all of the start intent's extras, so receivers get KEY, PATH and
		// AUDIO_CACHE_FILENAME back.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
