/*
 * Bridges an audio engine to the Android audio stack. The engine calls the static *OS methods to
 * set up 16-bit mono PCM capture and playback, move 10 ms blocks through audioHandlerOS, and
 * choose the route: receiver, speaker or Bluetooth SCO. All state lives in static fields shared by
 * those synchronized calls and by several broadcast receivers. The receivers track phone calls and
 * Bluetooth headset, A2DP and SCO events, and report back through the native callbacks declared at
 * the end. Calls go in this order: audioInitOS, initAudioSessionAndInterruptionOS, audioStartOS,
 * then the recorder and player starts; the matching stop, deInit and terminate methods undo them.
 */
package com.ixlator.android.media;

import android.annotation.SuppressLint;
import android.app.Instrumentation;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Has no instance members; every field and method is static, so one set of audio state exists per
 * process and every caller shares it.
 */
class AudioIF {		
	/**
	 * AudioRecord and AudioTrack are both created with four times the platform minimum buffer
	 * size; for example, a reported minimum of 1280 bytes gives a 5120-byte buffer.
	 */
	private static final int MIN_BUFF_FACTOR = 4;
	/**
	 * Block length in seconds (10 ms). audioInitOS multiplies it by each sample rate, so 16000 Hz
	 * gives 160 samples per block and 8000 Hz gives 80.
	 */
	private static final double BLOCK_LENGTH = 0.01;
	private static final String LG_L5 = "LG-E610";
	private static int REC_AUDIO_SAMPLE_FREQ;
	private static int TRACK_AUDIO_SAMPLE_FREQ;
	/**
	 * Set only by audioInitOS; a block size is the number of 16-bit samples that each read or
	 * write in audioHandlerOS moves.
	 */
	private static int REC_BLOCK_SIZE;
	private static int TRACK_BLOCK_SIZE;
	/**
	 * Maximum voice-call volume, cached at init and read again at each VoIP start; setVolume
	 * clamps requests against it.
	 */
	private static int maxVolume;	
	/**
	 * The timer and its task exist only for a mode-5 session; audioStartOS creates them and
	 * audioStopOS cancels them, or the task cancels its own timer once IsTouchTimerOn is false.
	 */
	private static TimerTask mSendFakeTouchTask;
	private static Timer mTouchTimer;	
	/**
	 * Kept so that audioTerminateOS removes the same listener instance that audioInitOS added.
	 */
	private static ForegroundDetectAC.Listener uiModeListener;	
	
	//Platform specific		
	private static final boolean isSamsung = (Build.BRAND.equals("Samsung") || Build.BRAND.equals("samsung"))? true : false;
	/**
	 * Each brand and model flag compares exact strings, so only the listed spellings match and any
	 * other casing gives false.
	 */
	private static final boolean isVerizon = (Build.BRAND.equals("Verizon") || Build.BRAND.equals("verizon"))? true : false;
	private static final boolean isEvo = (Build.BRAND.equals("Evo") || Build.BRAND.equals("htc"))? true : false;	
	private static final boolean isMoto = (Build.BRAND.equals("MOTO") || Build.BRAND.equals("MOTOROLA"))? true : false;
	private static final boolean isMotoDroidx = (Build.MODEL.equals("DROIDX") || Build.BRAND.equals("DROIDx"))? true : false;
	private static final String model = Build.MODEL;
	/**
	 * Parsed once from the string SDK field; the code below checks it against 8, 14 and 16.
	 */
	private static final int 	version = Integer.parseInt(Build.VERSION.SDK);// << SDK version 	
	/**
	 * Starts at 0, so the platform generates a session for the first AudioTrack;
	 * audioStartPlayerOS then stores that id and passes it to every later track.
	 */
	private static int sessionId = 0;
	/**
	 * 1 only after an audioStartOS with mode 5; while it is 0, setAudioRouteOS stores the
	 * requested route but returns -1 without applying it.
	 */
	private static int isVoipSession = 0;
	private static AudioManager mAudioManager = null;
	/**
	 * Null whenever no recorder or player exists; audioHandlerOS checks both before each block and
	 * skips the missing direction.
	 */
	private static volatile AudioRecord recorder = null;
	private static volatile AudioTrack player = null;
	private static BluetoothAdapter mBluetoothAdapter = null;	
	private static TelephonyManager mTelephonyManager = null;	
	private static BluetoothHeadset mBluetoothHeadset = null;
	private static BluetoothA2dp mBluetoothA2dp = null;
	/**
	 * Sticky SCO-state intent returned when the SCO receiver was registered; printDump reads its
	 * current and previous SCO state extras.
	 */
	private static Intent mAudioManagerEventCurrentValue = null;
	/**
	 * The device from the most recent adapter, headset or A2DP connection intent; printDump
	 * reports it and setBluetoothAvailable is passed it.
	 */
	private static BluetoothDevice device = null;	 
	/**
	 * True from a successful audioStartOS until audioStopOS. It blocks a second start and is
	 * required by both stop methods for recorder and player.
	 */
	private static volatile boolean audioStarted = false;
	private static volatile boolean avoidReset = false;
	public static boolean speakerEnabled = false;
	/**
	 * INTERRUPTED while the phone is ringing or off-hook; audioStartOS refuses to start in that
	 * state.
	 */
	private static InterruptionState interruptionState = InterruptionState.NOT_INTERRUPTED;
	public static boolean flagUseVolumeUI = true;
	/**
	 * The route last requested: 0 receiver, 1 speaker, 2 Bluetooth. The SCO and A2DP receivers
	 * read it to decide where audio goes when SCO drops or A2DP playback stops.
	 */
	private static int requiredAudioRoute = 0;
	private static BluetoothState mBluetoothState = BluetoothState.NOT_AVAILABLE;
	/**
	 * Set when a call rings or goes off-hook while audio is started. It is consumed when the call
	 * ends to move Bluetooth into AVAILABLE_POSTGSM and to send the resume notification.
	 */
	private static boolean wasInterruptedDuringCall = false;
	/**
	 * True between the startBluetoothSco and stopBluetoothSco calls made by this class. The SCO
	 * receiver uses it to tell a requested disconnection from an unexpected one.
	 */
	private static boolean isBluetoothStarted = false;		
	/**
	 * Result of the last focus request; focus is abandoned only when this equals
	 * AUDIOFOCUS_REQUEST_GRANTED.
	 */
	private static int mAudioFocusState = 0;
	/**
	 * Updated from A2DP playing-state broadcasts; audioStartOS uses it to hold SCO back while A2DP
	 * is streaming.
	 */
	private static boolean isA2dpPlaying = false;
	/**
	 * Name reported by updateBluetoothNameOS. It starts as "none", is replaced when a device
	 * becomes available or its audio link connects, and is set to null on headset disconnection.
	 */
	private static String BluetoothName = "none";
	/**
	 * The route last applied, as reported by getAudioRouteOS; it can differ from
	 * requiredAudioRoute while an SCO change is still pending.
	 */
	private static audioRouteState mAudioRoute = audioRouteState.AUDIO_ROUTE_RECEIVER;
	/**
	 * Pairs the headset and A2DP connection progress; the receivers advance it only while
	 * mBluetoothState is NOT_AVAILABLE.
	 */
	private static BluetoothDeviceConnectionState mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_disconnected;
	/**
	 * True while the headset reports its audio link connected; while true, the end of a phone call
	 * does not send the resume notification from the phone-state receiver.
	 */
	private static boolean isBTHSConnected = false;
	/**
	 * Cleared by audioInitOS when the caller disables Bluetooth or the SDK is below 16. It also
	 * gates receiver registration and unregistration, so it must not change between those two
	 * calls.
	 */
	private static boolean supportBT = true;
	private static long startTime = 0;				
	/**
	 * When true, audioInitOS creates intentsList and the receivers append event names to it; when
	 * false, intentsList stays null and every append is skipped.
	 */
	private static boolean Debug = false;
	private static ArrayList<String> intentsList = null;	
	/**
	 * False after audioInitOS gets a positive configuration. The recorder and player start methods
	 * then return -1, and this class creates and releases neither; audioTerminateOS sets it back
	 * to true.
	 */
	private static boolean useAndroidAU = true;	
	/**
	 * True while the touch timer should keep running; audioStopOS clears it and cancels the timer.
	 */
	private static boolean IsTouchTimerOn = false;		
			
	/**
	 * Each value combines a headset state with an A2DP state. Every call to setBluetoothAvailable
	 * happens on a transition that ends with the headset connected. After that, mBluetoothState is
	 * no longer NOT_AVAILABLE, so tracking pauses until a headset disconnection resets this to
	 * HS_disconnected_A2dp_disconnected.
	 */
	enum BluetoothDeviceConnectionState {
		HS_disconnected_A2dp_disconnected,
		HS_disconnected_A2dp_connecting,
		HS_disconnected_A2dp_connected,
		HS_connecting_A2dp_disconnected,
		HS_connecting_A2dp_connecting,
		HS_connecting_A2dp_connected,		
		HS_connected_A2dp_disconnected,
		HS_connected_A2dp_connecting,
		HS_connected_A2dp_connected		
	}
	
		   	   
	/**
	 * getAudioRouteOS maps these to 0, 1, 2 and 3 in declaration order; the first three match the
	 * route numbers that setAudioRouteOS accepts.
	 */
	enum audioRouteState {    	
    	AUDIO_ROUTE_RECEIVER,
    	AUDIO_ROUTE_SPEAKER,
    	AUDIO_ROUTE_BT,
    	AUDIO_ROUTE_UNDEFINED
	}
	
	/**
	 * audioInitOS or setBluetoothAvailable set AVAILABLE. setAudioRouteOS moves AVAILABLE to
	 * CONNECTING when it starts SCO. An SCO-connected broadcast moves AVAILABLE or CONNECTING to
	 * CONNECTED, and an SCO-disconnected one moves CONNECTED or CONNECTING back to AVAILABLE. A
	 * headset disconnection returns any state to NOT_AVAILABLE.
	 */
	enum BluetoothState {
		NOT_AVAILABLE, 		// no bluetooth device, bluetooth is disconnected in beginning sound
		AVAILABLE, 			// device with SCO is available, call ended if BT connected on previous call
		AVAILABLE_POSTGSM,  // device with SCO is available after Phone call,
		AVAILABLE_PLAYING,  // device is available and A2dp is playing
		CONNECTING,  		// device connecting, SCO is on cause during the call can be reconnection if BT established during the session  - warning status
		CONNECTED   		// a device is connected for the duration of the call or connecting during the first call
	}
	
