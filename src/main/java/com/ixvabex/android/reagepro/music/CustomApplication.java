/*
 * Keeps a soft reference to the most recently resumed activity and a foreground flag, both updated
 * by activities through onResumeActivity, onPauseActivity and onDestroyActivity.
 * createLaunchIntent reopens that activity's class, or SplashActivity when there is none. onCreate
 * initialises logging and starts the Tracker session that onTerminate ends.
 */
package com.ixvabex.android.reagepro.music;

import android.app.Activity;
import android.content.Intent;

import com.ixvabex.android.lib.app.DynamicResourceApplication;
import com.ixvabex.android.lib.utils.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.SoftReference;

public class CustomApplication extends DynamicResourceApplication {

	private SoftReference<Activity> _currentActivity;
	private final PrintStream emptyStream = new PrintStream(new OutputStream() {
		@Override
		public void write(int oneByte) throws IOException {
		}
	});
	private boolean _isForegrand;

	private void resetStreams(PrintStream savedOut, PrintStream savedErr) {
		System.setOut(savedOut);
		System.setErr(savedErr);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// ログ出力を抑制
		PrintStream savedOut = System.out;
		PrintStream savedErr = System.err;
		System.setOut(emptyStream);
		System.setErr(emptyStream);

		resetStreams(savedOut, savedErr);

		Log.init(this);
		Tracker.startSession(getApplicationContext());
	}

	@Override
	public void onTerminate() {
		Tracker.endSession();
		super.onTerminate();
	}

	public Intent createLaunchIntent() {
		// A cleared reference or no recorded activity falls back to SplashActivity.
		if (_currentActivity != null && _currentActivity.get() != null) {
			return new Intent(getApplicationContext(), _currentActivity.get()
					.getClass());
		}
		return new Intent(getApplicationContext(), SplashActivity.class);
	}

	public boolean isLaunched() {
		// Checks only the reference wrapper, so it stays true after the activity has been
		// collected, until onDestroyActivity clears it.
		return _currentActivity != null;
	}
	
	public boolean isForegraund() {
		return _isForegrand;
	}

	public void onDestroyActivity(Activity activity) {
		// Clears only when the destroyed activity is the current one, so destroying an older
		// activity after a newer one resumed keeps the newer reference.
		if (_currentActivity != null && _currentActivity.get() != null
				&& _currentActivity.get() == activity) {
			_currentActivity = null;
		}
	}

	void onResumeActivity(Activity activity) {
		_currentActivity = new SoftReference<Activity>(activity);
		_isForegrand = true;
	}

	void onPauseActivity(Activity activity, boolean keepForegrand) {
		// The caller decides the flag; passing true keeps isForegraund() true while paused.
		_isForegrand = keepForegrand;
	}

}
