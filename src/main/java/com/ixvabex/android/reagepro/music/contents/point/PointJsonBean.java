/*
 * Carries one point API reply in plain fields, set one at a time and read back through getters,
 * with no parsing or checks of its own. code and attribute1 to attribute4 start empty, the other
 * strings and the history list start null, and result starts false, so a reply that never sets it
 * reads as a failure.
 */
package com.ixvabex.android.reagepro.music.contents.point;

import java.util.List;

/**
 * One reply of the point API, as PointAPIClient.setJsonData fills it. Fields the reply leaves
 * out keep these defaults: callers read getCode() and getAttribute1-3() without a null check, so
 * those start empty.
 */
public class PointJsonBean {

	private boolean result;
	private String code = "";
	private String uuid;
	private String userId;
	private String pinCode;
	private String accessToken;
	private String attribute1 = "";
	private String attribute2 = "";
	private String attribute3 = "";
	private String attribute4 = "";
	/**
	 * point is kept as text; a caller that needs a number must parse it.
	 */
	private String point;
	private List<PointHistoriesBean> pointHistories;

	/** The reply's "result": true when the request succeeded. */
	public boolean isSuccess() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Passing null replaces the empty default, so getCode can then return null after all.
	 */
	public void setCode(String code) {
		this.code = code;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPinCode() {
		return pinCode;
	}

	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAttribute1() {
		return attribute1;
	}

	public void setAttribute1(String attribute1) {
		this.attribute1 = attribute1;
	}

	public String getAttribute2() {
		return attribute2;
	}

	public void setAttribute2(String attribute2) {
		this.attribute2 = attribute2;
	}

	public String getAttribute3() {
		return attribute3;
	}

	public void setAttribute3(String attribute3) {
		this.attribute3 = attribute3;
	}

	public String getAttribute4() {
		return attribute4;
	}

	public void setAttribute4(String attribute4) {
		this.attribute4 = attribute4;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public void setPointHistories(List<PointHistoriesBean> pointHistories) {
		this.pointHistories = pointHistories;
	}
}