	enum InterruptionState {
		INTERRUPTED,
		NOT_INTERRUPTED
	}
		
 	/**
 	 * Moves one block in each direction: first it writes output if a player exists and the output
 	 * length is positive, then it reads input under the same rule. It returns how many directions
 	 * were skipped, so 0 means both ran and 2 means neither did. A failed read or write is only
 	 * logged and does not change the count.
 	 */
 	static synchronized int audioHandlerOS(short[] pcmInBuffer, short[] pPcmInBufferLen,
 			short[] pcmOutBuffer, short[] pPcmOutBufferLen) {
		int ret = 0;
		if ((player != null) && (pPcmOutBufferLen[0] > 0)) {
			// playAudioData writes TRACK_BLOCK_SIZE samples whatever count pPcmOutBufferLen holds,
			// so the output buffer must hold at least one full block.
			int size = playAudioData(pcmOutBuffer, pPcmOutBufferLen);
			if (size < 0) {
				AudioEngineAC.nDebugPrint(new String("***Failed to write tracker samples !!!" + size));				
			}
		}
		else
			ret++;

		if ((recorder != null) && (pPcmInBufferLen[0] > 0)) {
			// getAudioData overwrites pPcmInBufferLen[0] with REC_BLOCK_SIZE, so the length must
			// be positive on entry and comes back as the block size.
			int size = getAudioData(pcmInBuffer, pPcmInBufferLen);
			if (size < 0) {
				AudioEngineAC
						.nDebugPrint(new String(
								"***Failed to read recorder samples !!!" + size));				
			}
		}
		else
			ret++;

		return ret;
	}

 	/**
 	 * Reads exactly REC_BLOCK_SIZE samples with the blocking read. It reports that block size
 	 * through audioLen even when read returns fewer samples or an error code, and returns read's
 	 * own result. recorder must not be null.
 	 */
 	static int getAudioData(short[] audioData, short[] audioLen) {		
		int size = recorder.read(audioData, 0, REC_BLOCK_SIZE);
		audioLen[0] = (short) REC_BLOCK_SIZE;
		return size;
	}

 	/**
 	 * Returns -1 without writing when audioLen[0] is zero or negative. Otherwise it writes one
 	 * full TRACK_BLOCK_SIZE block and returns AudioTrack.write's sample count or error code.
 	 */
 	static int playAudioData(short[] audioData, short[] audioLen) {
		 		
		int size = -1;
		if (audioLen[0] > 0) {
			size = player.write(audioData, 0, TRACK_BLOCK_SIZE);
		}
		return size;
	}
 	
 	//====================================================================================
	// 	Function Name : setThreadHighPriorityOS()
 	//	Purpose : 		Set Thread Priority high
 	//	Notes : 		
 	//====================================================================================
 	
 	static synchronized void setThreadHighPriorityOS() {
		// The priority applies only to the calling thread, so it takes effect only for the thread
		// that makes this call.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO );
		AudioEngineAC.nDebugPrint(new String("setThreadHighPriorityOS:: success"));
 	}
 	
 	//====================================================================================
	// 	Function Name : 	audioResetOS()
 	//	Purpose : 		Log a reset request; no platform reset is performed
 	//====================================================================================
 			
 			
 	static synchronized int audioResetOS() {
 		AudioEngineAC.nDebugPrint(new String("Audio - Reset"));
 		return 0;
 	}
 	
 	
 	
 	//====================================================================================
	// Function Name : 		audioInitOS
 	//	Purpose : 			Perform the OS specific audio initialization.
 	//	Notes : 			 
 	//    
 	//	Params:				nAudioUnitConfiguration	// > 0 disables AudioRecord/AudioTrack handling
 	//						nRecorderSampleRate, nPlayerSampleRate
 	//						nSupportBT				// 0 disables Bluetooth handling
 	//==================================================================================== 

 	static synchronized int audioInitOS(
 			int nAudioUnitConfiguration,
			int nRecorderSampleRate,
			int nPlayerSampleRate,
 			int nSupportBT) {			
 			
 		// Once false, supportBT stays false for the rest of the process, since nothing in this
 		// class sets it back to true.
 		int ret = 0;
 		if (nSupportBT == 0 || version < 16) {
 			supportBT = false;
 		}
 		
 		// Once cleared, useAndroidAU stays false until audioTerminateOS resets it, so a later init
 		// with 0 does not re-enable the platform recorder and player.
 		if(nAudioUnitConfiguration > 0)			
 			useAndroidAU = false;
 		
 		TRACK_AUDIO_SAMPLE_FREQ = nPlayerSampleRate;
 		REC_AUDIO_SAMPLE_FREQ = nRecorderSampleRate;
 		// For example, 16000 Hz playback and 8000 Hz recording give blocks of 160 and 80 samples.
 		TRACK_BLOCK_SIZE = (int)(TRACK_AUDIO_SAMPLE_FREQ * BLOCK_LENGTH);
 		REC_BLOCK_SIZE = (int)(REC_AUDIO_SAMPLE_FREQ * BLOCK_LENGTH);	
 		
 		// Every platform service comes from AudioEngineAC._context; without it init returns -1,
 		// but the block sizes computed above are already updated.
 		if(AudioEngineAC._context != null) {
	 		mAudioManager = (AudioManager)AudioEngineAC._context.getSystemService(Context.AUDIO_SERVICE);		 
	 		if (mAudioManager == null) {
	 			ret = -1;
	 			AudioEngineAC.nDebugPrint(new String("ERROR - audioInitOS:: Audio Manager Not Initialized"));
	 		}
	 		else{
	 			mTelephonyManager = (TelephonyManager)AudioEngineAC._context.getSystemService(Context.TELEPHONY_SERVICE);	 		
	 			if(mTelephonyManager == null){
	 				AudioEngineAC.nDebugPrint(new String("ERROR - audioInitOS:: Telephony Manager Not Initialized"));
	 			}	 			
	 			
	 			// Reads the current call state so that audioStartOS refuses to start while a call
	 			// is ringing or active.
	 			if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING                                 || mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) 		   
	 	        	interruptionState = InterruptionState.INTERRUPTED;
	 			 else if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) 		  	         	
	 				interruptionState = InterruptionState.NOT_INTERRUPTED;	 	    	
	 	    	
	 			mAudioManager.setMode(AudioManager.MODE_NORMAL);
	 			 
	 			// The adapter is fetched only when none is held and Bluetooth is supported. If the
	 			// lookup throws, the adapter stays null. audioTerminateOS clears it so the next
	 			// init fetches it again.
	 			if (mBluetoothAdapter == null) {
	 				if(supportBT){
		 				try{
		 					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		 				}catch(RuntimeException e){
		 					AudioEngineAC.nDebugPrint(new String("ERROR - audioInitOS:: Can't get default bluetooth adapter"));
		 				}
	 				}
	 	        }
	 			
	 			// Resets SCO and pairing state so that each init starts the Bluetooth state
	 			// machines from scratch.
	 			isBluetoothStarted = false;
	            isA2dpPlaying = false;
	            mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_disconnected;
	            
	        	// A device counts as available only when SCO can be used off-call and
	        	// isBluetoothAvailable sees the headset profile connected. The result goes to the
	        	// native side as 1 or 0 through BluetoothListenerOS.
	        	if (supportBT) {
					if (mAudioManager.isBluetoothScoAvailableOffCall()) {
						if(isBluetoothAvailable()) {
							mBluetoothState = BluetoothState.AVAILABLE;
							AudioEngineAC.nDebugPrint(new String("Bluetooth State: AVAILABLE "));
							BluetoothListenerOS(1);
						} else {
							mBluetoothState = BluetoothState.NOT_AVAILABLE;
							AudioEngineAC.nDebugPrint(new String("Bluetooth State: NOT_AVAILABLE "));
							BluetoothListenerOS(0);
						}
					} else {
						mBluetoothState = BluetoothState.NOT_AVAILABLE;
						AudioEngineAC.nDebugPrint(new String("Bluetooth State: NOT_AVAILABLE "));
						AudioEngineAC.nDebugPrint(new String("isBluetoothScoAvailableOffCall:" + mAudioManager.isBluetoothScoAvailableOffCall()));
						BluetoothListenerOS(0);
					}
				} else {							
					mBluetoothState = BluetoothState.NOT_AVAILABLE;
					AudioEngineAC.nDebugPrint(new String("Bluetooth State: NOT_AVAILABLE version < 16"));
					BluetoothListenerOS(0);
				}
	        	
	        	// The event-name list exists only in debug mode; the receivers check Debug before
	        	// each append.
	        	if (Debug) {
					intentsList = new ArrayList<String>();
				}	        	
	        	
	        	maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL); 		
				
				// Releases any recorder or player left from an earlier session before the start
				// methods create new ones; with the platform units disabled, nothing here is
				// touched.
				if (useAndroidAU) {
					if (recorder != null) {
						recorder.release();
						recorder = null;
					}

					if (player != null) {
						player.release();
						player = null;
					}
				}
	      			

				// On SDK 14 and later, foreground and background changes are forwarded to the
				// native side as 1 and 0 through uiModeDetectOS.
				if (version >= 14) {
					uiModeListener = new ForegroundDetectAC.Listener() {
						public void onBecameForeground() {
							uiModeDetectOS(1);
						}
		
						public void onBecameBackground() {
							uiModeDetectOS(0);
						}
					};
					ForegroundDetectAC.get(AudioEngineAC._context).addListener(
							uiModeListener);
				}
						
				// Only logs whether the effects exist on the device; none is attached to the
				// recorder here.
				if (version >= 16) {
					AudioEngineAC
							.nDebugPrint(new String(
									"Device implements acoutic echo canceler: "
											+ AcousticEchoCanceler.isAvailable()));
					AudioEngineAC
							.nDebugPrint(new String(
									"Device implements automatic gain control: "
											+ AutomaticGainControl.isAvailable()));
					AudioEngineAC
							.nDebugPrint(new String(
									"Device implements noise suppresion: "
											+ NoiseSuppressor.isAvailable()));
				}
								
				
						
				// A fresh init always begins stopped, so the next audioStartOS is not refused as a
				// repeat.
				audioStarted = false;
				
