/*
 * Stores glucose readings, target ranges and event messages as event records and drives their
 * upload cycle. Each upload method serializes a payload into records and hands them to a save
 * task. getBundleId saves the current instant under EVENT_UPLOAD_TIME and starts a load task, and
 * both tasks are given databaseCallback. Records it receives as added go to
 * AnalyticsEventUploader; a successful batch post calls uploadCallback.stop, which purges up to
 * the saved instant. Removing a BG_RECORD_INFO record restarts the load and may send device info,
 * and uploadCallback.start stamps UPLOAD_TIME once every device-info hit succeeds.
 */
package com.fenvevik.devicesync.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.google.gson.Gson;
import com.fenvevik.devicesync.analytics2.DeviceAttribute;
import com.fenvevik.devicesync.analytics2.EventProperty;
import com.fenvevik.devicesync.database.EventRecord;
import com.fenvevik.devicesync.database.RecordListener;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.licensing.LicenseChecker;
import com.fenvevik.devicesync.model.BloodGlucoseRecord;
import com.fenvevik.devicesync.network.SyncController;
import com.fenvevik.devicesync.network.analytics.AnalyticsEvent;
import com.fenvevik.devicesync.util.AnalyticsPrefs;
import com.fenvevik.devicesync.util.DeviceUniqueId;
import com.fenvevik.devicesync.util.EnumLabels;
import com.fenvevik.devicesync.util.FeatureToggle;
import com.fenvevik.devicesync.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.threeten.bp.Instant;

public class BloodGlucoseSyncManager extends AppSyncHelper {

	/**
	 * Created lazily by getInstance; the context of the first caller is the one kept.
	 */
	public static BloodGlucoseSyncManager instance;

	public Context context2;
	public SyncController uploadCallback;
	public RecordListener databaseCallback;
	/**
	 * Shared scratch payload. Each upload method replaces it with a new object before filling it,
	 * so it only reflects the most recent call.
	 */
	public AnalyticsEvent pendingPayload;

	public BloodGlucoseSyncManager(Context context) {
		super(context);
		context2 = context;

		// Built before databaseCallback is assigned. Stop reads that field only when it runs, by
		// which time the constructor has set it.
		uploadCallback = new SyncController() {
			@Override
			public void start() {
				AnalyticsPrefs.saveLong(context2, "UPLOAD_TIME", Instant.now().toEpochMilli());
			}

			@Override
			public void stop() {
				// The purge cutoff is the instant last saved under EVENT_UPLOAD_TIME, either by
				// getBundleId just before loading or by onCleared.
				long lastRecordUploadTime = AnalyticsPrefs.readLong(context2, "EVENT_UPLOAD_TIME");
				new PurgeOldReadingsTask(context2, Instant.ofEpochMilli(lastRecordUploadTime), databaseCallback).execute();
			}
		};
		databaseCallback = new RecordListener() {
			@Override
			public void onRecordsAdded(List<EventRecord> entries) {
				// An empty list sends nothing, so neither uploader callback fires for it.
				if(entries.size() > 0) {
					AnalyticsEventUploader.getInstance(context2).sendDatabaseEntries(entries, uploadCallback);
				}
			}
			@Override
			public void onRecordsRemoved(List<EventRecord> entries) {
				boolean isRecapUploaded = false;

				// One BG_RECORD_INFO record among the removed ones is enough, because the flag is
				// never reset inside the loop.
				for(EventRecord entry : entries) {
					String recordType = entry.getLabel();
					if(recordType.equals(EventProperty.BG_RECORD_INFO.toString())) {
						isRecapUploaded = true;
					}
				}
				// Calling getBundleId again loads whatever was saved in the meantime.
				// uploadDeviceInfo then applies its own due and license checks.
				if(isRecapUploaded && FeatureToggle.isEnabled()) {
					getBundleId();
					uploadDeviceInfo();
				}
			}
			@Override
			public void onCleared() {
				AnalyticsPrefs.saveLong(context2, "EVENT_UPLOAD_TIME", Instant.now().toEpochMilli());
			}
		};
	}

	public static BloodGlucoseSyncManager getInstance(Context context) {
		if (instance == null) {
			instance = new BloodGlucoseSyncManager(context);
		}
		return instance;
	}

	private void submitEntries(ArrayList<EventRecord> entries) {
		new SaveReadingsTask(context2, entries, databaseCallback).execute();
	}

