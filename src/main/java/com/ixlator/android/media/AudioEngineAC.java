/*
 * Bridges Java callers to a native voice engine. A static initializer loads the native library,
 * and nearly every public static method hands its arguments to a matching native method and
 * returns that method's integer status, which ErrorCodeToString turns into text. Enum arguments
 * are reduced to their getValue() numbers before crossing, and getters pass holder objects
 * (Integer, Boolean or parameter classes) along with the call. A few helpers run in Java: they
 * probe device audio support through AudioRecord, AudioTrack, AudioManager and PackageManager, and
 * read or write a private stats file through the Context stored by VEsetContext. Every native
 * method is static synchronized, so those calls and the synchronized Java helpers share the one
 * AudioEngineAC class lock.
 */
package com.ixlator.android.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import com.ixlator.android.media.auxiliary.AGCParamsAC;
import com.ixlator.android.media.auxiliary.AJBParamsAC;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.AudioInterruptionWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRouteChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRoutesWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioStateChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.BrokenConnectionParamsAC;
import com.ixlator.android.media.auxiliary.BrokenConnectionWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.ixlator.android.media.auxiliary.DebugRecordingParamsAC;
import com.ixlator.android.media.auxiliary.EndOfFileWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.EngineConfigurationParamsAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.ExternalTransportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.ICEWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.LogLevelParamsAC;
import com.ixlator.android.media.auxiliary.MLRParamsAC;
import com.ixlator.android.media.auxiliary.NSParamsAC;
import com.ixlator.android.media.auxiliary.NetworkStatisticsAC;
import com.ixlator.android.media.auxiliary.OPUSParamsAC;
import com.ixlator.android.media.auxiliary.QoEReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.QoSReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.RTAParamsAC;
import com.ixlator.android.media.auxiliary.RecordingParamsAC;
import com.ixlator.android.media.auxiliary.RtcpXrAlertWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.RtcpXrAlertsParamsAC;
import com.ixlator.android.media.auxiliary.RtcpXrReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.SILKParamsAC;
import com.ixlator.android.media.auxiliary.SRTPParamsAC;
import com.ixlator.android.media.auxiliary.SocketParamsAC;
import com.ixlator.android.media.auxiliary.TransportAddressAC;
import com.ixlator.android.media.auxiliary.UIModeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.VoiceEnhancementParamsAC;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioEngineAC {

/**
 * Banner sent to the native log at level 4 by init and initExtended just before the native init
 * call; nothing else in this class reads it.
 */
static String version = "**** ACMVE - JAR\t\t3.22.2.4 ****"	;
/**
 * Log tag used only by the library-loading block below; every other message in this class goes
 * through the native print methods.
 */
private static final String TAG = "AC_INFO";
/**
 * Application context for the file helpers and the device probes. VEsetContext sets it and
 * terminate resets it to null. Because it is public and static, any caller can also replace it
 * directly. VEgetStoredStats, VEsetStoredStats, fastPathSupport and the automatic path of
 * configureDeviceAudioFavoriteParams all dereference it, so they throw NullPointerException while
 * it is null.
 */
public static Context _context = null;
static {
	// Runs once, when the class is first loaded and before any of its methods. Catching Error,
	// which covers UnsatisfiedLinkError, keeps class loading from failing. A missing library then
	// shows only in the log, and the first native call afterwards throws UnsatisfiedLinkError.
	Log.d(TAG, "\n\n\nLoading Native Audio Library...");
	try
	{
		System.loadLibrary("AudioEngineAC");
	}	
	catch (Error e)
	{
		Log.e (TAG, "Cannot Load Native Library !!!", e);
	}
}

/**
 * Name of the file in the app's private storage that VEgetStoredStats reads and VEsetStoredStats
 * overwrites. Since it is a mutable public static, changing it redirects both helpers at once.
 */
public static String AcmveStoredDataFileName = "AcmveStoredDataFile.dat";
/**
 * Device and OS descriptors, captured once at class load. The model, the release string and the
 * SDK level are echoed to the native log by the VEget helpers below.
 */
private static final String model = android.os.Build.MODEL;
private static final String OSVersionRelease = android.os.Build.VERSION.RELEASE;
private static final int OSVersionSDK_INT = android.os.Build.VERSION.SDK_INT;
private static final String manufacturer = android.os.Build.MANUFACTURER;
private static final String board = android.os.Build.BOARD;
private static final String cpu_abi = android.os.Build.CPU_ABI;
private static final String device = android.os.Build.DEVICE;
private static final String product = android.os.Build.PRODUCT;

private static boolean debugPrintOn = false;

/**
 * Guards init and initExtended against a second native init. Only a successful native init sets
 * it and only a successful terminate() clears it.
 */
private static boolean voiceEngineInitialized = false;

/***************************************************************************/
/*                      Utilities                                          */
/***************************************************************************/


public static String ErrorCodeToString(int retCode)
{
    String errorMessage;
    // Maps the engine's integer status codes to readable text. 0 is success; 1 to 16 are engine,
    // channel, audio and manager errors; -1 to -3 are JNI, audio and concurrency failures. Any
    // value not listed falls to the default: for example 17, or 100, gives Unknown Error.
    switch (retCode)
    {
        case 0:
            errorMessage = "No Error";
            break;
        case 1:
        	errorMessage = "Voice Engine Allocation Error";
            break;
        case 2:
        	errorMessage = "Voice Engine Not Initialized";
            break;
        case 3:
        	errorMessage = "Initialization Error";
            break;
        case 4:
        	errorMessage = "Channel Creation Error";
            break;
        case 5:
        	errorMessage = "Destroy Channel Error";
            break;
        case 6:
        	errorMessage = "No Channel Available";
            break;
        case 7:
        	errorMessage = "Channel Start Error";
            break;
        case 8:
        	errorMessage = "Channel Stop Error";
            break;
        case 9:
        	errorMessage = "Voice Engine Dtmf Error";
            break;
        case 10:
        	errorMessage = "Voice Engine Socket Error";
            break;
        case 11:
        	errorMessage = "Start Audio Error";
            break;
        case 12:
        	errorMessage = "Invalid Parameters";
            break;
        case 13:
        	errorMessage = "No Channel Created";
            break;
        case 14:        
            errorMessage = "Playback Manager Error";
            break;
        case 15:
            errorMessage = "Channel Is Started";
            break;
        case 16:
            errorMessage = "Record Mananager Error";
            break;            
        // Bluetooth codes sit apart from the engine codes, starting at 101. 102 is the value
        // deviceSupportBTvalidation returns on an old OS.
        case 101:	// Bluetooth errors
        	errorMessage = "BT error: not supported device";
            break;    
        case 102:
        	errorMessage = "BT error: not supported OS version";
            break;                        
        case -1:
        	errorMessage = "JNI Error";
            break;                                       
        case -2:
        	errorMessage = "Audio Error";
            break;                        
        case -3:
        	errorMessage = "Another API Is In Process";
            break;                        
        default:
        	errorMessage = "Unknown Error";
    }

    return errorMessage;
}


/**
 * Logs the model through the native info print and returns the value cached at class load. Like
 * every synchronized method here, it waits on the class lock while any native engine call is
 * running.
 */
static synchronized String VEgetModel() {
      nInfoPrint(new String("Android Device: " + model + "\n"));
      return model;
    }    

/**
 * Same pattern as VEgetModel, for the OS release string.
 */
static synchronized String VEgetOSVersion() {
    nInfoPrint(new String("Android Version: " + OSVersionRelease + "\n"));
    return OSVersionRelease;
 }   

/**
 * Same pattern again, for the numeric API level.
 */
static synchronized int VEgetOSVersionSDK() {
    nInfoPrint(new String("Android API: " + OSVersionSDK_INT + "\n"));
    return OSVersionSDK_INT;
 }   
static synchronized int deviceSupportBTvalidation() {
	// Parses the legacy string form of the SDK level. Below API level 14 it returns 102, which
	// ErrorCodeToString reports as the not-supported-OS Bluetooth error. Otherwise it returns 0.
	if (Integer.parseInt(android.os.Build.VERSION.SDK)  < 14) return 102; // not supported OS version
	else return 0;
}

/**
 * Fills the first size bytes of array from the stats file and returns 1, or returns 0 and leaves
 * array untouched. The caller must pass an array at least size long. Example: size 64 with a
 * 40-byte file gives numBytesRead 40, so ret becomes 0 and nothing is copied. A missing file
 * raises FileNotFoundException, which is an IOException, with the same 0 result. A file longer
 * than size succeeds with only its first size bytes.
 */
static synchronized int VEgetStoredStats(int size, byte[] array) {
    int ret = 1;
    // Reads into a scratch buffer, so a short or failed read never leaves a partial copy in the
    // caller's array.
    byte[] readArray = new byte[size];
    try {
          // Only IOException is caught. A null _context, whether before VEsetContext or after
          // terminate, therefore throws NullPointerException out of this method.
          FileInputStream in = _context.openFileInput(AcmveStoredDataFileName); // may throw below
          int numBytesRead = in.read(readArray);
          if (numBytesRead != size) {ret = 0;}
          in.close();
    } catch (IOException e) {ret = 0;}

    if (ret == 0 || readArray == null) // failed to read from file
    {return 0;}

    // Copies exactly size bytes. An array shorter than size throws ArrayIndexOutOfBoundsException
    // here, after the file has already been read.
    for (int i =0; i <size; i++) {
    	array[i] = readArray[i];
    }

    return 1;
}

/**
 * Replaces the stats file with the whole array and returns 1, or logs and returns 0 on
 * IOException. Mode 0 is Context.MODE_PRIVATE, which truncates any earlier file rather than
 * appending to it. The size argument is not read, so the file length is array.length.
 */
static synchronized int VEsetStoredStats(int size, byte[] array) {
	try {
		FileOutputStream out = _context.openFileOutput(AcmveStoredDataFileName, 0); // may throw below
		out.write(array);
		out.close();
	} catch (IOException e) {
		nInfoPrint(new String("Failed to save ACMVE data")); 
		return 0;
	}
	return 1;
}

/**
 * Stores the context that the file helpers and device probes use. A null value is still stored and
 * only logged, so later helpers that dereference _context will throw.
 */
@SuppressLint("NewApi")
static synchronized void VEsetContext(Context nativeContext) {
	_context = nativeContext;
	if (_context == null) {
		nInfoPrint(new String("VEsetContext:: Context nativeContext is null"));
		}
}


/**
 * Picks hardware sample rates and buffer sizes for capture and playback and hands them to native
 * through setDeviceFavoritesParams. It returns 0 when disabled, 0 after handing values over, and
 * -1 when no usable capture or playback size is found. There are three sources: a forced single
 * rate, the low-latency AudioManager properties, or a probe over standard rates. Buffer sizes from
 * getMinBufferSize are bytes halved into 16-bit mono samples.
 */
public static synchronized int configureDeviceAudioFavoriteParams (int forceAuConfiguration, int forceFixedSampleRate ) {
	// forceAuConfiguration = 0 -> disable
	// forceAuConfiguration = 1 -> enable
	// forceFixedSampleRate = 0 -> don't override the returned audio unit data
	// forceFixedSampleRate = some value > 0 -> determine a SINGLE fixed H/W SR (i.e. used for both RX&TX)
	
	
	
	//Values passed to the native layer
	int favoritesidetectedOutputSampleRate = -1;
	// The result fields start at -1. A field still at -1 at the end means that direction had no
	// supported configuration.
	int favoritesidetectedInputSampleRate = -1;
	int favoritesidetectedOutputBufferSize = -1;
	int favoritesidetectedInputBufferSize = -1;

    // Per-attempt sizes from getMinBufferSize. Only positive values are copied into the favorites,
    // so a failed probe never overwrites an earlier success.
    int tmpsidetectedOutputSampleRate = -1;
    int tmpsidetectedInputSampleRate = -1;
    int tmpsidetectedOutputBufferSize = -1;
    int tmpsidetectedInputBufferSize = -1;
    
    // Disabled: no probe runs and native is not called.
    if (forceAuConfiguration == 0) {
    	return 0;
    	} 
    else { 
        if (forceFixedSampleRate != 0) { // Check that requested sample is supported 
		  	  // AudioRecord.getMinBufferSize reports a rejected rate as ERROR_BAD_VALUE (-2),
		  	  // which halves to -1 here; that is the value checked below. A normal result such as
		  	  // 1280 bytes becomes 640 samples.
		  	  tmpsidetectedInputBufferSize = AudioRecord.getMinBufferSize(forceFixedSampleRate, 
		  		      AudioFormat.CHANNEL_IN_MONO, 
		  		      AudioFormat.ENCODING_PCM_16BIT) /2; // 16bit per capture therefore / 2
		  	  	if( tmpsidetectedInputBufferSize > 0 ) {
		  	 		 // Set the values deduced from this sample rate
		  	      favoritesidetectedInputBufferSize = tmpsidetectedInputBufferSize;
		  	      favoritesidetectedInputSampleRate = forceFixedSampleRate;
		  	  	}

        
         	  	// The playback side is probed at the same forced rate. It is evaluated even when
         	  	// the recorder already rejected that rate, because the checks come afterwards.
         	  	tmpsidetectedOutputBufferSize = AudioTrack.getMinBufferSize(forceFixedSampleRate, 
         				AudioFormat.CHANNEL_OUT_MONO, 
       						AudioFormat.ENCODING_PCM_16BIT) /2 ; // 16bit per capture therefore / 2
         	  	if( tmpsidetectedOutputBufferSize > 0 ) {
         	  		favoritesidetectedOutputBufferSize = tmpsidetectedOutputBufferSize;
         	  		favoritesidetectedOutputSampleRate = forceFixedSampleRate;
         	  	}
         	  	
         	  	// Checks the raw probe results, not the favorites. The recorder is checked first,
         	  	// so when both sides fail, only the recorder message is logged before -1 is
         	  	// returned.
         	  	if( tmpsidetectedInputBufferSize ==-1 ) {
         	  		nDebugPrint("configureDeviceAudioFavoriteParams:: ERROR - Unsupported forceFixedSampleRate at recorder");
         	  		return -1;}
         	  	
         	  	else if( tmpsidetectedOutputBufferSize ==-1 ) {
         	  		nDebugPrint("configureDeviceAudioFavoriteParams:: ERROR - Unsupported forceFixedSampleRate at player");
              		return -1;}
         	  	
         	  	else {
         	  		// Both directions carry forceFixedSampleRate here, keeping one rate for RX and
         	  		// TX as the forced mode promises.
         	  		setDeviceFavoritesParams(favoritesidetectedOutputSampleRate, favoritesidetectedInputSampleRate, favoritesidetectedOutputBufferSize, favoritesidetectedInputBufferSize);
         	  		return 0;}
        } 
      
        else {
        	// Automatic path. It needs a non-null _context, because it reads the PackageManager
        	// and AudioManager from it.
        	PackageManager nativePkgManager = _context.getPackageManager();
       	    AudioManager audiomanager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
       	    
       	    // The low-latency properties are read only when the device advertises
       	    // FEATURE_AUDIO_LOW_LATENCY and runs API 17 or later. API 17 is the level that added
       	    // PROPERTY_OUTPUT_SAMPLE_RATE and PROPERTY_OUTPUT_FRAMES_PER_BUFFER.
       	    if (nativePkgManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY) && 
   	    		android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) { // (Android v4.2 (JB-MR1))
   	    		    	
   	    		// getProperty returns a string or null. A null leaves the output field at -1,
   	    		// which later makes the method return -1 with the player message.
   	    		String ouputSampleRateConfigFromHW = audiomanager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
   	    		if (ouputSampleRateConfigFromHW != null) 
   	    			{favoritesidetectedOutputSampleRate = Integer.parseInt(ouputSampleRateConfigFromHW);}
       	    		
   	    		// The frames-per-buffer property is already counted in frames, so unlike the
   	    		// getMinBufferSize results it is not halved.
   	    		String ouputBufferSizeConfigFromHW = audiomanager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
       	    	if (ouputBufferSizeConfigFromHW != null)
       	    		{favoritesidetectedOutputBufferSize = Integer.parseInt(ouputBufferSizeConfigFromHW);}
       	    		
        		//api returns the minimum buffer size required for the successful creation of an AudioRecord
        		//object, in byte units. Note that this size doesn't guarantee a smooth recording under load,
        		//and higher values should be chosen according to the expected frequency at which the AudioRecord
       	    	//instance will be polled for new data
       	    	favoritesidetectedInputSampleRate = 44100; // Assuming native is always 44100
       	    	// Capture size still comes from AudioRecord at the fixed 44100 rate and is halved
       	    	// to samples. A rejected rate yields -1 (from -2), which triggers the recorder
       	    	// error below.
       	    	favoritesidetectedInputBufferSize = AudioRecord.getMinBufferSize(favoritesidetectedInputSampleRate, 
       	    		     AudioFormat.CHANNEL_IN_MONO, 
       	    		     AudioFormat.ENCODING_PCM_16BIT) /2; // 16bit per capture therefore / 2
        		} 
        	else { 
        			//No low-latency path: probe the standard sample rates, the last supported one wins
        			int[] sampleRates= { 8000,16000, 32000, 44100, 48000};
          	  		// Rates are tried in ascending order, and each direction keeps its own result
          	  		// independently. Each side therefore ends on the highest listed rate it
          	  		// accepts, and the two sides can differ. Example: if 48000 records but fails
          	  		// for playback, input ends at 48000 and output at 44100.
          	  		for (int thisRate : sampleRates) {
          	  			tmpsidetectedInputBufferSize = AudioRecord.getMinBufferSize(thisRate, 
          	  			    AudioFormat.CHANNEL_IN_MONO, 
          	  			    AudioFormat.ENCODING_PCM_16BIT) /2; // 16bit per capture therefore / 2
          	  		  	if( tmpsidetectedInputBufferSize > 0 ) {
          	  		 		 // Set the values deduced from this sample rate
          	  	            favoritesidetectedInputBufferSize = tmpsidetectedInputBufferSize;
          	  	            favoritesidetectedInputSampleRate = thisRate;
          	  		  	}
          	  		 
          	  		  	tmpsidetectedOutputBufferSize = AudioTrack.getMinBufferSize(thisRate, 
          	  		  	  		  	AudioFormat.CHANNEL_OUT_MONO, 
          	  		  	  		  	AudioFormat.ENCODING_PCM_16BIT) /2 ; // 16bit per capture therefore / 2
          	  		  	if( tmpsidetectedOutputBufferSize > 0 ) {
          	  		  		favoritesidetectedOutputBufferSize = tmpsidetectedOutputBufferSize;
          	  		  		favoritesidetectedOutputSampleRate = thisRate;
          	  		  	}
          	  		 
          	  		}}
        }

   	  	// Final check for the automatic path, since the forced path has already returned. A
   	  	// direction still at -1 means no source produced a size for it, so native is not called
   	  	// and -1 is returned.
   	  	if( favoritesidetectedInputBufferSize == -1 ) {
   	  		nDebugPrint("configureDeviceAudioFavoriteParams:: ERROR - Unsupported sample rate at recorder");
   	  		return ((-1));}
   	  	
   	  	else if( favoritesidetectedOutputBufferSize == -1 ) {
   	  		  nDebugPrint("configureDeviceAudioFavoriteParams:: ERROR - Unsupported sample rate at player");
   	  		  return ((-1));}
   	  	
   	  	else {
        setDeviceFavoritesParams(favoritesidetectedOutputSampleRate, favoritesidetectedInputSampleRate, favoritesidetectedOutputBufferSize, favoritesidetectedInputBufferSize); 
	  	  }
    }
	// Reached only after the automatic path has handed values to native; every other outcome
	// returns earlier.
	return 0;
}

