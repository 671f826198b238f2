/*
 * Shows and edits the stored SIP account settings, then applies them to the phone engine and saves
 * them. onCreate fills five EditText fields from LoginManager's SipParams, strips line-break
 * entries as the user types, and enables, locks or hides each row by its FieldVisibilityStatus.
 * The save button either offers to delete the local account, when no editable field has content,
 * or passes the fields to setSipLogin. setSipLogin resolves transport, authorization name and
 * proxy host and port, updates the account and logs in. It then writes the values back to
 * SipParams, persists them and closes the screen. A true "StartSip" intent extra runs that login
 * at once with the stored values.
 */
package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;

public class AccountActivity extends  BaseToolbarActivity {

	EditText userName_textview;
	EditText authorizationName_textview;
	EditText userPass_textview;
	EditText domain_textview;
	EditText proxyAddress_textview;
	private SipParams sipParams;
	private static final String TAG = "Account";
	private String[] carriageReturnList = { "\\r", "\n" }; // do not allow
															// carriage return
															// on account tabs

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		// The displayed values come from this SipParams; nothing typed here is written back to it
		// until setSipLogin's account update succeeds.
		sipParams = LoginManager.getSipParams();

		LinearLayout userName_LinearLayout = (LinearLayout) findViewById(R.id.LinearLayout_userName);
		userName_textview = (EditText) findViewById(R.id.settingsUserNameET);
		// Trimmed values are kept in locals so a StartSip launch logs in with exactly what is
		// displayed.
		String sipUserName = sipParams.getSipUserName().trim();
		userName_textview.setText(sipUserName);

		LinearLayout autoName_LinearLayout = (LinearLayout) findViewById(R.id.LinearLayout_autoName);
		authorizationName_textview = (EditText) findViewById(R.id.settingsAutoNameET);
		String sipAuthorizationName = sipParams.getSipUserId().trim();
		authorizationName_textview.setText(sipAuthorizationName);

		LinearLayout userPass_LinearLayout = (LinearLayout) findViewById(R.id.LinearLayout_userPass);
		userPass_textview = (EditText) findViewById(R.id.settingsUserPassET);
		String sipUserPassword = sipParams.getSipUserPassword().trim();
		userPass_textview.setText(sipUserPassword);

		LinearLayout domain_LinearLayout = (LinearLayout) findViewById(R.id.LinearLayout_domain);
		domain_textview = (EditText) findViewById(R.id.settingsDomainET);
		String sipProxyDomain = sipParams.getSipProxyDomain().trim();
		domain_textview.setText(sipProxyDomain);

		LinearLayout proxyAdress_LinearLayout = (LinearLayout) findViewById(R.id.LinearLayout_proxyAdd);
		proxyAddress_textview = (EditText) findViewById(R.id.settingsProxyAddresET);

		String sipProxyIp = sipParams.getSipProxyIp().trim();
		int sipProxyPort = sipParams.getSipProxyPort();
		if (sipProxyPort > 0 && sipProxyPort != 5060) {
			sipProxyIp += ":" + sipProxyPort;
		}

		proxyAddress_textview.setText(sipProxyIp);

