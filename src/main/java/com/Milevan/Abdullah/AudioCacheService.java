/*
 * Runs an Android service that keeps a map of audio items for the current cache file, starts
 * separate services to download, save, load and update entries, and reports changes through local
 * broadcasts. Requests arrive through onStartCommand or direct calls. download starts a
 * FileDownloader and marks the key pending, and the inner receivers turn the downloader's,
 * saver's, loader's and updater's broadcasts back into changes on the shared cache field. A count
 * of active downloads keeps the service in the foreground; when it reaches zero, unsaved changes
 * are saved and the notification is removed. Change and save timestamps decide whether a save is
 * needed, and savingFilename and loadingFilename drop a repeat request for a file whose save or
 * load is still running.
 */
package com.Milevan.Abdullah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The four receivers exist only between onCreate and onDestroy, so broadcast-driven updates to the
 * fields below happen only while the service is created.
 */
public class AudioCacheService extends Service implements AudioCacheCallback
{
	/**
	 * Passed as the first constructor argument to every AudioCacheMap this class creates, and
	 * handed out through getMaxCacheSize.
	 */
	private static final int    MAX_CACHE_SIZE = 1024;

	/**
	 * Null until onCreate assigns it, and every broadcast helper below sends through it, so those
	 * helpers must not run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised by showForegroundNotification and lowered by finishDownload; it is clamped at zero,
	 * so an extra finish cannot push it negative.
	 */
	private int                 activeDownloads; // number of files downloading
	private long                lastChangeTime   = 0;
	private long                lastSaveTime     = 0;
	/**
	 * hasPendingChanges compares lastChangeTime with lastSaveTime. For example, a change at 1000
	 * and a save started at 1200 give lastSaveTime 1200 once SAVED arrives; a change at 1300
	 * during the write leaves 1300 > 1200, so that change is still pending.
	 */
	private long                saveStartTime    = 0;
	private AudioCacheSaverReceiver   saverReceiver;
	private AudioCacheLoaderReceiver  loaderReceiver;
	private FileDownloaderReceiver    downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	static int getMaxCacheSize()
	{
		return MAX_CACHE_SIZE;
	}

	/**
	 * Static, so it is shared by every instance of this service and outlives onDestroy. It is
	 * created lazily by the first registerCache, so getCache returns null before any registration.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * A null audioCache removes the entry for that name instead of storing it. Null or empty names
	 * are ignored, which also keeps null keys out of the ConcurrentHashMap, since that map rejects
	 * them.
	 */
	public static void registerCache(final String filename, final AudioCacheMap audioCache)
	{
		if ((filename == null) || (filename.length() <= 0)) return;
		if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
		if (cacheRegistry == null) return;
		if (audioCache != null)
			cacheRegistry.put(filename, audioCache);
		else
			cacheRegistry.remove(filename);
	}

