/*
 * Stand-in for MapBuilder of Google Analytics for Android v3 (com.google.analytics.tracking.android),
 * which no registry reachable here serves. Builds the parameter map of an event hit for
 * EasyTracker.send.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> mParams = new HashMap<String, String>();

	private MapBuilder() {
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		builder.mParams.put("hitType", "event");
		builder.mParams.put("eventCategory", category);
		builder.mParams.put("eventAction", action);
		builder.mParams.put("eventLabel", label);
		if (value != null) {
			builder.mParams.put("eventValue", value.toString());
		}
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mParams);
	}
}
