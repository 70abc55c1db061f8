/*
 * Opens the detail screen for one search or app-link result, picking a branch by the prefix of the
 * result's menu id. handleOpenDetailFragment finds the matching entry in the configuration's
 * "action" array and turns its action_arg into a Bundle kept in _bundle. It also resolves a data
 * source and checks whether the local cache already holds the item's key. If the item is cached, a
 * show...DetailFragment method builds the detail fragment and passes it to
 * BaseActivity.setContent. Otherwise an RSS refresh (updateRssSources plus _dataSetObserver) or an
 * UpdateTask downloads the source and then calls the same show method. Item, bundle, data source
 * and dialog live in instance fields, so each later step reads what the earlier ones stored, and
 * lookups that find nothing end in handleURLCheck.
 */
package com.ixvabex.android.reagepro.music.contents.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.ixvabex.android.lib.rss.RssAdapter;
import com.ixvabex.android.lib.rss.RssData;
import com.ixvabex.android.lib.utils.JSONConverter;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.UnreadManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.WebActivity;
import com.ixvabex.android.reagepro.music.contents.discography.avex.AvexDiscographyListDetailFragment;
import com.ixvabex.android.reagepro.music.contents.goods.Goods2DetailFragment;
import com.ixvabex.android.reagepro.music.contents.goods.GoodsDetailFragment;
import com.ixvabex.android.reagepro.music.contents.goods.GoodsFragment;
import com.ixvabex.android.reagepro.music.contents.groupprofile.avex.AvexGroupProfileDetailFragment;
import com.ixvabex.android.reagepro.music.contents.info.BlogDetailFragment;
import com.ixvabex.android.reagepro.music.contents.info.NewsDetailFragment;
import com.ixvabex.android.reagepro.music.contents.info.YoutubeDetailLinkFragment;
import com.ixvabex.android.reagepro.music.contents.info.adapter.BlogRssAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.CustomRssAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.MovieRssAdapter;
import com.ixvabex.android.reagepro.music.contents.info.adapter.NewsRssAdapter;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleConfiguration;
import com.ixvabex.android.reagepro.music.contents.schedule.avex.AvexScheduleDetailFragment;
import com.ixvabex.android.reagepro.music.contents.web.WebFragment;
import com.ixvabex.android.reagepro.music.data.goods.GoodsData;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoods2Data;
import com.ixvabex.android.reagepro.music.data.goods.avex.AvexGoodsData;
import com.ixvabex.android.reagepro.music.data.groupprofile.avex.AvexGroupProfileData;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;
import com.ixvabex.android.reagepro.music.header.HeaderFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public entry point goes through handleOpenDetailFragment. The inner observer, tasks and
 * dialog listeners all read this object's fields, so the helper must outlive any download it
 * starts.
 */
public class NewSearchAppLinkHelper {

  private Fragment _fragment;
  private SearchResultItem _item;
  private Context _context;
  /**
   * Static, so every constructor call replaces the value seen by all helpers; it is always fetched
   * for the application context.
   */
  private static ConfigurationManager _configurationManager;
  /**
   * Fragment that showDetailFragment hands to setContent; the discography, group profile and
   * goods2 paths set it just before calling showDetailFragment.
   */
  private Fragment _launchFragment = null;
  /**
   * Arguments made from the matched action's action_arg; the detail methods add their own keys
   * (_url, _title, _name and so on) to this same Bundle before setting it as the fragment's
   * arguments.
   */
  private Bundle _bundle = null;
  /**
   * Set by the branch that handles the item; its runtime subtype decides the casts used later and,
   * in UpdateTask, whether a group-profile download or a DataSourceManager update runs.
   */
  private DataSourceManager.DataSourceInfo _dataSource; 
  /**
   * Adapter that exists so _dataSetObserver hears about RSS changes; it is replaced on each RSS
   * refresh and unregistered once a detail is opened or the dialog closes.
   */
  private RssAdapter _rssAdapter;
  private RssData _rssData = null;
  /**
   * Shared by the RSS paths (schedule, movie, news, blog); UpdateTask uses its own dialog instead.
   */
  private ProgressDialog _progressDialog = null;
  /**
   * Set to true by the RSS dialogs' cancel listeners; once true, onChanged stops opening detail
   * screens.
   */
  private boolean _cancelled = false;
  private ConfigurationManager.CustomListStyle[] _customLists = null;
  /**
   * Cache from a title to the first custom list style whose keyword it contains, filled by
   * searchCustomListRow; only matches are stored.
   */
  private Map<String, ConfigurationManager.CustomListStyle> _customListRows = new HashMap<String, ConfigurationManager.CustomListStyle>();
  
  /**
   * Guid in the form feedId/key_id, built by showInformationFragment and showInfoDetailFragment;
   * the last one built is the one passed to selectWithGUID.
   */
  private String _infomationGuid = null;
  private int _infomationOnChanges = 0;
  /**
   * Feed URLs of every data source in the information action, in item order; index i here matches
   * index i in _rssItemView.
   */
  private String[] _feedUrls = null;
  private MultipleLanguagesManager _multipleLanguagesManager;
  /**
   * Counts onChanged calls during a news or blog refresh; showInfoDetailFragment runs when it
   * equals _dataSourceCount.
   */
  private int _infoDataSourceCounter = 0;
  private int _dataSourceCount = 0;
  /**
   * Key under which the WebFragment receives the menu id with the "applink" suffix.
   */
  private static final String ARGUMENT_KEY_ACTION_NAME = "__action_name";
  private static final String CONFIGURATION_KEY_ACTION = "action";
  private static final String CONFIGURATION_KEY_ACTION_NAME = "action_name";
  private static final String CONFIGURATION_KEY_ACTION_ARG = "action_arg";
  private static final String CONFIGURATION_KEY_ACTION_TYPE = "action_type";
  private static final String CONFIGURATION_KEY_ITEMS = "items";
  /**
   * "movie" or "youtube_movie" for movie results; showMovieDetailFragment sets is_share to true
   * only for "youtube_movie".
   */
  private String _actionName  = null;
  /**
   * Set in the goods branch and read again by showGoodsDetailFragment, so that branch must run
   * first.
   */
  private AvexGoodsData _avexGoodsData;
  /**
   * Per-feed-URL rss_item_view values; showInfoDetailFragment acts on "link" (open the URL) and
   * "description" (open a detail fragment).
   */
  private List<String> _rssItemView = null;
  /**
   * Title pushed into the header by showDetailFragment and showScheduleDetailFragment; it stays
   * empty unless a branch reads contents_title_text.
   */
  private String _titleText = "";
  /**
   * True only when the action's avex_group_profile_artist value is the string "true"; it lets a
   * profile with groups but no items still be shown.
   */
  private Boolean _isSolo = false;
  
  /**
   * Values for SearchResultItem.whereFrom; they change only how blog results are routed.
   */
  public static final int FROM_APP_LINK = 0;
  public static final int FROM_SEARCH = 1;
  
