/*
 * Runs a login and registration flow as a chain of screens in one activity: domain choice,
 * optional language choice, credentials and phone entry, code entry (optionally filled from an
 * SMS), terms acceptance, and finally login and the main activity. Network work is started through
 * the SBBLoginHandler singleton, and its results come back through the SBBLoginGuiListener
 * callbacks this activity registers in onCreate. Each screen method swaps the layout and writes
 * its SBBLoginState to Prefs2, so onCreate can rebuild the last screen and the back key can step
 * backward. Field values are also kept in Prefs2 so a rebuilt screen is prefilled. Failures go to
 * handleErrors with a retry and an OK action.
 */
package com.oblezo.android.pico.login.sbb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.os.Process;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.gcm.GCMWrapper.GCMCallback;
import com.oblezo.android.pico.genericlogin.LoginGuiListener.ResultState;
import com.oblezo.android.pico.listadapter.ChooseLanguageAdapter;
import com.oblezo.android.pico.listadapter.SBBDomainSelectionAdapter;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.paltel.PaltelCountryCodeListAdapter;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler.ErrorButtonCallBack;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.android.pico.resource.LanguageManager.DomainLanguage;
import com.oblezo.android.pico.sms.SmsReader;
import com.oblezo.android.pico.sms.SmsReader.SmsReaderCallBack;
import com.oblezo.android.pico.ui.ProgressDialogExtended;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SBBLoginActivity extends BaseCmmsLoginActivity implements SBBLoginGuiListener{

    private static final String TAG = "SBBLoginActivity";
    /**
     * Upper-case region code taken from the chosen domain. It is also stored in
     * SBB_COUNTR_CODE_SELECTION, so showValidateScreen can recover it after the activity is
     * recreated.
     */
    private String countryCodeSelection;
    /**
     * Delivery method passed to runValidate. It starts as "SMS" and becomes "IVR" once the user
     * accepts the already-installed dialog. Later retries reuse whichever value is current.
     */
    private String validateMethod = "SMS";
    private boolean showLoginError = false;
    /**
     * Re-entry guard for the mobile field's TextWatcher. Clearing and re-appending the Editable
     * inside afterTextChanged fires the watcher again, and this flag stops that nested call from
     * formatting a second time.
     */
    private boolean isNumberFormatted = false;
    private static final String NUMBER_TAG = "NUMBER_TAG";
    /**
     * Set true when the country list is shown and false when the validate screen is built.
     */
    private boolean inCountrySelectionScreen;
    /**
     * Raw text of the mobile field, captured when the login button is pressed and before any "+"
     * is added.
     */
    private String phoneNumber;
    /**
     * Region code tapped on the country selection screen.
     */
    private String countryCode;
    /**
     * Region codes backing the country ListView. The list is replaced with a newly filtered list
     * after every search edit.
     */
    List<String> list ;
    /**
     * Code entered on the signup screen. It is kept here because when terms still need accepting,
     * signup runs later from the terms confirm button.
     */
    private String validationCode;
    /**
     * Becomes true once the terms page finishes loading. The progress dialog's cancel handler
     * reads it to tell a load-completion cancel from a user cancel.
     */
    boolean webpageConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Assigned before super.onCreate, so the value is already in place when the base class's
    	// onCreate runs.
    	showTitleBar = false;
        super.onCreate(savedInstanceState);
        NotificationUtils.getInstance().setRegisterState(false);
        setContentView(R.layout.splash);
        // All four PALTEL_VALIDATE values are emptied on every creation, so nothing from an
        // earlier run survives.
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE, "");
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_MOBILE, "");
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_DOMAIN, "");
        Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY, "");

        Prefs2.setBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK, true);


        // The dialog stays up until a screen method or a result callback hides it.
        showProgressDialog();
        initCMMS();
        // Registration happens before any run* call below, so every result reaches this instance.
        // A recreated activity replaces the previous listener.
        SBBLoginHandler.getInstance().setLoginGuiListener(this);

        // go directly to relevant activity
        if(!checkOfflineMode()){
            //Check if we recorded domain selection and it is not empty
            if(Prefs2.getString(Prefs2.PF.UPC_DOMAIN)!=null && !Prefs2.getString(Prefs2.PF.UPC_DOMAIN).equals("")){
            	//Set Domain
                CmmsApi.setDomainName(Prefs2.getString(Prefs2.PF.UPC_DOMAIN));
            }
            // The saved state picks what to rebuild. SPLASH fetches languages when already logged
            // in and domains otherwise. DOMAIN_SELECTION and COUNTRY_SELECTION refetch domains,
            // because the list itself is not stored. LANGAUGE_SELECTION repeats the language step.
            // VALIDATE, TC and SIGNUP rebuild their screens locally with no network call.
            SBBLoginState state = (SBBLoginState) Prefs2.getEnum(Prefs2.PEF.SBB_LOGIN_STATE);
            //Recreacte the activity in the last state it was in.
            Log.d(TAG, "SBB Login state = " + state);
            switch (state) {
                case SPLASH:
                    if(Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)){
                        SBBLoginHandler.getInstance().runRetrieveClientLanauges();
                    } else {
                        //Only run get Domains if we are not already logged in
                        SBBLoginHandler.getInstance().runGetDomains();
                    }
                    break;

                case DOMAIN_SELECTION:
                    SBBLoginHandler.getInstance().runGetDomains();
                    break;

                case COUNTRY_SELECTION:
                    SBBLoginHandler.getInstance().runGetDomains();
                    break;

                case LANGAUGE_SELECTION:
                    // Only the nettv domain retrieves the language list for the user to choose
                    // from. Other domains go straight to loading resources for the language
                    // already set.
                    if(getString(R.string.nettv_domain).equals(Prefs2.getString(Prefs2.PF.UPC_DOMAIN))){
                        SBBLoginHandler.getInstance().runRetrieveClientLanauges();
                    } else {
                        SBBLoginHandler.getInstance().runGetClientLanguageResources();
                    }
                    break;

                case VALIDATE:
                    showValidateScreen();
                    break;

                case TC:
                    showTCScreen();
                    break;

                case SIGNUP:
                    showSignupScreen();
                    break;

                default:
                    break;

            }
        }
    }

    @Override
    public void onGetDomainList(ResultState resultState, List<DomainListObject> domainList){
        Log.d(TAG, "onGetDomainList resultState: " + resultState);
        if(resultState==ResultState.SUCCESS){
            showDomainSelectionScreen(domainList);
        } else {
            handleErrors(ErrorType.CONNECTION_ERROR, new ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    SBBLoginHandler.getInstance().runGetDomains();
                }

                @Override
                public void onOkClick() {
                    LogoutManager.closeApplication(true);
                }
            },-1);
        }
    }

    @Override
    public void onGetClientLanguageResourcesResult(ResultState resultState) {
        Log.d(TAG, "onGetClientLanguageResourcesResult resultState: " + resultState);
        if(resultState==ResultState.SUCCESS){
            if(Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)){
                SBBLoginHandler.getInstance().runLogin();
            } else {
                showValidateScreen();
            }
        } else {
            handleErrors(ErrorType.CONNECTION_ERROR, new ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    SBBLoginHandler.getInstance().runGetClientLanguageResources();
                }

                @Override
                public void onOkClick() {
                    LogoutManager.closeApplication(true);
                }
            },-1);
        }
    }

    @Override
    public void onRetrieveClientLanguagesResult(ResultState resultState) {
        Log.d(TAG, "onGetClientLanguageResourcesResult resultState: " + resultState);
        if(resultState==ResultState.SUCCESS){
            //Get Language resources for client selected language
            if(Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)){
                SBBLoginHandler.getInstance().runGetClientLanguageResources();
            } else {
                if(getString(R.string.nettv_domain).equals(Prefs2.getString(Prefs2.PF.UPC_DOMAIN))){
                    //Only show language screen if we are loggin into nettv
                    showLanguageSelectionScreen();
                } else {
                    //Do not show language selection screen for SBB
                    showProgressDialog();

                    // Worked example: a countryCodeSelection of "DE" becomes the key "de". If
                    // LanguageManager returns null or an empty string for it, "de" itself is used
                    // as the language code.
                    String tempLang = LanguageManager.getInstance().getLanguageCode(countryCodeSelection.toLowerCase());
                    if(tempLang==null || tempLang.equals("")){
                        tempLang = countryCodeSelection.toLowerCase();
                    }
                    LanguageManager.getInstance().setUserChosenLanguage(tempLang);
                    SBBLoginHandler.getInstance().runGetClientLanguageResources();


                }

            }
        } else {
            handleErrors(ErrorType.CONNECTION_ERROR, new ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    SBBLoginHandler.getInstance().runRetrieveClientLanauges();
                }

                @Override
                public void onOkClick() {
                    LogoutManager.closeApplication(true);
                }
            },-1);
        }
    }

    @Override
    public void onValidateResult(ResultState resultState, int errorCode, boolean alreadyInstalled, String validateStatusDescription) {
        Log.d(TAG, "onValidateResult resultState: " + resultState);
        if(alreadyInstalled){
            alreadyInstealledMessage();
        }
        else{
            if(resultState==ResultState.SUCCESS){
                hideProgressDialog();
                showSignupScreen();
            } else {
                handleErrors(ErrorType.VALIDATION_ERROR, new ErrorButtonCallBack() {
                    @Override
                    public void onRetryClick() {
                        showProgressDialog();
                        SBBLoginHandler.getInstance().runValidate(validateMethod);
                    }

                    @Override
                    public void onOkClick() {
                        //NOP
                    }
                },errorCode);
            }
        }
    }

    @Override
    public void onReSendResult(ResultState resultState, int errorCode) {
        Log.d(TAG, "onReSendResult resultState: " + resultState);
        if(resultState==ResultState.SUCCESS){
            showSignupScreen();
        } else {
            handleErrors(ErrorType.SIGNUP_ERROR, new ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    SBBLoginHandler.getInstance().runResendCode();
                }

                @Override
                public void onOkClick() {
                    //NOP
                }
            },errorCode);
        }
    }


    @Override
    public void onSignupResult(String phoneNumber,ResultState resultState, int errorCode) {
        Log.d(TAG, "onSignupResult resultState: " + resultState);
        if(resultState==ResultState.SUCCESS){
            //Important ! logged_in flag needs to be set for gcm to work properly.
            Prefs.setRememberMe(true);
            Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
            //we can login now and sync the address book
            GCMWrapper.getInstance().initGCM(new GCMCallback() {
				@Override
                public void onFinish() {
	                    SBBLoginHandler.getInstance().runLogin();
	                    
	                    // The sync thread waits 5000 ms after login is started and then syncs the
	                    // address book. Interruption or a JSON error is only printed, so the login
	                    // flow carries on unaffected.
	                    new Thread(new Runnable() {
	                        
	                         @Override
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
            handleErrors(ErrorType.SIGNUP_ERROR, new ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    SBBLoginHandler.getInstance().runSignup();
                }

                @Override
                public void onOkClick() {
                    //NOP
                }
            },errorCode);
        }
    }

    @Override
    public void onLoginResult(ResultState resultState, int errorCode){
        Log.d(TAG, "onLoginResult resultState: " + resultState);
        if(resultState==ResultState.SUCCESS){
            hideProgressDialog();
            Prefs2.setEnum(Prefs2.PEF.SBB_LOGIN_STATE, SBBLoginState.SPLASH);
            startMainActivity();
        } else {
            ErrorButtonCallBack callBack = new ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    SBBLoginHandler.getInstance().runLogin();
                }

                @Override
                public void onOkClick() {
                    //ReDirect to Domain..
                    showProgressDialog();
                    // The flag is cleared before domains are fetched, so the callbacks that follow
                    // take the not-logged-in branches and lead back through validation.
                    Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, false);
                    SBBLoginHandler.getInstance().runGetDomains();
                }
            };
            // Error code 13 has its own handler. Code 5 and every other code go to
            // handleLoginError5 with the same callback.
            switch(errorCode) {
                case 5:
                    handleLoginError5(callBack);
                    break;
                case 13:
                    handleLoginError13(callBack);
                    break;
                default:
                    handleLoginError5(callBack);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The SMS receiver is unregistered here as well, so it never outlives the activity when
        // the user leaves from the signup screen.
        SmsReader.removeSmsBroadcastReceiver(this);
    }

    /**
     * Builds the domain list from the entries marked visible. A row tap stores the domain and its
     * country code, and also points CmmsApi at that domain. The continue button stays disabled
     * until a row has been tapped, and pressing it requests the client language list.
     */
    private void showDomainSelectionScreen(List<DomainListObject> domainListData) {
        hideProgressDialog();
        setContentView(R.layout.sbb_domain_selection);
        Prefs2.setEnum(Prefs2.PEF.SBB_LOGIN_STATE, SBBLoginState.DOMAIN_SELECTION);
        ListView domainListView = (ListView)findViewById(R.id.sbb_domain_list_view);
        final Button continueButton = (Button)findViewById(R.id.sbb_domain_selected_confirm_button);

        //New domain selection
        final ArrayList<DomainListObject> domainListObjectToShow = new ArrayList<DomainListObject>();
        // Only visible entries are kept. Positions in the click handler index this filtered list,
        // not domainListData.
        for(DomainListObject domainListObject: domainListData){
            if(domainListObject.isVisible()){
                domainListObjectToShow.add(domainListObject);
            }
        }
        final SBBDomainSelectionAdapter sbbDomainSelectionAdapter = new SBBDomainSelectionAdapter(this,domainListObjectToShow, R.color.sbb_domain_slection_screen_selection_row_color);

        domainListView.setAdapter(sbbDomainSelectionAdapter);
        domainListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
            	view.setSelected(true);
            	sbbDomainSelectionAdapter.setSelectedPosition(position);
            	sbbDomainSelectionAdapter.notifyDataSetChanged();
            	
                Log.d(TAG, "domain name chosen pos = " + position);
                Log.d(TAG, "domain name chosen = " + domainListObjectToShow.get(position).getDomainName());
                Prefs2.setString(Prefs2.PF.UPC_DOMAIN,domainListObjectToShow.get(position).getDomainName());

                //Set Domain in Advanced settings and cmms api
                String dominName = Prefs2.getString(Prefs2.PF.UPC_DOMAIN);
                //If user didn't change it we use properties
                if(dominName==null){
                    // Reached only if the domain pref reads back as null right after being
                    // written. In that case the default_domain_name resource is used.
                    dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
                }
                CmmsApi.setDomainName(dominName);
                
                countryCodeSelection = domainListObjectToShow.get(position).getCountryCode();
                // Upper-casing turns, for example, "de" into "DE", the form PhoneNumberUtil region
                // lookups take in showValidateScreen.
                countryCodeSelection = countryCodeSelection.toUpperCase();

                Prefs2.setString(Prefs2.PF.SBB_COUNTR_CODE_SELECTION,countryCodeSelection);
                //Set Button Active
                continueButton.setEnabled(true);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog();
                //After we selected domain we need to call for language information
                SBBLoginHandler.getInstance().runRetrieveClientLanauges();
            }
        });
        domainListView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the domain's languages with the current language preselected. A row tap records the
     * selected position and enables continue. Continue reads the adapter's selected position, sets
     * that language as the user's choice, and loads its resources.
     */
    private void showLanguageSelectionScreen(){
        hideProgressDialog();
        setContentView(R.layout.sbb_language_selection);
        Prefs2.setEnum(Prefs2.PEF.SBB_LOGIN_STATE, SBBLoginState.LANGAUGE_SELECTION);
        ListView langListView = (ListView)findViewById(R.id.sbb_language_list_view);
        final Button continueButton = (Button)findViewById(R.id.sbb_language_selected_confirm_button);
        final List<LanguageManager.DomainLanguage> list = LanguageManager.getInstance().getDomainLanguages();
        final ChooseLanguageAdapter sbbLanguageSelectionAdapter = new ChooseLanguageAdapter(this, list,LanguageManager.getInstance().getCurrentLanguageID(), R.color.language_selection_screen_selection_row_color,true);
        
        langListView.setAdapter(sbbLanguageSelectionAdapter);
        langListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DomainLanguage lang = list.get(position);
                com.oblezo.mvutil.Log.d(TAG, "lang choosen = " + lang.languageCode);
                view.setSelected(true);
            	sbbLanguageSelectionAdapter.setSelectedPosition(position);
            	sbbLanguageSelectionAdapter.notifyDataSetChanged();

                continueButton.setEnabled(true);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog();
                String langCode = list.get(sbbLanguageSelectionAdapter.getSelectedPosition()).languageCode;
                LanguageManager.getInstance().setUserChosenLanguage(langCode);
                SBBLoginHandler.getInstance().runGetClientLanguageResources();
            }
        });
        langListView.setVisibility(View.VISIBLE);
    }
    /**
     * Shows every supported phone region, filterable by a search box. The stored state is
     * DOMAIN_SELECTION, so a restart from here refetches domains. Tapping a region stores it in
     * countryCode and moves to the validate screen.
     */
    private void showCountrySelectionScreen(){
    	//Go To country selection(inCountrySelectionScreen)
    	inCountrySelectionScreen = true;
        setContentView(R.layout.sbb_country_selection);
        Prefs2.setEnum(Prefs2.PEF.SBB_LOGIN_STATE, SBBLoginState.DOMAIN_SELECTION);
        
        final ListView lv = (ListView) findViewById(R.id.country_selection_lv);
        list = getCountryList("");
        PaltelCountryCodeListAdapter adapter = new PaltelCountryCodeListAdapter(SBBLoginActivity.this, list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	countryCode = list.get(position);
            	showValidateScreen();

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


                // A new adapter is built from a freshly filtered list on every edit, and the list
                // field is replaced so tap positions match what is shown.
                String searchText = searchEditText.getText().toString();
                list = getCountryList(searchText);
                PaltelCountryCodeListAdapter adapter = new PaltelCountryCodeListAdapter(SBBLoginActivity.this, list);
                lv.setAdapter(adapter);
            }
        });
    }
    /**
     * An empty filter returns every region PhoneNumberUtil supports. Otherwise, a region is kept
     * when its lower-cased display name contains the filter or its calling code digits do. The
     * filter itself is not lower-cased, so names match only lower-case input. As a worked example,
     * the filter "41" matches calling codes 41 and 241 alike. The result is sorted by display
     * name.
     */
    private List getCountryList(String filter) {
    	Set<String> countries = PhoneNumberUtil.getInstance().getSupportedRegions();
    	List<String> list = new ArrayList<String>();
    	if(filter.equals("")){
	    	list.addAll(countries);
    	}else{
		    for (String country : countries) {
		    	if(new Locale("", country).getDisplayCountry().toLowerCase().contains(filter)||String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(country)).toLowerCase().contains(filter)){
		    		list.add(country);
		    	}
		    }
    	}
    	Comparator<String> comparator = new Comparator<String>() {
    		@Override
    		public int compare(String str1, String str2) {
				// Display names come from the default locale and are compared with
				// String.compareTo, so the order is plain character order rather than locale
				// collation.
				return  new Locale("", str1).getDisplayCountry().compareTo(new Locale("", str2).getDisplayCountry());
    		}
    	};
    	Collections.sort(list, comparator );
	    return list;
	}

    /**
     * Loads the summary terms page behind a progress dialog and records the TC state. Confirming
     * marks the terms as accepted and signs up with the code that signupAction stored. If the user
     * cancels the dialog before the page loads, the code entry screen comes back.
     */
    private void showTCScreen(){
        hideProgressDialog();
        setContentView(R.layout.sbb_terms_and_conditions);
        Prefs2.setEnum(Prefs2.PEF.SBB_LOGIN_STATE, SBBLoginState.TC);
        final WebView tcWebView = (WebView)findViewById(R.id.sbb_tc_webView);
        Button confirmButton = (Button)findViewById(R.id.sbb_tc_confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Accept T and C
                Prefs2.setBoolean(Prefs2.PF.UPC_T_AND_C, true);
                showProgressDialog();
                //Sign up
                SBBLoginHandler.getInstance().runSignup(validationCode);
            }
        });
        String webViewUrl = getString(R.string.url_summery_tc);
        // Show summery t and c in webview
        tcWebView.requestFocus(View.FOCUS_DOWN);
        tcWebView.loadUrl(webViewUrl);
        final ProgressDialogExtended pd = new ProgressDialogExtended(this);
        pd.setMessage(getString(R.string.progress_dialog_connection_msg));
        pd.setTitle(getString(R.string.progress_dialog_connection_title));
        pd.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // pd.cancel() in onPageFinished also fires this listener. webpageConnected is set
                // just before that cancel, so a load-completion cancel does not navigate away. The
                // flag is never reset, so once any page has loaded, later cancels stay on this
                // screen.
                if(!webpageConnected){
                    showSignupScreen();
                }
            }
        });
        pd.show();
        tcWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A color int of all zero bits is fully transparent, so the layout behind shows
                // through the page.
                view.setBackgroundColor(0x00000000);
                webpageConnected = true;
                pd.cancel();
                //Workaround for devices with an RTL display problem in the web view
                if (BaseToolbarActivity.isRTLProblematicDevice()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SBBLoginActivity.this);
                    final AlertDialog dialog = alertDialog.create();
                    dialog.show();
                    dialog.dismiss();
                    tcWebView.requestFocus();
                }
            }
        });
    }

    /**
     * Shown when validation reports the app as already installed, with an empty title. Yes
     * switches validateMethod to "IVR", calls validate again, and opens the code entry screen at
     * once without waiting for the result. No only closes the dialog.
     */
    private void alreadyInstealledMessage(){
        hideProgressDialog();
        DialogInterface.OnClickListener allowButton = new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                //call for ivr
                validateMethod = "IVR";
                // validateMethod stays "IVR" from here on, so retries from onValidateResult also
                // use IVR.
                SBBLoginHandler.getInstance().runValidate(validateMethod);

                showSignupScreen();
            }

        };
        DialogInterface.OnClickListener dontAllowButton = new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.cancel();
            }

        };
        
        String title = "";
        String text =  getString(R.string.application_already_installde);
        GUIUtils.createAlertDialog(this, title, text, dontAllowButton,getString(R.string.no), allowButton,getString(R.string.yes), android.R.drawable.ic_dialog_alert);

    }
    
    /**
     * Both answers lead to the validate screen. Only Allow writes PALTEL_ALLOW_ADDRESSBOOK.
     */
    private void AddressBookMessage(){
        DialogInterface.OnClickListener allowButton = new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Prefs2.setBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK,true);
                showValidateScreen();
            }

        };
        DialogInterface.OnClickListener dontAllowButton = new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.cancel();
            	showValidateScreen();
            }

        };


        String title = getString(R.string.address_book_access);
        String text =  getString(R.string.address_book_access_msg);

        GUIUtils.createAlertDialog(this, title, text, dontAllowButton,getString(R.string.dont_allow), allowButton,getString(R.string.allow), android.R.drawable.ic_dialog_alert);

    }


    /**
     * Builds the credentials screen. The login button is enabled only while the username is
     * non-empty. The three fields are prefilled from Prefs2, and every edit is written back so a
     * rebuilt screen shows the same values. The mobile field shows the region's calling code
     * prefix in one color and the rest of the number in another.
     */
    private void showValidateScreen(){
    	inCountrySelectionScreen = false;
        hideProgressDialog();
        setContentView(R.layout.sbb_login_validate);
        Prefs2.setEnum(Prefs2.PEF.SBB_LOGIN_STATE, SBBLoginState.VALIDATE);

        fixLayout();
        
        // The in-memory selection is lost when the activity is recreated, so the stored copy is
        // used instead.
        if(countryCodeSelection==null||countryCodeSelection.equals("")){
        	countryCodeSelection = Prefs2.getString(Prefs2.PF.SBB_COUNTR_CODE_SELECTION);
        }
        // Worked example: "CH" gives 41, which becomes "41". An unknown or null region makes
        // libphonenumber return 0, so the prefix would be "+0".
        final String countryCodeForRegion = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCodeSelection));
        
        final Button login = (Button)findViewById(R.id.sbb_login_confirm_button);
        // The username watcher below is registered before the prefill, so a stored username set
        // through setText fires it and re-enables the button.
        login.setEnabled(false);
        final EditText userNameET = (EditText)findViewById(R.id.sbb_sbb_login_username_value_et);
        final EditText passEt = (EditText)findViewById(R.id.sbb_login_pass_value_et);
        final CheckBox passCb = (CheckBox)findViewById(R.id.sbb_password_cb);
        // The password starts masked whatever the checkbox shows.
        passEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        
        final EditText mobileEt = (EditText)findViewById(R.id.sbb_login_phone_number_value_et);
        
        passCb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					
					passEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					// hide password
				} else {
					passEt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}

			}
		});
        userNameET.addTextChangedListener(new TextWatcher() {
        	
        	@Override 
       public void onTextChanged(CharSequence s, int start, int before, int count) { }

        	@Override
       public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        	@Override
       public void afterTextChanged(Editable s) {  
        	   	boolean ok = !userNameET.getText().toString().equals("") ;
                    login.setEnabled(ok);
       }
        	});
        
        if(Prefs2.getString(Prefs2.PF.SBB_PASSWORD)!=null){
        	 passEt.setText(Prefs2.getString(Prefs2.PF.SBB_PASSWORD));
        }
        if(Prefs2.getString(Prefs2.PF.SBB_USERNAME)!=null){
        	userNameET.setText(Prefs2.getString(Prefs2.PF.SBB_USERNAME));
        }
        if(Prefs2.getString(Prefs2.PF.SBB_PHONE_NUMBER)!=null){
        	String srt = Prefs2.getString(Prefs2.PF.SBB_PHONE_NUMBER);
        	int textColor1 = getResources().getColor(R.color.sbb_textview_text_color);
        	// Color ints are ARGB, so "%X" gives eight hex digits for an opaque color, and
        	// substring(2) drops the alpha byte. For example, 0xFF336699 gives "FF336699" and then
        	// "336699". This relies on the alpha byte being at least 0x10.
        	String textColorString = String.format("%X", textColor1).substring(2);
        	
        	int numberColor = getResources().getColor(R.color.sbb_selected_text_color);
    		String numberColorString = String.format("%X", numberColor).substring(2);
    		// Worked example: a stored "+41123456" with code "41" is shown as "+41" in the label
    		// color followed by "123456" in the number color. A number that does not start with
    		// the prefix is shown entirely in the number color.
    		if(srt.startsWith("+"+countryCodeForRegion)){
    			String numberText = "<font color='#"+textColorString+"'>"+"+"+countryCodeForRegion+"</font>";
				String fullNumberText = numberText+"<font color='#"+numberColorString+"'>"+srt.substring(("+"+countryCodeForRegion).length())+"</font>";
				Log.d(TAG, "Full number string1: " +fullNumberText);
        		mobileEt.append(Html.fromHtml(fullNumberText));
    		}else{
    			String fullNumberText = "<font color='#"+numberColorString+"'>"+srt+"</font>";
    			Log.d(TAG, "Full number string2: "  +fullNumberText);
        		mobileEt.append(Html.fromHtml(fullNumberText));
    		}
        }else{
        	int textColor = getResources().getColor(R.color.sbb_textview_text_color);
        	String textColorString = String.format("%X", textColor).substring(2);
        	String numberText = "<font color='#"+textColorString+"'>"+"+"+countryCodeForRegion+"</font>";
        	// With no stored number, the field starts holding only the "+code" prefix, for example
        	// "+41".
        	mobileEt.setText(Html.fromHtml(numberText),TextView.BufferType.SPANNABLE);
        }
        
        // A second username watcher that only persists the value. The first one only toggles the
        // button.
        userNameET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Prefs2.setString(Prefs2.PF.SBB_USERNAME, s.toString());

			}
		});
        passEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				Prefs2.setString(Prefs2.PF.SBB_PASSWORD, s.toString());
			}
		});
        
        
        // Each change re-renders the whole field as colored HTML inside the same Editable. The
        // guard makes the clear and append calls, which re-enter this watcher, pass through. After
        // re-appending, s.toString() is plain text, so the stored number holds no markup.
        mobileEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.d(TAG, "afterTextChanged : " + s);
	              	if(!isNumberFormatted){
	        			isNumberFormatted = true;
	        			
	        			int textColor = getResources().getColor(R.color.sbb_textview_text_color);
	    	        	String textColorString = String.format("%X", textColor).substring(2);
	    	        	
	    	        	int numberColor = getResources().getColor(R.color.sbb_selected_text_color);
	    	    		String numberColorString = String.format("%X", numberColor).substring(2);
	    	    		
	        			  
	        			if(s.toString().startsWith("+"+countryCodeForRegion)){
	        				String numberText = "<font color='#"+textColorString+"'>"+"+"+countryCodeForRegion+"</font>";
	        				String fullNumberText = numberText+"<font color='#"+numberColorString+"'>"+s.toString().substring(("+"+countryCodeForRegion).length())+"</font>";
	        				s.clear();
	        				Log.d(TAG, "Full number string1: " +fullNumberText);
	        		        s.append(Html.fromHtml(fullNumberText));
	        			}else{
	        				String fullNumberText = "<font color='#"+numberColorString+"'>"+s.toString()+"</font>";
	        				s.clear();
	        				Log.d(TAG, "Full number string2: "  +fullNumberText);
        		            s.append(Html.fromHtml(fullNumberText));
	        			}
	    	    		isNumberFormatted = false;
	    	    		Prefs2.setString(Prefs2.PF.SBB_PHONE_NUMBER, s.toString());
	        		}
	              	
			}
		});
        // Puts the cursor after the prefilled number so typing continues at the end.
        mobileEt.setSelection(mobileEt.getText().length());
        
        // Stores all three fields, then makes sure the number starts with "+". For example,
        // "41123" becomes "+41123". The number is then parsed to check it and find its region.
        // Validation starts only when username, number and password are all non-empty and the
        // number is valid. The region and the device language are sent along with the current
        // validateMethod.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            	String userName = userNameET.getText().toString();
            	String mobileNumber = mobileEt.getText().toString();
            	phoneNumber = mobileNumber;
            	String passKey = passEt.getText().toString();

                String language = Locale.getDefault().getLanguage();
                String country = null;

                Prefs2.setString(Prefs2.PF.SBB_PHONE_NUMBER, phoneNumber);
                Prefs2.setString(Prefs2.PF.SBB_PASSWORD, passKey);
                Prefs2.setString(Prefs2.PF.SBB_USERNAME, userName);

            	if( (mobileNumber!=null)&&(!mobileNumber.equals(""))){
            		if(!(mobileNumber.charAt(0)=='+'))
            			mobileNumber = "+"+mobileNumber;
            	}else{
            		handleErrors(ErrorType.EMPTY_FIELD_ERROR);
            	}

                // Try to get country from number
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                boolean isValid = false;
                try {
                    // With an empty default region, parsing succeeds only for numbers in "+code"
                    // form. On NumberParseException, isValid stays false and country stays null,
                    // which leads to the field error below.
                    PhoneNumber numberProto = phoneUtil.parse(mobileNumber,"");
                    isValid = phoneUtil.isValidNumber(numberProto);
                    country = phoneUtil.getRegionCodeForNumber(numberProto);
                } catch (NumberParseException e) {

                }
				if((!userName.equals(""))&&(!mobileNumber.equals(""))&&(!passKey.equals("")))
				{
		            if(isValid){
						GUIUtils.closeKeyBoard(SBBLoginActivity.this, login);
						showProgressDialog();
		            	SBBLoginHandler.getInstance().runValidate(userName,mobileNumber,passKey,country,language,validateMethod);
                    } else {
                        handleErrors(ErrorType.VALIDATE_FIELD_ERROR);
                    }
				}else{
					handleErrors(ErrorType.EMPTY_FIELD_ERROR);
				}
            }
        });
    }

    /**
     * Builds the code entry screen and records the SIGNUP state. NUMBER_TAG in the info text is
     * replaced with the stored phone number. Submit is enabled once the code field is non-empty. A
     * code already present in the SMS inbox is filled in and, when cmms_auto_signup_sms is true,
     * submitted at once. An incoming SMS found by the receiver is always submitted.
     */
    private void showSignupScreen(){
        Prefs2.setBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN, true);

        hideProgressDialog();
        setContentView(R.layout.sbb_login_signup);
        Prefs2.setEnum(Prefs2.PEF.SBB_LOGIN_STATE, SBBLoginState.SIGNUP);
        final Button signup = (Button)findViewById(R.id.sbb_signup_confirm_button);
        signup.setEnabled(false);
        
        final TextView infoValue = (TextView)findViewById(R.id.sbb_signup_info_value_tv);
        infoValue.setText(setNumberTag(infoValue.getText().toString()));
        
        final EditText inputET = (EditText)findViewById(R.id.sbb_signup_input_et);
        inputET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
       }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				boolean ok = !inputET.getText().toString().equals("") ;
                       signup.setEnabled(ok);
			}
		});
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	signupAction(inputET);
            }
        });
        //Auto Read Sms
        String [] patternsList = AndroidAdapter.getContext().getResources().getStringArray(R.array.sms_patterns_array);
        String uuidFormatPattern = AndroidAdapter.getContext().getResources().getString(R.string.sms_pattern_uuid_format);
        // A null or empty result means no existing SMS matched any of the configured patterns.
        String patternResult = SmsReader.getPatternFromNativeSmsList(patternsList, uuidFormatPattern);
        if(patternResult!=null&&!patternResult.equals("")){
        	inputET.setText(patternResult);
        	if(PicoUtils.getStringBoolean(R.string.cmms_auto_signup_sms)){
                signupAction(inputET);
            }
        }
        // The receiver is removed again by signupAction, by the back key on this screen and by
        // onDestroy.
        SmsReader.addSmsBroadcastReceiver(this,inputET,new SmsReaderCallBack() {
            @Override
            public void onSMS(EditText inputET) {
                signupAction(inputET);
            }
        });

        Button reSend = (Button)findViewById(R.id.sbb_signup_resend_button);
        reSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog();
                SBBLoginHandler.getInstance().runResendCode();
            }
        });
    }

    /**
     * Shared by the submit button, SMS auto-fill and the SMS receiver. An empty code only reports
     * a field error. Otherwise, SMS reading stops so later messages trigger nothing, the keyboard
     * is hidden, and the code is stored. Signup then runs directly if the terms were already
     * accepted, or after the terms screen otherwise.
     */
    private void signupAction(EditText inputET){

        final String validationCodeInput = inputET.getText().toString();
        if(!validationCodeInput.equals(""))
        {
            //Stop Reading Sms
            SmsReader.removeSmsBroadcastReceiver(this);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputET.getWindowToken(), 0);
            showProgressDialog();
            validationCode = validationCodeInput; //Need to set validation member so we can use it later for signup
            if(Prefs2.getBoolean(Prefs2.PF.UPC_T_AND_C)){
                //If we have already accepted Terms And Conditions
                SBBLoginHandler.getInstance().runSignup(validationCode);
            } else {
                showTCScreen();
            }

        }
        else
        {
            handleErrors(ErrorType.EMPTY_FIELD_ERROR);
        }

    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)){
                NotificationUtils.getInstance().removeRegisterState();
                Process.killProcess(Process.myPid());
            } else {
                SBBLoginState state = (SBBLoginState) Prefs2.getEnum(Prefs2.PEF.SBB_LOGIN_STATE);

                Log.d(TAG, "SBB Login state back key = " + state);
                switch (state) {
                    case SPLASH:
                    case DOMAIN_SELECTION:
                    case COUNTRY_SELECTION:
                        break;
                    // Back from the language list refetches domains, which rebuilds the domain
                    // screen.
                    case LANGAUGE_SELECTION:
                        SBBLoginHandler.getInstance().runGetDomains();
                        return true;
                    case VALIDATE:
                        if(getString(R.string.nettv_domain).equals(Prefs2.getString(Prefs2.PF.UPC_DOMAIN))){
                            //If we start from nettv domain then back will return to language select.
                            SBBLoginHandler.getInstance().runRetrieveClientLanauges();
                        } else {
                            //If we start from SBB we only recreate the domain screen
                            SBBLoginHandler.getInstance().runGetDomains();
                        }
                        return true;
                    // Back from the terms screen returns to the credentials screen. The stored
                    // validationCode is kept.
                    case TC:
                        showValidateScreen();
                        return true;
                    case SIGNUP:
                        //Allow back from signup screen
                        SmsReader.removeSmsBroadcastReceiver(this);
                        Prefs2.setBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN, false);
                        showValidateScreen();
                        return true;
                    default:
                        break;

                }
            }
        }
        // Reached for every key not consumed above, including keys other than back.
        NotificationUtils.getInstance().removeRegisterState();
        return  super.onKeyDown(keyCode, event);
    }
    
    /**
     * Replaces every occurrence of NUMBER_TAG in the text with the stored phone number.
     */
    private String setNumberTag(String text){
        return text.replace( NUMBER_TAG, Prefs2.getString(Prefs2.PF.SBB_PHONE_NUMBER) );
    }
    
    
    /**
     * Stored through Prefs2 as the current screen of the flow. onCreate uses it to resume and
     * onKeyDown uses it to pick the step back.
     */
    public enum SBBLoginState{
        SPLASH,//We are trying to connect to sbb
        DOMAIN_SELECTION,//Domain selection UI
        COUNTRY_SELECTION,//Country selection UI
        LANGAUGE_SELECTION,//Language selection UI for Nettv
        /**
         * Credentials and phone number screen.
         */
        VALIDATE,
        /**
         * Terms and conditions screen.
         */
        TC,
        /**
         * Screen for entering the received code.
         */
        SIGNUP
    }

}
