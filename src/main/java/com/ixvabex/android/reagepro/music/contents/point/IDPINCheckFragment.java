/*
 * Shows the point-program user ID and PIN held by ApplicationStateManager, colored from
 * ConfigurationManager and labelled from MultipleLanguagesManager, and lets the user send both to
 * a mail app. onCreateView binds every view, then starts a background query against the point API
 * for the stored UUID. If that query returns a code ending in 500, PointManager is asked to
 * register the user, and when the task ends the ID and PIN views are reloaded from
 * ApplicationStateManager. A right swipe on the view goes back through the hosting BaseActivity.
 */
package com.ixvabex.android.reagepro.music.contents.point;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;

import java.util.HashMap;
import java.util.Map;

import jp.co.garvebex.SPA000414.R;

public class IDPINCheckFragment extends CustomizableFragment {
	
	/**
	 * Platform line separator placed between the ID line and the PIN line of the mail body.
	 */
	static final String BR = System.getProperty("line.separator");
	
	private TextView _useIDText;
	private TextView _yourID;
	private TextView _idCode;
	private TextView _yourPin;
	private TextView _pinCode;
	private TextView _safetyTexy;
	private Button _mailButton;
	private MultipleLanguagesManager _multipleLanguagesManager;
	private ApplicationStateManager _applicationStateManager;
	private ConfigurationManager _configurationManager;
	
	private int _titletextColor;
	private int _subtextColor;
	private int _subtitleColor;
	private int _titlekeyColor;
	private int _backgroundColor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
		_applicationStateManager = ApplicationStateManager.getInstance(getActivity());
		_configurationManager = ConfigurationManager.getInstance(getActivity());
		
		_titletextColor = _configurationManager.getColor("default_contents_title_text_color", Color.WHITE);
		_titletextColor = _configurationManager.getColor("default_contents_title_text_color", Color.WHITE);
		_subtextColor = _configurationManager.getColor("default_contents_sub_text_color", Color.BLACK);
		_subtitleColor = _configurationManager.getColor("default_contents_subtitle_text_color", Color.WHITE);
		_titlekeyColor = _configurationManager.getColor("default_title_key_color", Color.CYAN);
		
		// The mail button fill comes from the title_subkey color, falling back to cyan, and is
		// used only for the rounded button drawable below.
		_backgroundColor = _configurationManager.getColor("default_title_subkey_color", Color.CYAN);
		
		View view = inflater.inflate(R.layout.contents_point_id_pin_check,
				container, 
				false);
		
		_useIDText = (TextView)view.findViewById(R.id.user_id_check_text);
		_useIDText.setText(_multipleLanguagesManager.getMessageResource("user_id_check_text"));
		_useIDText.setTextColor(_subtextColor);
		
		_yourID = (TextView)view.findViewById(R.id.your_id);
		_yourID.setText(_multipleLanguagesManager.getMessageResource("your_id_text"));
		_yourID.setTextColor(_titletextColor);
		_yourID.setBackgroundColor(_titlekeyColor);
		
		_idCode = (TextView)view.findViewById(R.id.id_code);
		// Shows whatever ID is stored at this moment; the task started by userInformationChecked
		// writes it again when it finishes.
		_idCode.setText(_applicationStateManager.getPointUserId());
		_idCode.setTextColor(_subtextColor);
		
		_yourPin = (TextView)view.findViewById(R.id.your_pin);
		_yourPin.setText(_multipleLanguagesManager.getMessageResource("your_pin_text"));
		_yourPin.setTextColor(_titletextColor);
		_yourPin.setBackgroundColor(_titlekeyColor);
		
		_pinCode = (TextView)view.findViewById(R.id.pin_code);
		_pinCode.setText(_applicationStateManager.getPointPinCode());
		_pinCode.setTextColor(_subtextColor);
		
		_safetyTexy = (TextView)view.findViewById(R.id.id_safety_text);
		_safetyTexy.setText(_multipleLanguagesManager.getMessageResource("safety_text"));
		_safetyTexy.setTextColor(_subtextColor);
		
		_mailButton = (Button)view.findViewById(R.id.mail_copy);
		_mailButton.setText(_multipleLanguagesManager.getMessageResource("mail_to_copy"));
		_mailButton.setTextColor(_subtitleColor);
		
