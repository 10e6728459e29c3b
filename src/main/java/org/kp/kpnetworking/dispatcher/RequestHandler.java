/*
 * Wraps an HTTPClient behind a small request API and builds that client from collected settings.
 * Callers fill a RequestHandlerBuilder with cache, trust, pinning, cookie and logging settings;
 * build() passes the builder to the RequestHandler constructor, which creates an OkHTTPClient from
 * those fields. After that, every request and cancel call is forwarded unchanged to the client,
 * and the handler keeps no other state.
 */
package org.kp.kpnetworking.dispatcher;

import android.content.res.AssetManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.kp.kpnetworking.httpclients.ClientFetchDataListener;
import org.kp.kpnetworking.httpclients.HTTPClient;
import org.kp.kpnetworking.httpclients.okhttp.OkHTTPClient;
import org.kp.kpnetworking.request.BaseRequestConfig;
import org.kp.kpnetworking.response.Response;
import org.kp.kpsecurity.certificates.PinningMode;

public class RequestHandler {

    /**
     * The no-argument constructor leaves this null, so it must be assigned before any request or
     * cancel method runs.
     */
    public HTTPClient httpClient;

    public RequestHandler() {

    }

    /**
     * Make a request
     * @param requestConfig request configuration holding all information required to make a call
     * @return the response of the call
     */
    public Response makeRequest(@NonNull final BaseRequestConfig requestConfig) {
        // Blocks for the result: HTTPClient picks the method from the config's request type and
        // returns its Response.
        return httpClient.makeRequest(requestConfig);
    }

    /**
     * Make a request
     * @param requestConfig request configuration holding all information required to make a call
     * @param listener response listener
     */
    public void makeRequest(@NonNull final BaseRequestConfig requestConfig, @NonNull ClientFetchDataListener listener) {
        // The arguments are passed in the order HTTPClient expects, listener first; the result
        // arrives later through the listener.
        httpClient.makeRequest(listener, requestConfig);
    }

    /**
     * Cancels all pending requests
     */
    public void cancelAllRequests() {
        httpClient.cancelAllRequests();
    }

    /**
     * Cancels all pending requests with a given tag.
     * @param tag tag of the requests to cancel
     */
    public void cancelRequestsForTag(@NonNull final String tag) {
        // Delegates to the client's tag-based cancel method with the caller's tag.
        httpClient.cancelRequest(tag);
    }

    /**
     * Every builder field is read once here, so changes made to the builder after build() do not
     * reach this handler. Unset fields reach OkHTTPClient as null or false.
     */
    public RequestHandler(RequestHandlerBuilder builder) {
        httpClient = new OkHTTPClient(builder.cacheDir,
                                      builder.cacheSize,
                                      builder.trustManager,
                                      builder.socketFactory,
                                      builder.pinningMode,
                                      builder.assetManager,
                                      builder.cookiesEnabled,
                                      builder.loggingEnabled);
    }

    /**
     * Holds settings in public fields; every setter except supportCookies returns the builder, so
     * calls can be chained before build().
     */
    public static class RequestHandlerBuilder {

        public File cacheDir;
        public Long cacheSize;
        public X509TrustManager trustManager;
        public SSLSocketFactory socketFactory;
        public PinningMode pinningMode;
        public AssetManager assetManager;
        public boolean cookiesEnabled;
        public boolean loggingEnabled;


        public RequestHandlerBuilder() {

        }

        /**
         * Sets only the cache and custom trust fields; pinning and asset manager stay null and
         * cookies and logging stay false.
         */
        public RequestHandlerBuilder(@Nullable File cacheDir,
                                     @Nullable Long cacheSize,
                                     @Nullable X509TrustManager trustManager,
                                     @Nullable SSLSocketFactory socketFactory) {
            this.cacheDir = cacheDir;
            this.cacheSize = cacheSize;
            this.trustManager = trustManager;
            this.socketFactory = socketFactory;
        }

        public RequestHandlerBuilder setCaching(File cacheDir, @Nullable final Long cacheSize) {
            this.cacheDir = cacheDir;
            this.cacheSize = cacheSize;
            return this;
        }

        public RequestHandlerBuilder setCertificatePinning(@NonNull PinningMode pinningMode, @NonNull AssetManager assetManager) {
            this.pinningMode = pinningMode;
            this.assetManager = assetManager;
            return this;
        }

        /**
         * Overwrites any trust manager and socket factory given to the four-argument constructor.
         */
        public RequestHandlerBuilder setCustomCertificatePinning(X509TrustManager trustManager, SSLSocketFactory socketFactory) {
            this.trustManager = trustManager;
            this.socketFactory = socketFactory;
            return this;
        }

        public RequestHandlerBuilder enableLogging() {
            this.loggingEnabled = true;
            return this;
        }

        /**
         * Returns void, so it cannot sit inside a chain of builder calls.
         */
        public void supportCookies(boolean cookiesEnabled) {
            this.cookiesEnabled = cookiesEnabled;
        }

        /**
         * Each call creates a new handler with a new client built from the current fields.
         */
        public RequestHandler build() {
            return new RequestHandler(this);
        }
    }
}
