/*
 * Terms screen that registers itself as the Pelephone login handler's GUI listener, requests the
 * popup for the stored username and shows the returned text. A failed request offers a retry or
 * closes the screen.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener;
import com.oblezo.android.pico.pelephone.PelephoneLoginHandler;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;

public class PelephoneTCActivity extends BaseToolbarActivity implements PelephoneLoginGuiListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pelephone_tc);
        PelephoneLoginHandler.getInstance().setLoginGuiListener(this);
        showProgressDialog();
        // The progress dialog shown before this request is hidden in onGetPopupResult.
        PelephoneLoginHandler.getInstance().runGetPopup(Prefs2.getString(PF.PELEPHONE_USERNAME));
    }

    /**
     * Puts the popup text into the text view and hides the screen's button, so the screen only
     * shows text.
     */
    private void TCScreen(String webViewText) {
        TextView tcText = (TextView) findViewById(R.id.pelephone_tc_text);
        tcText.setText(webViewText);

        if (isRTLProblematicDevice()) {
            tcText.setGravity(Gravity.START);
        }

        Button tcButton = (Button) findViewById(R.id.pelephone_tc_btn);
        tcButton.setVisibility(View.GONE);
    }

    /**
     * Only onGetPopupResult does work here; the other listener callbacks are left empty.
     */
    @Override
    public void onSignPopupResult(PelephoneResultState resultState, int errorCode) {

    }

    @Override
    public void onUpdateClientStatusResult(PelephoneResultState resultState, int errorCode) {

    }

    @Override
    public void onGetClientStatusResult(int status, int errorCode) {
        // Doing nothing.

    }

    @Override
    public void onGetPopupResult(CmmsApiGetPopupResponse cagp, int errorCode) {
        hideProgressDialog();
        // A null response is treated as failure. Retry sends the same popup request again, and OK
        // finishes the screen through the inherited handler when that handler is not null.
        if (cagp != null) {
            TCScreen(cagp.popupText);
        } else {
            PaltelErrorAndMessageHandler.ErrorButtonCallBack callBack = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    PelephoneLoginHandler.getInstance().runGetPopup(Prefs2.getString(PF.PELEPHONE_USERNAME));
                }

                @Override
                public void onOkClick() {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                }
            };
            PaltelErrorAndMessageHandler.handleConnectionError(PelephoneTCActivity.this, callBack, getString(R.string.connection_error_message), "");
        }

    }
}