		GradientDrawable drawable = new GradientDrawable();
		drawable.mutate();
		drawable.setShape(GradientDrawable.RECTANGLE);
		float px = 20;
		// The radius is 20 density-independent pixels converted to pixels, e.g. 20 times density
		// 2.0 gives 40 px.
		float cornerRadius = px * getResources().getDisplayMetrics().density;
		drawable.setCornerRadius(cornerRadius);
		drawable.setColor(_backgroundColor);
		_mailButton.setBackgroundDrawable(drawable);
		
		
		CustomizableHeader customizableHeader = (CustomizableHeader)getFragmentManager().findFragmentById(R.id.header);
		
		// The header fragment may be absent; when it is present, this fragment's arguments must be
		// set, because their idConfirmation string becomes the header title.
		if(customizableHeader != null) {
			customizableHeader.setTitleText(getArguments().getString("idConfirmation"));
		}
		
		// Runs only after the ID and PIN views are bound, because the task's onPostExecute writes
		// into them.
		userInformationChecked();
		
		_mailButton.setOnClickListener(_mailButtononClickListener);
		
		// A right swipe pops back through the activity; a left swipe does nothing.
		view.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()){
	        public void onSwipeRight() {
	            ((BaseActivity)getActivity()).performSwipeRightPopBack();
	        }
	        public void onSwipeLeft() {
	        }
	    });
		
		setTitleOverwrite(false);
		return view;
	}
	
	View.OnClickListener _mailButtononClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			callMailer();
		}
	};
	
	/**
	 * Opens a chooser of apps that handle a mailto: address, with the app name as subject and the
	 * labelled ID and PIN as body.
	 */
	private void callMailer() {
		

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SENDTO);            
		intent.setType("text/plain");
		// setData after setType clears the type, so apps are matched on the mailto: scheme alone;
		// swapping these two calls would clear the data instead.
		intent.setData(Uri.parse("mailto:"));
		// タイトル
		intent.putExtra(Intent.EXTRA_SUBJECT,
		getResources().getString(R.string.app_name));
		
		// Both values are needed for the filled body; if either is null the body keeps only the
		// labels, e.g. the user_id label and a colon, a line break, then the pin_code label and a
		// colon.
		if(_applicationStateManager.getPointUserId() != null && _applicationStateManager.getPointPinCode() != null) {
			// 本文
			intent.putExtra(Intent.EXTRA_TEXT,
					_multipleLanguagesManager.getMessageResource("user_id") + ":" + _applicationStateManager.getPointUserId() + BR
					+ _multipleLanguagesManager.getMessageResource("pin_code") + ":" + _applicationStateManager.getPointPinCode());
		} else { 
					
			// 本文
			intent.putExtra(Intent.EXTRA_TEXT, 
					_multipleLanguagesManager.getMessageResource("user_id") + ":" + BR
					+ _multipleLanguagesManager.getMessageResource("pin_code") + ":");
		}
	
		// A null title leaves the chooser with no custom heading.
		startActivity(Intent.createChooser(intent, null));
		
	}
	
	/**
	 * Both requests run in doInBackground off the UI thread; only onPostExecute touches views.
	 */
	private void userInformationChecked() {
	
		final PointAPIClient client = new PointAPIClient(getActivity());
		final PointManager pointManager = PointManager.getInstance(getActivity());
		new AsyncTask<String, Void, PointJsonBean>() {
		    @Override
		    protected PointJsonBean doInBackground(String... urls) {
		    	// An empty map turns into an empty query string, so each request URL is the points
		    	// URL followed by a bare question mark.
		    	Map<String, String> params = new HashMap<String, String>() ;
		    	PointJsonBean pointJsonBean = new PointJsonBean();
		    	pointJsonBean = client.methodGet(client.getPointInformationReferenceURL(_applicationStateManager.getPointUuid()), params);
		    	
		    	if(pointJsonBean != null) {
		    		// getCode cannot be null here because setJsonData stores an empty string for a
		    		// missing code; a code such as 500 or E500 matches.
		    		if(pointJsonBean.getCode().endsWith("500")) {
		    			pointManager.userInformationRegistration();
		    		}
		    	}
		    	// urls[0] is the same points URL passed to execute, so this repeats the request
		    	// after any registration call; its result is only handed to onPostExecute.
		    	return client.methodGet(urls[0], params);
		    }
		    
		    @Override
		    protected void onPostExecute(PointJsonBean result) {
		    	// Reads from ApplicationStateManager rather than from result, so the views are
		    	// refreshed even when result is null after a failed request.
		    	_idCode.setText(_applicationStateManager.getPointUserId());
		    	_pinCode.setText(_applicationStateManager.getPointPinCode());
		    }
		}.execute(client.getPointInformationReferenceURL(_applicationStateManager.getPointUuid()));
		
	}	
}
