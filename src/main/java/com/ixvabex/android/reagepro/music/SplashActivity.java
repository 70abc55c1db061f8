/*
 * Shows a splash screen that, on first launch, asks the user to accept a terms text and then runs
 * a background loader that fetches a file list and downloads the listed files into app storage
 * while a progress bar advances. When loading ends, it reloads configuration and compares the
 * installed version code with a configured minimum, sending the user to the store page if the app
 * is too old. Otherwise it applies a data-source setting, records the first launch, warns about
 * missing files and opens BaseActivity. The launched flag and stored previous version code in
 * ApplicationStateManager decide whether terms are shown, whether a connection is required and
 * which file list is requested.
 */
package com.ixvabex.android.reagepro.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.lib.utils.DatabaseCleaner;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.contents.point.PointAPIClient;
import com.ixvabex.android.reagepro.music.contents.point.PointJsonBean;
import com.ixvabex.android.reagepro.music.contents.point.PointManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.garvebex.SPA000414.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one loader with id 0, whose Integer result is 0 on success or 1 when the file list for
 * the chosen language could not be fetched.
 */
public class SplashActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Integer> {

    private static final String TAG = "SplashActivity";
    private static final boolean LOGD = false;

    /**
     * Passed to onPauseActivity; it becomes true only just before moving on to BaseActivity, so
     * only the pause caused by that switch reports true.
     */
    private boolean _keepForeground = false;
    /**
     * Read once in onCreate and used both to build the file-list path and for the loader's
     * language fallbacks.
     */
    private String _languagesSuffix = null;
    /**
     * Set in _startLoader before initLoader, because onCreateLoader reads it when the loader is
     * built.
     */
    private String _downloadRoot;
    private ProgressBar _viewProgress;
    private MultipleLanguagesManager _multipleLanguagesManager;
    private ApplicationStateManager _applicationStateManager;
    private ConfigurationManager _configurationManager;

    /**
     * Decided in startBaseActivity and read later by the point task's onPostExecute.
     */
    private boolean isToast;

    /**
     * Also the value getApplicationVersion returns when the package lookup fails.
     */
    private final int VERSION_UNSET = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _multipleLanguagesManager = MultipleLanguagesManager.getInstance(this);
        _applicationStateManager = ApplicationStateManager.getInstance(this);
        _configurationManager = ConfigurationManager.getInstance(this);
        _languagesSuffix = _multipleLanguagesManager.getLanguagesSuffix();
        setContentView(R.layout.splash_activity);
        _viewProgress = (ProgressBar) findViewById(R.id.progress);
        ImageView image = (ImageView) findViewById(R.id.image);
        int imageId = _multipleLanguagesManager.getDrawableResourceIdentifier("splash");
        image.setImageResource(imageId);
        ((TextView) findViewById(R.id.DLtext)).setText(_multipleLanguagesManager
                .getMessageResource("splash_progress_message"));

        // 最初は利用規約確認する
        if (!ApplicationStateManager.getInstance(getApplicationContext()).isLaunched()) {
            // Reached only while the launched flag is unset; a null text (no "terms" raw resource)
            // skips the dialog and falls through to the version check.
            String termsText = _readTermsText();
            if (termsText != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View contentView = getLayoutInflater().inflate(R.layout.text_dialog, null,
                        false);
                TextView text = (TextView) contentView.findViewById(R.id.text);
                text.setText(termsText);
                builder.setTitle(_multipleLanguagesManager
                        .getMessageResource("terms_diaog_title"));
                // Cancelling with back is handled like declining: the cancel listener finishes the
                // activity.
                builder.setCancelable(true);
                builder.setView(contentView);
                builder.setPositiveButton(_multipleLanguagesManager
                        .getMessageResource("terms_diaog_yes"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Loading starts only after acceptance; onCreate returns early so
                                // _startLoader is not also called below.
                                _startLoader();
                            }
                        });
                builder.setNegativeButton(_multipleLanguagesManager
                        .getMessageResource("terms_diaog_no"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.create().show();

                // Returning here skips the update flag, which is then set on a later launch that
                // passes the terms check.
                return;
            }
        }

        // アップデートの場合
        int oldVersionCode = _applicationStateManager.getPreviousActivationVersion();
        int newVersionCode = this.getApplicationVersion();

        // Any mismatch marks an update, including a stored VERSION_UNSET because no version was
        // saved yet.
        if (oldVersionCode != newVersionCode) {
            _applicationStateManager.saveUpdate(true);
        }
        _startLoader();
    }

