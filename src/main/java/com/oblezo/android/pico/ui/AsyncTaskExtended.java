package com.oblezo.android.pico.ui;

/**
 * The work MVAsyncTask runs: onPreExecute and onPostExecute on the UI thread, doInBackground on a
 * background thread.
 */
public interface AsyncTaskExtended<Params> {
	void onPreExecute();

	/**
	 * Returns nothing, so the implementation must keep whatever onPostExecute needs.
	 */
	void doInBackground();

	void onPostExecute(Params result);
}
