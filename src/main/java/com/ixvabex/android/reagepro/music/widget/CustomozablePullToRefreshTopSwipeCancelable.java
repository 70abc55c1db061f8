package com.ixvabex.android.reagepro.music.widget;

/**
 * Implemented by a fragment shown in a pull-to-refresh list that handles the list's left and
 * right swipes itself, instead of the activity moving to the neighbouring action.
 */
public interface CustomozablePullToRefreshTopSwipeCancelable {
	void swipeRightOverride();

	void swipeLeftOverride();
}
