/*
 * Shows one discography group as a list with a header holding the group title, an optional label
 * row and an HTML description, then product rows from an adapter and a footer description.
 * onCreateView builds these views and reads the group's package cursor. It keeps the first row's
 * name and link for sharing and starts one background download per product code that yields a URL.
 * Clicking a row copies the group, product, link and label into the shared arguments bundle and
 * opens a package detail fragment. onResume enables sharing only for a valid link, and shareClick
 * sets a flag so onPause leaves the frame padding alone while sharing. Descriptions render in web
 * views from a raw HTML template whose color placeholders come from configuration, and a back
 * notify from a web view pops back like a right swipe.
 */
package com.ixvabex.android.reagepro.music.contents.discography.avex;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager.CustomListStyle;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.Share;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicData;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicListDownloadTask;
import com.ixvabex.android.reagepro.music.data.music.AvexMusicProductGroupDetailAdapter;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.garvebex.SPA000414.R;

/**
 * Acts as the share handler and the submenu handler, and registers itself with ListMenuFragment
 * for both in onCreateView and again for sharing in onResume.
 */
public class AvexDiscographyListDetailFragment extends CustomizableFragment implements ContainShare,ContainSubmenu {
	
	/**
	 * The content frame of the inflated base layout; onCreateView and onResume pad it, and onPause
	 * clears the padding unless sharing is in progress.
	 */
	private FrameLayout _parentFrame = null;
	private AvexMusicData _avexMusicData; 
	private String _groupCD;
	private String _groupName;
	/**
	 * The link column of the first package row; onResume and shareClick check it, and row clicks
	 * copy it into the arguments.
	 */
	private String _url = null;
	private String _title = null;
	/**
	 * The same bundle object is filled on every row click and handed to the next fragment, so keys
	 * from an earlier click stay until they are overwritten.
	 */
	private Bundle _arguments;
	/**
	 * Set by shareClick and cleared in onResume.
	 */
	private boolean _isShareON = false;

	/**
	 * Filled in onCreateView, one task per product code, and cancelled in onDestroy.
	 */
	private List<AdditionalDataDonwloadTask> mDownloadTasks = new ArrayList<AdditionalDataDonwloadTask>();
	
    /**
     * Created the first time setUpWebView runs, then reused by both description web views.
     */
    private Handler                       mNotifyHandler = null;
    private BackNotify                             mNotify = new BackNotify();
    
    /**
     * Maps a full group title to the style that matched it; only hits are stored, so a title with
     * no match is scanned again on each lookup.
     */
    private Map<String,CustomListStyle>   mCustomListRows = new HashMap<String,CustomListStyle>();
    /**
     * Set in onCreateView before searchCustomListRow reads it.
     */
    private CustomListStyle[]                mCustomLists;

	
	/**
	 * Used when the system re-creates the fragment; onCreate then restores the group from saved
	 * state.
	 */
	public AvexDiscographyListDetailFragment() {
	}

	public AvexDiscographyListDetailFragment(String groupCD,String groupName,AvexMusicData avexMusicData,Bundle arguments) {
		_groupCD = groupCD;
		_groupName = groupName;
		_avexMusicData = avexMusicData;
		_arguments = arguments;
	}

