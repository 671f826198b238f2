package com.oblezo.android.pico;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

/**
 * About content page: the ABOUT page the CMS sends, or the about_content string array when it
 * sends none.
 */
public class AboutContentActivity extends BaseWebViewActivity {

	/**
	 * The page type selects the CMS page, and the string array is the text used when none arrives.
	 */
	public AboutContentActivity() {
		super(DistributionEnums.ContentPageType.ABOUT, R.array.about_content);
	}
}
