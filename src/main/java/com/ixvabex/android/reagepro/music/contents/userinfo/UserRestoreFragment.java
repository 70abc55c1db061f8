/*
 * Restores a points account from a user ID and PIN typed into this screen. A click on the restore
 * button checks that both fields are filled and asks for confirmation. It then rejects an ID and
 * PIN equal to the stored ones, and otherwise sends a PUT in the background. On success the
 * returned account data is written to ApplicationStateManager and a second check call follows.
 * Depending on its answer, that call sends profile attributes to the push SDK and pops the whole
 * back stack, opens NewAccountRegistFragment, or shows an error that finishes the activity.
 */
package com.ixvabex.android.reagepro.music.contents.userinfo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.point.PointAPIClient;
import com.ixvabex.android.reagepro.music.contents.point.PointJsonBean;
import com.ixvabex.android.reagepro.music.contents.point.PointManager;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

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
 * The fields are filled in onCreateView, and the click handlers and background callbacks read them
 * later, so no handler can run before the view has been created.
 */
public class UserRestoreFragment extends CustomizableFragment {
	// マルチ言語マネージャ
	private MultipleLanguagesManager _multipleLanguagesManager;
	// コンフィグレーションマネージャー
	private ConfigurationManager _configurationManager;
	// idName入力
	private TextView _idPinInputText;
	// ID入力フォーム
	private EditText _idInput;
	// PIN入力フォーム
	private EditText _pinInput;
	// 復元ボタン
	private Button _restoreButton;

	// テキストの色
	private int _subtextColor;
	// 背景色
	private int _mainbackgroundColor;
	// アクセントカラー
	private int _titlesubkeyColor;

