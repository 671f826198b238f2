/*
 * Shows a title and a message taken from the launching intent, where each intent extra holds a
 * string resource ID that is resolved and put into a text view. When neither extra yields any
 * text, the screen closes itself at once.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * This activity is used to display info strings to the user
 */
public class InfoActivity extends BaseToolbarActivity {

    /**
     * Intent extra names whose int values are string resource IDs, not the text itself.
     */
    public static final String TITLE_REF = "title_ref";
    public static final String MESSAGE_REF = "message_ref";

    private static final String TAG = "InfoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        initGUI();
    }

    private void initGUI() {
        setContentView(R.layout.info_screen);

        // Each call is made on its own line, so both views are filled even when the first one
        // fails.
        boolean updateTitle = upodateTextFromIntent(TITLE_REF, R.id.info_screen_title_tv);
        boolean updateMessage = upodateTextFromIntent(MESSAGE_REF, R.id.info_screen_message_tv);

        // Nothing to show, so the screen closes rather than staying empty.
        if (!updateTitle && !updateMessage) {
            finish();
        }
    }

    /**
     * Returns true only when the view exists and the extra was supplied; the default of -1 marks a
     * missing extra.
     */
    private boolean upodateTextFromIntent(String extraName, int textViewRef) {
        TextView textview = (TextView) findViewById(textViewRef);
        
        // Only devices flagged by the base class get explicit start gravity.
        if(BaseToolbarActivity.isRTLProblematicDevice()) {
			textview.setGravity(Gravity.START);
		}
        
        int ref = getIntent().getIntExtra(extraName, -1);
        boolean updated = false;

        if (textview != null && ref != -1) {
            textview.setText(getString(ref));
            updated = true;
        }

        return updated;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
