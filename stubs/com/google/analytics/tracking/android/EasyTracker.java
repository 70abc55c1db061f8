/*
 * Stand-in for EasyTracker of Google Analytics for Android v3 (com.google.analytics.tracking.android),
 * which no registry reachable here serves. A plain stand-in for an analytics service: it keeps the
 * hits it is sent, in order, for tests to read, and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EasyTracker {
	private static EasyTracker sInstance;

	private final List<Map<String, String>> mSentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void send(Map<String, String> params) {
		mSentHits.add(Collections.unmodifiableMap(params));
	}

	/** The hits sent so far, oldest first. */
	public List<Map<String, String>> getSentHits() {
		return Collections.unmodifiableList(mSentHits);
	}
}
