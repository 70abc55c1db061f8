/*
 * Holds one point-history entry as text, filled only through its setters; every field starts null
 * and stays null when the entry leaves it out.
 */
package com.ixvabex.android.reagepro.music.contents.point;

/**
 * One entry of a point reply's "histories" array, as PointAPIClient.setJsonData fills it.
 */
public class PointHistoriesBean {

	private String id;
	private String userEntityId;
	private String pointId;
	/**
	 * pointDiff and pointHist are strings; nothing here converts them to numbers.
	 */
	private String pointDiff;
	private String pointHist;
	private String logDate;
	private String logType;

	public void setId(String id) {
		this.id = id;
	}

	public void setUserEntityId(String userEntityId) {
		this.userEntityId = userEntityId;
	}

	public void setPointId(String pointId) {
		this.pointId = pointId;
	}

	public void setPointDiff(String pointDiff) {
		this.pointDiff = pointDiff;
	}

	public void setPointHist(String pointHist) {
		this.pointHist = pointHist;
	}

	public void setLogDate(String logDate) {
		this.logDate = logDate;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}
}
