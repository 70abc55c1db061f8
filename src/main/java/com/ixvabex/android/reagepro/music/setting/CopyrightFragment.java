package com.ixvabex.android.reagepro.music.setting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import jp.co.garvebex.SPA000414.R;

/**
 * About Copyright Fragment.
 *
 */
public class CopyrightFragment extends CustomizableFragment {

    /** Notification Logic*/
    private BackNotify mNotify = new BackNotify();
    /**
     * Created lazily in onCreateView on the thread running it, so anything posted to it runs
     * there; the null check keeps one handler across view recreations.
     */
    private Handler mNotifyHandler = null;

    /**
     * Does the same pop-back as a right swipe; it casts getActivity(), so the fragment must still
     * be attached when it runs.
     */
    public class BackNotify implements Runnable{
        @Override
        public void run() {
            BaseActivity activity = ((BaseActivity)getActivity());
            activity.performSwipeRightPopBack();
        }
    }
    /**
     * Created fresh in each onCreateView and destroyed and cleared in onDestroyView.
     */
    private CustomWebView _webView;
    private RelativeLayout _webViewHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contents_copyright, container, false);
        ConfigurationManager cfm = ConfigurationManager.getInstance(getActivity());

        // Colours come from ConfigurationManager by key, falling back to white background and
        // black text.
        int bgColor = cfm.getColor("default_contents_text_background_color",
                Color.WHITE);
        int textColor = cfm.getColor("default_contents_main_text_color",
                Color.BLACK);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.base);

        layout.setBackgroundColor(bgColor);

        TextView copyright = (TextView) view.findViewById(R.id.copyright);
        // Label reads "<app name>\nVer.<version name>"; either part can be an empty string when
        // its lookup fails.
        StringBuilder builder = new StringBuilder();
        builder.append(getApplicationName());
        builder.append("\nVer.");
        builder.append(getVersionName());
        copyright.setText(builder.toString());
        copyright.setTextColor(textColor);

        _webViewHolder = (RelativeLayout) view.findViewById(R.id.contents_info_detail_webview);
        _webView = new CustomWebView(getActivity());
        _webView.setBackgroundColor(ConfigurationManager.getInstance(getActivity()).getColor("default_contents_text_background_color", Color.WHITE));
        // Only on API levels 14 and 15 the view is switched to a software layer, via reflection;
        // any failure, including a missing method, is swallowed and the default layer stays.
        if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
            try {
                Method m = _webView.getClass().getMethod("setLayerType", new Class[] { int.class, Paint.class });
                m.invoke(_webView, new Object[] { View.LAYER_TYPE_SOFTWARE, null });
            } catch (Throwable e) {
                /* ignore */
            }
        }
        _webView.setWebChromeClient(new WebChromeClient());
        // Overview mode with a wide viewport makes the page lay out to the view's width.
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);

        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.setVerticalScrollBarEnabled(false);

        _webView.setWebViewClient(new CustomWebViewAppLinkClient(this));

        if( mNotifyHandler == null ){
            mNotifyHandler = new Handler();
        }

        // Gives the WebView the handler and BackNotify, so the web content can trigger the same
        // pop-back as a swipe.
        _webView.SetNotifyBackHandler(mNotifyHandler, mNotify);

        // Full width, height wrapping the loaded content inside the holder from the layout.
        _webViewHolder.addView(_webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));


        CustomizableHeader header = (CustomizableHeader) getFragmentManager().findFragmentById(
                R.id.header);
        if (header != null) {
            header.setTitleText(getArguments().getString("copyright"));
        }

        // Right swipe pops back through the activity; left swipe is deliberately a no-op.
        view.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext()) {
            @Override
            public void onSwipeRight() {
                BaseActivity activity = ((BaseActivity)getActivity());
                activity.performSwipeRightPopBack();

            }

            @Override
            public void onSwipeLeft() {

            }
        });
        setTitleOverwrite( false );
        return view;
    }

    @Override
    public void onDestroyView() {
        // The view is detached from its holder before destroy(), and the field is nulled so a
        // repeated call does nothing.
        if (_webView != null) {
            _webViewHolder.removeView(_webView);
            _webView.destroy();
            _webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads "text_color" from the fragment arguments, defaulting to white.
        int textColor = ConfigurationManager.getInstance(getActivity()).getColor(
                getArguments(), "text_color", Color.WHITE);

        StringBuffer base = new StringBuffer();
        StringBuffer descriptionSb = new StringBuffer();

        descriptionSb.append(String.format(
                "<div class=\"wrapbg\"><div class=\"main\"><article>%s</article></div></div>",
                readCopyrightText()));

        String description = Util.filterInformationHtml(_createHtmlSource(
                descriptionSb.toString(), textColor));
        base.append(description);
        // Loaded as an in-memory HTML string with "about:blank" as base URL; this needs _webView
        // from onCreateView.
        _webView.loadDataWithBaseURL("about:blank", base.toString(), "text/html", "UTF-8", null);
    }

    private String readCopyrightText() {
        String text = null;
        int resId = this.getResources().getIdentifier("copyright", "raw",
                this.getActivity().getPackageName());

        if (resId <= 0) {
            return text;
        }

        InputStream input = this.getResources().openRawResource(resId);

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            String line;
            StringBuffer sb = new StringBuffer();

            // readLine strips line terminators, so each line gets "\n" back; the result always
            // ends with a newline and CRLF becomes LF.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }

            text = sb.toString();

        } catch (IOException e) {
            // nop
        } finally {
            try {
                // Closed in finally whether reading succeeded or not; a close failure is ignored.
                input.close();
            } catch (IOException e) {
                // nop
            }
        }

        return text;
    }

    /**
     * Looks up "app_name" by name at runtime; returns "" when the string resource is not found,
     * since getIdentifier yields 0.
     */
    private String getApplicationName() {
        String name = "";
        int resId = this.getResources().getIdentifier("app_name", "string",
                this.getActivity().getPackageName());

        if (resId != 0) {
            name = this.getResources().getString(resId);
        }
        
        return name;
    }

    /**
     * Reads versionName of the app's own package; on NameNotFoundException it logs the trace and
     * returns "".
     */
    private String getVersionName() {
        PackageManager packageManager = getActivity().getPackageManager();
        String name = "";

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    getActivity().getPackageName(), 0);
            name = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            
            e.printStackTrace();
        }
        
        return name;
    }

    /**
     * Replaces every "${description}" occurrence in the template with the given HTML.
     */
    private String _createHtmlSource(String descriptionTemplate, int textColor) {
        return _getHtmlTemplate().replace("${description}", descriptionTemplate);
    }

    /**
     * Reads the raw resource "web_view_copyright_template" as UTF-8, one line at a time. On
     * IOException it logs and returns "", which makes the substitution produce an empty page.
     */
    private String _getHtmlTemplate() {
        String template = null;
        InputStream is = null;
        try {
            int templateResource = getActivity().getResources().getIdentifier(
                    "web_view_copyright_template", "raw", this.getActivity().getPackageName());
            is = getActivity().getResources().openRawResource(templateResource);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String tmpline;
            StringBuffer sb = new StringBuffer();
            while ((tmpline = reader.readLine()) != null) {
                sb.append(tmpline);
                sb.append("\n");
            }

            template = sb.toString();
        } catch (IOException e) {
            Log.e("TAG", "error while reading html template.", e);
            return "";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // do nothing.
                }
            }
        }
        return template;
    }
}