/**
 * Returns 1 when the platform reports a hardware acoustic echo canceller, else 0. The SDK check
 * comes first, so && short-circuits and AcousticEchoCanceler, added in API 16, is never touched on
 * older releases.
 */
public static synchronized int VEgetHwEcAvailible ()
{
	int ans = 0;
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && AcousticEchoCanceler.isAvailable()) {
        ans = 1;
	}
	return ans;
}

/**
 * Same shape as VEgetHwEcAvailible, for the platform noise suppressor.
 */
public static synchronized int VEgetHwNsAvailible ()
{
	int ans = 0;
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && NoiseSuppressor.isAvailable() ) {
        ans = 1;
	}
	return ans;
}

/**
 * Same shape again, for the platform automatic gain control.
 */
public static synchronized int VEgetHwAgcAvailible ()
{
	int ans = 0;
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && AutomaticGainControl.isAvailable() ) {
        ans = 1;
	}
	return ans;
}

/**
 * Returns a bit mask: bit 0 for FEATURE_AUDIO_LOW_LATENCY and bit 1 for FEATURE_AUDIO_PRO, which
 * is queried only above API 22. Example: a device with both features gives 1 | 2 = 3; one with
 * only low latency gives 1; neither gives 0. Needs a non-null _context.
 */
