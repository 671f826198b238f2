/*
 * Runs the sign-in flow of the CMMS client. onCreate clears the saved validation inputs, starts
 * CMMS and registers this activity as the GUI listener of the PaltelLoginHandler singleton;
 * handler answers then arrive in the on...Result callbacks below, and each one either swaps in the
 * next screen layout or shows an error dialog with a retry. The usual path is: language resources,
 * welcome or terms screen, a validation screen (user and password, or number fields), validate or
 * get-domain-by-MDN, an SMS notice, the code-entry signup screen, login, and the Voca files
 * download before the main activity starts. The fields validateMethod, countryCode, providerLoc,
 * phoneNumber and validatePassed carry state between screens and callbacks. The Prefs2 flags
 * CMMS_LOGGED_IN and PALTEL_SIGNUP_SCREEN decide where a restart or the back key leads.
 */
package com.oblezo.android.pico.paltel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.CellularProviders;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.BaseLoginActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.sms.SmsReader;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Each screen replaces the whole content view, so findViewById only finds views of the layout that
 * is currently set. A callback that reads a view, such as onGetUserByLoginResult reading the
 * password field, depends on that layout still being shown.
 */
public class CMMSLoginActivity extends BaseCmmsLoginActivity implements PaltelLoginGuiListener {

