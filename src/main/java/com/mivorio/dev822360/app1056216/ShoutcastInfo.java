package com.mivorio.dev822360.app1056216;

/**
 * What a live stream's status page tells: whether the stream is up, its listeners, bitrate and the song playing.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero while the stream is up. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle = "";

    /** The info that stands for "no stream data"; compared by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
