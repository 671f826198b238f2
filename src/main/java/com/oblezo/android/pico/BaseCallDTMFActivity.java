/*
 * Shows an in-call keypad that echoes pressed keys into a read-only number field, plays a local
 * tone and sends a DTMF code to the call. createDtmfView swaps the calling layout (and a call
 * list, when present) for the keypad and binds all twelve buttons to one shared listener.
 * closeDtmfView swaps them back. The listener identifies a key by comparing the clicked view
 * against the button fields, so createDtmfView must run before any press is handled. Subclasses
 * must assign callingLayout and dialNumbersLayout before either view method is called.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.keypad.SyncContactManager;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.ui.StyledText;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;

public class BaseCallDTMFActivity extends BaseToolbarActivity {
    private static final String TAG = "BaseCallDTMFActivity";

    public BaseCallDTMFActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
    }

    // layout
    protected View callingLayout;
    /**
     * Shown by createDtmfView and hidden by closeDtmfView, always the opposite of callingLayout.
     */
    protected View dialNumbersLayout;
    
    // headers
    protected View back;
    protected EditText callToET;
    protected ImageButton dialnumber_backbutton;
    /**
     * Prefix of drawable names looked up by changeToSeconderyLayout; for id "5" the name is
     * "dialpad_button_5".
     */
    private final String SECONDERY_DIALPAD_IMAGE_BASE_NAME = "dialpad_button_";
    
    // DTMF buttons
    protected ImageButton button1;
    protected ImageButton button2;
    protected ImageButton button3;
    protected ImageButton button4;
    protected ImageButton button5;
    protected ImageButton button6;
    protected ImageButton button7;
    protected ImageButton button8;
    protected ImageButton button9;
    protected ImageButton button0;
    protected ImageButton buttonPound;
    protected ImageButton buttonAsterisk;
    
    /**
     * When false, the listener ignores every keypad press.
     */
    protected boolean dialNumbersLayoutEnable = true;
    /**
     * Tracks which of the two layouts is showing; set only by createDtmfView and closeDtmfView.
     */
    protected boolean dtmfVisible = false;

    protected void createDtmfView()
    {
        dtmfVisible = true;
        callingLayout.setVisibility(View.GONE);
        LinearLayout callList = (LinearLayout)findViewById(R.id.linearlayout_call_list);
        if (callList != null) callList.setVisibility(View.GONE);
        dialNumbersLayout.setVisibility(View.VISIBLE);
        callToET = (EditText) findViewById(R.id.dialnumber_number_et);
        callToET.setVisibility(View.VISIBLE);
        // With the field disabled, characters reach it only through editTextAppend on each key
        // press.
        callToET.setEnabled(false);
        button1 = initdtmfButtons(R.id.dialnumber_1_number_ib, "1");
        button2 = initdtmfButtons(R.id.dialnumber_2_number_ib, "2");
        button3 = initdtmfButtons(R.id.dialnumber_3_number_ib, "3");
        button4 = initdtmfButtons(R.id.dialnumber_4_number_ib, "4");
        button5 = initdtmfButtons(R.id.dialnumber_5_number_ib, "5");
        button6 = initdtmfButtons(R.id.dialnumber_6_number_ib, "6");
        button7 = initdtmfButtons(R.id.dialnumber_7_number_ib, "7");
        button8 = initdtmfButtons(R.id.dialnumber_8_number_ib, "8");
        button9 = initdtmfButtons(R.id.dialnumber_9_number_ib, "9");
        // The star, zero and pound buttons are bound directly, without initdtmfButtons, to the
        // same shared listener.
        buttonAsterisk = (ImageButton) findViewById(R.id.dialnumber_asterix_number_ib);
        buttonAsterisk.setOnClickListener(dtmfListener);
        button0 = (ImageButton) findViewById(R.id.dialnumber_0_number_ib);
        button0.setOnClickListener(dtmfListener);
        buttonPound = (ImageButton) findViewById(R.id.dialnumber_hash_number_ib);
        buttonPound.setOnClickListener(dtmfListener);
    }

    /**
     * Acts only when the dialpad-letters flag is on. It parses the digit, asks SyncContactManager
     * for that digit's text, and sets a two-size styled label with the digit large and the text
     * small after it. A non-numeric key such as "*" fails the parse and leaves the button
     * untouched; a null lookup becomes an empty string.
     */
    private void setDialerButtonText(View button, String strNumber) {
        if (PicoUtils.getStringBoolean(R.string.enable_dialpad_letters)) {
            int number;
            try {
                number = Integer.parseInt(strNumber);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }
            String text = SyncContactManager.getInstance().getStringFromNumber(number);
            if (text == null) {
                text = "";
            }
            if (button != null) {
                ((TextView)button).setText(getStyledText(String.valueOf(number), text));
            }
        }
    }
    
    /**
     * Does the same lookup as the other overload but sets only the looked-up text, unstyled, on
     * the given text view.
     */
    private void setDialerButtonText(TextView textView, int number) {
        if (PicoUtils.getStringBoolean(R.string.enable_dialpad_letters)) {
            String text = SyncContactManager.getInstance().getStringFromNumber(number);
            if (text == null) {
                text = "";
            }
            textView.setText(text);
        }
    }
    
    /**
     * Puts the main text at size 40, then two spaces and the secondary text at size 18 in grey,
     * merged into one Spanned.
     */
    private Spanned getStyledText(String mainText, String secondaryText) {
        StyledText styledText = new StyledText();
        styledText.addStyledText(mainText, 40);
        styledText.addStyledText("  " + secondaryText, 18, 0xFF888888);
        return styledText.getSpanned();
    }

    View.OnClickListener dtmfListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (dialNumbersLayoutEnable) {
                int numberPressed = -1;
                // Called with the same fixed arguments before any key is matched.
                GeneralUtils.setToneGenerator(BaseCallDTMFActivity.this, -1, 0);
                if (v == button1) {
                    dtmfButtonPressed("1", 1, 1);
                }
                else if (v == button2) {
                    dtmfButtonPressed("2", 2, 2);
                }
                else if (v == button3) {
                    dtmfButtonPressed("3", 3, 3);
                }
                else if (v == button4) {
                    dtmfButtonPressed("4", 4, 4);
                }
                else if (v == button5) {
                    dtmfButtonPressed("5", 5, 5);
                }
                else if (v == button6) {
                    dtmfButtonPressed("6", 6, 6);
                }
                else if (v == button7) {
                    dtmfButtonPressed("7", 7, 7);
                }
                else if (v == button8) {
                    dtmfButtonPressed("8", 8, 8);
                }
                else if (v == button9) {
                    dtmfButtonPressed("9", 9, 9);
                }
                else if (v == buttonAsterisk) {
                    // Star and pound pass 0 as the tone argument and send DTMF codes 10 and 11.
                    // Digits send their own value as both tone and code.
                    dtmfButtonPressed("*", 0, 10);
                }
                else if (v == button0) {
                    dtmfButtonPressed("0", 0, 0);
                }
                else if (v == buttonPound) {
                    dtmfButtonPressed("#", 0, 11);
                }
                if (numberPressed != -1) {
                    callToET.append("" + numberPressed);
                }
            }
        }
    };
    
    /**
     * Each press runs in this order: echo the key into the field, play the local tone, then send
     * the code.
     */
    private void dtmfButtonPressed(String textToDisplay, int toneToPlay, int dtmfToSend) {
        editTextAppend(textToDisplay);    
        
        //play dtmf
        GeneralUtils.playTone(toneToPlay);
            
        //send dtmf   
        if (MVPhoneCommands.isInConference()) {
            for (String session : MVPhoneCommands.getSessions()) {
                MVPhoneCommands.sendDtmf(session, dtmfToSend);
            }
        }
        else {
            MVPhoneCommands.sendDtmf(MVPhoneCommands.getActiveSessionID(), dtmfToSend);
        }
    }
    
    /**
     * Finds the button by view id and attaches the shared listener.
     */
    private ImageButton initdtmfButtons(int refButton, String id) {
        ImageButton button = (ImageButton)findViewById(refButton);
        button.setOnClickListener(dtmfListener);
        return button;
    }

    /**
     * Hides every child of the given row and replaces the row's background with the drawable named
     * by the prefix plus id, resolved to a resource value through ResourceManager.
     */
    private void changeToSeconderyLayout(LinearLayout buttonLinearLayout, String id) {
        Log.d(TAG, "changeToSeconderyLayout: " + id);
        for (int i = 0; i < buttonLinearLayout.getChildCount(); i++) {
            buttonLinearLayout.getChildAt(i).setVisibility(View.GONE);
        }
        buttonLinearLayout.setBackgroundDrawable(getResources().getDrawable(ResourceManager.getInstance().getRDrawableValue(SECONDERY_DIALPAD_IMAGE_BASE_NAME + id)));
    }
    
    /**
     * Inserts the character at the cursor. If a range is selected, nothing is inserted and only a
     * log line is written. With no cursor (selection -1) the character goes at the end, so "12"
     * becomes "123" for "3". Any failure from replace is logged and swallowed.
     */
    private void editTextAppend(String ch) {
        Editable ed = callToET.getEditableText();
        int selStart = callToET.getSelectionStart();
        int selEnd = callToET.getSelectionEnd();
        int len = ed.length();
        if (selStart != selEnd) {
            Log.d(TAG, "append error, something selected " + selStart + ".." + selEnd);
        } else {
            if (selEnd == -1)
                selEnd = len;
            try {
                Log.d(TAG, "replace ix=" + selEnd);
                ed.replace(selEnd, selEnd, ch);
            } catch (Throwable t) {
                Log.e(TAG, "append error", t);
            }
        }
    }
    
    /**
     * Reverses the keypad/calling swap. The call list hidden by createDtmfView is left as it is,
     * and callToET keeps its text.
     */
    protected void closeDtmfView() {
        dtmfVisible = false;
        callingLayout.setVisibility(View.VISIBLE);
        dialNumbersLayout.setVisibility(View.GONE);
    }
}