				AudioEngineAC.nDebugPrint(new String("Audio Initialized"));
	 		}
 		}
 		else{
 			ret = -1;
 			AudioEngineAC.nDebugPrint(new String("ERROR - audioInitOS:: Context Not Available"));
 		}
 		return ret;
 	}

 	//====================================================================================
	// 	Function Name : 	audioTerminateOS
 	//	Purpose : 			Stop audio and release the audio resources
 	//====================================================================================
 	static synchronized int audioTerminateOS() {
 		
 		// Uses the same SDK 14 gate as audioInitOS, so adding and removing the listener stay
 		// paired.
 		if (version >= 14)
 			ForegroundDetectAC.get(AudioEngineAC._context).removeListener(uiModeListener);			 				
 		
 		// Stops a running session first, which resets the route, abandons granted focus, cancels
 		// the touch timer and restores normal mode.
 		if (audioStarted) {
 			audioStopOS();			 
 			AudioEngineAC.nDebugPrint(new String("deinit:: audioStarted == true"));
 		}
 		
 		audioStarted = false;
 		
 		// Releasing happens only when this class owns the units; with them disabled, recorder and
 		// player are left as they are.
 		if (useAndroidAU) {
 			if (recorder != null) {
 				recorder.release();
 				recorder = null;
 			}

 			if (player != null) {
 				player.release();
 				player = null;
 			}
 		}		
 		
 		// Restores defaults and drops the platform managers, so audioInitOS must run again before
 		// any other call. Broadcast receivers stay registered; deInitAudioSessionAndInterruptionOS
 		// removes them.
 		useAndroidAU = true;
 		mBluetoothHeadset = null;
 		mBluetoothA2dp = null;		
 		mAudioManager = null;
 		mTelephonyManager = null;
 		mBluetoothAdapter = null;
 		AudioEngineAC.nDebugPrint(new String("Audio Released"));
		return 0;
 	}
 	 	
 	 	
 	//====================================================================================
	// 	Function Name : 	audioStartOS
 	//	Purpose : 			Request audio focus, set the audio mode and the audio route
 	//	Notes : 			mode 5 starts a VoIP session
 	//    
 	//	Params:				audioRoute	// Requested audio route
 	//						mode		// Audio command
 	//====================================================================================
 	
 	@SuppressLint("NewApi")
 	static synchronized int audioStartOS(int audioRoute, int mode) {
 	int ret = 0;
 	// Cleared on every start that is not refused as a repeat, so a non-VoIP start never keeps the
 	// route control of an earlier VoIP session.
 	if (!audioStarted)
 		isVoipSession = 0;
 			
 		// Returns -1 while a call is ringing or active and when audio is already started; after
 		// either refusal the only state that may have changed is isVoipSession.
 		if (interruptionState == InterruptionState.INTERRUPTED) {
			AudioEngineAC.nDebugPrint(new String("audioStopOS: audio is interrupted"));
			ret = -1;
		} else if (audioStarted) {
			AudioEngineAC.nDebugPrint(new String("***Failed: Audio already started !!!"));
			ret = -1;						
		} else {								   
 		
 			// If A2DP is streaming to an available device, the state becomes AVAILABLE_PLAYING so
 			// SCO is not started yet. The A2DP receiver starts it once playback stops, if
 			// Bluetooth is the required route.
 			if ((isA2dpPlaying == true) && (mBluetoothState == BluetoothState.AVAILABLE) && (mAudioManager.isBluetoothA2dpOn() == true)) {
 				mBluetoothState = BluetoothState.AVAILABLE_PLAYING;				
 				AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE --> AVAILABLE_PLAYING"));
 			}
 			
 			// Request the audio focus 			
			int AFrequestCnt = 0;
			// Requests focus on the voice-call stream up to 2000 times with no pause, stopping at
			// the first grant. mAudioFocusState keeps the last result, so focus is later abandoned
			// only when it was granted.
			mAudioFocusState = 0;
			AudioEngineAC.nDebugPrint(new String("Request Audio Focus"));

			while((mAudioFocusState != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) && (AFrequestCnt < 2000))
			{
				mAudioFocusState = mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL , AudioManager.AUDIOFOCUS_GAIN);
				AFrequestCnt++;
			}
						
			switch (mAudioFocusState) {
				case AudioManager.AUDIOFOCUS_REQUEST_FAILED: 
					AudioEngineAC.nDebugPrint(new String("AudioManager.AUDIOFOCUS_REQUEST_FAILED"));
					break;
				case AudioManager.AUDIOFOCUS_REQUEST_GRANTED: 
					AudioEngineAC.nDebugPrint(new String("AudioManager.AUDIOFOCUS_REQUEST_GRANTED"));
					break;
			}
			
			AudioEngineAC.nDebugPrint(new String("Number of AF Requests = "+AFrequestCnt));					
			
 			// Mode 5 starts a VoIP session: communication mode, route control through
 			// isVoipSession and the touch timer. Any other mode keeps normal mode and applies no
 			// route.
 			if(mode == 5) {
 				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				isVoipSession = 1;
				maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);				
				// A new Timer is created for each VoIP start; its task runs on the timer's own
				// thread, not the caller's.
				mTouchTimer = new Timer();
				// Periodically injects an off-screen touch event while the session is active
				mSendFakeTouchTask = new TimerTask() {
					// Each run sends a touch-down event at (-100, -100) through Instrumentation
					// while IsTouchTimerOn is true, and cancels its own timer once the flag is
					// false. An exception from the injection is caught and logged, so later runs
					// still happen.
					public void run() {
																		
						if(IsTouchTimerOn){						
							try {							
								Instrumentation instrumentation = new Instrumentation();
								long downTime = SystemClock.uptimeMillis();
								MotionEvent motionEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, -100, -100, 0);
								instrumentation.sendPointerSync(motionEvent);									
							} catch (Exception e) {
								Log.d("AC_DEBUG", "ERROR::Touch Exception");
							}
						}							
						else{
							mTouchTimer.cancel();
							mTouchTimer.purge();
						}
					}
				};					
				// The first run comes after one second, and later runs follow every second.
				mTouchTimer.schedule(mSendFakeTouchTask, 1*1000, 1*1000);
				IsTouchTimerOn = true;
 			}
 			
 			else
 				mAudioManager.setMode(AudioManager.MODE_NORMAL);
 						 		
 			// Every start begins on the receiver; a VoIP session then applies the route chosen
 			// below.
 			mAudioRoute = audioRouteState.AUDIO_ROUTE_RECEIVER;
 			audioStarted = true;
 			
			// With no Bluetooth device, a request for 2 falls back to 0, and 0 or 1 stays as
			// given. With an available, connecting, connected or A2DP-playing device, Bluetooth
			// (2) is forced whatever the request. Right after a phone call (AVAILABLE_POSTGSM),
			// the receiver is chosen and the state returns to AVAILABLE. For example, a request
			// for 1 gives 1 with NOT_AVAILABLE but 2 with AVAILABLE.
			if (isVoipSession == 1) {
				switch (mBluetoothState) {
				case NOT_AVAILABLE:
					requiredAudioRoute = (audioRoute == 2) ? 0	: audioRoute;					
					break;
				case AVAILABLE:					
				case CONNECTING:
				case CONNECTED:
				case AVAILABLE_PLAYING:						
					requiredAudioRoute = 2;					
					break;					
				case AVAILABLE_POSTGSM:
					requiredAudioRoute = 0;
					mBluetoothState = BluetoothState.AVAILABLE;
					break;					
				default:
					requiredAudioRoute = (audioRoute == 2) ? 0 : audioRoute;
					break;
				}
											
				// The 1 marks the call as coming from start or stop, so setAudioRouteOS skips
				// SetFakeMicMode(0) when it switches between receiver and speaker.
				setAudioRouteOS(requiredAudioRoute, 1);
			}										 							
		}
 		
 		return ret;
 	}

 	
 	
 	/**
 	 * Creates and starts a 16-bit mono microphone recorder at REC_AUDIO_SAMPLE_FREQ, so
 	 * audioInitOS must have set that rate first. Returns 0 on success and -1 if the minimum-size
 	 * query fails, construction throws, the recorder does not initialise or startRecording throws.
 	 */
 	static synchronized int audioStartRecorderOS() {	
 		int ret = 0;			
 				
 			if(useAndroidAU){ 				
 				int bufferSize = AudioRecord.getMinBufferSize(REC_AUDIO_SAMPLE_FREQ,
 				 		AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
 				 AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::AudioRecord buffer Size = " + bufferSize));
 				 
 				 // getMinBufferSize returns a negative error code for parameters the device does
 				 // not support; that case creates nothing.
 				 if (bufferSize < 0) {
 					 ret = -1;
 					AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Failed to get min recorder buffer size"));
 				 }
 				 else {
 					 
 					try{
 						recorder = new AudioRecord(AudioSource.MIC, REC_AUDIO_SAMPLE_FREQ,						 
 								 AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 
 								 bufferSize * MIN_BUFF_FACTOR) ;
 						}
 					catch(IllegalArgumentException e)
 					{
 						AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Failed to initialize audio record interface"));
 						return -1;
 					}
 						
 					 // A constructed recorder that did not initialise is released and cleared, so
 					 // audioHandlerOS sees null and skips capture.
 					 if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
 						 ret = -1;
 						 AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Failed to initialize audio input"));
 						 recorder.release();
 						 recorder = null;
 					 }
 					 else {
 						 AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Audio Recorder intialized"));
 						 try{
 							 AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Start Recorder"));
 							 recorder.startRecording();
 						 }
 						 catch(IllegalStateException e){
 							 ret = -1;
 							 AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Failed to start audio interface"));
 						 }
 					 }
 				 } 	
 			}
 			else{
 				ret = -1;
 				AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Failed - useAndroidAU is not set"));
 			} 		 		
 		
 		return ret;
 	}
 	
 	 	
 	/**
 	 * audioManagerPreset is passed to AudioTrack as the stream type. Returns 0 once the track is
 	 * created and playing, or -1 for a failed size query, a rejected construction, an
 	 * uninitialised track or a failed play call.
 	 */
 	static synchronized int audioStartPlayerOS(int audioManagerPreset) {
 		int ret = 0;	
		
 			if(useAndroidAU) {			 				
 				int bufferSize = 0;
				try {
					bufferSize = AudioTrack.getMinBufferSize(TRACK_AUDIO_SAMPLE_FREQ,
	 						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
					if (bufferSize < 0) {
						AudioEngineAC
								.nDebugPrint(new String(
										"audioStartPlayerOS::Failed to get min tracker buffer size"));
						return -1;
					} else {
						player = new AudioTrack(audioManagerPreset,
								TRACK_AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_OUT_MONO,
								AudioFormat.ENCODING_PCM_16BIT, bufferSize
										* MIN_BUFF_FACTOR, AudioTrack.MODE_STREAM, sessionId);

 				
						// Saving the session id makes every later track join the same session
						// instead of generating a new one.
						sessionId = player.getAudioSessionId();
						// Sets the playback rate to the configured sample rate, so samples play at
						// their recorded speed.
						player.setPlaybackRate(TRACK_AUDIO_SAMPLE_FREQ);						
						
						if (player.getState() != AudioTrack.STATE_INITIALIZED) {
	 						AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Failed to initialize audio output"));
	 						player.release();
	 						player = null;
	 						return -1;
	 					}
	 					else {
	 						AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Audio Player intialized"));
	 					}
					}					
				}
				
				catch (IllegalArgumentException e) {
					AudioEngineAC
							.nDebugPrint(new String(
									"audioStartPlayerOS::Failed to initialize audio track interface"));
					return -1;
				}
				
				try {
					AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Start Player"));
					// Flushing drops anything queued in the new track, so playback starts with the
					// first block audioHandlerOS writes.
					player.flush();
					player.play();					
				} catch (IllegalStateException e) {
					ret = -1;
					AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Failed to start audio interface"));
				}
 			}	
 			else{
 				ret = -1;
 				AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Failed - useAndroidAU is not set"));
 			}
 		
 		return ret;
 	}
 	 		
 	
 	/**
 	 * Returns 0 after stopping and releasing the recorder, and -1 when audio is not started, the
 	 * platform units are disabled or stop throws. It must run before audioStopOS, because
 	 * audioStopOS clears audioStarted and this method would then refuse.
 	 */
 	static synchronized int audioStopRecorderOS() {
 		int ret = -1;
 				
 		if (audioStarted && useAndroidAU) {
 			try{
 				AudioEngineAC.nDebugPrint(new String("audioStopRecordingOS::Stopping Recorder"));
 				recorder.stop();
 				ret = 0;
 			}
 			catch(IllegalStateException e){
 				ret = -1;
 				AudioEngineAC.nDebugPrint(new String("audioStopRecordingOS::Failed to stop recorder"));
 				return ret;
 			}
 			
 			if (recorder != null)
 				recorder.release();
 			
 			AudioEngineAC.nDebugPrint(new String("audioStopPlayerOS::Recorder stopped and released"));
 			
 		}
 		else
 			AudioEngineAC.nDebugPrint(new String("audioStopRecordingOS::Failed to stop Recorder - audio didnt start or useAndroidAU is not set"));
 		
 		return ret;
 	}
 	
 	
 	/**
 	 * Pause and then flush discards queued samples so nothing plays after the stop. The track is
 	 * then released and cleared, so audioHandlerOS skips playback. Like the recorder stop, it must
 	 * run before audioStopOS.
 	 */
 	static synchronized int audioStopPlayerOS() {
 		int ret = -1;
 		
 		if (audioStarted && useAndroidAU) {
 			try{
 				AudioEngineAC.nDebugPrint(new String("audioStopPlayerOS::Stoping Player"));
 				player.pause();
 				player.flush();
 				ret = 0;
 			}
 			catch(IllegalStateException e){
 				ret = -1;
 				AudioEngineAC.nDebugPrint(new String("audioStopPlayerOS::Failed to stop Player"));
 				return ret;
 			}
 			
 			if (player != null)
 				player.release();	
 			player = null;	
 			AudioEngineAC.nDebugPrint(new String("audioStopPlayerOS::Player stopped and released"));
 		}
 		else
 			AudioEngineAC.nDebugPrint(new String("audioStopPlayerOS::Failed to stop Player - audio didnt start or useAndroidAU is not set"));
 		
 		return ret;
 	}
 	
 	 
 	/**
 	 * Always returns 0. It is valid only between audioInitOS and audioTerminateOS, because
 	 * mAudioManager is used unconditionally. When audio was started it requests the receiver
 	 * route, which is applied only in a VoIP session, and abandons focus if it was granted.
 	 */
 	static synchronized int audioStopOS() {
 		 			
 		if (audioStarted) {
 			setAudioRouteOS(0, 1);
 			
 			if(mAudioFocusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
 				AudioEngineAC.nDebugPrint(new String("Abandon Audio Focus"));
 				mAudioManager.abandonAudioFocus(null);
 			}
 		}
 		
 		// Cancelling here stops the timer at once instead of waiting for the task to see the
 		// cleared flag on its next run.
 		if(IsTouchTimerOn) {
 			mTouchTimer.cancel();
 			mTouchTimer.purge();
 			IsTouchTimerOn = false;
 		}
 		mAudioManager.setMode(AudioManager.MODE_NORMAL);		 		
 		audioStarted = false;
 		AudioEngineAC.nDebugPrint(new String("Audio Stopped"));
		return 0; 		
 	}
	
	    	
	static int getMaxVolume() {	  
		return maxVolume;
	} 

	static int getVolume() {
		 
		return mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);					
	}
	
			
	/**
	 * Clamps only the upper end: with maxVolume 5, a request of 9 sets 5, while a negative value
	 * is passed on unchanged to setStreamVolume. Always returns 0.
	 */
	static int setVolume(int val) {	
		 
		if (val > maxVolume) {
			val = maxVolume;
		}
		
		AudioEngineAC.nDebugPrint(new String("New Volume: " + Integer.toString(val)));
		
		mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, val, AudioManager.FLAG_VIBRATE);
							
		return 0;
	}
	
	
 	/**
 	 * Accepts and ignores the gain; always returns 0.
 	 */
 	static synchronized int audioSetVolumeOS(int nGain) { 		
 		return 0;
 	}  
 	

 	/**
 	 * Returns the current voice-call volume, or -1 if the platform throws IllegalStateException.
 	 */
 	static synchronized int audioGetVolumeOS() {
 		int volume = 0;
 		try{ 			  			 
 				volume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
 			}
 			catch(IllegalStateException e){
 				volume = -1;
 				AudioEngineAC.nDebugPrint(new String("\nGetVolume - error\n"));
 			}
 		return volume;
 	}
 	
 	
 	static synchronized int audioGetMaxVolumeOS() {
 		int max = 0;
 		try{ 			  			 
 			max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
 			}
 			catch(IllegalStateException e){
 				max = -1;
 				AudioEngineAC.nDebugPrint(new String("\nGetVolume - error\n"));
 			}
 		return max;
 	}
 	
 	/**
 	 * Accepts and ignores the flag; routing goes through setAudioRouteOS instead.
 	 */
 	static synchronized int audioSetBluetoothOS(int enable) {
		return 0;
 	}
 	
 	static synchronized int audioSetLoudspeakerOS(int enable) { 		
 		return 0;
 	} 	
 			
 	/**
 	 * Reports the platform speakerphone switch as 1 or 0, whatever route this class last recorded.
 	 */
 	static synchronized int audioIsLoudspeakerOS() {
 		boolean ret = mAudioManager.isSpeakerphoneOn();
		return (ret) ? 1 : 0;
 	} 	

 	
 	
 	/**
 	 * Stores audioRoute as the required route and applies it only in a VoIP session; outside one
 	 * it returns -1 with the request still stored. For 0 or 1, an SCO link started here is stopped
 	 * and the SCO receiver applies the stored route when the link drops; otherwise the
 	 * speakerphone is switched at once and the route reported. For 2, SCO starts only from
 	 * AVAILABLE; the result is -1 when no device is available. Any other value only logs and
 	 * returns 0.
 	 */
 	public static synchronized int setAudioRouteOS(int audioRoute, int calledFromAudioStartStop) {
 		
 		int retVal = 0;
 		boolean isSPK = false;
 		
 		requiredAudioRoute = audioRoute;
 		AudioEngineAC.nDebugPrint(new String("\nsetAudioRouteOS: requiredAudioRoute = " + requiredAudioRoute));
 			
		if (isVoipSession != 1) {
			retVal = -1;
		} else if ((requiredAudioRoute == 0)
				|| (requiredAudioRoute == 1)) {				
			
			if (requiredAudioRoute == 1)
				isSPK = true;				
								
			// Clearing the flag before stopping SCO makes the SCO-disconnected broadcast treat the
			// drop as requested and apply the stored speaker or receiver route.
			if (isBluetoothStarted) {
				isBluetoothStarted = false;
				if (mAudioManager.isBluetoothScoOn() == true) {
					AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - Stop Bluetooth SCO"));
					SetFakeMicMode(1);
					mAudioManager.stopBluetoothSco();				
				}
			} else {				
				// SetFakeMicMode(0) is sent only for route changes requested outside start and
				// stop.
				if(calledFromAudioStartStop == 0)
					SetFakeMicMode(0);
								
				mAudioManager.setSpeakerphoneOn(isSPK);
				AudioEngineAC.nDebugPrint(new String("setAudioRouteOS: " + requiredAudioRoute));
															
				// The native side learns the new route at once, since no broadcast completes a
				// speaker or receiver switch.
				if (isSPK == true) {
					mAudioRoute = audioRouteState.AUDIO_ROUTE_SPEAKER;
					AudioRouteChangeOS(1);
				} else {
					mAudioRoute = audioRouteState.AUDIO_ROUTE_RECEIVER;
					AudioRouteChangeOS(0);
				}							
			}				
		} else if (requiredAudioRoute == 2) {
			
			AudioEngineAC.nDebugPrint(new String("BluetoothState=" + mBluetoothState));
			switch (mBluetoothState) {
			case AVAILABLE:
				// The flag makes repeated Bluetooth requests start SCO only once. The state moves
				// to CONNECTING and becomes CONNECTED when the SCO broadcast reports the link.
				if (isBluetoothStarted == false) {
					isBluetoothStarted = true;										
					AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - Start Bluetooth SCO"));
					if (isA2dpPlaying == true)
						AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - SCO started while A2dp is Playing!"));			
					SetFakeMicMode(1);
					mAudioManager.startBluetoothSco();
					AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE --> CONNECTING"));
					mBluetoothState = BluetoothState.CONNECTING;
				}
				AudioEngineAC.nDebugPrint(new String("setAudioRouteOS - AUDIO_ROUTE_BT"));
				break;
			case AVAILABLE_POSTGSM:
			case AVAILABLE_PLAYING:
			case CONNECTING:
			case CONNECTED:
				AudioEngineAC.nDebugPrint(new String("setAudioRouteOS - AUDIO_ROUTE_BT"));
				break;
			default:
				AudioEngineAC.nDebugPrint(new String("Failed: setAudioRouteOS - AUDIO_ROUTE_BT"));
				retVal = -1;
				break;
			}
		} else {
			AudioEngineAC.nDebugPrint(new String("setAudioRouteOS - AUDIO_ROUTE_UNDEFINED"));
		} 
		
		return retVal;
 	}
 	
 	
 	/**
 	 * Maps mAudioRoute to 2 for Bluetooth, 1 for speaker, 0 for receiver and 3 otherwise. It
 	 * reports the route last applied, so during a pending SCO change it still shows the previous
 	 * route.
 	 */
 	static synchronized int getAudioRouteOS() {
 		int ret = 3;
 					
 		if(mAudioRoute == audioRouteState.AUDIO_ROUTE_BT) {
 			AudioEngineAC.nDebugPrint(new String("getAudioRouteOS - AUDIO_ROUTE_BT"));
 			ret = 2;
 		} else if (mAudioRoute == audioRouteState.AUDIO_ROUTE_SPEAKER){
 			AudioEngineAC.nDebugPrint(new String("getAudioRouteOS - AUDIO_ROUTE_SPEAKER"));
 			ret = 1;
 		} else if (mAudioRoute == audioRouteState.AUDIO_ROUTE_RECEIVER){
 			AudioEngineAC.nDebugPrint(new String("getAudioRouteOS - AUDIO_ROUTE_RECEIVER"));
 			ret = 0;
 		} else{
 			AudioEngineAC.nDebugPrint(new String("getAudioRouteOS - AUDIO_ROUTE_UNDEFINED"));
 			ret = 3;
 		}
 		
 		return ret;
 	} 	
 	 	
 		
 	static boolean isAudioActive(){
 		
 		return audioStarted;
 	}
 	
	/**
	 * Returns true only when the headset profile is connected; A2DP and health states are read and
	 * logged but never affect the result. mBluetoothAdapter must be set before this is called.
	 */
	static boolean isBluetoothAvailable() {			
		boolean retVal = false;
		int BluetoothA2dpState;
		int BluetoothHeadsetState;
		int BluetoothHealthState;

		BluetoothA2dpState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
		if (BluetoothA2dpState == BluetoothProfile.STATE_CONNECTED)
			AudioEngineAC.nDebugPrint(new String("BluetoothA2dpState: BluetoothProfile.STATE_CONNECTED "));
		else if (BluetoothA2dpState == BluetoothProfile.STATE_CONNECTING)
			AudioEngineAC.nDebugPrint(new String("BluetoothA2dpState: BluetoothProfile.STATE_CONNECTING "));
		else
			AudioEngineAC.nDebugPrint(new String("BluetoothA2dpState: BluetoothProfile.STATE_DISCONNECTED "));

		BluetoothHeadsetState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
		if (BluetoothHeadsetState == BluetoothProfile.STATE_CONNECTED) {
			AudioEngineAC.nDebugPrint(new String("BluetoothHeadsetState: BluetoothProfile.STATE_CONNECTED "));
			retVal = true;
		} else if (BluetoothHeadsetState == BluetoothProfile.STATE_CONNECTING)
			AudioEngineAC.nDebugPrint(new String("BluetoothHeadsetState: BluetoothProfile.STATE_CONNECTING "));
		else
			AudioEngineAC.nDebugPrint(new String("BluetoothHeadsetState: BluetoothProfile.STATE_DISCONNECTED "));

		BluetoothHealthState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
		if (BluetoothHealthState == BluetoothProfile.STATE_CONNECTED) {
			AudioEngineAC.nDebugPrint(new String("audioInitOS: BluetoothHealthState: BluetoothProfile.STATE_CONNECTED "));			
		} else if (BluetoothHealthState == BluetoothProfile.STATE_CONNECTING)
			AudioEngineAC.nDebugPrint(new String("audioInitOS: BluetoothHealthState: BluetoothProfile.STATE_CONNECTING "));
		else
			AudioEngineAC.nDebugPrint(new String("audioInitOS: BluetoothHealthState: BluetoothProfile.STATE_DISCONNECTED "));

		return retVal;
	}	
	
	
	/**
	 * Marks a device usable for SCO: it stores the device name for updateBluetoothNameOS, sets
	 * AVAILABLE and sends 1 to the native side. device must not be null. In debug mode it first
	 * prints and clears the collected event names and dumps the audio state.
	 */
	static void setBluetoothAvailable(BluetoothDevice device) {		
		if (Debug == true) {
			printIntentsList();
			intentsList.clear();
			printDump();
		}
		
		BluetoothName = device.getName();		
		
		AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: NOT_AVAILABLE --> AVAILABLE "));		
		mBluetoothState = BluetoothState.AVAILABLE;
		BluetoothListenerOS(1);		
	}
		
	/**
	 * Releases focus only when the last request was granted. Unlike audioStopOS, it leaves mode,
	 * route and timer unchanged, and it does not reset mAudioFocusState, so calling it again
	 * abandons focus again.
	 */
	static void abandonAudioFocus(){
		if (version >= 8){
			if(mAudioFocusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
 				AudioEngineAC.nDebugPrint(new String("Abandon Audio Focus"));
 				mAudioManager.abandonAudioFocus(null);
 			}
		}		
 	}
		
	
	/**
	 * Debug snapshot of routing, SCO, volume, device and profile states. It needs mAudioManager
	 * and mBluetoothAdapter from audioInitOS and the sticky SCO intent stored by
	 * initAudioSessionAndInterruptionOS.
	 */
	@SuppressLint("NewApi")
	private static void printDump() {
		
		AudioEngineAC.nDebugPrint(new String("\n\n************** Audio Dump ****************"));
		AudioEngineAC.nDebugPrint(new String("Audio Route state:\n"));
		AudioEngineAC.nDebugPrint(new String("AudioManager.isBluetoothScoOn = " + mAudioManager.isBluetoothScoOn()));
		AudioEngineAC.nDebugPrint(new String("AudioManager.isSpkearphoneOn = " + mAudioManager.isSpeakerphoneOn()));
		AudioEngineAC.nDebugPrint(new String("AudioManager Extra SCO current state: " 
				+ mAudioManagerEventCurrentValue.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)));
		AudioEngineAC.nDebugPrint(new String("AudioManager Extra SCO previous state: " 
				+ mAudioManagerEventCurrentValue.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1)));
		AudioEngineAC.nDebugPrint(new String("\nAudio Configurations:\n"));
		AudioEngineAC.nDebugPrint(new String("AudioManager.isMicrophoneMute: " + mAudioManager.isMicrophoneMute()));
		AudioEngineAC.nDebugPrint(new String("AudioManager.getMode: " + mAudioManager.getMode()));
		AudioEngineAC.nDebugPrint(new String("AudioManager.getStreamVolume(STREAM_VOICE_CALL): " + mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)));
		if (device != null) {
			BluetoothClass bluetoothClass = device.getBluetoothClass();
	    	AudioEngineAC.nDebugPrint(new String("\nBluetooth Device: \n"));
	    	AudioEngineAC.nDebugPrint(new String("Device Name: " + BluetoothName));	    		 	    		
	    	AudioEngineAC.nDebugPrint(new String("Device Address: " + device.getAddress()));
	    	AudioEngineAC.nDebugPrint(new String("Device Bond state: " + device.getBondState()));	 
	    	AudioEngineAC.nDebugPrint(new String("BluetoothClass.getDeviceClass: " + bluetoothClass.getDeviceClass()));
		}
				
		AudioEngineAC.nDebugPrint(new String("\nBluetooth A2dp state:\n"));
		AudioEngineAC.nDebugPrint(new String("AudioManager.isBluetoothA2dpOn : " + mAudioManager.isBluetoothA2dpOn()));
		AudioEngineAC.nDebugPrint(new String("A2dp connection state : " + mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP)));
		if (mBluetoothA2dp != null && device != null) {
			AudioEngineAC.nDebugPrint(new String("BluetoothA2dp.getConnectionState: " + mBluetoothA2dp.getConnectionState(device)));
		    AudioEngineAC.nDebugPrint(new String("BluetoothA2dp.isA2dpPlaying: " + mBluetoothA2dp.isA2dpPlaying(device)));				    
		}
		
		AudioEngineAC.nDebugPrint(new String("\nBluetooth Headset state:\n"));
		AudioEngineAC.nDebugPrint(new String("Headset Connection state : " + mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)));
		if (mBluetoothHeadset != null && device != null) {
			AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.getConnectionState: " + mBluetoothHeadset.getConnectionState(device)));
		    AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.isAudioConnected: " + mBluetoothHeadset.isAudioConnected(device)));
		}
				
		AudioEngineAC.nDebugPrint(new String("\nOther:\n"));
		AudioEngineAC.nDebugPrint(new String("Health Connection state : " + mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH)));
		AudioEngineAC.nDebugPrint(new String("\n**************************************************\n"));
		
	}

	/**
	 * Prints the event names in arrival order; intentsList must exist, which holds only when Debug
	 * was true at init.
	 */
	private static void printIntentsList(){
		int size = intentsList.size();
		AudioEngineAC.nDebugPrint(new String("\n*************** Intents Sequence ****************\n"));
		for(int i=0 ; i < size ; i++){
			String str = intentsList.get(i);
			AudioEngineAC.nDebugPrint(str);
		}
		AudioEngineAC.nDebugPrint(new String("**********************************************\n"));
	}