	/**
	 * Only non-empty fields are checked; a field holding just spaces counts as filled and still
	 * reaches the confirmation dialog.
	 */
	View.OnClickListener restoreButtononClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// ユーザーID　PINのどっちかが未入力時何もしない
			if (!_idInput.getText().toString().equals("")
					&& !_pinInput.getText().toString().equals("")) {
				setRestoreAlert();
			}
		}
	};

	/**
	 * Builds the screen from configuration values: the colours fall back to black text, a white
	 * background and a cyan accent when their keys are absent.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		//マルチ言語を取得
		_multipleLanguagesManager = MultipleLanguagesManager
				.getInstance(getActivity());

		_configurationManager = ConfigurationManager
				.getInstance(getActivity());
		_subtextColor = _configurationManager
				.getColor(
						"default_contents_sub_text_color",
						Color.BLACK);
		_mainbackgroundColor = _configurationManager
				.getColor(
						"default_contents_base_background_color",
						Color.WHITE);
		_titlesubkeyColor = _configurationManager
				.getColor(
						"default_title_subkey_color",
						Color.CYAN);

		View view = inflater.inflate(R.layout.contents_user_restore,
				container, false);
		LinearLayout background = (LinearLayout) view
				.findViewById(R.id.background);
		background.setBackgroundColor(_mainbackgroundColor);

		//ロゴ画像を取得
		ImageView _logo = (ImageView) view
				.findViewById(R.id.logo);

		// The logo drawable named by the "logo_image" setting is cast to BitmapDrawable, so the
		// configured image has to load as a bitmap drawable.
		BitmapDrawable bitmap = (BitmapDrawable) _configurationManager.loadDrawable(_configurationManager.getString(
				"logo_image", null));
		// The size is density times 280x140, so a density of 1.5 gives 420x210 pixels.
		int width = (int) (getResources().getDisplayMetrics().density * 280);
		int height =  (int) (getResources().getDisplayMetrics().density * 140);
		// Scaling without filtering stretches the logo to the fixed box whatever its own aspect
		// ratio.
		_logo.setImageBitmap( Bitmap.createScaledBitmap(bitmap.getBitmap(), width, height, false));

		_idPinInputText = (TextView) view
				.findViewById(R.id.id_pin_input_text);
		_idPinInputText.setText(_multipleLanguagesManager
				.getMessageResource("input_text"));

		_idPinInputText.setTextColor(_subtextColor);

		// 入力欄のスタイル
		GradientDrawable _intput_drawable = new GradientDrawable();
		// This one drawable object is set as the background of both input fields, so any later
		// change to it shows on both.
		_intput_drawable.mutate();
		// 四角
		_intput_drawable.setShape(GradientDrawable.RECTANGLE);
		// 角の丸み
		_intput_drawable.setCornerRadius(5
				* getResources().getDisplayMetrics().density);
		// 色
		_intput_drawable.setColor(Color.parseColor("#ffffcc"));
		// 線の色
		_intput_drawable.setStroke(1, Color.parseColor("#666666"));

		// A raw input type only selects the phone keypad; nothing here stops other characters from
		// being pasted or typed.
		_idInput = (EditText) view
				.findViewById(R.id.id_input);
		// input ID
		_idInput.setHint(_multipleLanguagesManager
				.getMessageResource("id_input"));
		// 入力タイプ　数字のみ
		_idInput.setRawInputType(InputType.TYPE_CLASS_PHONE);
		// 背景色
		_idInput.setBackgroundDrawable(_intput_drawable);

		_pinInput = (EditText) view
				.findViewById(R.id.pin_input);
		// input Pin
		_pinInput.setHint(_multipleLanguagesManager
				.getMessageResource("pin_input"));
		// 入力タイプ　数字のみ
		_pinInput.setRawInputType(InputType.TYPE_CLASS_PHONE);
		// 背景色
		_pinInput.setBackgroundDrawable(_intput_drawable);

		_restoreButton = (Button) view
				.findViewById(R.id.restore_button);
		// save
		_restoreButton.setText(_multipleLanguagesManager
				.getMessageResource("restore_button"));
		_restoreButton.setTextColor(_titlesubkeyColor);

		// ボタンのスタイル
		GradientDrawable drawable1 = new GradientDrawable();
		drawable1.mutate();
		// 四角
		drawable1.setShape(GradientDrawable.RECTANGLE);
		// 角の丸み
		drawable1.setCornerRadius(5
				* getResources().getDisplayMetrics().density);
		// 塗りつぶしはしない
		drawable1.setColor(Color.TRANSPARENT);
		// 縁取り 4px
		drawable1.setStroke(4, _titlesubkeyColor);

		// The corner radius is scaled by density, but the 4 px stroke is not, so the border looks
		// thinner on dense screens.
		_restoreButton.setBackgroundDrawable(drawable1);

		_restoreButton.setOnClickListener(restoreButtononClickListener);

		// A right swipe asks the activity to pop back; a left swipe is ignored.
		view.setOnTouchListener(new OnSwipeTouchListener(
				((BaseActivity) getActivity()).getApplicationContext(), true) {
			@Override
			public void onSwipeLeft() {

			}

			@Override
			public void onSwipeRight() {
				((BaseActivity) getActivity()).performSwipeRightPopBack();
			}
		});
		// ローカル用タイトル表示は表示しない
		setTitleOverwrite(false);

		return view;
	}

	/**
	 * Confirmation step between the button click and the network call; only the positive button
	 * leads on to userInformationRestore.
	 */
	private void setRestoreAlert() {
		BaseActivity activity = (BaseActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(_multipleLanguagesManager
				.getMessageResource("restore_message_alert"));
		builder.setCancelable(true);

		// 引き継ぐ
		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 入力されたユーザーIDとPINが同じ場合がある　
						ApplicationStateManager applicationStateManager = ApplicationStateManager
								.getInstance(getActivity());
						// If the typed ID and PIN both equal the ones already stored, restoring
						// would change nothing, so an error dialog is shown instead of calling the
						// API.
						if (_idInput.getText().toString()
								.equals(applicationStateManager.getPointUserId())
								&& _pinInput.getText().toString()
										.equals(applicationStateManager.getPointPinCode())) {
							IdentityCheckErrorAlert();
						} else {

							userInformationRestore();
						}
						dialog.dismiss();
					}
				});

		// 戻る
		builder.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	// ユーザー情報を復元するメソッド
	private void userInformationRestore() {
		// The ID and PIN are read here on the UI thread and captured as finals, so later edits to
		// the fields do not affect the request or what gets saved.
		final ApplicationStateManager applicationStateManager = ApplicationStateManager
				.getInstance(getActivity());
		final PointAPIClient client = new PointAPIClient(getActivity());
		final PointManager pointManager = PointManager.getInstance(getActivity());
		final String userId = _idInput.getText().toString();
		final String pinCode = _pinInput.getText().toString();

		// The task receives a single argument, the URL built from the user ID, and reads it as
		// even[0].
		new AsyncTask<String, Void, PointJsonBean>() {
			@Override
			protected PointJsonBean doInBackground(String... even) {
				// ポイントAPIからユーザー情報を取得
				PointJsonBean json = null;
				try {
					// When the device clock fails PointManager's check, no request is made and a
					// failed result with code EA0000004 is built locally.
					if (!pointManager.isClientTimeCorrect()) {
						json = new PointJsonBean();
						json.setResult(false);
						json.setCode("EA0000004");
					} else {
						Map<String, String> params = new HashMap<String, String>();
						params.put("pin_code", pinCode);
						// Only the PIN travels as a body parameter; the user ID is already part of
						// the URL.
						json = client.methodPut(even[0], params);
					}
				} catch (ConnectException e1) {
					/* ネットワーク接続エラー */
					json = new PointJsonBean();
					json.setResult(false);
					json.setCode("EA0000001");
				}
				return json;
			}

			@Override
			protected void onPostExecute(PointJsonBean result) {
				// Returns early only when the fragment has lost its activity and there is nothing
				// to save; a successful result is still stored even if the activity is gone, but
				// the follow-up check call is then skipped.
				if (getActivity() == null && (result == null || !result.isSuccess())) {
					return;
				}
				// 復元時
				if (result == null) {
					// A null result comes from methodPut itself, since both local failure paths
					// build a bean with a code.
					RestoreErrorAlert();
					Log.e("==============", "ユーザーID入力チェックエラー");
				} else if (result.isSuccess()) {
					// ユーザーIDPIN保存
					applicationStateManager.savePointUserId(userId);
					// The ID and PIN must be stored before UserCheckAPI runs, because addParameter
					// reads the user ID back from ApplicationStateManager to build the check URL.
					applicationStateManager.savePointPinCode(pinCode);
					applicationStateManager.savePointUuid(result.getUuid());
					applicationStateManager.savePointAccessToken(result
							.getAccessToken());
					applicationStateManager.savePointPoint(result.getPoint());
					// 未送信ポイント数の初期化
					applicationStateManager.savePointUnsentCount(0L);
					// 前回のポイント送信日を本日に
					applicationStateManager.savePointLastSentDateAllToday();

					/* 都市告知対応 復元時 check APIをここに */
					if (getActivity() != null) {
						// Starts the second request; the rest of the flow continues in its
						// callback.
						UserCheckAPI();
					}

					// Logs the restored UUID, point total and the four attribute values of the
					// result.
					Log.e("==============success",
							result.getUuid()
									+ ":" + result.getPoint() + ":"
									+ result.getAttribute1() + ":"
									+ result.getAttribute2() + ":"
									+ result.getAttribute3() + ":"
									+ result.getAttribute4());

				} else if ("EA0000001".equals(result.getCode())) {
					// EA0000001 is the code set locally when the connection fails, and it gets the
					// same generic restore error as input errors.
					RestoreErrorAlert();
					Log.e("=================", "ネットワークエラー");
				} else if ("EA0000004".equals(result.getCode())) {
					// EA0000004 is the code set locally when the client time check fails.
					DateCheckErrorAlert();
					Log.e("=================", "日付チェックエラー");
				} else {
					// Any other server code shows the generic restore error and logs the code.
					RestoreErrorAlert();
					Log.e("==============", result.getCode()
							+ "入力チェックエラー");
				}

			}
		}
.execute(client
				.getUserTerminalChangeURL(userId));

	}

	// 入力エラーメッセージ
	private void RestoreErrorAlert() {
		// The restore error, date error and identity error dialogs differ only in their message
		// key and just close when OK is pressed.
		BaseActivity activity = (BaseActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(_multipleLanguagesManager
				.getMessageResource("restore_error"));
		builder.setCancelable(true);

		// はい
		builder.setPositiveButton(_multipleLanguagesManager
				.getMessageResource("terms_diaog_ok"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	// 日付チェックエラーメッセージ
	private void DateCheckErrorAlert() {
		BaseActivity activity = (BaseActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(_multipleLanguagesManager
				.getMessageResource("date_check_error"));
		builder.setCancelable(true);

		// はい
		builder.setPositiveButton(_multipleLanguagesManager
				.getMessageResource("terms_diaog_ok"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	// ユーザID等入力エラーメッセージ
	private void IdentityCheckErrorAlert() {
		BaseActivity activity = (BaseActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(_multipleLanguagesManager
				.getMessageResource("identity_check_error"));
		builder.setCancelable(true);

		// はい
		builder.setPositiveButton(_multipleLanguagesManager
				.getMessageResource("terms_diaog_ok"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Replaces the content area with the given fragment and records the step on the back stack
	 * under the name "select", so Back returns here with the reverse slide animation.
	 */
	public void changeFragment(Fragment targetFragment) {
		FragmentManager fragmentManager = getFragmentManager();
		// スタックにつまれる。ここでスタックのstringを指定することで、戻る先を指定可能。
		FragmentTransaction transaction = fragmentManager
				.beginTransaction();

		transaction.addToBackStack("select");
		transaction.setCustomAnimations(R.anim.fragment_slide_right_enter,
				R.anim.fragment_slide_left_exit,
				R.anim.fragment_slide_left_enter,
				R.anim.fragment_slide_right_exit);
		transaction.replace(R.id.content, targetFragment);
		transaction.commit();
	}

	/**
	 * 都市告知 新規登録時のチェックAPI
	 */
	private void UserCheckAPI() {
		// Calls the check API with the stored user ID and a product ID, and sorts its JSON answer
		// into three outcomes: registered, no city chosen yet, or error.
		ConfigurationManager configurationManager = ConfigurationManager
				.getInstance(getActivity());
		final ApplicationStateManager applicationStateManager = ApplicationStateManager
				.getInstance(getActivity());
		CityDeliveryCheckAPI asyncJsonLoader = new CityDeliveryCheckAPI(
				new CityDeliveryCheckAPI.AsyncCallback() {
					@Override
					public void preExecute() {
					}

					@Override
					public void postExecute(JSONObject result) {
						// データ送信できなかった場合
						if (result == null) {
							// A null result means the request could not be completed, so the
							// network alert is shown, and closing it finishes the activity.
							Log.e("result", "null");
							// エラーメッセージ表示
							showNetworkAlert(_multipleLanguagesManager
									.getMessageResource("network_error"));
						} else {
							try {
								Log.e("code", result.getString("code"));
								Log.e("result", result.getString("result"));
								// Both fields are compared as strings; a "true" result with a code
								// other than "0", or a result that is neither "true" nor "false",
								// ends with no dialog and no navigation.
								if (result.getString("result").equals("true")) {
									if (result.getString("code").equals("0")) {
										Log.e("Success", "code");
										// Marks the user as registered before sending the push
										// profile and returning to the top page.
										applicationStateManager
												.saveUserRegist(true);
										pushProfileSent(result);
										Backhome();
									}
								} else if (result.getString("result").equals(
										"false")) {
									// Every "false" code except E20050500 is treated as a network
									// error.
									if (!result.getString("code")
											.equals("E20050500")) {
										showNetworkAlert(_multipleLanguagesManager
												.getMessageResource("network_error"));

									} else {
										// The message template receives the stored user ID and
										// then the PIN, in that order, as its two format
										// arguments.
										newCityReport(String.format(
												_multipleLanguagesManager
														.getMessageResource("alert_message_no_city_report"),
												applicationStateManager
														.getPointUserId(),
												applicationStateManager
														.getPointPinCode()));
									}
								}
							} catch (JSONException e) {
								showNetworkAlert(_multipleLanguagesManager
										.getMessageResource("network_error"));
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
		// Runs on the shared thread pool, so it does not queue behind other AsyncTasks on the
		// serial executor.
		asyncJsonLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				addParameter(configurationManager.getString(
						"verification_api_url", "")));
	}

	/**
	 * Appends user_id and product_id to the given URL; for example "check" with user 123 and
	 * product p42 becomes "check?user_id=123&product_id=p42".
	 */
	private String addParameter(String apiurl) {
		String parameter = "";
		String product_id = "";
		String userId = "";

		final ApplicationStateManager applicationStateManager = ApplicationStateManager
				.getInstance(getActivity());

		if (_configurationManager.getString(
				"default_point_api_url", null) != null) {
			String[] product_id_url = _configurationManager.getString(
					"default_point_api_url", null).split(
					"/", 0);
			// The product ID is the last path segment of the point API URL, so a value ending in
			// "/v1/p42" gives "p42"; split with limit 0 drops trailing empty pieces, so a trailing
			// slash does not leave it empty.
			product_id = product_id_url[product_id_url.length - 1];
		}

		userId = applicationStateManager.getPointUserId();

		if (product_id != null && userId != null) {
			// A URL that already has a query string gets the parameters joined with "&" instead of
			// a second "?".
			if (apiurl.indexOf("?") == -1)
				parameter = "?user_id=" + userId + "&product_id=" + product_id;
			else
				parameter = "&user_id=" + userId + "&product_id=" + product_id;
		}
		return apiurl + parameter;
	}

	/**
	 * Whether the user presses OK or cancels, the dialog finishes the whole activity, not just
	 * this fragment.
	 */
	private void showNetworkAlert(String body) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(body);
		builder.setCancelable(true);

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						getActivity().finish();
					}
				});

		// キャンセルのリスナを登録
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				getActivity().finish();

			}
		});

		// アラート表示
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 街選択されてない旨を通知
	 */

	private void newCityReport(String body) {

		// OK moves on to NewAccountRegistFragment, while cancelling pops the back stack instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(body);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						BaseActivity baseActivity = (BaseActivity) getActivity();
						/*
						 * 街選択画面へ遷移する。
						 */
						NewAccountRegistFragment newAccountRegistFragment = new NewAccountRegistFragment();

						Bundle bundle = new Bundle();
						// The new fragment gets a copy of this fragment's arguments, so changes
						// there do not reach this fragment's bundle.
						bundle.putAll(getArguments());
						newAccountRegistFragment.setArguments(bundle);

						// Turned off before the transaction so that Back on the next screen is not
						// treated as exiting the app.
						baseActivity.setExitOnBack(false);
						changeFragment(newAccountRegistFragment);

					}
				});

		// キャンセルのリスナを登録
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();

				// Cancelling by Back or by a tap outside leaves the city selection flow by popping
				// one back stack entry.
				getFragmentManager().popBackStack();

			}
		});

		// アラート表示
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Push登録された場合、トップページに戻る
	 */
	private void Backhome(){
		//トップページまでバックする。
		FragmentManager fm = getFragmentManager();
		// Popping inclusively up to the id of the first entry clears the whole back stack;
		// getBackStackEntryAt(0) requires at least one entry to be present.
		fm.popBackStack(fm.getBackStackEntryAt(0).getId(),
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Push用アップデート
	 */

	private void pushProfileSent(JSONObject result) {

        	// Sends three name/value pairs (language, address and age) to the push SDK as a
        	// questionnaire, and on success records the day of the send.
        	JSONObject language = new JSONObject();
        	JSONObject adressJson = new JSONObject();
        	JSONObject ageJson = new JSONObject();

       		JSONArray attrs = new JSONArray();

			try {

				language.put("name", "language");
				language.put("value", _multipleLanguagesManager.getLanguagesSuffix());
				attrs.put(language);

				adressJson.put("name", "address");
				// optString returns an empty string for a missing key, so a missing or empty
				// address is sent as "-".
				if (TextUtils.isEmpty(result.optString("address"))) {
					adressJson.put("value", "-");
				} else {
					adressJson.put("value", result.getString("address"));
				}
				attrs.put(adressJson);

				ageJson.put("name", "age");
				// Age follows the same rule, so the SDK always gets a value for each of the three
				// names.
				if (TextUtils.isEmpty(result.optString("age"))) {
					ageJson.put("value", "-");
				} else {
					ageJson.put("value", result.getString("age"));
				}
				attrs.put(ageJson);

				Log.e("プロフィール_アップデート", attrs.toString());

	            // The callbacks run when the SDK answers; failure is only logged, so the last-sent
	            // day stays unchanged and no retry is made here.
	            PushSDKManager.saveQuestionnaire(attrs, new Response.Listener<SdkResponseDto>() {

					@Override
					public void onResponse(SdkResponseDto arg0) {
						Log.d("pushカテゴリ配信", "通信成功");
						//配信ステータス通知用変数に日付をセット

						final ApplicationStateManager asm = ApplicationStateManager
								.getInstance(getActivity());

						// The date is taken in the Asia/Tokyo zone, so the stored day follows the
						// Tokyo calendar whatever the device's own zone is.
						Time todaytime = new Time("Asia/Tokyo");
						todaytime.setToNow();
						// Builds the day as yyyyMMdd digits: year, then month counted from 1, then
						// day, each in two digits. For example, month 3 and day 5 append "0305".
						asm.sendProfileLastSentDay(todaytime.year * 10000 + (todaytime.month + 1) * 100 + todaytime.monthDay);
					}
	            }, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						Log.e("pushカテゴリ配信", "通信失敗--" + arg0);
					}
	            });


			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

}
