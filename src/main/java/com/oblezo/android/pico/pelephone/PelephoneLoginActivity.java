/*
 * Runs the phone-number onboarding and login sequence inside one activity, mostly by calling
 * setContentView on itself for each step. It registers itself as the GUI listener of both login
 * handler singletons. Each request's result comes back in a matching on...Result callback, which
 * shows the next layout, dialog or request, or calls handleErrors with a retry action that repeats
 * the failed request. A new user goes from welcome to number validation, then SMS code or portal
 * signup, the terms popup, login, and the location-based IN status check; a user already flagged
 * as logged in goes from language resources straight to login. Fields such as userName,
 * validateMethod, inStatus and the portal retry counter carry state between callbacks, while
 * stored Prefs2 flags steer the Back key and the next launch.
 */
package com.oblezo.android.pico.pelephone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.BaseLoginActivity.CancleProgressDialog;
import com.oblezo.android.pico.login.BaseLoginActivity.RedirectAction;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.ConnectionManager.VoipPolicyResult;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler.ErrorButtonCallBack;
import com.oblezo.android.pico.paltel.PaltelLoginGuiListener;
import com.oblezo.android.pico.paltel.PaltelLoginHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.sms.SmsReader;
import com.oblezo.android.pico.sms.SmsReader.SmsReaderCallBack;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.Locale;

public class PelephoneLoginActivity extends BaseCmmsLoginActivity implements PaltelLoginGuiListener, PelephoneLoginGuiListener {
	
