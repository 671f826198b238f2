/*
 * Runs the login screen flow and reacts to the results of requests made through the singleton
 * PeerlessLoginHandler, which this activity registers itself with as GUI listener on creation and
 * clears on destroy. start() handles each incoming intent, both at creation and in onNewIntent,
 * and picks one of these: an error screen, the user/password form, an IMEI-based credential
 * request, a wait for a silent login, or the main activity. A successful credential or form lookup
 * leads to fetching client language resources, then to runLogin. In USER_PASS mode runLogin is
 * called at once; otherwise it waits for a tap on the welcome screen. A successful login stores
 * the signed-in flag and opens the main activity, while failures turn a numeric error code into a
 * message through handleError.
 */
package com.oblezo.android.pico.peerless;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.preferences.Prefs2;

public class PeerlessLoginActivity extends BaseCmmsLoginActivity implements PeerlessLoginGuiListener {
    private static final String TAG         = "PeerlessLoginActivity";
    /**
     * Name of the int intent extra that carries an error code to show; start() reads it with a
     * default of -1, which means "no error".
     */
    public static final String  ERROR       = "ERROR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initCMMS();

        // Results of every handler request come back through the callbacks below, so the listener
        // must be set before start() can trigger a request.
        PeerlessLoginHandler.getInstance().setLoginGuiListener(this);

        start(getIntent());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A progress dialog left from an earlier attempt is dismissed before the new intent picks
        // which screen to show.
        hideProgressDialog();

