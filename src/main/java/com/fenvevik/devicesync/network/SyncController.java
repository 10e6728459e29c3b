package com.fenvevik.devicesync.network;

/**
 * An interface that allows to run and stop sync manually.
 *
 */
public interface SyncController {

    /**
     * Launches data sync with the backend server.
     */
    void start();

    /**
     * Stop scheduled data sync.
     */
    void stop();
}