    /**
     * Reads the language-specific raw resource "terms" line by line, appending a newline after
     * each line; returns null when no identifier above 0 exists or when reading throws, since ret
     * is assigned only after the loop ends.
     */
    private String _readTermsText() {
        String ret = null;
        int termsRawId = _multipleLanguagesManager.getResourceIdentifier("terms", "raw");
        if (termsRawId > 0) {
            InputStream is = getResources()
                    .openRawResource(termsRawId);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuffer buf = new StringBuffer();
                String str = null;
                while ((str = reader.readLine()) != null) {
                    buf.append(str);
                    buf.append("\n");
                }
                ret = buf.toString();
            } catch (IOException e) {

            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }

    private void _startLoader() {
        Context context = getApplicationContext();
        // After the first completed load the loader runs even offline; before that a connection is
        // required, or an alert closes the activity.
        if (ApplicationStateManager.getInstance(context).isLaunched() ||
                Util.isNetworkConnected(context)) {
            _downloadRoot = Util.getDownloadRootUrl(this);
            // initLoader with an existing id reuses that loader instead of starting a second
            // download.
            getSupportLoaderManager().initLoader(0, null, this);
        } else {
            showNetworkAlert();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((CustomApplication) getApplication()).onDestroyActivity(this);
        // Drops image and background drawables from the whole view tree as the activity is
        // destroyed.
        cleanupView(findViewById(R.id.root));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((CustomApplication) getApplication()).onResumeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((CustomApplication) getApplication()).onPauseActivity(this, _keepForeground);
    }

    @Override
    public Loader<Integer> onCreateLoader(int id, Bundle args) {
        // The loader calls this from its background thread, so the progress bar update is posted
        // to the UI thread.
        ProgresListner progresListner = new ProgresListner() {
            @Override
            public void onProgressUpdate(final int filesCount, final int downloadedCount) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Percentage with integer division, e.g. 3 of 12 files gives 300 / 12 =
                        // 25; filesCount is at least 1 here because the listener is only called
                        // from inside the loop over that list.
                        _viewProgress.setProgress((downloadedCount * 100) / filesCount);
                    }

                });

            }
        };
        // getVersionString may return null, and it also stores the current version code as a side
        // effect, so the file-list path is built once per loader creation.
        return new FileDownloader(this, _downloadRoot,
                Util.getFilelistPathForVersion(getVersionString(), _languagesSuffix), progresListner,
                _languagesSuffix);
    }

    /**
     * Returns the saved version signature only when the stored previous version equals the current
     * version code; otherwise returns null and stores the current code. Example: stored 5 and
     * current 6 gives null and saves 6, and the next launch with 6 and 6 returns the saved
     * signature.
     */
    private String getVersionString() {
        String ret = null;
        ApplicationStateManager manager = ApplicationStateManager.getInstance(getApplicationContext());
        int newVersion = VERSION_UNSET;
        try {
            final int oldVersion = manager.getPreviousActivationVersion();
            final int applicationVersion = this.getApplicationVersion();
            if (oldVersion != VERSION_UNSET) { // 完了済みなら前回の versionstring を取得する
                if (oldVersion != applicationVersion)
                    newVersion = applicationVersion; // 今回がはじめてのアップデートの時はバージョン指定をはずす
                else
                    ret = manager.getVersionSignature();
            } else {
                newVersion = applicationVersion;
            }
        } finally {
            // Nothing is saved when newVersion stayed unset, which happens on the signature path
            // or when the version lookup returned -1.
            if(newVersion != VERSION_UNSET){
                manager.savePreviousActivationVersion(newVersion);
            }
        }
        return ret;
    }

    /**
     * Returns this package's versionCode, or -1 if the package lookup throws.
     */
    private int getApplicationVersion(){
        int ret = -1;
        try {
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packageInfo = null;

            packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            ret = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * errorCode is the flag returned by FileDownloader.loadInBackground.
     */
    @Override
    public void onLoadFinished(Loader<Integer> loader, Integer errorCode) {
        // The instance kept from onCreate is not reused; a new one is fetched after refresh so the
        // checks below use it.
        ConfigurationManager.refresh();
        ConfigurationManager configurationManager = ConfigurationManager
                .getInstance(getApplicationContext());
        // A null configuration skips the version check and falls to the "Error" toast branch,
        // which finishes the activity.
        boolean needUpdate = configurationManager != null && needUpdate(configurationManager);
        if (needUpdate) {
            // アップデートが必要な場合処理を終了する
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(
                    _multipleLanguagesManager.getMessageResource("need_update"))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            String packageName = getPackageName();
                            // Opens this package's details page in the store app and closes the
                            // splash.
                            intent.setData(Uri.parse("market://details?id=" + packageName));
                            startActivity(intent);
                            SplashActivity.this.finish();
                        }
                    });
            builder.show();
        } else {
            if (configurationManager != null) {
                JSONObject newsboard = configurationManager.getJSONObject("newsboard");
                if (newsboard != null) {
                    try {
                        // getString throws JSONException when "data_source" is absent; that is
                        // ignored and the data source stays unchanged.
                        String value = newsboard.getString("data_source");
                        if (value != null) {
                            DataSourceManager.getInstance(getApplicationContext()).updateSafely(
                                    getApplicationContext(), value);
                        }
                    } catch (JSONException e) {
                        ;
                    }
                }
                // Set before any navigation below, so the pause caused by leaving for BaseActivity
                // is reported with true.
                _keepForeground = true;
                // The first completed load sets the launched flag, so later launches skip the
                // terms dialog and the network requirement, and Installed is tracked only once.
                if (!ApplicationStateManager.getInstance(getApplicationContext()).isLaunched()) {
                    ApplicationStateManager.getInstance(getApplicationContext()).saveLaunched(true);
                    Tracker.getSession().trackApplicationEvent(Tracker.ApplicationEvent.Installed);
                }
                String[] results = ApplicationStateManager
                        .getInstance(getApplicationContext()).findMissingFiles();
                // Missing files only raise an alert; both its OK button and cancel still go on to
                // BaseActivity.
                if (results.length > 0) {
                    showMissingFileAlert();
                } else {
                    // Value 1 means the file list for the chosen language could not be fetched and
                    // a fallback was tried.
                    if (errorCode.equals(1)) {
                        Toast.makeText(this, getResources().getString(R.string.langage_not_found),
                                Toast.LENGTH_LONG).show();
                    }
                    startBaseActivity();
                }
            } else {
                Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                this.finish();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Integer> loader) {
    }

    /**
     * Starts BaseActivity, clears the database if a language change was flagged, tracks Launched,
     * decides isToast, starts the point task and then finishes this activity.
     */
    private void startBaseActivity() {
        Intent intent;
        intent = new Intent(this.getApplicationContext(), BaseActivity.class);

        startActivity(intent);
        ApplicationStateManager manager = ApplicationStateManager.getInstance(this);
        if (manager.isLanguageChange()) {
            manager.saveIsLanguageChange(false);
            DatabaseCleaner.cleanup(this);
        }

        Tracker.getSession().trackApplicationEvent(Tracker.ApplicationEvent.Launched);
        _configurationManager = ConfigurationManager
                .getInstance(getApplicationContext());
        // No point toast while a manual exists and the how-to-use guide is still unread; in every
        // other case the toast is allowed.
        if (_configurationManager.hasManual() && _applicationStateManager.isHowToUseUnread()) {
            isToast = false;
        } else {
            isToast = true;
        }
        PointManager pointManager = PointManager.getInstance(this);

        // The task keeps running after finish below, so its onPostExecute can still show a toast.
        userInformationChecked(pointManager.isPointUser());
        finish();
    }

    /**
     * Shown only on the first run without a connection; OK dismisses the dialog and closes the
     * activity.
     */
    private void showNetworkAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(_multipleLanguagesManager.getMessageResource("alert_message_network"));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Both OK and cancel continue to BaseActivity, so missing files never block the app from
     * starting.
     */
    private void showMissingFileAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_message_content_missing);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startBaseActivity();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                startBaseActivity();
            }
        });
        builder.create().show();
    }

    /**
     * Called after each file that is handled without error, with the list size and the count
     * handled so far.
     */
    interface ProgresListner {
        void onProgressUpdate(int filesCount, int downloadedCount);
    }

    private static class FileDownloader extends AsyncTaskLoader<Integer> {

        private Context _context;
        private final String _urlDownloadRoot;
        /**
         * Relative to the download root; it carries the version string when one was saved, or none
         * on the first run and on the first run after an update.
         */
        private final String _pathFileList;
        private final ProgresListner _progresListner;
        private final String _languagesSuffix;

        public FileDownloader(Context context, String urlDownloadRoot, String pathFileList,
                              ProgresListner progresListner, String languagesSuffix) {
            super(context);
            _context = context;
            _urlDownloadRoot = urlDownloadRoot;
            _pathFileList = pathFileList;
            _progresListner = progresListner;
            _languagesSuffix = languagesSuffix;
        }

        /**
         * Tries file lists in order: the versioned list for the chosen language, the unversioned
         * one, the unversioned list for the default language, then the unversioned "ja" list,
         * which also makes "ja" the default language. Once the versioned request fails, the result
         * becomes 1 even if a later fallback succeeds.
         */
        @Override
        public Integer loadInBackground() {
            int languagesFlag = 0; // 成功

            HttpClient httpClient = new HttpClient(
                    ApplicationStateManager.getInstance(this.getContext()).getDefaultHttpHeaders());
            String jsonString = null;
            MultipleLanguagesManager multipleLanguagesManager = MultipleLanguagesManager
                    .getInstance(_context);
            try {
                try {
                    jsonString = httpClient.get(_urlDownloadRoot + _pathFileList, null);
                } catch (final HttpNetworkException e) {
                    try {
                        jsonString = httpClient.get(
                                _urlDownloadRoot
                                        + Util.getFilelistPathForVersion(null, _languagesSuffix),
                                null);
                    } catch (final HttpNetworkException e1) {
                        try {
                            String defaultLangSuffix = multipleLanguagesManager
                                    .getDefaultLanguagesSuffix();
                            jsonString = httpClient.get(_urlDownloadRoot
                                    + Util.getFilelistPathForVersion(null, defaultLangSuffix), null);
                        } catch (final HttpNetworkException e2) {
                            try {
                                jsonString = httpClient.get(
                                        _urlDownloadRoot + Util.getFilelistPathForVersion(null, "ja"), null);
                                multipleLanguagesManager.setDefaultLanguageInfo("ja");
                            } catch (final HttpNetworkException e3) {
                            } catch (JSONException e3) {
                                e3.printStackTrace();
                            }
                        }
                        // Set after the nested attempts whatever their outcome, so it also marks
                        // the case where the default-language or "ja" list succeeded.
                        languagesFlag = 1; // 指定言語のファイルリストが取得できなかった
                    }
                }
                // If every attempt failed or returned empty text, the unversioned chosen-language
                // list is requested once more; if that throws, the outer catch skips parsing and
                // downloading.
                if (jsonString == null || jsonString.length() == 0) {
                    jsonString = httpClient.get(
                            _urlDownloadRoot
                                    + Util.getFilelistPathForVersion(null, _languagesSuffix),
                            null);
                }

                ArrayList<String> existFileList = new ArrayList<String>();

                // 1行目はバージョン署名、以降はダウンロード対象のURL
                BufferedReader reader = new BufferedReader(new StringReader(jsonString));
                // The first line is the version signature and the rest are URLs, with blank lines
                // skipped; e.g. "sig", "u1", "", "u2" saves "sig" and keeps two URLs.
                for (int c = 0;; c++) {
                    final String url = reader.readLine();
                    if (url == null) {
                        break;
                    } else if (c == 0) {
                        ApplicationStateManager.getInstance(getContext()).saveVersionSignature(url);
                    } else if (!url.equals("")) {
                        existFileList.add(url);
                    }
                }
                int downLoadFiles = 0;
                // Files reported missing are appended without removing duplicates, so a URL in
                // both lists is fetched twice and counted twice for progress.
                ArrayList<String> _downloadFileList = new ArrayList<String>();
                _downloadFileList.addAll(existFileList);
                String[] result1= ApplicationStateManager
                        .getInstance(getContext()).findMissingFiles();
                for(String s:result1) {
                    _downloadFileList.add(s);
                }

                for (final String url : _downloadFileList) {
                    try {
                        final byte[] data = httpClient.getBinary(url, null);
                        // The local path is the URL with as many leading characters removed as the
                        // download root has, e.g. a URL that is the root followed by img/a.png
                        // gives img/a.png.
                        final String path = url.substring(_urlDownloadRoot.length());
                        // A "music.json" entry is downloaded and counted but never written to
                        // disk.
                        if (!path.equals("music.json")) {
                            final File filesDir = getContext().getFilesDir();
                            final File file = new File(String.format("%s/%s",
                                    filesDir, path));
                            final String basePath = filesDir.getCanonicalPath();
                            // Resolves the canonical path and rejects any file that would land
                            // outside the files directory, such as one with "../" segments; the
                            // IOException is caught below, so that file is skipped and not
                            // counted.
                            if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
                                throw new IOException(String.format("invalid path %s", path));
                            }
                            file.getParentFile().mkdirs();
                            FileOutputStream fos = new FileOutputStream(file);
                            try {
                                fos.write(data);
                            } finally {
                                fos.close();
                            }
                            Log.d(TAG, String.format("download to %s", file.toString()));
                        }
                        // Only files handled without an exception are counted, so after failures
                        // the bar can stop below 100.
                        downLoadFiles++;
                        if (_progresListner != null) {
                            _progresListner.onProgressUpdate(_downloadFileList.size(), downLoadFiles);
                        }
                    } catch (final HttpNetworkException e) {
                    } catch (final IOException e) {
                    } catch (IllegalArgumentException e) {
                        Log.d(TAG, String.format("download error %s", url));
                    }
                }

                // The full file list is stored only when none is stored yet, and it holds only the
                // server's list, not the missing files added above.
                if(ApplicationStateManager.getInstance(getContext()).getFullFileList().length == 0) {
                    ApplicationStateManager.getInstance(getContext()).saveFullFileList(existFileList.toArray(new String[existFileList.size()]));
                }
            } catch (final HttpNetworkException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            }

            return languagesFlag;
        }

        @Override
        protected void onStartLoading() {
            // An AsyncTaskLoader does no work until forced; because no result is cached, each
            // start of loading runs the downloads again.
            forceLoad();
        }
    }

    /**
     * Compares the installed versionCode with "default_android_target_version", e.g. installed 10
     * and configured "12" gives true. A missing or non-numeric value makes parseInt throw, which
     * the general catch turns into false; a failed package lookup gives true.
     */
    private boolean needUpdate(ConfigurationManager configurationManager) {
        boolean needUpdate = true;
        String versionCodeString = configurationManager.getString(
                "default_android_target_version", null);
        try {
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    this.getPackageName(), PackageManager.GET_META_DATA);
            int versionCode = packageInfo.versionCode;
            if (versionCode < Integer.parseInt(versionCodeString)) {
                needUpdate = true;
            } else {
                needUpdate = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            needUpdate = true;
            e.printStackTrace();
        } catch (Exception e) {
            needUpdate = false;
            e.printStackTrace();
        }
        return needUpdate;
    }

    /**
     * Walks the view tree depth first, clearing image drawables on image views and background
     * drawables on every view; the view passed in must not be null.
     */
    public static final void cleanupView(View view) {
        if (view instanceof ImageButton) {
            ((ImageButton) view).setImageDrawable(null);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        view.setBackgroundDrawable(null);

        if (view instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) view;
            int size = vg.getChildCount();
            for (int i = 0; i < size; i++) {
                cleanupView(vg.getChildAt(i));
            }
        }
    }

    /**
     * In the background, an existing point user is looked up by the stored UUID and re-registered
     * when the response code ends in "500"; a non-user is registered first. In either case a
     * launch point is claimed when "default_launch_points" is non-zero, the user is now a point
     * user and "default_use_point" is true; a null lookup response skips both steps.
     */
    private void userInformationChecked(boolean isUser) {
        final PointAPIClient client = new PointAPIClient(this);
        final PointManager pointManager = PointManager.getInstance(this);

        AsyncTask<String, Void, PointJsonBean> getPointTask = new AsyncTask<String, Void, PointJsonBean>() {
            @Override
            protected PointJsonBean doInBackground(String... params) {
                Map<String, String> map = new HashMap<String, String>();
                int launchPoint = _configurationManager.getInt("default_launch_points", 0);
                Log.e("launchPoint", String.valueOf(launchPoint));
                if (pointManager.isPointUser()){
                    PointJsonBean pointJsonBean = new PointJsonBean();
                    pointJsonBean = client.methodGet(
                            client.getPointInformationReferenceURL(_applicationStateManager.getPointUuid()),
                            map
                    );
                    if (null != pointJsonBean) {
                        if (pointJsonBean.getCode().endsWith("500")) {
                            pointManager.userInformationRegistration();
                            if (launchPoint != 0 && pointManager.isPointUser() && _configurationManager.getBoolean("default_use_point", false)) {
                                pointManager.getPoint("launchPoint");
                            }
                        } else {
                            if (launchPoint != 0 && pointManager.isPointUser() && _configurationManager.getBoolean("default_use_point", false)) {
                                pointManager.getPoint("launchPoint");
                            }
                        }
                    }

                } else {
                    pointManager.userInformationRegistration();
                    if (launchPoint != 0 && pointManager.isPointUser() && _configurationManager.getBoolean("default_use_point", false)) {
                        pointManager.getPoint("launchPoint");
                    }
                }
                // Requests the same lookup URL again, the one passed to execute; onPostExecute
                // does not read the returned bean.
                return client.methodGet(params[0], map);
            }

            @Override
            protected void onPostExecute(PointJsonBean bean) {
                // The toast appears only when startBaseActivity allowed it and the point manager
                // reports a toast to show.
                if (isToast && pointManager.isPointGetToast()) {
                    Toast.makeText(SplashActivity.this, _multipleLanguagesManager.getMessageResource("point_get_point"), Toast.LENGTH_SHORT).show();
                    isToast = true;
                }
            }
        };

        // The URL is built on the UI thread from the point UUID stored before any registration the
        // task may do.
        getPointTask.execute(client.getPointInformationReferenceURL(_applicationStateManager.getPointUuid()));
    }
}
