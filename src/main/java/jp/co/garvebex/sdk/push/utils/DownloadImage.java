package jp.co.garvebex.sdk.push.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * DownloadImage.
 */
public class DownloadImage extends AsyncTask<Object, Object, Object> {
	
	/** The request url. */
	private String requestUrl = "";
	
	/** The fos. */
	private FileOutputStream fos;
	

	/** The Constant strFormatHttp. */
	public static final String strFormatHttp = "https://";
	
	/** The Constant STATUS_NOT_IMAGE. */
	public static final int	STATUS_NOT_IMAGE		= 0;
	
	/** The Constant STATUS_SUCCESS. */
	public static final int STATUS_SUCCESS 			= 2;
	
	/** The Constant STATUS_DOWNLOANG. */
	public static final int STATUS_DOWNLOANG 		= 1;
	
	/** The bitmap. */
	private Bitmap bitmap = null;
	
	/** The context. */
	private Context context;
	
	/** The imagename_. */
	private String imagename_ = "";

	/**
	 * Instantiates a new download image.
	 *
	 * @param context the context
	 * @param url the url
	 * @param imagename the imagename
	 * @param listerDownload the lister download
	 */
	public DownloadImage(Context context, String url, String imagename,
			ListenerDownload listerDownload) {
		this.requestUrl = url;
		this.imagename_ = imagename;
		this._listerDownload = listerDownload;
		this.context = context;
	}

	/**
	 * Listener receiving the download status codes.
	 */
	public interface ListenerDownload {

		void onSuccess(int statusCode);
	}

	/** The _lister download. */
	private ListenerDownload _listerDownload;

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Object doInBackground(Object... params) {
		try {

			// This status is sent from the background thread, so the listener must not touch views
			// at this point.
			if (_listerDownload != null)
				_listerDownload.onSuccess(STATUS_DOWNLOANG);

			URL imageUrl = new URL(requestUrl);

			URLConnection conn = imageUrl.openConnection();
			// bitmap stays null if connecting or decoding fails, because the exception is
			// swallowed.
			InputStream in = conn.getInputStream();
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}

		} catch (Exception ex) {
		}
		return bitmap;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Object result) {

		// The image is saved as "/" + imagename_ under the app files directory. ImageStorage's
		// concatenated lookups expect that leading slash.
		ImageStorage.saveBitmap(context, bitmap, "/" + imagename_);

		// Recycling frees the pixel memory once the JPEG is written. After this point the bitmap
		// cannot be drawn.
		if (bitmap != null)
			bitmap.recycle();

		// onPostExecute runs on the main thread.
		if (_listerDownload != null) {

			if (result == null) {
				_listerDownload.onSuccess(STATUS_NOT_IMAGE);

			} else {
				_listerDownload.onSuccess(STATUS_SUCCESS);
			}
		}
	}
}
