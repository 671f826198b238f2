/*
 * Robolectric tests of BaseCmmsLoginActivity's error handling through an empty subclass. Each
 * error test calls handleErrors with an error type, the callback and a code, reads the latest
 * AlertDialog, and clicks its buttons. The callback records presses in pressed, which is new for
 * each test because JUnit builds a new instance per method. The last test calls initCMMS with the
 * phone-state permission denied, then granted.
 */
package com.oblezo.android.pico.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.fenrirel.brilliant.com.bd.BrandApp;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The CMMS logins (Paltel, SBB, Pelephone, Peerless) show a server error code as its own message
 * in the shared error dialog, whose OK and retry buttons go back to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = BrandApp.class, shadows = {ShadowSaxXml.class, ShadowDrawableInflaterLoader.class})
public class CmmsLoginErrorsTest {

    /** A CMMS login screen with nothing of its own. */
    public static class Screen extends BaseCmmsLoginActivity {
    }

    // Created only, not started or resumed, which is enough for handleErrors to show dialogs.
    private Screen screen;
    private final StringBuilder pressed = new StringBuilder();
    // Appends a word per press, so a test can check both which button was pressed and how often.
    private final PaltelErrorAndMessageHandler.ErrorButtonCallBack callBack = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
        @Override
        public void onRetryClick() {
            pressed.append("retry");
        }

        @Override
        public void onOkClick() {
            pressed.append("ok");
        }
    };

    @Before
    public void setUp() {
        // The app keeps its resources in a static; this test's application makes its own.
        PhApp.customResource = null;
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class);
        // The theme is set before create so the screen's views are inflated with the app theme.
        controller.get().setTheme(R.style.AppTheme);
        screen = controller.create().get();
    }

    private AlertDialog shown() {
        // Asserting it is showing makes a stale or dismissed dialog fail.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void serverCodeShowsItsMessageAndRetryReachesTheScreen() {
        // Code 6 under the validation type shows its own message instead of the type's default.
        screen.handleErrors(BaseCmmsLoginActivity.ErrorType.VALIDATION_ERROR, callBack, 6);
        AlertDialog dialog = shown();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals(screen.getString(R.string.paltel_error_validatuion_code_incorrect), shadow.getMessage().toString());
        assertEquals(screen.getString(R.string.validate_error), shadow.getTitle().toString());
        // Here the negative button is retry.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs anything the click posted to the main looper before the callback is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("retry", pressed.toString());
    }

    @Test
    public void okOnlyErrorHasNoRetryAndOkReachesTheScreen() {
        // The extra true argument gives a dialog with OK only.
        screen.handleErrors(BaseCmmsLoginActivity.ErrorType.LOGIN_ERROR, callBack, 13, true);
        AlertDialog dialog = shown();
        assertEquals(screen.getString(R.string.paltel_error_target_user_was_not_located), shadowOf(dialog).getMessage().toString());
        // Passes whether the negative button is absent or merely hidden.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null
                && dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ok", pressed.toString());
    }

    @Test
    public void unlistedCodeOrNoNetworkShowsTheMessageOfTheErrorType() {
        // 9999 is not a listed code, so the message of the empty-field type is shown.
        screen.handleErrors(BaseCmmsLoginActivity.ErrorType.EMPTY_FIELD_ERROR, callBack, 9999);
        assertEquals(screen.getString(R.string.empty_fields_body), shadowOf(shown()).getMessage().toString());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing networks and setting no active network leaves the device offline. Code 6, which
        // gave the validation message above, then yields the connection message instead.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.handleErrors(BaseCmmsLoginActivity.ErrorType.CONNECTION_ERROR, callBack, 6);
        assertEquals(screen.getString(R.string.connection_error_message), shadowOf(shown()).getMessage().toString());
    }

    @Test
    public void cmmsInitialisesOnceThePhonePermissionIsGranted() {
        // The first initCMMS call runs without the permission, and the second runs after it is
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        BaseCmmsLoginActivity.initCMMS();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        BaseCmmsLoginActivity.initCMMS();
        // init reads the stored user name
        assertNotNull(CmmsApi.getUserName());
    }
}