public static synchronized int fastPathSupport () {
	int ans = 0;
	PackageManager nativePkgManager = _context.getPackageManager();
    AudioManager audiomanager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
	boolean lowlatencysupport = false;
	boolean audioprofile = false;
	lowlatencysupport = nativePkgManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
	if (Build.VERSION.SDK_INT > 22 ) { // SDK > 22
    		audioprofile = nativePkgManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO); 
	}
	if (lowlatencysupport  == true) ans = 1;
	if (audioprofile == true)  ans = ans | 0x02; // means audioprofile support
	return ans;
}


/***************************************************************************/
/*                      Initialization Functions                           */
/***************************************************************************/




public static int init(Context auxData) {
	int retCode;
    // A repeated init returns 0 without logging the banner or calling native. Callers cannot tell
    // a fresh init from a repeat by the return code.
    if (voiceEngineInitialized) {
        nInfoPrint(new String("AC Voice Engine Already Initialized"));
        retCode = 0;
    } else {
    	nGeneralPrint(new String(version), 4);
    	retCode = nInit(auxData);
    	// Any nonzero code, such as 3 for Initialization Error, leaves the flag false, so a later
    	// init or initExtended retries the native call.
    	voiceEngineInitialized = (retCode == 0);
    }

	return retCode;
}

/**
 * Same one-time guard as init, but passes engine configuration to the native init. A call after a
 * successful init ignores the new parameters and returns 0.
 */
public static int initExtended(
		EngineConfigurationParamsAC EngineConfigurationParams, Context auxData) {
	int retCode;
	
	if (voiceEngineInitialized) {
		nInfoPrint(new String("AC Voice Engine Already Initialized"));
		return 0;
	} else {
		nGeneralPrint(new String(version),4);
		// The configuration object is passed to native as given, with no checks in Java.
		retCode = nInitExtended(EngineConfigurationParams, auxData);
		voiceEngineInitialized = (retCode == 0);
	}
	return retCode;
}
/***************************************************************************/
/*            Terminate Voice Engine and Destroy Voice Objects             */
/***************************************************************************/
public static synchronized int terminate() {
	// Native terminate runs first, and its code is returned unchanged.
	int retCode = nTerminate();
	// The context is dropped whatever native returned. The stats and probe helpers need
	// VEsetContext again before they can be used.
	_context = null;
	
	// Only success clears the flag. After a failed terminate, init and initExtended still return 0
	// without calling native, even though _context is already null.
	if (retCode == 0) {
		voiceEngineInitialized = false;
	}
	return retCode;
}

/***************************************************************************/
/*            Create and Destroy Audio Channels                            */
/***************************************************************************/
public static synchronized int createAudioChannel(Integer channel) {
	// channel is an Integer object passed straight to native; this wrapper returns only the status
	// code and reads nothing back from the object. It is synchronized both here and in its native
	// method, which works because Java monitors are reentrant.
	int retCode = nCreateAudioChannel(channel);
	return retCode;
}

/**
 * Takes a plain int, unlike createAudioChannel's Integer.
 */
public static synchronized int destroyAudioChannel(int channel) {
	int retCode = nDestroyAudioChannel(channel);
	return retCode;
}


/***************************************************************************/
/*                         Set & Get Local Address                         */
/***************************************************************************/
public static int setLocalAddress(int channel, AddressAC localAddress) {
	// Like the other plain wrappers below, this one forwards its arguments to the matching native
	// method and returns the status unchanged, with no checks in Java. The AddressAC object is
	// handed over as is.
	int retCode = nSetLocalAddress(channel, localAddress);
	return retCode;
}

/**
 * The caller supplies the AddressAC object. The Java side returns only the native status and does
 * not inspect the object afterwards.
 */
public static int getLocalAddress(int channel, AddressAC localAddress) {
	int retCode = nGetLocalAddress(channel, localAddress);

	return retCode;
}


/***************************************************************************/
/*                        Set And Get Remote Address                       */
/***************************************************************************/
public static int setRemoteAddress(int channel, AddressAC remoteAddress) {
	int retCode = nSetRemoteAddress(channel, remoteAddress);
	return retCode;
}

public static int getRemoteAddress(int channel, AddressAC remoteAddress) {
	int retCode = nGetRemoteAddress(channel, remoteAddress);
	return retCode;
}





/**************************************************************************/
/*                        RTCP Control                                    */
/***************************************************************************/
public static int enableRTCP(int channel, int RTCPMeanInterval) {
	// RTCPMeanInterval is not range-checked in Java.
	int retCode = nEnableRTCP(channel, RTCPMeanInterval);
	return retCode;
}

/**
 * Getters that take an Integer, a Boolean or a parameter object pass that object to native as is.
 * The value returned to the caller is always the status code, never the queried value.
 */
public static int getRTCPMode(int channel, Integer RTCPMeanInterval) {
	int retCode = nGetRTCPMode(channel, RTCPMeanInterval);
	return retCode;

}

/**
 * The NetworkStatisticsAC object is supplied by the caller and passed along, like the address
 * objects.
 */
public static int getNetworkStatistics(int channel, NetworkStatisticsAC NetParams) {
	int retCode = nGetNetworkStatistics(channel, NetParams);
	return retCode;
}

/***************************************************************************/
/*                         Start and Stop Audio Channel                     */
/***************************************************************************/
public static int startAudioChannel(int channel) {
	// Unlike channel create and destroy, the start and stop wrappers are not synchronized in Java.
	// Their native methods still are, so they stay serialized with every other engine call.
	int retCode = nStartAudioChannel(channel);
	return retCode;
}

public static int stopAudioChannel(int channel) {
	int retCode = nStopAudioChannel(channel);
	return retCode;
}

/**
 * Same forwarding pattern, for the channel's send and receive path.
 */
public static int startSendAndReceive(int channel) {
	int retCode = nStartSendAndReceive(channel);
	return retCode;

}

public static int stopSendAndReceive(int channel) {
	int retCode = nStopSendAndReceive(channel);
	return retCode;
}

/**
 * The play-and-record and audio-recording calls take no channel argument, unlike the channel start
 * and stop calls above.
 */
public static int startPlayAndRecord() {
	int retCode = nStartPlayAndRecord();
	return retCode;
}

public static int stopPlayAndRecord() {
	int retCode = nStopPlayAndRecord();
	return retCode;
}

public static int startAudioRecording() {
	int retCode = nStartAudioRecording();
	return retCode;
}

public static int stopAudioRecording() {
	int retCode = nStopAudioRecording();
	return retCode;
}



/***************************************************************************/
/*                          Set & Get LogLevel                             */
/***************************************************************************/
public static int SetLogLevel(LogLevelParamsAC logLevelParams) {

	// The LogLevelParamsAC object is handed over directly; there is no Java-side state for the log
	// level.
	return nSetLogLevel(logLevelParams);
}

public static int GetLogLevel(LogLevelParamsAC logLevelParams) {

	return nGetLogLevel(logLevelParams);
}




/***************************************************************************/
/*              Set And Get Hold Audio Channel Mode                        */
/***************************************************************************/
public static int holdAudioChannel(int channel, EnumsAC.HoldMode holdMode) {
	// holdMode is reduced to its getValue() number before the call. A null holdMode therefore
	// throws NullPointerException in Java rather than reaching native, and the same holds for
	// every enum parameter below.
	return nHoldAudioChannel(channel, holdMode.getValue());
}

