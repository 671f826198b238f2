/*
 * Runs the video part of a call screen on top of BaseCallActivity. It picks either the call list
 * view or the video view from the static video state, and it attaches the local camera preview and
 * the remote stream to two layouts through VideoEngine on the active video channel. The
 * connectedLocal and connectedRemote flags make each connect and disconnect call a no-op when
 * repeated, so reconnects follow the order: disconnect remote, disconnect camera, connect camera,
 * connect remote. Lifecycle hooks detach video on pause and reattach it on resume. An outgoing
 * reinvite callback polls VideoEngine from a background thread and posts its UI changes through
 * handler.
 */
package com.oblezo.android.pico;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.media.VideoEngine;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

public class VideoBaseActivity extends BaseCallActivity {
	private final static String TAG = "VideoBaseActivity";

	private  LinearLayout localLayout;
	private  LinearLayout remoteLayout;
	/**
	 * The camera starts as the front one, and switchCamera flips it between front and back.
	 */
	private CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing = CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT;
	private ImageView startVideoBtn;
	private ImageView switchBtn;
	private ImageView stopSendBtn;
	/**
	 * Makes sure the delayed first camera setup in setContentView runs only once per activity
	 * instance.
	 */
	private boolean firstTime = true;
	/**
	 * Each flag is set before its VideoEngine call, so a call that throws still leaves the flag
	 * changed.
	 */
	private boolean connectedLocal = false;
	private boolean connectedRemote = false;

	public static interface VideoActiveCallback {
		void onChange();
	}
	
	/**
	 * Static, so the value is shared by every instance and survives recreation;
	 * initVideoStateByUser resets it from preferences.
	 */
	public static VideoEngine.VideoStateByUser videoStateByUser = VideoEngine.VideoStateByUser.OPTION_DISABLED;
	/**
	 * When true, switchCallVideoView shows the video view whenever video is not disabled, even if
	 * the user has not turned it on.
	 */
	public static boolean videoStateByContact=true;
	/**
	 * Set in onCreate and cleared in onDestroy; callers copy it to a local first so a null written
	 * between the check and the call can't be hit.
	 */
	public static VideoActiveCallback videoActiveCallback;
	
	private int onResumeCounter = 0;
	