/**
 * Registers the receivers that drive interruption and Bluetooth handling, then reports the current
 * call state: 0 through InterruptionListenerOS when ringing or off-hook, 1 when idle. It needs
 * mTelephonyManager and supportBT from audioInitOS, and returns -1 only when no context exists.
 */
public static synchronized int initAudioSessionAndInterruptionOS() {
	int ret = 0;
	AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: START"));
	if (AudioEngineAC._context == null) {
		AudioEngineAC.nDebugPrint(new String("ERROR - initAudioSessionAndInterruptionOS:: Context Not Available"));
		ret = -1;
	} else {	
		// The phone-state receiver is registered in every case; interruption handling does not
		// depend on Bluetooth support.
		IntentFilter filter = new IntentFilter("android.intent.action.PHONE_STATE");
		AudioEngineAC._context.registerReceiver(mTelephonyEventInterceptor, filter);
		
		// The Bluetooth gate matches the one in deInitAudioSessionAndInterruptionOS, so each
		// registration here has a matching removal.
		if (version >= 16 && supportBT) {									
			// The same receiver is registered once per action with separate filters; a single
			// unregisterReceiver call later removes all of these registrations together.
			filter = new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED");
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, filter);
			filter = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED");
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, filter);
			filter = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, filter);
			filter = new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED");
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, filter);
			filter = new IntentFilter("android.bluetooth.device.action.CLASS_CHANGED");
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, filter);
			filter = new IntentFilter("android.bluetooth.device.action.FOUND");
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, filter);
			filter = new IntentFilter("android.bluetooth.device.action.NAME_CHANGED");
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, filter);
			filter = new IntentFilter("android.bluetooth.device.action.UUID");
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, filter);
			
			filter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
			// registerReceiver returns the current sticky intent for the filter or null; here it
			// is used only to log the adapter connection state at registration time.
			Intent mBluetoothAdapterCurrentValue = AudioEngineAC._context
					.registerReceiver(mBluetoothAdapterEventInterceptor, filter);
			int state = 0;
			if (mBluetoothAdapterCurrentValue == null)
				state = 0;
			else
				state = mBluetoothAdapterCurrentValue.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);

			if (state == BluetoothAdapter.STATE_CONNECTED)
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = BluetoothAdapter.STATE_CONNECTED"));
			else if (state == BluetoothAdapter.STATE_CONNECTING)
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = BluetoothAdapter.STATE_CONNECTING"));			
			else if (state == BluetoothAdapter.STATE_DISCONNECTED)
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = BluetoothAdapter.STATE_DISCONNECTED"));			
			else if (state == BluetoothAdapter.STATE_DISCONNECTING)
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = BluetoothAdapter.STATE_DISCONNECTING"));			
			else
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED current state unknown"));			
			
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, filter);
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, filter);
			filter = new IntentFilter(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, filter);
			filter = new IntentFilter(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);			
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, filter);
			filter = new IntentFilter(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, filter);
			filter = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, filter);
			filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, filter);			
			
			filter = new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothHeadsetEventInterceptor, filter);
			filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothHeadsetEventInterceptor, filter);
			filter = new IntentFilter(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
			AudioEngineAC._context.registerReceiver(mBluetoothHeadsetEventInterceptor, filter);									
														
			filter = new IntentFilter(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);			
			AudioEngineAC._context.registerReceiver(mBluetoothA2dpEventInterceptor, filter);
			filter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);		
			AudioEngineAC._context.registerReceiver(mBluetoothA2dpEventInterceptor, filter);						
		

			// The sticky SCO-state intent is kept for printDump and logged below. The receiver may
			// also get it as an immediate broadcast, which its disconnected branch handles like
			// any other drop.
			filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			if (filter != null)
				mAudioManagerEventCurrentValue = AudioEngineAC._context.
						registerReceiver(mAudioManagerEventInterceptor, filter);		
			filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			AudioEngineAC._context.registerReceiver(mAudioManagerEventInterceptor, filter);
			filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);					
			AudioEngineAC._context.registerReceiver(mAudioManagerEventInterceptor, filter);													
																
			if (mAudioManagerEventCurrentValue == null)
				state = 0;
			else
				state = mAudioManagerEventCurrentValue.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);
			if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED)
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = AudioManager.SCO_AUDIO_STATE_CONNECTED"));
			else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING)
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = AudioManager.SCO_AUDIO_STATE_CONNECTING"));			
			else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = AudioManager.SCO_AUDIO_STATE_DISCONNECTED"));			
			else
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED current state unknown"));			
		}

		// The call state comes from the telephony manager rather than a broadcast, so the native
		// side learns of a call already in progress.
		if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING                                 || mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
        	interruptionState = InterruptionState.INTERRUPTED;	        	
            InterruptionListenerOS(0);
        } else if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {        	
        	interruptionState = InterruptionState.NOT_INTERRUPTED;	        	
            InterruptionListenerOS(1);
        }
		
		AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: END"));
	}
	
	return ret;
}


