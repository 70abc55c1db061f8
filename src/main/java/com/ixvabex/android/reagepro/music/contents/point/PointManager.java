/*
 * Applies the rules for awarding points and stores point state as a process-wide singleton. The
 * constructor builds a map from menu action to its last sent date (yyyyMMdd) and point value,
 * using the "menu" items and the launch points in configuration, and saves it. Integrity checks
 * first confirm the device time with the server, then compare stored dates with today's local
 * date. getPoint runs a check, sends this action's points plus any unsent backlog, and on success
 * stores the balance and clears the backlog; on a network error it adds the points to the backlog.
 * sentPoint, isALREADY_ACQUIRED and isToast carry state between calls, and isToast is read back
 * through isPointGetToast.
 */
package com.ixvabex.android.reagepro.music.contents.point;

import android.content.Context;

import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.ConfigurationManager;

import java.net.ConnectException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointManager {

	/**
	 * Key for launch points in the last-sent-date map, kept next to the menu action keys.
	 */
	public static final String LAUNCH_POINT = "launchPoint";

	/**
	 * Key for the yyyyMMdd date inside each per-action entry; each entry also holds a "point" key.
	 */
	public static final String SENT_DATE = "sentDate";

	/**
	 * Created lazily by getInstance and cleared by refresh.
	 */
	private static PointManager _pointManager = null;

	/** ポイント付与の種類の定数.起動 */
	public static final int POINT_TYPE_STARTING = 0;

	/** ポイント付与正常完了を表すコード */
	public static final String SUCCESS = "0";

	/** ポイント付与未送信日付が存在しないを表すコード */
	public static final String NO_UNTRANSMITTED_DATA = "1";

	/** ポイント付与累積エラー(通信エラー)を表すコード */
	public static final String ERROE_CODE_NETWORK_ERROR = "EA0000001";

	/** ポイント付与　当日に既にポイントを取得している場合に返るコード */
	public static final String ERROE_CODE_POINTS_ALREADY_ACQUIRED = "EA0000002";

	/** ポイント付与　日付が不正の場合に返るコード */
	public static final String ERROE_CODE_INCORRECT_DATE_ERROR = "EA0000003";

	/** ポイント付与　その他の要因でエラーが発生した場合に返るコード */
	public static final String ERROE_CODE_OTHER_ERRORS = "EA0000000";

	/** ポイント付与　端末時刻が正しくありません。 */
	public static final String ERROE_CODE_DEVICE_TIME_IS_INCORRECT = "EA0000004";

	private Context _context = null;

	private ConfigurationManager _configurationManager = null;

	private ApplicationStateManager _applicationStateManager = null;

	/**
	 * Points in the most recent PUT from getPoint, or the amount to add to the backlog after a
	 * network failure.
	 */
	public long sentPoint = 0;

	/** 既存ポイント鑑定結果は成功ですか */
	public boolean isALREADY_ACQUIRED ;

	/**
	 * Set true only after a successful getPoint that sent more than the backlog alone.
	 */
	public boolean isToast ;

	/**
	 * Builds the per-action date map during construction, so later checks find an entry for each
	 * configured action.
	 */
	private PointManager(final Context context) {

		_context = context;

		_configurationManager = ConfigurationManager.getInstance(_context);

		_applicationStateManager = ApplicationStateManager.getInstance(_context);

		setPointLastSentDate();

	}

	/* シングルトンインスタンス取得(マルチスレッド対策) */
	public static synchronized PointManager getInstance(final Context context) {

		// The first caller's context is kept; contexts passed on later calls are ignored until
		// refresh clears the instance.
		PointManager _pointManager1;
		if (_pointManager != null) {
			_pointManager1 = _pointManager;
		} else {
			_pointManager1 = new PointManager(context);
			_pointManager = _pointManager1;
		}

		return _pointManager1;
	}

	/* インスタンスの参照をクリアする */
	public static void refresh() {
		// The next getInstance builds a new instance and runs setPointLastSentDate again.
		_pointManager = null;
	}

	/*
	 * ポイントユーザーかを判断する
	 */
	public boolean isPointUser() {

		final String userId = _applicationStateManager.getPointUserId();

		// A user counts as a point user whenever a user id is stored.
		return userId != null ? true : false;

	}


	/*
	 * ポイント付与済みかチェックを実行する
	 */
	public boolean isPointAcquired(int type) {

		// As written, the result is false for every type, including POINT_TYPE_STARTING.
		boolean result = false;

		switch (type) {
			case POINT_TYPE_STARTING:
				result = false;
				break;
			default:
				break;
		}

		return result;

	}


	/*
	 * ポイント付与対象か（不正端末チェック）　チェックを実行する
	 */
	public boolean isClientTimeCorrect() throws ConnectException {

		final PointAPIClient client = new PointAPIClient(_context);
		// Sends the device clock in epoch milliseconds as client_date.
		PointJsonBean date = client.methodGet(client.getDateTimeCheckURL(), "client_date=" + System.currentTimeMillis());

		// A missing response becomes ConnectException, so callers can tell "no answer" apart from
		// a false answer.
		if (date == null) {
			throw new ConnectException();
		}

		return date.isSuccess();

	}

	//
	// ポイント付与のメニューアイテムが最後に付与した日付の初期化
	//
	private void setPointLastSentDate() {

		// Starts from the stored map when one exists, so entries for actions skipped below are
		// kept as they were.
		Map<String, Map<String, String>> lastSentDateMap = new HashMap<String, Map<String, String>>();

		if (_applicationStateManager.getPointLastSentDate() != null) {
			lastSentDateMap = _applicationStateManager.getPointLastSentDate();
		}

		final Map<String, Map<String, String>> pointLastSentDate = _applicationStateManager.getPointLastSentDate();

		try {
			final Map<String, Map<String, String>> lastSentDate = pointLastSentDate;

			final JSONArray items = _configurationManager.getJSONObject("menu").getJSONArray("items");

			/* MenuItemまでじか検索する */
			for (int i = 0; i < items.length(); i++) {

				final JSONObject item = items.getJSONObject(i);
				final String itemPoints = item.optString("menu_item_points", null);
				final String itemAction = item.optString("menu_item_action_master");

				final Map<String, String> pointInfo = new HashMap<String, String>();

				// Items with no "menu_item_points" or with "0" are skipped. An action with no
				// stored entry gets yesterday's date, which is strictly before today, so it can be
				// awarded today.
				if (itemPoints != null && !"0".equals(itemPoints)) {

					if (lastSentDate == null) {
						pointInfo.put(SENT_DATE, getYesterday());
						pointInfo.put("point", itemPoints);
						lastSentDateMap.put(itemAction, pointInfo);
					} else {
						final Map<String, String> sentDate = lastSentDate.get(itemAction);
						if (sentDate == null) {
							pointInfo.put(SENT_DATE, getYesterday());
						} else {
							pointInfo.put(SENT_DATE, sentDate.get(SENT_DATE));
						}
						// The point value is always taken from current configuration, while an
						// existing sent date is kept.
						pointInfo.put("point", itemPoints);
						lastSentDateMap.put(itemAction, pointInfo);
					}
				}

			}

			// 起動ポイントが最後に取得した日付の設定
			final String launchPoint = _configurationManager.getString("default_launch_points", "0");
			// Launch points default to "0", which adds no LAUNCH_POINT entry.
			final Map<String, String> pointInfo = new HashMap<String, String>();
			if (launchPoint != null && !"0".equals(launchPoint)) {

				if (lastSentDate == null) {
					pointInfo.put(SENT_DATE, getYesterday());
				} else {
					final Map<String, String> sentDate = lastSentDate.get(LAUNCH_POINT);
					if (sentDate == null) {
						pointInfo.put(SENT_DATE, getYesterday());
					} else {
						pointInfo.put(SENT_DATE, sentDate.get(SENT_DATE));
					}

				}
				pointInfo.put("point", launchPoint);
				lastSentDateMap.put(LAUNCH_POINT, pointInfo);
			}

			// Saved only when parsing succeeds; a JSONException leaves the stored map as it was.
			_applicationStateManager.savePointLastSentDate(lastSentDateMap);

		} catch (JSONException e) {

			e.printStackTrace();

		}

	}

	/**
	 * メニューアイテムにポイントが設定されています
	 */
	public int getMenuItemPoint(final String itemAction) {

		// Returns 0 when there is no map, no entry for the action or no "point" value.
		int point = 0;

		final Map<String, Map<String, String>> lastSentDate = _applicationStateManager.getPointLastSentDate();
		if (lastSentDate != null) {
			final Map<String, String> sentDate = lastSentDate.get(itemAction);
			if (sentDate != null && sentDate.get("point") != null) {
				point = Integer.parseInt(sentDate.get("point"));
			}
		}

		return point;

	}

	/*
	 * ポイント付与整合チェック
	 */
	public String pointIntegrityCheck(final String itemAction) {

		// Returned when the time check gets no response.
		String result = ERROE_CODE_NETWORK_ERROR;

		 // ↓ 端末日付チェック
		try {
			if (!isClientTimeCorrect()) {
				return ERROE_CODE_DEVICE_TIME_IS_INCORRECT;
			}
		} catch (ConnectException e) {
			return result;
		}

		long unsentCount = _applicationStateManager.getPointUnsentCount(); // サーバーに対して　累計加算失敗時原内容を保存してる

		Map<String, Map<String, String>> pointLastSentDate = _applicationStateManager.getPointLastSentDate();
		String menuItemSentDate = pointLastSentDate.get(itemAction).get(SENT_DATE);

		// 累計加算失敗ポイントがある場合
		if (unsentCount != 0L) {

			// ↓ カレント日付 < 最終送信日付チェック
			final Set<Entry<String, Map<String, String>>> lastSentDates = pointLastSentDate.entrySet();
			for (final Entry<String, Map<String, String>> entry : lastSentDates) {

				if (isFutureDay(entry.getValue().get(SENT_DATE))) {
					return ERROE_CODE_INCORRECT_DATE_ERROR;
				}

			}

			// Only a date strictly before today counts as eligible; a date equal to today gives
			// ERROE_CODE_POINTS_ALREADY_ACQUIRED.
			if (lastSentDateCheck(menuItemSentDate)) {

				return SUCCESS;
			} else {

				return ERROE_CODE_POINTS_ALREADY_ACQUIRED;
			}

		} else {

			if (lastSentDateCheck(menuItemSentDate)) {

				return SUCCESS;
			} else {

				return ERROE_CODE_POINTS_ALREADY_ACQUIRED;
			}


		}

	}
	/**
	 * Checks only the backlog, without any menu action: "1" when nothing is unsent, "0" when no
	 * stored date is in the future.
	 */
	public String pointIntegrityCheck() {
		String result = ERROE_CODE_NETWORK_ERROR;
		// ↓ 端末日付チェック
		try {
			if (!isClientTimeCorrect()) { //端末時刻が正しくない時

				return ERROE_CODE_DEVICE_TIME_IS_INCORRECT;
			}
		} catch (ConnectException e) {

			return result;
		}

		/* サーバに累計加算失敗原内容がある場合事 */
		if (_applicationStateManager.getPointUnsentCount() != 0L) {

			final Map<String, Map<String, String>> pointLastSentDate = _applicationStateManager.getPointLastSentDate();
			final Set<Entry<String, Map<String, String>>> lastSentDates = pointLastSentDate.entrySet();
			for (final Entry<String, Map<String, String>> entry : lastSentDates) {

				if (!isFutureDay(entry.getValue().get(SENT_DATE))) {
					continue;
				}
				/* 最終送信日付が未来の日付の場合、不整合 */
				return ERROE_CODE_INCORRECT_DATE_ERROR;
			}

			/* 全て正常の場合 */
			return SUCCESS;

		} else { /* サーバに累計加算失敗原内容が無い場合 */

			return NO_UNTRANSMITTED_DATA;

		}

	}

	/**
	 * サーバに累計加算失敗原内容が無い場合、最終送信日付チェック
	 */
	private boolean lastSentDateCheck(final String date) {

		// A null date is never eligible.
		if (date != null && isPastDay(date)) {

			return true;

		} else {

			return false;

		}
	}

	/*
	 * 本日の日付を取得
	 */
	public String getToday() {

		// Uses the default calendar and time zone. The fixed-width yyyyMMdd form puts year, month
		// and day in order of significance, so comparing the values as integers matches calendar
		// order.
		final GregorianCalendar cal = new GregorianCalendar();
		final DateFormat df = new SimpleDateFormat("yyyyMMdd");
		return df.format(cal.getTime());

	}

	/*
	 * 昨日の日付をyyyyMMdd形態で取得
	 */
	public String getYesterday() {

		final GregorianCalendar cal = new GregorianCalendar();
		// Calendar.add handles month and year rollover.
		cal.add(Calendar.DAY_OF_MONTH, -1); // 昨日の日付にする
		final DateFormat df = new SimpleDateFormat("yyyyMMdd");

		return df.format(cal.getTime());
	}

	/*
	 * 過去な日付判定
	 */
	public boolean isPastDay(final String targetDate) {

		final String today = getToday();

		// Strict comparison: today's own date is neither past nor future.
		return Integer.parseInt(today) > Integer.parseInt(targetDate);
	}

	/*
	 * 未来な日付判定
	 */
	public boolean isFutureDay(final String targetDate) {

		final String today = getToday();

		return Integer.parseInt(today) < Integer.parseInt(targetDate);
	}

	/*
	 * ユーザー登録処理
	 */
	public void userInformationRegistration() {

		// Stored point data is cleared before the request, so a failed or missing response leaves
		// none of the old data to be restored.
		final PointAPIClient client = new PointAPIClient(_context);
		final ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(_context);

		/*ポイントに関する保存情報を削除する*/
		applicationStateManager.userInformationClear();


		/* ユーザー登録を送る */
		final PointJsonBean userRegistrationInformation = new PointJsonBean();
		// POST with a null body. On success, the new user id, PIN, uuid and access token are
		// saved.
		final PointJsonBean userInformationResult = client.methodPost(client.getUserInformationRegistrationURL(), (String) null);

		if(userInformationResult != null) {
			if (userInformationResult.isSuccess()) { /* 成功の場合 */

				applicationStateManager.savePointUserId(userInformationResult.getUserId());
				applicationStateManager.savePointPinCode(userInformationResult.getPinCode());
				applicationStateManager.savePointUuid(userInformationResult.getUuid());
				applicationStateManager.savePointAccessToken(userInformationResult.getAccessToken());
				applicationStateManager.saveUserRegist(false);
				applicationStateManager.sendProfileLastSentDay(0);


			} else { /* 失敗の場合 */

				Log.e("==============", userInformationResult.getCode() + ":ユーザ登録失敗");
			}
		}
	}

	/*
	 * ポイント処理
	 */
	public void getPoint(final String action) {

		final ApplicationStateManager applicationStateManager = ApplicationStateManager.getInstance(_context);
		final PointManager pointManager = getInstance(_context);
		final PointAPIClient client = new PointAPIClient(_context);

		// This action's configured points, read from the date map.
		final int addpoint = pointManager.getMenuItemPoint(action);

		String resultCheck;
		PointJsonBean result;
		long point;
		Map<String, String> _paramsPost;

		// Reset on each call, so isPointGetToast reflects only the latest call.
		isToast = false;
		resultCheck = pointManager.pointIntegrityCheck(action);
		result = new PointJsonBean();
		// The action was already rewarded today. With no backlog this becomes a failed result;
		// with a backlog, only the backlog is sent, and isALREADY_ACQUIRED marks the call so no
		// toast is shown.
		if (resultCheck.equals(ERROE_CODE_POINTS_ALREADY_ACQUIRED)) {

			point = applicationStateManager.getPointUnsentCount();
			if(point == 0){ // 累積加算なし
				result.setResult(false);
				result.setCode(resultCheck);
			}
			else { // 累積加算あり
				_paramsPost = new HashMap<String, String>();
				_paramsPost.put("access_token", applicationStateManager.getPointAccessToken());

				sentPoint = point;
				_paramsPost.put("point",String.valueOf(sentPoint));

				isALREADY_ACQUIRED = true; // 累積加算分のみの送信を示すフラグ
				result = client.methodPut(client.getPointInformationUpdateURL(applicationStateManager.getPointUuid()), _paramsPost);
			}

		}else if(!resultCheck.equals("0")){

			// After a network error, only this action's points are kept for queuing.
			if(resultCheck.equals(ERROE_CODE_NETWORK_ERROR)){

				sentPoint = addpoint;
			}
			result.setResult(false);
			result.setCode(resultCheck);

		}else{
			point = applicationStateManager.getPointUnsentCount();

			_paramsPost = new HashMap<String, String>();
			_paramsPost.put("access_token", applicationStateManager.getPointAccessToken());

			// Sends the backlog plus this action's points; for example, a backlog of 30 and an
			// item worth 10 sends 40.
			sentPoint = point + addpoint;
			_paramsPost.put("point",String.valueOf(sentPoint));
			result = client.methodPut(client.getPointInformationUpdateURL(applicationStateManager.getPointUuid()), _paramsPost);
		}

		// No response: sentPoint drops back to this action's points, so in the example above only
		// 10, not 40, goes to savePointUnsentCountAdd while the stored backlog of 30 stays.
		if (result == null) { // 応答なし(通信エラー)は累積加算へ: 今回分のポイントのみ
			result = new PointJsonBean();
			result.setCode(ERROE_CODE_NETWORK_ERROR);
			sentPoint = addpoint;
		}

		// On success the balance is stored, the backlog is cleared and the action's sent date is
		// updated.
		if (result.isSuccess()) { // サーバに送信成功時

			applicationStateManager.savePointPoint(result.getPoint());
			// 累積加算失敗原内容をなくす
			applicationStateManager.savePointUnsentCount(0);

			// 最終送信日付を変える
			applicationStateManager.savePointLastSentDate(action);

			// A toast is shown only for a normal award; the backlog-only flag is cleared for the
			// next call.
			if(isALREADY_ACQUIRED == false){
				isToast = true;
			}else{
				isALREADY_ACQUIRED = false;
				isToast = false;
			}

		} else {

			// Cleared on every failure so the flag does not carry over to the next call.
			isALREADY_ACQUIRED = false;

			if (ERROE_CODE_NETWORK_ERROR.equals(result.getCode())) { // サーバに送信失敗時(ネットワークエラー)

				// サーバに送信失敗すれば累積加算失敗原内容を保存する
				String lastSentDate = applicationStateManager.getPointLastSentDate(action);
				// Points are queued only when the action's last date is before today, and the date
				// is then updated, so a second offline attempt on the same day adds nothing.
				if(pointManager.isPastDay(lastSentDate)){
					applicationStateManager.savePointUnsentCountAdd(sentPoint);
					applicationStateManager.savePointLastSentDate(action);
					Log.e("=================", "オフラインポイント加算");
				}

			} else if (ERROE_CODE_INCORRECT_DATE_ERROR.equals(result.getCode())) { // 日付が不正の場合

				// 未送信ポイントを0にする
				applicationStateManager.savePointUnsentCount(0);
				// A date conflict discards the backlog and calls savePointLastSentDateAllToday.
				applicationStateManager.savePointLastSentDateAllToday();

			} else {

				Log.e("==============", result.getCode() + ":ポイント取得失敗");
			}

		}
	}

	/*
	 * Toastを表示するかを返す
	 */
	public boolean isPointGetToast() {
		// Reports the flag left by the latest getPoint call.
		return isToast;
	}

}
