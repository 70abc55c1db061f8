/*
 * Shows one schedule entry passed in through the fragment arguments: a category label, a date with
 * an optional HH:MM time, a title, an optional custom-list label and image, and an HTML
 * description rendered in a web view. onCreate reads the arguments. onCreateView builds and colors
 * the views and fills _configData. onActivityCreated then calls reload, which needs both
 * _configData and _webView to be set already. The share callbacks reuse the same argument values:
 * title and url for a social share, and date, time and plain description for a one-hour calendar
 * entry. A right swipe, or the back notification from the web view, pops back through the
 * activity.
 */
package com.ixvabex.android.reagepro.music.contents.schedule.avex;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Share;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.menu.ContainShare;
import com.ixvabex.android.reagepro.music.menu.ContainSubmenu;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;
import com.ixvabex.android.reagepro.music.widget.CustomWebView;
import com.ixvabex.android.reagepro.music.widget.CustomWebViewAppLinkClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.garvebex.SPA000414.R;

public class AvexScheduleDetailFragment extends CustomizableFragment implements ContainShare, ContainSubmenu {
	private static final String TAG = "InfoDetailFragment";

	/**
	 * Day-only pattern; the time of day shown next to it comes from _scheduleTime through
	 * createScheduleTime, not from _pubDate.
	 */
	private static final SimpleDateFormat _pubDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

	private String _full_title = null;
	private String _title;
	/**
	 * Zero when the argument is missing; Util.isNoDate decides whether the date line is hidden.
	 */
	private long _pubDate = 0;
	/**
	 * Read as HHMM from its first four characters, and only when it has at least six characters;
	 * see createScheduleTime and shareClick.
	 */
	private String _scheduleTime;
	private String _description;
	private String _description_plain;
	private String _category;
	private String _url;

	private static class ConfigData {
		int baseBgColor;
		int bgColor;

		int subTitleTextColor;
		int subKeyColor;
		int subTextColor;

		int mainTextColor;
	}

	/**
	 * Set in onCreateView and read by reload, so reload must not run before the view exists.
	 */
	ConfigData _configData = null;
	private boolean _isEnableSubMenu = false;
	private ConfigurationManager.CustomListStyle mCustomLists[];

	private CustomWebView _webView;
	private RelativeLayout _webViewHolder;
	/**
	 * Handed to the web view together with mNotifyHandler; it runs the same pop-back as a right
	 * swipe.
	 */
	private BackNotify mNotify = new BackNotify();
	private Handler mNotifyHandler = null;

	/**
	 * Caches keyword matches by full title, so each title is scanned against mCustomLists at most
	 * once after a hit.
	 */
	private Map<String, ConfigurationManager.CustomListStyle> mCustomListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		_url = args.getString("_url");
		_pubDate = args.getLong("_pubDate");
		_scheduleTime = args.getString("_scheduleTime");
		_description = args.getString("_description");
		_description_plain = args.getString("_description_plain");
		_category = args.getString("_category");
		_title = args.getString("_title");
		// A saved state takes precedence, because the argument copy is removed below after the
		// first read.
		_isEnableSubMenu = savedInstanceState != null ? savedInstanceState.getBoolean("_is_enable_submenu") : args.getBoolean("_is_enable_submenu");
		// The flag is removed from the arguments after reading. On recreation it is restored from
		// the saved instance state instead.
		args.remove("_is_enable_submenu");
		_full_title = args.getString("_full_title");