public static int getHoldAudioChannelMode(int channel, Integer holdMode) {
	int retCode = nGetHoldAudioChannelMode(channel, holdMode);
	return retCode;
}




/***************************************************************************/
/*              Set Receiving Audio Codec                    */
/***************************************************************************/


public static int setRecvAudioCodecList(int channel, CodecAC codecData) {
	// The CodecAC object carries the receive codec list to native unchanged.
	int retCode = nSetRecvAudioCodecList(channel, codecData);
	return retCode;
}

public static int getRecvAudioCodec(int channel, CodecAC codecData) {
	int retCode = nGetRecvAudioCodec(channel, codecData);
	return retCode;
}

/***************************************************************************/
/*              Set Transmit Audio Codec                    */
/***************************************************************************/


public static int setSendAudioCodec(int channel, CodecAC sndData) {
	// The send side takes the same CodecAC type as the receive side.
	int retCode = nSetSendAudioCodec(channel, sndData);
	return retCode;
}

public static int getSendAudioCodec(int channel, CodecAC sndData) {
	int retCode = nGetSendAudioCodec(channel, sndData);
	return retCode;
}


/***************************************************************************/
/*              Codec Control                          */
/***************************************************************************/
public static int setCodecControl(int channel, EnumsAC.CodecControl codecControl) {
	// Uses the same enum-to-number conversion as holdAudioChannel.
	int retCode = nSetCodecControl(channel, codecControl.getValue());
	return retCode;
}

public static int getCodecControl(int channel, Integer codecControl) {
	int retCode = nGetCodecControl(channel, codecControl);
	return retCode;
}


/***************************************************************************/
/*              Voice Enhancements                                         */
/***************************************************************************/


public static int setVoiceEnhancement(int channel, VoiceEnhancementParamsAC VoiceEnhancementParams){
	// VoiceEnhancementParamsAC goes over unchanged for both set and get.
	int retCode = nSetVoiceEnhancement(channel, VoiceEnhancementParams);
	return retCode;
}

public static int getVoiceEnhancement(int channel, VoiceEnhancementParamsAC VoiceEnhancementParams){
	int retCode = nGetVoiceEnhancement(channel, VoiceEnhancementParams);
	return retCode;
}


/***************************************************************************/
/*              Conference                                                 */
/***************************************************************************/

public static int setConference(int channel, boolean enable, ConferenceParamsAC ConferenceParams) {
	// The setter takes a primitive boolean, while the getter passes a Boolean object; the same
	// split recurs in the sections below.
	int retCode = nSetConference(channel, enable, ConferenceParams);
	return retCode;
}

public static int getConference(int channel, Boolean enable, ConferenceParamsAC ConferenceParams){
	int retCode = nGetConference(channel, enable, ConferenceParams);
	return retCode;
}


/***************************************************************************/
/*              Broken Connection                                          */
/***************************************************************************/
public static int setBrokenConnection(int channel, boolean enable, BrokenConnectionParamsAC BrokenConnectionParams){
	// Same boolean-plus-params pattern as setConference.
	int retCode = nSetBrokenConnection(channel, enable, BrokenConnectionParams);
	return retCode;
}

public static int getBrokenConnection(int channel, Boolean enable, BrokenConnectionParamsAC BrokenConnection_Params){
	int retCode = nGetBrokenConnection(channel, enable, BrokenConnection_Params);
	return retCode;
}

public static int registerBrokenConnectionWrapperCallback(BrokenConnectionWrapperCallbackAC callback) {
	// Registers one callback object with native. The matching remove call takes no argument.
	return nRegisterBrokenConnectionWrapperCallback(callback);
}

public static int removeBrokenConnectionWrapperCallback() {
	return nRemoveBrokenConnectionWrapperCallback();
}

/***************************************************************************/
/*                          Receive RT Packet Functions                    */
/***************************************************************************/
public static int ReceivedRTPPacket(int channel, byte[] data, int length) {
	// The packet array and its length are passed separately to native.
	int retCode = nReceivedRTPPacket(channel, data, length);
	return retCode;
}

public static int ReceivedRTCPPacket(int channel, byte[] data, int length) {
	int retCode = nReceivedRTCPPacket(channel, data, length);
	return retCode;
}

/***************************************************************************/
/*                          External Transport                             */
/***************************************************************************/
public static int RegisterExternalTransportWrapperCallback(int channel, ExternalTransportWrapperCallbackAC callback) {
	// External transport callbacks are registered per channel, and deregistration takes only the
	// channel.
	int retCode = nRegisterExternalTransportWrapperCallback(channel, callback);
	return retCode;
}

public static int DeRegisterExternalTransportWrapperCallback(int channel) {
	int retCode = nDeRegisterExternalTransportWrapperCallback(channel);
	return retCode;
}


/************************************************************************************/
/*                          ICE                                                     */
/***********************************************************************************/
public static int setICETransaction(int channel, Integer transactionIndex,TransportAddressAC transportAddress,
                             SocketParamsAC socketParams, boolean externalSocket) {
                 // transactionIndex is an Integer object here, unlike the int index the other ICE
                 // calls take.
                 return nSetICETransaction(channel, transactionIndex, transportAddress,socketParams, externalSocket);
                 }

public static int sendICEMessage(int channel, int transactionIndex, short[] message, int messageSizeBytes) {
                 // message is a short array while the size parameter is named in bytes. Both are
                 // forwarded unchanged.
                 return nSendICEMessage(channel, transactionIndex, message,messageSizeBytes);
                 }

public static int setICECandidate(int channel, int transactionIndex, int useAsRTP) {
                return nSetICECandidate(channel, transactionIndex, useAsRTP);
                }

public static int closeICETransaction(int channel, int transactionIndex, boolean enableCloseSocket) {
                return nCloseICETransaction(channel, transactionIndex, enableCloseSocket);
                }

public static int registerICEWrapperCallback(ICEWrapperCallbackAC callback) {
                return nRegisterICEWrapperCallback(callback);
                }

public static int removeICEWrapperCallback() {
                return nRemoveICEWrapperCallback();
                }


/***************************************************************************/
/*            Audio Interruption APIs                                      */
/***************************************************************************/
public static int setAudioManagementMode(EnumsAC.audioManagementMode mode) {
	// mode, like the interruption state and audio route below, is converted with getValue() before
	// crossing to native.
	return nSetAudioManagementMode(mode.getValue());
}

public static int audioInterruptionNotifier(EnumsAC.audioInterruptionState state) {
    return nAudioInterruptionNotifier(state.getValue());
}

public static int registerAudioInterruptionWrapperCallback(AudioInterruptionWrapperCallbackAC callback) {
    return nRegisterAudioInterruptionWrapperCallback(callback);
}

public static int removeAudioInterruptionWrapperCallback() {
    return nRemoveAudioInterruptionWrapperCallback();
}


/***************************************************************************/
/*             Audio Route APIs                                             */
/**************************************************************************/
public static int registerAudioRoutesWrapperCallback(AudioRoutesWrapperCallbackAC callback) {
	// Routes, state-change and route-change callbacks each have their own register and remove
	// pair.
	return nRegisterAudioRoutesWrapperCallback(callback);
}

public static int removeAudioRoutesWrapperCallback() {
	return nRemoveAudioRoutesWrapperCallback();
}

public static int registerAudioStateChangeWrapperCallback(AudioStateChangeWrapperCallbackAC callback) {
	return nRegisterAudioStateChangeWrapperCallback(callback);
}

public static int removeAudioStateChangeWrapperCallback() {
	return nRemoveAudioStateChangeWrapperCallback();
}

/**
 * The route enum goes to native as its getValue() number, while getAudioRoute passes an Integer
 * object instead.
 */
public static int setAudioRoute(EnumsAC.audioRouteState route) {
	int retCode = nSetAudioRoute(route.getValue());
	return retCode;
}

public static int getAudioRoute(Integer route) {
	int retCode = nGetAudioRoute(route);
	return retCode;
}

public static int registerAudioRouteChangeWrapperCallback(AudioRouteChangeWrapperCallbackAC callback) {
	return nRegisterAudioRouteChangeWrapperCallback(callback);
}

public static int removeAudioRouteChangeWrapperCallback() {
	return nRemoveAudioRouteChangeWrapperCallback();
}
 

/***************************************************************************/
/*                          Audio Devices                                  */
/***************************************************************************/

public static int muteAudio(int channel, boolean muteState) {
	// muteState goes as a primitive; getMuteAudioState passes a Boolean object.
	int retCode = nMuteAudio(channel, muteState);
	return retCode;
}
public static int getMuteAudioState(int channel, Boolean muteState) {
	int retCode = nGetMuteAudioState(channel, muteState);
	return retCode;
}

/**
 * gain is not range-checked in Java, and the same holds for the other volume setters.
 */
public static int setDigitalVolumeTX(int gain) {
	int retCode = nSetDigitalVolumeTX(gain);
	return retCode;
}


public static int getDigitalVolumeTX(Integer gain) {
	int retCode = nGetDigitalVolumeTX(gain);
	return retCode;
}

public static int setDigitalVolumeRX(int gain) {
	int retCode = nSetDigitalVolumeRX(gain);
	return retCode;
}

public static int getDigitalVolumeRX(Integer gain) {
	int retCode = nGetDigitalVolumeRX(gain);
	return retCode;
}


