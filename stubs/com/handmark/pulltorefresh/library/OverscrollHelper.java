/*
 * Stand-in for OverscrollHelper of the Android-PullToRefresh library (com.handmark.pulltorefresh),
 * which no registry reachable here serves. Its one caller (PullToRefreshTileListView) reports its
 * list's overscrolls here. In this stand-in the pull is driven by PullToRefreshBase's own touch
 * handling, which takes the drag before the list can overscroll by touch; a fling that overshoots
 * the top has nothing to start, so there is nothing to do here.
 */
package com.handmark.pulltorefresh.library;

public final class OverscrollHelper {

	private OverscrollHelper() {
	}

	public static void overScrollBy(PullToRefreshBase<?> view, int deltaX, int scrollX, int deltaY,
			int scrollY, boolean isTouchEvent) {
	}
}
