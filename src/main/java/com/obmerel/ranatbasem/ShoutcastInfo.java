package com.obmerel.ranatbasem;

/**
 * The figures a live stream's server reports on its status page /7.html, as ShoutcastInfoTask reads
 * them. The max listeners figure is the server's limit on listeners, so it is given both as
 * listenerLimit (shown with the current listeners) and as maxListeners. The reported (unique)
 * listeners figure is not kept.
 */
public class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo( "" );

    /** 0 when the server has no source (offline), else 1. */
    public int status;
    public int currentListeners;
    public int listenerLimit;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String songTitle;

    ShoutcastInfo( String songTitle )
    {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The song now playing; empty, never null, when there is none.
     */
    public String getSongTitle()
    {
        return songTitle;
    }

    /**
     * The one instance that stands for no info: the page could not be fetched or read. The screen
     * compares against it by reference.
     */
    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }
}
