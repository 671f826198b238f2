/*
 * Lists the domain's languages with the current one highlighted. Tapping a row asks for
 * confirmation. On OK the choice is stored and UpdateLanguageTask runs: it shows a progress
 * dialog, calls updateLanguage off the main thread, then kills all activities and closes the
 * application.
 */
package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.oblezo.android.pico.listadapter.ChooseLanguageAdapter;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.List;

public class ChooseLanguageActivity extends BaseToolbarActivity {

    private final static String TAG = "ChooseLanguageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_language);

        // The list is read once and captured by the click listener. The same list backs the
        // adapter, so the clicked position indexes the right language.
        final List<LanguageManager.DomainLanguage> list = LanguageManager.getInstance().getDomainLanguages();

        for (LanguageManager.DomainLanguage domLang : list) {
            Log.d(TAG, "domLang: " + domLang.languageDisplayName);
        }
        ListView langList = (ListView) findViewById(R.id.languages_lv);

        // The current language id lets the adapter mark the active row with the given selection
        // colour.
        ChooseLanguageAdapter adapter = new ChooseLanguageAdapter(this, list, LanguageManager.getInstance().getCurrentLanguageID(), R.color.language_selection_screen_selection_row_color, false);
        langList.setAdapter(adapter);
        langList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final LanguageManager.DomainLanguage lang = list.get(position);
                Log.d(TAG, "lang choosen = " + lang.languageCode);
                DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Log.d(TAG, "Changing langauge to: " + lang.languageCode);
                        // The choice is stored before the task starts, so updateLanguage runs with
                        // the new language already set.
                        LanguageManager.getInstance().setUserChosenLanguage(lang.languageCode);
                        new UpdateLanguageTask().execute();
                    }
                };
                DialogInterface.OnClickListener cancelButton = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };
                String title = getString(R.string.language_chosen_title);
                String text = getString(R.string.language_chosen_msg) + " " + lang.languageDisplayName;
                GUIUtils.createAlertDialog(ChooseLanguageActivity.this, title, text, okButton, getString(R.string.language_chosen_ok), cancelButton, getString(R.string.language_chosen_cancel), R.drawable.info_icon);
            }
        });
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, with doInBackground in between on a
     * worker thread. As a result, the progress dialog is up for the whole update and the app is
     * closed only after it finishes.
     */
    private class UpdateLanguageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Activities are killed first, then the application is closed with all three flags
            // set.
            LogoutManager.killAllActivities();
            LogoutManager.closeApplication(true, true, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            LanguageManager.getInstance().updateLanguage();
            return null;
        }
    }

}
