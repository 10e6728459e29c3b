/*
 * Names the device and app attributes attached to analytics, each constant carrying the display
 * label that getLabel returns.
 */
package com.fenvevik.devicesync.analytics2;

public enum DeviceAttribute {
    EVENT_DEVICE_MODEL("Device Model"),
    EVENT_DEVICE_OS("Device OS"),
    EVENT_OS_VERSION("OS Version"),
    EVENT_MCK_VERSION("MCK Version"),
    EVENT_BUNDLE_ID("Bundle Id"),
    EVENT_CLIENT_NAME("MCK Client Name"),
    UUID("UUID");

    public String label;

    DeviceAttribute(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
