/*
 * Distinguishes device information from app information, each constant carrying a display label.
 */
package com.fenvevik.devicesync.analytics2;

public enum InfoType {
    DEVICE_INFO("Device Info"),
    APP_INFO("App Info");

    public String label;

    InfoType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
