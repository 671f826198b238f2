/*
 * Builds the shared toolbar and title bar that the app's screens inherit, and keeps its icons in
 * step with the phone's registration state, the XMPP connection, a hot forwarding setting and an
 * IN toggle. Login state, XMPP state and VoIP policy events can arrive off the UI thread, so each
 * callback posts its work to the activity's handler, which onCreate creates before registering the
 * callbacks. onCreate registers the login and XMPP callbacks and onDestroy removes them, while
 * onResume and onPause pair the VoIP policy callback under the same condition. The progress
 * dialog, the location dialog and the title realignment counter are static, so every instance of
 * this class shares them. Title bar views are looked up in setContentView(int), with
 * updateCustomTitleBar looking them up again later if connectionImage is still null.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.CmmsAttributes;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.XMPPCallbackHandler;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.data.ExternalStatisticsManager;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.gcm.MissedCall.MissedCalls;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.location.ACLocationManagerWrapper;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.net.NetUtils;
import com.oblezo.android.pico.paltel.CMMSLoginActivity;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener;
import com.oblezo.android.pico.pelephone.PelephoneLoginHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.MVPhoneDataStateListener;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.android.pico.xmpp.XMPPProfileActivity;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class BaseToolbarActivity extends BaseActivity{

    /**
     * Request code for startActivityForResult when either location dialog opens the system
     * location settings.
     */
    public static final int LOCATION_ENABLE_REQUEST = 1201;

    /**
     * Item id that onOptionsItemSelected maps to opening the settings tab; other ids go to the
     * superclass.
     */
    private static final int MENU_SETTINGS = 2001;
    /**
     * True for each new instance; while it stays true, every login state event calls
     * onFirstRegister, which clears it only once the phone reports registered.
     */
    public boolean firstRegister = true;
    /**
     * Makes the account screen check in onFirstRegister run at most once per instance.
     */
    private boolean accountActivityChecked = false;
    /**
     * Set true in onCreate, onResume and onNewIntent, and false in onPause.
     */
    public boolean activityOnForeground = false;
    public static String JID = "JID";
    private static final String TAG = "BaseActivity";
    /**
     * Registration icon in the title bar; it stays null until setContentView(int) or
     * updateCustomTitleBar finds it, and the display methods check for null before using it.
     */
    private ImageView connectionImage = null;
    private ImageView networkStatusIV;
    private ImageView networkTypeIV;
    private TextView networkNameTV;
    private TextView timeTV;
    private ImageView xmppIcon;
    private ImageView pelephoneINCheckbox = null;
    private ImageView hotForwarding;
    private View titleContainer = null;
    /**
     * Created in setContentView(int) only, so it stays null for screens that use
     * setContentView(View); adjustTitleBar checks for that.
     */
    public Toolbar toolBar;

    /**
     * Read once, inside setContentView(int), so a subclass must set it before that call for the
     * toolbar to be hidden.
     */
    public boolean showTitleBar = true;
    /**
     * Read on each call to the display methods; when false, the connection icon is given no click
     * listener and so opens no info screen.
     */
    public boolean enableTitleBarAction = true;

    public boolean executeFinish = false;
    /**
     * Static, so one dialog is shared by every instance; createAlertDialog skips a new dialog
     * while this one is showing.
     */
    public static Dialog locationDialog = null;

    /**
     * Process-wide count of automatic title realignments made by updateCustomTitleBar.
     */
    private static int adjustCount = 0;
	
	/**
	 * Registered in onCreate and removed in onDestroy; the event may arrive on any thread, so the
	 * GUI work is posted to the handler created in onCreate.
	 */
	CallBackHandler.LoginStateChangeGUI loginStateChangeGUI = new CallBackHandler.LoginStateChangeGUI() {
		@Override
		public void loginStateChangeGUI() {
			if ( handler != null) {
				handler.post(new Runnable() {
					public void run() {
						// onFirstRegister runs on each event until it clears firstRegister, and
						// the title bar is refreshed on every event.
						if(firstRegister){
							onFirstRegister();
						}
						updateNetworkStatusGUI();
					}
				});
			}
			
		}
	};
	
	/**
	 * On the first login event that finds the phone registered, this starts the missed call sync
	 * when enabled by resource and sends a one-time statistic with the SIP phone number on the
	 * first CMS connection. Separately from registration, the first call on an instance also
	 * checks whether the account screen must open.
	 */
	public void onFirstRegister() {
		// The flag is cleared only once the phone is registered, so the registration work runs
		// once per activity instance, on the first event that finds the phone registered.
		if(MVPhoneCommands.isRegistered()) {
			firstRegister = false;
			Log.d(TAG, "first register");
			// Push mechanism
			if(PicoUtils.getStringBoolean(R.string.enable_gcm)) {
				GCMWrapper.initMissedCallParams();
			    MissedCalls.startSyncMissedCalls(AndroidAdapter.getContext());
		    }
			if(Prefs.isFirstCMSConnection()){
				Prefs.setFirstCMSConnection();
				ExternalStatisticsManager.sendAppsflyerstatistic(0, CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.CMS_SIP_PHONE_NUMBER));
			}
		}
		// The flag is taken and set before the test, so the account check happens on the first
		// call only, even when its conditions fail then and hold later.
		boolean checkAccount = !accountActivityChecked;
		accountActivityChecked = true;
		if(checkAccount && !Prefs.readSipUserNameFromSharedPreferences() && PicoUtils.isStandAlone() && LoginManager.getClrw() != null){
			openAccountActivity();
		}
	}
	
	/**
	 * Checks its conditions again before starting AccountActivity; the context from AndroidAdapter
	 * need not be an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK when starting an
	 * activity from a non-Activity context.
	 */
	private void openAccountActivity(){
		if(PicoUtils.isStandAlone() && !Prefs.readSipUserNameFromSharedPreferences()){
			Intent callingIntent = new Intent(AndroidAdapter.getContext(),AccountActivity.class);
			callingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AndroidAdapter.getContext().startActivity(callingIntent);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The handler is created on the thread running onCreate, the main thread, before the
		// callbacks below can post to it.
		activityOnForeground = true;
		handler = new Handler();
	    super.onCreate(savedInstanceState);
		className = getClass().getName();

		// Current activity is set here and in onResume, and cleared in onPause and onDestroy.
		PhApp.setCurrentActivity(this);

		// Both registrations are undone in onDestroy; the handler created above must exist before
		// either callback fires.
		CallBackHandler.registerLoginStateChangeGUICallBack(loginStateChangeGUI);
		XMPPCallbackHandler.registerXMPPStateChangedCallback(xmppStateChangedCallback);
	}

	/**
	 * Only delegates: no toolbar is built on this path, so toolBar stays null and the title icons
	 * are looked up later by updateCustomTitleBar.
	 */
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		// The toolbar is added to a detached holder, while the findViewById calls below search the
		// view set by super.setContentView. (Inflating the layout a second time for this would
		// create its <fragment> elements twice, which the fragment manager rejects.)
		final View view = new LinearLayout(this);
		// Inflated with attachToRoot false and then added at index 0, so the title bar is the
		// first child of the holder.
		final View customTitleBar = LayoutInflater.from(this).inflate(R.layout.custom_title_bar, (ViewGroup) view, false);
		ViewGroup root = (ViewGroup) view;
		// add toolbar to view
		root.addView(customTitleBar, 0);
		// The toolbar is taken from the inflated title bar, while the icons below come from the
		// activity's content view.
		toolBar = ((Toolbar) customTitleBar.findViewById(R.id.toolbar));
		toolBar.setTitle("");

		// These lookups search the layout set by super.setContentView, which must contain
		// title_bar_client_state_iv because its visibility is set right after.
		connectionImage = (ImageView) findViewById(R.id.title_bar_client_state_iv);
		xmppIcon = (ImageView) findViewById(R.id.xmpp_icon);
		hotForwarding = (ImageView) findViewById(R.id.hot_forwarding);
		pelephoneINCheckbox = (ImageView) findViewById(R.id.title_bar_pele_switch);

		// The connection icon is hidden on the CMMS login screen only when the resource flag asks
		// for it; every other screen shows it.
		if ((this instanceof CMMSLoginActivity) && (PicoUtils.getStringBoolean(R.string.hide_bar_connection_image))){
			connectionImage.setVisibility(View.GONE);
		}
		else{
			connectionImage.setVisibility(View.VISIBLE);
		}

		if (showTitleBar)
			toolBar.setVisibility(View.VISIBLE);
		else
			toolBar.setVisibility(View.GONE);

		// getResources is overridden, so this drawable comes from PhApp.customResource.
		final Drawable d = getResources().getDrawable(R.drawable.ic_action_overflow);
		toolBar.setOverflowIcon(d);

		// Makes the toolbar the action bar, so its options menu goes through onCreateOptionsMenu
		// and onPrepareOptionsMenu below.
		setSupportActionBar(toolBar);

	}

	/**
	 * Called on window focus changes, from updateNetworkStatusGUI's posted runnable and from the
	 * XMPP callback. It finds the icons if setContentView(int) did not, redraws the registration
	 * icon and realigns the title a limited number of times.
	 */
	private void updateCustomTitleBar() {
		if (connectionImage == null) {
			// getting the title bar from the current and not from the parent
			connectionImage = (ImageView) findViewById(R.id.title_bar_client_state_iv);
			xmppIcon = (ImageView) findViewById(R.id.xmpp_icon);
			pelephoneINCheckbox = (ImageView) findViewById(R.id.title_bar_pele_switch);
		}


		displayCustomTitleRegistrationImage();

		// adjustCount is static, so the count is shared by every instance of this class. Once
		// updateCustomTitleBar has run 14 times in the process, focus changes and state updates
		// stop realigning the title, and only onPrepareOptionsMenu still calls adjustTitleBar.
		if(adjustCount < 14){
			adjustCount++;
			adjustTitleBar(false);
		}

	}

	public void showProgressDialog() {
		showProgressDialog(this);
	}
	/**
	 * Static and shared: while a dialog exists, further calls do nothing, so nested requests show
	 * a single dialog. Any Throwable, such as a failure to show the window, is logged and not
	 * thrown.
	 */
	public static void showProgressDialog(Context context) {
		try{
			if (progressDialog == null) {
				// The dialog is built with the caller's context and cannot be cancelled by the
				// user; only hideProgressDialog removes it.
				progressDialog=new ProgressDialog(context);
				progressDialog.setMessage(context.getResources().getString(R.string.progress_dialog_connection_msg));
				progressDialog.setTitle(context.getResources().getString(R.string.progress_dialog_connection_title));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}
		catch (Throwable th){
			Log.e(TAG, "showProgressDialog error", th);
		}
	}


	/**
	 * One dialog for the whole process; hideProgressDialog cancels it and sets it back to null so
	 * the next show builds a fresh one.
	 */
	private static ProgressDialog progressDialog ;

	public static void hideProgressDialog() {
		try {
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}
		}
		catch (Throwable th){
			Log.e(TAG,"hideProgressDialog error", th);
		}
	}

	/**
	 * Set when a toggle request starts and cleared in onPostExecute, so taps during a request
	 * start no second one.
	 */
	private boolean hotForwordingRunning = false;

	/**
	 * Runs only when the hot forwarding feature flag is on and the layout has the icon. Each call
	 * replaces the click listener and, when show is true, draws the icon from the stored
	 * attribute.
	 */
	public void displayHotForwarding(boolean show) {

		if ((PicoUtils.getStringBoolean(R.string.hot_mobile_enable)) && (hotForwarding != null)) {


			hotForwarding.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (!hotForwordingRunning) {
						// The request sends the negated value: a stored true sends "false" and, on
						// success, switches the icon to calls_off.
						boolean state = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.HOT_FORWARDING);
						boolean newState = !state;
						hotForwordingRunning = true;

						// doInBackground sends the attribute off the UI thread; onPostExecute runs
						// on the UI thread, hides the progress dialog and updates the icon or
						// shows a toast.
						AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
							private boolean res;
							private int errorCode = -1;

							@Override
							protected void onPostExecute(Void result) {
								BaseToolbarActivity.hideProgressDialog();
								super.onPostExecute(result);
								// On success the new value is written into the login record and
								// saved through OfflineMode, and the icon follows newState rather
								// than a fresh read.
								if (res) {
									// load Hot Forwarding to bar

									LoginManager.getClrw().setAttribute(CmsCmmsAttribute.HOT_FORWARDING.getKey(), String.valueOf(newState));
									OfflineMode offlineMode = new OfflineMode(null);
									offlineMode.saveClrw(LoginManager.getClrw());

									if (newState) {
										hotForwarding.setImageResource(R.drawable.calls_on);
									} else {
										hotForwarding.setImageResource(R.drawable.calls_off);
									}

								} else {
									GUIUtils.createToast(BaseToolbarActivity.this, getString(R.string.hot_forwarding_error));
								}

								// Cleared on both success and failure so the next tap can start a
								// new request.
								hotForwordingRunning = false;
							}
							@Override
							protected Void doInBackground(Void... voids) {
								// Only JsonManagerException is caught; it leaves res false, and
								// onPostExecute then shows the error toast.
								try {
									CmmsAttributes attributes = new CmmsAttributes();
									attributes.addAttribute(CmsCmmsAttribute.HOT_FORWARDING.getKey(), String.valueOf(newState));
									CmmsApi.sendAttribute(attributes);
									res = true;
								} catch (JsonManagerException e) {
									errorCode = e.getErrorCode();
									res = false;
									Log.e(TAG, "sendAttribute", e);
								}
								return null;
							}
						};
						// The progress dialog is shown before the task starts, so it is up before
						// onPostExecute hides it.
						BaseToolbarActivity.this.showProgressDialog();
						task.execute();
					}
				}
			});

			if (show) {
				boolean state = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.HOT_FORWARDING);
				hotForwarding.setVisibility(View.VISIBLE);
				if (state) {
					hotForwarding.setImageResource(R.drawable.calls_on);
				} else {
					hotForwarding.setImageResource(R.drawable.calls_off);
				}
			} else {
				hotForwarding.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Sets up the title bar IN toggle when its resource flag is on and the view exists. A tap
	 * flips the icon at once, checks the VoIP policy, and then either shows a location dialog and
	 * reverts, or sends the new status and waits for the result. The listener undoes the flip on
	 * failure and, on success, reinitialises the phone thread and updates the account.
	 */
	public void displayPelephoneINCheckbox(boolean show){
	//New "In" Pelephone
		if ( PicoUtils.getStringBoolean(R.string.pelephone_in_title_bar_checkbox)){
			if (pelephoneINCheckbox != null) {
				pelephoneINCheckbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The flip comes first, so inChecked already holds the state the user
						// asked for when status is chosen below.
						clickPelephoneINCheckbox();

						// A new listener is set on the login handler for every tap; it only acts
						// on the update client status result.
						PelephoneLoginGuiListener listener = new PelephoneLoginGuiListener() {
							@Override
							public void onUpdateClientStatusResult(final PelephoneLoginGuiListener.PelephoneResultState resultState, int errorCode) {
								BaseToolbarActivity.hideProgressDialog();

								// Both success branches restart the phone thread and update the
								// account; only the toast differs, chosen by the stored enabled
								// flag.
								if (resultState == PelephoneLoginGuiListener.PelephoneResultState.SUCCESS) {
									if (Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED)) {
										GUIUtils.createToast(BaseToolbarActivity.this, getString(R.string.pelephone_dialpad_in_button_popup4));
										MVPhoneCommands.setPhoneInitialized(false);
										PhApp.reinitPhoneThread(AndroidAdapter.getContext());
										LoginManager.updateAccount();
									}
									else {
										GUIUtils.createToast(BaseToolbarActivity.this, getString(R.string.pelephone_dialpad_in_button_popup5));
										MVPhoneCommands.setPhoneInitialized(false);
										PhApp.reinitPhoneThread(AndroidAdapter.getContext());
										LoginManager.updateAccount();
									}
								}
								else {
									// Flips the icon back to undo the change made on tap, since
									// the server did not accept it.
									clickPelephoneINCheckbox();
									GUIUtils.createToast(BaseToolbarActivity.this, getString(R.string.pelephone_dialpad_in_button_popup6));
								}
							}

							// TODO: put unsupported listenr events in one listener
							@Override
							public void onSignPopupResult(final PelephoneLoginGuiListener.PelephoneResultState resultState, int errorCode) {}

							@Override
							public void onGetPopupResult(final CmmsApiGetPopupResponse cagp, int errorCode) {}

							@Override
							public void onGetClientStatusResult(final int status, int errorCode) {}
						};

						PelephoneLoginHandler.getInstance().setLoginGuiListener(listener);

						int status;

						// inChecked was already flipped on tap, so IN_STATUS_TRUE is sent when the
						// user turned the toggle on.
						if (inChecked) {
							status = PelephoneLoginActivity.IN_STATUS_TRUE;
						} else {
							status = PelephoneLoginActivity.IN_STATUS_FALSE;
						}

						Log.d(TAG, "Updating client status to: " + status);

						// The policy is checked before anything is sent; both location results
						// first flip the toggle back.
						ConnectionManager.VoipPolicyResult policyResult = ConnectionManager.checkVoipPolicy();

						switch(policyResult) {
							case LOCATION_SERVICE_DISABLED:
								clickPelephoneINCheckbox();
								// With location service use enabled, the user gets the settings
								// dialog and no status request is sent.
								if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
									DialogInterface.OnClickListener settingsButton = new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
											Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
											// Opens the system location settings with
											// LOCATION_ENABLE_REQUEST as the request code.
											startActivityForResult(callGPSSettingIntent, LOCATION_ENABLE_REQUEST);
										}
									};
									handleLocationError1(settingsButton);
									return;
								}
								break;
							case NOT_ALLOWED:
								clickPelephoneINCheckbox();
								if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
									DialogInterface.OnClickListener settingsButton = new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									};
									handleLocationError2(settingsButton);
									return;
								}
								break;
							default:
								break;
						}

						// The progress dialog shown here is hidden in onUpdateClientStatusResult.
						BaseToolbarActivity.this.showProgressDialog();
						PelephoneLoginHandler.getInstance().runUpdateClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME), status);
					}
				});

				setPelephoneINCheckboxUI(show);
				// On each call the local toggle state is reloaded from the stored preference, and
				// its enabled state comes from a separate preference.
				inChecked = Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED);
				setPelephoneINCheckboxImage();
				pelephoneINCheckbox.setEnabled(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED));
				Log.d("BBB","cb show = " + show);
				if(show){
					pelephoneINCheckbox.setVisibility(View.VISIBLE);
				}
				else{
					pelephoneINCheckbox.setVisibility(View.GONE);
				}

			} else {
				Log.d("BBB","cb = null");
			}
		}

	}

	/**
	 * Changes only the local state and icon; nothing is stored, so a later display call or policy
	 * change reloads the state from preferences.
	 */
	private void clickPelephoneINCheckbox() {
		inChecked = !inChecked;
		setPelephoneINCheckboxImage();
	}

	/**
	 * Requires pelephoneINCheckbox to be non-null; each caller has checked it or reaches it
	 * through a listener set on that view.
	 */
	private void setPelephoneINCheckboxImage() {
		if (inChecked) {
			pelephoneINCheckbox.setImageResource(R.drawable.calls_on);
		} else {
			pelephoneINCheckbox.setImageResource(R.drawable.calls_off);
		}
	}

	private void setPelephoneINCheckboxUI(boolean show) {
	}

	/**
	 * Local on/off state of the IN toggle, reloaded from preferences by the display method and by
	 * the policy callback.
	 */
	private boolean inChecked;


	/**
	 * Maps the connection state to an icon and the info texts that a tap shows. Only the two
	 * registered states set register to true, and the notification is told the result only while
	 * the app login state is ACTIVE.
	 */
	private void displayCustomTitleRegistrationImage() {
		ConnectionManager.ConnectionRegisterState state = ConnectionManager.getConnectionRegisterState(Prefs.getPushModeCallState());
		boolean register = false;
		switch (state) {
			case REGISTERED_WIFI:
				register = true;
				boolean isWifiNetworkSecured;
				// A current Wi-Fi configuration with a non-zero security value counts as secured;
				// no configuration counts as unsecured and gets the blinking icon.
				WifiConfiguration wifiConfiguration = NetUtils.getCurrentWifiConfiguration();
				if (wifiConfiguration != null) {
					if (NetUtils.getSecurity(wifiConfiguration) != 0) {
						isWifiNetworkSecured = true;
					} else {
						isWifiNetworkSecured = false;
					}
				} else {
					isWifiNetworkSecured = false;
				}

				if (isWifiNetworkSecured) {
					displayCustomTitleImage(R.drawable.client_state_wifi_secured_registered,
							R.string.client_state_wifi_secured_registered_info_title,
							R.string.client_state_wifi_secured_registered_info_msg);
				} else {
					// Unsecured Wi-Fi registration uses the animated icon, which
					// displayCustomTitleAnimatedImage starts.
					displayCustomTitleAnimatedImage(R.anim.client_state_registered_blinking,
							R.string.client_state_wifi_not_secured_registered_info_title,
							R.string.client_state_wifi_not_secured_registered_info_msg);
				}
				break;

			case REGISTERED_MOBILE_DATA:
				register = true;
				boolean is3GLowQuality = MVPhoneDataStateListener.is3gLowQuality();
				if (is3GLowQuality) {
					displayCustomTitleImage(R.drawable.call_quality_low,
							R.string.client_state_3g_low_registered_info_title,
							R.string.client_state_3g_low_registered_info_msg);
				} else {
					displayCustomTitleImage(R.drawable.client_state_3g_registered,
							R.string.client_state_3g_registered_info_title,
							R.string.client_state_3g_registered_info_msg);
				}

				break;

			case NOT_REGISTERED_WIFI:
				displayCustomTitleImage(R.drawable.client_state_wifi_secured_unregistered,
						R.string.client_state_wifi_secured_unregistered_info_title,
						R.string.client_state_wifi_secured_unregistered_info_msg);
				break;

			case NOT_REGISTERED_MOBILE_DATA:
				displayCustomTitleImage(R.drawable.client_state_3g_unregistered,
						R.string.client_state_3g_unregistered_info_title,
						R.string.client_state_3g_unregistered_info_msg);
				break;

			case NOT_REGISTERED_NO_CONNECTION:
				displayCustomTitleImage(R.drawable.client_state_no_connection,
						R.string.client_state_no_connection_info_title,
						R.string.client_state_no_connection_info_msg);
				break;
			// Last case; a state not listed in this switch leaves the icon as it was.
			case SIP_ALG:
				displayCustomTitleImage(R.drawable.client_state_amber,
						R.string.client_state_amber_info_title,
						R.string.client_state_amber_info_msg);
		}

		if (LoginManager.getAppState() == LoginManager.AppLoginState.ACTIVE) {
			NotificationUtils.getInstance().setRegisterState(register);
		}
	}


	/**
	 * For a still image the cast throws and the empty catch swallows it, so the clear below is
	 * skipped; callers set the new image right after anyway. A null connectionImage is swallowed
	 * the same way.
	 */
	private void stopCustomTitleAnimatedImage() {
		try {
			AnimationDrawable frameAnimation = (AnimationDrawable) connectionImage.getDrawable();
			if (frameAnimation != null) {
				frameAnimation.stop();
			}
			connectionImage.setImageResource(0);
		} catch (Exception ne) {}
	}
	/**
	 * Sets a still registration icon and replaces its click listener. A tap opens InfoActivity
	 * with the given string ids only when there is no incoming call, no session and no push mode
	 * call. The same call also refreshes the XMPP icon.
	 */
	public void displayCustomTitleImage(int ref, final int titleRef, final int msgRef) {

		if (connectionImage != null) {
			stopCustomTitleAnimatedImage();
			connectionImage.setImageResource(ref);
			if (enableTitleBarAction) {
				connectionImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (!MVPhoneCommands.isIncomingCall()
								&& MVPhoneCommands.getSessions().size() <= 0
								&& !Prefs.getPushModeCallState()) {
							Log.d("BBB", "connectionImage clicked");
							Intent intent = new Intent(BaseToolbarActivity.this, InfoActivity.class);
							intent.putExtra("title_ref", titleRef);
							intent.putExtra("message_ref", msgRef);
							startActivity(intent);
						}
					}
				});
			}
		}

		if (xmppIcon != null){
			// icon visible only when XMPP is enabled and configured for the title bar
			if(PicoUtils.getStringBoolean(R.string.xmpp_enable) && PicoUtils.getStringBoolean(R.string.show_xmpp_icon_in_title_bar)){
				xmppIcon.setVisibility(View.VISIBLE);
				if (XMPPAdapter.getInstance().isConnected()){
					xmppIcon.setImageResource(R.drawable.client_state_wifi_secured_registered);
				}
				else {
					xmppIcon.setImageResource(R.drawable.client_state_no_connection);
				}
			}
			else {
				xmppIcon.setVisibility(View.GONE);
			}
			// The listener is set even when the icon is hidden; a GONE view gets no taps.
			xmppIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(BaseToolbarActivity.this, XMPPProfileActivity.class));
				}
			});
		}
	}


	/**
	 * Runs on both gaining and losing focus, so each focus change redraws the title bar.
	 */
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		updateCustomTitleBar();
	}
	
	/**
	 * The resource must be an animation-list, because the drawable is cast to AnimationDrawable
	 * and started. Unlike the still icon, a tap here opens InfoActivity with no call-state check.
	 */
	private void displayCustomTitleAnimatedImage(int ref, final int titleRef, final int msgRef) {
		if (connectionImage != null) {
			stopCustomTitleAnimatedImage();
			connectionImage.setImageResource(ref);
			AnimationDrawable frameAnimation = (AnimationDrawable) connectionImage.getDrawable();
			frameAnimation.start();

			if (enableTitleBarAction) {
				connectionImage.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						Log.d(TAG, "connectionImage clicked");
						Intent intent = new Intent(BaseToolbarActivity.this, InfoActivity.class);
						intent.putExtra("title_ref", titleRef);
						intent.putExtra("message_ref", msgRef);
						startActivity(intent);
					}
				});
			}
		}
	}


	@Override
	public void onPause() {
		// Cleared before the superclass call; onResume sets it again.
		activityOnForeground = false;

		PhApp.setCurrentActivity(null);
		// The same condition as in onResume, so the policy callback is registered and removed in
		// pairs; the two excluded screens never get it.
		if( PicoUtils.getStringBoolean(R.string.use_location_service) && !(this instanceof PelephoneInActivity) && !(this instanceof PelephoneLoginActivity)) {
			ACLocationManagerWrapper.unregisterVoipPolicyChangedCallback(voipPolicyChangedCallback);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		this.activityOnForeground = true;
		if( PicoUtils.getStringBoolean(R.string.use_location_service) && !(this instanceof PelephoneInActivity) && !(this instanceof PelephoneLoginActivity)) {
			// Registered only while in the foreground, so policy dialogs appear on the visible
			// screen.
			ACLocationManagerWrapper.registerVoipPolicyChangedCallback(voipPolicyChangedCallback);
		}

		PhApp.setCurrentActivity(this);
		super.onResume();

		// Every resume ends with a title bar refresh, through a runnable posted to the handler.
		updateNetworkStatusGUI();


	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent delivered to this instance marks it as in the foreground again.
		activityOnForeground = true;
	}

	/**
	 * Posts the refresh so callers on any thread can use it; before onCreate the handler is null
	 * and the call does nothing.
	 */
	public void updateNetworkStatusGUI() {
		if ( handler != null) {
			handler.post(new Runnable() {
				public void run() {
					updateCustomTitleBar();
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		stopCustomTitleAnimatedImage();
		// Cleared only if this is still the current activity, since another activity may already
		// have set itself in its onResume.
		if (PhApp.getCurrentActivity() == this) {
			PhApp.setCurrentActivity(null);
		}
		// Undoes the registrations made in onCreate so destroyed instances get no more events.
		CallBackHandler.unregisterLoginStateChangeGUICallBack(loginStateChangeGUI);
		XMPPCallbackHandler.unregisterXMPPStateChangedCallback(xmppStateChangedCallback);
		super.onDestroy();
	}
	
	/**
	 * The power lock is taken and released only when the use_power_lock_in_call resource flag is
	 * on.
	 */
	public static void acquireActiveCallLock(){
    	boolean usePowerLockInCall = PicoUtils.getStringBoolean(R.string.use_power_lock_in_call);
		if (usePowerLockInCall)
			LockManager.acquireActiveCallLockEx(true);
    }
    
    public static void releaseActiveCallLock(){
    	boolean usePowerLockInCall = PicoUtils.getStringBoolean(R.string.use_power_lock_in_call);
		if (usePowerLockInCall)
			LockManager.releaseActiveCallLockEx();
    }
	
    /**
     * Set in onCreate and used in the policy callback's log line.
     */
    private String className;
   
    /**
     * Created in onCreate on the main thread and null before that; the callbacks and popups post
     * their UI work to it.
     */
    public Handler handler;

	/**
	 * Every resource lookup through this activity, including the drawable, string and dp lookups
	 * in this class, goes to PhApp.customResource.
	 */
	@Override
	public Resources getResources() {
		return PhApp.customResource;
	}

	@Override
	public void finish(){
		// Logging the activity name to the finish message
		Log.d(TAG, "close " + this);
		super.finish();
	}
	
	// callBackHandler called from background thread, not UI.
	// new interface that should be called from GUI thread.
	private XMPPCallbackHandler.XMPPStateChangedCallback xmppStateChangedCallback = new XMPPCallbackHandler.XMPPStateChangedCallback() {
		@Override
		public void xmppStateChanged(final boolean registered) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateCustomTitleBar();
				}
			});
		}
	};
	
	/**
	 * Both icon getters return the same platform alert icon.
	 */
	public static int getPopUpErrorIcon() {
		return android.R.drawable.ic_dialog_alert;
	}

	public static int getPopUpIcon() {
		return android.R.drawable.ic_dialog_alert;
	}

	/**
	 * Only a false result shows anything. The current activity must be a BaseToolbarActivity,
	 * since it is cast without a check; the toast is posted to its handler but uses this
	 * instance's context and string.
	 */
	protected void showXmppError(boolean result, final int message) {
			if (!result) {
				Log.d(TAG, "xmpp error");
				Activity activity = PhApp.getCurrentActivity();
				if (activity != null){
					BaseToolbarActivity baseActivity = (BaseToolbarActivity) activity;
					baseActivity.handler.post(new Runnable() {
						@Override
						public void run() {
							GUIUtils.createToast(BaseToolbarActivity.this, getString(message));
						}
					});
				}

			}
		}

	/**
	 * Builds the dialog on the handler's thread. A usable url makes OK act as cancel and shows an
	 * open button that views the url and dismisses the dialog.
	 */
	public void popupMessageDialog(final String message, final String title, final String url) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				//custom dialog

				AlertDialog.Builder builder = new AlertDialog.Builder(BaseToolbarActivity.this);
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.popup_message, null);
				builder.setView(view);
				final AlertDialog dialog = builder.create();

				TextView titleTv = (TextView)view.findViewById(R.id.commercial_popup_title);
				TextView messageTv = (TextView)view.findViewById(R.id.commercial_popup_message);
				messageTv.setText(message);
				titleTv.setText(title);

				Button okBtn = (Button)view.findViewById(R.id.popup_ok_button);
				okBtn.setText(getString(R.string.popup_screen_ok_button));
				okBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				// A null, empty or literal "null" url counts as no url and keeps the single OK
				// button.
				if (url != null && !url.equals("") && !url.equals("null")) {
					okBtn.setText(getString(R.string.cancel_button));
					Button openBtn = (Button)view.findViewById(R.id.popup_open_button);
					openBtn.setVisibility(View.VISIBLE);
					openBtn.setText(getString(R.string.popup_screen_open_button));
					openBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							startActivity(intent);
							dialog.dismiss();
						}
					});

				}

				dialog.show();
				//set the width of dialog
				Window window = dialog.getWindow();
				window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				//end custom dialog



			}});

	}

	/**
	 * Checks whether the current device model is listed as having RTL layout problems.
	 */
	public static boolean isRTLProblematicDevice() {
		// Returns true only when checkIfRTLView is true and Build.MODEL exactly matches, case
		// included, an entry of the rtl_devices array; the array is read through the
		// AndroidAdapter context, not this activity.
		if (checkIfRTLView()) {
			Context context = AndroidAdapter.getContext();
			String[] devices = context.getResources().getStringArray(R.array.rtl_devices);
			final String currentDevice = Build.MODEL;
			Log.d(TAG, "Model: " + currentDevice);
			for (int i = 0; i < devices.length; ++i) {
				String device = devices[i];
				if (device.equals(currentDevice)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Active between onResume and onPause, and ignored unless the login branding type is
	 * PELEPHONE_CLIENT. On the handler it reloads the IN toggle from preferences and, for the two
	 * location results, shows the matching dialog.
	 */
	public ACLocationManagerWrapper.VoipPolicyChangedCallback voipPolicyChangedCallback = new ACLocationManagerWrapper.VoipPolicyChangedCallback() {
		@Override
		public void policyChanged(final ConnectionManager.VoipPolicyResult res) {
			if( LoginClassification.getLoginBrandingType() != LoginClassification.LoginBrandingType.PELEPHONE_CLIENT)
				return;	
			Log.d(TAG, "policyChanged: " + BaseToolbarActivity.this.className);

			handler.post(new Runnable() {
				@Override
				public void run() {
					if (pelephoneINCheckbox != null) {
						pelephoneINCheckbox.setEnabled(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED));
						inChecked = Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED);
						setPelephoneINCheckboxImage();
					}

					// Any other result only reloads the toggle.
					switch(res) {
						case NOT_ALLOWED:

							if( PicoUtils.getStringBoolean(R.string.use_location_service) ) {
								DialogInterface.OnClickListener settingsButton = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								};
								handleLocationError2(settingsButton);
							}
							break;
						case LOCATION_SERVICE_DISABLED:
							if( PicoUtils.getStringBoolean(R.string.use_location_service) ) {
								DialogInterface.OnClickListener settingsButton = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										Intent callGPSSettingIntent = new Intent(
												Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										startActivityForResult(callGPSSettingIntent, LOCATION_ENABLE_REQUEST);
									}
								};
								handleLocationError1(settingsButton);
							}
							break;
					}
				}
			});
		}
	};

	/**
	 * A null title and an icon of -1 are skipped. The wrapper listener is never null, so the
	 * positive button is always added; with a null okButton a tap only closes the dialog.
	 */
	public void createAlertDialog(Context context, String title, String msg, final DialogInterface.OnClickListener okButton, String okButtonLabel, int icon){
		// locationDialog is static, so while any instance's dialog is showing a new one is
		// skipped, not queued.
		if(locationDialog != null  && locationDialog.isShowing()) {
			Log.d("BaseActivity","Dialog is showing already");
		}
		else{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			if(title != null){
				alertDialog.setTitle(title);
			}
			if(icon != -1){
				alertDialog.setIcon(icon);
			}
			alertDialog.setMessage(msg);
			DialogInterface.OnClickListener settingsButton = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(okButton != null){
						okButton.onClick(dialog, which);
					}
				}
			};
			if(settingsButton != null){
				alertDialog.setPositiveButton(okButtonLabel, settingsButton);
			}
			// The new dialog is stored in the shared static so a second request is skipped while
			// this one is showing.
			locationDialog =alertDialog.create();
			locationDialog.show();
		}
	}

	/**
	 * Location services off: this dialog's button label is the settings text, and callers pass a
	 * listener that opens the system location settings.
	 */
	public void handleLocationError1(DialogInterface.OnClickListener listener) {
		createAlertDialog(this,
				this.getString(R.string.location_1_disabled_warning_title),
				this.getString(R.string.location_1_disabled_warning_message),
				listener,
				this.getString(R.string.location_1_disabled_warning_settings),
				BaseToolbarActivity.getPopUpErrorIcon() );
	}

	/**
	 * Location not allowed: callers pass a listener that only cancels the dialog.
	 */
	public void handleLocationError2(DialogInterface.OnClickListener listener) {
		createAlertDialog(this,
				this.getString(R.string.location_2_not_allowed_warning_title),
				this.getString(R.string.location_2_not_allowed_warning_message),
				listener,
				this.getString(R.string.location_2_not_allowed_warning_ok),
				BaseToolbarActivity.getPopUpErrorIcon() );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu: " + menu.hasVisibleItems());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "onPrepareOptionsMenu: " + menu.hasVisibleItems());
		Log.d(TAG, "onPrepareOptionsMenu: " + menu.size());

		// This realignment runs every time the menu is prepared and is not limited by the adjustCount
		// counter.
		adjustTitleBar(menu.size() > 0);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets the left margin in pixels of the toolbar_title view from the menu, the visible title
	 * icons and the toolbar padding. Example with density 2: menu present and padding not 12 gives
	 * 40 dp, which is 80 px; a visible hot forwarding icon 48 px wide gives 32; a GONE XMPP icon
	 * adds a 48 px network icon, ending at 80 px.
	 */
	public void adjustTitleBar(boolean hasMenu) {
		Log.d(TAG, "adjustTitleBar, hasMenu: " + hasMenu);
		if (toolBar == null) {

			Log.d(TAG, "Toolbar is null, cannot be adjusted");
		} else {

			// The IN icon is looked up in the toolbar but the hot forwarding icon in the content
			// view; both must exist, because their visibility is read without a null check.
			ImageView pele = (ImageView) toolBar.findViewById(R.id.title_bar_pele_switch);
			ImageView hot = (ImageView)findViewById(R.id.hot_forwarding);


			int iconWidth;
			if (pele.getVisibility() == View.GONE){
				iconWidth = 0;
			}
			else {
				iconWidth = pele.getWidth();
			}

			// A visible hot forwarding icon replaces the width found above rather than adding to
			// it, so with both icons visible only its width counts.
			if (hot.getVisibility() == View.GONE) {
			} else {
				iconWidth = hot.getWidth();
			}

			int layoutMarginLeft = 0;

			Log.d(TAG, "toolBar.getPaddingLeft(); " + toolBar.getPaddingLeft());

			if (hasMenu) {
				// getPaddingLeft is in pixels and is compared with 12, choosing 40 dp or 36 dp.
				if (toolBar.getPaddingLeft() != 12) {
					layoutMarginLeft = 40;
				} else {
					layoutMarginLeft = 36;
				}

			}

			Log.d(TAG, "layoutMarginLeft: " + layoutMarginLeft);
			// Converted from dp to pixels with the display metrics of the overridden resources
			// before the pixel icon widths are applied.
			layoutMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, layoutMarginLeft, getResources().getDisplayMetrics());
			// The result can be negative when the icon is wider than the menu margin.
			layoutMarginLeft = layoutMarginLeft - iconWidth;

			Log.d(TAG, "layoutMarginLeftInPixel: " + layoutMarginLeft);

			// This flag is always false here, so drawerMargin stays 0 and the start tab subtraction has no
			// effect.
			boolean navigationDrawerEnabled = false;
			int drawerMargin = 0;
			if (this instanceof PicoStartTab) {
				if (navigationDrawerEnabled) {
					drawerMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				}

				layoutMarginLeft = layoutMarginLeft - drawerMargin;
			}

			Log.d(TAG, "layoutMarginLeft: " + drawerMargin);
			Log.d(TAG, "layoutMarginLeftInPixel: " + layoutMarginLeft);

			// The network icon width is added back only when the XMPP icon is GONE.
			ImageView xmmpIcon = (ImageView) toolBar.findViewById(R.id.xmpp_icon);
			int networkIconWidth = 0;
			if (xmmpIcon.getVisibility() == View.GONE) {
				ImageView networkIcon = (ImageView) toolBar.findViewById(R.id.title_bar_client_state_iv);
				networkIconWidth = networkIcon.getWidth();
			}
			layoutMarginLeft += networkIconWidth;
			Log.d(TAG, "layoutMarginLeft: " + networkIconWidth);
			Log.d(TAG, "layoutMarginLeftInPixel: " + layoutMarginLeft);

			ImageView image = (ImageView) findViewById(R.id.toolbar_title);
			// The title view's parent must give it LinearLayout.LayoutParams, since the params are
			// cast without a check.
			LinearLayout.LayoutParams marginParams = (LinearLayout.LayoutParams) image.getLayoutParams();

			marginParams.setMargins(layoutMarginLeft, 0, 0, 0);

			image.setLayoutParams(marginParams);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean res;
		// handle item selection
		switch (item.getItemId()) {

			case MENU_SETTINGS:
				PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.SETTINGS, null);
				res = true;
				break;

			default:

				res = super.onOptionsItemSelected(item);
		}

		return res;
	}

}
