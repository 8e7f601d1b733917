package com.SoldeDex.andapps17;

/**
 * Cancel flag set on one thread and read on another.
 */
public class CancelSignal implements Cancellable {

    /**
     * Volatile, so a cancel made on one thread is seen by the reader on the other without locking.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