	private  final CallBackHandler.ReiniviteCallback reiniviteCallback =  new CallBackHandler.ReiniviteCallback(){
		@Override
		public void reinviteResponse(final boolean isOutgoingcall,final boolean isVideoEnabled) {
			Log.d(TAG,"ReiniviteCallback " + isOutgoingcall);
			// Only outgoing reinvites are handled here; incoming ones are ignored.
			if(isOutgoingcall){//Outgoing reinvite
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Polls at most 10 times, 500 ms apart (about 5 seconds), and stops at the
						// first poll where video has started; if it never starts, nothing changes.
						for(int i=0;i<10;i++){
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if(VideoEngine.isVideoStarted()){
								// This runs on a background thread, so all view and state work is
								// posted to the UI thread.
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										videoStateByUser = VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED;
										resumeCameraConnection();
										updateStopSendButton();
										VideoActiveCallback callback = videoActiveCallback;
										if (callback != null) {
											callback.onChange();
										}
									}
								});
								break;
							}
						}
					}
				});
				t.start();
				 
			}
		}		
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		CallBackHandler.registerReiniviteCallback(reiniviteCallback);
		// The callback posts to handler, so it can be fired from any thread.
		videoActiveCallback = new VideoActiveCallback(){

			@Override
			public void onChange() {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							switchCallVideoView();
						}
					});
			}
			
		};
		Log.d(TAG, "onCreate end");
	}

	@Override
	public void setContentView (int layoutResID){
		super.setContentView(layoutResID);
		switchCallVideoView();
		setCurrectLayout();
		initVideoGUI();
		// When the video view is shown only because the contact allows it, and the user has not
		// turned video on, the first layout gets a delayed reset that leaves the remote video
		// showing.
		if(useVideoView && videoStateByUser!=VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED && videoStateByContact){
			if(firstTime) {//first time with camera
				Log.d(TAG,"first time camera");
				firstTime = false;
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								Log.d(TAG,"first time camera action");
								// Both disconnects come first so that both flags are cleared and
								// the following connects really re-attach.
								disconnectRemote();
								disconnectCamera();
								connectCamera();
								connectRemote();
								localLayout.setVisibility(View.GONE);								
							}
						});
					}
				});
				t.start();				
				
			}
		}
		
	}

	/**
	 * For example, OPTION_ENABLED_USER_DISABLED with videoStateByContact false gives the call list
	 * view. OPTION_DISABLED always gives the call list view. The result is also stored in
	 * useVideoView, which setContentView reads right after this call.
	 */
	protected void switchCallVideoView() {
		boolean useVideoView = false;
		if(videoStateByUser != VideoEngine.VideoStateByUser.OPTION_DISABLED){
			if (videoStateByUser == VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED || videoStateByContact){
				useVideoView= true;
			}
		}
		Log.d(TAG,"useVideoView: " + useVideoView);
		Log.d(TAG,"VideoStateByUser: " + videoStateByUser);
		Log.d(TAG,"videoStateByContact: " + videoStateByContact);
		View callingView = findViewById(R.id.linearlayout_call_list);
		View	videoView  = findViewById(R.id.video_layout);
		this.useVideoView = useVideoView;
		if (useVideoView){
			LockManager.releaseProximitySensorScreenLock();
			callingView.setVisibility(View.GONE);
			videoView.setVisibility(View.VISIBLE);
		} else {
			callingView.setVisibility(View.VISIBLE);
			videoView.setVisibility(View.GONE);
		}
	}	

	private void initVideoGUI(){
		Log.d(TAG,"initVideoGUI");
		localLayout = (LinearLayout)findViewById(R.id.local_video_layout);
		remoteLayout = (LinearLayout)findViewById(R.id.remote_video_layout);
		startVideoBtn   = (ImageView) findViewById(R.id.start_video_iv);
		// The start button is shown and wired only when the video preference is exactly TRUE.
		if (Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.TRUE){			
			startVideoBtn.setVisibility(View.VISIBLE);
			startVideoBtn.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					videoStateByUser = VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED;
					MVPhoneCommands.reinviteWithVideo(MVPhoneCommands.getCurrentSession());
				}
			});
		}
		
		switchBtn       = (ImageView) findViewById(R.id.switch_video_Button);
		switchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchCamera();
			}
		});
		stopSendBtn     = (ImageView) findViewById(R.id.stop_send_video_Button);
		stopSendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Turning video off detaches the camera and then reinvites without video. Turning
				// it on reinvites with video and then fully rebuilds both streams.
				if(videoStateByUser==VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED){
					videoStateByUser=VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_DISABLED;
					disconnectCamera();
					MVPhoneCommands.videoReinvite(false);
				} else {
					MVPhoneCommands.videoReinvite(true);
					videoStateByUser = VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED;
					disconnectRemote();
					disconnectCamera();
					connectCamera();
					connectRemote();
				}
				switchCallVideoView();
				updateStopSendButton();
			}
		});
		updateStopSendButton();
		
	}
	
	/**
	 * Needs stopSendBtn, so it only works after initVideoGUI has run.
	 */
	private void updateStopSendButton() {
		if(videoStateByUser==VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED){
			stopSendBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_close_video));
		} else {
			stopSendBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_show_video));
		}
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the static callback stops later events from posting to this destroyed activity.
		videoActiveCallback= null;
		CallBackHandler.unregisterReiniviteCallback(reiniviteCallback);
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Both streams are released whenever video is not disabled; onResume reattaches them only
		// if the user has video on.
		if(videoStateByUser!=VideoEngine.VideoStateByUser.OPTION_DISABLED){
			disconnectRemote();
			disconnectCamera();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(videoStateByUser==VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED){
			resumeCameraConnection();
		}		
	}
	
	/**
	 * Attaches the remote stream at once. After 100 ms it reattaches the remote stream again, this
	 * time after the camera. connectCamera does nothing if the camera is still marked connected.
	 */
	protected void resumeCameraConnection(){
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						disconnectRemote();
						connectCamera();
						connectRemote();
					}
				});
			}
		});
		t.start();
		connectRemote();		
	}
	
	/**
	 * The new facing takes effect because connectCamera passes it to VideoEngine.setCamera after
	 * the full detach.
	 */
	protected void switchCamera(){
		disconnectRemote();
		disconnectCamera();
		if(facing==CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_BACK)
			facing = CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT;
		else
			facing = CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_BACK;
		connectCamera();
		connectRemote();
	}
	
	protected void disconnectRemote(){
			// The flag is cleared before the engine call and errors are only logged, so the stream
			// counts as detached even when detaching fails.
			if(connectedRemote){
				try{
					connectedRemote = false;
					Log.d(TAG,"disconnectRemote");
					VideoEngine.disconnectRemoteStreamFromView(MVPhoneCommands.getActiveVideoChannel(), remoteLayout);
				} catch(Exception e){
					Log.e(TAG,"disconnectRemote error: " + e);
				}
			}
	}
	
	protected void disconnectCamera(){
			if(connectedLocal){
				try{
					connectedLocal= false;
					Log.d(TAG,"disconnectCamera");
					// Undoes the hiding of the local layout done in the first-time setup in
					// setContentView.
					localLayout.setVisibility(View.VISIBLE);
					VideoEngine.disconnectCameraFromView(MVPhoneCommands.getActiveVideoChannel(), localLayout);
				} catch (Exception e){
					Log.e(TAG,"disconnectCamera error: " + e);
				}
			}		
	}
	
	protected void connectRemote(){
		if(!connectedRemote){
			try{
				connectedRemote = true;
				Log.d(TAG,"connectRemote");
				VideoEngine.connectRemoteStreamToView(this,MVPhoneCommands.getActiveVideoChannel(), remoteLayout);
			} catch (Exception e){
				Log.e(TAG,"connectRemote error: " + e);
			}	
		}		
	}
	
	protected void connectCamera(){
		if(!connectedLocal){
			try{
				connectedLocal = true;
				Log.d(TAG,"connectCamera");
				// The audio goes to the speaker only when the resource flag says so.
				if(PicoUtils.getStringBoolean(R.string.auto_start_speaker_in_video_call)){
					AcAudioManager.getInstance().setAudioRoute(AcAudioManager.AudioRoute.SPEAKER);
				}
				VideoEngine.setCamera(MVPhoneCommands.getActiveVideoChannel(), facing );
				int display_mode = getResources().getConfiguration().orientation;
				boolean landscape = false;
				// Any orientation other than landscape is passed as portrait.
				if(display_mode == Configuration.ORIENTATION_LANDSCAPE){
					landscape = true;
				}
				
				localLayout.setVisibility(View.VISIBLE);
				VideoEngine.connectCameraToView(this, MVPhoneCommands.getActiveVideoChannel(), localLayout, landscape,videoStateByUser);
			} catch (Exception e){
				Log.e(TAG,"connectCamera error: " + e);
			}				
		}		
	}

	/**
	 * With the preference not TRUE, video is disabled. With TRUE, video is available but starts
	 * off until the user turns it on.
	 */
	public static void initVideoStateByUser(){		
		if(Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) != Enums.BooleanExtended.TRUE){
			videoStateByUser = VideoEngine.VideoStateByUser.OPTION_DISABLED;
		} else {
			videoStateByUser = VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_DISABLED;
		}
	}

}
