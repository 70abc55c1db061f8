/*
 * Lists the services from the arguments as pull-to-refresh rows, read from keys "services" 0, 1,
 * 2... up to the first missing one. Refresh works as in the account list: a background download
 * and parse when online, or the original arguments when offline, then showServiceList on the main
 * thread if the fragment is still attached. A tap counts the tapped service's accounts. With
 * exactly one account it opens that account's URL directly; otherwise it opens
 * SnsAccountListFragment for the service.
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

import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.ActionManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.sns.adapter.SnsServiceAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.ixvabex.android.reagepro.music.widget.CustomizablePullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.garvebex.SPA000414.R;

/**
 * 特定更新データのサービス(e.g.Twitter,Facebook)リストを表示する画面用。
 */
public class SnsServiceListFragment extends CustomizablePullToRefreshListFragment {

  /**
   * Each instance sets this field in its own onActivityCreated.
   * The refresh task reads it from the background thread.
   */
  private BaseActivity _baseActivity;
  /**
   * Built lazily on the first showServiceList call and reused across refreshes.
   */
  private SnsServiceAdapter mAdapter = null;
  private int mTextColor;
  private int mBgColor;
  private ConfigurationManager.CustomListStyle[] mCustomLists;


  /**
   * Create a fragment content of Customizable Pull-to-Refresh list.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
        View contentView = inflater.inflate(R.layout.pull_list_fragment, container, false);

        final CustomizablePullToRefreshListView listView = (CustomizablePullToRefreshListView)contentView.findViewById(R.id.pull_listview);        
        // Clicks are forwarded only when no swipe is running, and onListItemClick checks the same
        // flag again.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
              if (!BaseActivity.isSwipeInProgress()) {
                onListItemClick(listView.getRefreshableView(), view, position, id);
              }
            }
        });
 
        // Swipes on the list go to the view's swipe listener, along with this fragment's action
        // name.
        listView.setOnTouchListener(
                listView.getSwipeTouchListener((BaseActivity)getActivity(), 
                                                getArguments().getString("__action_name")));

    return contentView;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    _baseActivity = ((BaseActivity) getActivity());

    ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());

    Bundle arguments = this.getArguments();

    // Text defaults to black and the background to white when the configuration has no value.
    mTextColor = configurationManager.getColor("default_contents_sub_text_color", Color.BLACK);
    mBgColor = configurationManager.getColor("default_contents_text_background_color", Color.WHITE);
    mCustomLists = ConfigurationManager.parseCustomLists(getActivity(), arguments);

    final PullToRefreshListView listView = getPullToRefreshListView();
    listView.getRefreshableView().setDivider(null);
    listView.getRefreshableView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.default_list_divider_height));
    listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
      @Override
      public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        new AsyncTask<Void, Void, Bundle>() {
          @Override
          protected Bundle doInBackground(Void... params) {
            // 通信ができる状態かの判定を取る
            // できないときはもとのリストを渡す
            Bundle argument = arguments;
            // Connectivity is checked on every pull; when offline, the list is redrawn from the
            // arguments captured in onActivityCreated.
            if (Util.isNetworkConnected(_baseActivity)) {
              // configファイル読み出し
              String result = ConfigurationManager.getInstance(_baseActivity).downloadConfiguration();
              argument = ActionManager.getInstance(_baseActivity).parseActionArg(_baseActivity, result, SnsServiceListFragment.this);
            }
            return argument;
          }


          @Override
          protected void onPostExecute(Bundle result) {
            // The spinner stops before the detach check, so a result that arrives after detaching
            // is dropped without leaving the spinner running.
            listView.onRefreshComplete();
            if (getActivity() == null) {
              return;
            }
            // ここでさっきの結果を使う
            showServiceList(result);
          }
        }.execute((Void[]) null);
      }
    });

    // The first fill uses the arguments as given, before any refresh.
    showServiceList(arguments);
  }


  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    if (!BaseActivity.isSwipeInProgress()) {
      super.onListItemClick(l, v, position, id);

      // ここのlatestArgumentはCacheから読み込む
      Bundle arguments = ActionManager.getInstance(getActivity()).getCachedArgument(this, this.getArguments());
      // アカウントのレイヤー判定をサービスの第1階層で出力する
      // サービス名のbundleを取得(アカウント名以上の階層のタイトルを取得)
      String key = JSONConverter.parseArrayKey("services", position - 1);
      // The row offset here is one, so position 1 reads services 0 and position 3 reads services
      // 2.
      Bundle serviceBundle = arguments.getBundle(key);

      // Counts account bundles "items" 0, 1, ... up to the first missing one; for example, items 0
      // and 1 present gives 2.
      int accoundCnt = 0;
      int i = 0;
      while (true) {
        String itemKey = JSONConverter.parseArrayKey("items", i);
        Bundle accountBundle = serviceBundle.getBundle(itemKey);
        if (accountBundle == null) {
          // サービスの階層でアカウント名がひとつしかない場合はアカウントリストを経由せず、直接アカウントのWebサイトに遷移させる
          break;
        }

        accoundCnt++;
        i++;
      }

      // Exactly one account skips the account list and opens its URL, and a single account without
      // a URL does nothing. Zero accounts and several accounts both go to SnsAccountListFragment.
      if (accoundCnt == 1) {
        String itemKey = JSONConverter.parseArrayKey("items", 0);
        Bundle accountBundle = serviceBundle.getBundle(itemKey);
        String snsItemUrl = accountBundle.getString("contents_sns_item_url");
        if (snsItemUrl != null) {
          Util.handleUrlOpen(getActivity(), snsItemUrl, ((BaseActivity) getActivity()).getTitleText());
          // Each opened URL is logged as a page view under "SNS_Android".
          Tracker.getSession().trackPageView(snsItemUrl, "SNS_Android");
        }
      } else {
        SnsAccountListFragment snsAccountListFragment = new SnsAccountListFragment();
        // The account list finds the tapped service through this key, so the key goes into the
        // same bundle that becomes its arguments.
        arguments.putString("_service_bundle_key", key);
        snsAccountListFragment.setArguments(arguments);
        BaseActivity activity = (BaseActivity) getActivity();
        // Uses the one-argument setContent, unlike the DEFAULT_COMPONENTS overload used to open
        // TwitterFragment.
        activity.setContent(snsAccountListFragment);
      }
    }
  }


  /**
   * Clears and refills the adapter from the cached arguments, adding services in index order until
   * the first missing "services" key, so a gap ends the list. notifyDataSetChanged then redraws
   * once.
   */
  private void showServiceList(Bundle arguments) {
    if (mAdapter == null) {
      mAdapter = new SnsServiceAdapter((BaseActivity)this.getActivity(), R.layout.contents_sns_item, mTextColor, mBgColor, mCustomLists);
      this.setListAdapter(mAdapter);
    }
    mAdapter.clearAllServices();
    // ここのlatestArgumentはCacheから読み込む
    Bundle latestArgument = ActionManager.getInstance(getActivity()).getCachedArgument(this, arguments);
    int i = 0;
    while (true) {
      String key = JSONConverter.parseArrayKey("services", i);
      Bundle serviceBundle = latestArgument.getBundle(key);
      if (serviceBundle == null) {
        break;
      }
      mAdapter.addService(serviceBundle);

      i++;
    }
    mAdapter.notifyDataSetChanged();
  }
}