public static int SetAnalogVolumeRX(int gain){
	int retCode = nSetAnalogVolumeRX(gain);
	return retCode;
}

public static int GetAnalogVolumeRX(Integer gain){
	int retCode = nGetAnalogVolumeRX(gain);
	return retCode;
}
/**
 * Passes an Integer object like the other volume getters; only the status comes back as the return
 * value.
 */
public static int GetMaxAnalogVolumeRX(Integer gain) {
	int retCode = nGetMaxAnalogVolumeRX(gain);
	return retCode;	
}


/**
 * volumeStepDirection is forwarded as a raw int; no direction values are defined in this class.
 */
public static int SetRelativeVolumeRX(int volumeStepDirection) {
	int retCode = nSetRelativeVolumeRX(volumeStepDirection);
	return retCode;
}


/**
 * The only audio-device setter that stays in Java. It writes AudioIF.flagUseVolumeUI directly and
 * always returns 0, with no native call and no class lock.
 */
public static int setAnalogVolumeUIFlag(boolean enable) {
	int retCode = 0;
	AudioIF.flagUseVolumeUI = enable;
	return retCode;
}


/**
 * setBluetooth and setLoudspeaker are synchronized in Java as well, so each holds the class lock
 * across the whole wrapper. Their getters rely only on the lock of their native methods.
 */
public static synchronized int setBluetooth(boolean enable) {
	int retCode = nSetBluetooth(enable);
	return retCode;
}

public static int getBluetooth(Boolean enable){

	int retCode= nGetBluetooth(enable);
	return retCode;
}

public static synchronized int setLoudspeaker(boolean enable) {
	int retCode = nSetLoudspeaker(enable);
	return retCode;
}

public static int getLoudspeakerMode(Boolean enable) {
	int retCode = nGetLoudspeaker(enable);
	return retCode;
}




/***************************************************************************/
/*                          Dtmf Functions                                 */
/***************************************************************************/
public static int setToneFeedback(int channel, boolean feedbackStatus) {
	// feedbackStatus is a primitive boolean, forwarded with the channel.
	int retCode = nSetToneFeedback(channel, feedbackStatus);
	return retCode;
}

public static int setToneSendMode(int channel, EnumsAC.DtmfMode mode, int DTMFPt) {
	// The DtmfMode enum becomes a number, while DTMFPt is forwarded as a raw int.
	int retCode = nSetToneSendMode(channel, mode.getValue(), DTMFPt);
	return retCode;

}

public static int sendTone(int channel, int toneId, int timeMs) {
	// toneId and timeMs are forwarded unchanged; stopSendTone takes only the channel.
	int retCode = nSendTone(channel, toneId, timeMs);
	return retCode;
}


public static int stopSendTone(int channel) {
	int retCode = nStopSendTone(channel);
	return retCode;
}


public static int playTone(int toneId, int timeMs) {
	// Local tone playback has no channel, unlike sendTone.
	int retCode = nPlayTone(toneId, timeMs);
	return retCode;
}


public static int stopPlayTone() {
	int retCode = nStopPlayTone();
	return retCode;
}


/***************************************************************************/
/*                          Play File Functions                            */
/***************************************************************************/
public static int playFile(String path, EnumsAC.FileType fileType, EnumsAC.MixOption mixOption, int playOption) {
	// Both enums go to native as shorts via getValue(), while playOption stays a plain int.
	int retCode = nPlayFile(path, fileType.getValue(), mixOption.getValue(), playOption);
	return retCode;
}


public static int pausePlayFile(boolean state) {
	// state is a primitive boolean forwarded as is.
	int retCode = nPausePlayFile(state);
	return retCode;
}


public static int stopPlayFile() {
	int retCode = nStopPlayFile();
	return retCode;
}


public static int isPlayFileActive(Boolean active) {
	int retCode = nIsPlayFileActive(active);
	return retCode;
}


/***************************************************************************/
/*                        Send File Functions                              */
/***************************************************************************/
public static int sendFile(int channel, String path, EnumsAC.FileType fileType, EnumsAC.MixOption mixOption, int playOption) {
	// Same conversions as playFile, with the channel added in front.
	int retCode = nSendFile(channel, path, fileType.getValue(), mixOption.getValue(), playOption);
	return retCode;
}

public static int pauseSendFile(int channel, boolean state) {
	int retCode = nPauseSendFile(channel, state);
	return retCode;
}


public static int stopSendFile(int channel) {
	int retCode = nStopSendFile(channel);
	return retCode;
}


public static int isSendFileActive(int channel, Boolean active) {
	int retCode = nIsSendFileActive(channel, active);
	return retCode;
}



/***************************************************************************/
/*                   EndOfFile Wrapper Callback Functions                  */
/***************************************************************************/
public static int registerEndOfFileWrapperCallback(EndOfFileWrapperCallbackAC callback) {
	// One end-of-file callback object, which the remove call takes away without arguments.
	return nRegisterEndOfFileWrapperCallback(callback);
}

public static int removeEndOfFileWrapperCallback() {
	return nRemoveEndOfFileWrapperCallback();
}



/***************************************************************************/
/*                          Debug Recording Functions                      */
/***************************************************************************/

public static int startDebugRecording(DebugRecordingParamsAC Recording_Params) {
	// The DebugRecordingParamsAC object goes to native unchanged.
	return nStartDebugRecording(Recording_Params);
}

public static int stopDebugRecording(int location, int channel) {
	// location and channel are forwarded as plain ints.
	return nStopDebugRecording(location, channel);
}



/***************************************************************************/
/*                          Call Recording Functions                      */
/***************************************************************************/

public static int startRecordingCall(RecordingParamsAC Recording_Params) {
	// The RecordingParamsAC object goes to native unchanged.
	return nStartRecordingCall(Recording_Params);
}

public static int stopRecordingCall() {
	
	return nStopRecordingCall();
}




/***************************************************************************/
/*                          Recording Functions                            */
/***************************************************************************/

public static int startRecordingPlayout(String path, EnumsAC.FileType fileType, int fileSr, int maxFileSize) {
	// fileSr and maxFileSize are forwarded unchecked, and fileType becomes a short.
	return nStartRecordingPlayout(path, fileType.getValue(), fileSr, maxFileSize);
}

public static int stopRecordingPlayout() {
	return nStopRecordingPlayout();
}

public static int startRecordingMicrophone(String path, EnumsAC.FileType fileType, int fileSr, int maxFileSize) {
	// Same conversions as startRecordingPlayout.
	return nStartRecordingMicrophone(path, fileType.getValue(), fileSr, maxFileSize);
}

public static int stopRecordingMicrophone() {
	return nStopRecordingMicrophone();
}



public static int startRecordingRxRTP(int channel, String path, int maxFileSize) {
	// RTP recording is per channel and takes no file type.
	return nStartRecordingRxRTP(channel, path, maxFileSize);
}

public static int stopRecordingRxRTP(int channel) {
	return nStopRecordingRxRTP(channel);
}


public static int stopRecordingCallData() {
	return nStopRecordingCallData();
}

public static int startRecordingTxRTP(int channel, String path, int maxFileSize) {

    return nStartRecordingTxRTP(channel, path, maxFileSize);
}

public static int startRecordingCallData(String path, String[] probesArray) {
	// probesArray is forwarded as a String array alongside the path.
	return nStartRecordingCallData(path, probesArray);
}

public static int stopRecordingTxRTP(int channel) {
	return nStopRecordingTxRTP(channel);
}


/***************************************************************************/
/*              Echo Canceller                      */
/***************************************************************************/

public static int setEC(boolean enable, ECParamsAC ECParams) {
	// The echo canceller is set without a channel argument.
	int retCode = nSetEC(enable, ECParams);
	return retCode;
}

public static int getEC(Boolean enable, ECParamsAC ECParams) {
	int retCode = nGetEC(enable, ECParams);
	return retCode;
}


public static int setANC(boolean enable, ANCParamsAC ANCParams) {
	int retCode =0;

	return retCode;
}


public static int getANC(Boolean enable, ANCParamsAC ANCParams) {
	int retCode =0;
	return retCode;
}


/***************************************************************************/
/*              Noise Suppression                      */
/***************************************************************************/

public static int setTxNS(boolean enable, NSParamsAC NSParams) {
	// Transmit noise suppression takes no channel.
	int retCode = nSetTxNS(enable, NSParams);
	return retCode;
}

public static int getTxNS(Boolean enable, NSParamsAC NSParams) {
	int retCode = nGetTxNS(enable, NSParams);
	return retCode;
}

public static int setRxNS(boolean enable, NSParamsAC NSParams, int channel) {
	// The RX variants take the channel as their last argument, unlike most channel methods in this
	// class.
	int retCode = nSetRxNS(enable, NSParams, channel);
	return retCode;
}


public static int getRxNS(Boolean enable, NSParamsAC NSParams, int channel) {
	int retCode = nGetRxNS(enable, NSParams, channel);
	return retCode;
}


/***************************************************************************/
/*                          transmit Jitter Buffer                         */
/***************************************************************************/

public static int setTxJB(int channel, boolean enable) {
	// The transmit jitter buffer is toggled per channel with a single flag.
	int retCode = nSetTxJB(channel, enable);
	return retCode;	
}


public static int getTxJB(int channel, Boolean enable) {
	int retCode = nGetTxJB(channel, enable);
	return retCode;	
}


/***************************************************************************/
/*                          Vad                                            */
/***************************************************************************/

