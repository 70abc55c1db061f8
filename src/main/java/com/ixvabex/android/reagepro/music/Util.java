package com.ixvabex.android.reagepro.music;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import jp.co.garvebex.SPA000414.R;

/**
 * Static helpers shared by the app's screens and data classes.
 */
public class Util {

	/** Turns on the extra debug logging of the menus and the home screen. */
	public static final boolean _DEBUG = false;

	private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;
	/**
	 * Dates from this instant (2099-12-31 UTC) on stand for "no date", as do 0 and below: the feeds
	 * store Long.MAX_VALUE or a far date for an unparsable date, and 0 for a missing one.
	 */
	private static final long NO_DATE_FROM = 4102358400000L;
	private static final String OPEN_WITH_BROWSER = "open_with_browser=1";

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The content server's root, ending in "/": the file lists and the files they name lie below it.
	 */
	public static String getDownloadRootUrl(Context context) {
		return context.getString(R.string.app_download_root);
	}

	/**
	 * The file list's path below the download root: "filelist_<lang>.txt" lists every file, and
	 * "filelist_<lang>_<signature>.txt" the files changed since the content had that signature.
	 */
	public static String getFilelistPathForVersion(String versionSignature, String lang) {
		if (versionSignature == null) {
			return "filelist_" + lang + ".txt";
		}
		return "filelist_" + lang + "_" + versionSignature + ".txt";
	}

	public static String getFullFilelistUrl(Context context, String lang) {
		return getDownloadRootUrl(context) + getFilelistPathForVersion(null, lang);
	}

	/**
	 * The track list of a product lies beside its disc list: ".../disc_list.xml" with code "123"
	 * gives ".../music_list/123.xml", as the detail of a disc is ".../disc/123.xml".
	 */
	public static String createMusicURL(String discListUrl, String code) {
		if (discListUrl == null || code == null) {
			return null;
		}
		int slash = discListUrl.lastIndexOf('/');
		return discListUrl.substring(0, slash + 1) + "music_list/" + code + ".xml";
	}

	public static void handleUrlOpen(Activity activity, String url, String title) {
		handleUrlOpen(activity, url, title, null);
	}

	/**
	 * http(s) links open in WebActivity. market: and intent: links, other schemes and links that
	 * carry open_with_browser=1 go to an outside activity, as WebActivity does for links inside
	 * its pages. Throws ActivityNotFoundException when nothing handles the link.
	 */
	public static void handleUrlOpen(Activity activity, String url, String title, Boolean newsPoint) {
		if (url.startsWith("http") && !url.contains(OPEN_WITH_BROWSER)) {
			if (newsPoint == null) {
				WebActivity.openWithUrl(activity, url, title);
			} else {
				WebActivity.openWithUrl(activity, url, title, newsPoint);
			}
			return;
		}
		Intent intent;
		if (url.startsWith("intent:")) {
			try {
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			} catch (URISyntaxException e) {
				throw new ActivityNotFoundException(e.getMessage());
			}
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			intent.setSelector(null);
			// An app that is not installed is offered in the store.
			if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null
					&& intent.getPackage() != null) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage()));
			}
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(removeOpenWithBrowser(url)));
		}
		activity.startActivity(intent);
	}

	/**
	 * Removes the open_with_browser=1 parameter: "a?open_with_browser=1&b=2" gives "a?b=2",
	 * "a?b=2&open_with_browser=1" gives "a?b=2".
	 */
	public static String removeOpenWithBrowser(String url) {
		return url.replace("?" + OPEN_WITH_BROWSER + "&", "?")
				.replaceAll("[?&]" + OPEN_WITH_BROWSER + "(?=[&#]|$)", "");
	}

	/**
	 * An app link's parts "menuId" or "menuId", "contentId": one or two parts, none empty.
	 */
	public static boolean isValidParameter(String[] parameter) {
		if (parameter == null || parameter.length < 1 || parameter.length > 2) {
			return false;
		}
		for (String part : parameter) {
			if (part == null || part.length() == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the time lies within the last days days, up to now.
	 */
	public static boolean isTimeInDays(long time, int days) {
		long now = System.currentTimeMillis();
		return time <= now && now - time <= days * MILLIS_PER_DAY;
	}

	public static boolean isNoDate(long time) {
		return time <= 0 || time >= NO_DATE_FROM;
	}

	/**
	 * The last step of every information page built from a raw template before it is loaded into a
	 * WebView. The pages are shown as built.
	 */
	public static String filterInformationHtml(String html) {
		return html;
	}

	/**
	 * Cuts the text to max characters, adding "…" when it was cut and mark is true.
	 */
	public static String ellipsize(String text, int max, boolean mark) {
		if (text == null || text.length() <= max) {
			return text;
		}
		return text.substring(0, max) + (mark ? "\u2026" : "");
	}

	/**
	 * "#RRGGBB" (or "#AARRGGBB") with alpha 0..1 gives the bare hex "AARRGGBB", e.g. "#000000" and
	 * 0.8 give "CC000000".
	 */
	public static String addAlpha(String color, float alpha) {
		String rgb = color.substring(color.length() - 6);
		return String.format("%02X", Math.round(alpha * 255)) + rgb.toUpperCase();
	}

	/**
	 * Scales to the given height, keeping the aspect ratio.
	 */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int newHeight) {
		int newWidth = Math.max(1, Math.round((float) bitmap.getWidth() * newHeight / bitmap.getHeight()));
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	/**
	 * Decodes the image and scales it down to fit the screen. Null when the data is no image.
	 */
	public static Bitmap resizeBitmapToFitScreen(Context context, byte[] data) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			return null;
		}
		return resizeBitmapToDisplaySize(context, bitmap);
	}

	/**
	 * Scales the bitmap down, keeping the aspect ratio, so that it fits the display; a bitmap that
	 * already fits is returned as it is.
	 */
	public static Bitmap resizeBitmapToDisplaySize(Context context, Bitmap bitmap) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float scale = Math.min((float) metrics.widthPixels / bitmap.getWidth(),
				(float) metrics.heightPixels / bitmap.getHeight());
		if (scale >= 1) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Percent-encodes (as UTF-8) every character that may not stand in a URL as it is, spaces and
	 * non-ASCII text above all, and keeps the URL's own syntax and existing escapes.
	 */
	public static String allUrlEncode(String url) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
				sb.append(c);
				continue;
			}
			int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
			try {
				for (byte b : url.substring(i, end).getBytes("UTF-8")) {
					sb.append(String.format("%%%02X", b & 0xff));
				}
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
			i = end - 1;
		}
		return sb.toString();
	}
}
