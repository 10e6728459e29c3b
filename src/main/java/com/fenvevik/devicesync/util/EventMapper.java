/*
 * Maps analytics identifiers in two steps: an EventProperty becomes an AnalyticsEvent, and that
 * event becomes an EventCategory, so chaining the two methods finds a property's group. A third
 * method labels DeviceAttribute values by their InfoType. Unmatched inputs return null or a fixed
 * fallback string instead of throwing.
 */
package com.fenvevik.devicesync.util;

import androidx.annotation.NonNull;

import com.fenvevik.devicesync.analytics2.AnalyticsEvent;
import com.fenvevik.devicesync.analytics2.DeviceAttribute;
import com.fenvevik.devicesync.analytics2.EventCategory;
import com.fenvevik.devicesync.analytics2.EventProperty;
import com.fenvevik.devicesync.analytics2.InfoType;

/**
 * Provides methods for mapping {@link EventProperty}, {@link AnalyticsEvent},
 * {@link EventCategory} to each other and for mapping {@link DeviceAttribute} to String.
 *
 */

public class EventMapper {

    /**
     * Creates {@link AnalyticsEvent} according to {@link EventProperty}
     *
     *
     * @param info the event property to map.
     */
    public static AnalyticsEvent mapInfoTypeToEvent(@NonNull final EventProperty info) {
        // Switching on a null argument throws NullPointerException, which the NonNull annotation
        // tells callers to avoid.
        switch (info) {
            case METER_CONNECTION_TIME:
                return AnalyticsEvent.METER_CONNECTED;
            case METER_DISCONNECTION_TIME:
                return AnalyticsEvent.METER_DISCONNECTED;
            case BG_RECORD_INFO:
                return AnalyticsEvent.BG_RECORD_SYNCED;
            case ERROR:
                return AnalyticsEvent.METER_CONNECTION_ERROR_OCCURRED;
            case METER_TYPE:
                return AnalyticsEvent.METER_PAIRED;
            case BLUETOOTH_MANAGER_STATE:
                return AnalyticsEvent.BLUETOOTH_MANAGER_STATE_UPDATED;
            case FIRMWARE_VERSION:
                return AnalyticsEvent.FIRMWARE_VERSION_RECEIVED;
            case SERVER_SYNC_TIME:
                return AnalyticsEvent.SERVER_SYNC;
            case TARGET_RANGES:
                return AnalyticsEvent.TARGET_RANGE_RECEIVED;
            // Six separate bound properties collapse into one update event, while TARGET_RANGES as
            // a whole maps to the received event. For example, BEFORE_MEAL_HIGH gives
            // TARGET_RANGE_UPDATED, which mapEventToGroup then places in BLOOD_GLUCOSE.
            case TARGET_RANGE_LOW:
            case TARGET_RANGE_HIGH:
            case BEFORE_MEAL_LOW:
            case BEFORE_MEAL_HIGH:
            case AFTER_MEAL_LOW:
            case AFTER_MEAL_HIGH:
                return AnalyticsEvent.TARGET_RANGE_UPDATED;
        }
        // Any property without a case reaches this line, so a caller that passes the result on to
        // mapEventToGroup must check for null first, because a switch on null throws.
        return null;
    }

    /**
     * Creates {@link EventCategory} according to {@link AnalyticsEvent}.
     *
     * @param event stores information about event.
     */
    public static EventCategory mapEventToGroup(@NonNull final AnalyticsEvent event) {
        // Several events share a category across separate case groups; splitting them gives the
        // same result as merging them, so the order of the cases carries no meaning.
        switch (event) {
            case BG_RECORD_SYNCED:
                return EventCategory.BLOOD_GLUCOSE;
            case METER_CONNECTED:
            case METER_DISCONNECTED:
                return EventCategory.BLUETOOTH;
            case METER_PAIRED:
                return EventCategory.METER_INFO;
            // Connection errors join connect and disconnect under BLUETOOTH, so a chained lookup
            // of ERROR lands there as well.
            case METER_CONNECTION_ERROR_OCCURRED:
                return EventCategory.BLUETOOTH;
            case FIRMWARE_VERSION_RECEIVED:
                return EventCategory.METER_INFO;
            case BLUETOOTH_MANAGER_STATE_UPDATED:
                return EventCategory.BLUETOOTH;
            case SERVER_SYNC:
                return EventCategory.BLOOD_GLUCOSE;
            case TARGET_RANGE_RECEIVED:
            case TARGET_RANGE_UPDATED:
                return EventCategory.BLOOD_GLUCOSE;
        }
        // Events without a case return null.
        return null;

    }

    public static String mapCategoryToName(final DeviceAttribute category) {
        InfoType infoType;

        // Unlike the two methods above, an unmatched attribute yields a non-null placeholder
        // string, so a miss can't be detected by checking for null; a null category still throws.
        switch (category) {
            case EVENT_DEVICE_MODEL:
            case EVENT_OS_VERSION:
            case EVENT_DEVICE_OS:
            case UUID:
                infoType = InfoType.DEVICE_INFO;
                break;
            case EVENT_MCK_VERSION:
            case EVENT_BUNDLE_ID:
            case EVENT_CLIENT_NAME:
                infoType = InfoType.APP_INFO;
                break;
            default:
                return "Invalid category";
        }
        // The label comes from InfoType, so the four device attributes share one name and the
        // three app attributes share another; for example, EVENT_BUNDLE_ID gives the APP_INFO
        // label.
        return infoType.getLabel();
    }
}
