package com.mivorio.dev822360.app1056216;

/**
 * A cancel request that a running load, save or download looks at.
 */
public interface DownloadTask {
    void cancel();

    boolean isCancelled();
}
