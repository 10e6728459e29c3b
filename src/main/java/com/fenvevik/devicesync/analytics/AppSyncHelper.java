/*
 * Gathers the analytics support logic: building request headers, deciding which events and device
 * attributes may be recorded, checking whether a 24-hour sync interval has elapsed, and checking
 * connectivity. Both tracking checks read the same two preferences, an enable flag and a stored
 * TransferMode name, so changing either preference changes both results at once. Creating an
 * instance also sets the shared static API URL on RetrofitClient, which every later RetrofitClient
 * use then sees.
 */
package com.fenvevik.devicesync.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.text.util.CommonHelpers;

import com.fenvevik.devicesync.R;
import com.fenvevik.devicesync.analytics2.DeviceAttribute;
import com.fenvevik.devicesync.analytics2.EventProperty;
import com.fenvevik.devicesync.analytics2.TransferMode;
import com.fenvevik.devicesync.network.RetrofitClient;
import com.fenvevik.devicesync.util.AnalyticsPrefs;
import com.fenvevik.devicesync.util.Crypto2;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

public class AppSyncHelper {

  public Context context;

  public AppSyncHelper(Context context) {
    this.context = context;
    // This writes a static field, so each new instance overwrites the URL for all callers, not
    // just this one.
    RetrofitClient.apiUrl = context.getString(R.string.fenvevik_api_url);
  }

  public Map<String, String> getHeaders() {
    HashMap<String, String> header = CommonHelpers.createMap("Content-Type", "application/json", "platform", "ANDROID");
    // Encrypt bundleId, then put bundleId in header.
    header.put("bundleId", getBundleId());
    return header;
  }

  private String getBundleId() {
    String bundleId = null;
    try {
      bundleId = Crypto2.encrypt(context.getApplicationContext().getApplicationInfo().packageName);
    } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
      e.printStackTrace();
    }
    // Trimming keeps stray whitespace or newlines from the encrypted text out of the header value.
    return bundleId != null ? bundleId.trim() : "";
  }

  public boolean isEventTracked(EventProperty eventName) {
    String rawValue = AnalyticsPrefs.readString(this.context, "ANALYTICS_TRACKING_FLAG");
    boolean isFlagEnabled = AnalyticsPrefs.readBoolean(this.context, "IS_ANALYTICS_FLAG_ENABLED");
    boolean isTracked = false;
    // With the flag disabled, every event is reported as untracked. A missing mode name counts as
    // LOW_BANDWIDTH; an unknown name makes valueOf throw IllegalArgumentException.
    if(isFlagEnabled) {
      TransferMode flag = TransferMode.valueOf(rawValue == null ? TransferMode.LOW_BANDWIDTH.toString() : rawValue);
      switch (eventName) {
        case BG_RECORD_INFO:
          // Example: with the mode LOW_BANDWIDTH_BLOOD_GLUCOSE, BG_RECORD_INFO gives true. With
          // plain LOW_BANDWIDTH it breaks out of the switch and returns false.
          if (flag.equals(TransferMode.HIGH_BANDWIDTH_BLOOD_GLUCOSE) || flag.equals(TransferMode.LOW_BANDWIDTH_BLOOD_GLUCOSE) || flag.equals(TransferMode.DEBUG)) {
            return true;
          }
          break;
        case METER_TYPE:
        case ERROR:
        case SERVER_SYNC_TIME:
          // These three events are tracked whenever the flag is enabled, whatever the mode.
          return true;
        case BLUETOOTH_MANAGER_STATE:
        case FIRMWARE_VERSION:
          return flag.equals(TransferMode.DEBUG);
        case METER_CONNECTION_TIME:
        case METER_DISCONNECTION_TIME:
        case TARGET_RANGES:
        case TARGET_RANGE_LOW:
        case TARGET_RANGE_HIGH:
        case BEFORE_MEAL_LOW:
        case BEFORE_MEAL_HIGH:
        case AFTER_MEAL_LOW:
        case AFTER_MEAL_HIGH:
          // When none of these modes match, control falls through into default and the result
          // stays false.
          if (flag.equals(TransferMode.HIGH_BANDWIDTH) || flag.equals(TransferMode.HIGH_BANDWIDTH_BLOOD_GLUCOSE) || flag.equals(TransferMode.DEBUG)) {
            return true;
          }
        default:
          isTracked = false;
      }
    }
    return isTracked;
  }

  public boolean isMetadataTracked(DeviceAttribute metadataName) {
    String rawValue = AnalyticsPrefs.readString(this.context, "ANALYTICS_TRACKING_FLAG");
    boolean isFlagEnabled = AnalyticsPrefs.readBoolean(this.context, "IS_ANALYTICS_FLAG_ENABLED");
    boolean isTracked = false;
    // This uses the same enable flag and mode rules as isEventTracked. The four identity
    // attributes are tracked in any mode, and the device details only in the high-bandwidth or
    // DEBUG modes.
    if (isFlagEnabled) {
      TransferMode flag = TransferMode.valueOf(rawValue == null ? TransferMode.LOW_BANDWIDTH.toString() : rawValue);
      switch (metadataName) {
        case EVENT_CLIENT_NAME:
        case EVENT_BUNDLE_ID:
        case EVENT_MCK_VERSION:
        case UUID:
          return true;
        case EVENT_DEVICE_OS:
        case EVENT_OS_VERSION:
        case EVENT_DEVICE_MODEL:
          if (flag.equals(TransferMode.HIGH_BANDWIDTH_BLOOD_GLUCOSE) || flag.equals(TransferMode.DEBUG) || flag.equals(TransferMode.HIGH_BANDWIDTH)) {
            return true;
          }
        default:
          isTracked = false;
      }
    }
    return isTracked;
  }

  /**
   * Check whether at least 24 hours have passed since the recorded timestamp.
   *
   * @param key The key of this recorded timestamp.
   * @return true if at least 24 hours have passed and otherwise false.
   */
  public boolean isSyncDue(String key) {
    Instant now = Instant.now();
    Instant lastServerSync = Instant.ofEpochMilli(AnalyticsPrefs.readLong(context, key));
    // toHours truncates, so a gap of 23 hours 59 minutes counts as 23, and the sync is not yet
    // due.
    long difference = Duration.between(lastServerSync, now).toHours();
    // Check if 24 hours have passed since the last sync.
    boolean isSyncDue = difference >= 24;
    return isSyncDue;
  }

  public boolean isNetworkAvailable() {
    ConnectivityManager connMng = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo returns null when no network is active, hence the null check before
    // isConnected.
    NetworkInfo nwInfo = connMng.getActiveNetworkInfo();
    return nwInfo != null && nwInfo.isConnected();
  }
}
