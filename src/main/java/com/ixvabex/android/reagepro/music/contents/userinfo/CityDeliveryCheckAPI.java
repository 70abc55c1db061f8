package com.ixvabex.android.reagepro.music.contents.userinfo;

import android.os.AsyncTask;

import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.http.json.JSONHttpClient;
import com.ixvabex.android.lib.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks a resident-delivery API (input item master, verification) by GET on the URL given to
 * execute, whose query the caller has built. The callback gets the reply's JSON object, or null
 * when the request or the parsing failed.
 */
public class CityDeliveryCheckAPI extends AsyncTask<String, Integer, JSONObject> {

	public interface AsyncCallback {
		void preExecute();
		void postExecute(JSONObject result);
		void progressUpdate(int progress);
		void cancel();
	}

	private final AsyncCallback _asyncCallback;

	public CityDeliveryCheckAPI(AsyncCallback asyncCallback) {
		_asyncCallback = asyncCallback;
	}

	@Override
	protected void onPreExecute() {
		_asyncCallback.preExecute();
	}

	@Override
	protected JSONObject doInBackground(String... urls) {
		try {
			return new JSONHttpClient().getJSON(urls[0], null);
		} catch (HttpNetworkException e) {
			Log.e("CityDeliveryCheckAPI", "request failed: " + urls[0]);
		} catch (JSONException e) {
			Log.e("CityDeliveryCheckAPI", "not JSON: " + urls[0], e);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		_asyncCallback.progressUpdate(progress[0]);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		_asyncCallback.postExecute(result);
	}

	@Override
	protected void onCancelled() {
		_asyncCallback.cancel();
	}
}
