/*
 * A plain mutable record that AudioCacheMap keeps per URL key. Its defaults describe an item with
 * nothing downloaded, and empty() hands those out, new on each call.
 */
package com.Milevan.Abdullah;

/**
 * One cached audio file: where it is, how far its download has come, and whether it is complete.
 */
public class CacheItem
{
	public enum ItemStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String     path     = "";
	public ItemStatus status   = ItemStatus.READY;
	public int        progress = 0;
	public boolean    loaded   = false;

	/**
	 * What is given for a key that is not in the cache.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
