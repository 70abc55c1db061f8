/*
 * Stand-in for GoogleCloudMessaging of Google Play services (com.google.android.gms.gcm), which no
 * registry reachable here serves. A plain stand-in for a device service: register() makes a
 * registration id on the device (a random UUID, kept in the app's preferences per sender ids, so
 * registering again gives the same id) and talks to no server.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static final String PREFERENCES = "com.google.android.gms.gcm.standin";

	private static GoogleCloudMessaging sInstance;

	private final SharedPreferences mPreferences;

	private GoogleCloudMessaging(Context context) {
		mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging(context);
		}
		return sInstance;
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		String key = "registration_id:" + String.join(",", senderIds);
		String registrationId = mPreferences.getString(key, null);
		if (registrationId == null) {
			registrationId = UUID.randomUUID().toString();
			mPreferences.edit().putString(key, registrationId).commit();
		}
		return registrationId;
	}
}
