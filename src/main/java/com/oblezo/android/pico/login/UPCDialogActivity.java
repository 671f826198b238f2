/*
 * Shows a full-screen message with up to three buttons for a login outcome passed in the
 * "LOGIN_RESULT" extra. The outcomes covered are no telephony, too many clients, a migration
 * notice, a required update, and a deleted device or deactivated service. onCreate reads the
 * outcome and calls one handle method. That method loads its strings, builds click listeners and
 * hands everything to start, which fills the layout. Two flags shape how the screen is left:
 * isNoBack, from the NO_BACK_BTN extra, and appManagement, set by the delete and deactivate
 * handlers. onKeyDown and onPause read them to end the process or call LogoutManager instead of
 * returning to a previous screen.
 */
package com.oblezo.android.pico.login;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SupportActivity;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;

public class UPCDialogActivity extends BaseToolbarActivity {

    /**
     * Intent extra key; when its value is true, pressing back kills the process and any pause
     * calls LogoutManager.closeApplication(true).
     */
    public final static String NO_BACK_BTN ="NO_BACK_BTN";

    /**
     * Set by handleDeviceDeleted and handleServiceDeactivated so that the back key ends the
     * process rather than just leaving the dialog.
     */
    private boolean appManagement = false;

    /**
     * Result extra key written by the version-update buttons: true for the upgrade button, false
     * for the second button.
     */
    public static final String ACCEPTED = "accepted";

    public static final long TIMER_DELAY = 1000 * 30; // 30 seconds timer

