/*
 * Shows the user's current point balance together with a button that opens the manual.
 * onCreateView reads display colors from configuration, starts a background query of the balance
 * for the stored uuid, sets the header title from the "pointConfirmation" argument and adds
 * right-swipe back navigation. The query saves the server's count locally, registers a new user
 * when the code ends in "500", and starts userPointGain when unsent points are stored. Both
 * background tasks finish on the UI thread by showing the locally stored count, or "0" when none
 * is stored.
 */
package com.ixvabex.android.reagepro.music.contents.point;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.ManualFragment;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;

import java.util.HashMap;
import java.util.Map;

import jp.co.garvebex.SPA000414.R;

public class PointCheckFragment extends CustomizableFragment{

	/**
	 * Set in onCreateView and read later by the background tasks and their UI-thread callbacks.
	 */
	private ApplicationStateManager _applicationStateManager;
	private MultipleLanguagesManager _multipleLanguagesManager;
	private ConfigurationManager _configurationManager;

	private int _titletextColor;				// [ポイント] 文字色
	private int _subtextColor;					// [ポイント] 取得ポイント文字色
	private int _subtitleColor;					// [ポイント] ボタン文字色
	private int _titlekeyColor;					// [ポイント] 背景の色

	private TextView _yourPointText;
	private TextView _yourPoint;
	private Button _useButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The managers must be set before userPointReference runs, because its task reads
		// _applicationStateManager and _multipleLanguagesManager.
		_applicationStateManager = ApplicationStateManager.getInstance(getActivity());
		_multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
		_configurationManager = ConfigurationManager.getInstance(getActivity());

		/* 色の取得 */
		_titletextColor = _configurationManager.getColor("default_contents_title_text_color", Color.WHITE);
		_subtextColor = _configurationManager.getColor("default_contents_sub_text_color", Color.BLACK);
		_subtitleColor = _configurationManager.getColor("default_contents_subtitle_text_color", Color.WHITE);
		_titlekeyColor = _configurationManager.getColor("default_title_key_color", Color.CYAN);

		/* サーバーよりpointを参照する */
		userPointReference();

		/* ヘッダーを設定する */
		final CustomizableHeader header = (CustomizableHeader)getFragmentManager().findFragmentById(jp.co.garvebex.SPA000414.R.id.header);
		// The header fragment may be missing, so the title is set only when it is found.
		if( header != null ){
			/* ヘッダーを設定 */
			header.setTitleText(getArguments().getString("pointConfirmation"));
		}

		/* レイアウトを設定する */
		final View rootView = inflater.inflate(jp.co.garvebex.SPA000414.R.layout.contents_point_point_check, container, false);

		/* 言語設定処理 */
		_yourPointText = (TextView)rootView.findViewById(jp.co.garvebex.SPA000414.R.id.your_point_text);
		_yourPointText.setText(_multipleLanguagesManager.getMessageResource("your_point_message"));
		_yourPointText.setTextColor(_titletextColor);
		_yourPointText.setBackgroundColor(_titlekeyColor);

		// _yourPoint is assigned after the task has already started; onPostExecute is delivered on
		// the main thread and cannot run while onCreateView is still running there, so the view
		// exists by the time the callback writes to it.
		_yourPoint = (TextView) rootView.findViewById(R.id.point);
		_yourPoint.setTextColor(_subtextColor);

		/* ボタンを設定する */
		_useButton = (Button)rootView.findViewById(jp.co.garvebex.SPA000414.R.id.how_to_use);
		// Visible by default; GONE rather than INVISIBLE removes the button from the layout when
		// configuration has no manual.
		_useButton.setVisibility(View.VISIBLE);
		ConfigurationManager configurationManager = ConfigurationManager.getInstance(getActivity());
		if(!configurationManager.hasManual()) {
			/* マニュアルが設定されていない場合ボタンを非表示する */
			_useButton.setVisibility(View.GONE);
		}
		_useButton.setText(_multipleLanguagesManager.getMessageResource("how_to_use"));
		_useButton.setTextColor(_subtitleColor);
		_useButton.setOnClickListener(useButtononClickListener);

