package com.Milevan.Abdullah;

/**
 * Implemented by AudioCacheService. No member of it is called yet.
 */
public interface AudioCacheCallback
{
}
