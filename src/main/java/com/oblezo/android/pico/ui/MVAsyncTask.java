/*
 * Shows a modal ProgressDialog, runs the AsyncTaskExtended's doInBackground on a new thread, and
 * posts its callbacks through a Handler made on the thread that called execute. A Timer armed in
 * onPreExecute posts cancel when the period expires: cancel interrupts the worker, closes the
 * dialog and shows the timeout toast. Cancelling the dialog, by timeout or by postExecute, stops
 * the timer.
 */
package com.oblezo.android.pico.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MVAsyncTask<Params>{

	private static final String TAG = "MVAsyncTask";
	
	private final ProgressDialog pd;
	private final AsyncTaskExtended<Params> function;
	/**
	 * Milliseconds. The constructor stores its argument as is, while setPeriod takes seconds.
	 */
	private int period = 20000;
	private String title, message, timeOutMessage;
	private Handler handler;
	private Timer timer;
	private Activity activity;
	
	/**
	 * Static, so it is shared by all instances: while it is non-null, execute on any instance does
	 * nothing.
	 */
	private static volatile Thread backgroundThread;
					
	public MVAsyncTask(Activity activity, AsyncTaskExtended function, int period){
		Log.d(TAG, "constructor");
		this.activity = activity;
		this.function = function;
		timer = new Timer();
		pd = new ProgressDialog(activity);
		if(period!=-1)
			this.period = period;		
	}

	public MVAsyncTask(Activity activity, AsyncTaskExtended function){
		this(activity, function,-1);
	}
	
	private void cancel(){
		stopThread();
		if(pd!=null)
			pd.cancel();
		GUIUtils.createToast(activity, timeOutMessage);

	}

	protected void onPreExecute(){
		Log.d(TAG, "onPreExecute");
			
		pd.setTitle(title);
		pd.setMessage(message);
		// Consumes every key, back included, so the user cannot dismiss the dialog.
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});
		pd.show();
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(TAG, "Dialog cancelled");
				timer.cancel();
				timer.purge();

			}
		});
		
		//set timeout
		Log.d(TAG , "timeout period is: " + (period/1000));
		// The TimerTask runs on the Timer's own thread, so cancel is posted to handler to reach
		// the dialog.
		timer.schedule(new TimerTask() {
			public void run() {
				Log.d(TAG, "timeout");
				handler.post(new Runnable(){
					public void run() {
						MVAsyncTask.this.cancel();
					}
				});
			}
		}, period);		
		
	}

	protected Params runInBackground(Void...params) {
		if(function!=null){
			Log.d(TAG, "doInBackground");
			function.doInBackground();			
		}
		// Always null, so onPostExecute receives null.
		return null;
		
	}				

	
	protected void postExecute(Params result){
		if(!activity.isFinishing()){
			Log.d(TAG, "onPostExecute");
			function.onPostExecute(result);
			pd.cancel();			
			backgroundThread = null;
		}
	}

	protected void preExecute() {
		if(!activity.isFinishing()){
			Log.d(TAG, "preExecute");
			function.onPreExecute();
		}
	}
	public void execute(){
		if (backgroundThread == null) {
			// Binds to the calling thread's Looper, so execute must run on a thread that has one,
			// such as the UI thread.
			handler = new Handler();
			this.onPreExecute();
			backgroundThread = new Thread(new Runnable() {
						public void run() {
		
							handler.post(new Runnable() {
		
								public void run() {
									preExecute();
								}
							});
		
							final Params result = runInBackground();
		
		
							// After a timeout has interrupted the worker, postExecute is never
							// posted. interrupted() also clears the flag.
							if (!Thread.interrupted()) {
								handler.post(new Runnable() {
		
									public void run() {
										postExecute(result);
									}
								});
							}
							
						}
					});
			backgroundThread.start();
		}
		
	}

	private synchronized void stopThread(){
		if (backgroundThread != null) {
			Thread t = backgroundThread;
			backgroundThread = null;
			t.interrupt();
		}
	}
	

	public void setPeriod(int period) {
		// Seconds to milliseconds: 30 becomes 30000.
		this.period = period * 1000;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setTimeOutMessage(String timeOutMessage) {
		this.timeOutMessage = timeOutMessage;
	}

}