		// listen to text changes on all fields and strip carriage returns
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}


			@Override
			public void afterTextChanged(Editable s) {
								// Each entry rereads the current text so earlier removals are
								// kept; replacing the Editable fires this watcher again, and that
								// nested call finds nothing left to strip, which ends the
								// recursion.
								for (String filter : carriageReturnList) {
					String filtered_str = s.toString();

					if (filtered_str.contains(filter)) {
						filtered_str = filtered_str.replace(filter, "");
						s.replace(0, s.toString().length(), filtered_str);
					}
				}
			}
		};
		userName_textview.addTextChangedListener(textWatcher);
		authorizationName_textview.addTextChangedListener(textWatcher);
		userPass_textview.addTextChangedListener(textWatcher);
		domain_textview.addTextChangedListener(textWatcher);
		proxyAddress_textview.addTextChangedListener(textWatcher);

		// Applied after the text is set, so locked and hidden fields still hold their stored
		// values for the emptiness check and for login.
		setReadWritePermission(sipParams.getSipUserNameVisibility(), userName_textview, userName_LinearLayout);
		setReadWritePermission(sipParams.getSipUserIdVisibility(), authorizationName_textview, autoName_LinearLayout);
		setReadWritePermission(sipParams.getSipUserPasswordVisibility(), userPass_textview, userPass_LinearLayout);
		setReadWritePermission(sipParams.getSipProxyDomainVisibility(), domain_textview, domain_LinearLayout);
		setReadWritePermission(sipParams.getSipProxyIpVisibility(), proxyAddress_textview, proxyAdress_LinearLayout);

		Button save = (Button) findViewById(R.id.settingsSendSip);

		// show the save button only if at least one field is editable
		if (PicoUtils.checkAtLeastOneVisibilityIs(DistributionUserCOS.FieldVisibilityStatus.READ_WRITE)) {
			save.setVisibility(Button.VISIBLE);
		} else {
			save.setVisibility(Button.INVISIBLE);
		}
		// Stand-alone mode shows the button whatever the field visibilities are.
		if (PicoUtils.isStandAlone()) {
			save.setVisibility(Button.VISIBLE);
		}

		boolean startSip = getIntent().getBooleanExtra("StartSip", false);
		// Logs in straight away with the stored values; on success setSipLogin finishes the
		// activity.
		if (startSip) {
			setSipLogin(sipUserName, sipAuthorizationName, sipUserPassword, sipProxyDomain, sipProxyIp);
		}
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String userName = AccountActivity.this.userName_textview.getText().toString();
				String authorizationName = AccountActivity.this.authorizationName_textview.getText().toString();
				String userPass = AccountActivity.this.userPass_textview.getText().toString();
				String domain= AccountActivity.this.domain_textview.getText().toString();
				String proxyAddress = AccountActivity.this.proxyAddress_textview.getText().toString();

				// Fields that are not READ_WRITE count as empty, so when every editable field is
				// blank the user is asked to delete the account instead of saving.
				if (isAllSipConfigurationEmpty()) {
					//delete account
					AccountActivity.this.displayDeleteAccountPopUp();
				} else {
					// User name and password are required; a blank authorization name or proxy
					// gets a fallback in setSipLogin, while the domain is passed as typed.
					if (userName.equals("") || userPass.equals("")) {
						//cannot login without those fields
						GUIUtils.createToast(AccountActivity.this, AccountActivity.this.getString(R.string.sip_change_error));
					} else {
						setSipLogin(userName, authorizationName, userPass, domain, proxyAddress);
					}
				}
			}
		});

	}

	private void setSipLogin(String userName, String authorizationName, String userPass, String domain, String proxy) {
		int proxyPort;
		Transport transport;
		TransportType transportType;
		
		// Reloaded from LoginManager; the fallbacks and the final writes below all use this
		// instance.
		sipParams = LoginManager.getSipParams();

		if (LoginManager.clrw == null) {
			// Without LoginManager.clrw the stored transport name is used, or UDP when it is null
			// or blank; valueOf throws IllegalArgumentException for a name that is not a
			// TransportType constant.
			if (sipParams.getSipProxyTransport() == null || sipParams.getSipProxyTransport().equals("")) {
				transportType = TransportType.valueOf("UDP");
			} else {
				transportType = TransportType.valueOf(sipParams.getSipProxyTransport());
			}
		} else {
			transportType = LoginManager.clrw.getAcc().getSc().getSst();
		}

		// use the user name as authorization name by default
		String trimmedUserName = userName.trim();
		// Falls back to the user name when the authorization field is blank, and in stand-alone
		// mode whenever that field is not editable; e.g. user "1001" with a locked authorization
		// field logs in as "1001"/"1001".
		if ((authorizationName == null) || authorizationName.equals("")
				|| (PicoUtils.isStandAlone() && (sipParams.getSipUserIdVisibility() != DistributionUserCOS.FieldVisibilityStatus.READ_WRITE))) {
			authorizationName = trimmedUserName;
		}
		authorizationName = authorizationName.trim();
		String trimmedPassword = userPass.trim();
		String trimmedDomain = domain.trim();

		SipURL sipURL = null;
		String proxyHost;
		try {
			Log.e(TAG, "proxy: " + proxy);
			// The host and any port come from SipURL; with no port, -1 is passed to the engine and
			// stored.
			sipURL = new SipURL(proxy.trim());
			// Check if port is specified in the Sip Proxy URL.
			proxyHost = sipURL.getHost();
			Log.e(TAG, "proxyHost: " + proxyHost);
			if (sipURL.hasPort()) {
				Log.e(TAG, "proxyPort: " + sipURL.getPort());
				proxyPort = sipURL.getPort();
			} else {
				// If port is not specified, leave it unset.
				proxyPort = -1;
			}

		} catch (SipException e) {
			// Input that SipURL rejects falls back to the previously stored host and port rather
			// than aborting the save.
			Log.w(TAG, "Invalid proxy input " + proxy);
			proxyHost = sipParams.getSipProxyIp();
			proxyPort = sipParams.getSipProxyPort();
		}
		String displayUserName = sipParams.getSipDisplayName().trim();
		transport = PicoUtils.getTransportType(transportType);

		try {
			if (proxyHost.equals("")) {
				proxyHost = "0.0.0.0";
			} else if (proxyHost.startsWith("/")) { // strip a leading slash
				proxyHost = proxyHost.substring(1);
			}
			MVPhoneCommands.updateAccount(trimmedUserName, authorizationName, trimmedPassword, displayUserName, trimmedDomain, transport, proxyHost, proxyPort);
		} catch (Exception e) {
			// If the update throws, a toast is shown and the method returns before login, so
			// SipParams keep their old values and the activity stays open.
			GUIUtils.createToast(AccountActivity.this, AccountActivity.this.getString(R.string.sip_change_error));
			Log.e(TAG, "update account error", e);
			return;
		}

		// Runs only after the account update succeeded; the stored SipParams change only after
		// both reinit and login have been called.
		PhApp.reinitNetwork(AndroidAdapter.getContext().getApplicationContext());
		MVPhoneCommands.login();

		sipParams.setSipUserName(trimmedUserName);
		sipParams.setSipUserId(authorizationName);
		sipParams.setSipUserPassword(trimmedPassword);
		sipParams.setSipDisplayName(displayUserName);
		sipParams.setSipProxyDomain(trimmedDomain);
		sipParams.setSipProxyTransport(transport.toString());
		sipParams.setSipProxyIp(proxyHost);
		sipParams.setSipProxyPort(proxyPort);

		// Called after all eight setters, so the persisted preferences hold the complete new set.
		sipParams.updateSharedPreferences();
		this.finish();// close this activity

	}

	private boolean isAllSipConfigurationEmpty() {
		return (isSipConfigurationEmpty(sipParams.getSipUserNameVisibility(), userName_textview)
				&& isSipConfigurationEmpty(sipParams.getSipUserIdVisibility(), authorizationName_textview)
				&& isSipConfigurationEmpty(sipParams.getSipUserPasswordVisibility(), userPass_textview)
				&& isSipConfigurationEmpty(sipParams.getSipProxyDomainVisibility(), domain_textview) && isSipConfigurationEmpty(
				sipParams.getSipProxyIpVisibility(), proxyAddress_textview));
	}

	/**
	 * A field counts as empty when it is not READ_WRITE, whatever its text, or when its trimmed
	 * text is blank; e.g. a READ_ONLY domain of "example.org" still counts as empty.
	 */
	private boolean isSipConfigurationEmpty(DistributionUserCOS.FieldVisibilityStatus visable, EditText view) {
		return (visable != DistributionUserCOS.FieldVisibilityStatus.READ_WRITE || view.getText().toString().trim().equals("")); 
	}

	/**
	 * READ_ONLY_HIDDEN gives a hidden, disabled row, READ_WRITE a visible, editable row and
	 * READ_ONLY a visible, disabled row; any other value, including null, leaves the row as the
	 * layout defines it.
	 */
	private void setReadWritePermission(DistributionUserCOS.FieldVisibilityStatus visable, EditText view, LinearLayout layout) {

		if (visable == DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN) {
			layout.setVisibility(View.GONE);
			view.setEnabled(false);
			view.setFocusable(false);
		} else if (visable == DistributionUserCOS.FieldVisibilityStatus.READ_WRITE) {
			layout.setVisibility(View.VISIBLE);
			view.setEnabled(true);
			view.setFocusable(true);
		} else if (visable == DistributionUserCOS.FieldVisibilityStatus.READ_ONLY) {
			layout.setVisibility(View.VISIBLE);
			view.setEnabled(false);
			view.setFocusable(false);

		}
	}

	private void displayDeleteAccountPopUp() {

		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Logs out, waits one second on the dialog's thread, deletes the local SIP
				// settings, then ends the process; an interrupt during the wait just moves on to
				// the deletion.
				MVPhoneCommands.logout();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				sipParams.deleteLocalSipSettings();
				// kill the app process
				android.os.Process.killProcess(android.os.Process.myPid());
			}

		};

		// Cancel does nothing beyond the dialog's own dismissal.
		DialogInterface.OnClickListener cancelButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		};

		PicoUtils.createAlertDialog(this, null, getString(R.string.delete_local_sip_account), okButton, cancelButton);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and still passes the key on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
	    return super.onKeyDown(keyCode, event);
	}

}
