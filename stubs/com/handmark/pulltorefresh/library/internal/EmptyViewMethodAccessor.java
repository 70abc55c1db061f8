/*
 * Stand-in for internal.EmptyViewMethodAccessor of the Android-PullToRefresh library
 * (com.handmark.pulltorefresh), which no registry reachable here serves. A refreshable list that
 * sends its setEmptyView to the pull-to-refresh wrapper, and takes the wrapper's call through
 * setEmptyViewInternal.
 */
package com.handmark.pulltorefresh.library.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {

	void setEmptyView(View emptyView);

	void setEmptyViewInternal(View emptyView);
}