/**
 * Unregisters what initAudioSessionAndInterruptionOS registered, using the same SDK and supportBT
 * gates. Every receiver is created when the class loads, so the null checks pass whenever this
 * runs. Call it once per init: unregisterReceiver throws IllegalArgumentException for a receiver
 * that is not registered.
 */
public static synchronized int deInitAudioSessionAndInterruptionOS(){
	AudioEngineAC.nDebugPrint(new String("deinitAudioSessionAndInterruptionOS:: start"));	
	
	if (mTelephonyEventInterceptor != null) {		
		AudioEngineAC._context.unregisterReceiver(mTelephonyEventInterceptor);
	}
	
	if (mBluetoothDeviceEventInterceptor != null && version >= 16 && supportBT) {
		AudioEngineAC._context.unregisterReceiver(mBluetoothDeviceEventInterceptor);
	}
	
	if (mBluetoothAdapterEventInterceptor != null && version >= 16 && supportBT) {
		AudioEngineAC._context.unregisterReceiver(mBluetoothAdapterEventInterceptor);
	}
	
	if (mBluetoothHeadsetEventInterceptor != null && version >= 16 && supportBT) {
		AudioEngineAC._context.unregisterReceiver(mBluetoothHeadsetEventInterceptor);
	}
	
	if (mAudioManagerEventInterceptor != null && version >= 16 && supportBT) {
		AudioEngineAC._context.unregisterReceiver(mAudioManagerEventInterceptor);
	}
	
	if (mBluetoothA2dpEventInterceptor != null && version >= 16 && supportBT) {
		AudioEngineAC._context.unregisterReceiver(mBluetoothA2dpEventInterceptor);
	}

	return 0;
}

