/*
 * Shows a web page in an embedded WebView, with a header fragment, back/forward/reload buttons,
 * and handlers for load errors, HTTP authentication, geolocation prompts and image uploads.
 * Callers start it through openWithUrl. onCreate sets up cookies and views, then showUrl may
 * append point-tracking query parameters before loading. Links that are not http(s), or that carry
 * open_with_browser=1, are handed to other apps. When the loaded URL has sleepLock=1 and no load
 * error occurred, onResume switches to a full-screen mode: a close bar slides in on a downward
 * swipe or a system UI change and hides itself after three seconds, and onPause clears the window
 * flags. Picked files come back through onActivityResult, which answers the pending upload
 * callback for the running platform level; some content URIs are first copied into the external
 * cache on a background task.
 */
package com.ixvabex.android.reagepro.music;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.header.WebHeaderFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;

import jp.co.garvebex.SPA000414.R;

import org.json.JSONObject;

public class WebActivity extends FragmentActivity {
    /**
     * Intent extra keys shared by the openWithUrl launchers and the readers in onCreate and
     * showUrl; both sides must use the same strings.
     */
    private static final String EXTRA_KEY_URL = "url";
    private static final String EXTRA_KEY_TITLE = "title";
    private static final String EXTRA_KEY_POINT = "newsPoint";

    /**
     * Starts this activity without the point flag, so showUrl reads newsPoint as its default false
     * and loads the URL unchanged.
     */
    public static void openWithUrl(Activity parent, String url, String title) {
        Intent intent = new Intent(parent, WebActivity.class);

        intent.putExtra(EXTRA_KEY_URL, url);
        intent.putExtra(EXTRA_KEY_TITLE, title);

        parent.startActivity(intent);
    }

    /**
     * Same as the three-argument launcher, but also stores newsPoint; when it is true, showUrl
     * tries to add the point parameters to the URL.
     */
    public static void openWithUrl(Activity parent, String url, String title,Boolean newsPoint) {
        Intent intent = new Intent(parent, WebActivity.class);

        intent.putExtra(EXTRA_KEY_URL, url);
        intent.putExtra(EXTRA_KEY_TITLE, title);
        intent.putExtra(EXTRA_KEY_POINT,newsPoint);

        parent.startActivity(intent);
    }

    private WebView mWebView;

    // ロック解除時の閉じるボタン
    private LinearLayout mLayoutClose;
    /**
     * Close button inside mLayoutClose; it finishes the activity and is shown or hidden together
     * with the layout's slide animations.
     */
    private ImageButton mBtnClose;

    /**
     * Back and forward start disabled in initView and are re-enabled after each page finishes,
     * from the WebView's own history.
     */
    private ImageButton mBtnPrev;
    private ImageButton mBtnNext;
    private ImageButton mBtnReload;

    /**
     * Last URL that failed to load; WebViewInterface.retry reloads it, and an empty or null value
     * makes retry do nothing.
     */
    private String mFailingUrl;

    /**
     * Found in the layout in onCreate, and replaced in initView only when the header config exists
     * and no fragment is found; progress, title and visibility changes all go through it.
     */
    private WebHeaderFragment mHeaderFragment;
    /**
     * Title shown in the header; it starts as the intent title or "" and is overwritten by the URL
     * host and then the page title as pages load.
     */
    private String mTitle;

    /**
     * Builder for the authentication dialog; each dialog button sets it back to null once the
     * handler has been answered.
     */
    private AlertDialog.Builder mHttpAuthDialog = null;

