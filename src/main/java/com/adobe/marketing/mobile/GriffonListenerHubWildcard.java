/*
 * Forwards each heard event to the extension's session as a "generic" GriffonEvent, but only while
 * the extension's e flag is true. The event's name, lowercased type and source, unique id, data
 * and number are copied into a map. For shared-state change events it also reads "stateowner" from
 * the event data, looks up that extension's shared state at this event, and adds it as "metadata".
 */
package com.adobe.marketing.mobile;

import java.util.HashMap;
import java.util.Map;

public class GriffonListenerHubWildcard extends ExtensionListener {
	public GriffonListenerHubWildcard(ExtensionApi extensionApi, final String type, final String source) {
		super(extensionApi, type, source);
	}

	@Override
	public void hear(final Event event) {
		final GriffonExtension griffon = (GriffonExtension) getParentExtension();

		if (griffon == null) {
			return;
		}

		if (!griffon.e) {
			return;
		}

		// Stored before any check below, so d holds this event even when it ends up not being
		// forwarded.
		griffon.d = event;
		Map<String, Object> eventData = new HashMap<>();
		eventData.put("ACPExtensionEventName", event.getName());
		eventData.put("ACPExtensionEventType", event.d.a.toLowerCase());
		eventData.put("ACPExtensionEventSource", event.c.a.toLowerCase());
		eventData.put("ACPExtensionEventUniqueIdentifier", event.getUniqueIdentifier());
		eventData.put("ACPExtensionEventData", event.getEventData());
		eventData.put("ACPExtensionEventNumber", event.i);

		if (EventSource.m.a.equalsIgnoreCase(event.c.a)) { //Shared state change event
			final EventData stateChangeEventData = event.g;
			if (stateChangeEventData == null) {
				Log.d("Griffon", "EventData for shared state change event is null. Ignoring event");
				return;
			}

			try {
				// If reading "stateowner" throws VariantException, the catch logs it and the event
				// is not forwarded at all.
				final Variant stateOwnerVariant = Variant.getVariantFromMap(stateChangeEventData.a_3, "stateowner");
				final String extension = stateOwnerVariant.getString();
				final EventData eventD = griffon.getApi().getSharedEventState(extension, event);

				// With no shared state for that owner the event is still sent, only without
				// "metadata".
				if (eventD != null) {
					final Map<String, Object> currentState = eventD.v();
					// The map is wrapped in a lambda implementing ExtensionState, so "metadata"
					// holds an object returning the map rather than the map itself.
					eventData.put("metadata", (ExtensionState)() -> currentState);
				}
				final GriffonEvent griffonEvent = new GriffonEvent("generic", eventData);
				griffon.b.j(griffonEvent);
			} catch (VariantException e) {
				Log.d("Griffon", "Unable to extract state owner from shared state change event: " + e.getLocalizedMessage());
			}
		} else { // other event
			final GriffonEvent griffonEvent = new GriffonEvent("generic", eventData);
			griffon.b.j(griffonEvent);
		}
	}
}
