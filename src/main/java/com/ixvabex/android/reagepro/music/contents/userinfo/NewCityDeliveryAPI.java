package com.ixvabex.android.reagepro.music.contents.userinfo;

/**
 * The resident-delivery registration request: a GET on the registration URL whose query carries
 * the user, the product and the form's values, answered like the check requests.
 */
public class NewCityDeliveryAPI extends CityDeliveryCheckAPI {

	public interface AsynctaskCallback extends CityDeliveryCheckAPI.AsyncCallback {
	}

	public NewCityDeliveryAPI(AsynctaskCallback asynctaskCallback) {
		super(asynctaskCallback);
	}
}