        start(intent);
    }

    private void start(Intent intent) {

        // When this resource flag is true, address-book preferences are forced to allow and not
        // clear on every start, before any branch is chosen.
        if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
            Prefs2.setBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK, true);
            CMMSAdderessBookRecords.firstTime = false;
            Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, false);
        }


        int errorCode = intent.getIntExtra(ERROR, -1);

        // Any value other than -1, including 0, counts as an error and skips the sign-in logic
        // entirely.
        if (errorCode != -1) {
            errorScreen(errorCode);
        } else {
            // Not signed in: the splash with a progress dialog covers the wait until
            // onGetUserCredantials reports back, unless USER_PASS mode replaces it with the form.
            if (!Prefs2.getBoolean(Prefs2.PF.PEERLESS_SIGNED_IN)) {

                setContentView(R.layout.splash);
                showProgressDialog();

                final String imei = PicoUtils.getIMEI(this);
                if (getValidationMethod() == ValidationMethod.USER_PASS) {
                    userPasswordScreen();
                } else {
                    Log.d(TAG, "imei = " + imei);
                    PeerlessLoginHandler.getInstance().runGetUserCredentials(imei);
                }
            } else {
                // Already signed in: in silent mode the progress dialog stays up until
                // onSilentLoginResult decides; otherwise a stored last error code of -1 sends the
                // user straight to the main activity.
                if (PeerlessLoginHandler.getInstance().isSilent()) {
                    showProgressDialog();
                } else {
                    errorCode = Prefs2.getInt(Prefs2.PF.PEERLESS_LAST_ERROR_CODE);
                    if (errorCode != -1) {
                        errorScreen(errorCode);
                    } else {
                        startMainActivity();
                    }
                }
            }
        }
    }

    private void errorScreen(int errorCode) {
        hideProgressDialog();

        setContentView(R.layout.peerless_welcom);
        final Button continueBTN = (Button)findViewById(R.id.continue_btn);

        // Continue leads to the main activity, so it is only offered to users already signed in;
        // others are left on the message with no way forward from this screen.
        if (Prefs2.getBoolean(Prefs2.PF.PEERLESS_SIGNED_IN)) {
            continueBTN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMainActivity();
                }
            });
        } else {
            continueBTN.setVisibility(View.GONE);
        }

        TextView textTv = (TextView)findViewById(R.id.peerless_text_tv);
        handleError(textTv, errorCode);
    }

    private void userPasswordScreen() {
        hideProgressDialog();

        setContentView(R.layout.peerless_login_user_password);

        final EditText userEt = (EditText)findViewById(R.id.user_name_et);
        final EditText passwordEt = (EditText)findViewById(R.id.password_et);
        // The two flags are distinct bits, so adding them equals OR-ing them, giving a masked text
        // field.
        int ptype = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD;
        passwordEt.setInputType(ptype);
        final Button continueBTN = (Button)findViewById(R.id.continue_btn);

        continueBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up until onGetUserByLogin arrives, and every path taken from
                // there hides it.
                showProgressDialog();

                String userName = userEt.getText().toString();
                String password = passwordEt.getText().toString();

                PeerlessLoginHandler.getInstance().runGetUserByLogin(userName, password);
            }
        });
    }

    private void mainScreen() {
        hideProgressDialog();

        setContentView(R.layout.peerless_welcom);
        final Button continueBTN = (Button)findViewById(R.id.continue_btn);

        // In IMEI mode the login only starts on this tap, and its outcome arrives in
        // onLoginResult.
        continueBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog();
                PeerlessLoginHandler.getInstance().runLogin();
            }
        });

        TextView deviceIdTv = (TextView)findViewById(R.id.device_id_tv);
        deviceIdTv.setText("Device ID: " + PicoUtils.getIMEI(this));
    }

    @Override
    public void onGetClientLanguageResourcesResult(ResultState resultState) {
        Log.d(TAG, "onGetClientLanguageResourcesResult resultState: " + resultState);

        if (resultState == ResultState.SUCCESS) {

            // In USER_PASS mode the user already typed credentials, so login proceeds without the
            // welcome screen that IMEI mode shows.
            if (getValidationMethod() == ValidationMethod.USER_PASS) {
                PeerlessLoginHandler.getInstance().runLogin();
            } else {
                mainScreen();
            }

        } else {
            hideProgressDialog();

            // Retry shows progress again and repeats the same request, which comes back into this
            // method; OK closes the application instead.
            handleErrors(ErrorType.CONNECTION_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {

                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    PeerlessLoginHandler.getInstance().runGetClientLanguageResources();
                }

                @Override
                public void onOkClick() {
                    LogoutManager.closeApplication(true);
                }
            }, -1);
        }
    }

    @Override
    public void onGetUserCredantials(ResultState resultState, int errorCode) {
        // Success continues the chain with the language-resources request, whose result arrives in
        // onGetClientLanguageResourcesResult.
        if (resultState == ResultState.SUCCESS) {
            PeerlessLoginHandler.getInstance().runGetClientLanguageResources();
        } else {
            hideProgressDialog();

            // an unknown error is shown as "target user was not located"
            if (errorCode == 2) {
                errorScreen(13);
            } else {
                errorScreen(errorCode);
            }
        }
    }

    @Override
    public void onGetUserByLogin(ResultState resultState, int errorCode) {
        if (resultState == ResultState.SUCCESS) {
            PeerlessLoginHandler.getInstance().runGetClientLanguageResources();
        } else {
            hideProgressDialog();

            // Same remapping as the IMEI path: errorCode 2 becomes errorScreen(13), which shows
            // the not-located message with getImeiText() appended (empty in USER_PASS mode).
            if (errorCode == 2) {
                errorScreen(13);
            } else {
                errorScreen(errorCode);
            }
        }
    }

    @Override
    public void onLoginResult(ResultState resultState, int errorCode) {
        hideProgressDialog();

        if (resultState == ResultState.SUCCESS) {
            hideProgressDialog();

            // The flag is stored before leaving so that later starts take the signed-in branch
            // instead of asking for credentials again.
            Prefs2.setBoolean(Prefs2.PF.PEERLESS_SIGNED_IN, true);
            startMainActivity();
        } else {
            errorScreen(errorCode);
        }
    }

    @Override
    public void onAddressBookRecordsResult(ResultState resultState, int errorCode) {
        // Only failures change the screen; a success leaves whatever is currently shown.
        if (resultState != ResultState.SUCCESS) {
            errorScreen(errorCode);
        }
    }

    @Override
    public void onSilentLoginResult(ResultState resultState, int errorCode) {
        hideProgressDialog();

        if (resultState == ResultState.SUCCESS) {
            startMainActivity();
        } else {
            errorScreen(errorCode);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the handler's listener before super.onDestroy() removes this activity as the
        // target for results that arrive later.
        PeerlessLoginHandler.getInstance().setLoginGuiListener(null);

        super.onDestroy();
    }

    private void handleError(TextView text, int errorCode) {
        Log.d("aaa", "errorCode " + errorCode);
        // Codes 2, 12, 13, 33 and any unlisted code get getImeiText() appended, and codes 25 and
        // 30 share one message; for example, an unlisted code 50 shows the connection error
        // message followed by the IMEI.
        switch (errorCode) {

            case 13:
                text.setText(getString(R.string.paltel_error_target_user_was_not_located)
                    + getImeiText());
                break;
            case 12:
                text.setText(getString(R.string.paltel_error_login_from_unassigned_device)
                    + getImeiText());
                break;
            case 5:
                text.setText(getString(R.string.paltel_error_request_should_be_authenticated));
                break;
            case 9:
                text.setText(getString(R.string.paltel_error_validating_code_has_expired));
                break;
            case 10:
                text.setText(getString(R.string.paltel_error_non_mobile_number_is_being_used));
                break;
            case 6:
                text.setText(getString(R.string.paltel_error_validatuion_code_incorrect));
                break;
            case 8:
                text.setText(getString(R.string.paltel_error_failed_validating_mobile_number));
                break;
            case 11:
                text.setText(getString(R.string.paltel_error_validating_is_ok_but));
                break;
            case 14:
                text.setText(getString(R.string.paltel_error_target_social_network_is_not_connected));
                break;

            case 2:
                text.setText(getString(R.string.paltel_error_some_unknown_error) + getImeiText());
                break;

            case 3:
                text.setText(getString(R.string.paltel_error_reuest_was_denied));
                break;

            case 4:
                text.setText(getString(R.string.paltel_error_during_additional_entity));
                break;

            case 7:
                text.setText(getString(R.string.paltel_error_request_id_is_invalid));
                break;

            case 15:
                text.setText(getString(R.string.paltel_error_user_is_not_active));
                break;

            case 23:
                text.setText(getString(R.string.paltel_error_check_tel_number_format));
                break;

            case 24:
                text.setText(getString(R.string.paltel_error_check_mobile_format));
                break;

            case 25:
                text.setText(getString(R.string.paltel_error_tel_number_not_valid_or_active));
                break;

            case 26:
                text.setText(getString(R.string.paltel_error_customer_already_have_the_service));
                break;

            case 30:
                text.setText(getString(R.string.paltel_error_tel_number_not_valid_or_active));
                break;

            case 27:
                text.setText(getString(R.string.paltel_error_the_customer_is_corporate));
                break;

            case 28:
                text.setText(getString(R.string.paltel_error_the_customer_is_isdn));
                break;

            case 29:
                text.setText(getString(R.string.paltel_error_the_customer_is_prepiad));
                break;

            case 31:
                text.setText(getString(R.string.paltel_error_invalid_email));
                break;

            case 32:
                text.setText(getString(R.string.paltel_error_invalid_passkey));
                break;

            case 33:
                text.setText(getString(R.string.paltel_error_internal_error) + getImeiText());
                break;

            case 34:
                text.setText(getString(R.string.paltel_error_wrong_pin_code));
                break;

            case 35:
                text.setText(getString(R.string.paltel_error_pending_registration));
                break;

            case 37:
                text.setText(getString(R.string.pelephone_error_not_user_pelephone));
                break;

            case 39:
                text.setText(getString(R.string.pelephone_error_otp_validation));
                break;

            case 40:
                text.setText(getString(R.string.pelephone_error_token_validation));
                break;

            default:
                text.setText(getString(R.string.connection_error_message) + getImeiText());
                break;

        }
    }

    private String getImeiText() {
        // The conditional binds looser than +, so the else branch is the whole "\r\n\r\n" + IMEI,
        // which puts the IMEI in its own paragraph below the message, while USER_PASS mode appends
        // nothing.
        return getValidationMethod() == ValidationMethod.USER_PASS ? "" : "\r\n\r\n"
            + PicoUtils.getIMEI(this);
    }
}
