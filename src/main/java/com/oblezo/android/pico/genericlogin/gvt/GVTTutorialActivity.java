package com.oblezo.android.pico.genericlogin.gvt;

import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.pico.BaseToolbarActivity;

/**
 * First screen of the GVT login. The resources hold no tutorial pages, so it goes on to the
 * login screen at once and leaves the back stack.
 */
public class GVTTutorialActivity extends BaseToolbarActivity {

	/**
	 * Finishing right after starting the login screen keeps Back from returning to this empty
	 * screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, GVTLoginActivity.class));
		finish();
	}
}
