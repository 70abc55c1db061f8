/*
 * Restores a points account on this device from an ID and PIN the user types in. Tapping the
 * button opens a confirmation dialog. If both entries equal the ID and PIN already stored, an
 * identity error is shown; otherwise a background PUT sends the PIN to a URL built from the ID. On
 * success the returned account data replaces the stored account and profile attributes go to the
 * push service, either directly or after a delivery-condition check. The screen then switches to
 * an ID/PIN check screen, while failure codes from the background step choose which error dialog
 * appears.
 */
package com.ixvabex.android.reagepro.music.contents.point;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.userinfo.CityDeliveryCheckAPI;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

import jp.co.garvebex.SPA000414.R;
import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views and managers are assigned in onCreateView; the click listener, the dialogs and
 * addParameter all rely on it having run first.
 */
public class UserInfoRestoreFragment extends CustomizableFragment {


	/**
	 * Both managers are fetched once in onCreateView and reused by the dialogs, the restore
	 * callback and addParameter.
	 */
	private MultipleLanguagesManager _multipleLanguagesManager;
	private ConfigurationManager _configurationManager;

	private EditText _idInput;
	private EditText _pinInput;
	private TextView _idPinInputText;
	private Button	_restoreButton;

	// テキスト色設定用
	private int _subtextColor;
	/**
	 * Filled from configuration keys in onCreateView, falling back to black for sub text and white
	 * for the button label.
	 */
	private int _subtitleColor;