		// Keyword rules read by searchCustomListRow; it indexes this array directly.
		mCustomLists = ConfigurationManager.parseCustomLists(this.getActivity(), args);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("_is_enable_submenu", _isEnableSubMenu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ConfigurationManager manager = ConfigurationManager.getInstance(((BaseActivity) getActivity()).getApplicationContext());

		_configData = new ConfigData();

		_configData.subKeyColor = manager.getColor("default_title_subkey_color", Color.BLUE);
		_configData.subTextColor = manager.getColor("default_contents_sub_text_color", Color.BLUE);
		_configData.mainTextColor = manager.getColor("default_contents_main_text_color", Color.BLUE);
		_configData.bgColor = manager.getColor("default_contents_text_background_color", Color.BLUE);
		_configData.baseBgColor = manager.getColor("default_contents_base_background_color", Color.WHITE);
		_configData.subTitleTextColor = manager.getColor("default_contents_subtitle_text_color", Color.WHITE);

		// レイアウトのロード
		View v = inflater.inflate(R.layout.contents_schedule_uir_detail, null, false);
		v.setBackgroundColor(_configData.baseBgColor);

		ScrollView layout = (ScrollView) v.findViewById(R.id.schedule_item_detail);
		layout.setBackgroundColor(_configData.baseBgColor);

		LinearLayout lLayout = (LinearLayout) v.findViewById(R.id.schedule_item_detail_1);
		lLayout.setBackgroundColor(_configData.bgColor);

		TextView category = (TextView) v.findViewById(R.id.schedule_item_category);
		category.setText(_category);
		category.setBackgroundColor(_configData.subKeyColor);
		category.setTextColor(_configData.subTitleTextColor);

		TextView pubDate = (TextView) v.findViewById(R.id.schedule_item_date_time);
		if(Util.isNoDate(_pubDate)) {
			pubDate.setVisibility(View.GONE);
		} else {
			pubDate.setVisibility(View.VISIBLE);
			Date date = new Date(_pubDate);
			String dataStr = _pubDateFormat.format(date);
			// For example, a _scheduleTime of "193000" appends "19:30" after the formatted day; a
			// shorter value appends an empty string, which leaves a trailing space.
			pubDate.setText(dataStr + " " + createScheduleTime());
			pubDate.setBackgroundColor(_configData.bgColor);
			pubDate.setTextColor(_configData.mainTextColor);
		}

		// カスタムリスト
		TextView cTitle = (TextView) v.findViewById(R.id.custom_list_label);
		cTitle.setTextColor(_configData.mainTextColor);

		ImageView cImage = (ImageView) v.findViewById(R.id.custom_list_image);

		// A null _full_title, or one that contains no configured keyword, hides both the label and
		// the image.
		ConfigurationManager.CustomListStyle list = searchCustomListRow(_full_title);
		if(list == null) {
			cTitle.setVisibility(View.GONE);
			cImage.setVisibility(View.GONE);
		} else {
			cTitle.setVisibility(View.VISIBLE);
			cTitle.setText(list.getLabel());

			cImage.setVisibility(View.VISIBLE);

			ConfigurationManager manager2 = ConfigurationManager.getInstance(getActivity());
			Drawable drawable = manager2.loadDrawable(list.getImage());
			// The loaded drawable is cast to BitmapDrawable, so the configured image must load as
			// a bitmap.
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			cImage.setImageBitmap(bitmap);
		}

		// タイトル部分
		TextView title = (TextView) v.findViewById(R.id.schedule_item_title);
		title.setText(_title);
		title.setBackgroundColor(_configData.bgColor);
		title.setTextColor(_configData.subTextColor);


		View line = v.findViewById(R.id.divider_line);
		line.setBackgroundColor(_configData.baseBgColor);

		// ウェブビュー
		_webView = (CustomWebView) v.findViewById(R.id.contents_info_detail_webview);

		_webView.setBackgroundColor(Color.TRANSPARENT);
	    // setLayerType is called through reflection and only on API 14 and 15; any failure there
	    // is ignored and the default rendering stays.
	    if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
	        // API 14/15 ではソフトウェアレイヤーで描画する
	        Method method;
			try {
				method = _webView.getClass().getMethod("setLayerType", int.class, Paint.class);
				method.invoke(_webView, View.LAYER_TYPE_SOFTWARE, null);

			} catch(Throwable t) {
			}

	    }

	    // Overview mode together with a wide viewport scales the page to the view width.
	    _webView.getSettings().setLoadWithOverviewMode(true);
	    _webView.getSettings().setUseWideViewPort(true);
	    _webView.getSettings().setJavaScriptEnabled(true);
	    _webView.setVerticalScrollbarOverlay(true);
		// The app-link client is given this fragment.
		_webView.setWebViewClient(new CustomWebViewAppLinkClient(this));

