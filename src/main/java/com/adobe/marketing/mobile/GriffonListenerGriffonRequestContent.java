/*
 * Handles an event that carries a start-session URL. It checks for the parent extension, non-empty
 * event data and a string under "startSessionURL", logging and returning at the first failed
 * check. It then hands the URL to a GriffonPinCodeEntryURLProvider attached to the extension's
 * session. That provider requests an authorized session URL through a callback built from the same
 * session.
 */
package com.adobe.marketing.mobile;

import java.net.MalformedURLException;
import java.util.Map;

public class GriffonListenerGriffonRequestContent extends ExtensionListener {
	public GriffonListenerGriffonRequestContent(ExtensionApi extensionApi, final String type, final String source) {
		super(extensionApi, type, source);
	}

	@Override
	public void hear(final Event event) {
		final GriffonExtension griffon = (GriffonExtension) getParentExtension();

		if (griffon == null) {
			Log.d("Griffon", "Unable to process start session event. Griffon extension is null.");
			return;
		}

		final Map<String, Object> eventData = event.getEventData();

		if (eventData == null || eventData.isEmpty()) {
			Log.d("Griffon", "Unable to process start session event. Start session eventData is null");
			return;
		}

		// get the start session url
		final Object urlObj = eventData.get("startSessionURL");

		// instanceof is also false for a missing key, so a null or non-string URL stops here.
		if (!(urlObj instanceof String)) {
			Log.d("Griffon",  "Unable to process start session event. could find start session URL in the event");
			return;
		}

		final String startSessionURL = (String) urlObj;

		// Cleared only once a usable URL string is in hand, and cleared even when b turns out to
		// be null below.
		GriffonExtension.f = false;

		//Start griffon session and initialize griffon
		if (griffon.b == null) {
			Log.b("Griffon", "Unable to start Griffon session. Make sure Griffon.registerExtension() is called before starting the session. For more details refer to https://aep-sdks.gitbook.io/docs/beta/project-griffon/set-up-project-griffon#register-griffon-with-mobile-core");
		} else {
			// m() and the e flag are set before the provider is built, so they stay in effect even
			// if the catch below is reached and only logs.
			griffon.b.m();
			griffon.e = true;

			try {
				final GriffonSession session = griffon.b;
				GriffonPinCodeEntryURLProvider initializer = new GriffonPinCodeEntryURLProvider(griffon, startSessionURL, griffon.b, griffon.c);
				// The provider is stored on the session before getAuthorizedSessionURL starts the
				// request with a callback made from that same session.
				session.c = initializer;
				initializer.getAuthorizedSessionURL(new GriffonSession$2(session));
				Log.a("Griffon", "Initializing Griffon connection with GriffonPinCodeEntryURLProvider with url %s", startSessionURL);
			} catch (MalformedURLException exception) {
				Log.b("Griffon", String.format("Unable to start Griffon session due to malformed url: %s. Error message: %s", startSessionURL, exception.getLocalizedMessage()));
			}
		}
	}
}
