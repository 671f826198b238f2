/*
 * Shows the app name with its version, an underlined link to the about URL, and a build-number
 * suffix that a hidden gesture reveals. The first tap on the logo starts a thread that sleeps for
 * CLICK_TIME. Later taps only raise counter under the counterThreadRunning lock. Once counter
 * passes MAX_CLICKS, the thread is interrupted and maxClickReached sets showBuildNumber. It then
 * reruns setAppNameText through the handler. The first tap does not count, so counter reaches 5,
 * which exceeds 4, on the sixth tap within 4000 ms.
 */
package com.oblezo.android.pico;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * About content page.
 */
public class UPCAboutContentActivity extends BaseToolbarActivity {

	/**
	 * Counts taps after the first one in the current window; the timer thread resets it to 0 when
	 * the window ends below the limit.
	 */
	private int counter = 0;
	private volatile Boolean counterThreadRunning = false;
	/**
	 * Once true, logo taps are ignored and setAppNameText adds the build suffix.
	 */
	private boolean showBuildNumber = false;
	private Thread counterThread = null;

	/** Number of clicks on the logo image that must be exceeded in order for the build number to be displayed. */
	protected static final int MAX_CLICKS = 4;
	/** Time in ms till the click counter is reset to 0. Start counting from the first click. */
	protected static final int CLICK_TIME = 4000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upc_about);
		
		setAppNameText();
		
		TextView upcLink = (TextView)findViewById(R.id.upc_about_link);

		String url = this.getString(R.string.url_about);
		// Only http or https URLs become a clickable link; otherwise the view keeps its layout
		// text and gets no listener.
		if(checkUrl(url)){
			SpannableString content = new SpannableString(url);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			upcLink.setText(content);

			upcLink.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try{

						// Any failure to open the URL, for example when no app can handle it, is
						// printed and ignored.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UPCAboutContentActivity.this.getString(R.string.url_about)));
						startActivity(browserIntent);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}

 
		
		
		ImageView image = (ImageView)findViewById(R.id.gvt_new_user_logo_imageview);
		
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				if(!showBuildNumber)
					updateCounterThread();
				
			}
		});

	}
	
	private void setAppNameText(){
		
		TextView appName = (TextView)findViewById(R.id.upc_about_app_name);
		String build = "";
		
		// A build resource of "123" becomes the suffix ".123"; an empty or null value gives no
		// suffix.
		if(showBuildNumber || PicoUtils.getStringBoolean(R.string.tda_ui_flag)){
			build = getResources().getString(R.string.BUILD_NUMBER_RES);
			if(build != null && !build.equals(""))
				build =  "."+build;
			else build = "";
		}
		
		
			

		// The v${V} placeholder goes through PicoUtils.replaceKeyPhrasesWithAppInfo below before
		// it is displayed.
		String appNameString = getString(R.string.app_name) +" v${V}" + build;
		
		//for skins with minimal screen information
		if(PicoUtils.getStringBoolean(R.string.show_only_version_in_about_screen)){
			appNameString = " v${V}" + build;
			TextView copyright = (TextView)findViewById(R.id.upc_about_copyright);
			copyright.setVisibility(View.GONE);
		}
		
		appNameString = PicoUtils.replaceKeyPhrasesWithAppInfo(appNameString);
		appName.setText(appNameString);
		
	}


	private boolean checkUrl(String url) {
		return url.startsWith("http://") || url.startsWith("https://");
	}

	private void updateCounterThread(){
		
		synchronized (counterThreadRunning) {
			//thread already running, only increment counter
			if(counterThreadRunning == true) {
				counter++;
				if(counter > MAX_CLICKS && counterThread!=null)
				{
					counterThread.interrupt();
					maxClickReached();
				}

			}
			//thread not running, start it
			else{

				try{
					counterThread = new Thread(new Runnable() {
						public void run() { 					
							try{
								// If the limit was reached, the build number is revealed;
								// otherwise the count starts over. An interrupt skips both steps,
								// because the tap that interrupted has already called
								// maxClickReached.
								Thread.sleep(CLICK_TIME);
								if((counter > MAX_CLICKS)){
									maxClickReached();
								}
								else counter = 0;
								
							}catch (InterruptedException e) {
								
							}
							// Clearing the flag lets the next tap start a new window.
							synchronized (counterThreadRunning) {								
								counterThreadRunning = false;
							}
						}
					});
					counterThreadRunning = true;
					counterThread.start();
				} catch (Throwable t){				
					// If the thread cannot be created or started, the flag is cleared so the next
					// tap tries again.
					counterThreadRunning = false;
					
				}
			}
		}
		
	}	
	private void maxClickReached(){		
		
		showBuildNumber  = true;
		// Can be called from the timer thread, so the view update is posted through the handler.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				setAppNameText();				
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
