/*
 * Shows one Twitter data source's feed and enables a follow action in BaseActivity while the
 * fragment is visible. onCreate finds the item bundle through the "_serviceBundleKey" and
 * "_itemBundleKey" arguments and resolves its "data_source". Only for a Twitter data source does
 * it build the list adapter and start an update. onActivityCreated attaches that adapter and a
 * pull-to-refresh that reruns the update in the background, while onResume and onPause turn the
 * follow action on and off.
 */
package com.ixvabex.android.reagepro.music.contents.sns;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomTwitterAdapter;
import com.ixvabex.android.reagepro.music.fragment.CustomizablePullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class TwitterFragment extends CustomizablePullToRefreshListFragment {
  /**
   * Null when the item has no data source key or the key is unknown.
   */
  private DataSourceManager.DataSourceInfo   _dataSource;
  /**
   * Set only when the data source is a Twitter data source.
   */
  private String           _screenName;
  /**
   * Stays null for other data sources, and in that case no adapter is attached.
   */
  private ListAdapter _adapter;

  private String           _serviceBundleKey;
  private String           _itemBundleKey;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    _serviceBundleKey = this.getArguments().getString("_serviceBundleKey");
    _itemBundleKey = this.getArguments().getString("_itemBundleKey");

    Bundle serviceBundle = getArguments().getBundle(_serviceBundleKey);
    Bundle itemBundle = serviceBundle.getBundle(_itemBundleKey);
    
    String dataSourceKey = itemBundle.getString("data_source");    
    if (dataSourceKey != null) {
      _dataSource = DataSourceManager.getInstance(getActivity()).getDataSourceInfo(dataSourceKey);
      if (_dataSource instanceof DataSourceManager.TwitterDataSourceInfo) {
        _screenName = ((DataSourceManager.TwitterDataSourceInfo)_dataSource).getScreenName();        
        BaseActivity activity = (BaseActivity) getActivity();
        // Set here and again in onResume.
        activity.setSocialAction(new BaseActivity.TwitterFollowAction(_screenName));
        
        // Prepare ListView adapter only
        _adapter = new CustomTwitterAdapter(getActivity(), ((DataSourceManager.TwitterDataSourceInfo)_dataSource), itemBundle);
        // The first update starts when the fragment is created, before the list view exists.
        DataSourceManager.getInstance(getActivity()).updateSafely(getActivity(), _dataSource);
      }
    }
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    final PullToRefreshListView listView = getPullToRefreshListView();
    listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
      @Override
      public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        new AsyncTask<Void, Void, DataSourceManager.UpdateResult>() {
          @Override
          protected DataSourceManager.UpdateResult doInBackground(Void... args) {
            // Runs off the main thread; the result is used only to end the refresh.
            return DataSourceManager.getInstance(getActivity()).update(getActivity(), _dataSource);
          }

          @Override
          protected void onPostExecute(DataSourceManager.UpdateResult result) {
            // Only stops the spinner; nothing is passed to the adapter here.
            listView.onRefreshComplete();
          }
        }.execute((Void[]) null);
      }
    });
    
    if (_adapter != null) {
      this.setListAdapter(_adapter);
    }
  }
  @Override
  public boolean isFireActionOnSameAction() {
    return true;
  }
  
  @Override
  public void onResume() {
    super.onResume();

    // Reinstalled on every resume because onPause removes it.
    if (_dataSource instanceof DataSourceManager.TwitterDataSourceInfo) {
      ((BaseActivity) getActivity()).setSocialAction(new BaseActivity.TwitterFollowAction(_screenName));
    }
  }

  @Override
  public void onPause() {
    // Removes the follow action whenever the fragment leaves the foreground, whatever the data
    // source.
    super.onPause();

    // Left Twitter fragment
    ((BaseActivity) getActivity()).disableSocialAction();
  }

}
