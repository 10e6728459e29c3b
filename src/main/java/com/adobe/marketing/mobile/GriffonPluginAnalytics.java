/*
 * Turns on "analytics.debugApiEnabled" through MobileCore.updateConfiguration when a session
 * connects, and sends null for that key when it disconnects. Registration, UI removal and received
 * events are ignored.
 */
package com.adobe.marketing.mobile;

import java.util.HashMap;
import java.util.Map;

public class GriffonPluginAnalytics implements GriffonPlugin {
	private static final String RESTOR_DEFAULTS_PROPERTIES = "none";
	private static final String VENDOR = "com.adobe.griffon.mobile";

	@Override
	public void onRegistered(GriffonSession session) {
	}

	@Override
	public void onSessionConnected() {
		final Boolean isAnalyticsDebugApi = true;
		final Map<String, Object> businessConfigMap = new HashMap<>();
		businessConfigMap.put("analytics.debugApiEnabled", isAnalyticsDebugApi);
		MobileCore.updateConfiguration(businessConfigMap);
	}

	@Override
	public void onGriffonUIRemoved() {}

	@Override
	public void onEventReceived(GriffonEvent event) {}

	@Override
	public void onSessionDisconnected(int closeCode) {
		final Map<String, Object> businessConfigMap = new HashMap<>();
		// The key is sent with a null value, not false, leaving what null means to
		// updateConfiguration.
		businessConfigMap.put("analytics.debugApiEnabled", null);
		MobileCore.updateConfiguration(businessConfigMap);
	}

	@Override
	public String getControlType() {
		return RESTOR_DEFAULTS_PROPERTIES;
	}

	@Override
	public String getVendor() {
		return VENDOR;
	}
}