    /**
     * Request code used for both file-chooser paths; onActivityResult passes every other code on
     * to the superclass.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Pending upload callbacks, one per platform path; each is answered exactly once and then set
     * to null, and a newer request first answers the old one with null.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;//for Android 5.0+
    private static final int FILECHOOSER_RESULTCODE = 2;

    // ページロード時のエラー有無
    private boolean isPageLoadingError =false ;
    // ロック解除時のアニメーション
    private TranslateAnimation VisibleAnimation, GoneAnimation;
    // キャッシュ画像ファイルの連番
    private int num = 0;

    /**
     * Y coordinate of the last ACTION_DOWN; the swipe listener compares each move against it with
     * a 10-pixel margin.
     */
    private float y = 0;
    /**
     * Created on the thread that builds the activity, so the delayed auto-hide runnables run on
     * the UI thread and can touch views.
     */
    private Handler _handler = new Handler();
    /**
     * True while the close bar was shown by a gesture or system UI change and its auto-hide is
     * pending; the delayed runnables check it before acting.
     */
    private boolean isClose;
    /**
     * Guards the slide animations so that showing twice or hiding twice in a row does nothing;
     * setViewVisible and setViewGone flip it.
     */
    private boolean isCloseVisble=false;

    private ViewGroup mNavigation;


    /**
     * URL actually loaded, including any appended point parameters; onResume, onPause and
     * onReceivedError read its sleepLock query parameter.
     */
    private String load_url;

