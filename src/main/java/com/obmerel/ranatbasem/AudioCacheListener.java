package com.obmerel.ranatbasem;

/**
 * Marks a party of the download cache. Its nested listener is told of entry status changes.
 */
public interface AudioCacheListener
{
    /**
     * Told by an AudioCacheMap each time the state of one of its entries changes.
     */
    interface CacheStatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