  /**
   * The fragment must already be attached, because its activity and fragment manager are read
   * here. The header is whatever fragment sits in R.id.header and may be null.
   */
  public NewSearchAppLinkHelper(Fragment fragment){
    _fragment = fragment;
    _context = _fragment.getActivity().getApplicationContext();
    _configurationManager = ConfigurationManager.getInstance(_context);
    _header = (CustomizableHeader)_fragment.getFragmentManager().findFragmentById(R.id.header);
    _multipleLanguagesManager = MultipleLanguagesManager.getInstance(_context);
  }
  
  /**
   * Returns a new, empty item tied to this helper; every string field starts as "" and whereFrom
   * starts as FROM_APP_LINK.
   */
  public SearchResultItem getSearchResultItem(){
    return new SearchResultItem();
  }
  
  /**
   * Fields are package-private and set directly or through the setters. menu_id's prefix selects
   * the branch in handleOpenDetailFragment, and key_id is the item's key, or a URL for contact
   * results and some blog search results.
   */
  public class SearchResultItem {
    String menu_id = "";
    String menu_name = "";
    String key_id = "";
    String weight = "";
    String title = "";
    String pubDate = "";
    String caption = "";
    String type = "";
    int whereFrom = NewSearchAppLinkHelper.FROM_APP_LINK;
    
    public String getMenu_id(){
      return menu_id;
    }
    
    public void setMenu_id(String _menu_id){
      menu_id = _menu_id;
    }
    
    public String getKey_id(){
      return key_id;
    }
    
    public void setKey_id(String _key_id){
      key_id = _key_id;
    }
    
    public int getWhereFrom(){
      return whereFrom;
    }
    
    public void setWhereFrom(int _whereFrom){
      whereFrom = _whereFrom;
    }
    
  }
  
