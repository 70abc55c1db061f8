/*
 * Keeps one process-wide analytics session around EasyTracker: startSession must come before
 * getSession and endSession, and starting twice or getting or ending without a session throws
 * IllegalStateException. Each track method sends one Google Analytics event with value 1, taking
 * its category and action from enum track codes or fixed labels.
 */
package com.ixvabex.android.reagepro.music;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class Tracker {
	public static enum GoodsEvent {
		Buy("Buy");

		/**
		 * Sent as the event action.
		 */
		String trackCode;

		private GoodsEvent(String trackCode) {
			this.trackCode = trackCode;
		}

	}

	public static enum ApplicationEvent {
		Installed("Installed"), 
		Uninstalled("Uninstalled"),
		Launched("Launched");

		String trackCode;

		private ApplicationEvent(String trackCode) {
			this.trackCode = trackCode;
		}
	}
    /**
     * Unlike the other enums, its trackCode is sent as the event category, and a MusicEvent code
     * supplies the action.
     */
    public static enum MusicType {
        Track("Track_Android"),
        Album("Album_Android"),
        Video("Video_Android");
        String trackCode;

        private MusicType(String trackCode) {
            this.trackCode = trackCode;
        }
    }

    public static enum MusicEvent {
        SamplePlay("SamplePlay"),
        JumpMarket("JumpMarket"),
        Buy("Buy"),
        Download("Download");
        String trackCode;

        private MusicEvent(String trackCode) {
            this.trackCode = trackCode;
        }
    }

	/**
	 * Holds the context passed to startSession until endSession calls dispose and clears it.
	 */
	private static Tracker _instance;

	public static void startSession(Context context) {
		if (_instance != null)
			throw new IllegalStateException();

		_instance = new Tracker(context);
	}

	public static void endSession() {
		if (_instance == null)
			throw new IllegalStateException();

		_instance.dispose();
		_instance = null;
	}

	public static Tracker getSession() {
		if (_instance == null)
			throw new IllegalStateException();

		return _instance;
	}

	private Context _context;

	private Tracker(Context context) {
		_context = context;
	}

	private void dispose() {
		_context = null;
	}

	/**
	 * The url becomes the event label under the fixed category "Web" and action "Link".
	 */
	public void trackPageView(String url, String backgroundPath) {
        EasyTracker.getInstance(_context).send(MapBuilder.createEvent("Web", "Link", url, 1L).build());
	}

	public void trackGoodsEvent(GoodsEvent event, String title) {
		EasyTracker.getInstance(_context).send(
                MapBuilder.createEvent("Goods_Android", event.trackCode, title, 1L).build());
	}

	public void trackGoods2Event(GoodsEvent event, String title) {
        EasyTracker.getInstance(_context).send(
                MapBuilder.createEvent("Goods2_Android", event.trackCode, title, 1L).build()
        );
	}

	/**
	 * Sent with an empty label, so events differ only by their action code.
	 */
	public void trackApplicationEvent(ApplicationEvent event) {
        EasyTracker.getInstance(_context).send(
                MapBuilder
                        .createEvent("Application_Android", event.trackCode, "", 1L)
                        .build()
        );
	}

	/**
	 * The action info's name is sent as the action, with an empty label.
	 */
	public void trackNavigation(ActionManager.ActionInfo actionInfo) {
        EasyTracker.getInstance(_context).send(
                MapBuilder
                        .createEvent("Navigation_Android", actionInfo.getName(), "", 1L)
                        .build()
        );
	}

    public void trackMusicEvent(MusicType type, MusicEvent event, String title) {
        EasyTracker.getInstance(_context).send(
                MapBuilder.createEvent(type.trackCode, event.trackCode, title, 1L).build()
        );
    }

}