	/**
	 * A fragment that the system re-creates with the no-argument constructor gets its group back
	 * from the state saved below. Every caller passes the shared data and its arguments bundle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			_groupCD = savedInstanceState.getString("_list_group_cd");
			_groupName = savedInstanceState.getString("_list_group_name");
			_avexMusicData = AvexMusicData.getInstance(getActivity());
			_arguments = getArguments();
		}
	}

	/**
	 * Only the group code and name are saved; the data object and bundle are fetched again in
	 * onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("_list_group_cd", _groupCD);
		outState.putString("_list_group_name", _groupName);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ConfigurationManager conf = ConfigurationManager.getInstance(getActivity());
		// レイアウト設定
		LinearLayout baseView =  (LinearLayout) inflater.inflate(R.layout.base_activity,container,false);		

		_parentFrame = (FrameLayout)baseView.findViewById(R.id.content);
		if(_parentFrame != null) {
			// onResume later sets the bottom padding to 0, so this bottom value lasts only until
			// the first resume.
			_parentFrame.setPadding((int)getResources().getDimension(R.dimen.content_fragment_left), 0,(int)getResources().getDimension(R.dimen.content_fragment_right),(int)getResources().getDimension(R.dimen.content_fragment_bottom));
		}

		ListView detailListView = new ListView(getActivity());
		detailListView.setSelector(R.drawable.list_item_selector);
		detailListView.setDrawSelectorOnTop(true);
		
		View headerView = inflater.inflate(R.layout.contents_discography_uir_product_group_detail_list,null,false);
		View footerView = inflater.inflate(R.layout.contents_discography_uir_product_group_detail_list_footer,null,false);

		TextView tv = (TextView)headerView.findViewById(R.id.music_album_group_title);
		tv.setText(_groupName);
		tv.setBackgroundColor(conf.getColor("default_title_subkey_color",Color.WHITE));
		tv.setTextColor(conf.getColor("default_contents_subtitle_text_color", Color.WHITE));
	
		// Index 0 fills the header description and index 1 the footer, so the array needs at least
		// two entries.
		String[] descText = _avexMusicData.selectDiscographyGroupComment(_groupCD);
		
		LinearLayout labelContainer = (LinearLayout)headerView.findViewById(R.id.label_container);
		int background_color = conf.getColor("default_contents_text_background_color",Color.WHITE);
		labelContainer.setBackgroundColor(background_color);

		mCustomLists = ConfigurationManager.parseCustomLists(getActivity(),getArguments());
		
		TextView customListLabel = (TextView)headerView.findViewById(R.id.custom_list_label);
		customListLabel.setTextColor(conf.getColor("default_contents_main_text_color",Color.BLACK));

		final ImageView customListImage = (ImageView)headerView.findViewById(R.id.custom_list_image);
		
		String fullGroupName = getArguments().getString("_full_group_name");
		// The full group name from the arguments picks the label style; null hides the label row.
		final CustomListStyle style = searchCustomListRow(fullGroupName);
		if(style == null) {
			labelContainer.setVisibility(View.GONE);
		}else {
			labelContainer.setVisibility(View.VISIBLE);
			customListLabel.setText(style.getLabel());
			// Casts to BitmapDrawable, so the configured image must load as a bitmap; the row
			// click later reads the same bitmap back from this view.
			customListImage.setImageBitmap(((BitmapDrawable)ConfigurationManager.getInstance(getActivity()).loadDrawable(style.getImage())).getBitmap());
		}
		
		CustomWebView desc1 = (CustomWebView)headerView.findViewById(R.id.music_album_group_desc1);
		// With no header text the web view is hidden, and the title's bottom margin shrinks by one
		// divider height. For example, 10 px less a 2 px divider gives 8 px.
		if(descText[0] != null && !"".equals(descText[0])) {
			desc1.setVisibility(View.VISIBLE);
			setUpWebView(desc1,descText[0]);
		} else {
			desc1.setVisibility(View.GONE);
			ViewGroup.LayoutParams lp = tv.getLayoutParams();
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp;
			mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin,mlp.bottomMargin-(int)getResources().getDimension(R.dimen.default_list_divider_height));
			tv.setLayoutParams(mlp);
		}
		
		CustomWebView desc2 = (CustomWebView)footerView.findViewById(R.id.music_album_group_desc2);
		if(descText[1] != null && !"".equals(descText[1])) {
			desc2.setVisibility(View.VISIBLE);
			setUpWebView(desc2,descText[1]);
		} else {
			desc2.setVisibility(View.GONE);
		}
		
		final AvexMusicProductGroupDetailAdapter detailAdapter = new AvexMusicProductGroupDetailAdapter(this,R.layout.contents_discography_uir_product_group_detail_item_main, _avexMusicData,_groupCD);
		
		// Header and footer are added before setAdapter, which older ListView versions require.
		detailListView.addHeaderView(headerView);
		detailListView.addFooterView(footerView);

		detailListView.setDivider(new ColorDrawable(conf.getColor("default_contents_base_background_color",Color.WHITE)));
		detailListView.setDividerHeight((int)getResources().getDimension(R.dimen.default_list_divider_height));

		
		detailListView.setAdapter(detailAdapter);

		((BaseActivity)getActivity()).disableShareMenu(false);
		ListMenuFragment.setSubMenuContent(null, this);
		ListMenuFragment.setShareMenuContent(this, false);
		
		// The data_source argument must name a source whose info is an AvexMusicDataSourceInfo, or
		// the cast fails.
		DataSourceManager.AvexMusicDataSourceInfo dsi = (DataSourceManager.AvexMusicDataSourceInfo)DataSourceManager.getInstance(getActivity()).getDataSourceInfo(_arguments.getString("data_source"));
		
		Cursor c = _avexMusicData.selectDiscographyPackage(_groupCD);		
		
		// The title and link come from the first row only; the loop then visits every row,
		// including the first, to queue downloads.
		if(c != null && c.getCount() > 0) {
			c.moveToFirst();
			_title = c.getString(c.getColumnIndex("group_name"));
			_url = c.getString(c.getColumnIndex("link"));
			do{
				String prdCD = c.getString(c.getColumnIndex("prd_cd"));
				String productJsonUrl = Util.createMusicURL(dsi.getFeedUrl(), prdCD);
		        // Rows whose URL cannot be built are skipped and get no task.
		        if( productJsonUrl != null ) {
		        	// false means no progress dialog is shown for these downloads.
		        	AdditionalDataDonwloadTask downloadTask = new AdditionalDataDonwloadTask(false);
		        	downloadTask.execute(prdCD,productJsonUrl);
		        	mDownloadTasks.add(downloadTask);
		        }
			}while(c.moveToNext());		
		}

		if(c != null) {
			c.close();
		}

		detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// List position 0 is the header, so the adapter index is one less. For
					// example, position 3 reads adapter item 2. Any exception in this handler is
					// swallowed, so a failed click does nothing.
					Cursor c = (Cursor)detailAdapter.getItem(position-1);
					String prdCD = c.getString(c.getColumnIndex("prd_cd"));
					String prdName = c.getString(c.getColumnIndex("prd_name"));
					
					_arguments.putString("_group_cd",_groupCD);
					_arguments.putString("_prd_cd", prdCD);
					_arguments.putString("_prd_name", prdName);
					
					_arguments.putString("_url",_url);
					_arguments.putString("_title",_title);
					
					// With no style, the label keys are set to null so values from an earlier
					// group do not carry over through the shared bundle.
					if(style == null) {
						_arguments.putString("_label_name",null);
						_arguments.putParcelable("_label_image", null);
					}else {
						_arguments.putString("_label_name",style.getLabel());
						Bitmap b = ((BitmapDrawable)customListImage.getDrawable()).getBitmap();
						_arguments.putParcelable("_label_image",b);
					}
					
		            AvexDiscographyListPackageDetailFragment df = new AvexDiscographyListPackageDetailFragment(_avexMusicData);
		            df.setArguments(_arguments);
		            ((BaseActivity)getActivity()).setContent(df,BaseActivity.DEFAULT_COMPONENTS);
				} catch (Exception e) {};
            }
        });
										
		detailListView.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()) {
			public void onSwipeLeft(){
			}
			
			public void onSwipeRight() {
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}
		});

       return detailListView;				
	}
	
	@Override
	public void onResume(){
		super.onResume();

		// onCreateView has run by now, so _url holds the package link, or null if the cursor was
		// empty.
		if( _url != null && _url.length() != 0 && URLUtil.isValidUrl(_url) ) {
			((BaseActivity)getActivity()).disableShareMenu(false);
		} else {
			((BaseActivity)getActivity()).disableShareMenu(true);
		}
		ListMenuFragment.setShareMenuContent(this, false);

		// Clearing the flag here lets the next onPause drop the padding again once the share
		// activity has returned.
		_isShareON = false;
		if(_parentFrame != null) {
			_parentFrame.setPadding((int)getResources().getDimension(R.dimen.content_fragment_left), 0,(int)getResources().getDimension(R.dimen.content_fragment_right), 0);
		}		
	}
	
	@Override
	public void onPause(){
		super.onPause();
		if(_parentFrame != null && _isShareON==false ) {
			_parentFrame.setPadding(0, 0, 0, 0);
		}
		// Sample playback always stops on pause, whether or not sharing is in progress.
		AvexMusicProductGroupDetailAdapter.StopSamplePlay();
	}


	@Override
	public void shareClick(ListMenuFragment.ShareType type) {
	    // Both a title and a link are needed, so a group whose cursor was empty never shares.
	    if( type.equals(ListMenuFragment.ShareType.Social_Share) && (_title != null && _url != null) ) {
	        _isShareON = true;
	        startActivity(Share.socialShare(_title, _url));
	    }

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(false) does not interrupt a running doInBackground. Each task checks isCancelled
		// only before it starts its download.
		for(AdditionalDataDonwloadTask task : mDownloadTasks) {
			task.cancel(false);
		}
		mDownloadTasks.clear();
	}


	/**
	 * Fills the template's placeholders with colors formatted as #RRGGBB, dropping alpha. For
	 * example, Color.WHITE becomes "#FFFFFF". The color argument fills ${color} and is the
	 * fallback for the main and sub text colors, while both background colors fall back to gray.
	 */
	private String _createHtmlSource(String description,int color) {
		String s = _getHtmlTemplate();
		
		String colorString = String.format("#%02X%02X%02X", Color.red(color), Color.green(color),Color.blue(color));
		
		ConfigurationManager conf = ConfigurationManager.getInstance(getActivity());
		int mainColor = conf.getColor("default_contents_main_text_color", color);
		String colorMVString = String.format("#%02X%02X%02X", Color.red(mainColor), Color.green(mainColor),Color.blue(mainColor));

		color = conf.getColor("default_contents_sub_text_color", color);
		String colorSVString = String.format("#%02X%02X%02X", Color.red(color), Color.green(color),Color.blue(color));

		color = conf.getColor("default_contents_text_background_color", Color.GRAY);
		String colorBGString = String.format("#%02X%02X%02X", Color.red(color), Color.green(color),Color.blue(color));

		color = conf.getColor("default_contents_base_background_color", Color.GRAY);
		String colorBaseBGString = String.format("#%02X%02X%02X", Color.red(color), Color.green(color),Color.blue(color));


		// The description is inserted before the color placeholders are replaced.
		s = s.replace("${description}", description);
		s = s.replace("${color}", colorString);
		s = s.replace("${mainColor}", colorMVString);
		s = s.replace("${subColor}", colorSVString);
		s = s.replace("${bgColor}", colorBGString);
		s = s.replace("${baseBgColor}", colorBaseBGString);
		
	 	return s; 
	}
	
