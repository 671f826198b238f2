package com.oblezo.android.pico.net;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * Asks the user whether to keep using a Wi-Fi network over which calls failed: allow keeps it,
 * decline keeps it blocked.
 */
public class WifiManagementPopupActivity extends Activity {
	private static final String TAG = "WifiManagementPopupActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final WifiManagmentItem item = (WifiManagmentItem) getIntent().getSerializableExtra("POPUP_NETWORK_ITEM");
		// Started without a network item, the screen closes with nothing shown.
		if (item == null) {
			finish();
			return;
		}
		Log.d(TAG, "popup for " + item);
		android.app.Dialog dialog = GUIUtils.createAlertDialog(this,
				WifiManagmentManager.fixString(item, R.string.notification_hotspot_declined_title),
				WifiManagmentManager.fixString(item, R.string.notification_hotspot_declined_msg),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK keeps the network (ALLOWED), Cancel keeps it blocked (DECLINED).
						WifiManagmentManager.getInstance().setState(item.getNetworkId(), WifiManagmentItem.State.ALLOWED);
						finish();
					}
				}, getString(R.string.ok_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						WifiManagmentManager.getInstance().setState(item.getNetworkId(), WifiManagmentItem.State.DECLINED);
						finish();
					}
				}, getString(R.string.cancel_button), -1);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Dismissing without a button leaves the item's state as it was.
				finish();
			}
		});
	}

	/**
	 * Asks whether to clear the blocked networks, and clears them on OK.
	 */
	public static void settingsResetPopup(Context context) {
		GUIUtils.createAlertDialog(context, context.getString(R.string.clear_hotspots_popup_title),
				context.getString(R.string.clear_hotspots_popup_title), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only OK clears. The Cancel listener does nothing.
						WifiManagmentManager.getInstance().reset();
					}
				}, context.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}, context.getString(R.string.cancel_button), -1);
	}
}
