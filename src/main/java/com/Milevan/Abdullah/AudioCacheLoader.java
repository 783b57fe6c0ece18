/*
 * Runs on an IntentService worker to fill AudioCacheService's map for one cache file, then answers
 * by a local broadcast whose action ends in FILE_NOT_FOUND, LOADED or ERROR. The reply repeats
 * FILENAME and MERGE_AND_DELETE so the receiver knows which map changed and what to do next.
 */
package com.Milevan.Abdullah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the private file FILENAME into the map registered under that name, registering a new map
 * where none is.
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
		if (intent == null) return;
		final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
		String result;
		if (!getFileStreamPath(filename).exists()) result = "FILE_NOT_FOUND";
		else
		{
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null)
			{
				cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
				// The map is registered before reading, so a read that fails part way leaves the
				// lines read so far in the registered map.
				AudioCacheService.registerCache(filename, cache);
			}
			try
			{
				cache.read(this, filename);
				result = "LOADED";
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}
		final Intent reply = new Intent("com.example.audioapp.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.example.audioapp.extra.FILENAME", filename);
		reply.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
