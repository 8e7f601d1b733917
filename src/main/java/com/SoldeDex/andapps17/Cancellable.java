package com.SoldeDex.andapps17;

/**
 * A task that another thread can ask to stop.
 */
public interface Cancellable {

    /**
     * Only asks: the task stops at its own next check of isCancelled.
     */
    void cancel();

    boolean isCancelled();
}
