/*
 * Wraps OkHttp to send GET, POST, PUT and DELETE requests described by BaseRequestConfig objects.
 * Requests can run asynchronously through a callback, or synchronously and return the library's
 * own Response type. The constructor builds one shared OkHttpClient from optional cache, TLS,
 * certificate pinning, cookie and logging settings, and per-request timeouts derive a sibling
 * client from it. Each request path turns the configuration into headers, a URL with query
 * parameters appended and a Request with matching cache directives, then creates a Call. Every
 * Call is recorded in callQueue with its tag so it can be cancelled by tag or all at once, and
 * onFinish removes it; the methods that change the queue are synchronized on this instance.
 */
package org.kp.kpnetworking.httpclients.okhttp;

import android.content.res.AssetManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.kp.kpnetworking.KPNetworkLog;
import org.kp.kpnetworking.httpclients.ClientFetchDataListener;
import org.kp.kpnetworking.httpclients.HTTPClient;
import org.kp.kpnetworking.httpclients.RequestFinishedCallback;
import org.kp.kpnetworking.request.AttachmentRequestConfig;
import org.kp.kpnetworking.request.BaseRequestConfig;
import org.kp.kpnetworking.response.Response;
import org.kp.kpsecurity.certificates.CertificateHelper;
import org.kp.kpsecurity.certificates.CertificateUtility;
import org.kp.kpsecurity.certificates.PinningMode;

/**
 * This client can be used to set up {@link OkHttpClient} with caching capabilities
 * (see {@link OkHttpClient#cache()}).
 */
public class OkHTTPClient extends HTTPClient implements RequestFinishedCallback {

    /**
     * Log tag for the KPNetworkLog messages below; it is the simple name of the OkHttp library
     * class, "OkHttpClient", not of this wrapper.
     */
    public static final String TAG = OkHttpClient.class.getSimpleName();

    /**
     * Shared base client built once by the constructor; getOkHttpClientForRequest either returns
     * it or derives a copy with other timeouts from it.
     */
    public OkHttpClient okHttpClient;
    /**
     * Calls that have been created but not yet reported finished or cancelled, each paired with
     * its configuration's call tag. It is a plain LinkedList, so changes go through the
     * synchronized addCall, onFinish, cancelRequest and cancelAllRequests, while getCallQueue
     * hands out the same live list without locking.
     */
    public Queue<KPCall> callQueue;

    /**
     * Creates the client and configures the underlying OkHttpClient.
     *
     * @param cacheDir         directory for caching
     * @param maxSizeInBytes   maximum number of bytes the cache may use
     * @param trustManager     X509TrustManager object
     * @param sslSocketFactory SSLSocketFactory object
     * @param pinningMode      PinningMode object
     * @param assetManager     AssetManager object
     * @param enableCookies    whether cookies are enabled for the client
     * @param enableLogging    whether logging is enabled for the client
     */
    public OkHTTPClient(@Nullable File cacheDir,
                        @Nullable Long maxSizeInBytes,
                        @Nullable X509TrustManager trustManager,
                        @Nullable SSLSocketFactory sslSocketFactory,
                        @Nullable PinningMode pinningMode,
                        @Nullable AssetManager assetManager,
                        boolean enableCookies,
                        boolean enableLogging) {
        // Starts from the library's default settings; every option below is layered onto this one
        // builder before build() freezes it.
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        callQueue = new LinkedList<>();

        if (cacheDir != null) {
            // Without an explicit size the cache gets 10 * 1024 * 1024 = 10,485,760 bytes (10
            // MiB); a null cacheDir skips caching entirely, whatever maxSizeInBytes says.
            Long maxSize = maxSizeInBytes == null ? (10 * 1024 * 1024L) : maxSizeInBytes;

            builder.cache(new Cache(cacheDir, maxSize));
        }

        // Custom TLS applies only when both the trust manager and the socket factory are given;
        // either one alone is ignored.
        if (trustManager != null && sslSocketFactory != null) {
            builder.sslSocketFactory(sslSocketFactory, trustManager);
        }

        // Pinning runs after the custom TLS step, so when pinningMode is set its socket factory
        // and trust manager replace any pair set just above. The same pinning trust manager backs
        // both the SSL context and the builder.
        if (pinningMode != null) {
            CertificateHelper.loadCertificates(assetManager);
            X509TrustManager pinningTrustManager = CertificateHelper.buildTrustManager(pinningMode);
            builder.sslSocketFactory(CertificateUtility.buildSSLContext(new TrustManager[]{pinningTrustManager}).getSocketFactory(),
                    pinningTrustManager);
        }

        if (enableCookies) {
            builder.cookieJar(KPCookieJar.getInstance());
        }

        if (enableLogging) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            // BODY level logs request and response lines, headers and bodies, so the payload of
            // every call through this client reaches the log.
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(loggingInterceptor);
        }