    /**
     * The cookie setup runs before the layout is inflated, so the WebView shares the accepted
     * cookie store from its first request. initView must run before showUrl because it installs
     * the clients that handle that first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();

        setContentView(R.layout.web_activity);

        mHeaderFragment = (WebHeaderFragment) getSupportFragmentManager().findFragmentById(R.id.header);

        mWebView = (WebView) findViewById(R.id.webview);

        mBtnPrev = (ImageButton) findViewById(R.id.btn_prev);
        mBtnNext = (ImageButton) findViewById(R.id.btn_next);
        mBtnReload = (ImageButton) findViewById(R.id.btn_reload);

        // A missing title becomes "" so onStart never passes null to the header.
        mTitle = getIntent().getStringExtra(EXTRA_KEY_TITLE);
        if (mTitle == null) {
            mTitle = "";
        }

        initView();

        // The URL is passed to showUrl as given; showUrl stores the final version in load_url.
        final String url = getIntent().getStringExtra(EXTRA_KEY_URL);
        showUrl(url);

    }

    /**
     * Runs on every start, so the header shows whatever mTitle holds at that point: the intent
     * title on first launch, or the last page title when returning.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mHeaderFragment.setTitleText(mTitle);
    }

    /**
     * Webviewの初期化
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        // The header fragment is created only when the configuration has a "header" object and the
        // layout has no fragment there. The transaction is committed even when empty. The WebView
        // is then configured for JavaScript, storage, zoom and wide viewport before the clients
        // and buttons are wired.
        ConfigurationManager configurationManager = ConfigurationManager.getInstance(getApplicationContext());

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        JSONObject headerConfig = configurationManager.getJSONObject("header");
        if (headerConfig != null) {
            mHeaderFragment = (WebHeaderFragment) fragmentManager.findFragmentById(R.id.header);
            if (mHeaderFragment == null) {
                mHeaderFragment = new WebHeaderFragment();
                mHeaderFragment.setArguments(JSONConverter.toBundle(headerConfig));
                fragmentTransaction.replace(R.id.header, mHeaderFragment);
            }
        }

        fragmentTransaction.commit();

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(false);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Set the WebView layer type to LAYER_TYPE_NONE via reflection.
        if (Build.VERSION.SDK_INT >= 14) {
            try {
                // The method is looked up by reflection, and any failure, including one from the
                // call itself, is silently ignored, so the WebView keeps its default layer type.
                final Method setLayerType = mWebView.getClass().getMethod("setLayerType", new Class[]{Integer.TYPE, Paint.class});
                setLayerType.invoke(mWebView, new Object[]{Integer.valueOf(0), null});
            } catch (final Throwable igonored) {
            }
        }

        // Exposed to page scripts under the simple class name "WebViewInterface", so script calls
        // retry() through that object.
        mWebView.addJavascriptInterface(new WebViewInterface(), WebViewInterface.class.getSimpleName());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Setting this flag makes onResume skip the full-screen lock mode and statusBarOff
                // skip the older-platform UI flags for the rest of this activity's life.
                isPageLoadingError = true;

                mFailingUrl = failingUrl;

                updateTitle(failingUrl);

                // Replaces the failed page with a bundled error page; mFailingUrl keeps the real
                // target for retry().
                mWebView.loadUrl("file:///android_asset/internet_connection_error.html");

                // Even after an error, a sleepLock=1 URL keeps the screen on and shows the close
                // bar directly, since onResume will not enable the gesture mode.
                String sleep_url = Uri.parse(load_url).getQueryParameter("sleepLock");
                if (sleep_url != null) {
                    if (sleep_url.equals("1")) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);

                        mLayoutClose.setVisibility(View.VISIBLE);

                        mBtnClose.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only http(s) URLs without open_with_browser=1 fall through to return false and
                // load inside the WebView; every other URL is handled here and true is returned so
                // the WebView does not load it.
                if ((!url.startsWith("http") && !url.startsWith("https")) ||
                        url.contains("open_with_browser=1")) {
                    if (url.startsWith("intent://")) {
                        //インテントスキーマを開くもの
                        view.stopLoading();

                        String packageName = null;
                        try {
                            final Context context = view.getContext();
                            // Clearing component and selector and adding BROWSABLE limits the
                            // parsed intent to activities that accept browsable links. If none
                            // resolves but the intent names a package, the store page for that
                            // package is opened instead.
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                            if (intent != null) {
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                    intent.setSelector(null);
                                }
                                final ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                packageName = intent.getPackage();

                                if (info != null) {
                                    context.startActivity(intent);
                                } else if (packageName != null) {
                                    Intent mIntent = new Intent(Intent.ACTION_VIEW);
                                    mIntent.setData(Uri.parse("market://details?id=" + packageName));
                                    try {
                                        context.startActivity(mIntent);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // In both the resolved and the store case, this activity closes
                                // after handing off the link.
                                finish();

                                return true;
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        // Reached when the intent URI cannot be parsed; the activity still closes.
                        finish();
                    } else if (url.startsWith("market://")) {
                        //storeのURLなもの
                        view.stopLoading();

                        // Store links are opened as-is and close this activity. Unlike the intent
                        // branch, a missing handler here is not caught.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));

                        WebActivity.this.startActivity(intent);
                        finish();
                    } else {
                        try {
                            // Any other scheme, or an http(s) link flagged for the browser, goes
                            // to an external viewer after Util.removeOpenWithBrowser; this
                            // activity stays open and a missing handler is only logged.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Util.removeOpenWithBrowser(url)));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    return true;
                }

                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mHeaderFragment.showProgress();

                updateTitleWithUrl(url);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mHeaderFragment.hideProgress();

                // History can only change on navigation, so the buttons are refreshed here rather
                // than on click.
                mBtnPrev.setEnabled(view.canGoBack());
                mBtnNext.setEnabled(view.canGoForward());

                updateTitle(mWebView.getTitle());

                // Installed on every finished page, this client replaces the geolocation-only one
                // from initView and adds the file-chooser callbacks. Before the first page
                // finishes, only geolocation prompts are handled.
                mWebView.setWebChromeClient(new WebChromeClient() {

                    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                        showGeolocationDialog(origin, callback);
                    }

                    // For Android 3.0+
                    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                        // Older platform entry point; it delegates with an empty capture value so
                        // both older paths share one implementation.
                        Log.e("openFileChooser", "For 3.0 <= Android < 4.1");
                        openFileChooser(uploadMsg, acceptType, "");
                    }

                    //For Android 4.1
                    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                        Log.e("openFileChooser", "For 4.1 <= Android < 5.0");
                        // Answering the previous callback with null releases the page waiting on
                        // an earlier chooser before the new one is stored.
                        if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);
                        mUploadMessage = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("image/*");
                        startActivityForResult(i, WebActivity.INPUT_FILE_REQUEST_CODE);
                    }

                    //For Android 5.0+
                    public boolean onShowFileChooser(
                            WebView webView, ValueCallback<Uri[]> filePathCallback,
                            FileChooserParams fileChooserParams) {
                        Log.e("onShowFileChooser", "For Android 5.0+");
                        // Same replacement rule as the older path. Returning true tells the
                        // WebView that this activity owns the callback and will answer it in
                        // onActivityResult.
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(null);
                        }
                        mFilePathCallback = filePathCallback;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("image/*");
                        startActivityForResult(i, INPUT_FILE_REQUEST_CODE);
                        return true;
                    }
                });
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

                String userName = null;
                String userPass = null;

                // Saved credentials are reused only when the handler allows it and the WebView
                // returns exactly a name and a password; in every other case the user is asked.
                if (handler.useHttpAuthUsernamePassword() && view != null) {
                    String[] haup = view.getHttpAuthUsernamePassword(host, realm);
                    if (haup != null && haup.length == 2) {
                        userName = haup[0];
                        userPass = haup[1];
                    }
                }
                if (userName != null && userPass != null) {
                    handler.proceed(userName, userPass);
                } else {
                    showHttpAuthDialog(handler, host, realm, null, null, null);
                }
            }

        });
        // ここまでwebviewclient
        mWebView.getSettings().setGeolocationEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
                showGeolocationDialog(origin, callback);
            }
        });

        //------------閉じるボタン-------------------------
        mLayoutClose = (LinearLayout) findViewById(R.id.close_layout);

        mLayoutClose.setVisibility(View.GONE);

        mBtnClose = (ImageButton) findViewById(R.id.close);

        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //--------------------------------------

        mNavigation = (ViewGroup) findViewById(R.id.navigation);
        if (headerConfig != null) {
            mNavigation.setBackgroundColor(configurationManager.getColor(headerConfig, "header_background_color", Color.BLACK));
        }

        mBtnPrev.setEnabled(false);
        mBtnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });

        mBtnNext.setEnabled(false);
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            }
        });

        mBtnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.reload();
            }
        });

    }

    /**
     * Routes the chooser result by platform level. Lollipop and newer answer mFilePathCallback
     * with a one-element array, or null on cancel or when there is no data string. Older levels
     * answer mUploadMessage with a file Uri when a path can be resolved. Results for other request
     * codes, or with no pending callback, go to the superclass.
     */
    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e("onActivityResult", "test");
        if (requestCode != INPUT_FILE_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // Only the data string is used, so a multi-select result with no primary data
                // yields null, as a cancel does.
                String dataString = data.getDataString();
                if (dataString != null) {
                    Uri uri = Uri.parse(dataString);
                    results = new Uri[]{uri};
                }
            }

