package org.kp.kpnetworking.httpclients.okhttp;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.kp.kpnetworking.KPNetworkLog;
import org.kp.kpnetworking.utils.KpTextUtils;

/**
 * Cookie jar backed by a single static list. Every instance, including the singleton, shares the
 * same cookies, and creating a new instance empties that list.
 */
public class KPCookieJar implements CookieJar {

    private static final String TAG = "KPCookieJar";
    public static KPCookieJar mInstance = null;

    public static List<Cookie> cookies;

    public KPCookieJar() {
        // Reassigns the shared static list, which discards cookies stored through any other
        // instance.
        cookies = new ArrayList<>();
    }

    /**
     * Lazy singleton guarded by the class lock. The instance methods instead lock on the object.
     */
    public static synchronized KPCookieJar getInstance() {
        if (mInstance == null) {
            mInstance = new KPCookieJar();
        }

        return mInstance;
    }

    @VisibleForTesting
    @NonNull
    public static List<HttpCookie> parseCookies(@Nullable final String rawHeader,
                                              @NonNull final String domain,
                                              final @Nullable String path,
                                              final boolean isSecure) {
        // Splits a raw "a=1; b=2" header into cookies that all get the same domain, path and
        // secure flag. With that input it yields two cookies, a and b.
        List<HttpCookie> cookies = new ArrayList<>();

        if (rawHeader == null)
            return cookies;

        String[] cookieHeaderParts = rawHeader.split(";");

        if (cookieHeaderParts == null)
            return cookies;

        for (String part : cookieHeaderParts) {
            // The limit of 2 keeps any later "=" inside the value, so "t=x=y" gives the key "t"
            // and the value "x=y".
            String[] cookiePart = part.split("=", 2);

            // Parts without "=" are skipped. Keys keep any leading space left by the split on ";".
            if (cookiePart.length != 2)
                continue;

            String key = cookiePart[0];
            String value = cookiePart[1];

            // HttpCookie rejects illegal names with IllegalArgumentException. Such a part is
            // logged and skipped, and the rest of the header is still parsed.
            try {
                HttpCookie cookie = new HttpCookie(key, value);
                cookie.setDomain(domain);
                cookie.setPath(path);
                cookie.setSecure(isSecure);

                cookies.add(cookie);
            } catch (IllegalArgumentException e) {
                KPNetworkLog.e(TAG, "Unable to add cookie. Key = " + key + "Value = " + value + Log.getStackTraceString(e));
            }
        }

        return cookies;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {

        // Each incoming cookie replaces any stored cookie with the same name, domain and path.
        for (Cookie cookie : cookies) {

            replaceCookie(cookie);
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        // The logging calls are no-ops, so building these strings has no effect.
        KPNetworkLog.i("KPNetworking", "Host: " + url.host());
        List<Cookie> returnCookies = new ArrayList<Cookie>();

        if (cookies != null) {
            // Locks on this jar, while the list is static and is shared by every instance.
            synchronized (this) {
                for (Cookie cookie : cookies) {
                    if (cookie.matches(url)) {
                        returnCookies.add(cookie);
                    }
                }
            }
        }

        return returnCookies;
    }

    /**
     * Utility method to add generic cookie header with given parameters.
     * @param rawHeader
     * @param verifiedDomain
     * @param path
     * @param isSecure
     */
    public synchronized void addCookies(@Nullable final String rawHeader,
                                        @NonNull final String verifiedDomain,
                                        final @Nullable String path,
                                        final boolean isSecure) {
        // The domain is still checked for null even though it is annotated non-null.
        if (rawHeader == null || verifiedDomain == null)
            return;

        List<HttpCookie> cookies = parseCookies(rawHeader, verifiedDomain, path, isSecure);
        addCookies(cookies);
    }

    /**
     * Adds list of http cookies to jar.  If some cookie already exists (same name, domain and path),
     * then it is overwritten
     * @param httpCookies list of http cookie to add
     */
    public synchronized void addCookies(List<HttpCookie> httpCookies) {
        if (httpCookies == null)
            return;

        for (HttpCookie cookie : httpCookies) {
            addCookie(cookie);
        }
    }

    public synchronized void addCookie(HttpCookie httpCookie) {
        if (httpCookie == null)
            return;

        // A failed conversion yields null, and the cookie is then dropped without notice.
        Cookie okHttpCookie = toOkHttpCookie(httpCookie);

        if (okHttpCookie != null) {
            replaceCookie(okHttpCookie);
        }
    }

    /**
     * Create okhttp cookie from java.net cookie object; null if conversion fails
     */
    public final Cookie toOkHttpCookie(HttpCookie apacheCookie) {

        Cookie.Builder builder;
        Cookie okCookie = null;

        try {
            builder = new Cookie.Builder();
            builder.domain(apacheCookie.getDomain());
            // The HttpCookie max age is relative seconds; a negative value means a session cookie,
            // which keeps no expiry time.
            long maxAge = apacheCookie.getMaxAge();
            if (maxAge >= 0) {
                builder.expiresAt(System.currentTimeMillis() + maxAge * 1000L);
            }
            builder.name(apacheCookie.getName());
            builder.path(apacheCookie.getPath());
            builder.value(apacheCookie.getValue());

            if (apacheCookie.getSecure()) {
                builder.secure();
            }

            okCookie = builder.build();
        } catch (NullPointerException | IllegalArgumentException e) {
            KPNetworkLog.e(TAG, "Unable to convert cookie to okhttpcookie");
        }

        return okCookie;
    }

    // Replaces the cookie
    public final synchronized void replaceCookie(Cookie cookie) {

        // Removal matches on name, domain and path, so cookies from other domains are kept.
        Iterator<Cookie> iterator = cookies.iterator();
        while (iterator.hasNext()) {
            Cookie existing = iterator.next();
            if (existing.name().equals(cookie.name()) && existing.path().equals(cookie.path())
                    && existing.domain().equals(cookie.domain())) {
                iterator.remove();
            }
        }
        cookies.add(cookie);
    }

    /**
     * Deletes cookie in list with the given name and path
     *
     * @param name cookie's name
     * @param path cookie's path
     * @return returns true if a cookie was found and removed else returns false
     */
    public synchronized boolean removeCookie(String name, String path) {

        // A blank name or path matches nothing.
        if (KpTextUtils.isNullOrBlank(name) || KpTextUtils.isNullOrBlank(path)) {
            return false;
        }

        Cookie foundCookie = null;
        // Only the first match is removed. Any earlier duplicates stay in the list.
        for (Cookie cookie : cookies) {

            if (cookie.name().equals(name) && cookie.path().equals(path)) {
                foundCookie = cookie;
                break;
            }
        }

        if (foundCookie != null) {
            cookies.remove(foundCookie);
            return true;
        }

        return false;
    }

    public synchronized void clearCookies() {
        if (cookies != null && !cookies.isEmpty())
            cookies.clear();
    }

    /**
     * Returns the most recently stored cookie that matches val. Null if none
     * @param val string value containing cookie name
     * @return returns the most recently stored cookie that matches val. Null if none
     */
    public synchronized HttpCookie getCookie(String val) {

        // Returns the newest cookie by name regardless of domain or path; replaced cookies are
        // appended, so the list runs from oldest to newest.
        for (int i = cookies.size() - 1; i >= 0; i--) {
            Cookie cookie = cookies.get(i);

            if (cookie.name().equals(val)) {

                HttpCookie httpCookie = new HttpCookie(cookie.name(), cookie.value());
                httpCookie.setDomain(cookie.domain());
                // The max age is the seconds left until the expiry time; a session cookie keeps -1.
                httpCookie.setMaxAge(cookie.persistent() ? (cookie.expiresAt() - System.currentTimeMillis()) / 1000 : -1);
                httpCookie.setPath(cookie.path());
                httpCookie.setSecure(cookie.secure());
                return httpCookie;
            }
        }

        return null;
    }
}