    private static final String TAG = "PelephoneLoginActivity";
	/**
	 * Phone number used as the account name in later handler requests; set from the validated
	 * entry, from a successful signup result, or from the stored PELEPHONE_USERNAME on relaunch,
	 * and written back by doLogin.
	 */
	private String userName;
	/**
	 * Guards the portal redirect hook so only the first URL carrying a ptp= value starts a signup;
	 * nothing in this class sets it back to false.
	 */
	private boolean redirectHandled = false;
	/**
	 * Validation channel passed to runValidate; starts as SMS and becomes IVR when the user
	 * confirms the already-installed dialog, after which every validate retry reuses IVR.
	 */
	private String validateMethod = "SMS";
	/**
	 * Status values exchanged with the handler: 1 and 2 come from the IN screen checkbox, 6 is
	 * sent when that screen is opened with off set, and 8 is the received value that opens the IN
	 * screen.
	 */
	public static final int IN_STATUS_TRUE = 1;
	public static final int IN_STATUS_FALSE = 2;
	public static final int IN_STATUS_PUSH = 6;
	public static final int IN_STATUS_NOT_SYNC = 8;
	/**
	 * Last status sent, kept so the retry in onUpdateClientStatusResult resends the same value.
	 */
	private int inStatus;
	/**
	 * Set from the received client status, true only for IN_STATUS_TRUE, and cleared when the user
	 * confirms the home screen.
	 */
	private boolean INEnabled;
	public static boolean showInPopup = false;
	/**
	 * Consecutive failures of the language-resource request; reset on success or when it reaches
	 * numberOfUrls.
	 */
	private int numberOfTriesToConnect = 0;
	/**
	 * Portal signup retries left; -1 marks a signup not started from the portal redirect, and both
	 * validateScreen and a successful signup put it back to -1.
	 */
	private int retriesSignUpFromPortal = -1;
	private final int AMOUNT_OF_PORTAL_RETRIES = 4;
    /**
     * Delay in milliseconds before each error-13 signup retry.
     */
    private static final int PORTAL_WAITING_TIME = 1000*5;//5 seconds
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When CMMS is disabled, nothing else is set up.
		if (PicoUtils.getStringBoolean( R.string.cmms_enable)) {
			// Sets the notification register state to false while login is in progress; onKeyDown
			// removes the state when the user leaves.
			NotificationUtils.getInstance().setRegisterState(false);
			setContentView(R.layout.splash);
			// Clears the stored landline, mobile, email and passkey entries, so the number field
			// in validateScreen starts empty.
			Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE, "");
            Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_MOBILE, "");
            Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_EMAIL, "");
            Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY, "");
			
			// The progress dialog stays up until the language-resource callback moves on to login
			// or to the welcome screen.
			showProgressDialog();

			initCMMS();
			
					
			// Both listeners are set before the first request below is started, so its result
			// reaches this activity.
			PaltelLoginHandler.getInstance().setLoginGuiListener(this);
			PelephoneLoginHandler.getInstance().setLoginGuiListener(this);
			
			if (!checkOfflineMode()) {
				PaltelLoginHandler.getInstance().runGetClientLanguageResources();
			}
		}
	}
	
        
	@Override
	public void onGetClientLanguageResourcesResult(ResultState resultState) {
		if (resultState == ResultState.SUCCESS) {
		    // Success resets the failure counter, so a later failure cycle starts again from zero.
		    numberOfTriesToConnect = 0;
			// The logged-in flag written by doLogin skips registration and logs in with the saved
			// username; without it the user starts at the welcome screen.
			if(Prefs2.getBoolean(PF.CMMS_LOGGED_IN)){
				userName = Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME);
				PaltelLoginHandler.getInstance().runLogin();
			}else {
				welcomeScreen();
			}
		} else {
		    numberOfTriesToConnect++;
		    // Failures retry at once until the count equals numberOfUrls. For example, with
		    // numberOfUrls at 3, the first two failures resend silently; the third resets the
		    // counter and shows the connection error, so Retry starts another run of three.
		    if(numberOfTriesToConnect == numberOfUrls){
		        numberOfTriesToConnect = 0;
		        
		        handleErrors(ErrorType.CONNECTION_ERROR, new ErrorButtonCallBack() {
	                
                    @Override
                    public void onRetryClick() {
                        showProgressDialog();
                        PaltelLoginHandler.getInstance().runGetClientLanguageResources();                
                    }
                    
                    @Override
                    public void onOkClick() {
                        // OK on the connection error closes the whole application.
                        LogoutManager.closeApplication(true);
                        
                    }
                }, -1);
		    } else {
		        PaltelLoginHandler.getInstance().runGetClientLanguageResources();
		    }
		}
	}
	
	@Override
	public void onGetDomainByMDN(ResultState resultState, int errorCode) {
		
	}

	@Override
	public void onValidateResult(ResultState resultState, int errorCode, boolean alreadyInstalled, String transactionId) {
		// An already-installed answer takes priority over the result state and the error code.
		if (alreadyInstalled) {
			alreadyInstealledMessage();
		} else {
			boolean validationError = false;
			if (resultState == ResultState.SUCCESS) { 
				// A transactionId of "portal" on success means the number must join through the
				// web portal. If the portal resource flag is off, it is reported instead as
				// validation error 701.
				if (transactionId != null && transactionId.equals("portal")) {
					if (PicoUtils.getStringBoolean(R.string.use_pelephone_portal)) {
						joinScreen();
					} else {
						errorCode = 701;
						validationError = true;
					}
				} else {
					// Any other success means a code was sent; the SMS notice then leads to the
					// signup screen.
					smsMessage();
				}
			} else {
				validationError = true;
			}
			
			if (validationError) {
				handleErrors(ErrorType.VALIDATION_ERROR, new ErrorButtonCallBack() {
					
					@Override
					public void onRetryClick() {
						showProgressDialog();
						// Retry calls the one-argument runValidate with only validateMethod, not
						// the number, country and language that validateScreen passes.
						PaltelLoginHandler.getInstance().runValidate(validateMethod);						
					}
					
					@Override
					public void onOkClick() {}
				}, errorCode);
			}
		}
	}

	@Override
	public void onReSendResult(ResultState resultState, int errorCode) {
		
		if (resultState == ResultState.SUCCESS) {
			// A resent code opens a fresh signup screen, which reads the inbox again and registers
			// the SMS receiver again.
			signupScreen();			
		} else {
		    handleErrors(ErrorType.SIGNUP_ERROR, new ErrorButtonCallBack() {
                
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    PaltelLoginHandler.getInstance().runResendCode();
                }
                
                @Override
                public void onOkClick() {}
            }, errorCode);
		}
	}

	@Override
	public void onDownloadVocaFiles(ResultState resultState, int errorCode) {
		
	}

	@Override
	public void onGetUserByLoginResult(ResultState resultState, int errorCode) {
		
	}

	@Override
	public void onReassignDeviceResult(ResultState resultState, int errorCode) {
		
	}

	@Override
	public void onSignupResult(String userName, ResultState resultState, int errorCode) {
        Log.d(TAG, "onSignupResult: " + resultState + " errorcode: " + errorCode);
        if (resultState == ResultState.SUCCESS) {
            // On success the username from the result replaces the typed number, and the terms
            // popup is fetched next; its callback chooses between the terms screen and login.
            retriesSignUpFromPortal = -1;
            this.userName = userName;
            PelephoneLoginHandler.getInstance().runGetPopup(this.userName);
        } else {
            // Error 13 is retried through handleSignupPortal, posted after a delay that gives the
            // portal time, instead of showing the generic signup error.
            if (errorCode == 13) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleSignupPortal();
                    }
                }, PORTAL_WAITING_TIME);
            } else {
                handleErrors(ErrorType.SIGNUP_ERROR, new ErrorButtonCallBack() {
                    
                    @Override
                    public void onRetryClick() {
                        showProgressDialog();
                        // This retry runs signup without the validation code argument.
                        PaltelLoginHandler.getInstance().runSignup();
                    }
                    
                    @Override
                    public void onOkClick() {                        
                    }
                }, errorCode);
            }
        }

	}
	
	private void handleSignupPortal(){
	    // retriesSignUpFromPortal is -1 unless the portal redirect set it to
	    // AMOUNT_OF_PORTAL_RETRIES (4). A failure with error 13 after a non-portal signup shows the
	    // error dialog at once; after a portal redirect there are four retries before it appears.
	    if (retriesSignUpFromPortal <= 0) {
	        handlePortalError();	
        } else {
            // Example after a portal redirect: the first error 13 waits 5 s, drops the count from
            // 4 to 3 and signs up again. Four such retries run, and the fifth error 13 finds 0 and
            // shows the portal error, after about 25 s of waiting in all.
            retriesSignUpFromPortal--;
            PaltelLoginHandler.getInstance().runSignup();    
        }
	}
	
	public void handlePortalError(){
        // Shows the portal error with only a positive button. Its retry repeats signup without a
        // code and leaves the retry count at 0, so a further error 13 comes straight back here.
        hideProgressDialog();

        final DialogInterface.OnClickListener retryButton = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog,
                                final int id) {
                dialog.cancel();
                showProgressDialog();
                PaltelLoginHandler.getInstance().runSignup();
            }
        };
        
        GUIUtils.createAlertDialog(this,
                getString(R.string.validate_error), getString(R.string.pelephone_portal_error_message), null
                , null, retryButton
                , getString(R.string.pelephone_relogin_authenticate_error_btn), 
                android.R.drawable.ic_dialog_alert);
                
    }

	@Override
	public void onLoginResult(ResultState resultState, int errorCode) {
		if (resultState == ResultState.SUCCESS) {
		    inFlow();
		} else {
		    // Shared by the error-5 and error-13 handlers: Retry restarts from the welcome screen,
		    // and OK closes the app.
		    ErrorButtonCallBack callBack = new ErrorButtonCallBack() {
                
                @Override
                public void onRetryClick() {
                    welcomeScreen();                    
                }
                
                @Override
                public void onOkClick() {
                    LogoutManager.closeApplication(true);
                }
            };
            
            switch (errorCode) {
            case 5:
                handleLoginError5(callBack);
                break;
            case 13:
                handleLoginError13(callBack);
                break;

            default:
                // Other login errors offer a retry of runLogin itself, and OK closes the app.
                handleErrors(ErrorType.LOGIN_ERROR, new ErrorButtonCallBack() {
                    
                    @Override
                    public void onRetryClick() {
                        showProgressDialog();
                        PaltelLoginHandler.getInstance().runLogin();
                    }
                    
                    @Override
                    public void onOkClick() {
                        LogoutManager.closeApplication(true);
                        
                    }
                }, errorCode);
                break;
            }
		}
	}
	
	
	/**
	 * End of each successful path: hides the progress dialog, clears this activity as listener on
	 * PelephoneLoginHandler only, then starts the main activity.
	 */
	private void updatePushToken() {
	    hideProgressDialog();
        PelephoneLoginHandler.getInstance().setLoginGuiListener(null);
        startMainActivity();
    }

	@Override
	public void onGetPopupResult(CmmsApiGetPopupResponse cagp, int errorCode) {
	    // A null response is the failure case; popupSigned decides whether the user must first
	    // accept the text shown by TCScreen.
	    if (cagp != null) {
	        if (!cagp.popupSigned) {
	            TCScreen(cagp.popupText);
	        } else {
	            doLogin();
	        }
	    } else {
	        handleErrors(ErrorType.PELEPHONE_GET_POPUP_ERROR, new ErrorButtonCallBack() {
	            
	            @Override
	            public void onRetryClick() {
	                showProgressDialog();
	                PelephoneLoginHandler.getInstance().runGetPopup(userName);
	                
	            }
	            
	            @Override
	            public void onOkClick() {
	                LogoutManager.closeApplication(true);
	                
	            }
	        }, errorCode);
	    }
	}

	@Override
	public void onSignPopupResult(PelephoneResultState resultState, int errorCode) {
	    if (resultState == PelephoneResultState.SUCCESS) {
	        doLogin();
	    } else {
	        handleErrors(ErrorType.PELEPHONE_SIGN_POPUP_ERROR, new ErrorButtonCallBack() {
                
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    PelephoneLoginHandler.getInstance().runSignPopup(userName);                    
                }
                
                @Override
                public void onOkClick() {
                    LogoutManager.closeApplication(true);
                    
                }
            }, errorCode);
	    }
	}
	
	/**
	 * Reached once the popup is signed. The flags saved here make the next launch log in directly
	 * from onGetClientLanguageResourcesResult, and this login's result goes to onLoginResult.
	 */
	private void doLogin(){
	    Prefs.setRememberMe(true);
        Prefs2.setBoolean(PF.CMMS_LOGGED_IN, true);
        Prefs2.setString(Prefs2.PF.PELEPHONE_USERNAME, userName);
        PaltelLoginHandler.getInstance().runLogin();
	}

    @Override
    public void onUpdateClientStatusResult(PelephoneResultState resultState, int errorCode) {
        Log.d(TAG, "onUpdateClientStatusResult");
        if (resultState == PelephoneResultState.SUCCESS) {
            updatePushToken();
        } else {
            handleErrors(ErrorType.PELEPHONE_UPDATE_CLIENT_STATUS_ERROR, new ErrorButtonCallBack() {
                
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    // Retry resends the inStatus saved when the request was first made.
                    PelephoneLoginHandler.getInstance().runUpdateClientStatus(userName, inStatus);                    
                }
                
                @Override
                public void onOkClick() {
                    LogoutManager.closeApplication(true);
                    
                }
            }, errorCode);
        }
    }

    @Override
    public void onGetClientStatusResult(int status, int errorCode) {
        // -1 is the failure value; any other status counts as a result.
        if (status != -1) {
            INEnabled = (status == IN_STATUS_TRUE);
            
            // Only when the PELEPHONE_IN_LOGIN attribute is true does status 8 open the IN screen
            // with the box ticked. Any other status, or the attribute off, goes straight to the
            // main activity.
            if (CmsAttributeWrapper.getInstance().getBooleanDefaultTrue(CmsCmmsAttribute.PELEPHONE_IN_LOGIN)) {
                switch (status) {
                case IN_STATUS_NOT_SYNC:
                    inScreen(false, true);
                    return;

                default:
                    break;
                }
            } 
            
            updatePushToken();

        } else {
            handleErrors(ErrorType.PELEPHONE_GET_CLIENT_STATUS_ERROR, new ErrorButtonCallBack() {
                
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    PelephoneLoginHandler.getInstance().runGetClientStatus(userName);                    
                }
                
                @Override
                public void onOkClick() {
                    LogoutManager.closeApplication(true);
                    
                }
            }, errorCode);
        }
        
    }

    private void welcomeScreen(){
	    // Static flag set as soon as the welcome screen appears; this class only writes it.
	    PelephoneLoginActivity.showInPopup = true;
	    hideProgressDialog();
	    setContentView(R.layout.pelephone_welcome);
	    Button continueBtn = (Button) findViewById(R.id.continue_btn);
	    // On devices flagged by isRTLProblematicDevice, each text view is realigned to START
	    // explicitly.
	    if (BaseToolbarActivity.isRTLProblematicDevice()) {
	        TextView tv1 = (TextView) findViewById(R.id.textView1);
	        tv1.setGravity(Gravity.START);
            TextView tv2 = (TextView) findViewById(R.id.textView2);
            tv2.setGravity(Gravity.START);
            TextView tv3 = (TextView) findViewById(R.id.textView3);
            tv3.setGravity(Gravity.START);
            TextView tv4 = (TextView) findViewById(R.id.textView4);
            tv4.setGravity(Gravity.START);
            TextView tv5 = (TextView) findViewById(R.id.textView51);
            tv5.setGravity(Gravity.START);
	    }
	    
        continueBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                validateScreen();                
            }
        });		
	}
	
	private void validateScreen(){
	    // Coming back here, including by Back from the signup screen, drops any portal retry
	    // budget and records UPC_T_AND_C as true.
	    retriesSignUpFromPortal = -1;
	    Prefs2.setBoolean(Prefs2.PF.UPC_T_AND_C, true);
		hideProgressDialog();
		setContentView(R.layout.pelephone_login_validate);
		fixLayout();
		LinearLayout paltelLayout = (LinearLayout) findViewById(R.id.paltel_layout);
		// INVISIBLE keeps the space of the paltel block in the layout, while GONE removes the
		// country selector entirely.
		paltelLayout.setVisibility(View.INVISIBLE);
		LinearLayout countrySelectionLayout = (LinearLayout) findViewById(R.id.country_selection_layout);
		countrySelectionLayout.setVisibility(View.GONE);
		final EditText landEt = (EditText) findViewById(R.id.paltel_number_et);
		landEt.setText(Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE));
		landEt.requestFocus();
		final Button login = (Button) findViewById(R.id.validate_btn);
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GUIUtils.closeKeyBoard(PelephoneLoginActivity.this, login);
				boolean demo = false;
				String paltelNumber = landEt.getText().toString();
				// country is the region resource libphonenumber uses to parse local numbers;
				// language is the display name of the default locale's language, such as
				// "English", not a language code.
				String country = getString(R.string.cmms_country);
				String language = Locale.getDefault().getDisplayLanguage();
				if (demo) {
					paltelNumber = "0501234567";
				}
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				PhoneNumber numberProto;

				boolean isValid = false;
				// A parse exception leaves isValid false, so unparsable input gets the same field
				// error as an invalid number.
				try {
					numberProto = phoneUtil.parse(paltelNumber, country);
					isValid = phoneUtil.isValidNumber(numberProto);
				} catch (NumberParseException e) {}

				if (!paltelNumber.equals("")) {
					// The entry needs both libphonenumber validity and at least 10 typed
					// characters; the length counts the raw text, so separators count too.
					if (isValid && (paltelNumber.length() >= 10)) {
						showProgressDialog();
						// The validated number becomes userName before the request; the later
						// popup, status and portal steps use it.
						userName = paltelNumber;
						PaltelLoginHandler.getInstance().runValidate(paltelNumber, null, null, null, country, language,
								validateMethod);
					} else {
						handleErrors(ErrorType.VALIDATE_FIELD_ERROR);
					}
				} else {
					handleErrors(ErrorType.EMPTY_FIELD_ERROR);
				}
			}
		});
	}
	
	private void smsMessage(){
		hideProgressDialog();
		// Notice shown after a successful SMS validation; its single OK button opens the signup
		// screen.
		final DialogInterface.OnClickListener dontAllowButton = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
				signupScreen();
			}
		};

		String title = getString(R.string.paltel_sms_message_title);
		String text = getString(R.string.paltel_sms_message);
		GUIUtils.createAlertDialog(this, title, text, dontAllowButton, getString(R.string.ok_button), null, null,android.R.drawable.ic_dialog_alert);
	}
	
	private void alreadyInstealledMessage() {
		hideProgressDialog();
		final DialogInterface.OnClickListener allowButton = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
				// Yes switches to IVR validation, starts it, and opens the signup screen at once
				// without waiting for the validate result.
				validateMethod = "IVR";
				PaltelLoginHandler.getInstance().runValidate(validateMethod);
				signupScreen();
			}
		};

		final DialogInterface.OnClickListener dontAllowButton = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		};

		String title = "";
		String text = getString(R.string.application_already_installde);
		GUIUtils.createAlertDialog(this, title, text, dontAllowButton, getString(R.string.no), allowButton, getString(R.string.yes), 
		        android.R.drawable.ic_dialog_alert);

	}

	private void signupScreen() {
	    // Stored flag that onKeyDown reads, so Back from this screen returns to validateScreen.
	    Prefs2.setBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN, true);
		hideProgressDialog();
		// ADJUST_PAN keeps the code field visible by panning the window over the keyboard instead
		// of resizing it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.pelephone_login_signup);
		fixLayout();

		final Button signup = (Button) findViewById(R.id.signup_btn);
		final EditText et = (EditText) findViewById(R.id.signup_et);
		
		// Searches the SMS inbox for a message matching one of the configured patterns. A code
		// found there is filled in and, if the auto-signup flag is set, submitted at once.
		String[] patternsList = AndroidAdapter.getContext().getResources().getStringArray(R.array.sms_patterns_array);
		String uuidFormatPattern = AndroidAdapter.getContext().getResources().getString(R.string.sms_pattern_uuid_format);
		String patternResult = SmsReader.getPatternFromNativeSmsList(patternsList, uuidFormatPattern);
		
		if(patternResult != null && !patternResult.equals("")){
	        et.setText(patternResult);
	        if (PicoUtils.getStringBoolean(R.string.cmms_auto_signup_sms) ) {
	            signupAction(et);
	        }
		}
		
		// The receiver covers a code that arrives after the screen opens; its callback submits the
		// text of et through signupAction.
		SmsReader.addSmsBroadcastReceiver(this, et, new SmsReaderCallBack() {
            
            @Override
            public void onSMS(EditText editText) {
                signupAction(et);
            }
        });
		
		signup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GUIUtils.closeKeyBoard(PelephoneLoginActivity.this, signup);
				signupAction(et);
			}
		});

		final Button reSend = (Button) findViewById(R.id.resend_code);
		reSend.setPaintFlags(reSend.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		reSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showProgressDialog();
				PaltelLoginHandler.getInstance().runResendCode();
			}
		});
	}
	
	/**
	 * Single submit path for the button, the SMS receiver and auto-fill. An empty field shows
	 * EMPTY_FIELD_ERROR and keeps the receiver; a non-empty one unregisters it before the request.
	 */
	private void signupAction(EditText et){
	    String validationCode = et.getText().toString();
        if (!validationCode.equals("")) {
            SmsReader.removeSmsBroadcastReceiver(this);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            showProgressDialog();
            PaltelLoginHandler.getInstance().runSignup(validationCode); 
        } else {
            handleErrors(ErrorType.EMPTY_FIELD_ERROR);
        }
	}
	
	/**
	 * Shown when validation reports the portal; Join opens the portal page.
	 */
	private void joinScreen(){
	    hideProgressDialog();
	    setContentView(R.layout.pelephone_join_screen);
	    Button button = (Button)findViewById(R.id.join_button);
	    button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                portalScreen();
                
            }
        });
	}
	
	private void portalScreen(){
	    hideProgressDialog();
	    fixLayout();
        // The portal address is the resource prefix with the phone number appended directly.
        String webViewText  = getString(R.string.pelephone_portal_url) + userName;
        String title = null;
        RedirectAction redirectAction = new RedirectAction() {
            public boolean onRedirect(String url) {
                Log.d(TAG, "Onredirect, url: " + url);
                boolean matched = false;
                if (url != null && !redirectHandled){
                    // Example: a redirect ending in ?ptp=abc splits into two parts and gives
                    // validation code portal-abc. Everything after the first ptp= is kept,
                    // including any later parameters, up to a second ptp= if there is one.
                    String[] arr = url.split("ptp=");
                    if (arr.length > 1) {
                        Log.d(TAG, "Onredirect, url match, start signup");
                        redirectHandled = true;
                        matched = true;
                       String validationCode = "portal-" +  arr[1];
                       Log.d(TAG, "Onredirect, url match, validationCode: " + validationCode);
                       showProgressDialog();
                       // Sets four error-13 retries for this portal signup before the request goes
                       // out.
                       retriesSignUpFromPortal = AMOUNT_OF_PORTAL_RETRIES;
                       PaltelLoginHandler.getInstance().runSignup(validationCode);                        
                    }
                }
                // Returns true only for the redirect that started signup.
                return matched;
            }
        };
        
        // The cancel callback passed to startTC does nothing.
        CancleProgressDialog cp = new CancleProgressDialog() {
            
            @Override
            public void onCancle() {
            }
        };
        
        startTC(title, webViewText, null, null, null, null, null, null,cp, true, redirectAction, true);
	    
	}
        
	/**
	 * Shows the popup text from getPopup as plain text; OK signs it through runSignPopup, and
	 * onSignPopupResult then logs in.
	 */
	private void TCScreen(String webViewText){
	    hideProgressDialog();
	    setContentView(R.layout.pelephone_tc);
	    TextView tcText = (TextView) findViewById(R.id.pelephone_tc_text);
	    tcText.setText(webViewText);
	    if (BaseToolbarActivity.isRTLProblematicDevice()) {
	        tcText.setGravity(Gravity.START);
	    }
	    Button okButton = (Button) findViewById(R.id.pelephone_tc_btn);
	    okButton.setVisibility(View.VISIBLE);
	    okButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showProgressDialog();
                PelephoneLoginHandler.getInstance().runSignPopup(userName);
                
            }
        });
	}
	
	private void inFlow(){
	    showProgressDialog();
	    // checkVoipPolicy runs inline between showing and hiding the progress dialog; the switch
	    // then picks the next request or screen.
	    VoipPolicyResult res = ConnectionManager.checkVoipPolicy(true);
	    
	    hideProgressDialog();
	    switch (res) {
        case ALLOWED:
            showProgressDialog();
            // Allowed: asks for the stored IN status, and onGetClientStatusResult continues from
            // there.
            PelephoneLoginHandler.getInstance().runGetClientStatus(userName);
            break;
            
        case NOT_ALLOWED:
            // At home the user sees the home screen, whose OK skips the status update entirely.
            if (ConnectionManager.isInHome()) {
                homeScreen();
            } else {
                if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
                    hideProgressDialog();
                    final DialogInterface.OnClickListener settingsButton = new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            inStatus = IN_STATUS_FALSE;
                            showProgressDialog();
                            PelephoneLoginHandler.getInstance().runUpdateClientStatus(userName, inStatus);
                        }
                    };
                    
                    // The button of this location dialog sends IN_STATUS_FALSE when clicked.
                    handleLocationError2(settingsButton);
                } else {
                    inStatus = IN_STATUS_FALSE;
                    showProgressDialog();
                    PelephoneLoginHandler.getInstance().runUpdateClientStatus(userName, inStatus);
                }
            }
            
            break;
            
        case LOCATION_SERVICE_DISABLED:
            if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
                hideProgressDialog();
                final DialogInterface.OnClickListener settingsButton = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        // Opens the system location settings; on return, onActivityResult shows
                        // the splash and runs inFlow again to recheck the policy.
                        Intent callGPSSettingIntent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(callGPSSettingIntent, BaseToolbarActivity.LOCATION_ENABLE_REQUEST);
                    }
                };
                
                handleLocationError1(settingsButton);
            } else {
                inStatus = IN_STATUS_FALSE;
                showProgressDialog();
                PelephoneLoginHandler.getInstance().runUpdateClientStatus(userName, inStatus);
            }
            
            break;
            
		// Any other policy result leaves the screen as it is and sends no request.
		default:
			break;
		}
	}
	
	private void noPushScreen(){
	    hideProgressDialog();
	    setContentView(R.layout.pelephone_no_push_screen);
	    GCMWrapper.getInstance().initGCM();
	    Button button = (Button) findViewById(R.id.no_push_button);
	    button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showProgressDialog();
                PelephoneLoginHandler.getInstance().runGetClientStatus(userName);
                
            }
        });
	}
	   
    private void homeScreen(){
        hideProgressDialog();
        setContentView(R.layout.pelephone_home_screen);
        if (BaseToolbarActivity.isRTLProblematicDevice()) {
            TextView text1 = (TextView) findViewById(R.id.home_text1);
            text1.setGravity(Gravity.START);
            TextView text2 = (TextView) findViewById(R.id.home_text2);
            text2.setGravity(Gravity.START);
        }
        
        Button okButton = (Button) findViewById(R.id.pelephone_home_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // OK clears INEnabled and goes to the main activity without sending a status.
                INEnabled = false;
                updatePushToken();
                
            }
        });
    }
    
    /**
     * off forces status 6 and locks the checkbox; otherwise checkedEnable sets the initial tick.
     * The only call in this class passes false and true.
     */
    private void inScreen(final boolean off, boolean checkedEnable){
        hideProgressDialog();
        setContentView(R.layout.pelephone_in_screen);
        TextView info1 = (TextView) findViewById(R.id.info_1_tv);
        TextView info2 = (TextView) findViewById(R.id.info_2_tv);
        TextView info0 = (TextView) findViewById(R.id.info_0_tv);
        TextView text = (TextView) findViewById(R.id.in_screen_color_text);
        TextView titleCb = (TextView) findViewById(R.id.pelephone_in_cb_tv);
        TextView title = (TextView) findViewById(R.id.textView1);
        
        if (BaseToolbarActivity.isRTLProblematicDevice()) {
            info1.setGravity(Gravity.START);
            info2.setGravity(Gravity.START);
            info0.setGravity(Gravity.START);
            text.setGravity(Gravity.START);
            titleCb.setGravity(Gravity.START);
            title.setGravity(Gravity.START);
            
        }
        
        info1.setText("\u2022 " + getString(R.string.pelephone_in_text_info_1));
        info2.setText("\u2022 " + getString(R.string.pelephone_in_text_info_2));
        final CheckBox cb = (CheckBox) findViewById(R.id.pelephone_in_cb);
        // Ticking the box only swaps the texts; nothing is sent until OK.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setText(isChecked);
            }
        });
        
        Button okButton = (Button) findViewById(R.id.in_ok_button);
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                int status ;
                // Example: with off false, a ticked box sends 1 and an unticked one sends 2; with
                // off true, 6 is sent whatever the box shows.
                if (off) {
                    status = IN_STATUS_PUSH;
                } else if (cb.isChecked()){
                    status = IN_STATUS_TRUE;                    
                } else {
                    status = IN_STATUS_FALSE;
                }
                
                inStatus = status;
                showProgressDialog();
                PelephoneLoginHandler.getInstance().runUpdateClientStatus(userName, inStatus);                
                
            }
        });
        
        if (!off) {
            cb.setChecked(checkedEnable);
        } else {
            cb.setClickable(false);
        }
        // setText also runs when off is set, so the locked box still shows the on or off texts
        // chosen by checkedEnable.
        setText(checkedEnable);
    }
    
    /**
     * Colors are color resources read as strings and parsed with Color.parseColor, so each must
     * resolve to a #RRGGBB or #AARRGGBB value.
     */
    private void setText(boolean isOn){
        TextView cb = (TextView) findViewById(R.id.pelephone_in_cb_tv);
        TextView tv = (TextView) findViewById(R.id.in_screen_color_text);
        if (isOn) {
            cb.setText(getString(R.string.pelephone_in_text_on_title));
            tv.setTextColor(Color.parseColor(getString(R.color.pelephone_on_color_text)));
            tv.setText(getString(R.string.pelephone_in_text_on));
            
        } else {
            cb.setText(getString(R.string.pelephone_in_text_off_title));
            tv.setTextColor(Color.parseColor(getString(R.color.pelephone_off_color)));
            tv.setText(getString(R.string.pelephone_in_text_off));
        }  
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back while logged in kills the process outright. On the signup screen it clears the
		// flag, returns to number entry and consumes the key. Any other key, or Back elsewhere,
		// removes the register state and falls through to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
		    if (Prefs2.getBoolean(PF.CMMS_LOGGED_IN)) {
		        NotificationUtils.getInstance().removeRegisterState();
                android.os.Process.killProcess(android.os.Process.myPid());                
            } else if (Prefs2.getBoolean(PF.PALTEL_SIGNUP_SCREEN)) {
                Prefs2.setBoolean(PF.PALTEL_SIGNUP_SCREEN, false);
                validateScreen();
                return true;
            }
		}
		
		NotificationUtils.getInstance().removeRegisterState();
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only the location-settings request is handled; it reruns inFlow to recheck the policy
	    // after the user leaves settings.
	    if (requestCode == BaseToolbarActivity.LOCATION_ENABLE_REQUEST) {
            Log.d(TAG, "Location might have been changed");
            setContentView(R.layout.splash);
            inFlow();
        }
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the SMS receiver in case the activity ends while the signup screen is still
        // listening.
        SmsReader.removeSmsBroadcastReceiver(this);
    }
}
