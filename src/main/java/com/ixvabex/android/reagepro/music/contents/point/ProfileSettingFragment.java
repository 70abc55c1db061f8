/*
 * Shows and edits the user's point-service profile: a birthday picked with year, month and day
 * spinners, a gender picked with a radio group, and a region picked with a fourth spinner. The
 * fields item1 to item5 hold the current choices as strings, and the spinner listeners, the loader
 * and the uploader all share them. On view creation, userInformationChecked runs with _isReference
 * true, so when it finishes it loads the stored profile through referenceUserInformation, which
 * clears the flag. Each later confirmed button press runs the same check and then
 * UserInformationUpdate, which PUTs the fields and, on success, sends a birthday/gender/prefecture
 * questionnaire to PushSDKManager.
 */
package com.ixvabex.android.reagepro.music.contents.point;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;

import java.util.HashMap;
import java.util.Map;

import jp.co.garvebex.SPA000414.R;
import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSettingFragment extends CustomizableFragment {
	/**
	 * Year labels in descending order, from the current year down to 1900, so index 0 is this year
	 * and year y sits at index _year - y.
	 */
	private String[] years;
	/**
	 * Labels "1" to "12"; index i is the 0-based month i, the same scale as Time.month and _month.
	 */
	private String[] months = new String[12];;
	/**
	 * Labels "1" to n for the month in item2 (or the current month), rebuilt by dateDecision and
	 * reloaded into spinner3 after each year or month change.
	 */
	private String[] days;

	/**
	 * Number of entries in years, _year - 1899; for example 2024 gives 125 entries, "2024" down to
	 * "1900".
	 */
	private int year_array;
	/**
	 * Today's date in Asia/Tokyo, set in onCreateView: _day is 1-based, _month is 0-based (0 is
	 * January), _year is the full year.
	 */
	private int _day ;
	private int _month ;
	private int _year ;

	/**
	 * True until referenceUserInformation starts; userInformationChecked reads it to choose
	 * between loading and uploading.
	 */
	private boolean _isReference;

	/**
	 * Current form values: item1 is the four-digit year, item2 the month without a leading zero,
	 * item3 the day, item4 the gender as a radio label or stored value, and item5 the region as an
	 * spn4_ja label; null means nothing has been chosen or loaded yet.
	 */
	private String item1;
	private String item2;
	private String item3;
	private String item4;
	private String item5;



	private TextView textView;
	private RadioButton _radiobutton1;
	private RadioButton _radiobutton2;
	private RadioButton _radiobutton3;
	private RadioGroup _radioGroup;

	private Button button1;

	private ConfigurationManager _configurationManager;
	private MultipleLanguagesManager _multipleLanguagesManager;
	private ApplicationStateManager _applicationStateManager;


	/**
	 * Read from ConfigurationManager in onCreateView, each with a fallback color.
	 */
	private int _titletextColor;
	private int _subtextColor;
	private int _subtitleColor;
	private int _titlekeyColor;

	private Spinner spinner1;
	private Spinner spinner2;
	private Spinner spinner3;
	private Spinner spinner4;

	/**
	 * Opens the confirmation only when at least one of the five values is set; with all five null,
	 * a press does nothing.
	 */
	View.OnClickListener button1onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (item1!=null || item2!=null || item3!=null || item4!=null || item5!=null) {
				setRegistAlert();
			}
		}
	};

	/**
	 * Handles a year change. Because February's length depends on the year, the day list has to be
	 * rebuilt here.
	 */
	AdapterView.OnItemSelectedListener spinner1OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			// A non-null item3 means a day is already held, so after the year change that day must
			// be re-selected or clamped; otherwise only the day list is rebuilt.
			if(item3 != null){
				Spinner spinner = (Spinner) parent;
				item1 = (String)spinner.getSelectedItem();

				if(item2 == null){
					item2 = String.valueOf(_month+1);
				}
				if(item3 == null){
					item3 = String.valueOf(_day);
				}
				// A chosen date after today is rolled back to today, both on the spinners and in
				// item1 to item3.
				if(future(item1,item2,item3)){
					spinner1.setSelection(0, false);
					spinner2.setSelection(_month, false);
					spinner3.setSelection(_day-1, false);
					item1 = String.valueOf(_year);
					item2 = String.valueOf(_month+1);
					item3 = String.valueOf(_day);

				}
				// setSpinner installs a new adapter, which drops spinner3's selection, so the day
				// is set again just below.
				dateDecision();
				setSpinner(spinner3, days);
				// Clamps to the month's last day; e.g. 29 Feb 2024 with the year changed to 2023
				// gives 28 days, index 28 is out of range, so item3 becomes "28" and index 27 is
				// selected.
				if(Integer.parseInt(item3)-1<=days.length-1){
					spinner3.setSelection(Integer.parseInt(item3)-1, false);
				}else{
					spinner2.setSelection(Integer.parseInt(item2)-1, false);
					item3 = String.valueOf(days.length);
					spinner3.setSelection(Integer.parseInt(item3)-1, false);
				}

			}else{
				Spinner spinner = (Spinner) parent;
				item1 = (String)spinner.getSelectedItem();
				dateDecision();
				setSpinner(spinner3, days);
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Handles a month change, filling any missing year or day from today so that future and
	 * dateDecision see a full date.
	 */
	AdapterView.OnItemSelectedListener spinner2OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Spinner spinner = (Spinner) parent;
			item2 = (String)spinner.getSelectedItem();
			if(item1 == null){
				item1 = String.valueOf(_year);
			}
			if(item3 == null){
				item3 = String.valueOf(_day);
			}
			if(future(item1,item2,item3)){
				item1 = String.valueOf(_year);
				item2 = String.valueOf(_month+1);
				item3 = String.valueOf(_day);
				spinner1.setSelection(0, false);
				spinner3.setSelection(_day-1, false);
				spinner2.setSelection(_month, false);

			}

			// Rebuilds the day list for the new month; e.g. 31 Jan moved to month 2 of 2023 leaves
			// 28 days, so the day is clamped to "28".
			dateDecision();
			setSpinner(spinner3, days);
			// item3 is always non-null here, because it was filled from _day above when empty.
			if(item3 != null){
				if(Integer.parseInt(item3)-1<=days.length-1){
					spinner3.setSelection(Integer.parseInt(item3)-1, false);
				}else{
					spinner2.setSelection(Integer.parseInt(item2)-1, false);
					item3 = String.valueOf(days.length);
					spinner3.setSelection(Integer.parseInt(item3)-1, false);
				}
			}

		}

		public void onNothingSelected(AdapterView<?> parent) {
		}

	};




	/**
	 * Handles a day change. Days depend only on year and month, so no list is rebuilt; only the
	 * future-date rollback applies.
	 */
	AdapterView.OnItemSelectedListener spinner3OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Spinner spinner = (Spinner) parent;
			item3 = (String)spinner.getSelectedItem();
			if(item1 == null){
				item1 = String.valueOf(_year);
			}
			if(item2 == null){
				item2 = String.valueOf(_month+1);
			}
			if(future(item1,item2,item3)){
				spinner1.setSelection(0, false);
				spinner2.setSelection(_month, false);
				spinner3.setSelection(_day-1, false);
				item1 = String.valueOf(_year);
				item2 = String.valueOf(_month+1);
				item3 = String.valueOf(_day);

			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}

	};

	AdapterView.OnItemSelectedListener spinner4OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			// Kept as the "ja" label at the same position, the form every reader of attribute3
			// matches against spn4_ja, whatever the UI language.
			item5 = getResources().getStringArray(R.array.spn4_ja)[position];


		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};


	/**
	 * Builds the form, presets it to today, and starts loading the stored profile in the
	 * background.
	 */
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_configurationManager = ConfigurationManager.getInstance(getActivity());
		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
		_applicationStateManager = ApplicationStateManager.getInstance(getActivity());


		_titletextColor = _configurationManager.getColor("default_contents_title_text_color", Color.WHITE);
		_subtextColor = _configurationManager.getColor("default_contents_sub_text_color", Color.BLACK);
		_subtitleColor = _configurationManager.getColor("default_contents_subtitle_text_color", Color.WHITE);
		_titlekeyColor = _configurationManager.getColor("default_title_key_color", Color.CYAN);


		View view = null;
		view = inflater.inflate(R.layout.contents_point_profile_setting, container, false);

		CustomizableHeader customizableHeader;
		customizableHeader = (CustomizableHeader) getFragmentManager().findFragmentById(R.id.header);
		if (customizableHeader != null) {
			customizableHeader.setTitleText(getArguments().getString("profileSetting"));
		}

		textView = (TextView) view.findViewById(R.id.text1);
		textView.setText(_multipleLanguagesManager.getMessageResource("new_regist_message"));
		textView.setTextColor(_subtextColor);
		// With the point feature off, the intro text is hidden and the birthday heading gets a 10
		// dp top margin instead.
		if(!_configurationManager.getBoolean("default_use_point",true)){
			textView.setVisibility(View.GONE);
		}
		textView = (TextView) view.findViewById(R.id.text2);
		textView.setText(_multipleLanguagesManager.getMessageResource("your_birthday_message"));
		textView.setTextColor(_titletextColor);
		textView.setBackgroundColor(_titlekeyColor);
		if(!_configurationManager.getBoolean("default_use_point",true)){
			ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)layoutParams;
			// Converts dp to px with rounding; e.g. density 2.0 gives (int)(20 + 0.5) = 20 px.
			final float scale = getResources().getDisplayMetrics().density;
			marginParams.setMargins(marginParams.leftMargin, (int) (10 * scale + 0.5f), marginParams.rightMargin, marginParams.bottomMargin);
			textView.setLayoutParams(marginParams);

		}

		textView = (TextView) view.findViewById(R.id.text3);
		textView.setText("/");
		textView.setTextColor(_subtextColor);

		textView = (TextView) view.findViewById(R.id.text4);
		textView.setText("/");
		textView.setTextColor(_subtextColor);

		textView = (TextView) view.findViewById(R.id.text5);
		textView.setText("");
		textView.setTextColor(_subtextColor);


		textView = (TextView) view.findViewById(R.id.text6);
		textView.setText(_multipleLanguagesManager.getMessageResource("your_gender_message"));
		textView.setTextColor(_titletextColor);
		textView.setBackgroundColor(_titlekeyColor);

		_radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup);
		// "Unset" is checked before the change listener is attached, so item4 stays null until the
		// user or the loader changes the choice.
		_radioGroup.check(R.id.radiobutton3);
		_radiobutton1 = (RadioButton) view.findViewById(R.id.radiobutton1);
		_radiobutton1.setText(_multipleLanguagesManager.getMessageResource("woman"));
		_radiobutton1.setTextColor(_configurationManager.getColor("default_contents_main_text_color",Color.BLACK));
		_radiobutton1.setTextColor(_subtextColor);

		_radiobutton2 = (RadioButton) view.findViewById(R.id.radiobutton2);
		_radiobutton2.setText(_multipleLanguagesManager.getMessageResource("man"));
		_radiobutton2.setTextColor(_configurationManager.getColor("default_contents_main_text_color",Color.BLACK));
		_radiobutton2.setTextColor(_subtextColor);

		_radiobutton3 = (RadioButton) view.findViewById(R.id.radiobutton3);
		_radiobutton3.setText(_multipleLanguagesManager.getMessageResource("unset"));
		_radiobutton3.setTextColor(_configurationManager.getColor("default_contents_main_text_color",Color.BLACK));
		_radiobutton3.setTextColor(_subtextColor);


		// Starting with the flag true makes the first check load the stored profile rather than
		// upload.
		_isReference = true;
		userInformationChecked();

		// item4 gets the localized label of the checked button; UserInformationUpdate maps labels
		// in several languages back to stored values. The activity check skips events that arrive
		// after detach.
		_radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (getActivity() != null) {
					item4 = ((RadioButton)getActivity().findViewById(_radioGroup.getCheckedRadioButtonId())).getText().toString();
				}
			}
		});


		textView = (TextView) view.findViewById(R.id.text7);
		textView.setText(_multipleLanguagesManager.getMessageResource("your_living_message"));
		textView.setTextColor(_titletextColor);
		textView.setBackgroundColor(_titlekeyColor);

		button1 = (Button) view.findViewById(R.id.button1);
		// "regist" is shown only when all four stored point attributes are null, otherwise
		// "update"; setRegistAlert compares against this text.
		if(_applicationStateManager.getPointAttribute1() == null && _applicationStateManager.getPointAttribute2() == null && _applicationStateManager.getPointAttribute3() == null && _applicationStateManager.getPointAttribute4() == null){
			button1.setText(_multipleLanguagesManager.getMessageResource("regist"));
		}else{
			button1.setText(_multipleLanguagesManager.getMessageResource("update"));
		}
		button1.setTextColor(_subtitleColor);


		// Rounded-rectangle button background with a 20 dp corner radius, filled with the subkey
		// color.
		int _backgroundColor = _configurationManager.getColor("default_title_subkey_color",Color.CYAN);
		GradientDrawable drawable = new GradientDrawable();
		drawable.mutate();
		drawable.setShape(GradientDrawable.RECTANGLE);
		final float scale = getResources().getDisplayMetrics().density;
		drawable.setCornerRadius(20 * scale);
		drawable.setColor(_backgroundColor);
		button1.setBackgroundDrawable(drawable);

		button1.setOnClickListener(button1onClickListener);

		// Time.month is 0-based and monthDay is 1-based, which is why selections use _month
		// directly and _day - 1.
		Time time = new Time("Asia/Tokyo");
		time.setToNow();
		_day = time.monthDay;
		_month = time.month;
		_year = time.year;

		// Plus one so that 1900 is included: 2024 - 1899 = 125 entries.
		year_array = _year-1899;


		years = new String[year_array];
		for (int i=0; i<year_array;i++) {
			years[i] = String.valueOf(_year-i);
		}
		for (int i = 0; i<months.length; i++) {
			months[i] = String.valueOf(i+1);
		}

		// Must run before spinner3 gets its adapter. item2 is usually null here, so the current
		// month decides the length.
		dateDecision();

		spinner1 = (Spinner) view.findViewById(R.id.spinner1);
		spinner2 = (Spinner) view.findViewById(R.id.spinner2);
		spinner3 = (Spinner) view.findViewById(R.id.spinner3);
		spinner4 = (Spinner) view.findViewById(R.id.spinner4);

		setSpinner(spinner1,years);
		setSpinner(spinner2, months);
		setSpinner(spinner3, days);

		// Position i in each language's list is taken as spn4_ja position i, because spinner4's
		// listener reads the ja label at that position. A suffix outside these six sets no adapter
		// here.
		if(_multipleLanguagesManager.getLanguagesSuffix().equals("ja")){
			setSpinner(spinner4, getResources().getStringArray(R.array.spn4_ja));
		}else if(_multipleLanguagesManager.getLanguagesSuffix().equals("en")){
			setSpinner(spinner4, getResources().getStringArray(R.array.spn4_en));
		}else if(_multipleLanguagesManager.getLanguagesSuffix().equals("fr")){
			setSpinner(spinner4, getResources().getStringArray(R.array.spn4_fr));
		}else if(_multipleLanguagesManager.getLanguagesSuffix().equals("zh_cn")){
			setSpinner(spinner4, getResources().getStringArray(R.array.spn4_zh_cn));
		}else if(_multipleLanguagesManager.getLanguagesSuffix().equals("zh_tw")){
			setSpinner(spinner4, getResources().getStringArray(R.array.spn4_zh_tw));
		}else if(_multipleLanguagesManager.getLanguagesSuffix().equals("ko")){
			setSpinner(spinner4, getResources().getStringArray(R.array.spn4_ko));
		}

		spinner1.setPrompt(_multipleLanguagesManager.getMessageResource("year"));
		spinner2.setPrompt(_multipleLanguagesManager.getMessageResource("month"));
		spinner3.setPrompt(_multipleLanguagesManager.getMessageResource("day"));
		spinner4.setPrompt(_multipleLanguagesManager.getMessageResource("spn4"));

		// Presets to today only when no birthday part is held: year index 0, month index _month,
		// day index _day - 1.
		if(item1 == null && item2 == null && item3 == null){
			spinner1.setSelection(0, false);
			spinner2.setSelection(_month, false);
			spinner3.setSelection(_day-1, false);
		}
		if(item5 == null){
			spinner4.setSelection(0, false);
		}


		// Listeners are attached after the presets above.
		spinner1.setOnItemSelectedListener(spinner1OnItemSelectedListener);
		spinner2.setOnItemSelectedListener(spinner2OnItemSelectedListener);
		spinner3.setOnItemSelectedListener(spinner3OnItemSelectedListener);
		spinner4.setOnItemSelectedListener(spinner4OnItemSelectedListener);


		// A right swipe pops back through BaseActivity; a left swipe does nothing.
		view.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext()) {
			public void onSwipeRight() {
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}
			public void onSwipeLeft() {}
		});

		setTitleOverwrite(false);
		return view;
	}

	/**
	 * Returns true only when the date is after today. A null part defaults from today, and every
	 * earlier year returns false at once.
	 */
	private boolean future(String item1,String item2,String item3) {
		boolean result = true;
		if(item1 == null){
			item1 = String.valueOf(_year);
		}
		if(item2 == null){
			item2 = String.valueOf(_month);
		}
		if(item3 == null){
			item3 = String.valueOf(_day);
		}
		if(_year>Integer.parseInt(item1)){
			return false;
		}
		if(_month+1>Integer.parseInt(item2)){
			return false;
		}
		// Same year and month: today or earlier is not future. E.g. today 2024-05-15 gives false
		// for 2024/5/15 and true for 2024/5/16 or 2024/6/1.
		if(_month+1==Integer.parseInt(item2)){
			if(_day>=Integer.parseInt(item3)){
				return false;
			}
		}
		return result;
	}

	/**
	 * Replaces the spinner's whole item list with a new adapter; callers restore any selection
	 * they need afterwards.
	 */
	private void setSpinner(Spinner spinner,String[] str) {
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item,str);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

	}


	/**
	 * Sizes days for the month in item2, or for the current month when item2 is null, and fills it
	 * with "1" to n.
	 */
	private void dateDecision(){

		if(item2!=null){
			// Compares month strings without leading zeros, which is why the loader strips the
			// zero from the stored month.
			if(item2.equals("1") || item2.equals("3") || item2.equals("5") || item2.equals("7") || item2.equals("8") || item2.equals("10") || item2.equals("12")) {
				days = new String[31];
			}else if(item2.equals("2")) {
				leapYear();
			}else{
				days = new String[30];
			}
		}else{
			if (_month==0 || _month==2 || _month==4 || _month==6 || _month==7 || _month==9 || _month==11) {
				days = new String[31];
			}else if(_month==1) {
				leapYear();
			}else{
				days = new String[30];
			}
		}
		for (int i = 0; i<days.length; i++) {
			days[i] = String.valueOf(i+1);
		}
	}

	/**
	 * Picks February's length by the Gregorian rule for item1, or for the current year when item1
	 * is null: 2024 and 2000 give 29 days, 1900 and 2023 give 28.
	 */
	private void leapYear(){
		int leapyear;
		if(item1==null){
			leapyear = _year;
		}else{
			leapyear = Integer.parseInt(item1);
		}
		if(((leapyear%4)==0 && (leapyear%100)!=0) || (leapyear%400)==0){
			days = new String[29];
		}else{
			days = new String[28];
		}
	}

	/**
	 * Asks for confirmation before sending. The message depends on whether the button currently
	 * reads "update" or "regist".
	 */
	private void setRegistAlert() {
	    BaseActivity activity = (BaseActivity) getActivity();
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

	    if(button1.getText().equals(_multipleLanguagesManager.getMessageResource("update"))){
	    	builder.setMessage(_multipleLanguagesManager.getMessageResource("update_message_alert"));
	    }else{
	    	builder.setMessage(_multipleLanguagesManager.getMessageResource("regist_message_alert"));
	    }

	    builder.setCancelable(true);
	    builder.setPositiveButton(android.R.string.yes,
	        new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int id) {
	                  dialog.dismiss();
	                  // Confirming reruns the check; by now referenceUserInformation has cleared
	                  // _isReference, so this path ends in UserInformationUpdate.
	                  userInformationChecked();
	          }
	        });
	    builder.setNegativeButton(android.R.string.no,
	        new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int id) {
	                  dialog.dismiss();
	          }
	        });
	    builder.show();
	}

	/**
	 * Fetches the stored profile and copies it into item1 to item5 and the widgets; the null
	 * checks cover a view that has gone away.
	 */
	private void referenceUserInformation() {
		final PointAPIClient client = new PointAPIClient(getActivity());
		// Cleared before the request, so the next check uploads even if this load fails or returns
		// nothing.
		_isReference = false;
		new AsyncTask<String, Void, PointJsonBean>() {

			@Override
			protected PointJsonBean doInBackground(String... urlString) {


				PointJsonBean jsonBean = client.methodGet(urlString[0]);

				return jsonBean;
			}

			@Override
			protected void onPostExecute(PointJsonBean jsonBean) {
				if(jsonBean != null) {
					if(jsonBean.isSuccess()) {

						// The birthday is skipped when it is empty or equals the not-set marker
						// that UserInformationUpdate also sends.
						if(!jsonBean.getAttribute1().equals("未設定") && !jsonBean.getAttribute1().equals("")){

							// attribute1 is read as yyyyMMdd: year from chars 0-3, month 4-5, day
							// 6-7. The month drops its leading zero, e.g. "05" becomes "5", the day
							// keeps it, and a value shorter than 8 chars throws.
							item1 = jsonBean.getAttribute1().substring(0, 4);
							item2 = String.valueOf(Integer.parseInt(jsonBean.getAttribute1().substring(4, 6)));
							item3 = jsonBean.getAttribute1().substring(6, 8);

							if(spinner1 != null){
								if(spinner2 != null){
									if(spinner3 != null){
										// Year index is _year minus the year; e.g. 2024 and "1990"
										// give 34. These selections can fire the spinner
										// listeners, which apply the future and day-length rules.
										spinner1.setSelection(_year-Integer.parseInt(item1));
										spinner2.setSelection(Integer.parseInt(item2)-1);
										spinner3.setSelection(Integer.parseInt(item3)-1);
									}
								}
							}



						}

						if(!jsonBean.getAttribute2().equals("")){
							item4 = jsonBean.getAttribute2();
							if(_radioGroup != null){
								// The stored values are the two gender values
								// UserInformationUpdate writes; anything else checks "Unset".
								if(item4.equals("女性")){
									_radioGroup.check(R.id.radiobutton1);
								}else if(item4.equals("男性")){
									_radioGroup.check(R.id.radiobutton2);
								}else{
									_radioGroup.check(R.id.radiobutton3);

								}
							}
						}
						if(!jsonBean.getAttribute3().equals("")){
							item5 = jsonBean.getAttribute3();
							// isAdded guards getResources. The stored region is looked up in
							// spn4_ja, and its index is used for spinner4.
							if(isAdded()){
								String[] spn4array = getResources().getStringArray(R.array.spn4_ja);
								for(int i=0;i<spn4array.length;i++){
									if(spn4array[i].equals(item5)){
										if(spinner4 != null){
											spinner4.setSelection(i);
										}
									}
								}
							}

						}
						// A successful load means a profile exists, so the button switches to
						// "update".
						button1.setText(_multipleLanguagesManager.getMessageResource("update"));
						Log.e("==============success",jsonBean.getCode() +":成功:" + item1+"/"+item2+"/"+item3+":"+item4+":"+item5);

					}else{
						Log.e("==============" , jsonBean.getCode()+":失敗");
					}
				}
			}
		}.execute(client.getUserInformationUpdateURL(_applicationStateManager.getPointUserId()));
	}

	/**
	 * Sends the form as attribute1 to attribute3 with a PUT, then mirrors it to the push SDK as a
	 * questionnaire.
	 */
	private void UserInformationUpdate() {
		final PointAPIClient client = new PointAPIClient(getActivity());

		new AsyncTask<String, Void, PointJsonBean>() {

			@Override
			protected PointJsonBean doInBackground(String... item) {
				// Built on the background thread from the shared fields, using their values at the
				// time it runs.
				Map<String, String> params = new HashMap<String, String>();
				params.put("access_token", _applicationStateManager.getPointAccessToken());
				if(item1 != null && item2 != null && item3 != null){
					// yyyyMMdd with zero padding; e.g. "1990", "5", "7" gives "19900507".
					params.put("attribute1", item1+String.format("%1$02d", Integer.parseInt(item2)) + String.format("%1$02d", Integer.parseInt(item3)));
				}else{
					params.put("attribute1", "未設定");
				}
				if(item4 != null){
					// Male and female labels in the supported languages collapse to the two stored
					// gender values; any other label, or null, sends the not-set marker.
					if(item4.equals("男性") || item4.equals("Male") || item4.equals("男") || item4.equals("남성") || item4.equals("Mâle")){
						params.put("attribute2", "男性");
					}else if(item4.equals("女性") || item4.equals("Female") || item4.equals("女") || item4.equals("여자") || item4.equals("Femelle")){
						params.put("attribute2", "女性");
					}else{
						params.put("attribute2", "未設定");
					}
				}else{
					params.put("attribute2", "未設定");
				}

				if(item5 != null){
					// Localized not-set labels become the shared marker; any other region is sent
					// as its spn4_ja label.
					if(item5.equals("未設定") || item5.equals("Not set") || item5.equals("没有设置") || item5.equals("沒有設置")
							|| item5.equals("설정되지 않음") || item5.equals("Pas encore défini")){
						params.put("attribute3", "未設定");
					}else{
						params.put("attribute3", item5);
					}
				}else{
					params.put("attribute3", "未設定");
				}

				// item[0] is the user-information URL passed to execute.
				PointJsonBean methodPut = client.methodPut(item[0],params);
				return methodPut;
			}

			@Override
			protected void onPostExecute(PointJsonBean jsonBean) {
				// A null result or an unsuccessful one shows the failure dialog; only success
				// sends the questionnaire.
				if(jsonBean == null) {
					setRegistError();
				} else{
					if(jsonBean.isSuccess()) {
						if (getActivity() != null) {
							Toast.makeText(getActivity(), _multipleLanguagesManager.getMessageResource("user_regist_sccess"), Toast.LENGTH_SHORT).show();
						}
						button1.setText(_multipleLanguagesManager.getMessageResource("update"));
						JSONObject obj_1 = new JSONObject();
						JSONObject obj_2 = new JSONObject() ;
						JSONObject obj_3 = new JSONObject() ;
						JSONArray questionnaire = new JSONArray();

						try {
							//年齢
							obj_1.put("name", "birthday");
							// Slash form with padding; e.g. "1990", "5", "7" gives "1990/05/07",
							// and a missing part gives "-".
							if(item1 != null && item2 != null && item3 != null){
								obj_1.put("value", item1+"/"+String.format("%1$02d", Integer.parseInt(item2)) + "/" + String.format("%1$02d", Integer.parseInt(item3)));
							}else{
								obj_1.put("value", "-");

							}
							questionnaire.put(obj_1);

							//性別
							obj_2.put("name", "gender");
							if(item4 != null){
								if(item4.equals("男性") || item4.equals("Male") || item4.equals("男") || item4.equals("남성") || item4.equals("Mâle")){
									obj_2.put("value", "male");
								}else if(item4.equals("女性") || item4.equals("Female") || item4.equals("女") || item4.equals("여자") || item4.equals("Femelle")){
									obj_2.put("value", "female");
								}else{
									obj_2.put("value", "-");

								}
							}else{
								obj_2.put("value", "-");

							}
							questionnaire.put(obj_2);

							//住んでる地域
							obj_3.put("name", "prefectures");
							if(item5 != null){
								if(item5.equals("未設定") || item5.equals("Not set") || item5.equals("没有设置") || item5.equals("沒有設置")
										|| item5.equals("설정되지 않음") || item5.equals("Pas encore défini")){
									obj_3.put("value", "-");
								}else{
									// The prefecture value is the push_list entry at the same
									// index as the spn4_ja match; without a match, or once
									// detached, obj_3 gets no "value".
									if(isAdded()){
										String[] spn4array = getResources().getStringArray(R.array.spn4_ja);
										for(int i=0;i<spn4array.length;i++){
											if(spn4array[i].equals(item5)){
												if(spinner4 != null){
													obj_3.put("value", getResources().getStringArray(R.array.push_list)[i]);
												}
											}
										}
									}
								}
							}else{
								obj_3.put("value", "-");
							}
							questionnaire.put(obj_3);
							Log.e("プロフィール",questionnaire.toString());

							// Both callbacks only log; a failure here does not change the UI.
							PushSDKManager.saveQuestionnaire( questionnaire, new Response.Listener<SdkResponseDto>() {
								@Override
								public void onResponse(SdkResponseDto response) {
									Log.d("pushカテゴリ配信", "通信成功");
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									Log.d("pushカテゴリ配信", "通信失敗");
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
					    }







					}else {
						setRegistError();
						Log.e("==============" , jsonBean.getCode()+":失敗");
					}
				}
			}
		}.execute(client.getUserInformationUpdateURL(_applicationStateManager.getPointUserId()));
	}
    /**
     * Shows the failure dialog with a single button, and returns quietly when the fragment has no
     * activity.
     */
    private void setRegistError() {
        BaseActivity activity = (BaseActivity)getActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(_multipleLanguagesManager.getMessageResource("user_regist_failure"));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.yes,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
              }
            });
        builder.show();
    }

	/**
	 * First queries the point-information URL for the stored uuid, then decides by _isReference
	 * whether to load or upload.
	 */
	private void userInformationChecked() {
		final ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(getActivity());
		final PointAPIClient client = new PointAPIClient(getActivity());
		final PointManager pointManager = PointManager.getInstance(getActivity());

		new AsyncTask<String, Void, PointJsonBean>() {

			@Override
			protected PointJsonBean doInBackground(String... urlString) {
				PointJsonBean jsonBeanGet;
				Map<String, String> params = new HashMap<String, String>();
				jsonBeanGet = new PointJsonBean();
				jsonBeanGet = client.methodGet(client.getPointInformationReferenceURL(applicationStateManager.getPointUuid()),params);

				if(jsonBeanGet !=null){
					// A code ending in "500" triggers PointManager's user registration on the
					// background thread before the second request.
					if(jsonBeanGet.getCode().endsWith("500")){
						pointManager.userInformationRegistration();
					}
				}
				// urlString[0] is the same reference URL passed to execute, requested again after
				// any registration.
				PointJsonBean jsonBean = client.methodGet(urlString[0],params);

				return jsonBean;
			}

			@Override
			protected void onPostExecute(PointJsonBean jsonBean) {

				// _isReference decides the step taken after both requests: the first run loads the
				// profile, and each later run uploads it.
				if(_isReference){
					referenceUserInformation();
				}else{
					UserInformationUpdate();
				}
			}
		}.execute(client.getPointInformationReferenceURL(applicationStateManager.getPointUuid()));
	}

}
