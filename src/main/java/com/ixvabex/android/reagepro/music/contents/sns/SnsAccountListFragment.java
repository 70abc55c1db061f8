/*
 * Shows the accounts of one service as a pull-to-refresh list, under a header that carries the
 * service's title. The "_service_bundle_key" argument picks the service, and its accounts are the
 * bundles under keys "items" 0, 1, 2... up to the first missing one. A pull refresh downloads the
 * configuration in the background when the network is up, parses it into a new argument bundle and
 * redraws the list through showAccountList. When offline, it redraws from the existing arguments.
 * Tapping a row opens a TwitterFragment for a known data source, or otherwise opens the row's URL.
 */
package com.ixvabex.android.reagepro.music.contents.sns;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.sns.adapter.SnsAccountAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.ixvabex.android.reagepro.music.widget.CustomozablePullToRefreshTopSwipeCancelable;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.garvebex.SPA000414.R;

/**
 * 特定更新データのアカウントリスト画面用。
 */
public class SnsAccountListFragment extends CustomizablePullToRefreshListFragment implements CustomozablePullToRefreshTopSwipeCancelable{
  /**
   * Created on the first showAccountList call and reused by every refresh, which clears and
   * refills it.
   */
  private SnsAccountAdapter mAdapter;
  /**
   * Set from the arguments in both onCreateView and onActivityCreated, and both read the same key.
   */
  private String mServiceBundleKey;
  private int mTextColor;
  private int mBgColor;
  /**
   * Parsed once from the arguments and handed to the adapter when the adapter is created.
   */
  private ConfigurationManager.CustomListStyle[] mCustomLists;


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Passes this fragment, which implements the top-swipe override interface, to the base class.
    this.setChildFragment(this);

    ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());

    Bundle arguments = this.getArguments();
    mServiceBundleKey = arguments.getString("_service_bundle_key");

    mTextColor = configurationManager.getColor("default_contents_sub_text_color", Color.BLACK);
    mBgColor = configurationManager.getColor("default_contents_text_background_color", Color.WHITE);
    mCustomLists = ConfigurationManager.parseCustomLists(getActivity(), arguments);

    final PullToRefreshListView listView = getPullToRefreshListView();
    listView.getRefreshableView().setDivider(null);
    listView.getRefreshableView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.default_list_divider_height));
    // The refresh runs in an AsyncTask so the download and parse stay off the main thread; the
    // captured arguments serve as the offline fallback.
    listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
      @Override
      public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        final BaseActivity activity = (BaseActivity) getActivity();
        new AsyncTask<Void, Void, Bundle>() {
          @Override
          protected Bundle doInBackground(Void... params) {
            // 通信ができる状態かの判定を取る
            // できないときはもとのリストを渡す
            Bundle argument = arguments;
            if (Util.isNetworkConnected(activity)) {
              // configファイル読み出し
              String result = ConfigurationManager.getInstance(activity).downloadConfiguration();
              // parseActionArg turns the downloaded configuration text into a fresh argument
              // bundle for this fragment.
              argument = ActionManager.getInstance(activity).parseActionArg(activity, result, SnsAccountListFragment.this);
            }
            return argument;
          }


          @Override
          protected void onPostExecute(Bundle result) {
            // The spinner is stopped before the detach check so it never stays visible. If the
            // fragment has lost its activity in the meantime, the result is dropped, because
            // showAccountList needs getActivity().
            listView.onRefreshComplete();
            if (getActivity() == null) {
              return;
            }
            // ここでさっきの結果を使う
            showAccountList(result);
          }
        }.execute((Void[]) null);
      }
    });

    // The first fill uses the arguments as given, without waiting for any refresh.
    showAccountList(arguments);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View contentView = inflater.inflate(R.layout.pull_list_fragment, container, false);
    // Item clicks are routed by hand to onListItemClick and skipped during a swipe, so a swipe
    // does not also select a row.
    final CustomizablePullToRefreshListView listView = (CustomizablePullToRefreshListView) contentView.findViewById(R.id.pull_listview);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!BaseActivity.isSwipeInProgress()) {
          onListItemClick(listView.getRefreshableView(), view, position, id);
        }
      }
    });
    // ヘッダ追加
    View headerView = inflater.inflate(R.layout.contents_sns_header, null, false);

    ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
    Bundle arguments = this.getArguments();
    // サービス名を取得(アカウント名以上の階層のタイトルを取得)
    mServiceBundleKey = arguments.getString("_service_bundle_key");
    // This service bundle must exist under mServiceBundleKey; its "contents_sns_service_text"
    // becomes the header title.
    Bundle serviceBundle = arguments.getBundle(mServiceBundleKey);

    // サービス名をセット
    String titleText = serviceBundle.getString("contents_sns_service_text");
    TextView titleTextView = (TextView) headerView.findViewById(R.id.contents_sns_header_text);
    titleTextView.setText(titleText);

    int subTitleTextColor = configurationManager.getColor(arguments, "text_color", Color.BLACK);
    // When the global key is absent, the subtitle color falls back to the arguments' "text_color",
    // which in turn defaults to black.
    int defaultSubTitleTextColor = configurationManager.getColor("default_contents_subtitle_text_color", subTitleTextColor);
    int defaultSubTitleBackgroundColor = configurationManager.getColor("default_title_subkey_color", Color.WHITE);
    titleTextView.setTextColor(defaultSubTitleTextColor);
    titleTextView.setBackgroundColor(defaultSubTitleBackgroundColor);

    // ヘッダ追加
    listView.getRefreshableView().addHeaderView(headerView, null, false);

    // Swipes on the list go through the view's own swipe listener, along with this fragment's
    // action name.
    listView.setOnTouchListener(listView.getSwipeTouchListener((BaseActivity) getActivity(), getArguments().getString("__action_name")));
    return contentView;
  }


  /**
   * Invoked when an item in list is clicked. Launch Twitter fragment or open the item URL.
   * 
   */
  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    // positionの -2 はヘッダのオフセット
    String key = JSONConverter.parseArrayKey("items", position - 2);
    // With the two-row offset, position 2 reads items 0 and position 3 reads items 1.
    Bundle serviceBundle = getArguments().getBundle(mServiceBundleKey);
    Bundle itemBundle = serviceBundle.getBundle(key);
    
    // A data source takes priority over the URL, and the literal string "null" counts as no data
    // source.
    String dataSourceKey = itemBundle.getString("data_source");
    String snsItemUrl = itemBundle.getString("contents_sns_item_url");
    if (dataSourceKey != null && !"null".equals(dataSourceKey)) {
      DataSourceManager dataSourceManager = DataSourceManager.getInstance(getActivity());
      DataSourceManager.DataSourceInfo dsInfo = dataSourceManager.getDataSourceInfo(dataSourceKey);
      // When the data source key is unknown, nothing happens, even if the row also has a URL.
      if (dsInfo != null) {
        // Open Twitter page from App
        TwitterFragment twitterFragment = new TwitterFragment();
        Bundle args = getArguments();
        // TwitterFragment reads these two keys in its onCreate to find this same item bundle.
        args.putString("_serviceBundleKey", mServiceBundleKey);
        args.putString("_itemBundleKey", key);
        twitterFragment.setArguments(args);
        BaseActivity activity = (BaseActivity) getActivity();
        // Shown with BaseActivity.DEFAULT_COMPONENTS, whereas the service list opens this fragment
        // with the one-argument setContent.
        activity.setContent(twitterFragment, BaseActivity.DEFAULT_COMPONENTS);
      }
    } else if (snsItemUrl != null) {
      // Jump to Web page
      Util.handleUrlOpen(getActivity(), snsItemUrl, ((BaseActivity) getActivity()).getTitleText());
      // Each opened URL is logged as a page view under "SNS_Android".
      Tracker.getSession().trackPageView(snsItemUrl, "SNS_Android");
    }
  }


  @Override
  public boolean isFireActionOnSameAction() {
    return true;
  }


  /**
   * Rebuilds the whole list each time. It clears the adapter, replaces the arguments with the
   * bundle that getCachedArgument returns for this fragment, and appends accounts in index order
   * until the first missing "items" key. A gap therefore ends the list; for instance, with items
   * 0, 1 and 3 present, only two rows appear.
   */
  private void showAccountList(Bundle arguments) {
    if (mAdapter == null) {
      mAdapter = new SnsAccountAdapter((BaseActivity) this.getActivity(), R.layout.contents_generic_icon_label_group_info_item, mTextColor, mBgColor, mCustomLists);
      this.setListAdapter(mAdapter);
    }
    mAdapter.clearAllAccounts();
    // ここのlatestArgumentはCacheから読み込む
    Bundle latestArgument = ActionManager.getInstance(getActivity()).getCachedArgument(this, arguments);

    // ServiceBundle実体
    Bundle serviceBundle = latestArgument.getBundle(mServiceBundleKey);

    int i = 0;
    while (true) {
      String key = JSONConverter.parseArrayKey("items", i);
      Bundle accountBundle = serviceBundle.getBundle(key);
      if (accountBundle == null) {
        break;
      }
      mAdapter.addAccount(accountBundle);

      i++;
    }
    // A single notify after all rows are added redraws the list once.
    mAdapter.notifyDataSetChanged();
  }


  /**
   * A right swipe leaves this screen by popping back.
   */
  @Override
  public void swipeRightOverride() {
    ((BaseActivity) getActivity()).performSwipeRightPopBack();
  }


  /**
   * Does nothing for a left swipe.
   */
  @Override
  public void swipeLeftOverride() {
    // Do nothing
  }
}