	/**
	 * Returns null for a null or empty name, before the registry exists, or when the name has no
	 * entry.
	 */
	public static AudioCacheMap getCache(final String filename)
	{
		if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) return cacheRegistry.get(filename);
		return null;
	}

	/**
	 * Holds the private preference file name and the key prefix that markNotFound writes under.
	 */
	private static class sp
	{
		private static final String name = "AudioCacheService";
		private static final String not_found = "notfound_";
	}

	/**
	 * Stores true under the prefix plus the file name, so "a.dat" becomes key "notfound_a.dat".
	 * apply() queues the write instead of blocking the caller, and null or empty names are
	 * skipped.
	 */
	private static void markNotFound(final Context context, final String filename)
	{
		if ((filename == null) || (filename.length() <= 0)) return;
		SharedPreferences sp = context.getSharedPreferences(AudioCacheService.sp.name, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putBoolean(AudioCacheService.sp.not_found + filename, true);
				editor.apply();
			}
		}
	}


	/**
	 * Attached to each map this service creates or adopts, and turns a map's delete result into a
	 * DELETED broadcast or an ERROR broadcast with a message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted(String filename, String path, boolean success)
		{
			if (success)
				broadcastDeleted(filename, path);
			else
				broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Created before onCreate. Its statusListener is attached only in onCreate or setCurrentFile.
	 * setCurrentFile and loadMerge replace it, and onDestroy sets it to null, which is why the
	 * public accessors check for null.
	 */
	AudioCacheMap cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);

	/**
	 * Each status change stamps lastChangeTime, so a later saveIfChanged writes the map. It also
	 * broadcasts STATUS_CHANGE and forwards the change to externalListener when that is set.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.ItemStatus status)
		{
			markChanged();
			broadcastStatus(key, status);
			if (externalListener != null)
				externalListener.onStatusChanged(key, status);
		}
	};
	private StatusListener externalListener;


	private void markChanged()
	{
		lastChangeTime = System.currentTimeMillis();
	}


	private void markSaved()
	{
		// A change made while the saver was writing is newer than this, and stays pending.
		lastSaveTime = saveStartTime;
	}


	/**
	 * Saves the service's current map under the given name, whatever map that name was registered
	 * to before, because startSaver re-registers the name to cache.
	 */
	final void save(String filename)
	{
		startSaver(filename, cache);
	}


	/**
	 * Registers the map first so it can be found through getCache under that name. It then records
	 * saveStartTime for markSaved. A name equal to savingFilename is dropped until the saver
	 * receiver clears it, so a repeat request cannot start a second save of the same file.
	 */
	private void startSaver(String filename, AudioCacheMap audioCache)
	{
		if ((filename != null) && (filename.length() > 0) && (audioCache != null) && (!filename.equals(savingFilename)))
		{
			// start audio cache saver
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, audioCache);
			intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}


	/**
	 * Does nothing while currentFilename is empty, because startSaver rejects empty names.
	 */
	private void saveIfChanged()
	{
		if (hasPendingChanges())
		{
			startSaver(currentFilename, cache);
		}
	}


	/**
	 * Both times start at zero, so nothing counts as pending until the first status change.
	 */
	private boolean hasPendingChanges()
	{
		return lastChangeTime > lastSaveTime;
	}


	/**
	 * Keys whose download was started or reported as DOWNLOADING and has not finished. The set is
	 * created lazily and set back to null once it is empty.
	 */
	private Set<String> pendingKeys;
	/**
	 * Name of the save or load now in flight, or "" when idle. Both start as null until onCreate
	 * registers the receivers and resets them to "". equals(null) is false, so that null never
	 * blocks a request.
	 */
	private String      savingFilename;
	private String      loadingFilename;

	/**
	 * Each call raises the download count and reposts the same notification id. A later
	 * startForeground with that id replaces the shown notification instead of adding a second one.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}


	/**
	 * Only the call that brings the count to zero saves and leaves the foreground. For example,
	 * two downloads give a count of 2; the first finish leaves 1 and does nothing, and the second
	 * reaches 0, so the changed cache is saved and stopForeground(true) removes the notification.
	 */
	private void finishDownload()
	{
		activeDownloads--;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;

			saveIfChanged();
			stopForeground(true);
		}
	}


	/**
	 * Uses the last '/', and looks for a backslash only when the path has no '/'. "dir/sub/a.mp3"
	 * gives "a.mp3", "C:\x\b.mp3" gives "b.mp3", "a/b\c" gives "b\c", and a path with neither
	 * separator is returned whole.
	 */
	private static String baseName(String s)
	{
		if (s == null) return "";    // return empty string if path is null
		int slash = s.lastIndexOf('/');
		if (slash < 0) slash = s.lastIndexOf('\\');
		if (slash >= 0) return s.substring(slash + 1); // copy after slash
		return s;
	}


	private void trackPending(String key)
	{
		if (pendingKeys == null) pendingKeys = new ArraySet<>();
		pendingKeys.add(key);
	}


	/**
	 * Setting the emptied set back to null matches the lazy creation in trackPending, so isPending
	 * is false with no set.
	 */
	private void removePendingKey(String key)
	{
		if (pendingKeys == null) return;
		pendingKeys.remove(key);
		if (pendingKeys.isEmpty()) pendingKeys = null;
	}


	/**
	 * Returns false for a null key or when nothing is pending.
	 */
	final boolean isPending(String key)
	{
		return (pendingKeys != null) && (key != null) && pendingKeys.contains(key);
	}


	/**
	 * Built once and reused. Callers change its text and progress before each build(), so a
	 * setting from one caller carries into the next build unless that caller sets it again. The
	 * channel id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		return notificationBuilder;
	}


	/**
	 * The status travels as its enum name, so a receiver has to map the string back with valueOf.
	 */
	private void broadcastStatus(String key, CacheItem.ItemStatus status)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.STATUS", status.name());
		intent.putExtra("com.example.audioapp.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage,
	 * which sends the same action with both.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}


	final void broadcastErrorMessage(String filename, String errorMessage)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.example.audioapp.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Carries the name in FILENAME, whereas the ERROR broadcasts use FILE.
	 */
	final void broadcastCancelled(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * With no registered map, a new empty map is registered and loaded, and the old cache is
	 * dropped without a merge whatever merge says. With a registered map, its listeners are
	 * pointed at this service so its changes reach here, and with merge set the current cache is
	 * merged into it before it becomes cache.
	 */
	final void setCurrentFile(String filename, boolean merge)
	{
		AudioCacheMap existing = AudioCacheService.getCache(filename);
		if (existing == null)
		{
			cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
			cache.statusListener = statusListener;
			AudioCacheService.registerCache(filename, cache);
			// load the new audio cache
			load(filename);
		}
		else
		{
			existing.deleteListener = deleteListener;
			existing.statusListener = statusListener;
			// merge
			if (merge && (cache != null) && (existing != cache))
			{
				existing.mergeFrom(cache);
			}
			cache = existing;
		}
		currentFilename = filename;
	}


	private void broadcastSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Sent from both the downloader receiver and the updater receiver, so a listener sees
	 * DOWNLOADED whether the current file or another cache file was updated.
	 */
	final void broadcastDownloaded(String key, String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Sent by download when the key is cached and its file still exists on disk, in place of
	 * starting a new download.
	 */
	private void broadcastAlreadyInCache(String key, String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(intent);
	}


	final void broadcastDeleted(String key, String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(intent);
	}


	final void broadcastLoaded(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * A name equal to loadingFilename is dropped until the loader receiver clears it. Unlike the
	 * saver, the loader is started with plain startService. The result comes back through
	 * AudioCacheLoaderReceiver, and pendingFilename is cleared here because its load is now
	 * running.
	 */
	final void load(String filename)
	{
		if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename)))
		{
			// start audio cache loader
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			// clear pending audio cache
			if (filename.equals(pendingFilename)) pendingFilename = "";
		}
	}


	/**
	 * The name the cache is saved under, and the value that receivers compare with the
	 * AUDIO_CACHE_FILENAME extra to decide whether a broadcast belongs to the current map.
	 */
	String currentFilename = "";
	/**
	 * A file to load once the running save ends; the saver receiver loads it after SAVED,
	 * CANCELLED or ERROR, and it is cleared once its load starts.
	 */
	private String pendingFilename = "";


	/**
	 * Each bind returns a new ServiceBinder that holds this service.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// Return our own binder
		return new ServiceBinder<>(this);
	}


	/**
	 * Returning true asks the framework to call onRebind, instead of onBind, when clients bind
	 * again later.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}


	/**
	 * Creates the low-importance notification channel that the builder posts on, which API 26 and
	 * later require. It then makes sure cache is a real map with the status listener attached, and
	 * registers each receiver once, resetting savingFilename and loadingFilename so no stale
	 * in-flight name blocks a request.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// API 26: create notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The shared empty map is replaced as well, so statusListener is never attached to
		// AudioCacheMap.emptyCache.
		if ((cache == null) || (cache == AudioCacheMap.emptyCache)) cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
		cache.statusListener = statusListener;

		if (downloaderReceiver == null)
		{
			// An IntentFilter matches only intents whose categories it all lists, so
			// CATEGORY_DEFAULT is added to accept broadcasts that carry it.
			final IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}


		if (updaterReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}


	/**
	 * Unregisters the receivers first so that no broadcast touches cache after it is set to null.
	 * saveIfChanged then starts a saver, and startSaver has already put the map into the static
	 * registry. Detaching the listeners stops the map from calling back into this destroyed
	 * service.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}


	/**
	 * Used when a download finished for a cache file other than the current one. It copies every
	 * extra of the downloader's broadcast, passed in as autoplayIntent, including AUTOPLAY and
	 * AUTOPLAY_INTENT, then sets the target file name, key and path. A null or empty argument
	 * returns without starting anything.
	 */
	private void startUpdater(String filename, String key, String path, Intent autoplayIntent)
	{
		if ((filename == null) || (filename.length() <= 0) || (key == null) || (key.length() <= 0) || (path == null) || (path.length() <= 0)) return;

		final Intent intent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (autoplayIntent != null) intent.putExtras(autoplayIntent.getExtras());
		intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", filename);
		intent.putExtra("com.example.audioapp.extra.KEY", key);
		intent.putExtra("com.example.audioapp.extra.PATH", path);
		ContextCompat.startForegroundService(this, intent);
	}


	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}


	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}


	/**
	 * Dispatches on the action. START only makes sure the service is running. An empty FILENAME
	 * for SAVE_CACHE or LOAD_CACHE falls back to currentFilename, and ONLY_IF_CHANGED skips the
	 * save when nothing is pending. SET_ITEM is ignored, and of the other actions only DOWNLOAD
	 * and DELETE act. START_NOT_STICKY stops the system from recreating the service after killing
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (action.equals("com.example.audioapp.AudioCache.action.START")) {}
		else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) filename = currentFilename;
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasPendingChanges()) save(filename);
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) filename = currentFilename;
			load(filename);
		}
		else if (!action.equals("com.example.audioapp.AudioCache.action.SET_ITEM"))
		{
			// data
			final String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

			if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD"))
			{
				boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
				PendingIntent playIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");

				download(uri, overwrite, autoplay, playIntent);
			}
			else if (action.equals("com.example.audioapp.AudioCache.action.DELETE"))
			{
				delete(uri);
			}
		}
		return Service.START_NOT_STICKY;
	}


	/**
	 * Same as download with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean queueDownload(String key)
	{
		return download(key, false, false, null);
	}


	/**
	 * Returns false for no cache, an empty key, NetworkUtils.isAvailable() being false, or a key
	 * that is not cached. A cached key returns true even before an asynchronous delete finishes,
	 * or when its path is empty and nothing is done. A missing file resets the item to READY at
	 * once, without a broadcast.
	 */
	public final boolean delete(final String key)
	{
		if ((cache == null) || (key == null) || (key.length() <= 0) || (!NetworkUtils.isAvailable())) return false;
		if (cache.isCached(key))
		{
			final String path = cache.getFilePath(key);
			if ((path != null) && (path.length() > 0))
			{
				if (new File(path).exists())
				{
					new FileDeleter(new FileDeleter.DeleteCallback()
					{
						@Override
						public void onDeleted(boolean success)
						{
							if (success)
							{
								// update cache to set status to ready
								cache.setLoaded(key, false);
								cache.setStatus(key, CacheItem.ItemStatus.READY);
								broadcastDeleted(key, path);
							}
							else
							{
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				}
				else
				{
					// update cache to set status to ready
					cache.setLoaded(key, false);
					cache.setStatus(key, CacheItem.ItemStatus.READY);
				}
			}
			return true;
		}
		return false;        // not in cache
	}


	/**
	 * A pending key returns true before the notification count is raised, so repeat requests do
	 * not unbalance it. A cached key whose file is gone falls through and is downloaded again.
	 * Once the FileDownloader starts, the raised count stays until a DOWNLOADED, CANCELLED or
	 * ERROR broadcast, or the updater, calls finishDownload for this key.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// check if pending first
		if (isPending(key)) return true;
		// show progress while preparing
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		showForegroundNotification(notification);
		// The foreground notification above adds one to activeDownloads, so each return before the
		// downloader starts takes it off again with finishDownload.
		if ((cache == null) || (key == null) || (key.length() <= 0))
		{
			finishDownload();
			return false;
		}
		if (!overwrite && cache.isCached(key)) // already downloaded
		{
			final String path = cache.getFilePath(key);
			if ((new File(path)).exists()) // true if file exists
			{
				cache.setStatus(key, CacheItem.ItemStatus.READY);
				broadcastAlreadyInCache(key, path);
				finishDownload();
				return true;
			}
		}
		if (!NetworkUtils.isAvailable())
		{
			finishDownload();
			return false;
		}

		// download to a temporary file
		cache.setStatus(key, CacheItem.ItemStatus.QUEUED);
		new File(cache.getDirectory())
				.mkdirs();    // ensure audio directory exists
		final String temppath = cache.getTempPath(key);
		// TO_PATH below is read back through getFilePath after setPath stores the temporary path.
		cache.setPath(key, temppath);
		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", cache.getFilePath(key));
		intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
		// The downloader is always sent OVERWRITE false. The overwrite argument only decides,
		// above, whether an existing cached file ends the request early.
		intent.putExtra("com.example.audioapp.extra.OVERWRITE", false);
		ArrayList<String> list = new ArrayList<>();
		list.add("text/html"); // send a black list
		intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", list);

		startService(intent);
		// Receivers use isPending to decide whether a finished key lowers the download count.
		trackPending(key);
		return true;
	}


	/**
	 * Each broadcast acts only when its AUDIO_CACHE_FILENAME is the current file, or when the
	 * current map reports the key through isDownloaded. The action checks are separate if
	 * statements, but at most one matches a given action.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String afn = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
			// A missing extra counts as not current.
			final boolean afnCurrent = (afn != null) && (afn.equals(currentFilename));

			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && (afnCurrent || cache.isDownloaded(key)))
				{
					String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
					cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADING);
					trackPending(key);
					broadcastDownloading(key, path);
				}
			}

			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if ((key != null) && (key.length() > 0))
				{
					if (afnCurrent || cache.isDownloaded(key))
					{
						String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

						cache.setLoaded(key, true);
						cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);

						// check if should autoplay
						final boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException ignore)
								{
								}
							}
						}

						// Worked out before removePendingKey, because isPending is false once the
						// key is removed and the count would then never drop.
						boolean complete = afnCurrent || isPending(key);
						removePendingKey(key);
						broadcastDownloaded(key, path);

						if (complete) finishDownload();
					}

					// For another cache file the updater is also started, even when the current
					// map was updated above, so that file records the download too.
					if (!afnCurrent)
					{    // downloaded for a different audio cache
						final String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						// start updater
						startUpdater(afn, key, path, intent);
					}
				}
			}

			if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && (afnCurrent || cache.isDownloaded(key)))
				{
					long progressBytes = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
					String pathDisplay = "";
					if (path != null) pathDisplay = baseName(path);
					// The byte counts are cast to int for the bar; 512000 of 1024000 bytes shows
					// it half full, and a missing TOTAL_BYTES gives a maximum of 0.
					Notification notification = getNotificationBuilder()
							.setContentText(pathDisplay)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && (afnCurrent || cache.isDownloaded(key)))
				{
					// update audio cache
					cache.setStatus(key, CacheItem.ItemStatus.CANCELLED);

					// Releases the count only for a download this service is tracking, so a cancel
					// for a key of another file that was never pending leaves the count alone.
					if (afnCurrent || isPending(key))
					{
						removePendingKey(key);
						finishDownload();
					}
				}
			}
			if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && (afnCurrent || cache.isDownloaded(key)))
				{
					// update audio cache
					cache.setStatus(key, CacheItem.ItemStatus.ERROR);
					// A non-empty message is forwarded with the key; otherwise broadcastError
					// sends a generic ERROR with an empty FILE.
					String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						final Intent errorIntent = new Intent();
						errorIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.example.audioapp.extra.FILE", key);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else broadcastError();

					if (afnCurrent || isPending(key))
					{
						removePendingKey(key);
						finishDownload();
					}
				}
			}
		}
	}


	/**
	 * Merges the current cache into the map registered under filename, adopts that map and
	 * re-registers it under currentFilename. It then deletes the merged file, marks it not found
	 * and drops its registry entry, leaving both maps' items under the current name. It returns
	 * false for an empty name, the current name, or a name with no registered map.
	 */
	private boolean loadMerge(String filename)
	{
		if ((filename == null) || (filename.length() <= 0) || filename.equals(currentFilename)) return false;
		// get the audio cache with the specified filename and merge it into the current audio cache
		AudioCacheMap existing = AudioCacheService.getCache(filename);
		if (existing == null) return false;
		if (existing != null)
		{
			existing.deleteListener = deleteListener;
			existing.statusListener = statusListener;
			// merge
			if ((existing != cache) && (cache != null))
			{
				existing.mergeFrom(cache);
			}
			cache = existing;
			registerCache(currentFilename, cache);
		}
		// delete the merged audio cache file
		File file = getFileStreamPath(filename);
		final String path = file.getAbsolutePath();
		if (file.exists()) new FileDeleter(new FileDeleter.DeleteCallback()
		{
			@Override
			public void onDeleted(boolean success)
			{
			}
		}).execute(path);
		markNotFound(this, filename);
		if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null))
			cacheRegistry.remove(filename);
		return true;
	}


	/**
	 * Acts only when FILENAME equals savingFilename, so results for other files are ignored. Only
	 * SAVED calls markSaved; after CANCELLED or ERROR the changes stay pending and a later
	 * saveIfChanged retries. Each outcome clears savingFilename and then starts any
	 * pendingFilename load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String afn = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

				if ((afn != null) && (afn.equals(savingFilename)))
				{
					markSaved();
					broadcastSaved(afn);
					savingFilename = "";

					// load the next audio cache if specified
					if ((pendingFilename != null) && (pendingFilename.length() > 0))
					{
						load(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String afn = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if ((afn != null) && (afn.equals(savingFilename)))
				{
					broadcastCancelled(afn);
					savingFilename = "";

					// load the next audio cache if specified
					if ((pendingFilename != null) && (pendingFilename.length() > 0))
					{
						load(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String afn = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if ((afn != null) && (afn.equals(savingFilename)))
				{
					broadcastError();
					savingFilename = "";

					// load the next audio cache if specified
					if ((pendingFilename != null) && (pendingFilename.length() > 0))
					{
						load(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}


	/**
	 * A MERGE_AND_DELETE load goes through loadMerge and marks the result changed so the combined
	 * map is saved later. A plain load is adopted only when it is the current file; setCurrentFile
	 * then finds the registered map and merges the current cache into it. A plain LOADED for any
	 * other file only clears loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0))
				{
					if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false))
					{        // merge and delete
						if (loadMerge(filename))
						{
							markChanged();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename))
					{
						setCurrentFile(filename, true);
						// if this was the pending audio then clear pending audio
						if (filename.equals(pendingFilename)) pendingFilename = "";
						markChanged();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
					// A merge load, or a load of a file that is not the current one, ends here too.
					if (filename.equals(loadingFilename)) loadingFilename = "";
				}
			}

			if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if ((filename != null) && (filename.equals(loadingFilename)))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}

			if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				// For a merge load, the missing file is only recorded as not found, and no error
				// is broadcast.
				if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false))
				{        // merge and delete
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if ((filename != null) && (filename.equals(loadingFilename)))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}

			if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				// Errors from a merge load are ignored, so they do not clear loadingFilename or
				// send an error.
				if (!intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false))
				{    // not merge and delete
					if ((filename != null) && (filename.equals(loadingFilename)))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}


	/**
	 * The updater reports on downloads recorded into a cache file other than the current one.
	 * SAVED fires the autoplay intent if requested and broadcasts DOWNLOADED either way. Only a
	 * pending key also leaves the pending set and lowers the download count, which CANCELLED and
	 * ERROR do as well.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{

					String path = intent.getStringExtra("com.example.audioapp.extra.PATH");

					final boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
					if (autoplay)
					{
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ignore)
							{
							}
						}
					}

					if (isPending(key))
					{
						removePendingKey(key);
						broadcastDownloaded(key, path);
						finishDownload();
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					if (isPending(key))
					{
						removePendingKey(key);
						finishDownload();
					}
				}
			}
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					if (isPending(key))
					{
						removePendingKey(key);
						finishDownload();
					}
				}
			}
		}
	}


	/**
	 * Sent when the downloader reports a key as started, after that key's status is set to
	 * DOWNLOADING.
	 */
	void broadcastDownloading(String key, String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);

	}


	/**
	 * These accessors delegate to the current map. After onDestroy sets cache to null they return
	 * CacheItem.empty(), false or "" and ignore setters, instead of throwing.
	 */
	public final CacheItem getItem(String key)
	{
		if (cache != null) return cache.getItem(key);
		return CacheItem.empty();
	}


	public final boolean isDownloaded(String key)
	{
		if (cache != null) return cache.isDownloaded(key);
		return false;
	}


	/**
	 * "Saved" here means cache.isCached, which is the same check download and delete use to find
	 * an existing file path.
	 */
	public final boolean isSaved(String key)
	{
		if (cache != null) return cache.isCached(key);
		return false;
	}


	public final String getFilePath(String key)
	{
		if (cache != null) return cache.getFilePath(key);
		return "";
	}


	public final String getFileName(String key)
	{
		if (cache != null) return cache.getFileName(key);
		return "";
	}


	public final String getCurrentPath()
	{
		if (cache != null) return cache.getDirectory();
		return "";
	}


	public final void setStatus(String key, CacheItem.ItemStatus status)
	{
		if (cache != null) cache.setStatus(key, status);
	}


	public final void setLoaded(String key, boolean loaded)
	{
		if (cache != null) cache.setLoaded(key, loaded);
	}


	public final void setProgress(String key, int progress)
	{
		if (cache != null) cache.setProgress(key, progress);
	}


	public final void updateItem(String key, int progress, CacheItem.ItemStatus status)
	{
		if (cache != null) cache.updateItem(key, progress, status);
	}


}