  /**
   * Found once in the constructor; its title is set only when it is a HeaderFragment.
   */
  private CustomizableHeader _header;
  /**
   * Stores the item and routes it by menu_id prefix; each branch resolves configuration and data
   * source, then opens the cached detail or starts a download. The branches are tested in order,
   * so "goods2" is matched before the broader "goods" prefix. Any exception escaping the body goes
   * to the not-found path at the end.
   */
  public void handleOpenDetailFragment(SearchResultItem item){
    try{

    // Every later step, including asynchronous callbacks, reads the item from this field.
    _item = item;
    
    ((BaseActivity) _fragment.getActivity()).setCurrentAction("");
    
    // The first action whose name starts with avex_schedule is used, whatever the rest of the menu
    // id is.
    if( _item.menu_id.startsWith("avex_schedule") ){
      JSONArray actions = (JSONArray)_configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
      if( actions != null ){
        for( int i = 0 ; i < actions.length() ; i++ ){
          try{
            JSONObject jsonAction = actions.getJSONObject(i);
            String actionName = jsonAction.getString(CONFIGURATION_KEY_ACTION_NAME);
            if( actionName.startsWith("avex_schedule") ){
              _bundle = JSONConverter.toBundle((JSONObject)jsonAction.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
              _titleText = _configurationManager.getString(_bundle, "contents_title_text", null);
              // The data source named by action_arg's data_source is cast to the RSS type, because
              // the schedule is read through RssData.
              _dataSource = (DataSourceManager.RssDataSourceInfo)DataSourceManager.getInstance((_fragment.getActivity())).getDataSourceInfo(jsonAction.getJSONObject(CONFIGURATION_KEY_ACTION_ARG).getString("data_source"));
              _rssData = RssData.getInstance(_context, ((DataSourceManager.RssDataSourceInfo)_dataSource).getFeedUrls());
              break;
            }           
          }
          catch( JSONException e){
            e.printStackTrace();
          }
        }
        
        // createUniqueString turns the key into the guid stored in RssData; a matching row means
        // no download is needed.
        String guid = _rssData.createUniqueString(_item.key_id);
        Cursor cursor =_rssData.selectWithGUID(guid);
        try{
          if( cursor != null && cursor.getCount() != 0 ){
            showScheduleDetailFragment();
          }else{
            // Marks the source as a schedule feed before it is refreshed.
            _dataSource.setDataSourceType("schedule");
            _progressDialog = new ProgressDialog(_fragment.getActivity());
            _progressDialog.setMessage("Loading...");
            // setCancelable(false) stops the back key and outside touches from closing the dialog;
            // the listener below runs only if the dialog is cancelled in code.
            _progressDialog.setCancelable(false);
            _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  _cancelled = true;
                  dialog.dismiss();
                  _rssAdapter.unregisterDataSetObserver(_dataSetObserver);
                  
                }
              });
              _progressDialog.show();
            // Creates the adapter, registers _dataSetObserver and starts the refresh; the detail
            // opens from onChanged or from onPostExecute.
            runScheduleUpdateTask();
          }
        }catch(Exception e){
          e.printStackTrace();
        }finally{
          if( cursor != null )
            cursor.close();
        }
        
        
      }
    } else if( _item.menu_id.startsWith("news") ){
      showInformationFragment();
    }else if( _item.menu_id.startsWith("blog") ){
      if( _item.whereFrom == NewSearchAppLinkHelper.FROM_APP_LINK ){
        showInformationFragment();
      }else if( _item.whereFrom == NewSearchAppLinkHelper.FROM_SEARCH ){
        Pattern pattern = Pattern.compile("^https?://");
        Matcher match = pattern.matcher(_item.key_id);
        if( match.find() ){
          handleURLCheck(_item.key_id);
        }else{
          showInformationFragment();
        }
      }
    }else if( _item.menu_id.startsWith("html_content") ||
        _item.menu_id.startsWith("profile") || 
        _item.menu_id.startsWith("fan_club") ||
        _item.menu_id.startsWith("magazine") ||
        _item.menu_id.startsWith("point_content") ){
      // Web-content menus need an action whose name equals the whole menu id, because the local
      // URL is per menu.
      JSONArray actions = (JSONArray)_configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
      
      if( actions != null ){
        String contents_local_url = null;
        try{
          for( int i = 0 ; i < actions.length() ; i++ ){
            JSONObject jsonAction = actions.getJSONObject(i);
            String actionName = jsonAction.getString(CONFIGURATION_KEY_ACTION_NAME);
            if( actionName.equals(_item.menu_id) ){
              _bundle = JSONConverter.toBundle((JSONObject)jsonAction.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
              contents_local_url = _configurationManager.getString(_bundle, "contents_web_local_url", null);
              break;
            }           
          }
          // No matching action, or one without contents_web_local_url, ends on the not-found path.
          if( contents_local_url == null ) {
            handleURLCheck("");
            return;
          }
          
          // The Bundle keeps contents_web_local_url for the WebFragment, which presumably reads it
          // from its arguments.
          WebFragment fragment = new WebFragment();
          // The "applink" suffix marks the page as opened from an app link
          _bundle.putString(ARGUMENT_KEY_ACTION_NAME, _item.menu_id + "applink");
          fragment.setArguments(_bundle);
          ((BaseActivity)_fragment.getActivity()).setExitOnBack(false);
          ((BaseActivity)_fragment.getActivity()).setContent( fragment,BaseActivity.DEFAULT_COMPONENTS );
        }
        catch( JSONException e){
          e.printStackTrace();
          // A malformed action entry also falls back to the not-found toast instead of opening a
          // half-built page.
          handleURLCheck("");
        }
        
      }else{
        handleURLCheck("");
      }
      
      
    }
    else if( _item.menu_id.startsWith("contact")){
      // For contact results the key itself is the URL, so an invalid key shows the not-found
      // toast.
      handleURLCheck(_item.key_id);
      
    }
    else if( _item.menu_id.startsWith("avex_group_profile")){
      // The group profile action must match the menu id exactly, since solo flag, title and data
      // source differ per action.
      JSONArray actions = (JSONArray)_configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
      if( actions != null ){
        for( int i = 0 ; i < actions.length() ; i++ ){
          try{
            JSONObject jsonAction = actions.getJSONObject(i);
            String actionName = jsonAction.getString(CONFIGURATION_KEY_ACTION_NAME);
            if( _item.menu_id.equals(actionName) ){
              _bundle = JSONConverter.toBundle((JSONObject)jsonAction.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
              _titleText = _configurationManager.getString(_bundle, "contents_title_text", null);
              String is_solo_artist = _configurationManager.getString(_bundle, "avex_group_profile_artist", null);
              if( is_solo_artist != null && is_solo_artist.equals("true") ){
                _isSolo = true;
              }else{
                _isSolo = false;
              }
              _dataSource = (DataSourceManager.AvexGroupProfileDataSourceInfo)DataSourceManager.getInstance((_fragment.getActivity())).getDataSourceInfo(_bundle.getString("data_source"));
              break;
            }           
          }
          catch( JSONException e){
            e.printStackTrace();
          }
        }
        // The data is opened for the feed URL of the data source resolved above; a cache with
        // items (or groups, for a solo artist) is shown at once.
        AvexGroupProfileData agpData = AvexGroupProfileData.getInstance(_fragment.getActivity(), ((DataSourceManager.AvexGroupProfileDataSourceInfo)_dataSource).getFeedUrl());
        
        if(agpData.getItemCount() > 0){
          showGroupProfileDetailFragment(true);
        } else if(_isSolo && agpData.getGroupCount() > 0){
          showGroupProfileDetailFragment(true);
        } else {
          // Downloads and rebuilds the cache; UpdateTask then calls
          // showGroupProfileDetailFragment(false), which allows no second download.
          runUpdateTask("avex_group_profile");
        }
        
      }
    }
    else if( _item.menu_id.startsWith("goods2")){
      // Tested before the "goods" branch because a goods2 menu id also starts with "goods".
      JSONArray actions = (JSONArray)_configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
      if( actions != null ){
        for( int i = 0 ; i < actions.length() ; i++ ){
          try{
            JSONObject jsonAction = actions.getJSONObject(i);
            String actionName = jsonAction.getString(CONFIGURATION_KEY_ACTION_NAME);
            if( actionName.startsWith("goods2") ){
              _bundle = JSONConverter.toBundle((JSONObject)jsonAction.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
              _titleText = _configurationManager.getString(_bundle, "contents_title_text", null);
              _dataSource = DataSourceManager.getInstance((_fragment.getActivity())).getDataSourceInfo(_bundle.getString("data_source"));
              break;
            }           
          }
          catch( JSONException e){
            e.printStackTrace();
          }
        }
        // Only proceeds when some action supplied a Bundle; otherwise nothing is shown.
        if( _bundle != null ){
          AvexGoods2Data _dataManag = AvexGoods2Data.getInstance(_fragment.getActivity());
          Cursor cursor = _dataManag.selectGoods2Item(_item.key_id); 
          try{
            // A null cursor is treated as found, and showGoods2DetailFragment queries again and
            // handles it there; an empty cursor triggers a download.
            if( cursor == null || cursor.getCount() > 0 ){
              showGoods2DetailFragment();
            }else{
              runUpdateTask("goods2");
            }
          }finally{
            if( cursor != null )
              cursor.close();
          }
        }
      }
      
    }
    else if( _item.menu_id.startsWith("goods")){
      JSONArray actions = (JSONArray)_configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
      if( actions != null ){
        for( int i = 0 ; i < actions.length() ; i++ ){
          try{
            JSONObject jsonAction = actions.getJSONObject(i);
            String actionName = jsonAction.getString(CONFIGURATION_KEY_ACTION_NAME);
            // Skips goods2 actions, which would otherwise match the "goods" prefix.
            if( actionName.startsWith("goods") && !actionName.startsWith("goods2") ){
              _bundle = JSONConverter.toBundle((JSONObject)jsonAction.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
              _dataSource = DataSourceManager.getInstance((_fragment.getActivity())).getDataSourceInfo(_bundle.getString("data_source"));
              break;
            }           
          }
          catch( JSONException e){
            e.printStackTrace();
          }
        }
        // Stored in a field because showGoodsDetailFragment, including the call after UpdateTask,
        // reads the detail through it.
        _avexGoodsData = AvexGoodsData.getInstance(_fragment.getActivity());
        Cursor cursor = _avexGoodsData.getGoodsDetail(_item.key_id);
        if( cursor != null && cursor.getCount() != 0 ){
          cursor.close();
          showGoodsDetailFragment();
        }else{
          cursor.close();
          runUpdateTask("goods");
        }
      }
    }else if( _item.menu_id.startsWith("movie") || _item.menu_id.startsWith("youtube_movie")  ){
      // The prefix is remembered so the detail can decide whether to offer sharing.
      if( _item.menu_id.startsWith("movie")){
        _actionName = "movie";        
      } else if( _item.menu_id.startsWith("youtube_movie")){
        _actionName = "youtube_movie";
      }
      
      JSONArray actions = (JSONArray)_configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
      if( actions != null ){
        for( int i = 0 ; i < actions.length() ; i++ ){
          try{
            JSONObject jsonAction = actions.getJSONObject(i);
            String actionName = jsonAction.getString(CONFIGURATION_KEY_ACTION_NAME);
            if( actionName.equals( _item.menu_id)){
              _bundle = JSONConverter.toBundle((JSONObject)jsonAction.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
              _titleText = _configurationManager.getString(_bundle, "contents_title_text", null);
              DataSourceManager mDataManager = DataSourceManager.getInstance((_fragment.getActivity()));
              // The data source comes from the first entry of action_arg's items, not from a
              // top-level data_source key.
              JSONArray items = jsonAction.getJSONObject(CONFIGURATION_KEY_ACTION_ARG).getJSONArray(CONFIGURATION_KEY_ITEMS);
              String dataSourceName = ((JSONObject)items.get(0)).getString("data_source");
              DataSourceManager.DataSourceInfo dataSource = mDataManager.getDataSourceInfo(dataSourceName);
              _dataSource = (DataSourceManager.RssDataSourceInfo)dataSource;
              _rssData = RssData.getInstance(_context, ((DataSourceManager.RssDataSourceInfo)_dataSource).getFeedUrls());
              
              break;
            }           
          }
          catch( JSONException e){
            e.printStackTrace();
          }
        }
        
        String guid = _rssData.createUniqueString(_item.key_id);
        Cursor cursor =_rssData.selectWithGUID(guid);
        if( cursor != null && cursor.getCount() != 0 ){
          cursor.close();
          showMovieDetailFragment();
        }else{
          cursor.close();
          _progressDialog = new ProgressDialog(_fragment.getActivity());
          _progressDialog.setMessage("Loading...");
          _progressDialog.setCancelable(false);
          _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                _cancelled = true;
                dialog.dismiss();
                _rssAdapter.unregisterDataSetObserver(_dataSetObserver);
                
              }
            });
            _progressDialog.show();
            // The adapter is created only so _dataSetObserver receives the change notice from the
            // refresh started below.
            _rssAdapter = new MovieRssAdapter(_fragment.getActivity(), (DataSourceManager.RssDataSourceInfo)_dataSource, _bundle,20, 0);
            _rssAdapter.registerDataSetObserver(_dataSetObserver);
            updateRssSources(Collections.singletonList(_dataSource));
            
        }
      }
      
    } else if( _item.menu_id.startsWith("avex_discography")  ){
      JSONArray actions = (JSONArray)_configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
      if( actions != null ){
        for( int i = 0 ; i < actions.length() ; i++ ){
          try{
            JSONObject jsonAction = actions.getJSONObject(i);
            String actionName = jsonAction.getString(CONFIGURATION_KEY_ACTION_NAME);
            if( actionName.startsWith("avex_discography") ){
              _bundle = JSONConverter.toBundle((JSONObject)jsonAction.getJSONObject(CONFIGURATION_KEY_ACTION_ARG));
              _titleText = _configurationManager.getString(_bundle, "contents_title_text", null);
              _dataSource = (DataSourceManager.AvexMusicDataSourceInfo)DataSourceManager.getInstance((_fragment.getActivity())).getDataSourceInfo(_bundle.getString("data_source"));
              break;
            }           
          }
          catch( JSONException e){
            e.printStackTrace();
          }
        }
        if( _bundle != null ){
          AvexMusicData _dataManag = AvexMusicData.getInstance(_context);
          Cursor cursor = _dataManag.selectDiscographyPackage(_item.key_id);
          try{
            // Same rule as goods2: a null cursor goes to the show method, which queries again, and
            // an empty one starts a download.
            if( cursor == null || cursor.getCount() > 0 ){
              showDiscoGraphyDetailFragment();
            }else{
              runUpdateTask("avex_discography");
            }
          }finally{
            if( cursor != null )
              cursor.close();
          }
        }
      }
      
    }

    }catch( Exception e ){
      // Catches failures from every branch, including casts and JSON errors, and reports the item
      // as not found.
      e.printStackTrace();
      handleURLCheck("");
    }
  }
  