    /**
     * Copied from NO_BACK_BTN in onCreate; the version-update listeners reset it to false before
     * finish so the pause that follows finish does not reach closeApplication.
     */
    private boolean isNoBack;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the superclass's
        // onCreate runs.
        closeActivity = false;
        super.onCreate(savedInstanceState);
        // The extra is read as a Serializable LoginResult; UPCEmbeddedBrowserActivity fills this
        // key with the enum value itself when it reopens this dialog.
        UPCLoginActivity.LoginResult result = (UPCLoginActivity.LoginResult) getIntent().getSerializableExtra(
                "LOGIN_RESULT");
        isNoBack = getIntent().getBooleanExtra(NO_BACK_BTN,false);
        // Each handled outcome ends in a call to start; a LoginResult value with no case here sets
        // no layout and builds no buttons.
        switch (result) {
            case NO_TELEPHONY:
                handleNoTelephonyError();
                break;
            case MAX_NR_OF_CLIENTS_REACHED:
                handleMaxClientsError();
                break;
            case TC_NO_MIGRATION:
                handleTCNoMigration();
                break;
            case UPDATE_VERSION:
                handleVersionUpdate();
                break;
            case CRITICAL_UPDATE_VERSION:
                handleVersionUpdate(true);
                break;
            case DEVICE_DELETED:
                handleDeviceDeleted();
                break;
            case SERVICE_DEACTIVATED:
                handleServiceDeactivated();
                break;

        }

    }

    /**
     * Fills the upcwebdialog layout: the title goes into both the activity title and a TextView,
     * and the message is shown as plain text while the layout's WebView is hidden. Each button
     * slot takes a label, a listener and a background resource. A null label hides the slot, and a
     * null listener leaves the button visible with no listener set here. A background of -1 keeps
     * the default background and gives black text.
     */
    public void start(String title, String webViewText, String button1,
            View.OnClickListener button1Listener, int bg1, String button2,
            View.OnClickListener button2Listener, int bg2, String button3,
            View.OnClickListener button3Listener, int bg3) {

        setContentView(R.layout.upcwebdialog);

        setTitle(title);
        TextView titleTV = (TextView) findViewById(R.id.upcdialog_title);

        WebView webView = (WebView) findViewById(R.id.upcdialog_webView);
        TextView messageTV = (TextView) findViewById(R.id.upcdialog_message);
        messageTV.setText(webViewText);
        messageTV.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        titleTV.setText(title);

        Button btn1 = (Button) findViewById(R.id.upcdialog_btn1);
        if(button1 != null) {
            setBtnTextColor(btn1, bg1);

            if(bg1 != -1)
                btn1.setBackgroundResource(bg1);

            btn1.setVisibility(View.VISIBLE);
            btn1.setText(button1);

            if (button1Listener != null) {
                btn1.setOnClickListener(button1Listener);
            }
        } else {
            btn1.setVisibility(View.GONE);
        }

        Button btn2 = (Button) findViewById(R.id.upcdialog_btn2);
        if(button2 != null) {

            setBtnTextColor(btn2, bg2);
            if(bg2 != -1)
                btn2.setBackgroundResource(bg2);

            btn2.setVisibility(View.VISIBLE);
            btn2.setText(button2);

            if (button2Listener != null) {
                btn2.setOnClickListener(button2Listener);
            }
        } else {
            btn2.setVisibility(View.GONE);
        }


        Button btn3 = (Button) findViewById(R.id.upcdialog_btn3);
        if(button3 != null) {
            setBtnTextColor(btn3, bg3);

            if(bg3 != -1)
                btn3.setBackgroundResource(bg3);

            btn3.setVisibility(View.VISIBLE);
            btn3.setText(button3);

            if (button3Listener != null) {
                btn3.setOnClickListener(button3Listener);
            }
        } else {
            btn3.setVisibility(View.GONE);
        }

        // The separator appears only when both the first and second buttons are shown; the third
        // button plays no part. For example, handleNoTelephonyError passes a null second label, so
        // the separator stays hidden.
        LinearLayout ll = (LinearLayout) findViewById(R.id.upcdialog_btn_separator);
        if(button1 != null && button2 != null) {
            ll.setVisibility(View.VISIBLE);
        } else {
            ll.setVisibility(View.GONE);
        }
    }

    /**
     * Buttons without a background resource (-1) get black text; others keep their default text color.
     */
    private void setBtnTextColor(Button btn, int btnColor) {
        int textColor;
        switch(btnColor) {
            case -1:
                textColor = Color.BLACK;
                break;
            default:
                textColor = Color.WHITE;
        }
        if(textColor != Color.WHITE) {
            btn.setTextColor(textColor);
        }
    }

    /**
     * Compared with the tc_non_sip_message_type string resource in handleTCNoMigration. A resource
     * value of "2" picks the close/home layout, and any other value, "1" included, picks the
     * help/contact layout.
     */
    public static String TC_NON_SIP_MIGRATION_MESSAGE_TYPE2 = "2";

    public static String TC_NON_SIP_MIGRATION_MESSAGE_TYPE1 = "1";

    /**
     * Builds one of two two-button dialogs; in both, the second button gets the btn_op_a
     * background and the first keeps the default look with black text.
     */
    public void handleTCNoMigration() {

        if(TC_NON_SIP_MIGRATION_MESSAGE_TYPE2.equals(getString(R.string.tc_non_sip_message_type))) {
            String title = getString(R.string.tc_non_sip_migration_title2);
            String webViewText = getString(R.string.tc_non_sip_migration_message2);
            String closeBtn = getString(R.string.tc_non_sip_migration_button_close);
            String homeBtn = getString(R.string.tc_non_sip_migration_button_home);

            View.OnClickListener closeBtnListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forgets the saved login before closing: the user name is cleared and
                    // remember-me is turned off.
                    Prefs.setUserName(null);
                    Prefs.setRememberMe(false);
                    finish();
                }
            };

            View.OnClickListener homeBtnListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the homepage URL resource in whatever app handles ACTION_VIEW, then
                    // closes the dialog.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_upc_homepage)));
                    startActivity(browserIntent);
                    finish();
                }
            };

            start(title, webViewText,
                    closeBtn, closeBtnListener, -1,
                    homeBtn, homeBtnListener, R.drawable.btn_op_a,
                    null, null, -1);
        } else {
            String title = getString(R.string.tc_non_sip_migration_title1);
            String webViewText = getString(R.string.tc_non_sip_migration_message1);
            String helpBtn = getString(R.string.upc_login_help);
            String contactFormBtn = getString(R.string.upc_login_contact_form);

            View.OnClickListener helpBtnListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the in-app browser; the Embedded-Type extra carries the enum name,
                    // which UPCEmbeddedBrowserActivity turns back into a type with valueOf.
                    Intent browserIntent = new Intent(UPCDialogActivity.this, UPCEmbeddedBrowserActivity.class);
                    browserIntent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.HELP_NON_SIP_MIGRATIONS.toString());
                    startActivity(browserIntent);
                    finish();
                }
            };

            View.OnClickListener contactFormnListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // SupportActivity receives the subject and the target address for the support
                    // message as string extras.
                    Intent intent = new Intent(UPCDialogActivity.this, SupportActivity.class);
                    intent.putExtra("email_subject", getString(R.string.support_email_subject_non_sip_migration));
                    intent.putExtra("remote_email", getString(R.string.support_email_non_sip_migration));
                    startActivity(intent);
                    finish();
                }
            };

            start(title, webViewText,
                    helpBtn, helpBtnListener, -1,
                    contactFormBtn, contactFormnListener, R.drawable.btn_op_a,
                    null, null, -1);
        }

    }


    public void handleVersionUpdate() {
        handleVersionUpdate(false);
    }

    /**
     * Title and message come from the critical-version resources, and
     * PicoUtils.replaceKeyPhrasesWithAppInfo fills app details into the message. Both buttons set
     * result code 2 and differ only in the ACCEPTED extra, so the activity that started this one
     * can tell the upgrade choice from the other one.
     */
    public void handleVersionUpdate(boolean critical) {
        String title = getString(R.string.unsupported_version_critical_title);
        String webViewText = getString(R.string.unsupported_version_critical_message);
        // replace keywords
        webViewText = PicoUtils.replaceKeyPhrasesWithAppInfo(webViewText);
        String okBtn = getString(R.string.unsupported_version_upgrade);
        String helpBtn = getString(R.string.update_screen_help);

        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(ACCEPTED, true);
                setResult(2, intent);
                // Reset before finish, because finishing pauses the activity, and onPause would
                // otherwise call closeApplication when NO_BACK_BTN was set.
                isNoBack = false;
                finish();
            }
        };

        View.OnClickListener helpListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(ACCEPTED, false);
                setResult(2, intent);
                isNoBack = false;
                finish();
            }
        };
        start(title, webViewText, okBtn, okListener, R.drawable.btn_op_a, helpBtn, helpListener, R.drawable.btn_op_b, null, null, -1);
    }


    /**
     * Single-button dialog: the second label is null, so the btn_op_a background passed for that
     * slot is never applied and the separator stays hidden.
     */
    public void handleNoTelephonyError() {
        String title = getString(R.string.no_telephony_title);
        String text = getString(R.string.no_telephony_message);
        String moreInfoBtn = getString(R.string.upc_login_more_info);


        View.OnClickListener moreInfoBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_more_info)));
                startActivity(browserIntent);
                finish();
            }
        };

        start(title, text, moreInfoBtn, moreInfoBtnListener, -1, null, null,
                R.drawable.btn_op_a, null, null, -1);
    }

    /**
     * The help button opens the in-app page for too many SIP clients; the second button opens the
     * account site in an external browser.
     */
    public void handleMaxClientsError() {
        String title = getString(R.string.exceed_allowed_clients_title);
        String webViewText = getString(R.string.exceed_allowed_clients_message);
        String helpBtn = getString(R.string.upc_login_help);
        String myUPCBtn = getString(R.string.upc_login_myupc);


        View.OnClickListener helpBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(UPCDialogActivity.this, UPCEmbeddedBrowserActivity.class);
                browserIntent.putExtra("Embedded-Type",
                        UPCEmbeddedBrowserActivity.EmbeddedType.HELP_EXCEED_SIP_CLIENTS.toString());
                startActivity(browserIntent);
                finish();
            }
        };

        View.OnClickListener myUPCBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_myupc)));
                startActivity(browserIntent);
                finish();
            }
        };

        start(title, webViewText, helpBtn, helpBtnListener, -1, myUPCBtn,
                myUPCBtnListener, R.drawable.btn_op_a, null, null, -1);
    }

    /**
     * Sets appManagement first, so from this point the back key ends the process instead of
     * leaving the dialog.
     */
    public void handleDeviceDeleted() {
        appManagement = true;
        String title = getString(R.string.delete_success_title);
        String webViewText = getString(R.string.delete_success_msg);
        String helpBtn = getString(R.string.delete_success_help);
        String reloginBtn = getString(R.string.delete_success_relogin);

        View.OnClickListener helpBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(UPCDialogActivity.this, UPCEmbeddedBrowserActivity.class);
                browserIntent.putExtra("Embedded-Type",
                        UPCEmbeddedBrowserActivity.EmbeddedType.DELETE_DEVICE.toString());
                startActivity(browserIntent);
                finish();
            }
        };

        View.OnClickListener reloginBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(UPCDialogActivity.this, UPCLoginActivity.class);
                // Passes the outcome to UPCLoginActivity as its name string, not as the enum
                // value.
                browserIntent.putExtra("LOGIN_RESULT", UPCLoginActivity.LoginResult.DEVICE_DELETED.name());
                startActivity(browserIntent);
                finish();
            }
        };
        start(title, webViewText, helpBtn, helpBtnListener, -1, reloginBtn,
                reloginBtnListener, R.drawable.btn_op_a, null, null, -1);
    }

    /**
     * Mirrors handleDeviceDeleted with the deactivation strings and the SERVICE_DEACTIVATE help
     * page.
     */
    public void handleServiceDeactivated() {
        appManagement = true;
        String title = getString(R.string.deactivate_success_title);
        String webViewText = getString(R.string.deactivate_success_msg);
        String helpBtn = getString(R.string.deactivate_success_help);
        String reloginBtn = getString(R.string.deactivate_success_relogin);

        View.OnClickListener helpBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This listener does not call finish, so the dialog stays in the back stack under
                // the help page; that page's back key also starts a fresh dialog with
                // SERVICE_DEACTIVATED.
                Intent browserIntent = new Intent(UPCDialogActivity.this, UPCEmbeddedBrowserActivity.class);
                browserIntent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.SERVICE_DEACTIVATE.toString());
                startActivity(browserIntent);
            }
        };

        View.OnClickListener reloginBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(UPCDialogActivity.this, UPCLoginActivity.class);
                browserIntent.putExtra("LOGIN_RESULT", UPCLoginActivity.LoginResult.SERVICE_DEACTIVATED.name());
                startActivity(browserIntent);
                finish();
            }
        };
        start(title, webViewText, helpBtn, helpBtnListener, -1, reloginBtn,
                reloginBtnListener, R.drawable.btn_op_a, null, null, -1);
    }

    /**
     * Back with either isNoBack or appManagement set kills this app's process and consumes the
     * event. Back with neither flag set, and every other key, goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if (isNoBack) {
                android.os.Process.killProcess(android.os.Process.myPid());
                return true;
            }
            if(appManagement){
                //if services are deactivated or device is deleted, the only accepted behaviour is to close the app
                android.os.Process.killProcess(android.os.Process.myPid());
                return true;
            }
        }
        return super.onKeyDown(keyCode,event);

    }


    /**
     * When NO_BACK_BTN was set, any pause calls LogoutManager.closeApplication(true) before the
     * superclass pause. This includes leaving through a button that finishes the activity.
     */
    @Override
    public void onPause() {
        if (isNoBack){
            LogoutManager.closeApplication(true);
        }

        super.onPause();
    }
}