/**
 * Returns the stored device name, which is "none" before any device was seen and null after a
 * headset disconnection.
 */
static String updateBluetoothNameOS(){
	 return BluetoothName; 
 }


	/**
	 * Tracks phone calls from PHONE_STATE broadcasts. Ringing or off-hook sends 0 to the native
	 * side and records whether audio was running, then sets INTERRUPTED. Idle clears the
	 * interruption and, unless the headset audio link is up, sends 1. If audio was running during
	 * the call and a Bluetooth device is known, the state becomes AVAILABLE_POSTGSM.
	 */
	private static BroadcastReceiver mTelephonyEventInterceptor = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {

			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (state != null) {
				AudioEngineAC.nDebugPrint(new String("\nTelephonyEventInterceptor: state = " + state));				
				if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state)) ||
						(TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))) {
					// Only the first ringing or off-hook broadcast of a call reaches the native
					// side, because later ones find the state already INTERRUPTED.
					if (interruptionState == InterruptionState.NOT_INTERRUPTED && audioStarted == true) {
						AudioEngineAC.nDebugPrint(new String("wasInterruptedDuringCall = " + wasInterruptedDuringCall));					
						wasInterruptedDuringCall = true;
						InterruptionListenerOS(0);
					}
					else if (interruptionState == InterruptionState.NOT_INTERRUPTED && audioStarted == false) {
						AudioEngineAC.nDebugPrint(new String("wasInterruptedDuringCall = " + wasInterruptedDuringCall));
						
						// audio was not started, so nothing has to be restored after the phone call
						wasInterruptedDuringCall = false;
						InterruptionListenerOS(0);
					}
					interruptionState  = InterruptionState.INTERRUPTED;
										
				} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
					interruptionState = InterruptionState.NOT_INTERRUPTED;
					// While the headset audio link is up, the resume is left to the headset
					// receiver, which sends 1 when the link drops if audio was running during the
					// call.
					if (isBTHSConnected == false ) {
						if (wasInterruptedDuringCall == true) {
							// AVAILABLE_POSTGSM makes the next audioStartOS choose the receiver,
							// not Bluetooth, and set the state back to AVAILABLE.
							if (mBluetoothState != BluetoothState.NOT_AVAILABLE) {
								wasInterruptedDuringCall = false;
								AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE --> AVAILABLE_POSTGSM"));
								mBluetoothState = BluetoothState.AVAILABLE_POSTGSM;
								}					
						}						
						InterruptionListenerOS(1);
					}								
				}
			}			
		 	
		}
	};
	
	/**
	 * Implemented natively; it receives 0 when a call interrupts audio and 1 when audio may
	 * resume.
	 */
	public static native void InterruptionListenerOS(int nEvent);
	

	/**
	 * Only logs ACL events and, in debug mode, records connections and disconnections; it changes
	 * no routing or Bluetooth state.
	 */
	private static BroadcastReceiver mBluetoothDeviceEventInterceptor = new BroadcastReceiver() {
		
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action != null) {

				if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)) {
					if (Debug == true)
						intentsList.add("DEVICE_CONNECTED");
					AudioEngineAC.nDebugPrint(new String("\nBluetoothDevice.ACTION_ACL_CONNECTED"));
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
						.equalsIgnoreCase(action)) {
					if (Debug == true)
						intentsList.add("DEVICE_DISCONNECTED");
					AudioEngineAC.nDebugPrint(new String("\nBluetoothDevice.ACTION_ACL_DISCONNECTED"));
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED
						.equalsIgnoreCase(action)) {
					AudioEngineAC.nDebugPrint(new String("\nBluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED"));
				} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
						.equalsIgnoreCase(action)) {
				} else if (BluetoothDevice.ACTION_CLASS_CHANGED
						.equalsIgnoreCase(action)) {
				} else if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action)) {
				} else if (BluetoothDevice.ACTION_NAME_CHANGED
						.equalsIgnoreCase(action)) {
				} else if (BluetoothDevice.ACTION_UUID.equalsIgnoreCase(action)) {
				}
			}
		}
	};
	
	/**
	 * Logs adapter events. For connection-state changes it also stores the intent's device in the
	 * shared device field. Intents without extras are ignored entirely.
	 */
	private static BroadcastReceiver mBluetoothAdapterEventInterceptor = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			int state = 0;
			if (action != null && bundle != null) {
				if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED
						.equalsIgnoreCase(action)) {
					AudioEngineAC.nDebugPrint(new String("\nBluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED"));
					// A missing extra reads as 0, which matches the disconnected branch below.
					state = bundle.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE);
					device = (BluetoothDevice) bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
					if (state == BluetoothAdapter.STATE_CONNECTED) {
						if (Debug == true)
							intentsList.add("ADAPTER_CONNECTED");
						AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.STATE_CONNECTED"));						
					} else if (state == BluetoothAdapter.STATE_DISCONNECTED) {
						if (Debug == true)
							intentsList.add("ADAPTER_DISCONNECTED");
						AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.STATE_DISCONNECTED"));						
					} else if (state == BluetoothAdapter.STATE_CONNECTING) {
						if (Debug == true)
							intentsList.add("ADAPTER_CONNECTING");						
						AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.STATE_CONNECTING"));
					} else if (state == BluetoothAdapter.STATE_DISCONNECTING) {
						if (Debug == true)
							intentsList.add("ADAPTER_DISCONNECTING");
						AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.STATE_DISCONNECTING"));
					}
				// state = 0 BluetoothAdapter.STATE_DISCONNECTED
				// state = 1 BluetoothAdapter.STATE_CONNECTING
				// state = 2 BluetoothAdapter.STATE_CONNECTED
				// state = 3 BluetoothAdapter.STATE_DISCONNECTING
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
						.equalsIgnoreCase(action)) {
					AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.ACTION_DISCOVERY_FINISHED"));					
				} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
						.equalsIgnoreCase(action)) {
					AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.ACTION_DISCOVERY_STARTED"));					
				} else if (BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED
						.equalsIgnoreCase(action)) {
					AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED"));					
				} else if (BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE
						.equalsIgnoreCase(action)) {
					AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE"));
				} else if (BluetoothAdapter.ACTION_REQUEST_ENABLE
						.equalsIgnoreCase(action)) {
					AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.ACTION_REQUEST_ENABLE"));	
				} else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED
						.equalsIgnoreCase(action)) {
					AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.ACTION_SCAN_MODE_CHANGED"));
				} else if (BluetoothAdapter.ACTION_STATE_CHANGED
						.equalsIgnoreCase(action)) {
					AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.ACTION_STATE_CHANGED"));
				} else {
					AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceEventInterceptor:: unknown action!!!"));
				}
			}
		}
	};
	
					
	/**
	 * Drives Bluetooth availability from headset broadcasts. Audio-link changes update
	 * isBTHSConnected, the device name and recovery after a call. Profile connection changes
	 * advance mBluetoothDeviceConnectionState while no device is available. A disconnection
	 * returns any Bluetooth state to NOT_AVAILABLE and resets the pairing tracker.
	 */
	private static BroadcastReceiver mBluetoothHeadsetEventInterceptor = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {			

			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			int state = 0;
			if (action != null && bundle != null) {
				if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED
						.equalsIgnoreCase(action)) {
					AudioEngineAC.nDebugPrint(new String("\nBluetoothHeadset.ACTION_AUDIO_STATE_CHANGED"));
					state = bundle
							.getInt(BluetoothHeadset.EXTRA_STATE);
					device = (BluetoothDevice) bundle
							.getParcelable(BluetoothDevice.EXTRA_DEVICE);					
					if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
						if (Debug == true)
							intentsList.add("HS_AUDIO_CONNECTED");
						AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.STATE_AUDIO_CONNECTED"));
						
						isBTHSConnected = true;
						
						// The native side is told again only when the name changes, so
						// reconnecting the same device does not repeat BluetoothListenerOS(1); a
						// null stored name, as left by a disconnection, counts as a change.
						if (BluetoothName == null || BluetoothName.equalsIgnoreCase(device.getName())==false) {
							BluetoothName = device.getName();
							BluetoothListenerOS(1); 
						}
					}
					if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
						if (Debug == true)
							intentsList.add("HS_AUDIO_DISCONNECTED");

						AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.STATE_AUDIO_DISCONNECTED"));
						
						isBTHSConnected = false;
						// After a call that interrupted running audio, recovery happens here once
						// the audio link drops: the state becomes AVAILABLE_POSTGSM and the native
						// side gets 1.
						if (interruptionState == InterruptionState.NOT_INTERRUPTED) {
							if (wasInterruptedDuringCall == true) {
								wasInterruptedDuringCall = false;
								mBluetoothState = BluetoothState.AVAILABLE_POSTGSM;
								AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE --> AVAILABLE_POSTGSM"));								
								InterruptionListenerOS(1);
							}
						}
					} else if (state == BluetoothHeadset.STATE_AUDIO_CONNECTING) {
						if (Debug == true)
							intentsList.add("HS_AUDIO_CONNECTING");
						AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.STATE_AUDIO_CONNECTING"));
					}	 			
				} else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
						.equalsIgnoreCase(action)) {
					AudioEngineAC.nDebugPrint(new String("\nBluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED"));
					state = bundle
							.getInt(BluetoothHeadset.EXTRA_STATE);
					device = (BluetoothDevice) bundle
							.getParcelable(BluetoothDevice.EXTRA_DEVICE);
					if (state == BluetoothHeadset.STATE_CONNECTED) {
						if (Debug == true)
							intentsList.add("HS_CONNECTED");
						AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.STATE_CONNECTED"));						
						// Tracking runs only while no device is available. From
						// HS_disconnected_A2dp_disconnected, a connected headset becomes available
						// at once as HS_connected_A2dp_disconnected. With A2DP still connecting,
						// it waits in HS_connected_A2dp_connecting until the A2DP receiver sees
						// A2DP connect.
						if (mBluetoothState == BluetoothState.NOT_AVAILABLE) {							
							AudioEngineAC.nDebugPrint(new String("***** Bluetooth handling -  Device State ****** "));
							AudioEngineAC.nDebugPrint(new String("OLD = " + mBluetoothDeviceConnectionState));
							switch (mBluetoothDeviceConnectionState) {
								case HS_disconnected_A2dp_disconnected:	
									mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_disconnected;
									setBluetoothAvailable(device);								
									break;
								case HS_disconnected_A2dp_connecting:
								case HS_connecting_A2dp_connecting:
									mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connecting;
									break;
								case HS_connecting_A2dp_disconnected:	
									mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_disconnected;
									setBluetoothAvailable(device);
									break;
								case HS_disconnected_A2dp_connected:
								case HS_connecting_A2dp_connected:
									mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connected;
									setBluetoothAvailable(device);								
									break;
								case HS_connected_A2dp_connecting:
								case HS_connected_A2dp_disconnected:
								case HS_connected_A2dp_connected:
									AudioEngineAC.nDebugPrint(new String("State Transition Error !"));
									break;
								default:
									break;
							}				
							AudioEngineAC.nDebugPrint(new String("NEW = " + mBluetoothDeviceConnectionState + "\n"));
						}
					} else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
						if (Debug == true)
							intentsList.add("HS_DISCONNECTED");
						AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.STATE_DISCONNECTED"));
						
						// Every Bluetooth state leads to NOT_AVAILABLE with 0 sent to the native
						// side; from NOT_AVAILABLE nothing is sent. The tracker and the name are
						// reset in every case, so the next connection is tracked from the start.
						switch (mBluetoothState) {
							case AVAILABLE:
							case AVAILABLE_PLAYING:
							case AVAILABLE_POSTGSM:
								BluetoothName = null;
								mBluetoothState = BluetoothState.NOT_AVAILABLE;
								AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE --> NOT_AVAILABLE"));
								BluetoothListenerOS(0);
								break;
							case CONNECTING:
								BluetoothName = null;
								mBluetoothState = BluetoothState.NOT_AVAILABLE;
								AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: CONNECTING --> NOT_AVAILABLE"));
								BluetoothListenerOS(0);
								break;
							case CONNECTED:
								BluetoothName = null;
								mBluetoothState = BluetoothState.NOT_AVAILABLE;
								AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: CONNECTED --> NOT_AVAILABLE"));
								BluetoothListenerOS(0);
								break;
							case NOT_AVAILABLE:
								break;
							default:
								break;
						}
						mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_disconnected;
						BluetoothName = null;						
					} else if (state == BluetoothHeadset.STATE_CONNECTING) {
						if (Debug == true)
							intentsList.add("HS_CONNECTING");
						AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.STATE_CONNECTING"));
						// Moves the headset half of the pair to connecting and keeps the A2DP
						// half. States already showing the headset connecting are only logged;
						// states showing it connected are logged and dropped back to connecting.
						if (mBluetoothState == BluetoothState.NOT_AVAILABLE) {
							AudioEngineAC.nDebugPrint(new String("******* Bluetooth Handling - Device State ******** "));
							AudioEngineAC.nDebugPrint(new String("OLD = " + mBluetoothDeviceConnectionState));
							switch (mBluetoothDeviceConnectionState) {
							case HS_disconnected_A2dp_disconnected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_disconnected;
								break;
							case HS_disconnected_A2dp_connecting:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connecting;								
								break;
							case HS_disconnected_A2dp_connected:	
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connected;		
								break;
							case HS_connecting_A2dp_connected:
							case HS_connecting_A2dp_disconnected:
							case HS_connecting_A2dp_connecting:
								AudioEngineAC.nDebugPrint(new String("State Transition Error !"));
								break;
							case HS_connected_A2dp_disconnected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_disconnected;
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_connected_A2dp_connecting:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connecting;
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_connected_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connected;
								AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
								break;
						}				
						AudioEngineAC.nDebugPrint(new String("NEW = " + mBluetoothDeviceConnectionState + "\n"));
						}
					} else if (state == BluetoothHeadset.STATE_DISCONNECTING) {
						if (Debug == true)
							intentsList.add("HS_DISCONNECTING");
						AudioEngineAC.nDebugPrint(new String("BluetoothHeadsetSTATE_DISCONNECTING"));
					}
				} else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT
						.equalsIgnoreCase(action)) {
					AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT"));					
				} else {
					AudioEngineAC.nDebugPrint(new String("mBluetoothHeadsetEventInterceptor:: unknown action!!!"));
				}
			}
		}
	};


	/**
	 * Follows SCO state broadcasts, which complete the route changes that setAudioRouteOS starts.
	 * Connected moves AVAILABLE or CONNECTING to CONNECTED and, if audio is started, reports the
	 * Bluetooth route. Disconnected moves CONNECTED or CONNECTING back to AVAILABLE. It then
	 * applies the stored speaker or receiver route when no SCO link was expected, or stops SCO
	 * when the drop was unexpected during a session.
	 */
	private static BroadcastReceiver mAudioManagerEventInterceptor = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();

			if (action != null && bundle != null) {
				// The SCO state is read before the action is checked; for the noisy and
				// headset-plug actions the value is not used.
				int state = bundle.getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);				
				if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED
						.equalsIgnoreCase(action)) {
					AudioEngineAC.nDebugPrint(new String("\nAudioManager.ACTION_SCO_AUDIO_STATE_UPDATED"));					
					if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
						AudioEngineAC.nDebugPrint(new String("AudioManager.SCO_AUDIO_STATE_CONNECTED"));
						SetFakeMicMode(2);
						if (Debug == true) {
							printDump();
							if (intentsList != null)
								intentsList.add("AM_AUDIO_CONNECTED");
						}						
						
						// The Bluetooth route is reported only while a session runs, so a link
						// that comes up with audio stopped leaves mAudioRoute unchanged.
						if (mBluetoothState == BluetoothState.AVAILABLE || mBluetoothState == BluetoothState.CONNECTING) {
							AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: --> CONNECTED"));
							mBluetoothState = BluetoothState.CONNECTED;
							if (audioStarted == true) {
								mAudioRoute = audioRouteState.AUDIO_ROUTE_BT;
								AudioRouteChangeOS(2);
							}
						}
					}
					else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
						AudioEngineAC.nDebugPrint(new String("AudioManager.SCO_AUDIO_STATE_DISCONNECTED"));
						if (Debug == true) {
							if (intentsList != null)
								intentsList.add("AM_AUDIO_DISCONNECTED");
						}
						
						if (mBluetoothState == BluetoothState.CONNECTED || mBluetoothState == BluetoothState.CONNECTING) {
							AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: CONN --> AVAILABLE"));
							mBluetoothState = BluetoothState.AVAILABLE;
						}
						
						// isBluetoothStarted false means this class expects no SCO link up, as
						// after setAudioRouteOS stopped it. The stored route is applied now: 1
						// gives the speaker, 0 the receiver, and 2 changes nothing.
						if (isBluetoothStarted == false) {		
							AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - Expected BT disconnection, AR change"));
							if (requiredAudioRoute == 1) {
								AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - set Speaker on"));
								mAudioManager.setSpeakerphoneOn(true);
								SetFakeMicMode(2);
								mAudioRoute = audioRouteState.AUDIO_ROUTE_SPEAKER;
								AudioRouteChangeOS(1);
							} else if (requiredAudioRoute == 0) {
								AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - set Speaker off"));
								mAudioManager.setSpeakerphoneOn(false);
								SetFakeMicMode(2);
								mAudioRoute = audioRouteState.AUDIO_ROUTE_RECEIVER;						
								AudioRouteChangeOS(0);
							}
						} else {
							// An unrequested drop during a session clears the flag and releases
							// this class's SCO request; the state has already returned to
							// AVAILABLE above, so a later request for 2 can start SCO again.
							if (audioStarted == true) {
								AudioEngineAC.nDebugPrint(new String("\nBluetooth Handling - Unexpected BT disconnection, device is off or connection failure"));
								AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - Stop Bluetooth SCO"));								
								isBluetoothStarted = false;						
								mAudioManager.stopBluetoothSco();								
							} 
						}
					}
					else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
						if (Debug == true)
							intentsList.add("AM_AUDIO_CONNECTING");
						AudioEngineAC.nDebugPrint(new String("AudioManager.SCO_AUDIO_STATE_CONNECTING"));
					}
					else if (state == AudioManager.SCO_AUDIO_STATE_ERROR) {
						AudioEngineAC.nDebugPrint(new String("@@@@@@@@ AudioManager.SCO_AUDIO_STATE_ERROR"));
					}
						
				} else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY
						.equalsIgnoreCase(action)) {
					AudioEngineAC.nDebugPrint(new String("AudioManager.ACTION_AUDIO_BECOMING_NOISY"));					
				} else if (Intent.ACTION_HEADSET_PLUG.equalsIgnoreCase(action)) {										
					AudioEngineAC.nDebugPrint(new String("Intent.ACTION_HEADSET_PLUG"));											
				} else {
					AudioEngineAC.nDebugPrint(new String("mAudioManagerEventInterceptor:: unknown action!!!"));
				}
			}
		}
	};
	
	/**
	 * Tracks A2DP playback and connection. When playback stops while SCO was held back, the state
	 * returns to AVAILABLE and, if Bluetooth is required, SCO starts. Connection changes advance
	 * the A2DP half of mBluetoothDeviceConnectionState while no device is available.
	 */
	private static BroadcastReceiver mBluetoothA2dpEventInterceptor = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			int state = 0;		

			if (action != null && bundle != null) {
				if (BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED
						.equalsIgnoreCase(action)) {
					AudioEngineAC.nDebugPrint(new String("\nBluetoothA2dp.ACTION_PLAYING_STATE_CHANGED"));
					state = bundle
							.getInt(BluetoothA2dp.EXTRA_STATE);
					if (state == BluetoothA2dp.STATE_PLAYING) {
						isA2dpPlaying = true;
						AudioEngineAC.nDebugPrint(new String("BluetoothA2dp.STATE_PLAYING"));
					}
					if (state == BluetoothA2dp.STATE_NOT_PLAYING) {
						isA2dpPlaying = false;
						AudioEngineAC.nDebugPrint(new String("BluetoothA2dp.STATE_NOT_PLAYING"));
						if ((mBluetoothState == BluetoothState.AVAILABLE_PLAYING)) {
							mBluetoothState = BluetoothState.AVAILABLE;
							AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE_PLAYING  --> AVAILABLE"));
							if (requiredAudioRoute == 2) {
								AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - Calling setAudioRouteOS(2)"));
								// The 0 marks the call as not coming from start or stop; on the
								// Bluetooth path that flag has no effect.
								setAudioRouteOS(2, 0);
							}
						}							
					}
				} else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED
						.equalsIgnoreCase(action)) {
					AudioEngineAC.nDebugPrint(new String("\nBluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED"));
					state = bundle.getInt(BluetoothA2dp.EXTRA_STATE);
					device = (BluetoothDevice) bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
					
					if (state == BluetoothA2dp.STATE_CONNECTED) {
						if (Debug == true)
							intentsList.add("A2DP_CONNECTED");
						AudioEngineAC.nDebugPrint(new String("BluetoothA2dp.STATE_CONNECTED"));
						if (mBluetoothState == BluetoothState.NOT_AVAILABLE) {
							AudioEngineAC.nDebugPrint(new String("******* Device Connection State ******** "));
							AudioEngineAC.nDebugPrint(new String("OLD = " + mBluetoothDeviceConnectionState));	
							// For example, HS_connected_A2dp_connecting plus an A2DP connection
							// gives HS_connected_A2dp_connected and makes the device available,
							// while HS_disconnected_A2dp_connecting only records A2DP as connected
							// and waits for the headset.
							switch (mBluetoothDeviceConnectionState) {
								case HS_disconnected_A2dp_disconnected:
								case HS_disconnected_A2dp_connecting:
									mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_connected;								
									break;
								case HS_connecting_A2dp_disconnected:
								case HS_connecting_A2dp_connecting:
									mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connected;
									break;
								case HS_connected_A2dp_connecting:
								case HS_connected_A2dp_disconnected: 
									mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connected;
									setBluetoothAvailable(device);
									break;
								case HS_disconnected_A2dp_connected:
								case HS_connecting_A2dp_connected:									
								case HS_connected_A2dp_connected:
									AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
									break;
								default:
									break;
							}				
							AudioEngineAC.nDebugPrint(new String("NEW = " + mBluetoothDeviceConnectionState + "\n"));
						}
					} else if (state == BluetoothA2dp.STATE_DISCONNECTED) {
						if (Debug == true)
							intentsList.add("A2DP_DISCONNECTED");
						AudioEngineAC.nDebugPrint(new String("BluetoothA2dp.STATE_DISCONNECTED"));
						if (mBluetoothState == BluetoothState.NOT_AVAILABLE) {
							AudioEngineAC.nDebugPrint(new String("******* Bluetooth Handling - Device State ******** "));
							AudioEngineAC.nDebugPrint(new String("OLD = " + mBluetoothDeviceConnectionState));
							// A2DP dropping while the headset is connected still makes the device
							// available; this matches isBluetoothAvailable, which checks only the
							// headset profile.
							switch (mBluetoothDeviceConnectionState) {							
								case HS_disconnected_A2dp_connected:
								case HS_disconnected_A2dp_connecting:
									mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_disconnected;
									break;
								case HS_connecting_A2dp_connected:
								case HS_connecting_A2dp_connecting:
									mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_disconnected;									
									break;
								case HS_disconnected_A2dp_disconnected:
								case HS_connecting_A2dp_disconnected:
								case HS_connected_A2dp_disconnected:
									AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
									break;	
								case HS_connected_A2dp_connecting:
								case HS_connected_A2dp_connected:
									mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_disconnected;
									setBluetoothAvailable(device);
									break;
								default:
									break;
							}				
							AudioEngineAC.nDebugPrint(new String("NEW = " + mBluetoothDeviceConnectionState + "\n"));
						}
					} else if (state == BluetoothA2dp.STATE_CONNECTING) {
						if (Debug == true)
							intentsList.add("A2DP_CONNECTING");
						AudioEngineAC.nDebugPrint(new String("BluetoothA2dp.STATE_CONNECTING"));
						if (mBluetoothState == BluetoothState.NOT_AVAILABLE) {
							AudioEngineAC.nDebugPrint(new String("******* Bluetooth Handling - Device State ******** "));
							AudioEngineAC.nDebugPrint(new String("OLD = " + mBluetoothDeviceConnectionState));
							// Moves the A2DP half to connecting and keeps the headset half. From a
							// connected A2DP state the move still happens but is logged as
							// unexpected, and states already showing A2DP connecting are left
							// unchanged.
							switch (mBluetoothDeviceConnectionState) {								 	
								case HS_disconnected_A2dp_connected:	
									mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_connecting;
									AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
									break;
								case HS_connecting_A2dp_connected:	
									mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connecting;
									AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
									break;
								case HS_disconnected_A2dp_disconnected:
									mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_connecting;									
									break;
								case HS_connecting_A2dp_disconnected:
									mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connecting;
									break;			
								case HS_connecting_A2dp_connecting:
								case HS_disconnected_A2dp_connecting:	
								case HS_connected_A2dp_connecting:
									AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
									break;								 									
								case HS_connected_A2dp_disconnected:
									mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connecting;
									break;								
								case HS_connected_A2dp_connected:
									mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connecting;
									AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
									break;
								default:
									break;
							}				
							AudioEngineAC.nDebugPrint(new String("NEW = " + mBluetoothDeviceConnectionState + "\n"));
						}
					} else if (state == BluetoothA2dp.STATE_DISCONNECTING) {
						if (Debug == true)
							intentsList.add("A2DP_DISCONNECTING");
						AudioEngineAC.nDebugPrint(new String("BluetoothA2dp.STATE_DISCONNECTING"));

					}
				}
			}
		}
	};

	/**
	 * Native callbacks. BluetoothListenerOS gets 1 when a device becomes available and 0 when it
	 * goes away. AudioRouteChangeOS gets the route number 0, 1 or 2, and uiModeDetectOS gets 1 for
	 * foreground and 0 for background. SetFakeMicMode receives 0, 1 or 2 around route changes, and
	 * its result is not used here.
	 */
	public static native void BluetoothListenerOS(int nEvent);
	public static native void AudioRouteChangeOS(int route);
	public static native int SetFakeMicMode(int swMode);	
	public static native void uiModeDetectOS(int uiMode);	
}