		v.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext()) {
		    public void onSwipeRight() {
		        ((BaseActivity) getActivity()).performSwipeRightPopBack();
		    }

		    public void onSwipeLeft() {
		    }

		});

		// The handler is created only once and is reused when the view is recreated.
		if(mNotifyHandler == null) {
			mNotifyHandler = new Handler();
		}
		_webView.SetNotifyBackHandler(mNotifyHandler, mNotify);

		// 返す
		return v;
	}

	/**
	 * Runnable passed to the web view so it can ask for the same back navigation as a right swipe.
	 */
	public class BackNotify implements Runnable {
		@Override
		public void run() {
	        ((BaseActivity) getActivity()).performSwipeRightPopBack();
		}
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setupShareMenu();

		// サブメニュー設定
		if (_isEnableSubMenu) {
			((BaseActivity) getActivity()).disableSubMenu(false);
			// Registers this fragment as the receiver of submenu clicks; see subMenuItemClick.
			ListMenuFragment.setSubMenuContent(null, this);
		} else {
			((BaseActivity) getActivity()).disableSubMenu(true);
		}
	}

	// ■シェアボタンのセットアップ
	private void setupShareMenu() {
		// The social option is turned on only for a non-empty url, while the share menu itself is
		// enabled in every case.
		if (_url != null && !"".equals(_url))
			ListMenuFragment.setShareSocial(true);
		else
			ListMenuFragment.setShareSocial(false);
		// シェアボタン活性化
		((BaseActivity) getActivity()).disableShareMenu(false);
		ListMenuFragment.setShareMenuContent(this, true);
	}

	// ■描画の後処理
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs once the view from onCreateView exists, so _webView and _configData are available.
		reload();
	}

	// ■リロード
	private void reload() {
        int textColor = _configData.mainTextColor;

		StringBuffer description = new StringBuffer();
		description.append(String.format("<article>%s</article>", _description));

		String html = _createHtmlSource(description.toString(), textColor);
		html = Util.filterInformationHtml(html);
		// The HTML is loaded as UTF-8 data with an about:blank base.
		_webView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);
	}

    private String _createHtmlSource(String description, int textColor) {
        String html = _getHtmlTemplate();

        // Alpha is dropped, so 0xFF336699 becomes "#336699".
        String htmlColor = String.format("#%02X%02X%02X", Color.red(textColor), Color.green(textColor), Color.blue(textColor));

        // Every occurrence of both placeholders is replaced; if the template failed to load, the
        // result is an empty page.
        return html.replace("${description}", description).replace("${color}", htmlColor);
    }

    /**
     * Reads the raw resource named web_view_template line by line, joining the lines with "\n". An
     * IOException is logged and an empty string is returned.
     */
    private String _getHtmlTemplate() {
        InputStream is = null;
        try {
            // The resource id is looked up by name at run time, in the activity's package.
            int id = getActivity().getResources().getIdentifier("web_view_template", "raw", getActivity().getPackageName());
            is = getActivity().getResources().openRawResource(id);
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }

            return sb.toString();
        } catch (IOException e) {
            Log.e(TAG, "error while reading html template.", e);
        } finally {
            // The stream is closed on both the success and failure paths; an error while closing
            // is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return "";
    }

	public boolean isFireActionOnSameAction() {
	    return true;
	}

	// ■シェアクリックイベントの登録
	@Override
	public void shareClick(ListMenuFragment.ShareType type) {
        if (type.equals(ListMenuFragment.ShareType.Social_Share)) {
		    startActivity(Share.socialShare(_title, _url));
        } else if (type.equals(ListMenuFragment.ShareType.Scheduel_Share)) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(_pubDate);
			// The hour and minute come from the first four characters. For example, "193000" gives
			// 19:30, while "ab0000" fails to parse and falls back to 00:00, as does any string of
			// five or fewer characters.
			if(_scheduleTime != null && _scheduleTime.length() > 5) {
				try {
					int hour = Integer.parseInt(_scheduleTime.substring(0, 2));
					int min = Integer.parseInt(_scheduleTime.substring(2, 4));
					// Only the hour and minute are replaced; the date, seconds and milliseconds
					// stay as in _pubDate.
					calendar.set(calendar.HOUR_OF_DAY, hour);
					calendar.set(calendar.MINUTE, min);
				} catch (Exception e) {
					calendar.set(calendar.HOUR_OF_DAY, 0);
					calendar.set(calendar.MINUTE, 0);
				}
			} else {
				calendar.set(calendar.HOUR_OF_DAY, 0);
				calendar.set(calendar.MINUTE, 0);
			}
		    // The calendar entry lasts one hour: the end is the start plus 3,600,000 ms.
		    startActivity(Share.calendarAdd(_title, _description_plain, calendar.getTimeInMillis(), calendar.getTimeInMillis() + 1000*60*60));
        }
	}

	/**
	 * Returns "" for null, empty or fewer than six characters; otherwise it returns "HH:MM" from
	 * the first four characters, without checking that they are digits.
	 */
	private String createScheduleTime() {
		String onAir = "";
		if(_scheduleTime == null || "".equals(_scheduleTime) || _scheduleTime.length() < 6) {
			/* skip */
		} else {
			String hh = _scheduleTime.substring(0, 2);
			String mm = _scheduleTime.substring(2, 4);
			onAir = hh + ":" + mm;
		}
		return onAir;
	}

	// ■サブメニュー選択位置をAvexScheduleStickyListFragmentに渡して戻る
	@Override
	public void subMenuItemClick(int menuItemIndex) {
		// Passes the index to the first AvexScheduleStickyListFragment found among the manager's
		// fragments, then pops the back stack even if none was found.
		FragmentManager fm = getFragmentManager();

		List<Fragment> fragmentList = fm.getFragments();
		for (Fragment frag : fragmentList) {
			if(frag instanceof AvexScheduleStickyListFragment) {
				((AvexScheduleStickyListFragment) frag).setSubmenuPosition(menuItemIndex);
				break;
			}
		}

		getFragmentManager().popBackStack();
	}

	// ■ポーズ時にホームからのタイトル指定を削除
	@Override
	public void onPause() {
		super.onPause();

		// The key is removed on every pause, so the bundle no longer has it when the fragment
		// resumes.
		Bundle bundle = getArguments();
		bundle.remove("contents_title_text_from_home");
	}

	/**
	 * The first keyword contained in the title wins, in array order. A hit is cached by title; a
	 * miss is not cached, so a title with no match is scanned again on each call.
	 */
	private ConfigurationManager.CustomListStyle searchCustomListRow(String title) {
		if(title == null) {
			return null;
		}

		if(mCustomListRows.containsKey(title)) {
			return mCustomListRows.get(title);
		}

		for(int i=0;i<mCustomLists.length;i++) {
			if(title.contains(mCustomLists[i].getKeyword())) {
				mCustomListRows.put(title, mCustomLists[i]);
				return mCustomLists[i];
			}
		}

		return null;
	}
}
