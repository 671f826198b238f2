/*
 * Shows a support form that sends a description, device details and, optionally, account details
 * to a support address. onCreate picks the recipient and subject from intent extras, a CMS
 * attribute and resources, and fills in the header text. It then sets the account-info checkbox
 * from configuration and attaches the send handler. On click, the handler checks the contact email
 * and the description length, builds the body from getDeviceInfo followed by the description,
 * passes it to DebugInstructions to send along with the log, and closes the screen.
 */
package com.oblezo.android.pico;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.policy.DebugInstructions;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class SupportActivity extends BaseToolbarActivity {
    static String TAG = "MVSupport";

    /**
     * Shorter descriptions are rejected; for example, "help" (4 characters) shows the error toast
     * while "help!" (5) is accepted.
     */
    static final int MINIMUM_DESCRIPTION_CHARACTERS = 5;

    /**
     * Intent extra that overrides the recipient address; an empty value counts as absent.
     */
    public static final String REMOTE_EMAIL = "remote_email";
    /**
     * Intent extra that overrides the subject; when it is absent or empty, the send_email_subject
     * string is used.
     */
    public static final String EMAIL_SUBJECT = "email_subject";


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String supportEmailString;
        final String emailSubjectString;

        final Intent intent = getIntent();

        // Recipient priority: non-empty intent extra, then non-empty CMS attribute, then the
        // resource default. This choice is the address used on send.
        String alternateSupportEmail = intent.getStringExtra(REMOTE_EMAIL);
        final String cmsSupportEmail = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.CMS_SUPPORT_EMAIL);
        if ((alternateSupportEmail != null) && (!alternateSupportEmail.equals(""))) {
            supportEmailString = alternateSupportEmail;
        } else if ((cmsSupportEmail != null) && (!cmsSupportEmail.equals(""))) {
            supportEmailString = cmsSupportEmail;
        } else {

            supportEmailString = getString(R.string.support_email);
        }
        String emailSubject = intent.getStringExtra(EMAIL_SUBJECT);
        if ((emailSubject != null) && (!emailSubject.equals(""))) {
            emailSubjectString = emailSubject;
        } else {

            emailSubjectString = AndroidAdapter.getContext().getString(R.string.send_email_subject);
        }

        setContentView(R.layout.support);

        TextView textViewHeader = (TextView) findViewById(R.id.TextView_header);

        String textViewHeaderText = textViewHeader.getText().toString();
        // Key phrases in the layout's header text are replaced with app details before the text is
        // shown.
        textViewHeaderText = PicoUtils.replaceKeyPhrasesWithAppInfo(textViewHeaderText);
        textViewHeader.setText(textViewHeaderText);

        Button sendEmailButton = (Button) findViewById(R.id.support_send_email);
        final EditText contactEmailEditText = (EditText) findViewById(R.id.support_email);
        final EditText descriptionEditText = (EditText) findViewById(R.id.support_description);
        Checkable addUserInfoCheckBox = (CheckBox) findViewById(R.id.support_add_user_info_cb);
        // Must come after setContentView, because it looks up the user-info row in this layout.
        setSendAccountInfoState(addUserInfoCheckBox);

        // A final copy so the anonymous click listener can read the checkbox state when clicked.
        final Checkable passedAddUserInfoCheckBox = addUserInfoCheckBox;
        View.OnClickListener sendEmailListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String contactEmailStr = contactEmailEditText.getText().toString();
                // Email should be either valid or empty.
                if (GeneralUtils.validateEmail(contactEmailStr) || contactEmailStr.equals("")) {
                    // The next step is valid only if we have enough text that was put
                    String description = descriptionEditText.getText().toString();
                    if (description.length() >= MINIMUM_DESCRIPTION_CHARACTERS) {

                        // The body is the device info block, which ends with a blank line,
                        // followed by the raw description; the contact email is read from the
                        // field again at click time.
                        String content = getDeviceInfo(passedAddUserInfoCheckBox.isChecked(), contactEmailEditText.getText().toString()) + descriptionEditText.getText().toString();

                        String emailToUse = supportEmailString;
                        if ((emailToUse == null) || (emailToUse.equals(""))) {
                            emailToUse = getString(R.string.support_email);
                        }

                        // Recipient, body and subject are handed to readAndSendLog, and the
                        // activity closes as soon as that call returns.
                        DebugInstructions.getInstance().readAndSendLog(emailToUse, content, emailSubjectString);
                        finish();
                    } else {
                        // have not enough description, show toast and ask for it
                        GUIUtils.createToast(SupportActivity.this, getString(R.string.support_mandatory_description_error));
                    }
                } else { // email address is invalid
                    GUIUtils.createToast(SupportActivity.this, getString(R.string.label_support_invalid_email));
                }
            }
        };

        sendEmailButton.setOnClickListener(sendEmailListener);

    }

    // The function make the checkbox invisible if needed according to the configuration string
    private void setSendAccountInfoState(Checkable addUserInfoCheckBox) {
        // A configuration value of "1" forces account info on and "2" forces it off, and both hide
        // the row with INVISIBLE, which keeps its space. Any other value returns early and leaves
        // the checkbox visible in its layout state.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayout_user_info);
        String type = getString(R.string.support_always_send_acount_info);
        boolean checkedState;
        if ("1".equals(type)) {
            checkedState = true;
        } else if ("2".equals(type)) {
            checkedState = false;
        } else {
            return;
        }
        addUserInfoCheckBox.setChecked(checkedState);
        linearLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    /**
     * Builds the plain-text header of the message: the contact email if one was given, app and OS
     * build fields, device and network details, and the customer id when stored. When requested,
     * the SIP parameters follow after a blank line. Each entry is on its own line, and the text
     * ends with a blank line.
     */
    private String getDeviceInfo(boolean addUserInfo, String userEmailAdddress) {
        StringBuilder info = new StringBuilder();
        if (userEmailAdddress.equals("") == false) {
            info.append("Email for Contact: ").append(userEmailAdddress);
            info.append("\n");
        }
        // Get build number from resources. If resource is not defined, we might get null so "".
        String buildNumber = getString(R.string.BUILD_NUMBER_RES);
        if (buildNumber == null || buildNumber.equals("")) {
            buildNumber = "";
        }
        if (buildNumber == null || buildNumber.equals("")) {
            buildNumber = "";
        }

        info.append("Platform: Android");
        info.append("\nOS: ").append(Build.VERSION.RELEASE);
        info.append("\nSDK: ").append(Build.VERSION.SDK_INT);
        info.append("\nApplication Version: ").append(DeviceUtils.getVersionName(this) + " Build: " + buildNumber);
        // Append the customer ID in case it is non null

        String customerID = Prefs.getCustomerId();
        if (customerID != null) {
            info.append("\nCustomer Id: ").append(customerID);
        }
        info.append("\nBrand: ").append(Build.BRAND);
        info.append("\nModel: ").append(Build.MODEL);
        info.append("\nDevice Build: ").append(Build.DISPLAY);

        info.append("\nDevice Resolution: ").append(DeviceUtils.getDeviceResolution(this));
        info.append("\nScreen Resolution: ").append(DeviceUtils.getScreenResolution(this));
        info.append("\nKernel version: ").append(DeviceUtils.getKernelVersion());
        info.append("\nArchitecture: ").append(DeviceUtils.getArchitecture());
        info.append("\nNetwork: ").append(DeviceUtils.getNetwork(this));
        info.append("\nCarrier: ").append(DeviceUtils.getCarrierName(this));
        info.append("\nRooted: ").append(DeviceUtils.isDeviceRooted());
        info.append("\nTags: ").append(Build.TAGS);

        // If sipParams is null, its toString throws; the exception is caught and only logged, so
        // the body keeps the blank lines but has no SIP block.
        SipParams sipParams = LoginManager.getSipParams();
        if (addUserInfo == true) {
            info.append("\n");
            info.append("\n");
            try {
                info.append(sipParams.toString());
            } catch (Exception e) {
                Log.d(TAG, "the sip Params are null");
            }
        }
        info.append("\n");
        info.append("\n");
        return info.toString();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen, and the key is still passed to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