            // Clearing the callback after answering keeps the next chooser from answering a stale
            // callback.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;

        } else {
            if (mUploadMessage == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            // On the older path a cancel or missing data answers nothing here, so mUploadMessage
            // stays pending until the next chooser answers it with null.
            if (resultCode == Activity.RESULT_OK && data != null) {

                // URI of the selected image
                Uri result = data.getData();

                // Only "file" and "content" schemes are handled. For any other scheme the callback
                // is left pending.
                String scheme = result.getScheme();
                String path = null;
                if ("file".equals(scheme)) {
                    // from file manager

                    path = result.getPath();

                    // Rebuilding the Uri from the path normalises the file Uri before it is handed
                    // back.
                    File file = new File(path);

                    result = Uri.fromFile(file);

                    // set the new Uri
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;

                } else if ("content".equals(scheme)) {

                    Log.e("result", result.toString());

                    // from content app:
                    // Google Drive files are copied to the cache first,
                    // otherwise the file path is resolved from the content provider
                    if (result.toString().contains("com.google.android.apps.docs.storage")) {
                        // This branch returns at once without answering the callback;
                        // DownloadSAFFile answers it later on the UI thread from onPostExecute.
                        downloadPicker(result);
                    } else {
                        ContentResolver resolver = getApplicationContext().getContentResolver();
                        Cursor cursor;

                        // On every level except KitKat the picked Uri is queried directly for its
                        // data column. KitKat document Uris are instead mapped to a media row by
                        // id.
                        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
                            cursor = resolver.query(result, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                        } else {
                            // The document id is split on ':' and its last part is used as the
                            // media _ID, e.g. "image:42" gives "42"; an id with no colon is used
                            // whole.
                            String[] splitID = DocumentsContract.getDocumentId(data.getData()).split(":");
                            String id = splitID[splitID.length - 1];
                            String[] column = {MediaStore.Images.Media.DATA};

                            // where id is equal to
                            String sel = MediaStore.Images.Media._ID + "=?";

                            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    column, sel, new String[]{id}, null);
                        }

                        // A missing cursor or an empty result leaves path null, and the original
                        // content Uri is then passed back unchanged.
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                path = cursor.getString(0);
                            }
                            cursor.close();
                        }

                        File file = (path == null) ? null : new File(path);
                        if (file != null) result = Uri.fromFile(file);

                        // set the new Uri
                        mUploadMessage.onReceiveValue(result);
                        mUploadMessage = null;
                    }
                }
            }
        }
    }

    /**
     * google drive選択時の処理
     *
     * @param uri
     */
    public void downloadPicker(Uri uri) {
        // Uses the application context, so the task reads and writes through the app's resolver
        // and cache dir rather than the activity.
        DownloadSAFFile downloadSAFFile = new DownloadSAFFile(getApplicationContext(), uri);
        downloadSAFFile.execute();
    }

    /**
     * google drive 用にファイルコピー
     *
     * @param is
     * @param os
     */
    private void CopyStream(InputStream is, OutputStream os) {
        // Copies in 1024-byte chunks until read returns -1, e.g. a 2500-byte stream is written as
        // 1024, 1024 and 452. Any failure is rethrown unchecked, so the caller's catch sees it and
        // discards the copy. Neither stream is closed here; the caller owns both.
        try {
            final int buffer_size = 1024;
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1) {
                    Log.e("count", "-1");
                    break;
                }
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            Log.e("CopyStream", "exception");
            throw new RuntimeException(ex);
        }
    }

    /**
     * google drive の処理
     */
    public class DownloadSAFFile extends AsyncTask<Void, Void, File> {
        /**
         * The task is an inner class, so it reads and updates the activity's num counter and
         * answers the activity's mUploadMessage.
         */
        private Context context;
        private Uri uri;

        public DownloadSAFFile(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        protected void onPreExecute() {
        }

        /**
         * Chooses a cache file named image<num>.jpg. If one already exists it is deleted and num
         * is incremented, e.g. with num 0 and image0.jpg present, image0.jpg is removed and
         * image1.jpg is written. The counter lives in the activity instance, so a new activity
         * starts again at image0.
         */
        protected File doInBackground(Void... param) {
            String filepath = context.getExternalCacheDir().getAbsolutePath() + "/image" + String.valueOf(num) + ".jpg";
            File file = new File(filepath);
            File copyFile = null;
            boolean isExists = file.exists();

            if (isExists) {

                file.delete();
                num = num + 1;

                copyFile = new File(context.getExternalCacheDir(), "image" + String.valueOf(num) + ".jpg");

            } else {
                copyFile = new File(context.getExternalCacheDir(), "image" + String.valueOf(num) + ".jpg");

            }

            InputStream is = null;
            OutputStream os = null;
            // A failure to open or copy sets copyFile to null, which onPostExecute reports with a
            // toast and a null answer.
            try {
                is = context.getContentResolver().openInputStream(uri);
                os = new FileOutputStream(copyFile);
                CopyStream(is, os);
            } catch (Exception ex) {
                copyFile = null;
                ex.printStackTrace();
            } finally {
                // Each stream is closed in its own try so that a failing close on one does not
                // skip closing the other.
                try {
                    if (is != null) is.close();
                } catch (Exception ignored) {
                }
                try {
                    if (os != null) os.close();
                } catch (Exception ignored) {
                }
            }

            return copyFile;
        }

        /**
         * Runs on the UI thread, so answering the WebView callback here is allowed.
         */
        protected void onPostExecute(File copyFile) {
            if (copyFile != null) {

                uri = Uri.fromFile(copyFile);
                //return the URI
                mUploadMessage.onReceiveValue(uri);
                mUploadMessage = null;
            } else {
                // On failure the page is answered with null, so its chooser is released rather
                // than left waiting.
                Toast.makeText(context, "error", Toast.LENGTH_SHORT).show();
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
            }
        }
    }

    /**
     * Empty or null titles are shown as "", so the header never displays "null".
     */
    private void updateTitle(String title) {
        mTitle = title;
        mHeaderFragment.setTitleText(TextUtils.isEmpty(mTitle) ? "" : mTitle);
    }

    /**
     * While a page is loading, the header shows only the host part of its URL, or "" when the URL
     * or host is missing; onPageFinished later replaces it with the page title.
     */
    private void updateTitleWithUrl(String url) {
        if (url != null) {
            Uri uri = Uri.parse(url);
            updateTitle(uri.getHost());
        } else {
            updateTitle("");
        }
    }

        /**
         * Stores the URL in load_url before anything else, so later sleepLock checks use the final
         * URL. When newsPoint is set and the product id, user id, uuid and access token are all
         * present, the four appcms_ parameters are appended; if any is missing the URL loads
         * unchanged.
         */
        private void showUrl(String url) {

        load_url = url;

        ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(getApplication());
        ConfigurationManager configurationManager = ConfigurationManager.getInstance(getApplication());

        // ポイント加算用のパラメータをURLに付加
        Boolean newsPoint = getIntent().getBooleanExtra(EXTRA_KEY_POINT, false);
        if (newsPoint) {

            String product_id = null;
            if (configurationManager.getString("default_point_api_url", null) != null) {
                // The product id is the last path segment of the configured point API URL.
                // Splitting on '/' with limit 0 drops trailing empty parts, so "a/b/123" and
                // "a/b/123/" both give "123".
                String[] product_id_url = configurationManager.getString("default_point_api_url", null).split("/", 0);
                product_id = product_id_url[product_id_url.length - 1];
            }

            String user_id = applicationStateManager.getPointUserId();
            String uuid = applicationStateManager.getPointUuid();
            String access_token = applicationStateManager.getPointAccessToken();

            if (product_id != null && user_id != null && uuid != null && access_token != null) {
                // &（アンド）を使用するか、?（クエスチョン）を使判定
                if (load_url.indexOf("?") == -1) {
                    // The separator depends on whether the URL already has a query, e.g. "page"
                    // becomes "page?appcms_product_id=P&..." while "page?x=1" becomes
                    // "page?x=1&appcms_product_id=P&...".
                    load_url = url + "?appcms_product_id=" + product_id + "&appcms_user_id=" + user_id + "&appcms_uuid=" + uuid + "&appcms_access_token=" + access_token;
                } else {
                    load_url = url + "&appcms_product_id=" + product_id + "&appcms_user_id=" + user_id + "&appcms_uuid=" + uuid + "&appcms_access_token=" + access_token;
                }
            }
        }

        mWebView.loadUrl(load_url);
    }

    /**
     * Basic認証のダイアログ
     *
     * @param handler
     * @param host
     * @param realm
     * @param title
     * @param name
     * @param password
     */
    private void showHttpAuthDialog(final HttpAuthHandler handler, final String host, final String realm,
                                    String title, String name, String password) {

        // The entry view is captured by the OK listener, which reads the username and password
        // fields from it when pressed. The title, name and password parameters are not used by the
        // body.
        final View textEntryView = LayoutInflater.from(this).inflate(R.layout.basicauth_entry, null);

        mHttpAuthDialog = new AlertDialog.Builder(this);

        // The dialog is not cancelable, so the handler is always answered through one of the two
        // buttons and the request never stays open.
        mHttpAuthDialog.setTitle(R.string.title_basicauth).setView(textEntryView).setCancelable(false);

        mHttpAuthDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText etUserName = (EditText) textEntryView.findViewById(R.id.username_edit);
                        String userName = etUserName.getText().toString();

                        EditText etUserPass = (EditText) textEntryView.findViewById(R.id.password_edit);
                        String userPass = etUserPass.getText().toString();

                        // Storing the pair lets onReceivedHttpAuthRequest answer the same host and
                        // realm later without showing the dialog again.
                        mWebView.setHttpAuthUsernamePassword(host, realm, userName, userPass);

                        handler.proceed(userName, userPass);

                        mHttpAuthDialog = null;
                    }

                }
        );
        mHttpAuthDialog.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        handler.cancel();
                        mHttpAuthDialog = null;
                    }

                }
        );

        mHttpAuthDialog.create().show();
    }

    /**
     * 位置情報の利用をユーザーに確認するダイアログ
     */
    private void showGeolocationDialog(final String origin, final GeolocationPermissions.Callback callback) {
        // One listener serves both buttons. OK grants and Cancel denies, and the false retain flag
        // means the choice is not remembered, so the origin is asked again next time.
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                callback.invoke(origin, whichButton == DialogInterface.BUTTON_POSITIVE, false);
            }
        };
        new AlertDialog.Builder(this).setMessage(getString(R.string.push_sdk_register_location_title_dialog, origin))
                .setCancelable(false).setPositiveButton(android.R.string.ok, answer)
                .setNegativeButton(android.R.string.cancel, answer).create().show();
    }


    /*----------------------------ロック解除時の処理-------------------------*/


    /**
     * ロック解除時の編集
     */

    @Override
    protected void onResume() {
        // Lock mode applies only when load_url has sleepLock=1 and no load error has occurred. It
        // disables zoom, hides the header and navigation buttons, goes full screen, and attaches a
        // touch listener that reveals the close bar. The listener is attached again on each
        // resume, and each new one replaces the previous.
        super.onResume();

        // ロック解除時の処理
        String page_sleep_lock = Uri.parse(load_url).getQueryParameter("sleepLock");

        // Any other sleepLock value, or its absence, leaves the normal browsing UI in place.
        if (page_sleep_lock != null) {
            if (!isPageLoadingError) {
                if (page_sleep_lock.equals("1")) {

                    // WebViewのズーム削除
                    mWebView.getSettings().setSupportZoom(false);
                    mWebView.getSettings().setBuiltInZoomControls(false);

                    // 各種ナビゲーション、プログレスバーを非表示
                    mHeaderFragment.setVisiblity(View.GONE);
                    mBtnPrev.setVisibility(View.GONE);
                    mBtnNext.setVisibility(View.GONE);
                    mBtnReload.setVisibility(View.GONE);

                    statusBarOff();


                    // KitKat and newer use a swipe gesture. The other branch covers every lower
                    // level and relies on system UI visibility changes instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                        mWebView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                // Moving down more than 10 pixels from the touch-down point shows
                                // the bar and schedules a hide 3000 ms later. Moving up more than
                                // 10 pixels hides it at once and cancels the pending hide.
                                // Returning false lets the WebView keep scrolling.
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    y = event.getY();
                                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                    if (y + 10 < event.getY()) {
                                        // Asks the parent not to intercept this gesture, so the
                                        // downward move reaches the WebView rather than a
                                        // scrolling container.
                                        mWebView.getParent().requestDisallowInterceptTouchEvent(true);

                                        if (!isClose) {
                                            mBtnClose.setVisibility(View.VISIBLE);
                                            setViewVisible(mLayoutClose);

                                            isClose = true;

                                            // The runnable checks isClose again, so a hide already
                                            // done by an upward swipe is not repeated.
                                            _handler.postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    if (isClose) {
                                                        setViewGone(mLayoutClose);
                                                        isClose = false;
                                                    }
                                                }
                                            }, 3000);
                                        }


                                    } else if (y - 10 > event.getY()) {
                                        Log.e("ACTION_MOVE", "y-10");
                                        if (isClose) {
                                            setViewGone(mLayoutClose);

                                            isClose = false;

                                            _handler.removeCallbacksAndMessages(null);
                                        }
                                    }

                                }

                                return false;
                            }
                        });

                    } else if (19 > Build.VERSION.SDK_INT) {

                        // On older levels any touch-down hides the system bars again and cancels
                        // pending hides, since those levels reveal the bars on touch.
                        mWebView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    mWebView.getParent().requestDisallowInterceptTouchEvent(true);

                                    statusBarOff();

                                    isClose = false;

                                    _handler.removeCallbacksAndMessages(null);
                                }
                                return false;
                            }
                        });

                        // Shows the close bar whenever the system UI visibility value differs from
                        // 6, and 3000 ms later reapplies the hiding flags if nothing has reset
                        // isClose in between.
                        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(

                                new View.OnSystemUiVisibilityChangeListener() {
                                    @Override
                                    public void onSystemUiVisibilityChange(int visibility) {
                                        // Only this exact value hides the bar; any other
                                        // combination of flags shows it.
                                        if (visibility == 6) {
                                            // ナビゲーションバー 非表示
                                            setViewGone(mLayoutClose);
                                        } else {
                                            setViewVisible(mLayoutClose);

                                            isClose = true;

                                            _handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    if (isClose) {
                                                        statusBarOff();
                                                        isClose = false;
                                                    }
                                                }
                                            }, 3000);
                                        }
                                    }
                                }

                        );
                    }
                }
            }
        }
    }

    /**
     * Undoes only the window flags; onResume reapplies them, together with the system UI flags,
     * when the activity returns.
     */
    @Override
    protected void onPause() {
        super.onPause();

        String page_sleep_lock = Uri.parse(load_url).getQueryParameter("sleepLock");

        if (page_sleep_lock != null) {
            if (page_sleep_lock.equals("1")) {
                statusBarOn();
            }
        }
    }

    /**
     * Keep-screen-on and full-screen are always set. KitKat and newer also use sticky immersive
     * mode, while lower levels get the plain hide-navigation flags only when no load error
     * occurred.
     */
    private void statusBarOff() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (19 > Build.VERSION.SDK_INT) {
            if (!isPageLoadingError) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                );
            }
        }
    }

    /**
     * Clears only the window flags; the system UI visibility set by statusBarOff is left as it is.
     */
    private void statusBarOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * ロック解除時のナビゲーションの表示と処理
     *
     */
    private  void setViewVisible(LinearLayout Layout) {

        // The bar is made visible before it slides down from 44 dp above its place, e.g. 132 px at
        // a density of 3, into position. Fill-after keeps it at its final position.
        if (!isCloseVisble) {

            isCloseVisble = true;

            Layout.clearAnimation();

            Layout.setVisibility(View.VISIBLE);
            mBtnClose.setVisibility(View.VISIBLE);

            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            final int padding = (int) (44 * metrics.density);
            VisibleAnimation = new TranslateAnimation(0, 0, -padding, 0);
            VisibleAnimation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
            VisibleAnimation.setFillAfter(true);

            Layout.startAnimation(VisibleAnimation);
        }
    }

    /**
     * ロック解除時のナビゲーションの非表示と処理
     */
    private void setViewGone(LinearLayout Layout) {
        // Slides the bar up 44 dp and keeps it there. The button is hidden only when the slide
        // ends and only if no new show happened meanwhile; the layout itself is not set to GONE.
        if (isCloseVisble) {
            isCloseVisble = false;

            Layout.clearAnimation();

            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            final int padding = (int) (44 * metrics.density);
            GoneAnimation = new TranslateAnimation(0, 0, 0, -padding);
            GoneAnimation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
            GoneAnimation.setFillAfter(true);
            GoneAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Checking the flag again keeps a show that started during the slide-out from
                    // losing its close button.
                    if (!isCloseVisble) {
                        mBtnClose.setVisibility(View.GONE);
                    }
                }
            });

            Layout.startAnimation(GoneAnimation);
        }
    }
    /*--------------------------END----------------------------*/


    private class WebViewInterface {

        /**
         * Script-called methods run off the UI thread, so the reload is posted to the WebView's
         * thread. It does nothing when no failing URL has been recorded.
         */
        @JavascriptInterface
        public void retry() {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(mFailingUrl)) {
                        mWebView.loadUrl(mFailingUrl);
                    }
                }
            });
        }

    }
}
