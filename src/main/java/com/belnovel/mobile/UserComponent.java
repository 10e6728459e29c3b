/*
 * Groups everything tied to one signed-in user and builds it eagerly in the constructor: a
 * WorkManager-backed queue over the given storage with its own single-thread executor, and a
 * Retrofit API client whose JSON goes through the SDK's shared Gson. Construction reads the API
 * url and WorkManager, so it must run after the SDK is initialized. The builder only collects the
 * three arguments and passes them on unchanged.
 */
package com.belnovel.mobile;

import android.content.Context;

import androidx.work.WorkManager;

import com.belnovel.common.GsonUtil;

import java.util.concurrent.Executors;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * What one user's session is made of: its storage, its upload queue and its API client, pointed
 * at the SDK's API url setting (BelnovelMobile.apiUrl).
 */
public class UserComponent {
    public final User user;
    public final SessionData sessionStorage;
    public final SessionQueue sessionQueue;
    public final APIClient apiClient;

    public UserComponent(User user, SessionData sessionStorage, Context context) {
        this.user = user;
        this.sessionStorage = sessionStorage;
        // Each component gets a new single-thread executor, so the tasks given to it run one at a
        // time.
        this.sessionQueue = new WorkManagerQueue(sessionStorage, WorkManager.getInstance(context), Executors.newSingleThreadExecutor());
        // Retrofit's baseUrl throws when the url is null or lacks a trailing slash, so initialize
        // must have set apiUrl first.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BelnovelMobile.apiUrl)
                .addConverterFactory(GsonConverterFactory.create(GsonUtil.getInstance()))
                .build();
        this.apiClient = new ApiController(retrofit.create(V1ApiService.class), user);
    }

    public static Builder builder(User user) {
        return new Builder(user);
    }

    public User getUser() {
        return user;
    }

    public SessionStorage getSessionStorage() {
        return sessionStorage;
    }

    public SessionQueue getSessionQueue() {
        return sessionQueue;
    }

    public APIClient getApiClient() {
        return apiClient;
    }

    /** Cancels the queued uploads and empties the storage. */
    public void clear() {
        sessionQueue.clear();
        sessionStorage.clear();
    }

    public static class Builder {
        public final User user;
        public SessionData sessionStorage;
        public Context context;

        public Builder(User user) {
            this.user = user;
        }

        public Builder withSessionStorage(SessionData sessionStorage) {
            this.sessionStorage = sessionStorage;
            return this;
        }

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public UserComponent build() {
            return new UserComponent(user, sessionStorage, context);
        }
    }
}
