/*
 * Keeps one shared RequestHandler for the process. The first init call builds it, either from a
 * Context's cache directory and the given trust settings or from a caller's builder. Later init
 * calls return the existing handler and ignore their arguments. getInstance throws until an init
 * has run.
 */
package org.kp.kpnetworking.dispatcher;

import android.content.Context;

import androidx.annotation.Nullable;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class RequestHandlerSingleton {

    public static RequestHandler instance;

    public static synchronized RequestHandler getInstance() {
        if (instance == null) {
            throw new IllegalArgumentException("Request handler must be initialized prior to use");
        }
        return instance;
    }

    public static synchronized RequestHandler init(@Nullable final Context context,
                                                   @Nullable final Long cacheSize,
                                                   @Nullable final X509TrustManager trustManager,
                                                   @Nullable final SSLSocketFactory socketFactory) {
        if (instance == null) {
            if (context != null) {
                instance = new RequestHandler.RequestHandlerBuilder(context.getCacheDir(), cacheSize, trustManager, socketFactory).build();
            } else {
                // Without a Context there is no cache directory, so the given cacheSize is dropped
                // as well and both reach the builder as null.
                instance = new RequestHandler.RequestHandlerBuilder(null, null, trustManager, socketFactory).build();
            }
        }
        return instance;
    }

    public static synchronized RequestHandler init(RequestHandler.RequestHandlerBuilder builder) {
        if (instance == null) {
            instance = builder.build();
        }
        return instance;
    }
}
