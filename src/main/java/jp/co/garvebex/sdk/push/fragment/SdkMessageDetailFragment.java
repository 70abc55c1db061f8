/*
 * Shows one push notice's content in a WebView inside a host that must be PushSDKNoticeList and
 * implement the list fragment's listener. Only the notice id travels in the arguments: onCreate
 * reloads the notice from LocalDb, and onCreateView builds the WebView and then calls initData.
 * initData loads a stored download URL directly, or else asks PushSDKManager for the detail, which
 * returns through onResponseSuccess or onResponseError. When the device is online, initData also
 * reports the notice to the server and then refreshes the badge count. mActivity is set in
 * onAttach and used by every later step.
 */
package jp.co.garvebex.sdk.push.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.PushSdkResponseHandler;
import jp.co.garvebex.sdk.push.R;
import jp.co.garvebex.sdk.push.activity.PushSDKNoticeList;
import jp.co.garvebex.sdk.push.db.LocalDb;
import jp.co.garvebex.sdk.push.model.NoticeDao;
import jp.co.garvebex.sdk.push.model.NoticeResponseDto;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import jp.co.garvebex.sdk.push.utils.PushSDKLibs;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

public class SdkMessageDetailFragment extends Fragment implements
        PushSdkResponseHandler<NoticeResponseDto> {
    // Argument key holding the id of the notice to show
    private static final String ARG_NOTICE_ID = "noticeDto";
    private static final String TAG = "SdkMessageDetailFragment";
    private SdkMessageListFragment.OnFragmentSdkNoticeListener mListener;
    private WebView mWebDetail;
    private Activity mActivity;
    /**
     * Null until onCreate finds a stored row. It is replaced by updateNoticeDto or by a successful
     * detail response. getLinkUrl and shouldOverrideUrlLoading read it, so they expect it to be
     * set.
     */
    private NoticeResponseDto mNoticeDto;
    private View progressBar;

    /**
     * Use this factory method to create a new instance of this fragment
     * using the provided parameters.
     *
     * @return A new instance of fragment SdkMessageDetailFragment.
     */
    public static SdkMessageDetailFragment newInstance(NoticeResponseDto item) {
        SdkMessageDetailFragment fragment = new SdkMessageDetailFragment();
        Bundle args = new Bundle();
        // Only the id is stored; a notice that was never saved locally ends up with a null
        // mNoticeDto and shows the error dialog.
        args.putLong(ARG_NOTICE_ID, item.id);
        fragment.setArguments(args);
        return fragment;
    }

    public SdkMessageDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            long noticeId = getArguments().getLong(ARG_NOTICE_ID);
            // Relies on onAttach having set mActivity, which the fragment lifecycle does before
            // onCreate.
            LocalDb mLocalDb = new LocalDb(this.mActivity);
            mNoticeDto = mLocalDb.getLocalMessage(noticeId);

        }
    }

    /**
     * Call only after onCreateView, because initData uses progressBar and mWebDetail.
     */
    public void updateNoticeDto(NoticeResponseDto noticeDto) {
        this.mNoticeDto = noticeDto;
        initData();
    }

    private void initData() {
        if (mNoticeDto != null) {
            String keyNoticeID = String.valueOf(mNoticeDto.id);
            // Stores false in the SDK's shared preferences, keyed by the notice id as text.
            CustomSharedPreferences.setPreferences(keyNoticeID, false);
        } else {
            // No stored notice: shown as one the server does not know.
            onResponseError(404, null);
            // Returning here skips both the page load and the server report.
            return;
        }

        // The spinner is hidden by the chrome client at 80 percent progress, by onPageFinished, or
        // by one of the error paths.
        progressBar.setVisibility(View.VISIBLE);
        // A blank or whitespace-only download URL counts as missing and leads to the server fetch
        // instead.
        if (mNoticeDto.download_url != null && !mNoticeDto.download_url.trim().equals("")) {
            PushSDKLog.i("download_url", mNoticeDto.download_url);
            mWebDetail.loadUrl(mNoticeDto.download_url);
            // The URL menu item is shown only when the notice has a non-blank link.
            if (mNoticeDto.link_url != null && !"".equals(mNoticeDto.link_url.trim())) {
                ((PushSDKNoticeList)mActivity).showUrlMenuItem();
            }
        } else {
            // Get Notice detail from server
            PushSDKManager.getNoticeDetail(mNoticeDto.id, mActivity, this);
        }
        
        // Update read notice number
        if (PushSDKManager.isNetworkOnline(mActivity)) {
            PushSDKLog.i(TAG,"send notice " + mNoticeDto.id + " to server 3");
            NoticeDao mNoticeDao = new NoticeDao(this.mActivity);
            final String uuid = CustomSharedPreferences.getPreferences(
                    "uuid_pref", "");
            // Restores the saved environment before the request queue is taken from
            // PushSDKManager.
            PushSDKManager.retoreSavedEnvinroment(this.mActivity);
            // Sends the preferences uuid ("" if unset), the notice id as text and the value 3.
            // Success triggers a badge number request; failure only logs the response body or the
            // error message.
            PushSDKManager.getCurrentNetWorkRequest(mActivity).add(mNoticeDao.UpdateMessage(uuid,String.valueOf(mNoticeDto.id), 3,
					new Response.Listener<SdkResponseDto>() {
						@Override
						public void onResponse(SdkResponseDto response) {
						    // Update number in badge notice
							PushSDKManager.requestBadgeNumber(mActivity);
						}
					}, new Response.ErrorListener() {
						
						@Override
						public void onErrorResponse(VolleyError error) {
							if (error.networkResponse != null) { 
					    		PushSDKLog.i(TAG, new String(error.networkResponse.data));
							} else {	
					    		PushSDKLog.i(TAG, error.getMessage());
							}
						}
					})); 
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this screen
        View view = inflater.inflate(R.layout.sdk_fragment_message_detail, container, false);
        progressBar = view.findViewById(R.id.progress_bar);
        mWebDetail = (WebView) view.findViewById(R.id.sdk_webDetail);
        mWebDetail.setWebViewClient(new AppWebViewClients());
        mWebDetail.setWebChromeClient(new WebChromeClient() {
                        
            public void onProgressChanged(WebView view, int newProgress) {   
                // Hides the spinner once loading reaches 80 percent, before the page has fully
                // finished.
                if (newProgress >= 80) {
                    progressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // Uses any cached copy, even a stale one, and goes to the network only when nothing is
        // cached.
        mWebDetail.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebDetail.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // 1024*1024*16 = 16,777,216 bytes for the application cache.
        mWebDetail.getSettings().setAppCacheMaxSize(1024*1024*16);
        // Runs here, after the views exist, because initData touches progressBar and mWebDetail.
        initData();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the listener fails attachment with a ClassCastException, and
            // mActivity is then never set.
            mListener = (SdkMessageListFragment.OnFragmentSdkNoticeListener) activity;
            mActivity = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public String getLinkUrl() {
        return this.mNoticeDto.link_url;
    }

    @Override
    public void onResponseSuccess(NoticeResponseDto data) {
        PushSDKLog.i(TAG, "Get Notice Detail success");
        // A null response is ignored, so the spinner stays visible.
        if (data != null) {
            // Saves the fetched notice locally, then makes it current so that the link check and
            // URL handling use the server copy.
            PushSDKLibs.updateLocalPush(mActivity, data);
            this.mNoticeDto = data;
            // Here only null counts as missing, not a blank string, unlike the check in initData.
            if (data.download_url != null) {
                    mWebDetail.loadUrl(data.download_url);
            } else {
                progressBar.setVisibility(View.GONE);
                PushSDKLibs
                        .showErrorDialog(
                                mActivity,
                                404);
            }
            
            if (mNoticeDto.link_url != null && !"".equals(mNoticeDto.link_url.trim())) {
                ((PushSDKNoticeList)mActivity).showUrlMenuItem();
            }
        }
    }

    @Override
    public void onResponseError(int code, String message) {
        PushSDKLog.e(TAG, "Get Notice Detail ERROR");
        progressBar.setVisibility(View.GONE);
        PushSDKLibs
                .showErrorDialog(mActivity,
                        404);
        ((PushSDKNoticeList)mActivity).hideUrlMenuItem();
    }

    public class AppWebViewClients extends WebViewClient {
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            progressBar.setVisibility(View.GONE);
            PushSDKLog.e("WebView error", "Code " + errorCode);
            // Replaces the failed page with a blank one behind the error dialog.
            view.loadUrl("about:blank");
            PushSDKLibs
                    .showErrorDialog(mActivity,
                            404);
            ((PushSDKNoticeList)mActivity).hideUrlMenuItem();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL other than the notice's own download URL is handed to the system as an
            // ACTION_VIEW intent and not loaded here. Returning false lets the WebView load the
            // download URL itself.
            if (url != null && !url.equals(mNoticeDto.download_url)) {
                view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }
    }
}
