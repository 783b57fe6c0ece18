/*
 * Holds cache entries in insertion order, evicting the eldest once the size exceeds capacity and
 * deleting its file in the background through FileDeleter, with the result reported to
 * deleteListener. Setters create an entry on first use via obtain, while getters hand back a fresh
 * empty CacheItem for an absent key, so callers never see null. write and read share a
 * tab-separated format, so the two must change together.
 */
package com.Milevan.Abdullah;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps the source URL of each cached audio file to its CacheItem. It holds at most capacity
 * entries: one more drops the eldest and deletes its file. The saver, loader and updater keep it
 * in a private file, one entry a line: key, path, status, progress and loaded, split by tabs.
 * Other services read and write it on their worker threads, so every access is synchronized.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String filename, String path, boolean success);
	}

	/**
	 * With capacity 0, each new entry is evicted right after it is put, because size 1 exceeds 0,
	 * so this map stays empty.
	 */
	public static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

	/**
	 * Called only from setStatus, and only on a real change; may be null.
	 */
	StatusListener statusListener;
	DeleteListener deleteListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>()
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
		{
			// LinkedHashMap calls this after every put, including those from putAll and read. With
			// capacity 3, a fourth new key makes the size 4, so the first-inserted entry is
			// dropped and its file deleted. Replacing an existing key changes neither the size nor
			// the order.
			if (size() <= capacity) return false;
			deleteFile(eldest.getKey(), eldest.getValue().path);
			return true;
		}
	};

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	private void deleteFile(final String key, final String path)
	{
		// A missing file skips the delete, and the listener is then never told.
		if (!new File(path).exists()) return;
		// The delete runs as a FileDeleter task after the entry has already left the map, so key
		// and path are captured here for the listener.
		new FileDeleter(new FileDeleter.DeleteCallback()
		{
			@Override
			public void onDeleted(boolean success)
			{
				if (deleteListener != null) deleteListener.onDeleted(key, path, success);
			}
		}).execute(path);
	}

	/**
	 * Every setter goes through this, so setting any field of an unknown key adds an entry, which
	 * may evict the eldest.
	 */
	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean isCached(String key)
	{
		// An entry counts as cached once it has a non-empty path, whatever its status.
		return getItem(key).path.length() > 0;
	}

	public synchronized boolean isDownloaded(String key)
	{
		return getItem(key).loaded;
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// An absent key gets a new item each time, so changes made to it are not stored.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized String getFilePath(String key)
	{
		return getItem(key).path;
	}

	public synchronized String getFileName(String key)
	{
		String path = getFilePath(key);
		// With no '/', lastIndexOf gives -1 and the whole path is returned; an absent key gives an
		// empty name.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getDirectory()
	{
		// It reads no map state, so it needs no lock; the directory is not created here.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "audio_cache").getAbsolutePath();
	}

	/**
	 * The file a download of key is written to: the last segment of the URL, made safe for a file
	 * name, behind the key's hash so that equal names from other URLs do not meet.
	 */
	public String getTempPath(String key)
	{
		// Example: a key ending in "my song.mp3" gives the name "my_song.mp3". A negative hashCode
		// shows as eight hex digits.
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
	}

	public synchronized void setPath(String key, String path)
	{
		obtain(key).path = path;
	}

	public synchronized void setLoaded(String key, boolean loaded)
	{
		obtain(key).loaded = loaded;
	}

	public synchronized void setProgress(String key, int progress)
	{
		obtain(key).progress = progress;
	}

	/**
	 * The status listener is told only when the status really changes.
	 */
	public synchronized void setStatus(String key, CacheItem.ItemStatus status)
	{
		CacheItem item = obtain(key);
		// Comparing first keeps repeated progress updates with an unchanged status from notifying
		// the listener each time.
		if (item.status == status) return;
		item.status = status;
		if (statusListener != null) statusListener.onStatusChanged(key, status);
	}

	public synchronized void updateItem(String key, int progress, CacheItem.ItemStatus status)
	{
		// Both calls run under this lock, so no synchronized reader sees the new progress with the
		// old status.
		setProgress(key, progress);
		setStatus(key, status);
	}

	/**
	 * Takes in every entry of other, replacing those with the same key.
	 */
	public synchronized void mergeFrom(AudioCacheMap other)
	{
		// Locking other keeps it from changing mid-copy. The CacheItem objects end up shared by
		// both maps, and copying past capacity evicts entries and deletes their files.
		synchronized (other)
		{
			items.putAll(other.items);
		}
	}

	public synchronized void write(Context context, String filename) throws IOException
	{
		Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
		try
		{
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				// Keys and paths must hold no tab or newline, because read splits each line on
				// tabs.
				writer.write(entry.getKey() + "\t" + item.path + "\t" + item.status.name() + "\t" + item.progress + "\t" + item.loaded + "\n");
			}
		}
		finally
		{
			writer.close();
		}
	}

	/**
	 * Adds the entries of the private file filename; FileNotFoundException where it is missing.
	 */
	public synchronized void read(Context context, String filename) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Empty middle fields are kept by split, so an empty path still sits at index 1; a
				// blank line gives one field and fails at fields[1].
				String[] fields = line.split("\t");
				CacheItem item = new CacheItem();
				try
				{
					item.path = fields[1];
					item.status = CacheItem.ItemStatus.valueOf(fields[2]);
					item.progress = Integer.parseInt(fields[3]);
					item.loaded = Boolean.parseBoolean(fields[4]);
				}
				catch (RuntimeException e)
				{
					// A malformed line stops the read, and the entries put before it stay in the
					// map.
					throw new IOException("Unreadable audio cache entry: " + line, e);
				}
				// An existing entry with the same key is replaced; a new one may evict the eldest.
				items.put(fields[0], item);
			}
		}
		finally
		{
			reader.close();
		}
	}
}