public static int setVad(int channel, boolean enable, VADParamsAC VADParams) {
	// Same channel, boolean and params order as setConference.
	int retCode = nSetVad(channel, enable, VADParams);
	return retCode;
}


public static int getVad(int channel, Boolean enable, VADParamsAC VADParams) {
	int retCode = nGetVad(channel, enable, VADParams);
	return retCode;	
}

/***************************************************************************/
/*                          RTCPXR Report                                  */
/***************************************************************************/

public static int SetRTCPXR(int channel, boolean enableReports, boolean enablePackets)  
{
	// The two flags are forwarded separately to native.
	int retCode = nSetRTCPXR(channel, enableReports, enablePackets);
	return retCode;	
}


public static int SetRTCPXRAlerts(int channel, boolean enable, RtcpXrAlertsParamsAC RTCPXRAlertsParams) {
	// Alerts carry their own parameter object, next to the enable flag.
	int retCode = nSetRTCPXRAlerts(channel, enable, RTCPXRAlertsParams);
	return retCode;	
}


/***************************************************************************/
/*                   RTCPXR Callback Functions                             */
/***************************************************************************/

public static int RegisterRtcpXrAlertWrapperCallback(RtcpXrAlertWrapperCallbackAC callbacks)  
{
	// Alert and report callbacks are registered and removed separately.
	return nRegisterRtcpXrAlertWrapperCallback(callbacks);
}

public static int RegisterRtcpXrReportWrapperCallback(RtcpXrReportWrapperCallbackAC callbacks)  
{
	return nRegisterRtcpXrReportWrapperCallback(callbacks);
}

public static int RemoveRtcpXrAlertWrapperCallback()  
{
	return nRemoveRtcpXrAlertWrapperCallback();
}

public static int RemoveRtcpXrReportWrapperCallback() 
{
	return nRemoveRtcpXrReportWrapperCallback();
}


/***************************************************************************/
/*                           QoS                                           */
/***************************************************************************/

public static int setQoSStatus(int channel, boolean enable) {
	// enable is a primitive boolean here; getQoSStatus passes an Integer object instead.
	int retCode = nSetQoSStatus(channel, enable);
	return retCode;
}

public static int getQoSStatus(int channel, Integer QoSScore) {
	return nGetQoSStatus(channel, QoSScore);
}


/***************************************************************************/
/*                           QoS Callbacks                                 */
/***************************************************************************/


public static int RegisterQoSReportWrapperCallback(QoSReportWrapperCallbackAC callbacks) 
{
	return nRegisterQoSReportWrapperCallback(callbacks);
}


public static int RemoveQoSReportWrapperCallback()
{
	return nRemoveQoSReportWrapperCallback();
}


/***************************************************************************/
/*                           QOE                                           */
/***************************************************************************/

public static int setQoEStatus(int channel, boolean enable) {
	// Same shape as setQoSStatus, for QoE.
	int retCode = nSetQoEStatus(channel, enable);
	return retCode;
}

public static int getQoEStatus(int channel, Integer QoEScore) {
	return nGetQoEStatus(channel, QoEScore);
}

/***************************************************************************/
/*                           QoE Callbacks                                 */
/***************************************************************************/
public static int RegisterQoEReportWrapperCallback(QoEReportWrapperCallbackAC callbacks)  {
	// Same register and remove pattern as the QoS callbacks.
	return nRegisterQoEReportWrapperCallback(callbacks);
}


public static int RemoveQoEReportWrapperCallback()  {
	return nRemoveQoEReportWrapperCallback();
}



/***************************************************************************/
/*                           Others                                        */
/***************************************************************************/
public static int testRtpPacketLoss(int channel, boolean enable, int packetLossRate, int packetLossBurstSize) {
	// packetLossRate and packetLossBurstSize are forwarded with no validation in Java.
	int retCode = nTestRtpPacketLoss(channel, enable, packetLossRate, packetLossBurstSize);
	return retCode;
}



/***************************************************************************/
/*                          SRTP Parameters                                */
/***************************************************************************/
public static int SetTxSRTP(int channel, SRTPParamsAC SRTPParams) {
	// Reads SRTPParams.key in Java and passes it as a separate char array next to the whole params
	// object. A null SRTPParams therefore throws NullPointerException before native is reached.
	int retCode = nSetTxSRTP(channel, SRTPParams,SRTPParams.key);
	return retCode;	
}

public static int SetRxSRTP(int channel, SRTPParamsAC SRTPParams) {
	// Same key handling as SetTxSRTP, for the receive direction.
	int retCode = nSetRxSRTP(channel, SRTPParams,SRTPParams.key);
	return retCode;	
}

public static int StopTxSRTP(int channel){
	// Stopping takes only the channel.
	int retCode = nStopTxSRTP(channel);
	return retCode;
}


public static int StopRxSRTP(int channel){
	int retCode = nStopRxSRTP(channel);
	return retCode;
}


/***************************************************************************/
/*                          ML Redundancy                                  */
/***************************************************************************/


public static int SetMLRedundancy(int channel, MLRParamsAC MLRParams) {
	// The MLRParamsAC object goes to native unchanged.
	int retCode = nSetMLRedundancy(channel, MLRParams);
	return retCode;
}


public static int GetMLRedundancy(int channel, MLRParamsAC MLRParams) {
	int retCode = nGetMLRedundancy(channel, MLRParams);
	return retCode;
}




/***************************************************************************/
/*                          RTA Support                                    */
/***************************************************************************/

public static int SetRTAConfig(int channel, RTAParamsAC RTAParams) {
	// The RTAParamsAC object goes to native unchanged.
	int retCode = nSetRTAConfig(channel, RTAParams);
	return retCode;	
}

public static int GetRTAConfig(int channel, RTAParamsAC RTAParams) {
	int retCode = nGetRTAConfig(channel, RTAParams);
	return retCode;	
}



/***************************************************************************/
/*                          SILK Codec Support                             */
/***************************************************************************/

public static int SetSILKConfig(int channel, SILKParamsAC SILKParams) {
	// The SILKParamsAC object goes to native unchanged.
	int retCode = nSetSILKConfig(channel, SILKParams);
	return retCode;	
}


public static int GetSILKConfig(int channel, SILKParamsAC SILKParams) {
	int retCode = nGetSILKConfig(channel, SILKParams);
	return retCode;	
}


public static int SetSILKRedundancyLevel(int channel, int level) {
	// level is a plain int here; the getter passes an Integer object.
	int retCode = nSetSILKRedundancyLevel(channel, level);
	return retCode;	
}

public static int GetSILKRedundancyLevel(int channel, Integer level) {
	int retCode = nGetSILKRedundancyLevel(channel, level);
	return retCode;	
}


/***************************************************************************/
/*                          OPUS Codec Support                             */
/***************************************************************************/

public static int SetOPUSConfig(int channel, OPUSParamsAC OPUSParams) {
	// The OPUSParamsAC object goes to native unchanged.
	int retCode = nSetOPUSConfig(channel, OPUSParams);
	return retCode;	
}

public static int GetOPUSConfig(int channel, OPUSParamsAC OPUSParams) {
	int retCode = nGetOPUSConfig(channel, OPUSParams);
	return retCode;	
}


/***************************************************************************/
/*                        Adaptive Jitter buffer in the Receive Side       */
/***************************************************************************/


public static int setAJB(int channel, AJBParamsAC AJBParams) {
	// The AJBParamsAC object goes to native unchanged.
	int retCode = nSetAJB(channel, AJBParams);
	return retCode;
	
}

public static int getAJB(int channel, AJBParamsAC AJBParams) {
	int retCode = nGetAJB(channel, AJBParams);
	return retCode;
}

/***************************************************************************/
/*                        AGC                                              */
/***************************************************************************/
public static int setTxAGC(boolean enable, AGCModeAC AGCMode) {
	// The TX AGC calls take no channel, while the RX ones take it as their first argument, unlike
	// the RX noise suppression calls.
	return nSetTxAGC(enable, AGCMode);
}


public static int getTxAGC(Boolean enable, AGCModeAC AGCMode) {
	return nGetTxAGC(enable, AGCMode);
}

public static int setRxAGC(int channel, boolean enable, AGCModeAC AGCMode) {
	return nSetRxAGC(channel, enable, AGCMode);
}


public static int getRxAGC(int channel, Boolean enable, AGCModeAC AGCMode) {
	return nGetRxAGC(channel, enable, AGCMode);
}


public static int setTxAGCConfig(AGCParamsAC AGCParams) {
	// Configuration travels in AGCParamsAC, separately from the AGCModeAC passed to the enable
	// calls.
	return nSetTxAGCConfig(AGCParams);
}


public static int getTxAGCConfig(AGCParamsAC AGCParams) {
	return nGetTxAGCConfig(AGCParams);
}

public static int setRxAGCConfig(int channel, AGCParamsAC AGCParams) {
	return nSetRxAGCConfig(channel,AGCParams);
}

public static int getRxAGCConfig(int channel, AGCParamsAC AGCParams) {
	return nGetRxAGCConfig(channel,AGCParams);
}




/***************************************************************************/
/*                        AUDIOCALLBACK                                    */
/***************************************************************************/
public static int RegisterAudioCallback(AudioCallbackAC callback) {
	return nRegisterAudioCallback(callback);
}


public static int RemoveAudioCallback() {
	return nRemoveAudioCallback();
}

public static int SetAudioCallbackStatus(int type, boolean enable) {
	// type is forwarded as a raw int; its values are not defined in this class.
	return nSetAudioCallbackStatus(type, enable);
}

