/*
 * Shows the account balance, first from values cached in Prefs2 and then from a fresh server
 * request made by UpdateBalanceTask. The same task also redeems a voucher: the button sets reedem
 * and reruns it, so doInBackground calls CmmsApi.redeem instead of CmmsApi.getBalance. On success
 * the task updates the label and writes the amount and symbol back to Prefs2. For a redemption it
 * also shows the recharge value. On failure it turns the server's errorCode into a localized
 * alert. The progress dialog is shown before each request and hidden in onPostExecute, onPause and
 * onDestroy.
 */
package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiBalanceInformation;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.Locale;

import org.json.JSONException;

public class TopUpAccountActivity extends BaseToolbarActivity {
	private static final String TAG = "TopUpAccountActivity";
	private TextView tvbalance;
	private EditText voucher;
	/**
	 * Chooses which request doInBackground makes; only the button click sets it, and the initial
	 * refresh in onCreate runs with it false.
	 */
	private boolean reedem;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);               
		setContentView(R.layout.top_up_account);
		tvbalance = (TextView)findViewById(R.id.balance);
		voucher = (EditText)findViewById(R.id.et); 
		final Button btn = (Button)findViewById(R.id.btn);
		btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showProgressDialog();
                reedem = true;
                new UpdateBalanceTask().execute();
            }
        });
		// Starts disabled because the voucher field starts empty; the watcher below enables it.
		btn.setEnabled(false);
		voucher.addTextChangedListener(new TextWatcher() { 
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { 				 
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){ 
			}

			@Override
			public void afterTextChanged(Editable s) { 
				// Checks only the length, not the characters: 15 characters disables the button,
				// 16 enables it, and 17 disables it again.
				boolean status = (voucher.getText().toString().length() == 16);				
				btn.setEnabled(status);
			}
		});
		// The label shows these cached values from the last successful refresh until the request
		// started below returns.
		String balance = Prefs2.getString(Prefs2.PF.BALANCE_AMOUNT);
		String balanceSymbol = Prefs2.getString(Prefs2.PF.BALANCE_SYMBOL);
		tvbalance.setText(getString(R.string.top_up_account_balance)+" "+balance+", "+balanceSymbol);
		showProgressDialog();
		new UpdateBalanceTask().execute();
	}

	@Override
	protected void onDestroy() {
		hideProgressDialog();
		super.onDestroy();
	}

	@Override
	public void onPause(){   
		hideProgressDialog();
		super.onPause();
	}


	private class UpdateBalanceTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays null when the call throws, and onPostExecute treats null as failure whether the
		 * call threw or returned null.
		 */
		CmmsApiBalanceInformation cbr;

		private String  errorMessage;
		/**
		 * Stays 0 when the exception has no body or the body fails to parse, so the default
		 * message is shown.
		 */
		private int  errorCode;

		protected void onPreExecute(Void result) {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			BaseToolbarActivity.hideProgressDialog();
			// The screen may have been rotated or left while the request ran; its window and views
			// are gone then.
			if (isFinishing() || isDestroyed()) return;

			if(cbr == null)
			{
				DialogInterface.OnClickListener okButton =  new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				};
				String title = getString(R.string.top_up_account_error_title);
				// Codes 50 to 57 each map to their own message; any other value, including the
				// untouched 0, falls to the generic error text.
				switch (errorCode) {
				case 50: 
					errorMessage = getString(R.string.top_up_account_digit_validation_failed);
					break;
				case 51: 
					errorMessage = getString(R.string.top_up_account_no_user_id_found);
					break;
				case 52: 
					errorMessage = getString(R.string.top_up_account_cash_voucher_not_found);
					break;
				case 53: 
					errorMessage = getString(R.string.top_up_account_flash_voucher_can_only_recharge_prepaid_account);
					break;
				case 54: 
					errorMessage = getString(R.string.top_up_account_cant_find_account);
					break;
				case 55: 
					errorMessage = getString(R.string.top_up_account_submission_request_failed);
					break;
				case 56: 
					errorMessage = getString(R.string.top_up_account_authentication_failed);
					break;
				case 57: 
					errorMessage = getString(R.string.top_up_account_cash_voucher_already_redeemed);
					break;

				default: 
					errorMessage = getString(R.string.top_up_account_error_message);
					break;
				}
				GUIUtils.createAlertDialog(TopUpAccountActivity.this, title, errorMessage, okButton, getString(R.string.ok_button), null,
						null, android.R.drawable.ic_dialog_alert);
			}
			else

			{
				double amount = cbr.getBalance();
				String balanceSymbol = cbr.getDisplayName();
				String currencyCode = cbr.getCode();
				// When the server gives no display name, the currency code is used as the country
				// of an otherwise empty Locale, and that locale's display name is shown instead.
				if(balanceSymbol == null || balanceSymbol.isEmpty()) {

					Locale locale = new Locale("", currencyCode);
					balanceSymbol = locale.getDisplayName();
				}

				tvbalance.setText(getString(R.string.top_up_account_balance)+" "+amount+", "+balanceSymbol);
				// The double is stored as text, for example 12.5 becomes "12.5", and onCreate
				// shows exactly that text on the next visit.
				Prefs2.setString(Prefs2.PF.BALANCE_AMOUNT, String.valueOf(amount));
				Prefs2.setString(Prefs2.PF.BALANCE_SYMBOL, balanceSymbol);
				if(reedem)
				{
					DialogInterface.OnClickListener okButton =  new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}

					};
					String rechargeMessage =  cbr.getRechargeValue()+" "+getString(R.string.top_up_account_add_money_message);
					GUIUtils.createAlertDialog(TopUpAccountActivity.this, null, rechargeMessage, okButton, getString(R.string.ok_button), null, null, -1);
				}
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			
			// The domain is set on CmmsApi before every request; the string resource is used when
			// the preference is unset.
			String dominName = Prefs2.getString(Prefs2.PF.UPC_DOMAIN);
			if (dominName == null)
				dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
			
			CmmsApi.setDomainName(dominName);
			
			try {
				if(reedem == false)
					cbr = CmmsApi.getBalance();
				else cbr = CmmsApi.redeem("VOUCHER", voucher.getText().toString());
			} catch (JsonManagerException e) {
				// Only errorCode affects what the user sees, because onPostExecute overwrites
				// errorMessage with a localized string. A JSON parse failure here leaves both
				// fields unchanged.
				try {
					if(e.getBody()!=null){
						errorMessage = e.getBody().getString("errorMessage");
						errorCode = e.getBody().getInt("errorCode");
					}
				} catch (JSONException e1) {
				}
			}
			return null;
		}
	}
}
