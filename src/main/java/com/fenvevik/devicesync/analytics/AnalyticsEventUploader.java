/*
 * Turns analytics data into network uploads along two routes. Device attributes become one
 * measurement-protocol style hit each through the analytics service, and stored event records
 * become one batched list of upload requests through the sync API. Callers reach it through the
 * shared instance: sendEventMap filters attributes before sendEvents fires the hits, and
 * sendDatabaseEntries converts records before sendSyncPayload posts them. The SyncController
 * passed in is signalled only on success, with start after every hit of a batch succeeds and stop
 * after the batch post succeeds. Both routes do nothing when isNetworkAvailable reports no
 * network, and failures are only printed.
 */
package com.fenvevik.devicesync.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.fenvevik.devicesync.analytics2.DeviceAttribute;
import com.fenvevik.devicesync.analytics2.EventCategory;
import com.fenvevik.devicesync.analytics2.EventProperty;
import com.fenvevik.devicesync.database.EventRecord;
import com.fenvevik.devicesync.network.RetrofitClient;
import com.fenvevik.devicesync.network.SyncController;
import com.fenvevik.devicesync.network.analytics.AnalyticsEvent;
import com.fenvevik.devicesync.network.analytics.UploadRequest;
import com.fenvevik.devicesync.util.DeviceUniqueId;
import com.fenvevik.devicesync.util.EventMapper;
import com.fenvevik.devicesync.util.TimeFormatter;