/***************************************************************************/
/*                        Encryption                                       */
/***************************************************************************/
public static int RegisterEncryptionCallbacks(EncryptionCallbacksAC callback) {
	// Encryption callbacks are registered globally, while their status is toggled per channel
	// below.
	return nRegisterEncryptionCallbacks(callback);
}

public static int RemoveEncryptionCallbacks() {
	return nRemoveEncryptionCallbacks();
}

public static int SetEncryptionCallbacksStatus(int channel, boolean enable) {
	return nSetEncryptionCallbacksStatus(channel, enable);
}






/***************************************************************************/
/*                          MOS QA Processing                              */
/***************************************************************************/

public static boolean isQaRecordingInitialized(int channel, int recDirection) {
	// Returns the native boolean directly, not a status code.
	return nIsQaRecordingInitialized(channel, recDirection);
}



public static int 	prepareQaRecording(int channel, int recDirection, String path) {
	// recDirection is forwarded as a raw int, together with the path.
	return nPrepareQaRecording(channel, recDirection, path);
}



public static int startQaRecording(int channel, int recDirection) {
	return nStartQaRecording(channel, recDirection);
	
}

public static int stopQaRecording(int channel, int recDirection) {
	return nStopQaRecording(channel, recDirection);
}


/***************************************************************************/
/*                          Gain Control                                   */
/***************************************************************************/

public static int setGainControl(int enable) {
	// enable is an int here, not a boolean, and is passed unchanged.
	return nSetGainControl(enable);
}

public static int setPredefinedGain(int enable) {
	return nSetPredefinedGain(enable);
}

public static int setAdvancedJBEnable(int channel, boolean AdvJBEnable) {
	// Per-channel toggle with a primitive boolean.
	int retCode = nSetAdvancedJBEnable(channel, AdvJBEnable);
	return retCode;
}


/***************************************************************************/
/*                          Miscellaneous                                  */
/***************************************************************************/

public static int UnitTest(Context auxData) {
	// Passes the context to native; it is not stored in _context.
	return nUnitTest(auxData);
}

public static int RegisterUIModeWrapperCallback(UIModeWrapperCallbackAC callback) {
	// Same register and remove pattern as the other callback wrappers.
	return nRegisterUIModeWrapperCallback(callback);
}

public static int RemoveUIModeWrapperCallback() {
	return nRemoveUIModeWrapperCallback();
}

public static int ParseDataRecordBinFile(String Path_bin, String path_txt) {
	// Both paths are forwarded unchanged.
	return nParseDataRecordBinFile(Path_bin, path_txt);
}


/***************************************************************************/
/*                          Native Method                                  */
/***************************************************************************/
public static synchronized  native void nVoiceEngineCall(short[] inAudioBuffer, short[] outBuffer);

/**
 * The print methods are not synchronized, so logging from synchronized helpers, or from other
 * threads, does not wait on the class lock.
 */
public static native void nDebugPrint(String msg);

public static native void nInfoPrint(String msg);

public static native void nGeneralPrint(String msg, int logLevel);

/**
 * Public synchronized audio-data entry points. Each read or write takes the same class lock as all
 * the control calls, so a thread doing audio I/O blocks while any control call is running.
 */
public static synchronized native void nRead(int channel, short[] data);

public static synchronized native void nWrite(int channel, int numOfSamples, short[] data);

/**
 * The private natives back the public wrappers one to one. Each is static synchronized, so no two
 * of them run at the same time.
 */
private static synchronized native int nInit(Context auxData);

private static synchronized native int nInitExtended(EngineConfigurationParamsAC EngineConfigurationParams, Context auxData);

/**
 * Takes an Integer object rather than an int, matching createAudioChannel.
 */
private static synchronized native int nCreateAudioChannel(Integer channel);

private static synchronized native int nDestroyAudioChannel(int channel);

private static synchronized native int nTerminate();

private static synchronized native int nSetLocalAddress(int channel, AddressAC localAddress);

private static synchronized native int nSetRemoteAddress(int channel, AddressAC remoteAddress);

private static synchronized native int nEnableRTCP(int channel, int RTCPMeanInterval);

private static synchronized native int nGetRTCPMode(int channel, Integer RTCPMeanInterval);

private static synchronized native int nGetLocalAddress(int channel, AddressAC localAddress);

private static synchronized native int nGetRemoteAddress(int channel, AddressAC remoteAddress);

private static synchronized native int nGetNetworkStatistics(int channel, NetworkStatisticsAC NetParams);

private static synchronized native int nStartAudioChannel(int channel);

private static synchronized native int nStopAudioChannel(int channel);

private static synchronized native int nStartSendAndReceive(int channel);

private static synchronized native int nStopSendAndReceive(int channel);

private static synchronized native int nStartPlayAndRecord();

private static synchronized native int nStopPlayAndRecord();

private static synchronized native int nStartAudioRecording();

private static synchronized native int nStopAudioRecording();

private static synchronized native int nAudioInterruptionNotifier(int state);

private static synchronized native int nSetLogLevel(LogLevelParamsAC logLevelParams);

private static synchronized native int nGetLogLevel(LogLevelParamsAC logLevelParams);

private static synchronized native int nHoldAudioChannel(int channel, int holdMode);

private static synchronized native int nGetHoldAudioChannelMode(int channel, Integer holdMode);

private static synchronized native int nSetRecvAudioCodecList(int channel,CodecAC codecData );

private static synchronized native int nGetRecvAudioCodec(int channel,CodecAC codecData );

private static synchronized native int nSetSendAudioCodec(int channel,CodecAC sndData );

private static synchronized native int nGetSendAudioCodec(int channel,CodecAC sndData );

private static synchronized native int nSetCodecControl(int channel, int codecControl);

private static synchronized native int nGetCodecControl(int channel, Integer codecControl);

private static synchronized native int nSetVoiceEnhancement(int channel,
		VoiceEnhancementParamsAC VoiceEnhancementParams);

private static synchronized native int nGetVoiceEnhancement(int channel,
		VoiceEnhancementParamsAC VoiceEnhancementParams);

private static synchronized native int nSetConference(int channel, boolean enable,
		ConferenceParamsAC ConferenceParams);

private static synchronized native int nGetConference(int channel,Boolean enable,
		ConferenceParamsAC ConferenceParams);

private static synchronized native int nSetBrokenConnection(int channel, boolean enable,
			BrokenConnectionParamsAC BrokenConnectionParams);

private static synchronized native int nGetBrokenConnection(int channel, Boolean enable,
		BrokenConnectionParamsAC BrokenConnection_Params);

private static synchronized native int nRegisterBrokenConnectionWrapperCallback(BrokenConnectionWrapperCallbackAC callback);

private static synchronized native int nRemoveBrokenConnectionWrapperCallback();

private static synchronized native int nReceivedRTPPacket(int channel, byte[] data, int length);

private static synchronized native int nReceivedRTCPPacket(int channel, byte[] data, int length);

private static synchronized native int nRegisterExternalTransportWrapperCallback(int channel, ExternalTransportWrapperCallbackAC callback);

private static synchronized native int nDeRegisterExternalTransportWrapperCallback(int channel);

private static synchronized native int nSetICETransaction(int channel, Integer transactionIndex, TransportAddressAC transportAddress,
         SocketParamsAC socketParams, boolean externalSocket);

private static synchronized native int nSendICEMessage(int channel, int transactionIndex, short[] message, int messageSizeBytes);

private static synchronized native int nSetICECandidate(int channel, int transactionIndex, int useAsRTP);

private static synchronized native int nCloseICETransaction(int channel, int transactionIndex, boolean enableCloseSocket);

private static synchronized native int nRegisterICEWrapperCallback(ICEWrapperCallbackAC callback);

private static synchronized native int nRemoveICEWrapperCallback();

private static synchronized native int nSetAudioManagementMode(int mode);

private static synchronized native int nRegisterAudioInterruptionWrapperCallback(AudioInterruptionWrapperCallbackAC callback);

private static synchronized native int nRemoveAudioInterruptionWrapperCallback();

private static synchronized native int nRegisterAudioRoutesWrapperCallback(AudioRoutesWrapperCallbackAC callback);

private static synchronized native int nRemoveAudioRoutesWrapperCallback();

private static synchronized native int nRegisterAudioStateChangeWrapperCallback(AudioStateChangeWrapperCallbackAC callback);

private static synchronized native int nRemoveAudioStateChangeWrapperCallback();

private static synchronized native int nSetAudioRoute(int route);

private static synchronized native int nGetAudioRoute(Integer route);

private static synchronized native int nRegisterAudioRouteChangeWrapperCallback(AudioRouteChangeWrapperCallbackAC callback);

private static synchronized native int nRemoveAudioRouteChangeWrapperCallback();

private static synchronized native int nMuteAudio(int channel, boolean muteState);

private static synchronized native int nGetMuteAudioState(int channel, Boolean muteState);

private static synchronized native int nSetDigitalVolumeTX(int gain);

private static synchronized native int nGetDigitalVolumeTX(Integer gain);

private static synchronized native int nSetDigitalVolumeRX(int gain);

private static synchronized native int nGetDigitalVolumeRX(Integer gain);

private static synchronized native int nSetAnalogVolumeRX(int gain);

private static synchronized native int nGetAnalogVolumeRX(Integer gain);


private static synchronized native int nGetMaxAnalogVolumeRX(Integer gain);

private static synchronized native int nSetRelativeVolumeRX(int volumeStepDirection);

private static synchronized native int nSetBluetooth(boolean enable);

