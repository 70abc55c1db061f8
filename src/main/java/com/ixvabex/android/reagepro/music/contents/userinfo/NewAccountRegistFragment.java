/*
 * Runs a user registration screen: it styles a name field and two spinners, then fetches an
 * input-item master whose JSON sets each field's parameter key, label, required flag and spinner
 * choices. Tapping the register button checks the required fields in order and, if they pass,
 * sends the entries as query parameters to the registration URL; a "true"/"0" reply marks the user
 * registered and starts a verification request built from the same parameters. A "true"
 * verification reply pops the whole back stack, and with code "0" it also sends language, address
 * and age to the push SDK. State is shared through fields: the master reply fills the keys and
 * value arrays that addParameter later reads, and the spinner listeners update the counters that
 * validation, addParameter and the adapter's hint display all check. A null or unparsable reply
 * from any of the three requests shows an alert that finishes the activity when closed.
 */
package com.ixvabex.android.reagepro.music.contents.userinfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.co.garvebex.SPA000414.R;
import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewAccountRegistFragment extends CustomizableFragment  {

	private ApplicationStateManager _applicationStateManager;
	private MultipleLanguagesManager _multipleLanguagesManager;
	private ConfigurationManager _configurationManager;

	/**
	 * Colors read from the configuration in onCreateView, each with a default passed in;
	 * _maintextColor also tints the required icons and every adapter row.
	 */
	private int _subtextColor;
	private int _mainbackgroundColor;
	private int _titlesubkeyColor;
	private int _maintextColor;

	/**
	 * Parallel arrays filled by input_master: the name arrays are shown in the spinners, and the
	 * value at the same index is what addParameter sends.
	 */
	private String[] _valueList1;
	private String[] _valueList2;
	private String[] _valueNameList1;
	private String[] _valueNameList2;
	/**
	 * The _value fields are the labels used as hints and prompts, and the _key fields the
	 * parameter names, both taken from the master entry's non-"required" key.
	 */
	private String _value1;
	private String _value2;
	private String _value3;
	private String _key1;
	private String _key2;
	private String _key3;
	/**
	 * Last chosen display text and item id per spinner; the id is the row position and indexes
	 * _valueList1 or _valueList2.
	 */
	private String _spinnerSelected1;
	private int _spinnerSelecterdId1;
	private String _spinnerSelected2;
	private int _spinnerSelecterdId2;
	private ImageView _need1;
	private ImageView _need2;
	private ImageView _need3;

	private EditText _nameInput;

	private Spinner spinner1;
	private Spinner spinner2;

	private View view;

	/**
	 * Set true by a user selection and reset by the required icons; validation treats false as
	 * unchosen.
	 */
	private Boolean isSelect1 = false;
	private Boolean isSelect2 = false;

	/**
	 * Parsed from each master entry's "required" string with Boolean.valueOf, so only "true" in
	 * any letter case turns a check on; they stay false until the master reply arrives.
	 */
	private Boolean required1 = false;
	private Boolean required2 = false;
	private Boolean required3 = false;

	private ProgressDialog m_ProgressDialog;

	/**
	 * Selection callbacks counted per spinner: 0 means none yet, 1 means only the first callback,
	 * which the listeners treat as the initial display, and 2 or more means the user has chosen.
	 * Validation, addParameter and the adapter's hint all rely on this scale.
	 */
	private int _spinnerCount1 =0;
	private int _spinnerCount2 =0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		_applicationStateManager = ApplicationStateManager.getInstance(getActivity());
		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
		_configurationManager = ConfigurationManager.getInstance(getActivity());
		_subtextColor = _configurationManager.getColor("default_contents_sub_text_color", Color.BLACK);
		_mainbackgroundColor = _configurationManager.getColor("default_contents_base_background_color", Color.WHITE);
	_titlesubkeyColor = _configurationManager.getColor("default_title_subkey_color", Color.CYAN);
		_maintextColor = _configurationManager.getColor("default_contents_main_text_color", Color.BLACK);

		view = inflater.inflate(R.layout.contents_user_regist, container, false);

		LinearLayout linearlayout = (LinearLayout) view.findViewById(R.id.input_form);
		linearlayout.setBackgroundColor(_mainbackgroundColor);


		// No key listener while the form is active; onPause installs one and onResume removes it
		// again.
		view.setOnKeyListener(null);
		view.setFocusableInTouchMode(true);

		//ロゴの貼り付け
		ImageView _logo = (ImageView)view.findViewById(R.id.logo);
		// The logo path comes from configuration, and the loaded drawable must be a BitmapDrawable
		// for the cast and the scaling below.
		BitmapDrawable bitmap = (BitmapDrawable)_configurationManager.loadDrawable(_configurationManager.getString("logo_image", null));
		// The product with density is truncated to int. A density of 1.5 gives 420×210 px and
		// 2.0 gives 560×280 px.
		int Width = (int)(getResources().getDisplayMetrics().density * 280);
		int Height = (int)(getResources().getDisplayMetrics().density * 140);
		_logo.setImageBitmap(Bitmap.createScaledBitmap(bitmap.getBitmap(), Width, Height, false));

		// 説明文を貼り付け
		TextView _explanationText = (TextView)view.findViewById(R.id.explanation);

		_explanationText.setTextColor(_subtextColor);
		_explanationText.setText(_configurationManager.getString("explanatory_text", ""));

		// 入力フォームのカスタマイズ
		GradientDrawable _intput_drawable = new GradientDrawable();
		_intput_drawable.mutate();
		_intput_drawable.setShape(GradientDrawable.RECTANGLE);
		_intput_drawable.setCornerRadius(5 * getResources().getDisplayMetrics().density);
		_intput_drawable.setColor(Color.parseColor("#ffffff"));
		_intput_drawable.setStroke(1, Color.parseColor("#666666"));
		_nameInput = (EditText)view.findViewById(R.id.first_input);
		_nameInput.setTextColor(_maintextColor);
		_nameInput.setBackgroundDrawable(_intput_drawable);


		spinner1 = (Spinner) view.findViewById(R.id.second_input);
		spinner1.setBackgroundDrawable(_intput_drawable);
		// The listeners are field initializers, so they already exist when attached here.
		spinner1.setOnItemSelectedListener(spinner1OnItemSelectedListener);
		spinner2 = (Spinner) view.findViewById(R.id.third_input);
		spinner2.setBackgroundDrawable(_intput_drawable);
		spinner2.setOnItemSelectedListener(spinner2OnItemSelectedListener);

		// 必須アイコン（タップで入力内容をクリア）
		_need1 = (ImageView)view.findViewById(R.id.need1);
		_need1.setColorFilter(_maintextColor);
		_need1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_nameInput.setText("");
			}
		});

		_need2 = (ImageView)view.findViewById(R.id.need2);
		_need2.setColorFilter(_maintextColor);
		_need2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting isSelect1 marks the spinner unchosen. Resetting the count shows the hint
				// again and makes the next selection callback count as the initial one, not a choice.
				isSelect1 = false;
				spinner1.setSelection(0);
				_spinnerCount1 =0;
			}
		});

		_need3 = (ImageView)view.findViewById(R.id.need3);
		_need3.setColorFilter(_maintextColor);
		_need3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isSelect2 = false;
				spinner2.setSelection(0);
				_spinnerCount2 = 0;
			}
		});


		// Starts the master request on the thread pool. Keys, labels and spinner contents arrive
		// asynchronously, so until then the spinners have no adapter and all required flags are
		// false.
		input_master();

		Button _registButton = (Button)view.findViewById(R.id.regist_button);
		_registButton.setText(_multipleLanguagesManager.getMessageResource("regist_button"));
		_registButton.setTextColor(_titlesubkeyColor);
		GradientDrawable drawable1 = new GradientDrawable();
		drawable1.mutate();
		drawable1.setShape(GradientDrawable.RECTANGLE);
		drawable1.setCornerRadius(5 * getResources().getDisplayMetrics().density);
		drawable1.setColor(Color.TRANSPARENT);
		drawable1.setStroke(4, _titlesubkeyColor);
		_registButton.setBackgroundDrawable(drawable1);

		_registButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in the order name, first spinner, second spinner, and the first
				// failure shows a short toast and stops. A spinner counts as unchosen when its
				// flag is false, no text was stored, or only the initial callback has been
				// counted.
				if(required1 && (_nameInput.getText().toString().equals("") || _nameInput.getText().toString()==null)){
					showLoadError(_multipleLanguagesManager.getMessageResource("input_error"));
				}else if(required2 && (isSelect1 == false || _spinnerSelected1==null || _spinnerCount1==1)){
					showLoadError(_multipleLanguagesManager.getMessageResource("input_error"));
				}else if(required3 && (isSelect2 == false || _spinnerSelected2==null || _spinnerCount2==1)){
					showLoadError(_multipleLanguagesManager.getMessageResource("input_error"));
				}else{
					NewCityDeliveryAPI();
				}
			}
		});

		// Swiping right asks the activity to pop back; left swipes are ignored.
		view.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext(),Boolean.valueOf(true)) {

			@Override
			public void onSwipeLeft() {
			}

			@Override
			public void onSwipeRight() {
				((BaseActivity) getActivity()).performSwipeRightPopBack();
			}

		});


		return view;
	}


	@Override
	public void onResume() {
		super.onResume();
		view.setOnKeyListener(null);
	}

	@Override
	public void onPause() {
		super.onPause();

		// While paused, the view takes focus and its listener consumes the back key's release by
		// returning true; the press and every other key return false and pass on.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_BACK &&
					event.getAction() == KeyEvent.ACTION_UP) {

					return true;
				}

				return false;
			}
		});

		view.setFocusableInTouchMode(true);
	}



	/**
	 * Wraps the display names in the custom adapter, passing the label as the hint and the
	 * positions, as strings, that must appear as disabled headings.
	 */
	private void setSpinner(Spinner spinner, String[] array, String hint,ArrayList list) {
		//SpinnerAdapterの生成
		TextColoerArrayAdapter arrayAdapter = new TextColoerArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, array,hint,list,spinner);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//Spinnerにアダプタの設定
		spinner.setAdapter(arrayAdapter);
	}


	// 最初の選択通知（初期表示）は無視する
	AdapterView.OnItemSelectedListener spinner1OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int arg2, long arg3) {
			if(_spinnerCount1!=0){
				isSelect1 = true;
				// The chosen text and id are stored only from the second callback on, while the
				// count rises on every callback, including the ignored first one.
				_spinnerSelected1 = (String) spinner1.getSelectedItem();
				_spinnerSelecterdId1 = (int) spinner1.getSelectedItemId();
			}
			_spinnerCount1++;
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};


	/**
	 * Same scheme as spinner1's listener, writing the second spinner's fields.
	 */
	AdapterView.OnItemSelectedListener spinner2OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View viw, int arg2, long arg3) {
			if(_spinnerCount2!=0){
				isSelect2 = true;
				_spinnerSelected2 = (String) spinner2.getSelectedItem();
				_spinnerSelecterdId2 = (int) spinner2.getSelectedItemId();
			}
			_spinnerCount2++;
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
	// ********** 新宅配アカウント登録API **********
	private void NewCityDeliveryAPI() {
		// The callback's preExecute shows a progress dialog, and postExecute dismisses it before
		// it reads result and code.
		NewCityDeliveryAPI asyncJsonLoader = new NewCityDeliveryAPI(new NewCityDeliveryAPI.AsynctaskCallback() {
			@Override
			public void preExecute() {
				m_ProgressDialog = new ProgressDialog(getActivity());
				m_ProgressDialog.setMessage("Loading...");
				m_ProgressDialog.show();
			}
			@Override
			public void postExecute(JSONObject result) {
				if(m_ProgressDialog!=null){
					if(m_ProgressDialog.isShowing()){
						m_ProgressDialog.dismiss();
					}
				}
				// A null result is treated like a network failure; the alert finishes the activity
				// when closed.
				if (result == null) {
					Log.e("result","null");
					showNetworkAlert(_multipleLanguagesManager.getMessageResource("network_error"));
					return;
				} else {
					try {
						// A missing "code" or "result" key throws JSONException, which also ends
						// in the network alert.
						Log.e("result",result.getString("code"));
						// Only result "true" with code "0" marks the user as registered. It then
						// runs the verification request, which pops the whole back stack on a
						// "true" result. result "true" with any other code does nothing.
						if(result.getString("result").equals("true")){
							if(result.getString("code").equals("0")){
								_applicationStateManager.saveUserRegist(true);
								UserCheckAPI();
							}
						}else{
							showNetworkAlert(_multipleLanguagesManager.getMessageResource("network_error"));
						}
					}catch (JSONException e) {
						e.printStackTrace();
						showNetworkAlert(_multipleLanguagesManager.getMessageResource("network_error"));
					}

				}
			}
			@Override
			public void progressUpdate(int progress) {
			}
			@Override
			public void cancel() {
			}
		});
		// The registration URL comes from configuration, with the query parameters built by
		// addParameter appended.
		asyncJsonLoader.execute(addParameter(_configurationManager.getString("registration_api_url", "")));
	}

	/**
	 * Builds the form from the master reply. Element 0 of input_data describes the text field and
	 * elements 1 and 2 the two spinners; each holds a "required" string, a label under another key
	 * that becomes the parameter name, and for spinners a value_list.
	 */
	private void input_master() {
		CityDeliveryCheckAPI asyncJsonLoader = new CityDeliveryCheckAPI(new CityDeliveryCheckAPI.AsyncCallback() {
			@Override
			public void preExecute() {	}
			@Override
			public void postExecute(JSONObject result) {
				// Once the form is gone (left, activity finished or recreated), nothing is shown.
				if (!isAdded()) return;
				if (result == null) {
					showNetworkAlert(_multipleLanguagesManager.getMessageResource("network_error"));
					return;
				} else {
					try {
						JSONArray input_parse = result.getJSONArray("input_data");

						GradientDrawable _intput_drawable = new GradientDrawable();
						_intput_drawable.mutate();
						_intput_drawable.setShape(GradientDrawable.RECTANGLE);
						_intput_drawable.setCornerRadius(5 * getResources().getDisplayMetrics().density);
						_intput_drawable.setColor(Color.parseColor("#ffffcc"));
						_intput_drawable.setStroke(1, Color.parseColor("#666666"));

						// The field key is the object's first name, or its second when the first
						// is "required"; for example, names ["required","nickname"] give the key
						// "nickname", and its value becomes the hint.
						JSONObject param1 = input_parse.getJSONObject(0);
						JSONArray param1Keys = param1.names();
						String param1Key = param1Keys.getString(0);
						if(param1Key.equals("required")){
							param1Key = param1Keys.getString(1);
						}
						_value1 = param1.getString(param1Key);
						required1 = Boolean.valueOf(param1.getString("required"));
						if(required1){
							_nameInput.setBackgroundDrawable(_intput_drawable);
							_need1.setVisibility(View.VISIBLE);
						}
						_key1 = param1Key;
						_nameInput.setHint(_value1);

						JSONObject param2 = input_parse.getJSONObject(1);
						JSONArray param2Keys = param2.names();
						String param2Key = null;
						// Picks the first name that is neither "required" nor "value_list", so
						// names ["required","value_list","area"] give "area". If every name is one
						// of those two, the loop leaves the last name checked.
						for(int i=0;i<param2Keys.length();i++){
							param2Key = param2Keys.getString(i);
							if(!param2Key.equals("required") && !param2Key.equals("value_list")){
								break;
							}
						}
						_value2 = param2.getString(param2Key);
						required2 = Boolean.valueOf(param2.getString("required"));
						if(required2){
							spinner1.setBackgroundDrawable(_intput_drawable);
							_need2.setVisibility(View.VISIBLE);
						}

						JSONArray value_list1 = param2.getJSONArray("value_list");

						ArrayList<String> list1 = new ArrayList<String>();
						ArrayList<String> list_select1 = new ArrayList<String>();
						ArrayList<String> values1 = new ArrayList<String>();
						// Each value_list entry needs name, value and select strings. An entry
						// whose select is "false" has its index recorded, e.g. "2" for the third
						// entry, and the adapter shows that row as a disabled heading.
						for(int i=0;i<value_list1.length();i++){
							JSONObject values = value_list1.getJSONObject(i);
							list1.add(values.getString("name"));
							values1.add(values.getString("value"));
                            if(values.getString("select").equals("false")){
                                list_select1.add(String.valueOf(i));
                            }
						}
						_key2 = param2Key;
						_valueNameList1 = list1.toArray(new String[0]);
						_valueList1 = values1.toArray(new String[0]);
						// The label serves as both the closed spinner's hint and the drop-down
						// prompt.
						setSpinner(spinner1, _valueNameList1, _value2,list_select1);
						spinner1.setPrompt(_value2);

						// Same parsing as element 1, filling the second spinner's key, label and
						// arrays.
						JSONObject param3 = input_parse.getJSONObject(2);
						JSONArray param3Keys = param3.names();
						String param3Key = null;
						for(int i=0;i<param3Keys.length();i++){
							param3Key = param3Keys.getString(i);
							if(!param3Key.equals("required") && !param3Key.equals("value_list")){
								break;
							}
						}
						_value3 = param3.getString(param3Key);
						required3 = Boolean.valueOf(param3.getString("required"));
						if(required3){
							spinner2.setBackgroundDrawable(_intput_drawable);
							_need3.setVisibility(View.VISIBLE);
						}

						JSONArray value_list2 = param3.getJSONArray("value_list");

						ArrayList<String> list2 = new ArrayList<String>();
						ArrayList<String> list_select2 = new ArrayList<String>();
						ArrayList<String> values2 = new ArrayList<String>();
						for(int i=0;i<value_list2.length();i++){
							JSONObject values = value_list2.getJSONObject(i);
							list2.add(values.getString("name"));
							values2.add(values.getString("value"));
                            if(values.getString("select").equals("false")){
                                list_select2.add(String.valueOf(i));
                            }
						}
						_key3 = param3Key;
						_valueNameList2 = list2.toArray(new String[0]);
						_valueList2 = values2.toArray(new String[0]);
						setSpinner(spinner2, _valueNameList2, _value3, list_select2);
						spinner2.setPrompt(_value3);

					} catch (JSONException e) {
						e.printStackTrace();
						showNetworkAlert(_multipleLanguagesManager.getMessageResource("network_error"));
					}
				}
			}
			@Override
			public void progressUpdate(int progress) {
			}
			@Override
			public void cancel() {
			}
		});
		asyncJsonLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,_configurationManager.getString("input_item_master_url", ""));
	}

	/**
	 * Returns apiurl followed by user_id, product_id and the three field parameters, starting with
	 * "?" when apiurl has none and with "&" otherwise. For example, user "U1", product "P9", key1
	 * "name" with input "A B", and keys "area" and "age" left unchosen give
	 * apiurl?user_id=U1&product_id=P9&name=A+B&area=&age=.
	 */
	private String addParameter(String apiurl) {
		String parameter = "";
		String userId = _applicationStateManager.getPointUserId();
		String distribution_item1 =null;
		String distribution_item2 =null;
		String distribution_item3 =null;
		String product_id = null;

		// An empty name still sends its key with an empty value; other text is URL-encoded as
		// UTF-8, which turns spaces into "+".
		if(_nameInput.getText().toString().equals("") || _nameInput.getText().toString()==null){
			distribution_item1 = "&" + _key1 +"=";
		}else{
			try{
				distribution_item1 = "&" + _key1 +"=" + URLEncoder.encode(_nameInput.getText().toString(), "UTF-8");
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				distribution_item1 = "&" + _key1 +"=";
			}
		}

		// 未選択の場合は値を空にする
		if(_spinnerCount1 <= 1){
			distribution_item2 = "&" + _key2+ "=" ;
		}else{
			try{
				// The item id from ArrayAdapter is the row position, so it indexes _valueList1,
				// which runs parallel to the display names. This branch runs only after a user
				// choice (count above 1).
				distribution_item2 = "&" + _key2+ "=" + URLEncoder.encode(_valueList1[_spinnerSelecterdId1], "UTF-8");
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				distribution_item2 = "&" + _key2+ "=";
			}
		}

		// A count of 0 or 1 means no user choice, so the key goes out with an empty value.
		if(_spinnerCount2 <= 1){
			distribution_item3 = "&" + _key3 + "=" ;
		}else{
			try{
				distribution_item3 = "&" + _key3 + "=" + URLEncoder.encode(_valueList2[_spinnerSelecterdId2], "UTF-8");
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				distribution_item3 = "&" + _key3 + "=";
			}
		}

		Log.e("param1",distribution_item1);
		Log.e("param2",distribution_item2);
		Log.e("param3",distribution_item3);

		// プロダクトIDはポイントAPIのURLの末尾から取得
		if (_configurationManager.getString("default_point_api_url", null) != null) {
			// Split with limit 0 drops trailing empty strings, so both ".../points/123" and
			// ".../points/123/" give the product id "123".
			String[] product_id_url = _configurationManager.getString("default_point_api_url", null).split("/", 0);
			product_id = product_id_url[(product_id_url.length - 1)];
		}
		// If either the product id or the user id is missing, no parameters are appended and the
		// bare URL is returned.
		if (product_id != null && userId != null) {

			if(apiurl.indexOf("?")==-1){
				parameter = "?user_id=" + userId + "&product_id=" + product_id + distribution_item1 + distribution_item2 + distribution_item3;
			}else{
				parameter = "&user_id=" + userId + "&product_id=" + product_id + distribution_item1 + distribution_item2 + distribution_item3;
			}
		}
		parameter = apiurl + parameter;
		Log.e("parameter",parameter);
		return parameter;
	}

	/**
	 * Adapter that paints rows in the main text color, shows the label as a hint at position 0
	 * until the user chooses, and renders listed positions as disabled bold headings.
	 */
	private class TextColoerArrayAdapter extends ArrayAdapter<String>{
		private int resourceId;
		private int resourceId2;
		private String Hint;
		private Context context;
		private ArrayList list;
		private Spinner spinner;
		private int select;


		public TextColoerArrayAdapter(final Context context, int textViewResourceId,String[] objects,String hint,ArrayList list,Spinner spinner) {
			super(context, textViewResourceId, objects);
			resourceId = textViewResourceId;
			resourceId2 = textViewResourceId;
			this.context = context;
			this.Hint = hint;
			this.list = list;
			this.spinner = spinner;
		}
		@Override
		public void setDropDownViewResource(int resource){
			// Keeps its own copy of the drop-down layout for getDropDownView to inflate; getView
			// uses the layout given to the constructor.
			resourceId2 = resource;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent){
			View view = convertView;
			// Recycled row views are reused; new ones are inflated from the drop-down layout.
			if(view == null){
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(resourceId2, null);
			}

			CheckedTextView tv = (CheckedTextView) view.findViewById(android.R.id.text1);

			//項目を取得
			String cs = (String)getItem(position);
			//項目の内容を表示
			tv.setText(cs);

			//文字の色を指定
			tv.setTextColor(_maintextColor);

			// Each row starts enabled, because a recycled view may have been a disabled heading.
			tv.setEnabled(true);
			// 選択不可の項目は見出しとして表示
			for(int i=0;i<list.size();i++){
				if(list.get(i).equals(String.valueOf(position))){
					tv.setEnabled(false);
					tv.setCheckMarkDrawable(0);
					tv.setTypeface(Typeface.DEFAULT_BOLD);

					if(position+1<spinner.getCount()){
						select = position+1;
					}else if(position+1>=spinner.getCount()){
						select = 0;
					}
					break;
				}

				// On each list entry that does not match, the theme's single-choice indicator and
				// the normal typeface are applied; a match styles the row as a heading and ends
				// the loop.
				TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.listChoiceIndicatorSingle });
				tv.setCheckMarkDrawable(typedArray.getDrawable(0));
				tv.setTypeface(Typeface.DEFAULT);
			}

			return view;
		}

		@Override
		public boolean isEnabled(int position){
			// Returns false for listed positions, and the drop-down list will not let those rows
			// be chosen; with list ["0","3"], positions 0 and 3 are disabled.
			boolean enabled=true;

			for(int i=0;i<list.size();i++){
				if(list.get(i).equals(String.valueOf(position))){
					enabled = false;
					break;
				}
			}

			return enabled;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater =
					(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(resourceId, null);
			}

			TextView tv = (TextView)view.findViewById(android.R.id.text1);

			//項目を取得
			String cs = (String)getItem(position);
			//項目の内容を表示
			tv.setText(cs);

			//文字の色を指定
			tv.setTextColor(_maintextColor);
			// 初期値表示部分の処理
			if(position == 0 && (spinner == spinner1 ? _spinnerCount1 : _spinnerCount2) <= 1){
				tv.setText("");
				tv.setHint(Hint);
			}
			return view;
		}
	}
	private void showLoadError(String Message){
		// Short toast, used here for validation errors.
		Toast toast = Toast.makeText(getActivity(), Message,
			Toast.LENGTH_SHORT);
		toast.show();
	}


	// 通信失敗アラート
	private void showNetworkAlert(String Message) {
		// Both OK and cancelling the dialog dismiss it and finish the host activity, so each such
		// failure leaves the screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(Message);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				getActivity().finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				getActivity().finish();
			}
		});
		builder.create().show();
	}


	private void Backhome(){
		// Pops back to the first entry inclusive, which empties the fragment back stack; it
		// expects at least one entry.
		FragmentManager fm = getFragmentManager();
		fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

	}



	private void UserCheckAPI() {
		final ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
		final ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(getActivity());
		CityDeliveryCheckAPI asyncJsonLoader = new CityDeliveryCheckAPI(new CityDeliveryCheckAPI.AsyncCallback() {
			@Override
			public void preExecute() {	}
			@Override
			public void postExecute(JSONObject result) {
				// Once the user has left the form, nothing is shown or popped; the check runs
				// again at the next start.
				if (getActivity() == null) {
					return;
				}
				if (result == null) {
					Log.e("result","null");
					showNetworkAlert(_multipleLanguagesManager.getMessageResource("network_error"));
					return;
				} else {
					try {
						Log.e("code",result.getString("code"));
						Log.e("result",result.getString("result"));
						// With result "true" the back stack is popped for any code, but only code
						// "0" saves the registration and sends the profile. Result "false" shows
						// the network alert whatever the code, and any other result does nothing.
						if(result.getString("result").equals("true")){
							if(result.getString("code").equals("0")){
								Log.e("Success","code");
								applicationStateManager.saveUserRegist(true);

								pushProfileSent(result);
							}
							Backhome();
						}else if(result.getString("result").equals("false")){
							if(!result.getString("code").equals("E20050500")){
								showNetworkAlert(_multipleLanguagesManager.getMessageResource("network_error"));
							}
							else{
								showNetworkAlert(_multipleLanguagesManager.getMessageResource("network_error"));
							}
						}
					} catch (JSONException e) {
						showNetworkAlert(_multipleLanguagesManager.getMessageResource("network_error"));
						e.printStackTrace();
					}
				}
			}
			@Override
			public void progressUpdate(int progress) {
			}
			@Override
			public void cancel() {
			}
		});
		// Sent on the thread pool with the same parameters as the registration request, appended
		// to verification_api_url.
		asyncJsonLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,addParameter(configurationManager.getString("verification_api_url", "")));
	}


	/**
	 * Sends three name/value attributes to the push SDK (the language suffix, plus address and age
	 * from the verification reply) and on success records the day as an integer.
	 */
	private void pushProfileSent(JSONObject result) {

		JSONObject language = new JSONObject();
		JSONObject adressJson = new JSONObject();
		JSONObject ageJson = new JSONObject();

		JSONArray attrs = new JSONArray();
		try {

			//language
			language.put("name", "language");
			language.put("value", _multipleLanguagesManager.getLanguagesSuffix());
			attrs.put(language);

			//adress
			adressJson.put("name", "address");
			// An empty or missing value is sent as "-".
			if(TextUtils.isEmpty(result.optString("address"))) {
				adressJson.put("value", "-");
			} else {
				adressJson.put("value", result.getString("address"));
			}
			attrs.put(adressJson);

			//age
			ageJson.put("name", "age");
			if(TextUtils.isEmpty(result.optString("age"))){
				ageJson.put("value", "-");
			}else{
				ageJson.put("value", result.getString("age"));
			}
			attrs.put(ageJson);


			Log.e("プロフィール_アップデート", attrs.toString());
			// Only a successful response stores the last-sent day; an error is logged and nothing
			// is stored.
			PushSDKManager.saveQuestionnaire(attrs, new Response.Listener<SdkResponseDto>() {

				@Override
				public void onResponse(SdkResponseDto arg0) {

					Log.d("pushカテゴリ配信", "通信成功");

					// 自分のプロフィール情報を送信した日を保存（配信完了）
					// Time.month is 0-based, hence the +1. The day is kept as yyyyMMdd digits, so
					// month 3, day 5 become "0305" after the year digits.
					Time todaytime = new Time("Asia/Tokyo");
					todaytime.setToNow();
					_applicationStateManager.sendProfileLastSentDay(
							todaytime.year * 10000 + (todaytime.month + 1) * 100 + todaytime.monthDay);

				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError arg0) {

					Log.e("pushカテゴリ配信", "通信失敗--" + arg0);

				}
			});

		} catch (JSONException e1) {
			// A JSONException while building the attributes skips the SDK call entirely.
			e1.printStackTrace();
		}

	}


}
