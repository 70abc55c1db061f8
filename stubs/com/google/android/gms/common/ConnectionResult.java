/*
 * Stand-in for ConnectionResult of Google Play services (com.google.android.gms.common), which no
 * registry reachable here serves. Only the result code the project compares with.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