	/**
	 * Reads the raw resource by name as UTF-8 text, adding a newline after each line. An
	 * IOException yields an empty template, and the stream is closed in every case.
	 */
	private String _getHtmlTemplate() {
		
        InputStream is = null;
        try {
        	int id = getActivity().getResources().getIdentifier("web_view_discography_template", "raw", getActivity().getPackageName());
            is = getActivity().getResources().openRawResource(id);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null) {
            	sb.append(line).append("\n");
            }
            return sb.toString();
			
        } catch (IOException e) {
        	return "";	
		} finally {
            try {
                if(is != null) {
                    is.close();
                }
	        } catch (IOException e) {}
		}
	}
	
	private void setUpWebView(CustomWebView webView,String contents) {

		webView.setBackgroundColor(ConfigurationManager.getInstance(getActivity()).getColor("default_contents_text_background_color", Color.WHITE));

    	// On API 14 and 15 the web view gets a software layer through reflection, and any failure
    	// there is ignored.
    	if (android.os.Build.VERSION.SDK_INT == 14 || android.os.Build.VERSION.SDK_INT == 15) {
			try {
			    Method setLayerType = webView.getClass().getMethod("setLayerType", int.class, Paint.class);
			    setLayerType.invoke(webView, 1, null);//View.LAYER_TYPE_SOFTWARE=1
			} catch (Throwable t) {
			}
		}
		
		webView.getSettings().setLoadWithOverviewMode(true);
    	webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true); 
        webView.setVerticalScrollBarEnabled(false);
        webView.setWebViewClient(new CustomWebViewAppLinkClient(this));

		// The text color is read from the fragment's arguments under text_color, with white as the
		// fallback.
		int color = ConfigurationManager.getInstance(getActivity()).getColor(getArguments(),"text_color",Color.WHITE);
		
		StringBuffer description = new StringBuffer();
		// Wraps the text in the container markup before it is merged into the template and
		// filtered.
		description.append(String.format("<div class=\"wrapbg\"><div class=\"main\"><article>%s</article></div></div>",contents) );
	
		String contentsDesc = Util.filterInformationHtml(_createHtmlSource(description.toString(),color));
		// Loaded with an about:blank base, so relative links in the description have no site to
		// resolve against.
		webView.loadDataWithBaseURL("about:blank", contentsDesc, "text/html", "UTF-8",null);
		if(mNotifyHandler == null) {
			mNotifyHandler = new Handler();
		}
		// Both web views share the one handler and BackNotify, so a back notify from either pops
		// the fragment.
		webView.SetNotifyBackHandler(mNotifyHandler, mNotify);
	}
	
    /**
     * Runs one product download on a background thread, given the product code and its JSON URL.
     */
    private class AdditionalDataDonwloadTask extends AsyncTask<String, Void, Void> {
    	
    	private ProgressDialog mProgressDialog = null;
    	private boolean mIsShowProgressDialog  = false;

    	AdditionalDataDonwloadTask(boolean isShowProgressDialog) {
    		mIsShowProgressDialog = isShowProgressDialog;
    	}
    	
    	@Override
    	protected void onPreExecute() {
	    	// Only constructed with true would it show a cancellable dialog; onCreateView always
	    	// passes false.
	    	if(mIsShowProgressDialog) {
				mProgressDialog = new ProgressDialog(AvexDiscographyListDetailFragment.this.getActivity());
		    	mProgressDialog.setMessage("Loading...");
		    	mProgressDialog.setCancelable(true);
		        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog marks the task cancelled without interrupting it;
						// onPostExecute still runs on completion only if the task was not
						// cancelled.
						AdditionalDataDonwloadTask.this.cancel(false);
						dialog.dismiss();
				}});
		        mProgressDialog.show();
	    	}
    	}

        @Override
        protected Void doInBackground(String... params) {
        	// Skips the download if the task was cancelled before it started, for example from
        	// onDestroy.
        	if(!isCancelled()) {
        		AvexMusicListDownloadTask downloadTask = new AvexMusicListDownloadTask(AvexDiscographyListDetailFragment.this.getActivity(),
        				AvexMusicData.getDownloadSiteNames(AvexDiscographyListDetailFragment.this.getActivity()));
        		// The first parameter is the product code and the second the URL, matching the
        		// call in onCreateView.
        		downloadTask.execute(params[0],params[1]);
        	}
        	return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
			if( mProgressDialog !=null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
        }
	}

	/**
	 * Passes the chosen position to the first AvexDiscographyListFragment in the manager and then
	 * pops back; the pop happens even if no such fragment is found.
	 */
	@Override
	public void subMenuItemClick(int position) {
		FragmentManager fm = getFragmentManager();

		List<Fragment> fragments = fm.getFragments();
		for( Fragment fragment : fragments ) {
			if( fragment instanceof AvexDiscographyListFragment) {
				((AvexDiscographyListFragment)fragment).setSubmenuPosition(position);
				break;
			}
		}
		
		getFragmentManager().popBackStack();
	}
	
	/**
	 * Returns the cached style, or the first style whose keyword is a substring of the title. For
	 * example, the title "Best Album 2" matches the keyword "Best". A null title returns null.
	 */
	private CustomListStyle searchCustomListRow(String title) {
		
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
	
    /**
     * Posted by the web views through mNotifyHandler, it pops back the same way as a right swipe
     * on the list.
     */
    public class BackNotify implements Runnable {
        public void run() {
        	((BaseActivity)getActivity()).performSwipeRightPopBack();
        }
    }

}