	private EventRecord buildEntry(AnalyticsEvent event, EventProperty type) {
		EventRecord entry = new EventRecord();
		entry.setId(0);
		entry.setGenerationTime(Instant.now());
		// The label stores the constant's string form, which sendDatabaseEntries parses back with
		// EventProperty.valueOf.
		entry.setLabel(type.toString());
		// The payload is kept as JSON text, and the uploader rebuilds it later with Gson.
		entry.setData(new Gson().toJson(event));

		return entry;
	}

	public void uploadTargetRange(int newPrefValue){
		if(FeatureToggle.isEnabled()) {
			ArrayList<EventRecord> entries = new ArrayList<>();
			// The stored string picks which target field changed; for example, BEFORE_MEAL_LOW
			// maps to EventProperty.BEFORE_MEAL_LOW. valueOf throws if the string is null or not a
			// BloodGlucoseTargetType name.
			String targetRangeType = AnalyticsPrefs.readString(context2, "BG_TARGET_RANGE");
			pendingPayload = new AnalyticsEvent();
			pendingPayload.setValue(newPrefValue);

			EventProperty targetRangePref = null;
			switch (BloodGlucoseTargetType.valueOf(targetRangeType)) {
				case HIGH: targetRangePref = EventProperty.TARGET_RANGE_HIGH; break;
				case LOW: targetRangePref = EventProperty.TARGET_RANGE_LOW; break;
				case BEFORE_MEAL_HIGH: targetRangePref = EventProperty.BEFORE_MEAL_HIGH; break;
				case BEFORE_MEAL_LOW: targetRangePref = EventProperty.BEFORE_MEAL_LOW; break;
				case AFTER_MEAL_HIGH: targetRangePref = EventProperty.AFTER_MEAL_HIGH; break;
				case AFTER_MEAL_LOW: targetRangePref = EventProperty.AFTER_MEAL_LOW; break;
			}
			// Only a tracked property is saved; otherwise the new value is dropped.
			if (isEventTracked(targetRangePref)) {
				entries.add(buildEntry(pendingPayload, targetRangePref));
				submitEntries(entries);
			}
		}
	}

	public void uploadEventMessage(EventProperty type, String value) {
		if(FeatureToggle.isEnabled()) {
			// All three gates must pass (feature toggle, license and tracking), or the message is
			// not stored.
			if(LicenseChecker.isLicensed(context2)) {
				if (isEventTracked(type)) {
					ArrayList<EventRecord> entries = new ArrayList<>();
					pendingPayload = new AnalyticsEvent();

					// Errors get a fixed prefix, so a value of timeout is saved as Meter
					// Communication Error: timeout.
					if (type.equals(EventProperty.ERROR)) {
						pendingPayload.setValue("Meter Communication Error: " + value);
					} else {
						pendingPayload.setValue(value);
					}
					entries.add(buildEntry(pendingPayload, type));
					submitEntries(entries);
				}
			}
		}
	}

	public void uploadTargetRanges(HashMap<BloodGlucoseTargetType, Integer> targetRanges, EventProperty type){
		if(FeatureToggle.isEnabled()) {
			if (isEventTracked(type)) {
				ArrayList<EventRecord> entries = new ArrayList<>();

				pendingPayload = new AnalyticsEvent();

				// All six range types share one payload, each in its own field, and one record is
				// saved for the whole map. A type absent from the map leaves its field unset.
				for(Map.Entry<BloodGlucoseTargetType, Integer> range : targetRanges.entrySet()) {
					switch (range.getKey()) {
						case HIGH:
							pendingPayload.setDepth(range.getValue());
							break;
						case LOW:
							pendingPayload.setLevel(range.getValue());
							break;
						case BEFORE_MEAL_HIGH:
							pendingPayload.setIndex(range.getValue());
							break;
						case BEFORE_MEAL_LOW:
							pendingPayload.setOffset(range.getValue());
							break;
						case AFTER_MEAL_HIGH:
							pendingPayload.setIntValue(range.getValue());
							break;
						case AFTER_MEAL_LOW:
							pendingPayload.setCount(range.getValue());
					}
				}
				entries.add(buildEntry(pendingPayload, type));
				submitEntries(entries);
			}
		}
	}