    private static final String TAG = "PaltelLoginActivity";
    /**
     * Placeholder that setNumberTag replaces with phoneNumber in the SMS notice text and the
     * signup title.
     */
    private static final String NUMBER_TAG = "NUMBER_TAG";
    /**
     * Regular expression for a literal plus sign, used with replaceAll to strip '+' from numbers
     * and prefixes; the backslash is needed because a bare '+' is a quantifier.
     */
    private static final String PLUS = "\\+";
    /**
     * Region code chosen in countrySelectionScreen, read from the SIM, or taken from
     * R.string.cmms_country; it stays null until validateScreenGeneric or a list tap sets it, and
     * is upper-cased before use.
     */
    private String countryCode;
    /**
     * Channel passed to runValidate and runGetDomainByMDN. It starts as SMS and becomes IVR only
     * after Yes in the already-installed dialog, and it keeps that value for later retries.
     */
    private String validateMethod = "SMS";
    /**
     * True while a country or provider list is shown, so the back key returns to the validation
     * screen instead of leaving.
     */
    private boolean inCountrySelectionScreen;
    /**
     * Hides the first generic login error: the first failure in the default case of onLoginResult
     * only sets this flag, and every later one shows the error dialog.
     */
    private boolean showLoginError = false;
    /**
     * Number typed on the generic validation screen, stored when login is clicked and used by
     * setNumberTag; it is null before that.
     */
    private String phoneNumber;
    /**
     * Country region codes that the country list adapter currently shows. It is replaced on every
     * search change, so a tapped position indexes the same list the adapter displays.
     */
    List<String> list;
    /**
     * Index of the chosen provider in the provider list; 0 selects the first resource entry until
     * the user picks another.
     */
    private int providerLoc = 0;
    /**
     * Set when validation succeeds, so that the next successful language-resources fetch shows the
     * SMS notice instead of the welcome or login path. It is cleared as soon as it is consumed.
     */
    private boolean validatePassed = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup, including the splash layout, happens only when both cmms_enable and
        // xmpp_enable are true; otherwise nothing beyond the base class setup runs here.
        if (PicoUtils.getStringBoolean(R.string.cmms_enable) && PicoUtils.getStringBoolean(R.string.xmpp_enable)) {
            NotificationUtils.getInstance().setRegisterState(false);
            setContentView(R.layout.splash);
            // The four saved validation inputs are cleared, so validateScreenGeneric, which
            // refills its fields from them, starts blank in a new session.
            Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE, "");
            Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_MOBILE, "");
            Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_EMAIL, "");
            Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY, "");
            showProgressDialog();
            initCMMS();
            // The listener is set before any run call so that the results of the first request
            // reach this activity.
            PaltelLoginHandler.getInstance().setLoginGuiListener(this);
            // When checkOfflineMode reports offline mode, the language-resources request is
            // skipped and the flow does not start from here.
            if (!checkOfflineMode())
                PaltelLoginHandler.getInstance().runGetClientLanguageResources();
        }

    }

    /**
     * This method will call when the return value from runGetClientLanguageResources method
     */
    @Override
    public void onGetClientLanguageResourcesResult(PaltelLoginGuiListener.ResultState resultState) {
        Log.d(TAG, "onGetClientLanguageResourcesResult resultState: " + resultState);
        // Language resources are fetched at start, after a successful validation and after a
        // device reassignment, so this one success branch routes three different stages.
        if (resultState == PaltelLoginGuiListener.ResultState.SUCCESS) {
            // The flag is cleared before the SMS notice is shown, so any later fetch takes the
            // normal logged-in or welcome path.
            if (validatePassed) {
                validatePassed = false;
                smsMessage();
            } else {
                // A stored logged-in flag, set by an earlier signup, reassignment or login, skips
                // the welcome screens and logs in at once.
                if (Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)) {
                    PaltelLoginHandler.getInstance().runLogin();
                } else {
                    welcomeScreen();
                }

            }
        } else {
            // On failure, retry repeats the same request under a progress dialog and OK closes the
            // application; -1 is passed as the error code.
            handleErrors(ErrorType.CONNECTION_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {

                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    PaltelLoginHandler.getInstance().runGetClientLanguageResources();
                }

                @Override
                public void onOkClick() {
                    LogoutManager.closeApplication(true);
                }
            }, -1);
        }
    }

    /*
     * This method will call when the return value from runGetDomainByMDN method
     */
    @Override
    public void onGetDomainByMDN(PaltelLoginGuiListener.ResultState resultState, int errorCode) {
        Log.d(TAG, "onGetDomainByMDN resultState: " + resultState);
        if (resultState == PaltelLoginGuiListener.ResultState.SUCCESS) {
            // On success validation runs with the current validateMethod only; the number, region
            // and language were given earlier in the runGetDomainByMDN call made from the login
            // button.
            PaltelLoginHandler.getInstance().runValidate(validateMethod);
        } else {
            // Copied into a final local for the anonymous callback. Retry calls runGetDomainByMDN
            // with no arguments, and OK only dismisses the dialog.
            final int currentErrorCode = errorCode;
            handleErrors(ErrorType.VALIDATION_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {

                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    PaltelLoginHandler.getInstance().runGetDomainByMDN();
                }

                @Override
                public void onOkClick() {
                }
            }, currentErrorCode);
        }
    }

    /*
     * This method will call when the return value from runValidate method
     */
    @Override
    public void onValidateResult(final PaltelLoginGuiListener.ResultState resultState, final int errorCode, final boolean alreadyInstalled, String extra) {
        Log.d(TAG, "onValidateResult resultState: " + resultState);
        // An already-installed answer takes priority over the result state and asks whether to
        // validate again by IVR.
        if (alreadyInstalled) {
            alreadyInstealledMessage();
        } else {
            if (resultState == PaltelLoginGuiListener.ResultState.SUCCESS) {
                // Success does not open signup directly: it sets validatePassed and fetches
                // language resources again, and onGetClientLanguageResourcesResult then shows the
                // SMS notice.
                validatePassed = true;
                PaltelLoginHandler.getInstance().runGetClientLanguageResources();

            } else {
                handleErrors(ErrorType.VALIDATION_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {

                    @Override
                    public void onRetryClick() {
                        showProgressDialog();
                        PaltelLoginHandler.getInstance().runValidate(validateMethod);
                    }

                    @Override
                    public void onOkClick() {
                    }
                }, errorCode);
            }
        }

    }

    /*
     * This method will call when the return value from runResendCode method
     */
	@Override
	public void onReSendResult(final PaltelLoginGuiListener.ResultState resultState, final int errorCode) {
		Log.d(TAG, "onReSendResult resultState: "+ resultState);
		if (resultState == PaltelLoginGuiListener.ResultState.SUCCESS) {
			// A successful resend rebuilds the signup screen, which registers the SMS receiver
			// again and rescans stored SMS for a code.
			signupScreen();
		} else {
			handleErrors(ErrorType.SIGNUP_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				
				@Override
				public void onRetryClick() {
					showProgressDialog();
					PaltelLoginHandler.getInstance().runResendCode();
					
				}
				
				@Override
				public void onOkClick() {
				}
			}, errorCode);
		}
	}

    /*
     * This method will call when the return value from runDownloadVocaFiles method
     */
    @Override
    public void onDownloadVocaFiles(final PaltelLoginGuiListener.ResultState resultState, final int errorCode) {
        // The download dialog is hidden before either branch. Success starts the main activity;
        // failure offers retry with a new download dialog, or OK, which closes the application.
        hideDownloadDialog();
        if (resultState == PaltelLoginGuiListener.ResultState.SUCCESS) {
            startMainActivity();
        } else {
            handleErrors(ErrorType.DOWNLOAD_VOCA_FILES_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {

                @Override
                public void onRetryClick() {
                    showDownloadDialog(CMMSLoginActivity.this);
                    PaltelLoginHandler.getInstance().runDownloadVocaFiles(iDownloadProgressListener);
                }

                @Override
                public void onOkClick() {
                    LogoutManager.closeApplication(true);
                }
            }, errorCode);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the SMS receiver that signupScreen adds, for the case where the activity
        // ends before signupAction or the back key removes it.
        SmsReader.removeSmsBroadcastReceiver(this);
    }

    /*
     * This method will call when the return value from getUserByLogin method
     */
    @Override
    public void onGetUserByLoginResult(PaltelLoginGuiListener.ResultState resultState, final int errorCode) {
        Log.d(TAG, "onGetUserByLogin resultState: " + resultState);
        if (resultState == PaltelLoginGuiListener.ResultState.SUCCESS) {
            showProgressDialog();
            // Second step of the user and password path: runGetUserByLogin received only the user
            // name, and the password is read here from the user and password layout, which must
            // still be shown.
            EditText passET = (EditText) findViewById(R.id.login_user_pass_pass_et);

            PaltelLoginHandler.getInstance().runReassignDevice(passET.getText().toString());
        } else {
            handleErrors(ErrorType.VALIDATION_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {

                @Override
                public void onRetryClick() {
                    // Retry rebuilds the validation screen from scratch, so the typed user name
                    // and password are not kept.
                    validateScreen();
                }

                @Override
                public void onOkClick() {
                }
            }, errorCode);
        }
    }

    /*
     * This method will call when the return value from reassignDevice method
     */
    @Override
    public void onReassignDeviceResult(PaltelLoginGuiListener.ResultState resultState, final int errorCode) {
        Log.d(TAG, "onReassignDeviceResult resultState: " + resultState);
        if (resultState == PaltelLoginGuiListener.ResultState.SUCCESS) {
            showProgressDialog();
            // Marks the user as logged in and fetches language resources again; since
            // validatePassed is false, that success then goes to runLogin because of this flag.
            Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
            PaltelLoginHandler.getInstance().runGetClientLanguageResources();
        } else {
            handleErrors(ErrorType.VALIDATION_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {

                @Override
                public void onRetryClick() {
                    validateScreen();
                }

                @Override
                public void onOkClick() {
                }
            }, errorCode);
        }
    }

    /*
     * This method will call when the return value from runSignup method
     */
    @Override
    public void onSignupResult(String phoneNumber, PaltelLoginGuiListener.ResultState resultState, final int errorCode) {
        Log.d(TAG, "onSignupResult resultState: " + resultState);
        if (resultState == PaltelLoginGuiListener.ResultState.SUCCESS) {
            // Remember-me and the logged-in flag are stored before GCM setup, so a restart goes
            // straight to login even if the steps below do not finish.
            Prefs.setRememberMe(true);
            Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
            // Manage GCM
            GCMWrapper.getInstance().initGCM(new GCMWrapper.GCMCallback() {

                @Override
                public void onFinish() {

                    // Login starts only after GCM setup reports it is finished.
                    PaltelLoginHandler.getInstance().runLogin();

                    // The address book sync runs on its own thread after a fixed 5000 ms pause, in
                    // parallel with login; an interrupt or a JSON failure is only printed and the
                    // sync is not retried.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(5000);

                                CMMSAdderessBookRecords.getInstance().syncAddressBookRecords();

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (JsonManagerException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            });

        } else {
            handleErrors(ErrorType.SIGNUP_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {

                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    // Retry calls runSignup with no argument, unlike signupAction, which passes
                    // the entered code.
                    PaltelLoginHandler.getInstance().runSignup();
                }

                @Override
                public void onOkClick() {
                }
            }, errorCode);
        }
    }

    /*
     * This method will call when the return value from runLogin method
     */
    @Override
    public void onLoginResult(PaltelLoginGuiListener.ResultState resultState, final int errorCode) {
        Log.d(TAG, "onLoginResult resultState: " + resultState);
        // The progress dialog is hidden before the branch, so both the download dialog and the
        // error screens start without it.
        hideProgressDialog();
        // Manage GUI here according to login result
        if (resultState == PaltelLoginGuiListener.ResultState.SUCCESS) {
            Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
            // The CmmsApi URLs are randomized before the Voca files download starts.
            CmmsApi.randomizeUrls();
            showDownloadDialog(this);
            PaltelLoginHandler.getInstance().runDownloadVocaFiles(iDownloadProgressListener);
        } else {

            // Shared by the handlers for codes 5 and 13: retry goes back to the welcome screen, OK
            // to the manual login screen.
            final PaltelErrorAndMessageHandler.ErrorButtonCallBack callBack = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    welcomeScreen();
                }

                @Override
                public void onOkClick() {
                    loginScreen();
                }
            };
            // Codes 5 and 13 have their own handlers. Any other code shows the login screen and,
            // from the second such failure on, the error dialog. For example, a first failure with
            // code 7 only shows the login button; a second failure with code 7 also shows the
            // dialog.
            switch (errorCode) {
                case 5:
                    handleLoginError5(callBack);
                    break;
                case 13:
                    handleLoginError13(callBack);
                    break;
                default:
                    loginScreen();
                    if (showLoginError) {
                        handleErrors(ErrorType.LOGIN_ERROR, null, errorCode);
                    } else {
                        showLoginError = true;
                    }
                    break;
            }
        }
    }

    private void welcomeScreen() {
        hideProgressDialog();
        // With welcome_screen_enable the welcome layout waits for Continue; otherwise the next
        // step is chosen at once. The next step is the validation screen if the terms were
        // accepted (UPC_T_AND_C, set by both validation screens) and the terms screen if not.
        if (PicoUtils.getStringBoolean(R.string.welcome_screen_enable)) {
            setContentView(R.layout.paltel_welcome);
            Button continueBtn = (Button) findViewById(R.id.continue_btn);
            continueBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (Prefs2.getBoolean(Prefs2.PF.UPC_T_AND_C)) {
                        validateScreen();
                    } else {
                        TCScreen();
                    }
                }
            });
        } else {
            if (PicoUtils.getStringBoolean(R.string.check_sim_replaced)) {
                // Under check_sim_replaced a stored SIM id takes the place of the terms flag;
                // validateScreenGeneric clears the id under the same flag.
                if (Prefs2.getSimID() != null) {
                    validateScreen();
                } else {
                    TCScreen();
                }
            } else {
                if (Prefs2.getBoolean(Prefs2.PF.UPC_T_AND_C)) {
                    validateScreen();
                } else {
                    TCScreen();
                }
            }
        }
    }

    private void countrySelectionScreen() {
        // Shows every region that libphonenumber supports, sorted by display name. A tap stores
        // its region code in countryCode and rebuilds the validation screen, and each search
        // change rebuilds the adapter from a filtered list.
        inCountrySelectionScreen = true;
        setContentView(R.layout.paltel_country_selection);
        final ListView lv = (ListView) findViewById(R.id.country_selection_lv);
        // The field and the adapter must hold the same list, because onItemClick looks up the
        // tapped position in the field.
        list = getCountryList("");
        PaltelCountryCodeListAdapter adapter = new PaltelCountryCodeListAdapter(CMMSLoginActivity.this, list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                countryCode = list.get(position);
                validateScreen();
            }
        });
        final EditText searchEditText = (EditText) findViewById(R.id.contact_list_search_et);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lower-cased because getCountryList compares the filter against lower-cased
                // country names and calling codes.
                String searchText = searchEditText.getText().toString().toLowerCase();
                list = getCountryList(searchText);
                PaltelCountryCodeListAdapter adapter = new PaltelCountryCodeListAdapter(CMMSLoginActivity.this, list);
                lv.setAdapter(adapter);
            }
        });
    }

    private void cellularProviderSelectionScreen(final List<CellularProviders> list) {
        // Reuses the country selection layout for provider names. The positions of a filtered
        // adapter differ from those of the full list, so a tap maps back to providerLoc by name.
        inCountrySelectionScreen = true;
        setContentView(R.layout.paltel_country_selection);
        final ListView lv = (ListView) findViewById(R.id.country_selection_lv);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(CMMSLoginActivity.this, android.R.layout.simple_list_item_1, getCellularProviderName("", list));
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = (String) parent.getItemAtPosition(position);
                // The first provider with an equal name wins; if none matches, providerLoc keeps
                // its old value.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getName().equals(name)) {
                        providerLoc = i;
                        break;
                    }
                }
                validateScreen();
            }
        });
        final EditText searchEditText = (EditText) findViewById(R.id.contact_list_search_et);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String searchText = searchEditText.getText().toString().toLowerCase();
                // Each search change builds a new adapter over the provider names that contain the
                // text.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(CMMSLoginActivity.this, android.R.layout.simple_list_item_1, getCellularProviderName(searchText, list));
                lv.setAdapter(adapter);
            }
        });
    }

    private List getCountryList(String filter) {
        // Returns region codes, not names. An empty filter returns every supported region.
        // Otherwise a region is kept when its lower-cased display name or its calling code
        // contains the filter; for example "44" keeps GB through its calling code 44, and "ger"
        // keeps DE through "germany" in an English locale.
        final PhoneNumberUtil phoneInstance = PhoneNumberUtil.getInstance();
        Set<String> countries = phoneInstance.getSupportedRegions();
        List<String> list = new ArrayList<String>();
        if (filter.equals("")) {
            list.addAll(countries);
        } else {
            for (String country : countries) {
                Locale loc = new Locale("", country);
                if (loc.getDisplayCountry().toLowerCase().contains(filter) || String.valueOf(phoneInstance.getCountryCodeForRegion(country)).toLowerCase().contains(filter)) {
                    list.add(country);
                }
            }
        }
        Comparator<String> comparator = new Comparator<String>() {

            @Override
            public int compare(String str1, String str2) {
                // Sorts by display name in the default locale; String.compareTo orders by UTF-16
                // code units, so accented names can sort after unaccented ones.
                return new Locale("", str1).getDisplayCountry().compareTo(new Locale("", str2).getDisplayCountry());
            }
        };
        Collections.sort(list, comparator);
        return list;
    }

    private List getCellularProviderList() {
        // Each entry of R.array.cellular_providers_list is split on '#' and the parts are passed
        // to the CellularProviders constructor. Resource order is kept, which is what providerLoc
        // indexes, and an empty array gives an empty list.
        List<CellularProviders> list = new ArrayList<CellularProviders>();
        String[] FileLines = getResources().getStringArray(R.array.cellular_providers_list);
        for (String line : FileLines) {
            String[] separated = line.split("#");
            CellularProviders cl = new CellularProviders(separated);
            list.add(cl);
        }
        return list;
    }

    private List getCellularProviderName(String filter, List<CellularProviders> list) {
        // Keeps the list order. With a filter, only names that contain it under String.contains,
        // which is case-sensitive, are kept.
        List<String> retList = new ArrayList<String>();
        if (filter.equals("")) {
            for (CellularProviders cl : list) {
                retList.add(cl.getName());
            }
        } else {
            for (CellularProviders cl : list) {
                if (cl.getName().contains(filter)) {
                    retList.add(cl.getName());
                }
            }
        }
        return retList;
    }

    private void TCScreen() {
        // Builds the terms step through startTC with cancel, accept and full-terms actions; cancel
        // and cancelling the progress dialog both return to welcomeScreen.
        String webViewText = getString(R.string.url_summery_tc);
        String cancleBtn = getString(R.string.upc_login_cancel);
        String acceptBtn = getString(R.string.upc_login_accept);
        String fullTC = getString(R.string.upc_login_fulltc);

        View.OnClickListener clickCancel = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                welcomeScreen();

            }

        };

        View.OnClickListener clickAccept = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When PermissionManager reports that its method is implemented, address book
                // access is granted without asking; otherwise AddressBookMessage asks first. Both
                // paths end at validateScreen.
                if (PermissionManager.isPermissionManagerMethodImplemented()) {
                    Prefs2.setBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK, true);
                    if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
                        Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, false);
                        // The address book singleton is obtained before its static firstTime flag
                        // is cleared.
                        CMMSAdderessBookRecords.getInstance();
                        CMMSAdderessBookRecords.firstTime = false;
                    }

                    validateScreen();
                } else {
                    AddressBookMessage();
                }

            }

        };

        View.OnClickListener clickFullTC = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Full terms open in the embedded browser activity, and the terms screen stays in
                // place underneath.
                Intent browserIntent = new Intent(CMMSLoginActivity.this, UPCEmbeddedBrowserActivity.class);
                browserIntent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.FULLTC.toString());

                startActivity(browserIntent);

            }

        };

        BaseLoginActivity.CancleProgressDialog cancleProgressDialog = new BaseLoginActivity.CancleProgressDialog() {

            @Override
            public void onCancle() {
                welcomeScreen();

            }
        };

        // With tc_accept_btn_only, null labels are passed to startTC for cancel and full terms,
        // leaving only the accept label.
        if (PicoUtils.getStringBoolean(R.string.tc_accept_btn_only)) {
            cancleBtn = null;
            fullTC = null;
        }

        startTC(null, webViewText, cancleBtn, clickCancel, acceptBtn, clickAccept, fullTC, clickFullTC, cancleProgressDialog, true, null, false);

    }

    private void alreadyInstealledMessage() {
        // Yes switches validateMethod to IVR for this and every later validate call, runs
        // validation again and opens the signup screen at once without waiting for
        // onValidateResult. No only closes the dialog and leaves the current screen in place.
        hideProgressDialog();
        DialogInterface.OnClickListener allowButton = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                validateMethod = "IVR";
                PaltelLoginHandler.getInstance().runValidate(validateMethod);
                signupScreen();

            }
        };
        DialogInterface.OnClickListener dontAllowButton = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        };

        String acceptButtonName = getString(R.string.yes);
        String deneyButtonName = getString(R.string.no);
        String title = "";
        String text = getString(R.string.application_already_installde);

        GUIUtils.createAlertDialog(CMMSLoginActivity.this, title, text, dontAllowButton, deneyButtonName, allowButton, acceptButtonName, android.R.drawable.ic_dialog_alert);
    }

    private void AddressBookMessage() {

        // Both buttons continue to validateScreen. Only Allow stores PALTEL_ALLOW_ADDRESSBOOK and,
        // under xmpp_phone_style, sets the same address book flags as the accept path of the terms
        // screen.
        DialogInterface.OnClickListener allowButton = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Prefs2.setBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK, true);
                if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
                    Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, false);
                    CMMSAdderessBookRecords.getInstance();
                    CMMSAdderessBookRecords.firstTime = false;
                }

                validateScreen();

            }
        };
        DialogInterface.OnClickListener dontAllowButton = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                validateScreen();

            }
        };

        String acceptButtonName = getString(R.string.allow);
        String deneyButtonName = getString(R.string.dont_allow);
        String title = getString(R.string.address_book_access);
        String text = getString(R.string.address_book_access_msg);

        GUIUtils.createAlertDialog(CMMSLoginActivity.this, title, text, dontAllowButton, deneyButtonName, allowButton, acceptButtonName, android.R.drawable.ic_dialog_alert);

    }

    private void validateScreen() {
        // The layout is chosen from getValidationMethod; any value other than USER_PASS or GENERIC
        // leaves the current screen in place.
        switch (getValidationMethod()) {
            case USER_PASS:
                validateScreenByUserPass();
                break;
            case GENERIC:
                validateScreenGeneric();
                break;
            default:
                break;
        }
    }

    private void validateScreenByUserPass() {
        inCountrySelectionScreen = false;
        // Reaching a validation screen records the terms as accepted, which welcomeScreen checks
        // on later runs.
        Prefs2.setBoolean(Prefs2.PF.UPC_T_AND_C, true);
        hideProgressDialog();
        setContentView(R.layout.paltel_login_user_pass);
        final EditText userET = (EditText) findViewById(R.id.login_user_pass_user_et);
        final EditText passET = (EditText) findViewById(R.id.login_user_pass_pass_et);
        passET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        CheckBox passCb = (CheckBox) findViewById(R.id.uni_password_cb);
        passCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    passET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    passET.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        boolean demo = false;
        if (demo) {
            userET.setText("demo_user");
            passET.setText("PASSWORD_PLACEHOLDER");
        }

        Button validateBTN = (Button) findViewById(R.id.validate_btn);

        validateBTN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With an empty user name or password the button does nothing and shows no error.
                // Otherwise only the user name is sent now; onGetUserByLoginResult reads the
                // password later.
                if (userET.getText().length() > 0 && passET.getText().length() > 0) {
                    showProgressDialog();
                    PaltelLoginHandler.getInstance().runGetUserByLogin(userET.getText().toString());
                }

            }
        });

    }

    private void validateScreenGeneric() {
        // Shows either a prefixed number field, when the provider array has entries, or the
        // landline field with optional country selection, together with mobile, email and pass key
        // fields. The login button stays disabled until a number field gets text.
        inCountrySelectionScreen = false;
        Prefs2.setBoolean(Prefs2.PF.UPC_T_AND_C, true);
        hideProgressDialog();
        setContentView(R.layout.paltel_login_validate);
        fixLayout();
        // Built once per screen; the listeners below index it with providerLoc.
        final List<CellularProviders> list = getCellularProviderList();
        final TextView countrySelectionTV = (TextView) findViewById(R.id.country_selection_tv);
        LinearLayout countrySelectionLayout = (LinearLayout) findViewById(R.id.country_selection_layout);
        final LinearLayout cellularProviderSelectionLayout = (LinearLayout) findViewById(R.id.cell_provider_selection_layout);
        final TextView providerSelectionTV = (TextView) findViewById(R.id.provider_selection_tv);
        final EditText numEt = (EditText) findViewById(R.id.novocom_number_et);
        final LinearLayout paltelLayout = (LinearLayout) findViewById(R.id.paltel_layout);

        final Button login = (Button) findViewById(R.id.validate_btn);
        final EditText landEt = (EditText) findViewById(R.id.paltel_number_et);
        final EditText mobileEt = (EditText) findViewById(R.id.mobile_number_et);
        final EditText emailEt = (EditText) findViewById(R.id.paltel_email_et);
        final EditText passEt = (EditText) findViewById(R.id.mobile_pass_key_et);
        login.setEnabled(false);
        login.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color1)));

        // Under check_sim_replaced the stored SIM id is cleared, so a later welcomeScreen under
        // the same flag goes to the terms screen until the id is stored again.
        if (PicoUtils.getStringBoolean(R.string.check_sim_replaced)) {
            Prefs2.setSimID(null);
        }
        // Under this flag the block of extra fields is hidden, and the login click below then
        // checks the number only.
        if (PicoUtils.getStringBoolean(R.string.login_viber_client)) {
            paltelLayout.setVisibility(View.GONE);

        } else {
            paltelLayout.setVisibility(View.VISIBLE);
        }
        String[] FileLines = getResources().getStringArray(R.array.cellular_providers_list);

        // Country selection appears only when it is enabled and no providers are configured; with
        // providers, the country comes from the chosen provider's country prefix.
        if (PicoUtils.getStringBoolean(R.string.cmms_country_selection) && FileLines.length == 0) {
            countrySelectionLayout.setVisibility(View.VISIBLE);
            countrySelectionLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GUIUtils.closeKeyBoard(CMMSLoginActivity.this, countrySelectionTV);
                    countrySelectionScreen();
                }
            });
        } else {
            countrySelectionLayout.setVisibility(View.GONE);

        }

        // The cursor is hidden and every tap moves the caret to the end, so edits always happen
        // after the fixed prefix.
        numEt.setCursorVisible(false);
        numEt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                numEt.setSelection(numEt.getText().length());
            }
        });

        numEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus the field is reset to the provider's country prefix plus its prefix,
                // and any typed digits are discarded. This reads list.get(providerLoc), so the
                // provider array must not be empty when this field takes focus.
                if (hasFocus) {
                    numEt.setText(list.get(providerLoc).getCountryPrefix() + list.get(providerLoc).getPrefix());
                }
            }
        });

        numEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // If deleting makes the text shorter than the prefix, the prefix is put back and
                // the caret moved to the end. For example, with prefix "+1234" deleting down to
                // "+123" resets the text to "+1234". setText runs this watcher again, and the
                // nested call sees the full prefix and stops.
                String prefixStr = list.get(providerLoc).getCountryPrefix() + list.get(providerLoc).getPrefix();
                if (s.toString().length() < prefixStr.length()) {
                    numEt.setText(prefixStr);
                    numEt.setSelection(numEt.getText().length());
                }

                // Since the prefix is always put back, the text is empty here only when both
                // prefixes are empty, so any edit normally enables the button.
                boolean enable = !numEt.getText().toString().equals("");
                login.setEnabled(enable);
                if (enable) {
                    login.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color2)));
                } else {
                    login.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color1)));
                }

            }
        });

        if (FileLines.length != 0) {
            cellularProviderSelectionLayout.setVisibility(View.VISIBLE);
            providerSelectionTV.setText(list.get(providerLoc).getName());
            numEt.setHint(list.get(providerLoc).getHint());
            // The provider list opens only with more than one provider; with a single entry the
            // name is shown but cannot be tapped.
            if (FileLines.length > 1) {
                cellularProviderSelectionLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GUIUtils.closeKeyBoard(CMMSLoginActivity.this, providerSelectionTV);
                        cellularProviderSelectionScreen(list);
                    }
                });
            }
        } else {
            cellularProviderSelectionLayout.setVisibility(View.GONE);
        }

        // Order of precedence: an earlier selection, then the SIM country under
        // country_from_sim_enable, then the R.string.cmms_country default.
        if (countryCode == null && PicoUtils.getStringBoolean(R.string.country_from_sim_enable)) {
            final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = telephonyManager.getSimCountryIso();
        }
        if ((countryCode == null) || countryCode.equals("")) {
            countryCode = getString(R.string.cmms_country);
        }
        // getSimCountryIso returns lower-case codes, while Locale and PhoneNumberUtil are given
        // upper-case region codes here.
        countryCode = countryCode.toUpperCase();
        Locale local = new Locale("", countryCode);
        // For example, region DE gives "Germany (+49)" in an English locale.
        countrySelectionTV.setText(local.getDisplayCountry() + " (+" + String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode)) + ")");

        // This watcher enables the button on its own, separately from the number field watcher, so
        // whichever field changed last decides the button state.
        landEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean enable = !landEt.getText().toString().equals("");
                login.setEnabled(enable);
                if (enable) {
                    login.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color2)));
                } else {
                    login.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color1)));
                }

            }
        });

        // Refills the fields from saved preferences. Setting the landline text runs the watcher
        // above, so a saved non-empty value enables the button at once.
        landEt.setText(Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE));
        mobileEt.setText(Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_MOBILE));
        emailEt.setText(Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_EMAIL));
        passEt.setText(Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY));


        // Under this flag focus goes from the landline field straight to the button; otherwise it
        // moves through the mobile and email fields, and the key listener below handles the step
        // from email to pass key.
        if (PicoUtils.getStringBoolean(R.string.login_viber_client)) {
            landEt.setNextFocusDownId(R.id.validate_btn);

        } else {
            landEt.setNextFocusDownId(R.id.mobile_number_et);
            mobileEt.setNextFocusDownId(R.id.paltel_email_et);
            passEt.setNextFocusDownId(R.id.validate_btn);
        }

        emailEt.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on the email field moves focus to the pass key field and consumes the key;
                // every other key passes through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    emailEt.clearFocus();
                    passEt.requestFocus();
                    return true;
                }
                return false;
            }
        });

        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean demo = false;
                String paltelNumber;
                String country;
                // The provider array is read again at click time. With no providers, the landline
                // text and countryCode are used. Otherwise plus signs are stripped from the
                // number, and the region comes from the provider's country prefix; for example
                // "+44" becomes 44, and getRegionCodeForCountryCode gives GB.
                String[] FileLines = getResources().getStringArray(R.array.cellular_providers_list);
                if (FileLines.length == 0) {
                    paltelNumber = landEt.getText().toString();
                    country = countryCode;
                    GUIUtils.closeKeyBoard(CMMSLoginActivity.this, countrySelectionTV);
                } else {
                    paltelNumber = numEt.getText().toString().replaceAll(PLUS, "");
                    country = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(
                            Integer.parseInt((list.get(providerLoc).getCountryPrefix()).replaceAll(PLUS, "")));
                    GUIUtils.closeKeyBoard(CMMSLoginActivity.this, providerSelectionTV);
                }
                // Stored before any request so that setNumberTag can show the number in the SMS
                // notice and the signup title.
                phoneNumber = paltelNumber;
                String mobileNumber = mobileEt.getText().toString();
                String email = emailEt.getText().toString();
                String passKey = passEt.getText().toString();
                // The default locale's display language name, such as "English", is sent, not a
                // language code.
                String language = Locale.getDefault().getDisplayLanguage();

                if (demo) {
                    paltelNumber = "97020000000";
                    mobileNumber = "0500000000";
                    email = "demo@mail.example";
                    passKey = "PASSKEY_PLACEHOLDER";
                }

                // Under this flag only the number is checked. It is parsed for the region and must
                // be valid under libphonenumber and at least 8 characters long; then
                // runGetDomainByMDN gets nulls for mobile, email and pass key. A parse failure
                // leaves isValid false, so the field error is shown.
                if (PicoUtils.getStringBoolean(R.string.login_viber_client)) {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    boolean isValid = false;
                    try {

                        Phonenumber.PhoneNumber numberProto = phoneUtil.parse(paltelNumber, country);
                        isValid = phoneUtil.isValidNumber(numberProto);
                        Log.d("aaa", isValid + " " + country + " " + paltelNumber);
                    } catch (NumberParseException e) {
                    }

                    if (!paltelNumber.equals("")) {
                        if (isValid && paltelNumber.length() >= 8) { // validate number for the country
                            showProgressDialog();

                            boolean enableGetdomain = PicoUtils.getStringBoolean(R.string.get_domain_enable);
                            PaltelLoginHandler.getInstance().runGetDomainByMDN(paltelNumber, null, null, null, country, language, validateMethod, enableGetdomain);
                        } else {
                            handleErrors(ErrorType.VALIDATE_FIELD_ERROR);
                        }
                    } else {
                        handleErrors(ErrorType.EMPTY_FIELD_ERROR);
                    }
                } else {
                    // Otherwise all four fields must be non-empty before runValidate; any empty
                    // one shows the empty-field error.
                    if (!paltelNumber.equals("") && !mobileNumber.equals("") && !email.equals("") && !passKey.equals("")) {
                        showProgressDialog();
                        PaltelLoginHandler.getInstance().runValidate(paltelNumber, mobileNumber, email, passKey, country, language, validateMethod);
                    } else {
                        handleErrors(ErrorType.EMPTY_FIELD_ERROR);
                    }
                }

            }
        });

    }

    private void smsMessage() {
        // Shown after a successful validation; the notice text has NUMBER_TAG replaced by the
        // entered number, and OK opens the signup screen.
        hideProgressDialog();
        DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                signupScreen();

            }
        };

        String title = getString(R.string.paltel_sms_message_title);
        String text = getString(R.string.paltel_sms_message);
        text = setNumberTag(text);
        Log.d(TAG, "Start Layout: smsMessage");
        GUIUtils.createAlertDialog(CMMSLoginActivity.this, title, text, okButton, getString(R.string.ok_button), null, null, android.R.drawable.ic_dialog_alert);

    }

    private void signupScreen() {
        // The flag lets the back key return to the validation screen and unregister the SMS
        // receiver.
        Prefs2.setBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN, true);
        hideProgressDialog();
        setContentView(R.layout.paltel_login_signup);
        fixLayout();
        final Button signup = (Button) findViewById(R.id.signup_btn);
        // Disable the signup button until the user enters a code
        signup.setEnabled(false);
        signup.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color1)));
        TextView tv = (TextView) findViewById(R.id.signup_title_tv);
        // The layout title also carries NUMBER_TAG, which is replaced with the entered number.
        tv.setText(setNumberTag(tv.getText().toString()));

        final EditText et = (EditText) findViewById(R.id.signup_et);
        // user can't continue until a code is entered
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean enable = !et.getText().toString().equals("");
                signup.setEnabled(enable);
                if (enable) {
                    signup.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color2)));
                } else {
                    signup.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color1)));
                }

            }
        });

        signup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                signupAction(et);
            }
        });

        // Stored SMS are searched with the pattern array and the UUID format pattern. A code that
        // is found is filled in, which also enables the button through the watcher, and under
        // cmms_auto_signup_sms it is submitted at once.
        String[] patternsList = AndroidAdapter.getContext().getResources().getStringArray(R.array.sms_patterns_array);
        String uuidFormatPattern = AndroidAdapter.getContext().getResources().getString(R.string.sms_pattern_uuid_format);
        final String patternResult = SmsReader.getPatternFromNativeSmsList(patternsList, uuidFormatPattern);
        if (patternResult != null && !patternResult.equals("")) {
            et.setText(patternResult);
            if (PicoUtils.getStringBoolean(R.string.cmms_auto_signup_sms))
                signupAction(et);
        }
        // The receiver fills an incoming code into et and submits it. It stays registered until
        // signupAction, the back key or onDestroy removes it.
        SmsReader.addSmsBroadcastReceiver(CMMSLoginActivity.this, et, new SmsReader.SmsReaderCallBack() {

            @Override
            public void onSMS(EditText et) {
                signupAction(et);

            }
        });

		final Button reSend = (Button) findViewById(R.id.resend_code);
		reSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showProgressDialog();
				// Resending shows a progress dialog, and onReSendResult then rebuilds this screen.
				PaltelLoginHandler.getInstance().runResendCode();
			}
		});
		
		reSend.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only recolors the resend label: one color while a finger moves on it, the other
				// for every other event. Returning false lets the click listener still run.
				int action = event.getAction();
				if (action==MotionEvent.ACTION_MOVE) {
					reSend.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color2)));
				} else {
					reSend.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color1)));					
				}
				return false;
			}
		});
    }

    private void signupAction(EditText et) {
        // An empty code shows the empty-field error. Otherwise the SMS receiver is removed first,
        // so a later SMS cannot submit a second time; then the keyboard is hidden and runSignup
        // gets the code, with onSignupResult handling the answer.
        final String validationCode = et.getText().toString();
        if (!validationCode.equals("")) {
            SmsReader.removeSmsBroadcastReceiver(CMMSLoginActivity.this);
            InputMethodManager imm = (InputMethodManager) CMMSLoginActivity.this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            showProgressDialog();
            PaltelLoginHandler.getInstance().runSignup(validationCode);
        } else {
            handleErrors(ErrorType.EMPTY_FIELD_ERROR);
        }
    }

    private void loginScreen() {
        // Manual login screen: its one button calls runLogin again, and onLoginResult decides what
        // follows.
        hideProgressDialog();
        setContentView(R.layout.paltel_login);
        final Button login = (Button) findViewById(R.id.login_btn);
        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showProgressDialog();
                PaltelLoginHandler.getInstance().runLogin();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on a list screen returns to validation. When logged in, back clears the
        // registration state and kills the process. On the signup screen it unregisters the SMS
        // receiver, clears the signup flag and returns to validation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inCountrySelectionScreen) {
                validateScreen();
                return true;
            } else {
                if (Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)) {
                    NotificationUtils.getInstance().removeRegisterState();
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else if (Prefs2.getBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN)) {
                    SmsReader.removeSmsBroadcastReceiver(CMMSLoginActivity.this);
                    Prefs2.setBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN, false);
                    validateScreen();
                    return true;
                }
            }
        }
        // Reached by every other key and by back on the plain validation or welcome screens: the
        // registration state is cleared and the key goes to the default handling.
        NotificationUtils.getInstance().removeRegisterState();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Replaces every NUMBER_TAG with phoneNumber; for example "Code sent to NUMBER_TAG" with
     * phoneNumber "12345678" gives "Code sent to 12345678". phoneNumber must already be set by the
     * login button, because String.replace does not accept null.
     */
    private String setNumberTag(String text) {
        return (text.replace(NUMBER_TAG, phoneNumber));
    }

}
