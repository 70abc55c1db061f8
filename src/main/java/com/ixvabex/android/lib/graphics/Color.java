/*
 * Parses a color string with the Android parser and returns the given default when the string is
 * null or invalid.
 */
package com.ixvabex.android.lib.graphics;

public class Color extends android.graphics.Color {
	public static int parserColorDefault(String color, int def) {
		int parsedColor = def;
		try {
			if (color != null) {
				parsedColor = android.graphics.Color.parseColor(color);
			}
		} catch (IllegalArgumentException e) {
			parsedColor = def;
		}
		return parsedColor;
	}
}