	public void uploadRecords(List<BloodGlucoseRecord> records, EventProperty type) {
		ArrayList<EventRecord> entries = new ArrayList<>();
		if(FeatureToggle.isEnabled()) {
			if(isEventTracked(type)) {
				String unit = AnalyticsPrefs.readString(context2, "UNIT_OF_MEASURE");

				// Sorting ascending in place, which reorders the caller's list, makes the saved
				// last date grow step by step. With a stored 1000 and dates 1200, 900, 1100, the
				// sorted order 900, 1100, 1200 skips 900 and saves 1100 then 1200. Unsorted, 1200
				// would be saved first and 1100 skipped.
				Collections.sort(records, (o1, o2) -> Instant.ofEpochMilli(o1.getDate()).compareTo(Instant.ofEpochMilli(o2.getDate())));
				for (BloodGlucoseRecord record : records) {
					// The stored last date is re-read for every record, so a record at or before
					// it is skipped and a date already sent is not stored twice.
					if (record.getDate() > AnalyticsPrefs.readLong(context2, "LAST_BG_RECORD_DATE")) {
						AnalyticsPrefs.saveLong(context2, "LAST_BG_RECORD_DATE", record.getDate());
						pendingPayload = new AnalyticsEvent();
						pendingPayload.setSize(record.getValue());
						pendingPayload.setCode(TimeFormatter.formatMillisUtc(record.getDate()));
						pendingPayload.setText(EnumLabels.getTestTypeLabel(record.getTestType()));
						pendingPayload.setLabel(EnumLabels.getMealTagLabel(record.getMealTag()));
						pendingPayload.setStringValue(EnumLabels.getCommentTypeLabel(record.getComment()));
						pendingPayload.setLimit(record.getBatteryLevel());
						pendingPayload.setName(EnumLabels.getRecordErrorLabel(record.getError()));
						pendingPayload.setListValue(EnumLabels.getReadingTagLabels(record.getEventTags()));
						// Falls back to mg/dL when the stored unit is null.
						pendingPayload.setKey(unit != null ? unit : "mg/dL");
						entries.add(buildEntry(pendingPayload, type));
					}
				}
			}
			// This check sits outside the tracking gate, so an untracked type also takes the else
			// branch.
			if(entries.size()>0) {
				submitEntries(entries);
			} else {
				// With nothing new to save, the stored records are still loaded and sent, and
				// device info is offered.
				getBundleId();
				uploadDeviceInfo();
			}
		}
	}
	/**
	 * Called once the license server has answered; starts the sync of the stored analytics events.
	 */
	public void fetchAnalyticsFiles(String bundleId) {
		getBundleId();
	}

	public void getBundleId(){
		// The same instant is saved and passed to the load task, so the later purge in
		// uploadCallback.stop uses the load's own cutoff unless onCleared overwrites it first.
		Instant entryGenerationTime = Instant.now();
		AnalyticsPrefs.saveLong(context2, "EVENT_UPLOAD_TIME", entryGenerationTime.toEpochMilli());
		new LoadReadingsTask(context2, entryGenerationTime, databaseCallback).execute();
	}
	public void uploadDeviceInfo() {
		// Device info goes out only when isSyncDue allows it for UPLOAD_TIME. That time is
		// refreshed by uploadCallback.start after every attribute hit of a batch succeeds.
		if(isSyncDue("UPLOAD_TIME") && LicenseChecker.isLicensed(context2)) {
			String bundleId = context2.getApplicationContext().getPackageName();
			ApplicationInfo bundleInfo = context2.getApplicationContext().getApplicationInfo();
			String clientName = bundleInfo.loadLabel(context2.getPackageManager()).toString();
			HashMap<DeviceAttribute, String> events = new HashMap<>();

			// Seven attributes are offered here, and sendEventMap drops any that are not tracked
			// before sending.
			events.put(DeviceAttribute.EVENT_DEVICE_MODEL, Build.MODEL);
			events.put(DeviceAttribute.EVENT_BUNDLE_ID, bundleId);
			events.put(DeviceAttribute.EVENT_OS_VERSION, Build.VERSION.RELEASE);
			events.put(DeviceAttribute.EVENT_CLIENT_NAME, clientName);
			events.put(DeviceAttribute.EVENT_MCK_VERSION, "4.1");
			events.put(DeviceAttribute.EVENT_DEVICE_OS, "Android");
			events.put(DeviceAttribute.UUID, DeviceUniqueId.getUniqueId(context2));

			AnalyticsEventUploader.getInstance(context2).sendEventMap(events, uploadCallback);
		}
	}

}
