/*
 * Shows an account balance: onCreate fills the amount and currency views from values cached in
 * Prefs2 and wires a button that opens the recharge URL with ACTION_VIEW. Every resume starts an
 * UpdateBalanceTask, which sets the CmmsApi domain on a background thread and fetches the balance.
 * Back on the UI thread, the task either shows an error dialog or updates both views and writes
 * the new values back to Prefs2. The cached values are therefore visible first and are replaced
 * only after a fetch succeeds.
 */
package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiBalanceInformation;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

public class BalanceActivity extends BaseToolbarActivity {

	private static final String TAG = "BalanceActivity";

	private TextView amountTv;
	private TextView currencyTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.balance);
		initGui();
	}

	private void initGui() {
		amountTv = (TextView) findViewById(R.id.balance_amount);
		currencyTv = (TextView) findViewById(R.id.balance_currency_symbol);
		
		// Shows the values stored by the last successful fetch, so the screen has content while
		// the network call runs.
		amountTv.setText(Prefs2.getString(Prefs2.PF.BALANCE_AMOUNT));
		currencyTv.setText(Prefs2.getString(Prefs2.PF.BALANCE_SYMBOL));

		Button rechargeBtn = (Button) findViewById(R.id.balance_recharge_button);
		rechargeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_recharge)));
				startActivity(i);
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// A new task is created on each resume because an AsyncTask instance can be executed only
		// once, so every return to this screen refetches.
		new UpdateBalanceTask().execute();
	}

	private class UpdateBalanceTask extends AsyncTask<Void,Void,Void> {

		/**
		 * Written on the background thread in doInBackground and read on the UI thread in
		 * onPostExecute; it stays null when the request fails.
		 */
		CmmsApiBalanceInformation balanceInfo;

		@Override
		protected void onPreExecute () {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			hideProgressDialog();

			// A null value leaves the views and the Prefs2 cache untouched, so the previously
			// cached balance remains on screen behind the dialog.
			if (balanceInfo == null) {

				DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}        
				};

				String title = getString(R.string.getbalance_error_title);
				String text = getString(R.string.getbalance_error_message);

				GUIUtils.createAlertDialog(BalanceActivity.this,title,text,
						okButton,getString(R.string.ok_button),null,null,
						android.R.drawable.ic_dialog_alert);	
			}
			else {
				double amount = balanceInfo.getBalance();
				String currencyCode = balanceInfo.getCurrency();

				// The double is turned into text by concatenation, e.g. 12.5 shows as "12.5" and
				// 10 shows as "10.0".
				amountTv.setText(""+ amount);
				currencyTv.setText(currencyCode);

				// Stores the same strings that were displayed, so the next onCreate shows exactly
				// this value before its own fetch finishes.
				Prefs2.setString(Prefs2.PF.BALANCE_AMOUNT,""+amount);
				Prefs2.setString(Prefs2.PF.BALANCE_SYMBOL,currencyCode);
			}
		}        

		@Override
		protected Void doInBackground(Void... params) {

			// The domain is chosen again before every request, and the default_domain_name
			// resource is used when the preference is unset.
			String dominName = Prefs2.getString(Prefs2.PF.UPC_DOMAIN);
			if(dominName==null)
				dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
			
			CmmsApi.setDomainName(dominName);

			try {
				balanceInfo = CmmsApi.getBalance();
			} catch (JsonManagerException e) {
				Log.d(TAG,"oops: "+e.getMessage());
			}

			return null;
		}

	}
}
