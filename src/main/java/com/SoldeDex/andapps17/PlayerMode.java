package com.SoldeDex.andapps17;

/**
 * How an episode is played when the user presses play: streamed from the network, or downloaded
 * to the cache first.
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