  /**
   * Queries the package again so the result is checked after an UpdateTask as well as on the
   * cached path. Only a non-empty package cursor opens the discography detail.
   */
  private void showDiscoGraphyDetailFragment(){
    AvexMusicData _dataManag = AvexMusicData.getInstance(_context);
    Cursor cursor = _dataManag.selectDiscographyPackage(_item.key_id);
    try{
      if( cursor != null && cursor.getCount() > 0 ){
        String title = _item.title;
        // An empty title is filled from the discography group whose group_cd equals the key. The
        // scan starts at the first row and stops at the first match or the last row, so the title
        // stays empty when no group matches.
        if( title.length() == 0 ){
          
          AvexMusicData dataManager = AvexMusicData.getInstance(_fragment.getActivity().getApplicationContext());
          Cursor groupCursor = dataManager.selectDiscographyGroup();
          groupCursor.moveToFirst();
          while(true){
            if(groupCursor.getString(groupCursor.getColumnIndex("group_cd")).equals(_item.key_id)){
              title = groupCursor.getString(groupCursor.getColumnIndex("group_name"));
              break;
            }
            if (groupCursor.moveToNext() == false) break;
          }
          if (groupCursor != null) {
            groupCursor.close();
          }
        }
        // The custom list keyword found in the title is removed from it. For example, keyword
        // "(Live)" in "Tour (Live)" leaves "Tour ".
        _customLists = ConfigurationManager.parseCustomLists(_fragment.getActivity(), _bundle);
        ConfigurationManager.CustomListStyle custom = searchCustomListRow(title);
        if (custom != null) {
          title = title.replaceAll(Pattern.quote(custom.getKeyword()), "");
        } 
        // The detail fragment receives the key, the cleaned title, the music data and the Bundle,
        // which is also set as its arguments.
        _launchFragment = new AvexDiscographyListDetailFragment(_item.key_id, title, AvexMusicData.getInstance(_context), _bundle);
        _launchFragment.setArguments(_bundle);
        showDetailFragment();
      }else{
        handleURLCheck("");
      }
    }finally{
      if( cursor != null )
        cursor.close();
    }
  } 
  
  /**
   * Finds the profile entry whose code equals the key, shows it in an
   * AvexGroupProfileDetailFragment, or ends on the not-found path. isFirstCall allows one download
   * and retry for a flat list.
   */
  private void showGroupProfileDetailFragment(boolean isFirstCall){
    AvexGroupProfileData agpData = AvexGroupProfileData.getInstance(_fragment.getActivity(), ((DataSourceManager.AvexGroupProfileDataSourceInfo)_dataSource).getFeedUrl());
    
    if(agpData.getItemCount() > 0){
      List<AvexGroupProfileData.AvexGroupProfileItem> searchList = agpData.getGroupList();
      AvexGroupProfileData.AvexGroupProfileItem item = null;
      
      // A non-null code on the first group means the data is grouped: each group that has members
      // is searched in turn, and the first match wins.
      if( searchList.get(0).getCode() != null){
        for (AvexGroupProfileData.AvexGroupProfileItem group : searchList) {
          // A group with content only has no member list.
          if (agpData.getGroupItemCount(group.getCode()) == 0) continue;
          List<AvexGroupProfileData.AvexGroupProfileItem> list = agpData.getItemList(group.getCode());
          item = getGroupListItem(list);
          if(item != null){
            break;
          }
        }
      } else {
        // Without group codes, the top-level list itself is searched for the key.
        item = getGroupListItem(searchList);
        if(item == null){
          // On the first call a missing key triggers one download; UpdateTask then calls back with
          // false.
          if(isFirstCall){
            runUpdateTask("avex_group_profile");
            return;
          }
          // After that retry the first entry is shown instead; for example, a key still absent
          // after the download opens the profile at index 0.
          item = searchList.get(0); 
        }
      }
      
      if(item != null){
        _launchFragment = new AvexGroupProfileDetailFragment();
        // The header title is re-read from the Bundle because this method may run long after the
        // branch that set it.
        _titleText = _configurationManager.getString(_bundle, "contents_title_text", null);
        _bundle.putString("_name", item.getName());
        _bundle.putString("_content", item.getContent());
        _launchFragment.setArguments(_bundle);
        showDetailFragment();
        return;
      }
    } else if(_isSolo) {
      // A solo artist with no items opens the first group's name and content, provided that group
      // has a code.
      if(agpData.getGroupCount() > 0){
        List<AvexGroupProfileData.AvexGroupProfileItem> searchList = agpData.getGroupList();
        
        if(searchList.get(0).getCode() != null){
          _launchFragment = new AvexGroupProfileDetailFragment();
          _titleText = _configurationManager.getString(_bundle, "contents_title_text", null);
          _bundle.putString("_name", searchList.get(0).getName());
          _bundle.putString("_content", searchList.get(0).getContent());
          _launchFragment.setArguments(_bundle);
          showDetailFragment();
          return;
        }
      }
    }

    // Reached when the grouped search finds nothing or the solo case has no usable group.
    handleURLCheck("");
  }
  
