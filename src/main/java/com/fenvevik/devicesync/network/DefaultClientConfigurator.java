package com.fenvevik.devicesync.network;

import okhttp3.OkHttpClient;

/**
 * The default implementation of ClientConfigurator interface.
 */
public class DefaultClientConfigurator implements ClientConfigurator {

    /**
     * Leaves the shared builder as it is, so both Retrofit instances get the default OkHttp
     * settings.
     */
    public void configure(final OkHttpClient.Builder clientBuilder) {
        //do nothing
    }
}
