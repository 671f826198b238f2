/*
 * Builds a settings screen with an auto-dial switch, a language chooser and a suspension-duration
 * chooser, each read from stored preferences. Every change rebuilds the whole row list through
 * refresh. Picking a language stores its dialect in dialectChosen, opens a horizontal progress
 * dialog and starts a background task that downloads that dialect's files. The task reports
 * progress through iDownloadProgressListener into the dialog, and when it ends it refreshes the
 * rows and hides the dialog. The dialog must exist before the task starts, because the listener
 * writes straight into it.
 */
package com.oblezo.android.pico.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.ixlator.android.downloadutilities.IDownloadProgressListener;
import com.ixlator.android.media.acnlp.EngineResource;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.paltel.PaltelLoginGuiListener;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class VoiceDialingSettings extends BaseToolbarActivity {

	private static final String TAG = "VoiceDialingSettings";
	private SettingsAdapter adapter;
	/**
	 * While true, addRow adds every row even when its check argument is false.
	 */
	private boolean test = true;
	/**
	 * Set by the language dialog just before the download task starts, and read by doInBackground
	 * on the worker thread.
	 */
	private String dialectChosen = null;
	private Resources resource; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_dialing_settings_activity);

		// Every row builder reads strings from this, so it must be assigned before getList runs.
		resource = AndroidAdapter.getContext().getResources();

		ListView lv = (ListView) findViewById(R.id.settings_voice_list);
		List<SettingsBaseRow> rows = getList();
		adapter = new SettingsAdapter(this, rows);
		lv.setAdapter(adapter);
	}

	/**
	 * Rows appear in this order: auto-dial, language, suspension. Each is built fresh from the
	 * current preferences, so calling this again shows saved changes.
	 */
	private List<SettingsBaseRow> getList() {
		List<SettingsBaseRow> rows = new ArrayList<SettingsBaseRow>();

		addRow(rows, autoDial(), true, "autoDial");
		addRow(rows, language(), true, "language");
		addRow(rows, suspension(), true, "suspension");

		return rows;
	}

	/**
	 * Called after each preference change and after a download, so the rows never keep stale
	 * values.
	 */
	public void refresh() {
		adapter.updateList(getList());
		adapter.notifyDataSetChanged();
	}

	/**
	 * The tag joins a fixed prefix with the given name, for example
	 * "VoiceDialingSettings-language".
	 */
	private void addRow(List<SettingsBaseRow> rows, SettingsBaseRow row, boolean check, String tag) {
		if (check || test) {
			String s = "VoiceDialingSettings-" + tag;
			Log.d(TAG, "addRow: " + s);
			row.setTag(s);
			rows.add(row);
		}
	}

	private SettingsSwitchRow autoDial() {
		return new SettingsSwitchRow(resource.getString(R.string.voca_autodial))
				.acSwitch(Prefs2.getBoolean(Prefs2.PF.VOCA_AUTODIAL), new SettingsSwitchRow.SettingsSwitchListener() {
					@Override
					public void onChange(SettingsSwitchRow row, boolean isChecked) {
						Prefs2.setBoolean(Prefs2.PF.VOCA_AUTODIAL, isChecked);
						// The suspension row is built with the auto-dial value, so rebuilding the
						// list passes it the new switch state.
						refresh();
					}
				}).subtitle(resource.getString(R.string.voca_autodial_subtext));
	}

	private SettingsPopupRow suspension() {
		// Captured when the row is built; the dialog preselects from it, and refresh rebuilds the
		// row after each change, so it stays current.
		int duration = Prefs2.getInt(Prefs2.PF.VOCA_DURATION);
		return new SettingsPopupRow(resource.getString(R.string.voca_suspension_selection), 
				duration + " " + resource.getString(R.string.voca_seconds), Prefs2.getBoolean(Prefs2.PF.VOCA_AUTODIAL),
				new SettingsPopupRow.SettingsButtonListener() {
					@Override
					public void onClick(SettingsPopupRow row) {
						final int[] items = resource.getIntArray(R.array.voca_suspentions);
						String[] itemsCH = new String[items.length];
						// With no matching entry, the first item is preselected; with duplicates,
						// the last match wins because the loop does not break. Example: values {5,
						// 10, 15} and a duration of 10 give index 1.
						int item_num = 0; 
						for (int i = 0; i < items.length; i++) {
							itemsCH[i] = items[i] + " " + resource.getString(R.string.voca_seconds);
							if (items[i] == duration) {
								item_num = i;
							}
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(VoiceDialingSettings.this);
						builder.setTitle(resource.getString(R.string.voca_popup_suspension_headline));
						builder.setSingleChoiceItems(itemsCH, item_num, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// Stores the number at the chosen index, not its display label.
								Prefs2.setInt(Prefs2.PF.VOCA_DURATION, items[item]);
								refresh();
								dialog.dismiss();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
	}
	
	private SettingsPopupRow language() {
		EngineResource currentResource = VocanomManager.getUsedLanguage();
		
		Log.d(TAG, "Current language = " + currentResource.getLanguageAsString());
		
		return new SettingsPopupRow(resource.getString(R.string.voca_language_selection), 
				currentResource.getLanguageAsString(), true,
				new SettingsPopupRow.SettingsButtonListener() {
					@Override
					public void onClick(SettingsPopupRow row) {
						
						final String[] items = VocanomManager.getAvailableLanguages();
						// Re-read at click time instead of reusing the value captured when the row
						// was built.
						EngineResource currentResource = VocanomManager.getUsedLanguage();
						
						
						Log.d(TAG, "Current resource = " + currentResource.getDialect());
						
					
						// Stops at the first label equal to the current language; if none matches,
						// index 0 is preselected.
						int item_num = 0; 
						for (int i = 0; i < items.length; i++) {
							String item = items[i];
							Log.d(TAG, "Language item: " + item);
							
							if (item.equals(currentResource.getLanguageAsString())) {
								item_num = i;
								break;
							}
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(VoiceDialingSettings.this);
						builder.setTitle(resource.getString(R.string.voca_popup_language_headline));
						builder.setSingleChoiceItems(items, item_num, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								Log.d(TAG, "Language choosen : " + items[item]);
								// Maps the chosen label to the dialect that the download task will
								// fetch.
								String dialect = VocanomManager.getDialectByLanguage(items[item]);
								Log.d(TAG,"dialect choosen : " + dialect);
								dialectChosen = dialect;
								dialog.dismiss();
								//Start language file download
								showDownloadDialog(VoiceDialingSettings.this);
								// The progress dialog is created just before this call because the
								// listener passed here updates downloadProgressDialog.
								new DownloadVocaFilesTask().execute(iDownloadProgressListener);
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
	}

	//downloads the language files of the chosen dialect
	private class DownloadVocaFilesTask extends AsyncTask<IDownloadProgressListener, Void, Void> {
		/**
		 * Starts false. If the download throws, it stays false and the result is logged as
		 * FAILURE.
		 */
		private boolean res;
		private int errorCode = -1;

		@Override
		protected void onPostExecute(Void voidRes) {
			super.onPostExecute(voidRes);
			// The result state is only logged here; it does not change what is shown.
			PaltelLoginGuiListener.ResultState rs;
			if (!res) {
				rs = PaltelLoginGuiListener.ResultState.FAILURE;  
			} else {
				rs = PaltelLoginGuiListener.ResultState.SUCCESS;
			}
			Log.d(TAG, "DownloadVocaFilesTask: " + rs);
			// Refreshing shows the language now in use, then the progress dialog closes.
			refresh();
			hideDownloadDialog();
		}

		@Override
		protected Void doInBackground(IDownloadProgressListener... param) {
			try {
				// Runs off the UI thread with the listener as the only parameter. updateChanges
				// runs only after a successful download. An exception from updateChanges leaves
				// res true.
				res = VocanomManager.downloadLanguageFiles(dialectChosen, param[0]);
				if (res) {
					VocanomManager.updateChanges();
				}
			} catch (Exception e) {
			}

			return null;
		}
	}

	//progress dialog & listener - implementation
	public ProgressDialog downloadProgressDialog;

	/**
	 * Progress is shown on a 0–100 scale. The dialog can be cancelled, but that does not stop the
	 * download task.
	 */
	public void showDownloadDialog(Activity activity) {
		downloadProgressDialog = new ProgressDialog(activity);
		downloadProgressDialog.setMessage(getString(R.string.voca_download_files_message));
		downloadProgressDialog.setIndeterminate(false);
		downloadProgressDialog.setMax(100);
		downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadProgressDialog.setCancelable(true);

		downloadProgressDialog.show();
	}

	/**
	 * Safe to call if the dialog was never created or is already closed; onPostExecute and
	 * onDestroy both call it.
	 */
	public void hideDownloadDialog(){
		if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
			downloadProgressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the dialog before the activity window goes away, so it is not left attached to a
		// destroyed window.
		hideDownloadDialog();
		super.onDestroy();
	}

	/**
	 * Only progress values are used; title and message updates are ignored.
	 */
	public IDownloadProgressListener iDownloadProgressListener = new IDownloadProgressListener() {

		@Override
		public void updateDownloadProgressTitle(String message) {

		}

		@Override
		public void updateDownloadProgressMessage(String message) {

		}

		@Override
		public void updateDownloadProgress(int absoluteProgress) {
			downloadProgressDialog.setProgress(absoluteProgress);
		}
	};
}
