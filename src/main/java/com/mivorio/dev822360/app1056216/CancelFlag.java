package com.mivorio.dev822360.app1056216;

/**
 * The plain DownloadTask: a flag that one thread sets and another reads.
 */
public class CancelFlag implements DownloadTask {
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
