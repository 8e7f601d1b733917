package com.SoldeDex.andapps17;

/**
 * A running track-info lookup that a screen can stop.
 */
public interface TrackInfoTask {

    /**
     * Same signature as Future.cancel, so a FutureTask subclass implements it with no extra code.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