  /**
   * Linear search returning the first entry whose non-null code equals the item's key, or null
   * when none matches or the list is empty.
   */
  private AvexGroupProfileData.AvexGroupProfileItem getGroupListItem(List<AvexGroupProfileData.AvexGroupProfileItem> list){
    AvexGroupProfileData.AvexGroupProfileItem item = null;
    
    for (int i = 0; i < list.size(); i++) {
      item = list.get(i);
      
      String code = item.getCode();
      if(code != null){
        if( code.equals(_item.key_id) ){
          return item;
        }
      }
    }
    item = null;
    return item;
  }
  
  /**
   * Resolves all feeds of the news or blog action and builds the guid for the key. It opens the
   * detail at once when the row exists, and otherwise refreshes every data source and waits for
   * their change notices.
   */
  private void showInformationFragment(){
    List<DataSourceManager.DataSourceInfo> dataSources =
        new ArrayList<DataSourceManager.DataSourceInfo>();
    DataSourceManager mDataManager = null;
    List<String> tmpDataSources =
        new ArrayList<String>();
    List<String> tmpFeedUrls =
        new ArrayList<String>();
    JSONArray actions = (JSONArray)_configurationManager.getJSONArray(CONFIGURATION_KEY_ACTION);
    if( actions != null ){
      for( int i = 0 ; i < actions.length() ; i++ ){
        try{
          JSONObject jsonAction = actions.getJSONObject(i);
          String actionName = jsonAction.getString(CONFIGURATION_KEY_ACTION_NAME);
          // The action must match the whole menu id; only the first match is used.
          if( actionName.equals(_item.menu_id) ){
            _rssItemView = new ArrayList<String>();
            JSONObject jsonActionArg = jsonAction.getJSONObject(CONFIGURATION_KEY_ACTION_ARG);
            _bundle = JSONConverter.toBundle((JSONObject)jsonActionArg);
            JSONArray items = jsonActionArg.getJSONArray(CONFIGURATION_KEY_ITEMS);
            String[] feedUrl = new String[items.length()];
            for (int j = 0; j < items.length(); j++) {
              String dataSourceName = ((JSONObject)items.get(j)).getString("data_source");
              // Each item's data source is cast to the RSS type below, so a non-RSS source here
              // throws into the outer catch.
              mDataManager = DataSourceManager.getInstance( (_fragment.getActivity()) );
              tmpDataSources.add(dataSourceName);
              DataSourceManager.DataSourceInfo dataSource = mDataManager.getDataSourceInfo(dataSourceName);
              dataSources.add(dataSource);
              
              // rss_item_view is collected once per feed URL, so it lines up with the feed URLs.
              String itemView = ((JSONObject)items.get(j)).getString("rss_item_view");
              String[] DataSourceUrls = ((DataSourceManager.RssDataSourceInfo)dataSource).getFeedUrls();
              for( String urls : DataSourceUrls ){
                tmpFeedUrls.add(urls);
                _rssItemView.add(itemView);
              }
            }

            break;
          }           
        }
        catch( JSONException e){
          e.printStackTrace();
        }
      }
      
      
      // No matching action, or sources without feed URLs, ends with the not-found toast and no
      // download.
      if( tmpFeedUrls.size() == 0 ){
        MultipleLanguagesManager _multipleLanguagesManager = MultipleLanguagesManager.getInstance(_context);
        Toast.makeText(_context, _multipleLanguagesManager.getMessageResource("search_item_not_found") , Toast.LENGTH_SHORT).show();
        return;
      }
      _feedUrls = tmpFeedUrls.toArray(new String[tmpFeedUrls.size()]);
      // RssData is opened for all feed URLs of the action together.
      _rssData = RssData.getInstance(_context, _feedUrls);
      
      boolean hasGUID = false;
      for(String feedurl : _feedUrls){
        Long feedId = _rssData.getFeedSourceId(feedurl);
        if( feedId == null )
          continue;
        
        // The guid joins the feed's id and the key. For example, feed id 7 and key "abc" give
        // "7/abc"; feeds without an id are skipped.
        _infomationGuid = String.format("%d/%s", feedId, _item.key_id);
        if( _item.menu_id.startsWith("news") ){
          // Each news guid tried is marked read, even for feeds checked before the one that
          // matches.
          UnreadManager.getInstance( _fragment.getActivity() ).setNewsAlreadyRead(_infomationGuid);
        }
        if( _rssData.isCorrectGUID(_infomationGuid) ) {
          hasGUID = true;
          break;
        }
      }
      
      // Each lookup waits for one change per data source of its own.
      _infoDataSourceCounter = 0;
      // The target is the number of data sources, not of feed URLs, because each refreshed data
      // source yields one change notice.
      _dataSourceCount = dataSources.size();
      // An unknown guid means the item may not be downloaded yet, so every data source is
      // refreshed first.
      if( !hasGUID ){
        _progressDialog = new ProgressDialog(_fragment.getActivity());
        _progressDialog.setMessage("Loading...");
        _progressDialog.setCancelable(false);
        _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            _cancelled = true;
            dialog.dismiss();
            _rssAdapter.unregisterDataSetObserver(_dataSetObserver);
            
          }
        });
        _progressDialog.show();
        // The adapter type follows the menu prefix; it is needed only so _dataSetObserver is
        // notified.
        if( _item.menu_id.startsWith("news") ){
          _rssAdapter = new NewsRssAdapter(_fragment.getActivity(), tmpFeedUrls, _bundle);
        }else if( _item.menu_id.startsWith("blog") ){
          _rssAdapter = new BlogRssAdapter(_fragment.getActivity(), tmpFeedUrls, _bundle);
        }
        _rssAdapter.registerDataSetObserver(_dataSetObserver);
        updateRssSources(dataSources);
        
      }else{
        // The GUID is known, so a row normally exists. If it does not, the sources are updated.
        Cursor cursor =_rssData.selectWithGUID(_infomationGuid);
        // A known guid normally has a row; an empty result falls back to the same refresh as
        // above.
        if( cursor != null && cursor.getCount() != 0 ){
          cursor.close();
          showInfoDetailFragment();
        }else{
          cursor.close();
          _progressDialog = new ProgressDialog(_fragment.getActivity());
          _progressDialog.setMessage("Loading...");
          _progressDialog.setCancelable(false);
          _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              _cancelled = true;
              dialog.dismiss();
              _rssAdapter.unregisterDataSetObserver(_dataSetObserver);
              
            }
          });
          _progressDialog.show();
          if( _item.menu_id.startsWith("news") ){
            _rssAdapter = new NewsRssAdapter(_fragment.getActivity(), tmpFeedUrls, _bundle);
          }else if( _item.menu_id.startsWith("blog") ){
            _rssAdapter = new BlogRssAdapter(_fragment.getActivity(), tmpFeedUrls, _bundle);
          }
          _rssAdapter.registerDataSetObserver(_dataSetObserver);
          updateRssSources(dataSources);
        }
                
      }
      
    }
  }
  
  /**
   * Finds the first feed whose guid for the key is valid and uses that feed's rss_item_view.
   * "link" opens the item's URL, and "description" opens a news or blog detail fragment. Any other
   * view value shows nothing.
   */
  private void showInfoDetailFragment(){
    String view = null;
    boolean hasGUID = false;
    // Index i is shared by _feedUrls and _rssItemView, so the view belongs to the feed that holds
    // the item.
    for (int i = 0; i < _feedUrls.length; i++) {
      Long feedId = _rssData.getFeedSourceId(_feedUrls[i]);
      if( feedId == null )
        continue;
      
      _infomationGuid = String.format("%d/%s", feedId, _item.key_id);
      if( _rssData.isCorrectGUID(_infomationGuid) ) {
        hasGUID = true;
        view = _rssItemView.get(i);
        break;
      }
    }
    
    if( !hasGUID ){
      Toast.makeText(_context, _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
    } else {
      Cursor cursor =_rssData.selectWithGUID(_infomationGuid);
      if( cursor != null && cursor.getCount() != 0 ){
        cursor.moveToFirst();
        String webUrl = cursor.getString(cursor.getColumnIndex(RssData.Field.link.name()));
        String title = cursor.getString(cursor.getColumnIndex(RssData.Field.title.name()));
        Fragment detailFragment = null;
        
        if( "link".equals(view) ) {
          if( webUrl != null && webUrl.length() > 0 ) {
            ConfigurationManager config = ConfigurationManager.getInstance(_fragment.getActivity());
            // The read-point flag comes from the configuration for this menu id; the page view is
            // then tracked under the item's link.
            Util.handleUrlOpen(_fragment.getActivity(), webUrl, title, Boolean.valueOf(config.isNewsReadPoint(_item.menu_id)));
            Tracker.getSession().trackPageView(webUrl,"RSS_Android");
          } else {
            Toast.makeText(_context, _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
          }
        }else if( "description".equals(view) ) {
          // The row's link, title, description and publish date go into the Bundle for the detail
          // fragment.
          _bundle.putString("_url", webUrl);
          _bundle.putString("_title", title);
          _bundle.putString("_description", cursor.getString(cursor.getColumnIndex(RssData.Field.description.name())));
          _bundle.putLong("_pubDate", cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name())));
          if( _item.menu_id.startsWith("news") ){
            _bundle.putString("_image_url", cursor.getString(cursor.getColumnIndex(RssData.Field.thumbnail_url.name())));
            detailFragment = new NewsDetailFragment();
          }else if( _item.menu_id.startsWith("blog") ){
            _bundle.putString("_image_url", cursor.getString(cursor.getColumnIndex(RssData.Field.thumbnail_url.name())));
            detailFragment = new BlogDetailFragment();
          }
          detailFragment.setArguments(_bundle);
          
          ((BaseActivity)_fragment.getActivity()).setExitOnBack(false);
          ((BaseActivity)_fragment.getActivity()).setContent( detailFragment,BaseActivity.DEFAULT_COMPONENTS,3);
          
        }
        // The cursor is closed on every path that found a row, including an unknown view value.
        cursor.close();
      }else{
        cursor.close();
        Toast.makeText(_context, _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
      }

    }
  }
  
  /**
   * Opens the URL in WebActivity when URLUtil accepts it; otherwise shows the not-found toast.
   * Callers pass "" to force the toast.
   */
  private void handleURLCheck(String url){
    if( URLUtil.isValidUrl(url)){
      WebActivity.openWithUrl(_fragment.getActivity(), url, _item.menu_id);
      // The page view is tracked under the item's key, not under the opened URL.
      Tracker.getSession().trackPageView(_item.key_id, "handleURLCheck");
    }else{
      Toast.makeText(_context, _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
    }
  }
  
  /**
   * Receives the change notices from _rssAdapter during an RSS refresh and opens the detail that
   * matches the menu prefix.
   */
  private final DataSetObserver _dataSetObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      // For schedule and movie, the first notice closes the dialog and stops listening, so later
      // notices are ignored and onPostExecute finds the dialog closed.
      if( _progressDialog != null && _progressDialog.isShowing() && !_item.menu_id.startsWith("news") && !_item.menu_id.startsWith("blog")) {
        _rssAdapter.unregisterDataSetObserver(_dataSetObserver);
        _progressDialog.dismiss();
      }
      
      // A dialog cancelled in code sets _cancelled, and then no screen is opened here.
      if(!_cancelled){
        if( _item.menu_id.startsWith("avex_schedule") ){
          showScheduleDetailFragment();
        }else if( _item.menu_id.startsWith("news") || _item.menu_id.startsWith("blog")){
          // Wait until every data source of the information page has been updated
          _infoDataSourceCounter++;
          // Opens the detail only when the count reaches the number of data sources updated. With
          // 2 sources, the first onChanged only counts and the second opens the screen.
          if( _infoDataSourceCounter == _dataSourceCount ){
            // Only the last expected notice closes the dialog, so onPostExecute does nothing for
            // that refresh.
            _rssAdapter.unregisterDataSetObserver(_dataSetObserver);
            _progressDialog.dismiss();
            showInfoDetailFragment();
          }
        }else if( _item.menu_id.startsWith("movie") || _item.menu_id.startsWith("youtube_movie")){
          showMovieDetailFragment();
        }
        
      }
    }
  };
  
  /**
   * Builds a plain RssAdapter for the schedule feeds with the single parameter "schedule",
   * registers the observer and starts the refresh.
   */
  private void runScheduleUpdateTask(){
    String[] param = new String[1];
    param[0] = "schedule";
    
    _rssAdapter = new RssAdapter(_fragment.getActivity().getBaseContext(), 0, ((DataSourceManager.RssDataSourceInfo)_dataSource).getFeedUrls(), param, CustomRssAdapter._dateFormat);
    _rssAdapter.registerDataSetObserver(_dataSetObserver);
    // The data source named in the Bundle is marked as a schedule before the update, the same as
    // _dataSource was in handleOpenDetailFragment.
    DataSourceManager.DataSourceInfo dataSourceInfo = DataSourceManager.getInstance((BaseActivity)_fragment.getActivity()).getDataSourceInfo(_bundle.getString("data_source"));
    dataSourceInfo.setDataSourceType(param[0]);
    // Only RSS data sources are refreshed here; for any other type no update starts and the dialog
    // stays open.
    if(_dataSource instanceof DataSourceManager.RssDataSourceInfo){
      updateRssSources(Collections.singletonList(_dataSource));
    }
  }

  /**
   * Updates the sources off the main thread; their change notices open the detail through
   * _dataSetObserver. A failed download sends none, so a dialog still open at the end is closed
   * here and the detail looked up once more, which shows the not-found toast if it is missing.
   */
  private void updateRssSources(final List<DataSourceManager.DataSourceInfo> sources){
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... vals) {
        // Sources are updated one after another on the background thread; their adapters' change
        // notices reach _dataSetObserver.
        for( DataSourceManager.DataSourceInfo source : sources ){
          DataSourceManager.getInstance(_context).update(_context, source);
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // A dialog already closed means the observer has handled this refresh.
        if( _progressDialog.isShowing() ){
          _rssAdapter.unregisterDataSetObserver(_dataSetObserver);
          _progressDialog.dismiss();
          if( _item.menu_id.startsWith("avex_schedule") ){
            showScheduleDetailFragment();
          }else if( _item.menu_id.startsWith("news") || _item.menu_id.startsWith("blog") ){
            showInfoDetailFragment();
          }else{
            // The remaining RSS callers are the movie branches.
            showMovieDetailFragment();
          }
        }
      }
    }.execute();
  }

  
  /**
   * Reads the schedule row for the key and opens an AvexScheduleDetailFragment. A missing row or
   * empty description leads to the not-found path.
   */
  private void showScheduleDetailFragment(){
    String guid = _rssData.createUniqueString(_item.key_id);
    Cursor cursor =_rssData.selectWithGUID(guid);
    if( cursor != null && cursor.getCount() > 0 ){
      try {
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(RssData.Field._id.name()));
        String category = null;
        Cursor categorys = _rssData.selectCategoryForItem(id); 
        
        // Use the first category other than "ALL"
        try { 
          // Takes the first category other than "ALL". For example, categories ["ALL", "LIVE"]
          // give "LIVE", while ["ALL"] or no rows leave null.
          for (int i = 0; i < categorys.getCount(); i++) {
            categorys.moveToPosition(i);
            category = categorys.getString(categorys.getColumnIndex(RssData.CategoryField.name.name()));
            if (!category.equals("ALL")) {
              break;
            }
            category = null;
          }
        } finally {
          categorys.close();
        }

        String description = cursor.getString(cursor.getColumnIndex(RssData.Field.description.name()));
        // A row without a description is treated as not found.
        if( description != null && description.length() > 0 ){
          
          
          String title = cursor.getString(cursor.getColumnIndex(RssData.Field.title.name()));
          
          // Custom lists are parsed from the Bundle before searchCustomListRow, which reads
          // _customLists.
          _customLists = ConfigurationManager.parseCustomLists(_fragment.getActivity(), _bundle);
          ConfigurationManager.CustomListStyle custom = searchCustomListRow(title);
          if (custom != null) {
            title = title.replaceAll(Pattern.quote(custom.getKeyword()), "");
          }
          
          
          String url = cursor.getString(cursor.getColumnIndex(RssData.Field.link.name()));
          String description_plain = cursor.getString(cursor.getColumnIndex(RssData.Field.description_plane.name()));
          long pudDate = cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));
          AvexScheduleConfiguration scheduleConfig = AvexScheduleConfiguration.getInstance(_context, _bundle);
          
          AvexScheduleDetailFragment fragment = new AvexScheduleDetailFragment();
          _bundle.putString("_url", url);
          _bundle.putString("_title", title);
          _bundle.putString("_description", description);
          _bundle.putString("_description_plain", description_plain);
          _bundle.putLong("_pubDate", pudDate);
          // The raw category is mapped to its display form by the schedule configuration built
          // from the same Bundle.
          _bundle.putString("_category", scheduleConfig.getDispCategory(category));
          
          fragment.setArguments(_bundle);
          
          if(_header != null && _header instanceof HeaderFragment ){
            _header.setTitleText(_titleText);
          }
          
          ((BaseActivity)_fragment.getActivity()).setExitOnBack(false);
          ((BaseActivity)_fragment.getActivity()).setContent( fragment,BaseActivity.DEFAULT_COMPONENTS,3);
          
        }else{
          handleURLCheck("");
        }
      }finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }else{
      handleURLCheck("");
    }
    
  }
  
  /**
   * Reads the movie row for the key and opens a YoutubeDetailLinkFragment; the title comes from
   * the search item, not from the row.
   */
  private void showMovieDetailFragment(){
    
    String guid = _rssData.createUniqueString(_item.key_id);
    Cursor cursor =_rssData.selectWithGUID(guid);
    if( cursor == null || cursor.getCount() == 0 ){
      cursor.close();
      Toast.makeText(_context, _multipleLanguagesManager.getMessageResource("search_item_not_found") , Toast.LENGTH_SHORT).show();
    } else {
      cursor.moveToFirst();
      
      String url = cursor.getString(cursor.getColumnIndex(RssData.Field.link.name()));
      String description = cursor.getString(cursor.getColumnIndex(RssData.Field.description.name()));
      long pudDate = cursor.getLong(cursor.getColumnIndex(RssData.Field.pubDate.name()));
      byte[] thumbnail = cursor.getBlob(cursor.getColumnIndex(RssData.Field.thumbnail.name()));
      String imageUrl = cursor.getString(cursor.getColumnIndex(RssData.Field.thumbnail_url.name()));
      // An empty thumbnail_url falls back to the row's image_url.
      if(TextUtils.isEmpty(imageUrl)){
        imageUrl = cursor.getString(cursor.getColumnIndex(RssData.Field.image_url.name()));
      }
      
      cursor.close();
      YoutubeDetailLinkFragment detailFragment = new YoutubeDetailLinkFragment();
      _bundle.putString("_url", url);
      _bundle.putString("_title", _item.title);
      _bundle.putString("_description", description);
      _bundle.putLong("_pubDate", pudDate);
      // A stored thumbnail blob is passed in place of any image URL; the URL is sent only when no
      // blob exists.
      if(thumbnail != null){
        _bundle.putByteArray("_thumbnail", thumbnail);
      }else if(imageUrl != null){
        _bundle.putString("_imageUrl", imageUrl);
      }
      if(_actionName != null && "youtube_movie".equals(_actionName)){
        _bundle.putBoolean("is_share", true);
      } else {
        _bundle.putBoolean("is_share", false);
      }
      detailFragment.setArguments(_bundle);
      ((BaseActivity)_fragment.getActivity()).setExitOnBack(false);
      ((BaseActivity)_fragment.getActivity()).setContent( detailFragment,BaseActivity.DEFAULT_COMPONENTS);
      
    }
    
  }
  
  /**
   * Relies on _avexGoodsData being set by the goods branch. The fragment is built from the Bundle
   * and the product's _id, read from the first row.
   */
  private void showGoodsDetailFragment(){
    
    Cursor cursor = _avexGoodsData.getGoodsDetail(_item.key_id);
    if(cursor == null || cursor.getCount() == 0){
      cursor.close();
      Toast.makeText(_context, _multipleLanguagesManager.getMessageResource("search_item_not_found") , Toast.LENGTH_SHORT).show();
      
    } else {
      cursor.moveToFirst();
      
      int _column = cursor.getColumnIndex(GoodsData.ProductField._id.getName());
      GoodsDetailFragment detailFragment = GoodsDetailFragment.newInstance(_bundle, cursor.getLong(_column), null, null);
      
      cursor.close();
      
      ((BaseActivity)_fragment.getActivity()).setExitOnBack(false);
      ((BaseActivity)_fragment.getActivity()).setContent( detailFragment, BaseActivity.DEFAULT_COMPONENTS );
    }
    
  }
  
  /**
   * Checks that the goods2 item exists, then scans the main list for the group whose group_cd
   * equals the key. It opens a Goods2DetailFragment with that group's share link.
   */
  private void showGoods2DetailFragment(){
    
    AvexGoods2Data _dataManag = AvexGoods2Data.getInstance(_fragment.getActivity());
    Cursor cursor = _dataManag.selectGoods2Item(_item.key_id); 
    try{
      if( cursor == null || cursor.getCount() <= 0 ){
        handleURLCheck(""); 
      }else{
        String title = _item.title;
        Cursor MainCursor = _dataManag.select(0 , 0);
        MainCursor.moveToFirst();
        while(true){
          if(MainCursor.getString(MainCursor.getColumnIndex("group_cd")).equals(_item.key_id)){
            // The item's own title wins; the group name is used only when the title is empty.
            if( title.length() == 0 ){
            title = MainCursor.getString(MainCursor.getColumnIndex("group_name"));
            }
            
            _customLists = ConfigurationManager.parseCustomLists(_fragment.getActivity(), _bundle);
            ConfigurationManager.CustomListStyle custom = searchCustomListRow(title);
            if (custom != null) {
              title = title.replaceAll(Pattern.quote(custom.getKeyword()), "");
            } 
            
            // The key and the group's link are passed as the share name and share link.
            _bundle.putString("_share_name", _item.key_id);
            _bundle.putString("_share_link", MainCursor.getString(MainCursor.getColumnIndex("link")));
            _launchFragment = new Goods2DetailFragment( _item.key_id, title, _dataSource, _bundle);
            _launchFragment.setArguments(_bundle);
            showDetailFragment();
            break;
          }
          // Stops at the first matching group or after the last row.
          if (MainCursor.moveToNext() == false) break;
        }
        if (MainCursor != null) {
          MainCursor.close();
        }
      }
      
    }finally{
      if( cursor != null )
        cursor.close();
    }
    
  }
  
  /**
   * Does nothing without a Bundle. The header title is set only when a fragment is ready and the
   * header is a HeaderFragment, and then _launchFragment is shown.
   */
  private void showDetailFragment(){
    if( _bundle != null ){
      if( _launchFragment != null ){
        if(_header != null && _header instanceof HeaderFragment ){
          _header.setTitleText(_titleText);
        }
      }
      
      ((BaseActivity)_fragment.getActivity()).setExitOnBack(false);
      ((BaseActivity)_fragment.getActivity()).setContent(_launchFragment, BaseActivity.DEFAULT_COMPONENTS,3);
    }
  }
  

  /**
   * Only one UpdateTask is tracked; starting another cancels the previous one.
   */
  private UpdateTask mUpdateTask;
  
  /**
   * cancel(false) lets a running download finish, but AsyncTask then skips onPostExecute for it,
   * so only the newest task opens a screen.
   */
  private void runUpdateTask(String type){
    if( mUpdateTask != null ){
      mUpdateTask.cancel(false);
      mUpdateTask = null;
    }
    
    mUpdateTask = new UpdateTask(type);
    mUpdateTask.execute(new Void[]{ null });    
  }
  
  /**
   * Shows its own dialog, downloads _dataSource in the background, then calls the show method
   * named by mType on the main thread.
   */
  private class UpdateTask extends AsyncTask<Void, Void, DataSourceManager.UpdateResult> {

    private ProgressDialog mProgressDialog = null;
    private String mType = "";
    
    public UpdateTask(String type){
      mType = type;
    }

    @Override
    protected void onPreExecute() {
      mProgressDialog = new ProgressDialog(_fragment.getActivity());
      mProgressDialog.setMessage("Loading...");
      mProgressDialog.setCancelable(false);
      mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Cancelling the task before its background work starts makes doInBackground return at
          // once.
          cancel(false);
          dialog.dismiss();
        }
      });
      mProgressDialog.show();
    }
    
    @Override
    protected DataSourceManager.UpdateResult doInBackground(Void... vals) {
      if (isCancelled()) {
        return null;
      }
      
      DataSourceManager.UpdateResult result = null;
      // Group profile data is refreshed by downloading its XML and rebuilding the cache; no
      // UpdateResult is produced.
      if( _dataSource != null && _dataSource instanceof DataSourceManager.AvexGroupProfileDataSourceInfo){
        AvexGroupProfileData data = AvexGroupProfileData.getInstance(_fragment.getActivity(),
            ((DataSourceManager.AvexGroupProfileDataSourceInfo)_dataSource).getFeedUrl());
        data.downloadXmlAndRebuildCache();
        return null;
      }else {
        // Any other source goes through DataSourceManager.update; onPostExecute does not read the
        // result.
        result = DataSourceManager.getInstance((_fragment.getActivity()))
            .update(_fragment.getActivity(), _dataSource);
      }
      return result;
    }
    
    @Override
    protected void onPostExecute(DataSourceManager.UpdateResult result) {
      if (mProgressDialog != null && mProgressDialog.isShowing()) {
        mProgressDialog.dismiss();
      }
      // No screen is opened for a cancelled task or a detached fragment.
      if(!isCancelled() && !_fragment.isDetached() ){
        if(mType.equals("avex_group_profile")){
          // false means the group profile lookup does not download again.
          showGroupProfileDetailFragment(false);
        } else if(mType.equals("goods")){
          showGoodsDetailFragment();
        } else if(mType.equals("goods2")){
          showGoods2DetailFragment();
        } else if(mType.equals("avex_discography")){
          showDiscoGraphyDetailFragment();
        }
      }
    }
  }
  
  /**
   * Returns the cached style for the title, or the first style in _customLists whose keyword
   * occurs in it. _customLists must be parsed first, and titles with no match are searched again
   * on every call.
   */
  private ConfigurationManager.CustomListStyle searchCustomListRow(String title) {
    if (title == null) return null;
    if (_customListRows.containsKey(title)) {
      return _customListRows.get(title);
    } else {
      for (int i = 0; i < _customLists.length; i++) {
        if (title.contains(_customLists[i].getKeyword())) {
          _customListRows.put(title, _customLists[i]);
          return _customLists[i];
        }
      }
    }
    return null;
  }
}
