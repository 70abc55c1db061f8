/*
 * Builds a settings list with two fixed rows whose taps open push-notification screens, and sets
 * up the push SDK's header beforehand. onActivityCreated reads colors from ConfigurationManager,
 * installs SettingItemAdapter and then passes localized texts and hex color strings to
 * PushSDKManager.setHeaderChange. The adapter reads _multipleLanguagesManager from the outer
 * fragment while it builds its rows, so that field must be set before the adapter is constructed.
 * The list view and every row forward left and right swipes to BaseActivity along with the
 * "__action_name" argument.
 */
package com.ixvabex.android.reagepro.music.contents.setting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.fragment.CustomizableListFragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.garvebex.SPA000414.R;
import jp.co.garvebex.sdk.push.PushSDKManager;

/**
 * 設定画面用のFragment。
 */
public class SettingFragment extends CustomizableListFragment {
  /**
   * Tells the row click handler which push SDK screen to open; each SettingInfo carries one of
   * these values.
   */
  private enum SettingAction {
    AVEXSDK_LIST, AVEXSDK_CONFIG
  }
  
  private MultipleLanguagesManager _multipleLanguagesManager;


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    // Assigned first because the SettingItemAdapter constructor below calls initSettingInfos,
    // which reads this field to look up the row texts.
    _multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
    
    ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
    
    // Each color falls back to Color.BLACK when the configuration has no value for its key.
    int subTextColor = configurationManager.getColor("default_contents_sub_text_color", Color.BLACK);
    int defaultTitleTextColor = configurationManager.getColor("default_contents_title_text_color", Color.BLACK);
    int defaultTitleKeyColor = configurationManager.getColor("default_title_key_color", Color.BLACK);

    SettingItemAdapter adapter = new SettingItemAdapter((BaseActivity) getActivity(), R.layout.contents_setting_item, subTextColor);
    this.setListAdapter(adapter);
    
    // ヘッダの設定
    PushSDKManager.setFlagHeaderChange(false);
    // Colors are passed as "#" plus the lowercase hex of the ARGB int; for example Color.BLACK,
    // 0xFF000000, becomes "#ff000000". The title reuses the first row's text, and the back and url
    // labels both use the title text color.
    PushSDKManager.setHeaderChange(
        _multipleLanguagesManager.getMessageResource("setting_item_avexsdk_list"),
        _multipleLanguagesManager.getMessageResource("title_detail_text"),
        "#" + Integer.toHexString(defaultTitleTextColor),
        40,
        "#" + Integer.toHexString(defaultTitleKeyColor),
        null,
        true,
        _multipleLanguagesManager.getMessageResource("back_text"),
        "#" + Integer.toHexString(defaultTitleTextColor),
        null,
        _multipleLanguagesManager.getMessageResource("url_text"),
        "#" + Integer.toHexString(defaultTitleTextColor),
        null);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);

    // Swipes on the list area go to BaseActivity, tagged with this fragment's "__action_name"
    // argument, so getArguments() must be non-null while the view is alive.
    view.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) this.getActivity()).getApplicationContext()) {
      @Override
      public void onSwipeLeft() {
        ((BaseActivity) getActivity()).performSwipeLeft(getArguments().getString("__action_name"));
      }


      @Override
      public void onSwipeRight() {
        ((BaseActivity) getActivity()).performSwipeRight(getArguments().getString("__action_name"));
      }
    });

    return view;
  }

  /**
   * 設定項目一覧のアダプタ実装。
   */
  private class SettingItemAdapter extends BaseAdapter {
    private int _layout;
    private List<SettingInfo> _settingInfos = new ArrayList<SettingInfo>();
    private BaseActivity _baseActivity;
    private int _textColor;

    SettingItemAdapter(BaseActivity baseActivity, int layout, int textColor) {
      _baseActivity = baseActivity;
      _layout = layout;
      _textColor = textColor;

      initSettingInfos();
    }

    /**
     * アイテムのリソースをセットします。
     */
    private void initSettingInfos() {
      // AvexSDK 一覧
      SettingInfo avexSdkListInfo = new SettingInfo();
      avexSdkListInfo.text = _multipleLanguagesManager.getMessageResource("setting_item_avexsdk_list");
      avexSdkListInfo.action = SettingAction.AVEXSDK_LIST;
      _settingInfos.add(avexSdkListInfo);

      // AvexSDK 設定
      SettingInfo avexSdkConfigInfo = new SettingInfo();
      avexSdkConfigInfo.text = _multipleLanguagesManager.getMessageResource("setting_item_avexsdk_config");
      avexSdkConfigInfo.action = SettingAction.AVEXSDK_CONFIG;
      _settingInfos.add(avexSdkConfigInfo);
    }


    @Override
    public int getCount() {
      // Always 2, the rows added once by initSettingInfos.
      return _settingInfos.size();
    }


    @Override
    public Object getItem(int position) {
      // Callers get null for every position; the row data is reached only through _settingInfos
      // inside getView.
      return null;
    }


    @Override
    public long getItemId(int position) {
      // The row id is simply its index, 0 or 1.
      return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;

      // A new row inflates the layout once, caches its views in a ViewHolder stored as the tag,
      // and sets the text color once. A recycled row reuses the holder, so it keeps the color from
      // its first setup.
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) _baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(_layout, parent, false);
        holder = new ViewHolder();
        holder.icon = (ImageView) convertView.findViewById(R.id.icon);
        holder.text = (TextView) convertView.findViewById(R.id.text);
        holder.text.setTextColor(_textColor);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      final SettingInfo settingInfo = _settingInfos.get(position);
      // initSettingInfos never sets icon, so this passes null and clears any image left on a
      // recycled row.
      holder.icon.setImageDrawable(settingInfo.icon);
      holder.text.setText(settingInfo.text);
      // The listener is replaced on every bind because the captured settingInfo belongs to this
      // position; without that, a recycled row would open the previous row's screen.
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Taps that arrive while a swipe is being handled are dropped, so a swipe does not also
          // open a screen.
          if (!BaseActivity.isSwipeInProgress()) {
            switch (settingInfo.action) {
            case AVEXSDK_LIST:
              PushSDKManager.showPushNotice(getActivity());
              break;
            case AVEXSDK_CONFIG:
              PushSDKManager.showPushSetting(getActivity());
              break;
            default:
              break;
            }
          }
        }
      });
      // Each row gets its own swipe listener with the same handlers as the list's, so a swipe that
      // starts on a row still reaches BaseActivity.
      convertView.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext()) {
        @Override
        public void onSwipeLeft() {
          ((BaseActivity) getActivity()).performSwipeLeft(getArguments().getString("__action_name"));
        }


        @Override
        public void onSwipeRight() {
          ((BaseActivity) getActivity()).performSwipeRight(getArguments().getString("__action_name"));
        }
      });

      return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    private class ViewHolder {
      ImageView icon;
      TextView text;
    }

    /**
     * 単一の設定項目。
     */
    private class SettingInfo {
      Drawable icon;
      String text;
      SettingAction action;
    }
  }
}