import app.text.util.CommonHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnalyticsEventUploader extends AppSyncHelper {
	/**
	 * Created lazily by getInstance and kept afterwards, so the context of the first caller is the
	 * one stored.
	 */
	public static AnalyticsEventUploader instance;
	
	public Context context3;
	/**
	 * Counts successful event hits in the current batch and is reset when each batch starts, so
	 * the equality below can match only if every hit of that batch succeeds.
	 */
	public int sentCount = 0;

	public AnalyticsEventUploader(Context context) {
		super(context);
		context3 = context;
	}

	/**
	 * Returns the existing instance when there is one, so any context passed by a later caller is
	 * ignored.
	 */
	public static AnalyticsEventUploader getInstance(Context context) {
		if (instance == null) {
			instance = new AnalyticsEventUploader(context);
		}
		return instance;
	}

	// Send multiple events
	private void sendEvents(HashMap<DeviceAttribute, String> events, SyncController uploadCallback) {
		// Each entry becomes its own request carrying a fresh copy of the default fields plus
		// label (el), action (ea), category (ec) and client id (cid). With three entries, start
		// runs only when the third successful response raises sentCount to 3. An empty map sends
		// nothing, and start is never called.
		if (isNetworkAvailable()) {
			sentCount = 0;
			for(HashMap.Entry<DeviceAttribute, String> entry : events.entrySet()) {
				Map<String, String> payload = new HashMap<>(buildDefaultParams());

				payload.put("el", entry.getValue());
				payload.put("ea", entry.getKey().getLabel());
				payload.put("ec", EventMapper.mapCategoryToName(entry.getKey()));
				payload.put("cid", DeviceUniqueId.getUniqueId(context3));
				// Requests are enqueued, so responses arrive asynchronously and in any order; the
				// counter, not the loop, decides when the batch is done.
				RetrofitClient.getAnalyticsService().sendCollect(payload, "en").enqueue(new Callback<Void>() {
					@Override
					public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
						if(response.isSuccessful()) {
							sentCount++;
							if(sentCount == events.size()) {
								uploadCallback.start();
							}
						}
					}

					@Override
					public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
						t.printStackTrace();
					}
				});
			}
		}
	}

	// Send the upload requests to the sync API
	private void sendSyncPayload(List<UploadRequest> analyticsEvents, SyncController uploadCallback) {

		// The whole list goes out in one request with the headers from getHeaders. Stop runs only
		// on a successful response, so a failed or unsuccessful post never triggers the caller's
		// follow-up work.
		if(isNetworkAvailable()) {
				RetrofitClient.getApiService().sendAnalytics(getHeaders(), analyticsEvents).enqueue(new Callback<Void>() {
					@Override
					public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
						if(response.isSuccessful()) {
							uploadCallback.stop();
						}
					}

					@Override
					public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
						t.printStackTrace();
					}
				});
		}
	}

	private HashMap<String, String> buildDefaultParams(){
		// The ua field carries the http.agent system property, which is null when that property is
		// unset.
		String os = System.getProperty("http.agent");
		// These are the common fields for every hit: protocol version 1 and hit type event,
		// followed by the tracking id and user agent.
		HashMap<String, String> events = CommonHelpers.createMap("v", "1", "t", "event");

		events.put("tid", "YOUR_GA_TRACKING_ID");
		events.put("ua", os);

		return events;
	}

	private UploadRequest getBundleId() {
		// Builds the request that closes every batch: a SERVER_SYNC_TIME event whose payload value
		// and request timestamp both hold the current time, each read by its own call.
		com.fenvevik.devicesync.analytics2.AnalyticsEvent event = EventMapper.mapInfoTypeToEvent(EventProperty.SERVER_SYNC_TIME);
		EventCategory group = EventMapper.mapEventToGroup(event);
		AnalyticsEvent payload = new AnalyticsEvent();

		payload.setValue(TimeFormatter.currentTimestamp());

		UploadRequest updateRequest = new UploadRequest();

		updateRequest.setUniqueId(DeviceUniqueId.getUniqueId(context3));
		updateRequest.setTimestamp(TimeFormatter.currentTimestamp());
		updateRequest.setAction(event.getLabel());
		updateRequest.setCategory(group.getLabel());
		updateRequest.setLabel(EventProperty.SERVER_SYNC_TIME.getLabel());
		updateRequest.setPayload(payload);

		return updateRequest;
	}
	

	// Public Methods:
	public void sendEventMap(HashMap<DeviceAttribute, String> events, SyncController uploadCallback) {
		HashMap<DeviceAttribute, String> allowedEvents = new HashMap<>();

		// Only attributes that isMetadataTracked accepts are kept. If none pass, sendEvents gets
		// an empty map and sends nothing.
		for(HashMap.Entry<DeviceAttribute, String> attribute : events.entrySet()) {
			if(isMetadataTracked(attribute.getKey())) {
				allowedEvents.put(attribute.getKey(), attribute.getValue());
			}
		}
		sendEvents(allowedEvents, uploadCallback);
	}

	public void sendDatabaseEntries(List<EventRecord> entries, SyncController uploadCallback) {
		List<UploadRequest> analyticsEvents = new ArrayList<>();

		for (EventRecord entry : entries) {
			// The stored label must be the exact name of an EventProperty constant, because
			// valueOf throws IllegalArgumentException for any other string.
			EventProperty property = EventProperty.valueOf(entry.getLabel());
			com.fenvevik.devicesync.analytics2.AnalyticsEvent event = EventMapper.mapInfoTypeToEvent(EventProperty.valueOf(entry.getLabel()));
			EventCategory group = EventMapper.mapEventToGroup(event);
			// The payload is rebuilt from the JSON saved in the record, so its value comes back as
			// whatever type Gson picks when reading it.
			AnalyticsEvent payload = new Gson().fromJson(entry.getData(), AnalyticsEvent.class);

			// Convert all target range values to integers from doubles
			if(event.equals(com.fenvevik.devicesync.analytics2.AnalyticsEvent.TARGET_RANGE_UPDATED) && payload.getValue() instanceof Double) {
				payload.setValue(((Double) payload.getValue()).intValue());
			}

			UploadRequest updateRequest = new UploadRequest();

			updateRequest.setUniqueId(DeviceUniqueId.getUniqueId(context3));
			// Uses the record's own generation time rather than the upload time, so each event
			// keeps the moment it was recorded.
			updateRequest.setTimestamp(TimeFormatter.formatLocal(entry.getGenerationTime()));
			updateRequest.setAction(event.getLabel());
			updateRequest.setCategory(group.getLabel());
			updateRequest.setLabel(property.getLabel());
			updateRequest.setPayload(payload);

			analyticsEvents.add(updateRequest);
		}

		// Appended after the records, so even an empty input list still posts one request.
		analyticsEvents.add(getBundleId());

		sendSyncPayload(analyticsEvents, uploadCallback);
	}
}