	/*
	 * リスナー
	 */
	View.OnClickListener restoreButtononClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			// Confirmation is offered only when both fields are non-empty; a tap with either field
			// empty does nothing and shows no message.
			if (!UserInfoRestoreFragment.this._idInput.getText().toString().equals("") && !UserInfoRestoreFragment.this._pinInput.getText().toString().equals(""))
				setRestoreAlert();
		}
	};



	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {


		// インスタンス取得
		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
		_configurationManager = ConfigurationManager.getInstance(this.getActivity());

		// テキスト色設定取得
        _subtextColor = _configurationManager.getColor("default_contents_sub_text_color", Color.BLACK);
        _subtitleColor = _configurationManager.getColor("default_contents_subtitle_text_color", Color.WHITE);

		// レイアウト指定
		final View view = inflater.inflate(R.layout.contents_point_user_info_restore, container, false);

		// The header is looked up by id and may be absent, in which case no title is set;
		// getArguments is dereferenced here, so the fragment must be created with arguments.
		final CustomizableHeader header = (CustomizableHeader) this.getFragmentManager().findFragmentById(R.id.header);
		if (header != null)
			header.setTitleText(this.getArguments().getString("restorationUserInfo"));

        this._idPinInputText = (TextView) view.findViewById(R.id.id_pin_input_text);
        _idPinInputText.setText(_multipleLanguagesManager.getMessageResource("input_text"));
        _idPinInputText.setTextColor(_subtextColor);

        this._idInput = (EditText)view.findViewById(R.id.id_input);
		this._idInput.setHint(_multipleLanguagesManager.getMessageResource("id_input"));
		// 入力タイプを電話番号（数字キーパッド）に変更
		this._idInput.setRawInputType(InputType.TYPE_CLASS_PHONE);

		this._pinInput = (EditText) view.findViewById(R.id.pin_input);
		this._pinInput.setHint(_multipleLanguagesManager.getMessageResource("pin_input"));
		// 入力タイプを電話番号（数字キーパッド）に変更
		this._pinInput.setRawInputType(InputType.TYPE_CLASS_PHONE);



		this._restoreButton = (Button) view.findViewById(R.id.restore_button);
		this._restoreButton.setText(_multipleLanguagesManager.getMessageResource("restore_button"));
		this._restoreButton.setTextColor(_subtitleColor);

		int _backgroundColor;

		_backgroundColor = _configurationManager.getColor("default_title_subkey_color", Color.CYAN);

    	final GradientDrawable drawable = new GradientDrawable();
		drawable.mutate();
		drawable.setShape(GradientDrawable.RECTANGLE);
		// Corner radius of 20 dp converted to pixels, so a density of 2.0 gives a 40 px radius.
		final float radius = this.getResources().getDisplayMetrics().density * 20;
		drawable.setCornerRadius(radius);
		drawable.setColor(_backgroundColor);
		this._restoreButton.setBackgroundDrawable(drawable);

		// クリックリスナーのセット
		this._restoreButton.setOnClickListener(this.restoreButtononClickListener);


		// 右にフリックした場合、前の画面へ戻る
		view.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext(), true) {
			@Override
			public void onSwipeLeft() {
			}

			@Override
			public void onSwipeRight() {
				((BaseActivity) UserInfoRestoreFragment.this.getActivity()).performSwipeRightPopBack();
			}
		});

		this.setTitleOverwrite(false);

		return view;

	}



	/*
	 * 本人確認アラート
	 */
	private void setRestoreAlert() {
		// Yes runs the identity check and then either the error dialog or the restore; No and
		// back-cancel only close the dialog.
		BaseActivity activity = (BaseActivity) this.getActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(_multipleLanguagesManager.getMessageResource("restore_message_alert"));
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				ApplicationStateManager _stateManager = ApplicationStateManager.getInstance(UserInfoRestoreFragment.this.getActivity());

				// 本人確認チェック
				// 現在のユーザーIDとPINコードが入力内容と両方一致した場合にはエラーを表示
				if ((UserInfoRestoreFragment.this._idInput.getText().toString().equals(_stateManager.getPointUserId())) && (UserInfoRestoreFragment.this._pinInput.getText().toString().equals(_stateManager.getPointPinCode()))) {
					UserInfoRestoreFragment.this.IdentityCheckErrorAlert();
				} else {
					// Any mismatch starts the restore, including the stored ID entered with a
					// different PIN.
					UserInfoRestoreFragment.this.userInformationRestore();
				}

				dialog.dismiss();
			}
		});

		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}



	/*
	 * ユーザ情報移行
	 */
	private void userInformationRestore() {

		// ID and PIN are read into finals here, on the UI thread, so the background task and its
		// callback never touch the views.
		final ApplicationStateManager stateManager = ApplicationStateManager.getInstance(this.getActivity());
		final PointAPIClient pointAPIClient = new PointAPIClient(UserInfoRestoreFragment.this.getActivity());

		final PointManager pointManager = PointManager.getInstance(UserInfoRestoreFragment.this.getActivity());
		final ConfigurationManager configurationManager = ConfigurationManager.getInstance(UserInfoRestoreFragment.this.getActivity());
		final String userId = this._idInput.getText().toString();
		final String pinCode = this._pinInput.getText().toString();

		// ユーザーTerminalID変更
		AsyncTask<String, Void, PointJsonBean> task = new AsyncTask<String, Void, PointJsonBean>() {
			@Override
			protected PointJsonBean doInBackground(final String... params) {

				PointJsonBean result;

				try {

					// クライアント日時が操作されているかチェック
					if (!pointManager.isClientTimeCorrect()) {
						result = new PointJsonBean();
						result.setResult(false);
						// This code is what onPostExecute matches to show the date-check dialog,
						// and no request is sent in this case.
						result.setCode("EA0000004");

					} else {
						final Map<String, String> obj = new HashMap<String, String>();
						obj.put("pin_code", pinCode);



						// params[0] is the terminal-change URL, and the body carries only the
						// pin_code entry.
						result = pointAPIClient.methodPut(params[0], obj);
					}

				} catch (final ConnectException e) {
					// Only ConnectException is mapped, to the code onPostExecute treats as a
					// network error; any other result from methodPut is passed through unchanged.
					result = new PointJsonBean();
					result.setResult(false);
					result.setCode("EA0000001");
				}


				return result;
			}



			@Override
			protected void onPostExecute(final PointJsonBean result) {
				// Once the fragment has lost its activity, a null or failed result is dropped
				// because every error dialog needs an activity. A successful result still
				// continues so the new account is stored.
				if (UserInfoRestoreFragment.this.getActivity() == null && (result == null || !result.isSuccess())) {
					return;
				}
				if (result == null) {
					UserInfoRestoreFragment.this.RestoreErrorAlert();
					Log.e("==============", "ユーザーID入力チェックエラー");
				} else if (result.isSuccess()) {

					// ユーザー移行
					stateManager.savePointUserId(userId);
					stateManager.savePointPinCode(pinCode);
					stateManager.savePointUuid(result.getUuid());
					stateManager.savePointAccessToken(result.getAccessToken());
					stateManager.savePointPoint(result.getPoint());
					// The unsent count is reset to zero and the last-sent dates are set to today
					// for the newly restored account.
					stateManager.savePointUnsentCount(0L);
					stateManager.savePointLastSentDateAllToday();
					// The user has left: the account is switched, and the screen steps below are skipped.
					if (UserInfoRestoreFragment.this.getActivity() == null) {
						return;
					}

					// ユーザー情報配信
					// 強制配信フラグがある場合は配信条件確認APIを経由し、ない場合は属性情報を直接配信
					if (configurationManager.getBoolean("use_forced_citizen_delivery", false)){

						// On this path the profile sent is address and age from the check
						// response, built in pushProfileSent, rather than the four attributes
						// below.
						UserInfoRestoreFragment.this.UserCheckAPI();

					} else {

						// Four name/value objects are collected in order (language, birthday,
						// gender, prefectures), with "-" sent wherever a value is unknown.
						final JSONObject type1 = new JSONObject();
						final JSONObject type2 = new JSONObject();
						final JSONObject type3 = new JSONObject();
						final JSONObject type4 = new JSONObject();
						//親になるjson
						final JSONArray type = new JSONArray();

						Log.e("getAttribute1",result.getAttribute1());

						try {
							type1.put("name", "language"); 							// キー指定
							type1.put("value", _multipleLanguagesManager.getLanguagesSuffix()); 								// 値指定。 String 。

							// 親のJSONに突っ込む
							type.put(type1);

							type2.put("name", "birthday"); 							// キー指定
							if (result.getAttribute1() != null && !(result.getAttribute1().equals(""))) {
								Log.e("getAttribute1",result.getAttribute1());
								// Attribute 1 is read as yyyyMMdd digits, so "19900115" is sent as
								// "1990/01/15".
								type2.put("value", result.getAttribute1().substring(0, 4) + "/"
										+ result.getAttribute1().substring(4, 6) + "/"
										+ result.getAttribute1().substring(6, 8)); 		// 値指定。 String 。
							} else {
								type2.put("value", "-"); 		// 値指定。 String 。
							}

							// 親のJSONに突っ込む
							type.put(type2);

							type3.put("name", "gender"); 							// キー指定
							// Only the two exact strings map to male or female; anything else,
							// including null, gives "-" because equals is called on the literal.
							if ("男性".equals(result.getAttribute2())) {
								type3.put("value", "male");
							} else if ("女性".equals(result.getAttribute2())) {
								type3.put("value", "female");
							} else {
								type3.put("value", "-");
							}

							// 親のJSONに突っ込む
							type.put(type3);

							type4.put("name", "prefectures"); 							// キー指定
							if (result.getAttribute3() != null) {

								// The position found in spn4_ja indexes push_list, so both arrays
								// must list the same entries in the same order. Each non-matching
								// entry writes "-", and a match overwrites it and breaks, so a
								// match at index 3 sends push_list[3] while no match leaves "-".
								final String[] spn4array = getResources().getStringArray(R.array.spn4_ja);
								for (int i = 0; i < spn4array.length; i++) {
									Log.e("location",result.getAttribute3());
									if (spn4array[i].equals(result.getAttribute3())) {
										// 一致した位置の配信用の値を取得。i=0の場合は未設定として扱う
										String[] push_list = getResources().getStringArray(R.array.push_list);
										if (i == 0) {
											type4.put("value", "-"); 		// 値指定。 String 。
											break;
										} else {
											type4.put("value", push_list[i]);
											break;
										}
									}
									type4.put("value", "-"); 		// 値指定。 String 。
								}
							} else {
								type4.put("value", "-"); 		// 値指定。 String 。
							}

							// 親のJSONに突っ込む
							type.put(type4);

							// 配信依頼
							PushSDKManager.saveQuestionnaire(type, new Response.Listener<SdkResponseDto>() {
								@Override
								public void onResponse(SdkResponseDto arg0) {
									Log.d("pushカテゴリ配信", "通信成功");
								}
							},
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError arg0) {
									Log.d("pushカテゴリ配信", "通信失敗");
								}
							});
						} catch (final JSONException e) {
							e.printStackTrace();
						}
					}

					// The check screen receives a copy of this fragment's arguments, and the top
					// back-stack entry is popped before the new content is shown.
					BaseActivity baseActivity = (BaseActivity) UserInfoRestoreFragment.this.getActivity();
					final IDPINCheckFragment idpinCheckFragment = new IDPINCheckFragment();
					final Bundle bundles = new Bundle();
					bundles.putAll(UserInfoRestoreFragment.this.getArguments());
					idpinCheckFragment.setArguments(bundles);

					baseActivity.setExitOnBack(false);
					UserInfoRestoreFragment.this.getFragmentManager().popBackStack();
					baseActivity.setContent(idpinCheckFragment, BaseActivity.DEFAULT_COMPONENTS);
					Log.e("==============success", result.getUuid()+":"+result.getPoint()+":"+result.getAttribute1()+":"+result.getAttribute2()+":"+result.getAttribute3()+":"+result.getAttribute4());

				} else if ("EA0000001".equals(result.getCode())) {
					// ネットワークエラー
					UserInfoRestoreFragment.this.RestoreErrorAlert();
					Log.e("=================", "ネットワークエラー");
				} else if ("EA0000004".equals(result.getCode())) {
					// 日時チェックエラー
					UserInfoRestoreFragment.this.DateCheckErrorAlert();
					Log.e("=================", "日付チェックエラー");
				} else {
					UserInfoRestoreFragment.this.RestoreErrorAlert();
					Log.e("==============", result.getCode() +"入力チェックエラー");
				}

			}
		};
		// The terminal-change URL is built from the entered ID and passed as params[0]; the PIN is
		// sent as the PUT body.
		task.execute(pointAPIClient.getUserTerminalChangeURL(userId));


	}




	/*
	 * 移行エラーアラート
	 */
	private void RestoreErrorAlert() {
		// Used for a null result, the network code and any unrecognized code; its single OK button
		// only closes it.
		BaseActivity activity = (BaseActivity) this.getActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(_multipleLanguagesManager.getMessageResource("restore_error"));
		builder.setCancelable(true);
		builder.setPositiveButton(_multipleLanguagesManager.getMessageResource("terms_diaog_ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}


	/*
	 * 日時チェックエラーアラート
	 */
	private void DateCheckErrorAlert() {
		// Used only for the code set when the client clock check fails before any request is made.
		BaseActivity activity = (BaseActivity) this.getActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(_multipleLanguagesManager.getMessageResource("date_check_error"));
		builder.setCancelable(true);
		builder.setPositiveButton(_multipleLanguagesManager.getMessageResource("terms_diaog_ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}


	/*
	 * 本人確認チェックエラー
	 */
	private void IdentityCheckErrorAlert() {
		// Used when the entered ID and PIN equal the stored ones, so a restore onto the account
		// already in use is refused.
		BaseActivity activity = (BaseActivity) this.getActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(_multipleLanguagesManager.getMessageResource("identity_check_error"));
		builder.setCancelable(true);
		builder.setPositiveButton(_multipleLanguagesManager.getMessageResource("terms_diaog_ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}


	// 移行先ユーザーが市民向け配信条件を満たしているか確認
	private void UserCheckAPI(){

		// Runs only after the restored ID has been saved, so addParameter puts the new user_id on
		// the request. Only a result of "true" with code "0" marks the user registered and sends
		// the profile. A null response, any other values or a missing key (caught as
		// JSONException) only logs.
		final ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
		final ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(getActivity());

		CityDeliveryCheckAPI cityDeliveryCheckAPI = new CityDeliveryCheckAPI(new CityDeliveryCheckAPI.AsyncCallback() {

			@Override
			public void preExecute() {
			}

			@Override
			public void postExecute(JSONObject json) {

				if (json==null) {
					Log.e("result","null");
				}else{

					try {
						// APIから戻ってきたjsonのresult値がtrueかfalse
						if (json.getString("result").equals("true")){
							//code値が0かERROR文字列
							if (json.getString("code").equals("0")){
								Log.e("Success","code");

								applicationStateManager.saveUserRegist(true);

								pushProfileSent(json);

								return;
							}
						}
					} catch (JSONException e) {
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

		// The thread-pool executor lets the check run alongside other AsyncTasks instead of
		// queueing behind them. A missing URL key yields an empty base URL.
		cityDeliveryCheckAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addParameter(configurationManager.getString("verification_api_url", "")));


	}

	/**
	 * Appends user_id and product_id as query parameters to the given URL, starting with "?" when
	 * the URL has none and "&" otherwise; for example "base?x=1" becomes
	 * "base?x=1&user_id=…&product_id=…".
	 */
	private String addParameter(String apiurl){
		String parameter = "";

		String product_id = "";
		final ApplicationStateManager _applicationStateManager = ApplicationStateManager.getInstance(getActivity());

		// コンフィグのポイントAPIのURL（"default_point_api_url"の値）から、末尾のパスをプロダクトIDとして切り出す

		if( _configurationManager.getString("default_point_api_url", null) != null){

			String str = _configurationManager.getString("default_point_api_url", null);
			String[] array = str.split("/", 0);
			// The product ID is the last path segment, so "a/b/xyz" gives "xyz"; split with limit
			// 0 drops trailing empty strings, so "a/b/xyz/" also gives "xyz". Without the config
			// key, product_id stays empty rather than null.
			product_id = array[array.length - 1];

		}

		// アプリステートマネージャから、user_id を取得
		String user_id = _applicationStateManager.getPointUserId();

		// product_id is never null here, so only a missing stored user ID leaves the URL without
		// parameters.
		if (product_id != null && user_id != null){

			if( apiurl.indexOf("?") == -1){

				// 既存パラメータがない場合、「?」で開始、既存パラメータの後ろに付け足す場合「&」で追加
				parameter ="?"+"user_id="+user_id+"&"+"product_id="+product_id;
			} else {
				parameter = "&"+"user_id="+user_id+"&"+"product_id="+product_id;
			}
		}

		return apiurl + parameter;

	}


	/**
	 * Sends language, address and age to the push service, taking address and age from the
	 * delivery-check response. optString returns an empty string for a missing key, so an absent
	 * field is sent as "-".
	 */
	private void pushProfileSent(final JSONObject json){

		JSONObject type1 = new JSONObject();

		JSONObject adressJson = new JSONObject();
		JSONObject ageJson= new JSONObject();
		//親になるjson
		JSONArray type = new JSONArray();


		try {
			type1.put("name", "language"); 							// キー指定
			type1.put("value", _multipleLanguagesManager.getLanguagesSuffix()); 								// 値指定。 String 。
			// 親のJSONに突っ込む
			type.put(type1);

			adressJson.put("name", "address"); 							// キー指定
			if (!TextUtils.isEmpty(json.optString("address"))) {
				adressJson.put("value", json.getString("address")); 		// 値指定。 String 。
			} else {
				adressJson.put("value", "-"); 																	// 値指定。 String 。
			}

			type.put(adressJson);

			ageJson.put("name", "age"); 							// キー指定
			if (!TextUtils.isEmpty(json.optString("age"))) {
				ageJson.put("value", json.getString("age")); 		// 値指定。 String 。
			} else {
				ageJson.put("value", "-"); 																	// 値指定。 String 。
			}

			type.put(ageJson);

			Log.e("プロフィール_アップデート", type.toString());
			PushSDKManager.saveQuestionnaire(type, new Response.Listener<SdkResponseDto>() {
				@Override
				public void onResponse(SdkResponseDto arg0) {
					Log.d("pushカテゴリ配信", "通信成功");
					// Only a successful upload records the send day; on failure the last-sent day
					// is left unchanged.
					ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(UserInfoRestoreFragment.this.getActivity());
					Time todaytime = new  Time( "Asia/Tokyo" );
					todaytime.setToNow();
					// Time.month is zero-based, hence the +1. The day is kept as yyyyMMdd digits, so
					// month 3, day 5 become "0305" after the year digits.
					applicationStateManager.sendProfileLastSentDay(todaytime.year * 10000 + (todaytime.month + 1) * 100 + todaytime.monthDay);
				} }, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError arg0) {
					// A failed upload is only logged and is not retried here.
					Log.e("pushカテゴリ配信", "通信失敗--" + arg0);
				} }); } catch
			(final JSONException e) { e.printStackTrace(); } }


} // End class
