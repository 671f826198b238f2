package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.os.Bundle;

import com.oblezo.mvutil.ui.GUIUtils;

/**
 * Tells the user that the "In" service is on: a dialog with the "In" texts that closes the
 * screen when dismissed.
 */
public class PelephonePopupActivity extends BaseToolbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        // The two info texts go on separate lines of one message.
        String message = getString(R.string.pelephone_in_text_info_1) + "\n" + getString(R.string.pelephone_in_text_info_2);
        // Both OK and back dismiss the dialog, and the dismiss listener finishes the activity, so
        // the screen never stays open without its dialog.
        GUIUtils.createAlertDialog(this, getString(R.string.pelephone_in_text_on_title), message, okButton,
                getString(R.string.ok_button), null, null, -1).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }
}