        okHttpClient = builder.build();
    }

    /**
     * Resolves the media type for string request bodies from the Content-Type header, whose lookup
     * in OkHttp Headers ignores case. A missing header yields JSON in UTF-8. A present but
     * unparseable value, such as "json" with no slash, raises IllegalArgumentException instead of
     * falling back, so a bad header fails while the request is built rather than when it is sent.
     */
    @NonNull
    public static MediaType getMediaType(Headers headers) {
        String contentType = headers.get("Content-Type");

        if (contentType == null) {
            // this is the default for this client
            return Objects.requireNonNull(MediaType.parse("application/json; charset=utf-8"));
        }

        MediaType mediaType = MediaType.parse(contentType);

        if (mediaType == null) {
            throw new IllegalArgumentException(String.format("The %1$s with value %2$s could not be parsed into a MediaType. Is it a valid %1$s header?", "Content-Type", contentType));
        }

        return mediaType;
    }

    /**
     * Registers a call so the cancel methods can find it; it is synchronized with them and
     * onFinish because calls are added on the caller's thread while cancellation and removal can
     * run on other threads.
     */
    public final synchronized void addCall(KPCall call) {
        callQueue.add(call);
    }

    /**
     * Builds a DELETE that carries a body only when the configuration has one; with a null body
     * OkHttp sends a bare DELETE, while an empty string is still sent as a body typed by
     * getMediaType.
     */
    public final Request buildDeleteRequest(BaseRequestConfig configuration, Headers headers, String urlWithAppendedParams) {
        RequestBody body = null;
        CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
        // Set optional body
        if (configuration.getBody() != null) {
            body = RequestBody.create(getMediaType(headers), configuration.getBody());
        }
        Request.Builder deleteRequest = new Request.Builder().url(urlWithAppendedParams).headers(headers).delete(body);
        // isCaching false adds no-store, so the response is not written to the cache;
        // canBeRetrievedViaCache false adds no-cache, so any cached copy must be revalidated with
        // the server. With both true the CacheControl has no directives.
        if (!configuration.isCaching()) {
            cacheControlBuilder.noStore();
        }
        if (!configuration.canBeRetrievedViaCache()) {
            cacheControlBuilder.noCache();
        }
        // Set after headers(), so these directives replace any Cache-Control value from the
        // configuration's headers, and an empty CacheControl clears that header altogether.
        deleteRequest.cacheControl(cacheControlBuilder.build());
        return deleteRequest.build();
    }

    /**
     * GET counterpart of buildDeleteRequest with no body; the same two flags map to no-store and
     * no-cache.
     */
    public final Request buildGetRequest(BaseRequestConfig configuration, Headers headers, String urlWithAppendedParams) {
        CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
        Request.Builder getRequest = new Request.Builder().url(urlWithAppendedParams).headers(headers);
        if (!configuration.isCaching()) {
            cacheControlBuilder.noStore();
        }
        if (!configuration.canBeRetrievedViaCache()) {
            cacheControlBuilder.noCache();
        }
        getRequest.cacheControl(cacheControlBuilder.build());
        return getRequest.build();
    }

    /**
     * Cancels every tracked call and empties the queue. Removal goes through the iterator, which
     * keeps the LinkedList walk valid. Because the lock is held, an onFinish for one of these
     * calls waits and then finds nothing to remove.
     */
    @Override
    public synchronized void cancelAllRequests() {
        KPNetworkLog.i(TAG, "Cancelling all calls");
        Iterator<KPCall> iterator = callQueue.iterator();
        while (iterator.hasNext()) {
            KPCall kpCall = iterator.next();
            Call call = kpCall.getCall();

            Request request = call.request();
            KPNetworkLog.i(TAG, "Cancelling request: " + request);

            // Cancelling an enqueued call makes OkHttp report a failure to its callback, and a
            // blocking execute() on another thread ends with an IOException.
            call.cancel();

            iterator.remove();
        }
    }

    /**
     * Cancels and removes every tracked call whose tag equals the given one, so duplicate tags are
     * all cancelled together. The comparison is tag.equals(...), so tag must be non-null, and
     * calls registered with a null tag never match.
     */
    @Override
    public synchronized void cancelRequest(String tag) {
        KPNetworkLog.i(TAG, "Cancelling all calls w/ tag: " + tag);

        Iterator<KPCall> iterator = callQueue.iterator();
        while (iterator.hasNext()) {
            KPCall kpCall = iterator.next();
            String kpCallTag = kpCall.getTag();
            if (tag.equals(kpCallTag)) {
                Call call = kpCall.getCall();

                Request request = call.request();
                KPNetworkLog.i(TAG, "Cancelling request: " + request);

                call.cancel();

                iterator.remove();
            }
        }
    }

    /**
     * Creates a new OkHttp Request object to be used for a POST request
     *
     * @param configuration         the configuration of the request to be built
     * @param urlWithAppendedParams the url to be used in the request as well as appended params
     */
    public final Request buildPostRequest(BaseRequestConfig configuration, Headers headers, String urlWithAppendedParams) {
        Request.Builder rawRequest = new Request.Builder();
        CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
        rawRequest.url(urlWithAppendedParams).headers(headers);

        // A null or empty body is sent as an empty POST.
        if (configuration.getBody() != null && !configuration.getBody().isEmpty()) {
            RequestBody body = RequestBody.create(getMediaType(headers), configuration.getBody());
            rawRequest.post(body);
        } else {
            // OkHttp refuses a POST without a body, so an empty byte array with a null media type
            // is sent; it adds no Content-Type of its own, unlike the typed body on the other
            // branch.
            rawRequest.post(RequestBody.create(null, new byte[0]));
        }

        if (!configuration.isCaching()) {
            cacheControlBuilder.noStore();
        }
        if (!configuration.canBeRetrievedViaCache()) {
            cacheControlBuilder.noCache();
        }

        rawRequest.cacheControl(cacheControlBuilder.build());
        return rawRequest.build();
    }

    /**
     * Posts the RequestBody prepared on the AttachmentRequestConfig unchanged; getMediaType is not
     * consulted, so the content type comes from that body.
     */
    public final Request buildPostAttachmentRequest(AttachmentRequestConfig configuration, Headers headers, String urlWithAppendedParams) {
        RequestBody requestBody = configuration.getRequestBody();

        Request.Builder rawRequest = new Request.Builder();
        CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
        rawRequest.url(urlWithAppendedParams)
                .headers(headers)
                .post(requestBody);

        if (!configuration.isCaching()) {
            cacheControlBuilder.noStore();
        }
        if (!configuration.canBeRetrievedViaCache()) {
            cacheControlBuilder.noCache();
        }

        rawRequest.cacheControl(cacheControlBuilder.build());
        return rawRequest.build();
    }

    public final Request buildPutRequest(BaseRequestConfig configuration, Headers headers, String urlWithAppendedParams) {
        CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
        // Unlike POST, a body is always built here; a null body from the configuration is sent
        // as an empty body.
        RequestBody body = RequestBody.create(getMediaType(headers), configuration.getBody() == null ? "" : configuration.getBody());
        // The body, empty or not, carries the media type from getMediaType, so an empty PUT still
        // declares JSON in UTF-8 when no Content-Type header is given.
        Request.Builder putRequest = new Request.Builder().url(urlWithAppendedParams).headers(headers).put(body);
        if (!configuration.isCaching()) {
            cacheControlBuilder.noStore();
        }
        if (!configuration.canBeRetrievedViaCache()) {
            cacheControlBuilder.noCache();
        }
        putRequest.cacheControl(cacheControlBuilder.build());
        return putRequest.build();
    }

    /**
     * PUT counterpart of buildPostAttachmentRequest: the configuration's prebuilt RequestBody is
     * sent unchanged, with the usual cache directives.
     */
    public final Request buildPutAttachmentRequest(AttachmentRequestConfig configuration, Headers headers, String urlWithAppendedParams) {
        CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
        RequestBody requestBody = configuration.getRequestBody();
        Request.Builder putRequestBuilder = new Request.Builder().url(urlWithAppendedParams).headers(headers).put(requestBody);
        if (!configuration.isCaching()) {
            cacheControlBuilder.noStore();
        }
        if (!configuration.canBeRetrievedViaCache()) {
            cacheControlBuilder.noCache();
        }
        putRequestBuilder.cacheControl(cacheControlBuilder.build());
        return putRequestBuilder.build();
    }

    /**
     * Returns the live queue itself, not a copy, and without taking the lock that guards its other
     * uses.
     */
    public Queue<KPCall> getCallQueue() {
        return callQueue;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Returns a client with the request's timeouts, or the shared client when the defaults apply.
     */
    public OkHttpClient getOkHttpClientForRequest(BaseRequestConfig configuration) {
        OkHttpClient client;
        // newBuilder() derives from the shared client, so the derived one reuses its connection
        // pool, dispatcher, cache and interceptors. All three timeouts are taken from the
        // configuration together, in milliseconds, so a configuration that changes one must supply
        // sensible values for the others. A new client object is built for each such request.
        if (!configuration.hasDefaultTimeout()){
            client = okHttpClient.newBuilder().readTimeout(configuration.getReadTimeout(), TimeUnit.MILLISECONDS).writeTimeout(configuration.getWriteTimeout(), TimeUnit.MILLISECONDS).connectTimeout(configuration.getConnectTimeout(), TimeUnit.MILLISECONDS).build();
        }
        else{
            client = okHttpClient;
        }
        return client;
    }

    /**
     * Asynchronous GET. The call is added to the queue before enqueue, so it is already tracked
     * when the callback, which receives this client as its RequestFinishedCallback, can report
     * completion. In the reverse order, a finish reported before registration would find nothing
     * to remove, and the entry added afterwards would stay. The other asynchronous methods follow
     * the same steps with a different request builder.
     */
    @Override
    public void getRequest(ClientFetchDataListener dataListener, BaseRequestConfig configuration) {
        Headers headers = Headers.of(configuration.getHeaders());
        String urlWithAppendedParams = getUrlWithParamsAppended(configuration.getParams(), configuration.getUrl());
        Request getRequest = buildGetRequest(configuration, headers, urlWithAppendedParams);
        OkHttpClient httpClient = getOkHttpClientForRequest(configuration);
        Call call = httpClient.newCall(getRequest);
        addCall(new KPCall(call, configuration.getCallTag()));
        call.enqueue(new OkHTTPCallback(dataListener, this));
    }

    /**
     * Asynchronous POST; a null or empty body becomes an empty POST as in buildPostRequest.
     */
    @Override
    public void postRequest(ClientFetchDataListener dataListener, BaseRequestConfig configuration) {
        Headers headers = Headers.of(configuration.getHeaders());
        String urlWithAppendedParams = getUrlWithParamsAppended(configuration.getParams(), configuration.getUrl());
        Request postRequest = buildPostRequest(configuration, headers, urlWithAppendedParams);
        OkHttpClient httpClient = getOkHttpClientForRequest(configuration);
        Call call = httpClient.newCall(postRequest);
        addCall(new KPCall(call, configuration.getCallTag()));
        call.enqueue(new OkHTTPCallback(dataListener, this));
    }

    /**
     * Asynchronous attachment POST. The cast requires an AttachmentRequestConfig and throws
     * ClassCastException otherwise. Unlike the synchronous version, it always sends the prebuilt
     * RequestBody and neither checks nor uses a string body.
     */
    @Override
    public void postAttatchmentRequest(ClientFetchDataListener dataListener, BaseRequestConfig configuration) {
        Headers headers = Headers.of(configuration.getHeaders());
        String urlWithAppendedParams = getUrlWithParamsAppended(configuration.getParams(), configuration.getUrl());
        Request attachmentRequest = buildPostAttachmentRequest((AttachmentRequestConfig) configuration, headers, urlWithAppendedParams);
        OkHttpClient httpClient = getOkHttpClientForRequest(configuration);
        Call call = httpClient.newCall(attachmentRequest);
        addCall(new KPCall(call, configuration.getCallTag()));
        call.enqueue(new OkHTTPCallback(dataListener, this));
    }

    /**
     * Asynchronous PUT; a null body is sent as an empty typed body.
     */
    @Override
    public void putRequest(ClientFetchDataListener dataListener, BaseRequestConfig configuration) {
        Headers headers = Headers.of(configuration.getHeaders());
        String urlWithAppendedParams = getUrlWithParamsAppended(configuration.getParams(), configuration.getUrl());
        Request putRequest = buildPutRequest(configuration, headers, urlWithAppendedParams);
        OkHttpClient httpClient = getOkHttpClientForRequest(configuration);
        Call call = httpClient.newCall(putRequest);
        addCall(new KPCall(call, configuration.getCallTag()));
        call.enqueue(new OkHTTPCallback(dataListener, this));
    }

    /**
     * Asynchronous attachment PUT with the same cast and the same prebuilt-body-only behaviour as
     * the asynchronous postAttatchmentRequest.
     */
    @Override
    public void putAttatchmentRequest(ClientFetchDataListener dataListener, BaseRequestConfig configuration) {
        Headers headers = Headers.of(configuration.getHeaders());
        String urlWithAppendedParams = getUrlWithParamsAppended(configuration.getParams(), configuration.getUrl());
        Request attachmentRequest = buildPutAttachmentRequest((AttachmentRequestConfig) configuration, headers, urlWithAppendedParams);
        OkHttpClient httpClient = getOkHttpClientForRequest(configuration);
        Call call = httpClient.newCall(attachmentRequest);
        addCall(new KPCall(call, configuration.getCallTag()));
        call.enqueue(new OkHTTPCallback(dataListener, this));
    }

    /**
     * Asynchronous DELETE, with a body only when the configuration supplies one.
     */
    @Override
    public void deleteRequest(ClientFetchDataListener dataListener, BaseRequestConfig configuration) {
        Headers headers = Headers.of(configuration.getHeaders());
        String urlWithAppendedParams = getUrlWithParamsAppended(configuration.getParams(), configuration.getUrl());
        Request deleteRequest = buildDeleteRequest(configuration, headers, urlWithAppendedParams);
        OkHttpClient httpClient = getOkHttpClientForRequest(configuration);
        Call call = httpClient.newCall(deleteRequest);
        addCall(new KPCall(call, configuration.getCallTag()));
        call.enqueue(new OkHTTPCallback(dataListener, this));
    }

    /**
     * Appends each map entry as an encoded query parameter after any query already in url, in the
     * map's iteration order. url must be an absolute http or https URL that HttpUrl.parse accepts,
     * and params must be non-null; an empty map just returns the URL in HttpUrl's normalized form.
     * For example, a URL whose query is x=1 with params {y: "2 3"} ends with the query
     * x=1&y=2%203, and a key already in the query gains a second occurrence rather than being
     * replaced.
     */
    public String getUrlWithParamsAppended(Map<String, String> params, String url) {
        Set<String> keySet = params.keySet();
        HttpUrl httpUrl = HttpUrl.parse(url);
        HttpUrl.Builder builder = httpUrl.newBuilder();
        for (String key : keySet) {
            builder.addQueryParameter(key, params.get(key));
        }
        return builder.build().toString();
    }

    /**
     * Runs a request synchronously on the calling thread and converts the result into the
     * library's Response. The clientResponse argument is overwritten on every path, so only the
     * return value matters. IOExceptions become a response, while other exceptions propagate.
     */
    public final org.kp.kpnetworking.response.Response executeRequest(BaseRequestConfig configuration,
                                                                      org.kp.kpnetworking.response.Response clientResponse,
                                                                      Request request,
                                                                      OkHttpClient client) {
        try {
            Call call = client.newCall(request);
            // Tracked like an asynchronous call, so cancelRequest or cancelAllRequests on another
            // thread can abort the blocking execute().
            addCall(new KPCall(call, configuration.getCallTag()));
            okhttp3.Response response = call.execute();

            // Removed as soon as execute() returns, before the body is read.
            onFinish(call);

            ResponseBody body = response.body();
            if (body != null) {
                // bytes() reads the whole body into memory and closes it, so the same array backs
                // the string, setBytes and a fresh ByteArrayInputStream.
                byte[] rawBytes = body.bytes();
                // Decoded with the platform default charset, not the charset the response
                // declares.
                String responseString = new String(rawBytes);
                clientResponse = new org.kp.kpnetworking.response.Response(responseString, response.code());
                clientResponse.setBytes(rawBytes);
                InputStream responseStream = new ByteArrayInputStream(rawBytes);
                clientResponse.setInputStream(responseStream);
                MediaType contentType = body.contentType();
                if (contentType != null) {
                    // For "application/json; charset=utf-8" the stored content type is
                    // "application" and the stored encoding is the whole string "application/json;
                    // charset=utf-8".
                    clientResponse.setContentType(contentType.type());
                    clientResponse.setEncoding(contentType.toString());
                }
            } else {
                // Without a body object only the status code is kept.
                clientResponse = new org.kp.kpnetworking.response.Response(null, response.code());
            }
            clientResponse.setHeaders(response.headers().toMultimap());
            // cacheResponse is non-null whenever the cache took part, which includes a cached
            // response revalidated with the server, not only pure cache hits.
            clientResponse.setIsFromCache(response.cacheResponse() != null);
        } catch (IOException ioe) {
            KPNetworkLog.e(TAG, ioe.toString());
            // A network failure or cancellation yields status 0 with the exception message as the
            // body string; this path sets no headers and no cache flag.
            clientResponse = new Response(ioe.getMessage(), 0);
        }
        return clientResponse;
    }

    /**
     * Synchronous DELETE. This method and the synchronous get, post and put methods build the same
     * request as their asynchronous counterparts and hand it to executeRequest, returning its
     * Response.
     */
    @Override
    public Response deleteRequest(BaseRequestConfig configuration) {
        Response clientResponse = null;
        Headers headers = Headers.of(configuration.getHeaders());
        String urlWithAppendedParams = getUrlWithParamsAppended(configuration.getParams(), configuration.getUrl());
        Request deleteRequest = buildDeleteRequest(configuration, headers, urlWithAppendedParams);
        OkHttpClient client = getOkHttpClientForRequest(configuration);
        clientResponse = executeRequest(configuration, clientResponse, deleteRequest, client);
        return clientResponse;
    }

    @Override
    public Response getRequest(BaseRequestConfig configuration) {
        Response clientResponse = null;
        Headers headers = Headers.of(configuration.getHeaders());
        String urlWithAppendedParams = getUrlWithParamsAppended(configuration.getParams(), configuration.getUrl());
        Request deleteRequest = buildGetRequest(configuration, headers, urlWithAppendedParams);
        OkHttpClient client = getOkHttpClientForRequest(configuration);
        clientResponse = executeRequest(configuration, clientResponse, deleteRequest, client);
        return clientResponse;
    }

    @Override
    public Response postRequest(BaseRequestConfig configuration) {
        Response clientResponse = null;
        Headers headers = Headers.of(configuration.getHeaders());
        String urlWithAppendedParams = getUrlWithParamsAppended(configuration.getParams(), configuration.getUrl());
        Request deleteRequest = buildPostRequest(configuration, headers, urlWithAppendedParams);
        OkHttpClient client = getOkHttpClientForRequest(configuration);
        clientResponse = executeRequest(configuration, clientResponse, deleteRequest, client);
        return clientResponse;
    }

    @Override
    public Response putRequest(BaseRequestConfig configuration) {
        Response clientResponse = null;
        Headers headers = Headers.of(configuration.getHeaders());
        String urlWithAppendedParams = getUrlWithParamsAppended(configuration.getParams(), configuration.getUrl());
        Request deleteRequest = buildPutRequest(configuration, headers, urlWithAppendedParams);
        OkHttpClient client = getOkHttpClientForRequest(configuration);
        clientResponse = executeRequest(configuration, clientResponse, deleteRequest, client);
        return clientResponse;
    }

    /**
     * Synchronous attachment POST that accepts either a string body or a prebuilt RequestBody.
     * Setting both throws IllegalArgumentException before any call is made. A null string body
     * selects the attachment builder; otherwise, for instance with body "x" and no RequestBody,
     * the request goes through buildPostRequest and is typed by getMediaType. The cast throws
     * ClassCastException for any other configuration type.
     */
    @Override
    public Response postAttatchmentRequest(BaseRequestConfig config) {
        Response clientResponse = null;
        AttachmentRequestConfig attachmentRequestConfig = (AttachmentRequestConfig) config;
        Headers headers = Headers.of(config.getHeaders());
        String urlWithAppendedParams = getUrlWithParamsAppended(config.getParams(), config.getUrl());
        if ((attachmentRequestConfig.getBody() != null)&&(attachmentRequestConfig.getRequestBody() != null)){
            throw new IllegalArgumentException("You can EITHER specify the RequestBody OR the body. Not both");
        }
        Request request = (config.getBody() == null) ?
                buildPostAttachmentRequest(attachmentRequestConfig, headers, urlWithAppendedParams) :
                buildPostRequest(config, headers, urlWithAppendedParams);

        OkHttpClient httpClient = getOkHttpClientForRequest(config);
        clientResponse = executeRequest(config, clientResponse, request, httpClient);
        return clientResponse;
    }

    /**
     * PUT counterpart of the synchronous postAttatchmentRequest, with the same either-or check and
     * the same choice between buildPutAttachmentRequest and buildPutRequest.
     */
    @Override
    public Response putAttatchmentRequest(BaseRequestConfig config) {
        Response clientResponse = null;
        AttachmentRequestConfig attachmentRequestConfig = (AttachmentRequestConfig) config;
        Headers headers = Headers.of(config.getHeaders());
        String urlWithAppendedParams = getUrlWithParamsAppended(config.getParams(), config.getUrl());
        if ((attachmentRequestConfig.getBody() != null)&&(attachmentRequestConfig.getRequestBody() != null)){
            throw new IllegalArgumentException("You can EITHER specify the RequestBody OR the body. Not both");
        }
        Request request = (config.getBody() == null) ?
                buildPutAttachmentRequest(attachmentRequestConfig, headers, urlWithAppendedParams) :
                buildPutRequest(config, headers, urlWithAppendedParams);

        OkHttpClient httpClient = getOkHttpClientForRequest(config);
        clientResponse = executeRequest(config, clientResponse, request, httpClient);
        return clientResponse;
    }

    /**
     * Removes the first tracked entry whose Call equals the finished one and then stops, so a call
     * is dropped once. A call already removed by a cancel method is simply not found.
     */
    @Override
    public synchronized void onFinish(Call call) {
        Iterator<KPCall> it = callQueue.iterator();
        while (it.hasNext()) {
            KPCall kpCall = it.next();
            Call theCall = kpCall.getCall();
            if (call.equals(theCall)) {
                it.remove();
                break;
            }
        }
    }
}
