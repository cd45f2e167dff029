package com.obmerel.ranatbasem;

/**
 * One entry of an AudioCacheMap: the state of a track's URI in the download cache and, once it
 * has been downloaded, the name of its file in the cache folder.
 */
public class CacheItem
{
    /**
     * States an entry goes through: QUEUED and DOWNLOADING while a download runs, DOWNLOADED when
     * it ended well, CANCELLED or ERROR when not; PLAYING, STREAMING, PAUSED and STOPPED mirror
     * playback; READY is a file found already on disk or a file just deleted.
     */
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, READY, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** Size kept for the entry; the screen's restart sets it back to 0. */
    public int size;
    /** A pinned entry gives way only when no unpinned one is left to evict. */
    public boolean pinned;
    /** Set once the file was confirmed on disk; cleared when it is found missing. */
    public boolean downloaded;
    /** Name of the file in the cache folder, "" while there is none. */
    public String filename = "";

    /**
     * The one shared entry handed out for a URI the map does not hold. It must not be changed.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