		/* タッチイベントを付加する */
		rootView.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity)getActivity()).getApplicationContext(), true) {
			// A right swipe asks the activity to pop back; a left swipe is ignored.
			@Override
			public void onSwipeRight(){
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}

			@Override
			public void onSwipeLeft() {}
		});


		setTitleOverwrite(false);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sets the title again on every resume, not only when the view is first created.
		final CustomizableHeader header = (CustomizableHeader)getFragmentManager().findFragmentById(R.id.header);
		if(header != null) {
			header.setTitleText(getArguments().getString("pointConfirmation"));
		}
	}

	/*
	 * サーバーにユーザー情報を参照する
	 */
	private void userPointReference() {

		// Created on the calling thread and captured by the task for use in the background.
		final PointAPIClient client = new PointAPIClient(getActivity());
		final PointManager pointManager = PointManager.getInstance(getActivity());

		// Runs with the info-reference URL for the stored uuid as params[0].
		new AsyncTask<String, Void, PointJsonBean>() {

			protected PointJsonBean doInBackground(String... params) {
				final Map<String, String> _paramsPost = new HashMap<String, String>();

				/* ポイント保持者参照を送る */
				final PointJsonBean uuidGetJsonBean = new PointJsonBean();
				// GET with an empty parameter map for the current uuid's point information.
				final PointJsonBean pointInformation = client.methodGet(client.getPointInformationReferenceURL(_applicationStateManager.getPointUuid()), _paramsPost);

				// A null bean means no response; nothing is stored, and onPostExecute falls back
				// to the last saved count.
				if (pointInformation == null) {	/* サーバーに接続できない場合ローカルのポイント数を表示する(onPostExecute、UIスレッド) */

				} else {	/* サーバーに接続できたら */

					if (pointInformation.isSuccess()) {	/* 成功の場合 */

						/* 現在のポイント数をローカルへ保存する */
						_applicationStateManager.savePointPoint(pointInformation.getPoint());

						/* 遅延ポイントが存在する場合遅延ポイントを取得する */
						if (_applicationStateManager.getPointUnsentCount() != 0L) {
							// Starts the second task from this background thread, only when a
							// backlog of unsent points is stored.
							userPointGain();
						}
						Log.e("==============success", pointInformation.getPoint());

					} else {	/* 失敗の場合 */

						// Any code ending in "500" triggers userInformationRegistration, which
						// replaces the stored user data with a newly registered user.
						if (pointInformation.getCode().endsWith("500")) {	/* サーバーにユーザーがいない場合ユーザー登録 */
							pointManager.userInformationRegistration();
						} else {
							Log.e("==============", pointInformation.getCode() + ":失敗");
						}

					}
				}
				// Issues the same request again; onPostExecute does not read this result and shows
				// the stored count instead.
				return client.methodGet(params[0], _paramsPost);
			}

			@Override
			protected void onPostExecute(PointJsonBean result) {
				// With no stored count the label reads "0" followed by the localized "point" text;
				// otherwise the stored value comes first.
				if(_applicationStateManager.getPointPoint() == null) {
					/* ローカルにポイント保存がない場合 */
					_yourPoint.setText("0" + _multipleLanguagesManager.getMessageResource("point"));

				} else {
					/* ローカルにポイント保存がある場合 */
					_yourPoint.setText(_applicationStateManager.getPointPoint() + _multipleLanguagesManager.getMessageResource("point"));
				}

			}
		}.execute(client.getPointInformationReferenceURL(_applicationStateManager.getPointUuid()));

	}

	/*
	 * サーバーにポイントを取得する
	 */
	private void userPointGain() {

		final PointAPIClient client = new PointAPIClient(getActivity());
		final PointManager pointManager = PointManager.getInstance(getActivity());
		// The unsent count is read once, on the calling thread; this value is what gets sent and
		// logged, even if the stored count changes meanwhile.
		final long point = _applicationStateManager.getPointUnsentCount();

		new AsyncTask<String, Void, PointJsonBean>() {

			protected PointJsonBean doInBackground(String... params) {
				final PointJsonBean result;
				final Map<String, String> _paramsPost;

				// Runs off the UI thread because the check performs a server time query. Any code
				// other than "0" becomes a failed bean carrying that code, and no PUT is sent.
				String resultCheck = pointManager.pointIntegrityCheck();
				if (!resultCheck.equals("0")) {

					result = new PointJsonBean();
					result.setResult(false);
					result.setCode(resultCheck);

				} else {
					// The PUT carries the access token and the whole unsent backlog as "point".
					_paramsPost = new HashMap<String, String>();
					_paramsPost.put("access_token", _applicationStateManager.getPointAccessToken());
					_paramsPost.put("point", String.valueOf(point));
					result = client.methodPut(params[0], _paramsPost);

				}
				return result;
			}

			@Override
			protected void onPostExecute(PointJsonBean result) {

				// A null response is treated the same as a network error code.
				if (result == null) {	/* 応答なし(通信エラー) */
					result = new PointJsonBean();
					result.setCode(PointManager.ERROE_CODE_NETWORK_ERROR);
				}
				// On success the server's balance replaces the local count and the backlog is
				// cleared.
				if (result.isSuccess()) {	/* 成功の場合 */

					/* 現在のポイント数をローカルへ保存する */
					_applicationStateManager.savePointPoint(result.getPoint());
					/* 未送信ポイントが0にします */
					_applicationStateManager.savePointUnsentCount(0);

					Log.e("==============success", result.getPoint() + ":" + point);

				} else {	/* 失敗の場合 */

					// On a network error the backlog is kept so it can be sent later.
					if (PointManager.ERROE_CODE_NETWORK_ERROR.equals(result.getCode())) {

						Log.e("==============", point + ":\u7d2f\u7a4d\u52a0\u7b97\u5931\u6557\u30db\u309a\u30a4\u30f3\u30c8");

					} else if (PointManager.ERROE_CODE_INCORRECT_DATE_ERROR.equals(result.getCode())) {

						/* 未送信ポイントが0にします */
						_applicationStateManager.savePointUnsentCount(0);
						// A date conflict discards the backlog and calls
						// savePointLastSentDateAllToday.
						_applicationStateManager.savePointLastSentDateAllToday();

						Log.e("==============", "不正チェックエラー");

					} else if (PointManager.NO_UNTRANSMITTED_DATA.equals(result.getCode())) {	/* 未送信ポイントが存在しない場合ポイントを再参照する */

						// Code "1" comes back only when the unsent count is zero, so the new query
						// does not call userPointGain again unless a backlog appears in the
						// meantime.
						userPointReference();

						Log.e("==============", result.getCode() + ":累計加算失敗ポイントなしの場合");

					} else if (PointManager.ERROE_CODE_DEVICE_TIME_IS_INCORRECT.equals(result.getCode())) {

						// タイムが不正であるから、再送しません。
						Log.e("==============", result.getCode() + ":端末日付エラー:" + _applicationStateManager.getPointUnsentCount());

					} else if (result.getCode().endsWith("500")) {

						// Registers a new user, then queries the balance again with the newly
						// saved uuid.
						pointManager.userInformationRegistration();
						userPointReference();

					} else {

						Log.e("==============", result.getCode() + ":ポイント取得失敗:" + _applicationStateManager.getPointUnsentCount());

					}

				}

				// Runs for every outcome, so the label always shows whatever count is stored
				// locally.
				if(_applicationStateManager.getPointPoint() == null) {
					/* ローカルにポイント保存がない場合 */
					_yourPoint.setText("0" + _multipleLanguagesManager.getMessageResource("point"));

				} else {
					/* ローカルにポイント保存がある場合 */
					_yourPoint.setText(_applicationStateManager.getPointPoint() + _multipleLanguagesManager.getMessageResource("point"));
				}

			}
		}.execute(client.getPointInformationUpdateURL(_applicationStateManager.getPointUuid()));

	}

	/** [ポイント] リスナー
	 *  [ポイント] 使い方ボタン
	 */
	View.OnClickListener useButtononClickListener = new View.OnClickListener() { // CHECKSTYLE IGNORE THIS LINE ConstantName

		// Does nothing when the activity already shows a ManualFragment. Otherwise the manual
		// receives this fragment's arguments and is placed through setMenuContent.
		public void onClick(View v) {
			/* 表示中のコンテンツがマニュアルでない場合 */
			if (!(   ((BaseActivity)getActivity()).getContent() instanceof ManualFragment     ) ) {

				final ManualFragment manualFragment = new ManualFragment();
				manualFragment.setTitleOverwrite(false);
				manualFragment.setArguments(getArguments());

				((BaseActivity)getActivity()).setExitOnBack(false);
				((BaseActivity)getActivity()).setMenuContent(manualFragment, null, 3);
			}
		}
	};

}