private static synchronized native int nGetBluetooth(Boolean enable);

private static synchronized native int nSetLoudspeaker(boolean enable);

private static synchronized native int nGetLoudspeaker(Boolean enable);

private static synchronized native int nSetToneFeedback(int channel, boolean feedbackStatus);

private static synchronized native int nSetToneSendMode(int channel, int mode, int DTMFPt);

private static synchronized native int nSendTone(int channel, int toneId, int timeMs);

private static synchronized native int nStopSendTone(int channel);

private static synchronized native int nPlayTone(int toneId, int timeMs);

private static synchronized native int nStopPlayTone();

/**
 * fileType and mixOption are declared short, the type the enum getValue() results are passed as.
 */
private static synchronized native int nPlayFile(String path, short fileType, short mixOption, int playOption);

private static synchronized native int nPausePlayFile(boolean state);

private static synchronized native int nStopPlayFile();

private static synchronized native int nIsPlayFileActive(Boolean active);

private static synchronized native int nSendFile(int channel, String path, short fileType, short mixOption, int playOption);

private static synchronized native int nPauseSendFile(int channel, boolean state);

private static synchronized native int nStopSendFile(int channel);

private static synchronized native int nIsSendFileActive(int channel, Boolean active);

private static synchronized native int nRegisterEndOfFileWrapperCallback(EndOfFileWrapperCallbackAC callback);

private static synchronized native int nRemoveEndOfFileWrapperCallback();

private static synchronized native int nStartDebugRecording( DebugRecordingParamsAC Recording_Params);

private static synchronized native int nStopDebugRecording(int location, int channel);

private static synchronized native int nStartRecordingCall(RecordingParamsAC Recording_Params);

private static synchronized native int nStopRecordingCall();

private static synchronized native int nStartRecordingPlayout(String path, short fileType, int fileSr, int maxFileSize);

private static synchronized native int nStopRecordingPlayout();

private static synchronized native int nStartRecordingMicrophone(String path, short fileType, int fileSr, int maxFileSize);

private static synchronized native int nStopRecordingMicrophone();

private static synchronized native int nStartRecordingRxRTP(int channel, String path, int maxFileSize);

private static synchronized native int nStopRecordingRxRTP(int cannel);

private static synchronized native int nStopRecordingCallData();

private static synchronized native int nStartRecordingTxRTP(int channel, String path, int maxFileSize);

private static synchronized native int nStartRecordingCallData(String path, String[] probesArray);

private static synchronized native int nStopRecordingTxRTP(int channel);

private static synchronized native int nSetEC(boolean enable, ECParamsAC ECParams);

private static synchronized native int nGetEC(Boolean enable, ECParamsAC ECParams);

private static synchronized native int nSetANC(boolean enable, ANCParamsAC ANCParams);

private static synchronized native int nGetANC(Boolean enable, ANCParamsAC ANCParams);


private static synchronized native int nSetTxNS(boolean enable, NSParamsAC NSParams);

private static synchronized native int nGetTxNS(Boolean enable, NSParamsAC NSParams);

private static synchronized native int nSetRxNS(boolean enable, NSParamsAC NSParams, int channel);

private static synchronized native int nGetRxNS(Boolean enable, NSParamsAC NSParams, int channel);


private static synchronized native int nSetTxJB(int channel, boolean enable);

private static synchronized native int nGetTxJB(int channel, Boolean enable);


private static synchronized native int nSetVad(int channel, boolean enable, VADParamsAC VADParams);

private static synchronized native int nGetVad(int channel, Boolean enable, VADParamsAC VADParams);



private static synchronized native int nSetRTCPXR(int channel, boolean enableReports, boolean enablePackets);

private static synchronized native int nSetRTCPXRAlerts(int channel, boolean enable, RtcpXrAlertsParamsAC RTCPXRAlertsParams); 

private static synchronized native int nRegisterRtcpXrAlertWrapperCallback(RtcpXrAlertWrapperCallbackAC callbacks);

private static synchronized native int nRegisterRtcpXrReportWrapperCallback(RtcpXrReportWrapperCallbackAC callbacks);

private static synchronized native int nRemoveRtcpXrAlertWrapperCallback();

private static synchronized native int nRemoveRtcpXrReportWrapperCallback();

private static synchronized native int nSetQoSStatus(int channel, boolean enable);

private static synchronized native int nGetQoSStatus(int channel, Integer QoSScore);

private static synchronized native int nRegisterQoSReportWrapperCallback(QoSReportWrapperCallbackAC callbacks);

private static synchronized native int nRemoveQoSReportWrapperCallback();

private static synchronized native int nSetQoEStatus(int channel, boolean enable);

private static synchronized native int nGetQoEStatus(int channel, Integer QoEScore); 

private static synchronized native int nRegisterQoEReportWrapperCallback(QoEReportWrapperCallbackAC callbacks);

private static synchronized native int nRemoveQoEReportWrapperCallback();

private static synchronized native int nTestRtpPacketLoss(int channel, boolean enable, int packetLossRate , int packetLossBurstSize);

/**
 * The master key arrives as its own char array next to the params object.
 */
private static synchronized native int nSetTxSRTP(int channel, SRTPParamsAC SRTPParams, char[] MasterKey);

private static synchronized native int nSetRxSRTP(int channel, SRTPParamsAC SRTPParams, char[] MasterKey);

private static synchronized native int nStopTxSRTP(int channel);

private static synchronized native int nStopRxSRTP(int channel);

private static synchronized native int nSetMLRedundancy(int channel, MLRParamsAC MLRParams);

private static synchronized native int nGetMLRedundancy(int channel, MLRParamsAC MLRParams);

/**
 * Public and without a wrapper, so callers reach it directly.
 */
public static synchronized native int nGetVeStatistics();

private static synchronized native int nSetRTAConfig(int channel, RTAParamsAC RTAParams);

private static synchronized native int nGetRTAConfig(int channel, RTAParamsAC RTAParams);

private static synchronized native int nSetSILKConfig(int channel, SILKParamsAC SILKParams);

private static synchronized native int nGetSILKConfig(int channel, SILKParamsAC SILKParams);

private static synchronized native int nSetSILKRedundancyLevel(int channel, int level);

private static synchronized native int nGetSILKRedundancyLevel(int channel, Integer level);

private static synchronized native int nSetOPUSConfig(int channel, OPUSParamsAC OPUSParams);

private static synchronized native int nGetOPUSConfig(int channel, OPUSParamsAC OPUSParams);

private static synchronized native int nSetAJB(int channel, AJBParamsAC AJBParams);

private static synchronized native int nGetAJB(int channel, AJBParamsAC AJBParams);

/**
 * The QA session start and stop natives are also public and unwrapped.
 */
public static synchronized native int nStopQaSession();

public static synchronized native int nStartQaSession();

private static synchronized native int nPrepareQaRecording(int channel, int recDirection, String path);

private static synchronized native int nStartQaRecording(int channel, int recDirection);

private static synchronized native int nStopQaRecording(int channel, int recDirection);

private static synchronized native boolean nIsQaRecordingInitialized(int channel, int recDirection);

private static synchronized native int nSetBooleanValue(Boolean valueRef, boolean value);

private static synchronized native int nSetIntegerValue(Integer valueRef, int value);

private static synchronized native int nSetShortValue(Short valueRef, short value);

private static synchronized native int nSetTxAGC(boolean enable, AGCModeAC AGCMode);

private static synchronized native int nGetTxAGC(Boolean enable, AGCModeAC AGCMode);

private static synchronized native int nSetRxAGC(int channel, boolean enable, AGCModeAC AGCMode);

private static synchronized native int nGetRxAGC(int channel, Boolean enable, AGCModeAC AGCMode);

private static synchronized native int nSetTxAGCConfig(AGCParamsAC AGCParams);

private static synchronized native int nGetTxAGCConfig(AGCParamsAC AGCParams);

private static synchronized native int nSetRxAGCConfig(int channel, AGCParamsAC AGCParams);

private static synchronized native int nGetRxAGCConfig(int channel, AGCParamsAC AGCParams);

private static synchronized native int nRegisterAudioCallback(AudioCallbackAC callback);

private static synchronized native int nRemoveAudioCallback();

private static synchronized native int nSetAudioCallbackStatus(int type, boolean enable);

private static synchronized native int nUnitTest(Context auxData );

private static synchronized native int nRegisterEncryptionCallbacks(EncryptionCallbacksAC callback);

private static synchronized native int nRemoveEncryptionCallbacks();

private static synchronized native int nSetEncryptionCallbacksStatus(int channel, boolean enable);

/**
 * Public, and also reached through setGainControl and setPredefinedGain.
 */
public static synchronized native int nSetGainControl(int enable);

public static synchronized native int nSetPredefinedGain(int enable); 

/**
 * Receives the output rate, input rate, output size and input size, in that order.
 * configureDeviceAudioFavoriteParams calls it while already holding the class lock, which the
 * reentrant monitor allows.
 */
private static synchronized native void setDeviceFavoritesParams(int outputSampleRate, int inputSampleRate, int outputBufferSize, int inputBufferSize);

private static synchronized native int nSetAdvancedJBEnable(int channel, boolean AdvJBEnable);

private static synchronized native int nWriteGainCtrlData(byte[] data);

private static synchronized native int nRegisterUIModeWrapperCallback(UIModeWrapperCallbackAC callback);

private static synchronized native int nRemoveUIModeWrapperCallback();

private static synchronized native int nParseDataRecordBinFile(String Path_bin, String path_txt);

}
