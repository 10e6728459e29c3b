package com.fenvevik.devicesync.network;

/**
 * Interface that allows to add/modify default OkHttpClient Builder.
 *
 */

public interface ClientConfigurator {
}
