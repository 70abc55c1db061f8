package jp.co.garvebex.sdk.push.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * DownloadJson.
 */
public class DownloadJson extends AsyncTask<String, String, String>{
	
	/** The request url. */
	private String requestUrl;
	
	
	/**
	 * Instantiates a new download json.
	 *
	 * @param requestUrl the request url
	 * @param listerDownload the lister download
	 */
	public DownloadJson(String requestUrl, ListenerDownload listerDownload){
		this.requestUrl = requestUrl;
		this._listerDownload = listerDownload;
	}
	
	/**
	 * Listener receiving the downloaded text.
	 */
	public interface ListenerDownload {
		   
	    /**
    	 * On success.
    	 *
    	 * @param result the result
    	 */
    	void onSuccess(String result);
	 }
	
	/** The _lister download. */
	private ListenerDownload _listerDownload;

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected String doInBackground(String... params) {
		String data = "";
		BufferedReader in = null;
		try {
			URL url = new URL(requestUrl);
			 // The stream is read with the platform default charset.
			 in = new BufferedReader(new InputStreamReader(url.openStream()));
			 String str;
			 while ((str = in.readLine()) != null) {
				 // readLine strips line terminators, so lines are joined with no separator; for
				 // example, "{\n}" becomes "{}".
				 data+=str;
		        }
		        in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
		// On any failure this returns what was read so far, possibly "", and never null.
		return data;
	}
	
	@Override
	protected void onPostExecute(String result) {
		if (_listerDownload != null) {
			// This runs on the main thread.
			_listerDownload.onSuccess(result);
		}
	}
}
