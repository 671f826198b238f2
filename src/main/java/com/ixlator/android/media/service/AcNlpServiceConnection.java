/*
 * Keeps one shared connection to a bound AcNlpService and drives the engine through it. Requests
 * such as init, list set, recognize and terminate are sent as JSON strings built with Gson. The
 * engine's asynchronous answers come back through acNlpUICallback and are passed on to the
 * registered recognition and general callbacks. The class also sets up an audio library through
 * AcmveApi, works out which resource files to download from a comma-separated list in the
 * settings, and picks dialects for the SIM's country. startAudioService must have bound the
 * service before any engine call returns something other than -1. initACNLP hands over the UI
 * callback that later finishes list-set and recognition flows, and the flags and pending checksum
 * are shared between callers and those callbacks.
 */
package com.ixlator.android.media.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixlator.android.media.R;
import com.ixlator.android.media.acnlp.AcNlpEngine.AcNlpEngineState;
import com.ixlator.android.media.acnlp.EngineConfiguration;
import com.ixlator.android.media.acnlp.EngineDownloadResult;
import com.ixlator.android.media.acnlp.EngineResource;
import com.ixlator.android.media.acnlp.EngineResource.ResourceType;
import com.ixlator.android.media.acnlp.data.AcNlpContactList;
import com.ixlator.android.media.acnlp.data.AcNlpContactLists;
import com.ixlator.android.media.acnlp.data.AcNlpInitParams;
import com.ixlator.android.media.acnlp.data.AcNlpListSetResult;
import com.ixlator.android.media.acnlp.data.AcNlpRawList;
import com.ixlator.android.media.acnlp.data.AcNlpRecAndPrepParamList;
import com.ixlator.android.media.acnlp.data.AcNlpRecEndParamList;
import com.ixlator.android.media.acnlp.data.AcNlpRecParamList;
import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;
import com.ixlator.android.media.acnlp.data.AcNlpUserResult;
import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.EndOfFileWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.EngineConfigurationParamsAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.countries.Countries;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback.UICallbackError;
import com.ixlator.android.media.interfaces.IAcnlpGeneralCallback;
import com.ixlator.android.media.mccUtils.MccTable;
import com.ixlator.android.media.vreModels.VREBaseContactObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vdurmont.emoji.EmojiParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * 
 *  This class manages the connection to the remote sdk
 */
public class AcNlpServiceConnection {
    
    /**
     * Read through getAcnlpSettings rather than directly, so a field that was never set is filled
     * from the stored settings on first use.
     */
    private AcnlpServiceConnectionSettings acnlpSettings;
    /**
     * initACNLP sends a null ext_dir when this is unset, but initACMVE calls getAbsolutePath on
     * it, so setAcnlpExternalFolder must run before initACMVE.
     */
    private File acnlpExternalFolder;
    private Context appContext;
    private static final String TAG = AcNlpServiceConnection.class.getSimpleName();
    private static boolean playFileWait = false;
    /**
     * The only lock in the class; the end-of-file callback enters and leaves it and does nothing
     * else.
     */
    private static Object playFileLock = new Object();
    /**
     * Created eagerly when the class loads; the private constructor makes getInstance the only way
     * to reach it.
     */
    private static AcNlpServiceConnection s_instance = new AcNlpServiceConnection();
    /**
     * Set by startAudioService and called from onServiceConnected once the binder arrives.
     */
    private AcNlpListener listener = null;
    private IAcnlpGeneralCallback generalCallbackListener;
    private Countries countries = null;
    /**
     * True after a prepare returned 0 or the prepared callback reported success; recognize clears
     * it after every call, so the next recognize prepares again unless a prepared callback sets it
     * in between.
     */
    private boolean recognizePrepare = false;
    /**
     * Set only when init returns 0 and cleared by terminate; stopService calls the service
     * directly and does not touch it.
     */
    private boolean isEngineInitialized = false;
    /**
     * Stops initPrivateContacts from starting a second private list set; each early exit and error
     * path clears it, and so does a type 2 result in listSetFinished.
     */
    private boolean isPrivateInitializationInProgress  = false;
    private boolean isPABChangedSinceLastSave = false;
    private boolean isPabListSetInProgress = false;    
    private boolean isEngineConnected = false;
    /**
     * Set by cancelRecognition; the recognized callback reads it to skip its own recognizeEnd and
     * to report USER_ABORT, then clears it.
     */
    private boolean userCanceledRecognition = false;
    /**
     * Updated by getFilesToDownloadBySupportedDialects only when the settings already hold an
     * installed-resource list.
     */
    private List<EngineResource> lastFilesToDownloadList = null;

    private Map<String, ? extends VREBaseContactObject> privateAddressBookCopy = null;
    /**
     * Hex MD5 of the last address book checked; kept here and copied into the settings only when a
     * private list set reports success, so a failed set never marks the book as saved.
     */
    private String pabCheckSum = null;
    
    public Map<String, ? extends VREBaseContactObject> getPrivateAddressBookCopy() {
        return privateAddressBookCopy;
    }

    public void setPrivateAddressBookCopy(
            Map<String, ? extends VREBaseContactObject> privateAddressBookCopy) {
        this.privateAddressBookCopy = privateAddressBookCopy;
    }

    public void setAcnlpSettings(AcnlpServiceConnectionSettings acnlpSettings) {
        this.acnlpSettings = acnlpSettings;
    }

    /**
     * Lazily loads the stored settings the first time no instance has been injected; later calls
     * return the same object until setAcnlpSettings replaces it.
     */
    public AcnlpServiceConnectionSettings getAcnlpSettings() {
        
        if (acnlpSettings == null) {
            acnlpSettings = AcnlpServiceConnectionSettings.loadOldSettings();
        }
        
        return acnlpSettings;
    }

    public void setAcnlpExternalFolder(File acnlpExternalFolder) {
        this.acnlpExternalFolder = acnlpExternalFolder;
    }
    
    /**
     * Binder proxy set in onServiceConnected and cleared in onServiceDisconnected; each engine
     * call checks it and returns -1, or IDLE for the state, while it is null.
     */
    private IAcNlpService service;
    private IAcNlpRecognitionCallback recognitionCallback = null;


	private AcNlpServiceConnection() {
		
	}
	
	public static AcNlpServiceConnection getInstance() {
		return s_instance;
	}	
	
	public void setAppContext(Context appContext) {
		this.appContext = appContext;
	}

	public Context getAppContext() {
		return appContext;
	}
	
	public boolean isEngineInitialized() {
	    return isEngineInitialized;
	}
	
	public boolean isEngineConnected() {
	    return isEngineConnected;
	}
	
	/**
	 * Sends the private-list status query and compares the engine's return code. The starting
	 * value differs from the code tested below, so a RemoteException gives false.
	 */
	public boolean isPABExists(){
		int nErr = 2097152;
		
		try {
			nErr = listSetInfo();
		} catch (RemoteException e) {
		}

		// Only this exact code counts as a saved book; any other code gives false, including the
		// -1 returned when no service is bound.
		if (nErr == 4194304)
			return true;
		else
			return false;		
	}

	/**
	 * A failed state read falls back to IDLE and so reports not recognizing.
	 */
	public boolean isInRecognizeState() {
		AcNlpEngineState state = AcNlpEngineState.IDLE;

		try {
			state = getEngineState();
		} catch (RemoteException e) {
		}
		if (state == AcNlpEngineState.RECOGNIZE)
			return true;
		else
			return false;
	}
	
	/**
	 * Configures the audio library with the app context as auxiliary data, verbose console logging
	 * and the external folder as the calibration path, then sets audio master mode, registers this
	 * class's end-of-file callback and creates channel 0. Only the error code from initExtended is
	 * returned; the three calls after it run whatever that code is.
	 */
	public int initACMVE() {
		EngineConfigurationParamsAC ecpAC = new EngineConfigurationParamsAC();
		int nErr;
		ecpAC.auxData = getAppContext();
		ecpAC.date = null;
		ecpAC.license = null;
		ecpAC.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_VERBOSE.getValue();
		ecpAC.logMethod = EnumsAC.LogMethod.AC_LOG_METHOD_CONSOLE.getValue();
		ecpAC.logFilePath = null;
		ecpAC.audiocalFilePath = acnlpExternalFolder.getAbsolutePath();
		nErr = AcmveApi.initExtended(ecpAC);
		
		AcmveApi.setAudioManagementMode(EnumsAC.audioManagementMode.VE_AUDIO_MASTER);
		AcmveApi.registerEndOfFileWrapperCallback(endOfFileWrapperCallbackAC);
		AcmveApi.createAudioChannel(0);

		return nErr;
	}
	
	/**
	 * Passes a caller-supplied end-of-file callback straight to the audio library.
	 */
	public void registerEndOfFileWrapperCallback(EndOfFileWrapperCallbackAC endOfFileWrapperCallbackAC) {
		AcmveApi.registerEndOfFileWrapperCallback(endOfFileWrapperCallbackAC);
	}

	/**
	 * Raises playFileWait before starting playback and returns the library's error code unchanged.
	 */
	public int playFile(String path, EnumsAC.FileType type, EnumsAC.MixOption mixOption, int playOption){
		int err;
		playFileWait = true;
		err = AcmveApi.playFile(path, type, mixOption, playOption);
		return err;
	}
			
	
	/**
	 * Builds the engine init parameters from the current recognition resource, using the same
	 * folder for the read-only and read-write directories. Returns -1 when the service is unbound
	 * or the remote call throws, and marks the engine initialized only on 0.
	 */
	public int initACNLP() {
		Log.d(TAG, "initACNLP...");
		AcNlpInitParams initParams = new AcNlpInitParams();
		int nErr = -1;

		// The settings must hold a current recognition resource; a null one fails on the next
		// line.
		EngineResource configuration = getAcnlpSettings()
				.getCurrentRecognitionResource();
		
		initParams.dialect = configuration.getUnformatedDialect();
		
		initParams.ro_dir = EngineConfiguration.getFolderName();
		initParams.rw_dir = EngineConfiguration.getFolderName();

		initParams.log_level = "DEBUG"; 
		
		initParams.ext_dir = acnlpExternalFolder != null ? acnlpExternalFolder.getAbsolutePath() : null;
		
		try {
		    nErr = init(initParams);
		    if (nErr == 0) {
		        isEngineInitialized = true;
		    }
		} catch (RemoteException e) {
			Log.d(TAG, "oops: " + e.getMessage());		
			
			return -1;
		}

		Log.d(TAG, "init result = " + nErr);
		return nErr;
	}
	
	
	//This will update engine with the proper entrprise address book
	//If you have more than one ep installed you will select the proper one by the current user dialect
	//If no ep is found for the current dialect enterprise will be disabled
	public boolean updateEnterpriseContacts() {
		// Without CMS enterprise support, enterprise is switched off and true is returned, so
		// callers treat that case as success.
		if (!getAcnlpSettings().isCmsEnterpriseSupported()) {
			Log.d(TAG, "Enterprise address book is not supported");
			getAcnlpSettings().setEnterpriseEnabled(false);
			return true;
		}
		EngineResource currentConfiguration = getAcnlpSettings().getCurrentRecognitionResource();
		
		// Passes null as the dialect; the loop below matches the dialect itself.
		List<EngineResource> installedConfiguration = EngineConfiguration
				.getInstalledResourcesForTypeAndDialect(
						EngineResource.ResourceType.ep, null);
	
		EngineResource epInstalledResource = null;
		boolean bRet = false;

		if (installedConfiguration == null || installedConfiguration.size() == 0) {
            Log.d(TAG, "updateEnterpriseContacts(): No installed enterprises, cannot update enterprise contacts");
            return bRet; 
        }
		
		// With no current resource the first installed ep stands in, so the loop below matches at
		// least that entry.
		if (currentConfiguration == null)
		    currentConfiguration = installedConfiguration.get(0);
		
		// check current user dialect - match to installed
		for(EngineResource er : installedConfiguration) {
			if (currentConfiguration.resourceDialect
					.equals(er.resourceDialect)) {
				epInstalledResource = er;
				break;
			}
		}

		// no installed epInstalledResource are for this user
		if (epInstalledResource == null) {
			Log.d(TAG, "updateEnterpriseContacts(): No installed enterprises for dialect "
					+ currentConfiguration.resourceDialect
					+ ", cannot update enterprise contacts");
        	getAcnlpSettings().setEnterpriseEnabled(false);
			return bRet;
		}
		
		// Returns 0 when the list set started. The enabled flag set below reflects only that
		// start; listSetFinished sets it again for type 4 or 5 results.
		int nErr = initEnterpriseContacts(epInstalledResource);
		
		if (nErr == 0) {
			bRet = true;
		}

		if (bRet) {
			Log.d(TAG, "Setting ep resource to: " + epInstalledResource.fileName);
		}
		getAcnlpSettings().setEnterpriseEnabled(bRet);
		return bRet;
	}
	
	/**
	 * Sends a single enterprise grammar that points at the ep file's list path under user "E". A
	 * RemoteException maps to -1, like an unbound service.
	 */
	private int initEnterpriseContacts(EngineResource epResource) {
		int nErr = -1;
	
		AcNlpContactLists contactsLists = getEnterpriseList(epResource);
		contactsLists.user =  "E"; 		
		try {
			nErr = listSet(contactsLists);
			Log.d(TAG, "enterprise listSet result = :" + nErr);

		} catch (RemoteException e) {
			Log.d(TAG, "enterprise listSet oops: " + e.getMessage());		
			nErr = -1;
		}
		
		return nErr;		
	}
	
    /**
     * Serializes the list with Gson, hashes the UTF-8 bytes with MD5 and hex-encodes the digest
     * into pabCheckSum, then compares it with the checksum saved in the settings. For example, an
     * unchanged list gives the same JSON and the same hex, so the result is false; a missing saved
     * checksum gives true. An empty list serializes to "[]", which is still hashed.
     */
    private boolean isPABCHangedSinceLastSave(List<VREBaseContactObject> addressBook) {
        // Get address book - check md5 of json of pab
        // Check if equals to memory md5 entry
        Log.d(TAG, "isPABCHangedSinceLastSave - Started");
        Gson gson = new Gson();
        byte[] tokenAsBytes;
        long md5Time = System.currentTimeMillis();
        boolean modifiedSinceLastSave = true;
        
        // The runtime class of the list is passed so Gson serializes the actual element fields.
        String result = gson.toJson(addressBook, addressBook.getClass());
        if (result == null ||  result.isEmpty()) {
            //emptyy contacts - needs refresh of ACNLP sdk contacts
            modifiedSinceLastSave = true;
        } else {
            try {
                // If encoding fails, modifiedSinceLastSave keeps its starting value of true, so
                // the book is treated as changed.
                tokenAsBytes = result.getBytes("UTF-8");
                pabCheckSum = new String(Hex.encodeHex(DigestUtils.md5(tokenAsBytes)));
                String oldpabCheckSum = getAcnlpSettings().getLastPrivateContactsCheckSumMD5();
                Log.d(TAG, "isPABCHangedSinceLastSave() : Old PAB checkSUM : " + oldpabCheckSum);
                if (oldpabCheckSum == null || pabCheckSum == null || !pabCheckSum.equals(oldpabCheckSum)) {
                    modifiedSinceLastSave = true;
                } else {
                    modifiedSinceLastSave = false;
                }
                
                md5Time = System.currentTimeMillis() - md5Time;
                Log.d(TAG, "isPABCHangedSinceLastSave(): Contact list checksum : " + pabCheckSum + " ; Time to run isPABCHangedSinceLastSave: " + md5Time);
            } catch (UnsupportedEncodingException e) {
            }
        }
	    
        isPABChangedSinceLastSave = modifiedSinceLastSave;
        Log.d(TAG, "isPABCHangedSinceLastSave(): Ended (Something changed - " + isPABChangedSinceLastSave + " )");
        
	    return isPABChangedSinceLastSave;
	}
	
	public boolean isPabListSetInProgress() {
	    return isPabListSetInProgress ;
	}
	
	public void setPabListSetInProgress(boolean isListInProgress) {
	    this.isPabListSetInProgress = isListInProgress;
	}

	/**
	 * Loads the private address book into the engine. Returns 0 when the call is skipped (already
	 * running, unsupported, empty or up to date), the listSet code when a set was attempted, and
	 * -1 on RemoteException. When listSet returns 0, completion arrives later through
	 * listSetFinished, which clears isPrivateInitializationInProgress.
	 */
	public int initPrivateContacts(List<? extends VREBaseContactObject> addressBook, boolean forceUpdate) {
		int nErr = -1;
		
		// A repeated call while a set is running returns 0 and leaves all flags as they are.
		if (isPrivateInitializationInProgress) {
		    Log.d(TAG, "Private Address book initialization in progress - not running again");
		    nErr = 0;
		} else if (getAcnlpSettings().isCmsPrivateSupported()) {
		    isPrivateInitializationInProgress = true; 
			AcNlpContactList privateList = new AcNlpContactList();
			privateList.setType(AcNlpContactList.ASR_TYPE_PRIVATE);
			
			AcNlpRawList raw = new AcNlpRawList();
			// Unchecked cast; the caller's list is used directly, not copied.
			raw.contacts = (List<VREBaseContactObject>) addressBook;

			// For a null or empty book, private is disabled and the general callback is told the
			// set finished successfully with a type 2 "ok" result. Type 2 is the same code
			// listSetFinished uses for private lists.
			if (raw.contacts == null || raw.contacts.isEmpty()) {
			    Log.d(TAG, "Private contacts are empty - initializing canceled");
			    getAcnlpSettings().setPrivateEnabled(false);
			    isPrivateInitializationInProgress = false;
			    isPabListSetInProgress = false;
			    
			    AcNlpListSetResult listSetResult = new AcNlpListSetResult();
                listSetResult.type = 2;
                listSetResult.result = "ok";
			    
			    if (generalCallbackListener != null) {
                    generalCallbackListener.listSetFinished(IAcnlpGeneralCallback.LIST_SET_TYPE.PRIVATE, true,listSetResult);
                }
			    return 0;
			}
			
			// The checksum must be computed before listSet, because listSetFinished persists
			// pabCheckSum once the engine confirms.
			boolean isPABChanged = isPABCHangedSinceLastSave((List<VREBaseContactObject>) addressBook);
			boolean isPABSaved = isPABExists();

			Log.d(TAG, "initPrivateContacts() : force update pab : " + forceUpdate + " ; PAB has changed : " + isPABChanged + " ; engine has pab saved : " + isPABSaved);
			
			// Skips the engine only when all three hold. For example, forceUpdate false, the same
			// checksum as saved, and the engine reporting a saved book return 0 with private
			// enabled.
			if (!forceUpdate && !isPABChanged && isPABSaved) {
			    Log.d(TAG, "No need to call listSet - pab is up to date ...");
			    getAcnlpSettings().setPrivateEnabled(true);
			    isPrivateInitializationInProgress = false;
			    isPabListSetInProgress = false;
			    return 0;
			}
			
			privateList.raw = raw;
			AcNlpContactLists contactsLists = new AcNlpContactLists();
			// One private grammar carrying the raw contacts, sent under user "private".
			contactsLists.grammars.add(privateList);
			contactsLists.user =  "private"; 
			
			try {
				// The general callback hears listSetStarted before the request goes out, so it
				// sees the start even if listSet fails right away.
				if (generalCallbackListener != null) {
				    generalCallbackListener.listSetStarted(IAcnlpGeneralCallback.LIST_SET_TYPE.PRIVATE);   
				}
			    
			    long listSetTime = System.currentTimeMillis();
			    Log.d(TAG, "initPrivateContacts - calling listSet");
				nErr = listSet(contactsLists);
				// Raised after listSet returns. Only the error paths here clear it; after a
				// successful start it stays true until setPabListSetInProgress clears it.
				isPabListSetInProgress= true;
				Log.d(TAG, "initPrivateContacts - AcNlpServiceConnection.listSet sync was ended ; Time : " + (System.currentTimeMillis() - listSetTime) + " ; Err - " + nErr);
				// A non-zero code means the set did not start. Failure is reported to the general
				// callback directly, with a synthesized type 2 error result.
				if (nErr != 0) {
				    getAcnlpSettings().setPrivateEnabled(false);
				    
				    AcNlpListSetResult listSetResult = new AcNlpListSetResult();
				    listSetResult.type = 2;
				    listSetResult.result = "error";
                    isPrivateInitializationInProgress = false;
                    isPabListSetInProgress = false;
                    Log.d(TAG, "initPrivateContacts - error starting listSet ; Err - " + nErr);
				    if (generalCallbackListener != null) {
                        generalCallbackListener.listSetFinished(IAcnlpGeneralCallback.LIST_SET_TYPE.PRIVATE,false, listSetResult);
                    }
				}
			} catch (RemoteException e) {
				Log.d(TAG, "caught exception " + e.getMessage(), e);
				getAcnlpSettings().setPrivateEnabled(false);
				AcNlpListSetResult listSetResult = new AcNlpListSetResult();
				listSetResult.type = 2;
                listSetResult.result = "error";
				if (generalCallbackListener != null) {
                    generalCallbackListener.listSetFinished(IAcnlpGeneralCallback.LIST_SET_TYPE.PRIVATE,false, listSetResult);
                }
                nErr = -1;
                isPrivateInitializationInProgress = false;
                isPabListSetInProgress = false;
			}
		} else {
			Log.d(TAG, "Private Address book is not supported according to cms attribute");
			getAcnlpSettings().setPrivateEnabled(false);
			isPrivateInitializationInProgress = false;
			isPabListSetInProgress = false;
			nErr = 0;
		}
		
		return nErr;
	}
	
	/**
	 * Builds a contact-lists object holding one enterprise grammar whose path is taken from the ep
	 * resource.
	 */
	private AcNlpContactLists getEnterpriseList(EngineResource epResource) {
		AcNlpContactLists contactLists = new AcNlpContactLists();
		AcNlpContactList enterpriseList = new AcNlpContactList();
		enterpriseList.setType(AcNlpContactList.ASR_TYPE_ENTERPRISE);
		enterpriseList.path = epResource.getEnterpriseListPath();

		contactLists.grammars.add(enterpriseList);

		return contactLists;
	}
	
	
	/*
	 *************************************************************************************************
	 * This section is for service managment
	 */
	
    public void startAudioService() {
        // Does nothing while a service proxy exists. Otherwise it installs a listener that marks
        // the engine connected, then starts and binds AcNlpService so the service stays running
        // beyond the binding.
        Log.d(TAG, "startAudioService()");
        
        if (service == null) {
            // Handler() binds to the calling thread's Looper, so this must be called from a thread
            // that has one. isEngineConnected is then flipped on that thread.
            handler = new Handler();
            
            // Replaces any listener set earlier.
            this.setListener(new AcNlpListener() {

                @Override
                public void onServiceStart() {
                    if(handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                AcNlpServiceConnection.this.isEngineConnected = true;
                            }
                        });
                    }
                }
            });
            

            Context context = AcNlpServiceConnection.this.getAppContext();
            Intent audioServiceIntent = new Intent(context, AcNlpService.class);
            context.startService(audioServiceIntent);
            context.bindService(audioServiceIntent, connection, Context.BIND_IMPORTANT);

        }
    }

    /**
     * Unbinds only while a proxy is held; exceptions from unbindService are logged and swallowed.
     */
    public void unbindAudioService() {
        Context context = AcNlpServiceConnection.this.getAppContext();
        
        if (connection != null) {
            // Detach our existing connection.
            if (service != null) {
                try {
                    context.unbindService(connection);
                } catch (Exception e) {
                    Log.e(TAG, "Unbind service exception", e);
                }
            }
        }
    }

    
    /**
     * Defers stopService by 1000 ms on a Handler for the calling thread, which therefore needs a
     * Looper.
     */
    public void stopServiceInBackground() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
          public void run() {
              Log.d(TAG,"Calling : AcNlpServiceConnection.stopService()");
              stopService();
          }
        }, 1000);
      
    }
        
    /*
     * Stop the AcNlp service
     */
    private void stopService() {

        // Ends any recognition in progress, terminates the engine with a -1 timeout and then stops
        // the service. Any exception in the engine part is only logged, so stopService still runs
        // when the service is null or the remote call fails.
        Log.i(TAG, "stopService()");

        try {
            AcNlpEngineState state = getEngineState();
            if (state == AcNlpEngineState.RECOGNIZE) {
            	Log.d(TAG, "AcNlpServiceConnection.recognizeEnd() - start");
            	recognizeEnd();
            	Log.d(TAG, "AcNlpServiceConnection.recognizeEnd() - end");
				
            }
            Log.d(TAG, "service.terminate(-1) - start");
            service.terminate(-1);
            Log.d(TAG, "service.terminate(-1) - end");
  
        } catch (Exception e) {
            Log.d(TAG, "oops: " + e.getMessage());
         }
               
        Context context = AcNlpServiceConnection.this.getAppContext();       
        if (context != null) {
        	Intent audioServiceIntent = new Intent(context, AcNlpService.class);   
        	Boolean rc = context.stopService(audioServiceIntent);
        	Log.d(TAG, "stopService rc: " + rc);
        }

    }   	
	
    /**
     * Static and shared by every use of the singleton; created in startAudioService and used by
     * the connection listener to post onto the thread that started the service.
     */
    private static Handler handler;

    
	/**
	 * Clears the general callback only when the argument equals the current one, and returns
	 * whether it did. A null argument never clears anything.
	 */
	public boolean removeGeneralCallBackListener(IAcnlpGeneralCallback callback) {
		boolean bRet = false;
		
		if (isGeneralCallBackListenerEquals(callback)) {
			setGeneralCallbackListener(null);
			bRet = true;
		}
		
		return bRet;
	}
	
	/**
	 * Same rule as for the general callback, applied to the recognition callback.
	 */
	public boolean removeRecognitionCallbackListener(IAcNlpRecognitionCallback callback) {
		boolean bRet = false;
		
		if (isRecognitionCallBackEquals(callback)) {
			setRecognitionCallback(null);
			bRet = true;
		}
		
		return bRet;
	}
	
	private boolean isGeneralCallBackListenerEquals(IAcnlpGeneralCallback callback) {
		return generalCallbackListener != null && callback != null ? generalCallbackListener.equals(callback) : false;     			    
	}
	
	private boolean isRecognitionCallBackEquals(IAcNlpRecognitionCallback callback) {
		return recognitionCallback != null && callback != null ? this.recognitionCallback.equals(callback) : false;     			    
	}
	
	

	public IAcnlpGeneralCallback getGeneralCallbackListener() {
		return generalCallbackListener;
	}

	public void setGeneralCallbackListener(IAcnlpGeneralCallback generalCallbackListener) {
		this.generalCallbackListener = generalCallbackListener;
	}

    public IAcNlpRecognitionCallback getRecognitionCallback() {
        return recognitionCallback;
    }

    public void setRecognitionCallback(IAcNlpRecognitionCallback recognitionCallback) {
        this.recognitionCallback = recognitionCallback;
    }

    /**
     * On connect, wraps the binder as IAcNlpService and then tells the listener. On disconnect,
     * drops the proxy so engine calls return -1 until the service is bound again.
     */
    private final ServiceConnection connection = new ServiceConnection() {
		
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.i(TAG, "AcNlpServiceConnection service connected");
            service = IAcNlpService.Stub.asInterface(binder);
            if (getListener() != null) {
            	getListener().onServiceStart();
            }
         }
		
         // Called when the connection with the service disconnects
         public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "AcNlpServiceConnection service disconnected");
            service = null;           
         }
	};

	public AcNlpListener getListener() {
		return listener;
	}

	public void setListener(AcNlpListener listener) {
		this.listener = listener;
	}

    
    /**
     * The callback only acquires and releases playFileLock, so it returns once no other thread
     * holds that lock.
     */
    public EndOfFileWrapperCallbackAC endOfFileWrapperCallbackAC = new EndOfFileWrapperCallbackAC() {
		
		@Override
		public void EndOfFileWrapperCallback() {
				// Only acquires the play file lock, nothing else is done on end of file
				synchronized(playFileLock)
				{
				}
		}
	};
    
    /**
     * Passed to service.init and receives the engine's asynchronous events; asBinder returns null.
     */
    private IAcNlpUICallback acNlpUICallback = new IAcNlpUICallback(){
        @Override
        public IBinder asBinder() {
            return null;
        }
        
        @Override
        public void recognized(boolean status, String result, String resultsObject)
                throws RemoteException {
        	// After a recognition that the user did not cancel, recognizeEnd runs on a new thread,
        	// so the remote call is not made on the callback's own thread.
        	if (userCanceledRecognition == false) {
	            new Thread(new Runnable() {
	                public void run() {
	                    try {
	                        recognizeEnd();
	                    } catch (RemoteException e) {
	                    }
	                }
	            }).start();
        	}
            if (recognitionCallback != null) {
                //Need to inflate it
            	Gson gson = new Gson();
            	AcNlpRecognitionResult recognitionResult;
            	
            	// A null or empty JSON string makes Gson return null, and then no callback is
            	// made.
            	recognitionResult = gson.fromJson(resultsObject, AcNlpRecognitionResult.class);
            	if (recognitionResult != null) {
	            	int recognitionOperation = recognitionResult.getOperation();
	            	UICallbackError uiErrorCode = UICallbackError.NONE;
	            	
	            	// Later checks override earlier ones, so USER_ABORT beats
	            	// RECOGNIZE_NO_RESULTS, which beats RECOGNIZE_ERROR. For example, status false
	            	// with an empty result list reports RECOGNIZE_NO_RESULTS.
	            	if (status == false) {
	            		uiErrorCode = UICallbackError.RECOGNIZE_ERROR;
	            	}
	            	
	            	
	            	if (recognitionResult.getResults() == null || recognitionResult.getResults().size() == 0) {
	            		uiErrorCode = UICallbackError.RECOGNIZE_NO_RESULTS;
	            	}
	            	
	            	if (userCanceledRecognition) {
	            	    uiErrorCode = UICallbackError.USER_ABORT;
	            	    userCanceledRecognition = false;
	            	}
		            	
		            // Uses the codes recognize sends: 8 from recognizeDynamic, 16 from
		            // recognizeDevices, and 2, 4 or 6 from the contacts flag. Any other value,
		            // including a contacts flag of 0, calls no callback.
		            switch (recognitionOperation) {
	                case 8:
	                	recognitionCallback.recognizedDynamic(uiErrorCode, recognitionResult);
	                    break; 
	                case 2:
	                case 4:
	                case 6:
	                	recognitionCallback.recognizedContacts(uiErrorCode,recognitionResult);
	                    break;
	                case 16:
	                	AcNlpUserResult deviceResult = null;
	                	if (recognitionResult.getResults() != null && recognitionResult.getResults().size() > 0) {
	                		// Only the first result is used.
	                		deviceResult = recognitionResult.getResults().get(0);
	                	}
	                	// Passes null when there are no results.
	                	recognitionCallback.recognizedDevices(uiErrorCode,deviceResult != null ? deviceResult.device : null);
	                    break;
		            }
            	}
            }
          
        }
        
        @Override
        public void prepared(boolean status, String errorCode) throws RemoteException {
            // A successful prepare lets the next recognize skip its own prepare step.
            recognizePrepare = status;
            if (recognitionCallback != null) {
                // valueOf throws IllegalArgumentException unless errorCode is exactly the name of
                // a UICallbackError constant.
                recognitionCallback.prepared(status, UICallbackError.valueOf(errorCode)); 
            }
        }

        @Override
        public void listening() throws RemoteException {
            if (recognitionCallback != null) {
                recognitionCallback.listening(); 
            }            
        }
        
        @Override
        public void hotwordRecognized(final String keyword) throws RemoteException {

        }
        
        @Override
        public void listSetFinished(final boolean bListSetResult, String listSetResult) throws RemoteException {
            Log.d(TAG, "listSet finished with results : "+ listSetResult + " ; success : " + bListSetResult);
            
            Gson gson = new Gson();
            // Type 2 results update private state, type 4 or 5 update enterprise state, and any
            // other type changes no flags but is still reported with the PRIVATE label.
            AcNlpListSetResult acnlpListSetResult = gson.fromJson(listSetResult, AcNlpListSetResult.class);
            if (acnlpListSetResult != null) {
            	IAcnlpGeneralCallback.LIST_SET_TYPE listType = IAcnlpGeneralCallback.LIST_SET_TYPE.PRIVATE;
            	boolean listSetSuccess = acnlpListSetResult.result.equalsIgnoreCase("ok");
            	if (acnlpListSetResult.type == 2) {
            	    //first set last listSet result with the correct checksum
            	    if (bListSetResult) {
            	        // The checksum is persisted only on success and then cleared, so a later
            	        // unrelated success cannot store it again.
            	        getAcnlpSettings().setLastPrivateListSetResult(acnlpListSetResult);
            	        //only set it here - after real listSet started
            	        if (pabCheckSum != null) {
                            String md5 = getAcnlpSettings().getLastPrivateContactsCheckSumMD5();
                            Log.d(TAG, "Setting new PAB checksum ; Old : " + md5 + " ; New : " + pabCheckSum);
        	                getAcnlpSettings().setLastPrivateContactsCheckSumMD5(pabCheckSum);
        	                pabCheckSum = null;
            	        }
            	        Log.d(TAG, "private contacts set");
            	    }
            	    
            	    boolean isPABExists = isPABExists();
            	    Log.d(TAG, "LIST_SET_INFO pab already exist : " + isPABExists);
            	    
            		// Private stays enabled if this set succeeded or the engine still holds an
            		// earlier book. For example, a failed update over a saved book keeps private
            		// on.
            		getAcnlpSettings().setPrivateEnabled(bListSetResult || isPABExists);   
            		Log.d(TAG, "PRIVATE_CONTACTS_MODE : " + getAcnlpSettings().isPrivateEnabled());
            	} else if (acnlpListSetResult.type == 4 || acnlpListSetResult.type == 5) {
            		listType = IAcnlpGeneralCallback.LIST_SET_TYPE.ENTERPRISE;
            		getAcnlpSettings().setEnterpriseEnabled(bListSetResult);
            	}
            	
                if (generalCallbackListener != null) {
                    generalCallbackListener.listSetFinished(listType, bListSetResult, acnlpListSetResult); 
                }
                
                if (acnlpListSetResult.type == 2) {
                	// Cleared only after the general callback has been told, so a new
                	// initPrivateContacts started from inside that callback returns early.
                	isPrivateInitializationInProgress = false;
                }
            }
            
        }
    };

    /**
     * Picks a recognition language from those the SIM country supports. It tries, in order: a
     * country language that starts the device language (unless the device language is "en"), a
     * non-English recognition service language, a non-English country language that has a
     * keyboard, and finally the country's first language. With no country languages it returns
     * "en_us".
     */
    public String getRecommendedRecognitionLanguage(String deviceLanguage, String recognitionServiceLanguage, Set<String> keyboardLanguages) {
        String languagesSupportedByCountry[] = getCountriesResource().getCountry(getSimCountryIso()).getSupportedLanguages();
        
        if (languagesSupportedByCountry == null || languagesSupportedByCountry.length <= 0) {
        	return "en_us";
        }
        
        String address;
        String language;

        // check if one of the languages supported by the country matches the current system language of the device
        if (!deviceLanguage.equalsIgnoreCase("en")) {
            for (String lang: languagesSupportedByCountry) {
                language = lang.toLowerCase(Locale.US);
                // startsWith is case-sensitive while the country entry is lowercased, so
                // deviceLanguage must be lowercase to match.
                if (deviceLanguage.startsWith(language)) {
                    return language;
                }
            }            
        }

        // check if one of the languages supported by the country is the language of the current recognitionServiceLanguage
        if (recognitionServiceLanguage != null) {
            // Normalizes, for example, "FR-fr" to "fr_fr"; English service languages skip this
            // step.
            address = recognitionServiceLanguage.toLowerCase(Locale.US).replaceAll("-", "_");
            if (!address.startsWith("en")) {
                for (String lang: languagesSupportedByCountry) {
                    language = lang.toLowerCase(Locale.US);
                    if (address.equals(language)) {
                        return language;
                    }
                }                
            }
        }
        
        // search for a non-English supported language of the country that has a keyboard
        for (String lang: languagesSupportedByCountry) {
            language = lang.toLowerCase(Locale.US);
            // keyboardLanguages must contain the lowercased form of the language for it to match.
            if (!language.startsWith("en") && keyboardLanguages.contains(language)) {
                return language;
            }
        }

        // otherwise, settle with the first language supported by the country
        return languagesSupportedByCountry[0];
    }
    
    /**
     * Merges downloaded resources into the installed list and saves it as comma-joined file names.
     * It then makes the first download's dialect the current recognition resource and reports
     * whether the engine must restart and the address book be re-sent. Returns null when the
     * argument is null.
     */
    public EngineDownloadResult downloadFilesFinished(EngineResource... downloadedFiles) {
        ArrayList<EngineResource> installedResources = null;
        List<EngineResource> updatedInstalledResources = null;
        
        String installedFiles = null;
        boolean shouldRestartEngine = false; 
        boolean shouldForcePABUpdate = false; 
        EngineDownloadResult downLoadResult = null;
        
        if(downloadedFiles != null) {

        	// Get installed resources - update with new ones , add the resource
        	installedResources = EngineConfiguration.getInstalledResources(getAcnlpSettings().getInstalledResourcesFilenames());
        	
        	
        	//overide / add the new resources
            
        	if (installedResources == null || installedResources.size() == 0) {
        	    // On a first install, every downloaded file counts as new, so both flags are
        	    // raised whatever the resource types.
        	    updatedInstalledResources = Arrays.asList(downloadedFiles);
        	    shouldRestartEngine = true;
        	    shouldForcePABUpdate = true;
        	} else {
        	    // The clone lets entries be removed while installedResources is being iterated.
        	    updatedInstalledResources = (ArrayList<EngineResource>)installedResources.clone();
	            Log.d(TAG, "downloadFilesFinished() -> Installed resource files : " + installedResources);
                Log.d(TAG, "downloadFilesFinished() -> Downloaded resource files : " + downloadedFiles);

                for (EngineResource er : downloadedFiles) {
                    // Downloads that equal an installed entry are ignored. Otherwise installed
                    // entries with the same type and dialect are replaced. For example, installed
                    // lp en_us v1 plus downloaded lp en_us v2 gives v2 only, with both flags
                    // raised; a new ep raises neither flag.
                    if (!installedResources.contains(er)) {
                        for( EngineResource ir  : installedResources ) {
                            if (er.resourceType == ir.resourceType && (er.getDialect().equals(ir.getDialect()))) {
                                updatedInstalledResources.remove(ir);
                            }
                        }
                        
                        updatedInstalledResources.add(er);
                        if (er.resourceType == ResourceType.lp) {
                            shouldRestartEngine = true;
                            shouldForcePABUpdate = true;
                        }
                    }
            	}
        	}
            
            Log.d(TAG, "downloadFilesFinished() -> Updated installed resource files : " + updatedInstalledResources);
            
            StringBuilder sb = new StringBuilder();
            for(EngineResource er : updatedInstalledResources) {
                if(sb.length() > 0) {
                    sb.append(",");
                }
                
                // The comma-joined fileName format is the one
                // EngineConfiguration.getInstalledResources parses back.
                sb.append(er.fileName);
            }
            
            installedFiles = sb.toString();
        	
        	getAcnlpSettings().setInstalledResourcesFilenames(installedFiles);

        	
        	//Check current recognition configuration - check if currently matching
        	EngineResource currentDialectConfiguration = getAcnlpSettings().getCurrentRecognitionResource(); 
        	
        	//Update current recognition configuration
        	EngineResource newResource = EngineConfiguration.getInstalledResourcesForTypeAndDialect(ResourceType.any, downloadedFiles[0].getDialect()).get(0);
        	
        	if(currentDialectConfiguration == null || 
        			!newResource.getDialect().equals(currentDialectConfiguration.getDialect()) 
        			|| 
        			!newResource.resrouceId.equals(currentDialectConfiguration.resrouceId)) {
        	    
            	getAcnlpSettings().setCurrentRecognitionResource(newResource);
            }
        	
        	downLoadResult = new EngineDownloadResult(installedFiles, shouldRestartEngine, shouldForcePABUpdate);
        }
        
        
        
        return downLoadResult;
    }
    
    /*
		Get the resource file list supported by the backend (CMS).
		Choose the files that match one of the given dialects (enterprise files are skipped for private users).
		If none match, use the first country dialect that has files, or all en dialects when the country has at most one language.
		If still none, use the first CMS file.
		Return the chosen files that are not installed yet.
	 */
    public ArrayList<EngineResource> getFilesToDownloadBySupportedDialects(String... supportedDialects) {

        // Returns null when the CMS list is empty or missing; otherwise it returns the chosen
        // resources that are not yet installed.
        ArrayList<EngineResource> filesToDownload = null;
    	// cms filed has all resources from all dialect - need to get only needed ones
    	
    	boolean isPrivateUser = false;
    	// A user counts as private when CMS supports private contacts but not enterprise; ep files
    	// are then dropped in the first pass.
    	if (!getAcnlpSettings().isCmsEnterpriseSupported() && getAcnlpSettings().isCmsPrivateSupported()) {
    		isPrivateUser = true;
    	}
    	
    	
	    String cmsFilesList = getAcnlpSettings().getSupportedResourcesFileNames();
	    if (cmsFilesList == null || cmsFilesList.equals("")) {
	    	Log.e(TAG, "No available languages by back end (CMS) are set - will not be able to download - return null");
	    	return null;
	    }
	    
	    String[] cmsSupportedFiles = cmsFilesList.split(",");
	    
	    StringBuilder filesToDownloadSB = new StringBuilder();
	    
	   
	    // First pass: keeps each CMS file whose normalized dialect equals a normalized requested
	    // dialect. For example, "EN-us" matches a file with dialect en_us. A file is added at most
	    // once even if several requested dialects match.
	    for(int i=0; i<cmsSupportedFiles.length; i++) {
	    	String cmsFileName =  cmsSupportedFiles[i];
	    	EngineResource currentResource = EngineConfiguration.parseEngineResource(cmsFileName);
	    	if (currentResource == null) continue;
	    	
	    	if (isPrivateUser && (currentResource.resourceType == ResourceType.ep)) {
	    		// skip adding enterprise - no enterprise is allowed
	    		continue;
	    	}
	    	
	    	String engineResourceDialect = currentResource.getDialect().toLowerCase(Locale.US);
	    	engineResourceDialect = engineResourceDialect.replace("-", "_");
	    	for(String supportedDialect: supportedDialects) {
	    		supportedDialect = supportedDialect.toLowerCase(Locale.US);
	    		supportedDialect = supportedDialect.replaceAll("-", "_");
	    		if(engineResourceDialect.equals(supportedDialect)) {
	    			if (filesToDownloadSB.length() > 0) {
		    	    	filesToDownloadSB.append(",");
		    	    }
	    			
	    			filesToDownloadSB.append(cmsFileName);
	    			break;
	    		}
	    	}
	    }
	    

	    // Check if current dialect was found
	    if (filesToDownloadSB.length() == 0) {
	        // Using current iso code get the installed languages
	        String isoCodeStr = getSimCountryIso();
	        
	        // A missing SIM country falls back to "il".
	        if (isoCodeStr == null ||  isoCodeStr.isEmpty()) {
		    	isoCodeStr = "il"; // Israel		    			
	        }
		    
	        String[] countrysupportedLanauges = getCountriesResource().getCountry(isoCodeStr).getSupportedLanguages();
	        String currentCountryLanguage = null;
	        
	        // With several country languages, they are walked in country order. Every CMS file for
	        // the first language that has any file is added, and the search then stops.
	        if (countrysupportedLanauges != null && countrysupportedLanauges.length > 1) {
		        boolean modificationStarted = false; 
		        for (String countryLanguage : countrysupportedLanauges) {
		            currentCountryLanguage = countryLanguage.toLowerCase(Locale.US);
		            // Try to match any with this dialect
		            modificationStarted = false;
		            for(int i=0; i<cmsSupportedFiles.length; i++) {
				    	String cmsFileName =  cmsSupportedFiles[i];
				    	EngineResource currentResource = EngineConfiguration.parseEngineResource(cmsFileName);
				    	if (currentResource == null) continue;
		
				    	
				    	String engineResourceDialect = currentResource.getDialect().toLowerCase(Locale.US);
				    	engineResourceDialect = engineResourceDialect.replace("-", "_");
				    	if(currentCountryLanguage.equals(engineResourceDialect)) {
				    	    if (filesToDownloadSB.length() > 0) {
					    	    filesToDownloadSB.append(",");
					    	}
				    	    
				    		filesToDownloadSB.append(cmsFileName);
				    		modificationStarted = true;
				    	}
		           
				    }

	                if (modificationStarted) {
	                    break;
	                }     
		        }
	        } else {
	            // With one language or none, every CMS file whose dialect starts with "en" is
	            // added.
	            for(int i=0; i<cmsSupportedFiles.length; i++) {
	                String cmsFileName =  cmsSupportedFiles[i];
	                EngineResource currentResource = EngineConfiguration.parseEngineResource(cmsFileName);
	                if (currentResource == null) continue;
                
	                
	                String engineResourceDialect = currentResource.getDialect().toLowerCase(Locale.US);
	                engineResourceDialect = engineResourceDialect.replace("-", "_");
	                if(engineResourceDialect.startsWith("en")) {
	                    if (filesToDownloadSB.length() > 0) {
	                        filesToDownloadSB.append(",");
	                    }
	                    
	                    filesToDownloadSB.append(cmsFileName);
	                }
               
	            }
	        }
	        
	        
	    }
	    
	    if (filesToDownloadSB.length() == 0) {
	    	// Last resort: the first CMS entry, so the chosen list is never empty here.
	    	filesToDownloadSB.append(cmsSupportedFiles[0]);
	    }
	    
	    ArrayList<EngineResource> newEngineResources = EngineConfiguration.getInstalledResources(filesToDownloadSB.toString());
	    ArrayList<EngineResource> oldEngineResources = EngineConfiguration.getInstalledResources(this.getAcnlpSettings().getInstalledResourcesFilenames());
        // Chosen resources equal to installed ones are removed from the clone, leaving only files
        // still to download.
        filesToDownload = (ArrayList<EngineResource>)newEngineResources.clone();
	    
	    // If there are no old installed resources - all new ones should be downloaded
	    if ( oldEngineResources != null ) {
	        for( EngineResource newEngineResource : newEngineResources ) {
                for( EngineResource oldeEngineResource : oldEngineResources ) {
                    if (newEngineResource != null && oldeEngineResource != null && newEngineResource.equals(oldeEngineResource)) {
                        filesToDownload.remove(newEngineResource);
                    }
                }
            }
	        
            Log.d(TAG, "getFilesToDownloadBySupportedDialects() : Those are the installed files : " + oldEngineResources );
            Log.d(TAG, "getFilesToDownloadBySupportedDialects() : The following files should be downloaded : " + filesToDownload );
            
            lastFilesToDownloadList = filesToDownload;
        }

        return filesToDownload;
    }
    

    public String getSimCountryIso() {
            
        // The country comes from the first three digits of the SIM operator code, the MCC, looked
        // up in MccTable; getSimCountryIso is only logged.
        TelephonyManager tm=(TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
        String isoCode = tm.getSimCountryIso();
        String operatorCode = tm.getSimOperator();
        
        if (operatorCode != null && !operatorCode.isEmpty()) {
            operatorCode = operatorCode.substring(0,3);
        } else {
            Log.d(TAG, "No SIM operator code available - fallback to 425 - Israel");
        	// With no operator code, "425" is used, and "il" is used when the table has no entry.
        	operatorCode = "425";
        }


        String countryIsoCode = MccTable.countryCodeForMccUpperCase(Integer.parseInt(operatorCode));
        
        if (countryIsoCode == null || countryIsoCode.isEmpty()) {
            countryIsoCode = "il"; //Israel
        }

        Log.d(TAG, "TelephonyManager / getSimCountryIso() : operator code - " + operatorCode + " ; Operator countryCode - " + countryIsoCode + " ; Current country iso code - " + isoCode);
        
        return countryIsoCode;
    }

    
	/**
	 * Parses the raw countries JSON and sorts it once, then keeps it. If the resource is missing,
	 * the field stays null, so the next call tries again.
	 */
	public Countries getCountriesResource() {
        if (countries == null) {

            Gson gson = new Gson();
            try {
                InputStream is =  getAppContext().getResources().openRawResource(R.raw.countries);
                InputStreamReader isr = new InputStreamReader(is);
                countries = gson.fromJson(isr, Countries.class);
                countries.sortCountries();
            } catch (Resources.NotFoundException e) {
                Log.e(TAG, "Error reading countries from resources", e);
                countries = null;
            }
        }

        return countries;
	}
	
	//This function returns the dialects supported by the CMS files for the current user location
	// List is ordered by the languages of the current user location
	public List<String> getAvailableDialects() {
	    // Walks the country's languages in order and adds each normalized dialect once if some CMS
	    // file has it. For example, country languages ["fr_BE","nl-BE"] and CMS dialects nl_be and
	    // en_us give ["nl_be"]. The settings must hold a CMS file list, since split is called on
	    // it directly.
	    List <String>dialects = new ArrayList<String>();
        String isoCodeStr = getSimCountryIso(); 
        if (isoCodeStr == null ||  isoCodeStr.isEmpty()) {
            isoCodeStr = "il"; //Israel
        }
        
        String[] countryDialects = getCountriesResource().getCountry(isoCodeStr).getSupportedLanguages();
        
        
        
        String[] supportedCmsDialectsSplitted = getAcnlpSettings().getSupportedResourcesFileNames().split(","); // en_us,fr_fr,fr_be,...
        ArrayList<String> installedCountryDialects = new ArrayList<String>(); // not in use
        EngineResource currentDialect = null;
        
        for(String countryDialect : countryDialects) {
            countryDialect = countryDialect.toLowerCase(Locale.US);
            countryDialect = countryDialect.replaceAll("-", "_");

            for(String supportedDialect : supportedCmsDialectsSplitted) {
                currentDialect = EngineConfiguration.parseEngineResource(supportedDialect);
                if (currentDialect == null) continue;
                String currentDialectStr = currentDialect.getDialect().toLowerCase(Locale.US);
                currentDialectStr = currentDialectStr.replaceAll("-", "_");
                if (countryDialect.equals(currentDialectStr) ) {
                    if (!dialects.contains(currentDialectStr)) {
                        dialects.add(currentDialectStr);
                        // Moves to the next country dialect after the first match that adds a new
                        // entry.
                        break;
                    }
                            
                }
            }
        }
        
        return dialects;
	}
	
	
	/**
	 * Returns -1 while the service is unbound, otherwise the service's code; only a 0 marks the
	 * engine as prepared.
	 */
	private int recognizePrepare(int lNLPType, AcNlpRecAndPrepParamList paramList) throws RemoteException {
		Log.d(TAG, "recognizePrepare() : lNLPType-" + lNLPType + " ; AcNlpRecAndPrepParamList-" + paramList);
		int ret;
		if (service == null) {
			ret = -1;
		} else {
			Gson gson = new Gson();
			String paramListStr;
			
			paramListStr = gson.toJson(paramList);
			paramListStr = "";
	
			Log.d(TAG, "recognizePrepare paramList: " + paramListStr);
			ret = service.recognizePrepare(lNLPType, paramListStr);
			
			if (ret == 0) {
				recognizePrepare = true;
			}
		}
		return ret;
	}
	
	/**
	 * Combines contact sources as bits. Enterprise adds 4 when both CMS-level and user-level
	 * enterprise are on, and private adds 2 under the same rule. For example, both on gives 6 and
	 * neither gives 0.
	 */
	private int getRecognitionContactsFlag() {
		int flag = 0;
		if(getAcnlpSettings().isEnterpriseEnabled() &&
			getAcnlpSettings().isUserEnterpriseEnabled()) { 
			   flag |= 4;
		}
		if (getAcnlpSettings().isPrivateEnabled() &&
			getAcnlpSettings().isUserPrivateEnabled()) {
			flag |= 2;
		}
		Log.d(TAG, "Contact ASR Flag is: " + flag);
		return flag;
	}

	public int recognizeDevices(AcNlpRecParamList paramList) throws RemoteException {
		// 16 is the operation code the recognized callback routes to recognizedDevices.
		return recognize(16, paramList);
	}

	public int recognizeDynamic(AcNlpRecParamList paramList) throws RemoteException {
		// 8 is the operation code the recognized callback routes to recognizedDynamic.
		return recognize(8, paramList);
	}

	public int recognizeContacts(AcNlpRecParamList paramList) throws RemoteException {
		return recognize(getRecognitionContactsFlag(), paramList);
	}

	
	/**
	 * If the engine is not prepared, it first prepares with an empty parameter object, and a
	 * failed prepare returns that code without recognizing. recognizePrepare is cleared after each
	 * step, so every recognize starts unprepared unless a prepared callback intervenes.
	 */
	private int recognize(int lNLPType, AcNlpRecParamList paramList) throws RemoteException {
		Log.d(TAG, "recognize() : Calling recognizePrepare & Recognize : lNLPType-" + lNLPType + " ; AcNlpRecParamList-" + paramList);
		int ret;
		
		if (service == null) {
			ret = -1;
		} else {
				
			if (recognizePrepare == false) {
				//make prepare
				AcNlpRecAndPrepParamList paramList2 = new AcNlpRecAndPrepParamList();
				
				ret = recognizePrepare(lNLPType, paramList2);
				recognizePrepare = false;
		
				if (ret != 0) {
					Log.d(TAG, "recognize prepare error");
					return ret;
				}
			}
			Gson gson = new Gson();
			String paramListStr;
	
			paramListStr = gson.toJson(paramList);
			paramListStr = "";
	
			Log.d(TAG, "calling recognize with paramList: " + paramListStr);
			ret = service.recognize(paramListStr);
			Log.d(TAG, "Recognize return " + ret);
			recognizePrepare = false;
		}		
		return ret;
	}
		
	/**
	 * Asks the engine to end recognition with results set to "false"; returns -1 while the service
	 * is unbound.
	 */
	private int recognizeEnd() throws RemoteException {
		AcNlpRecEndParamList paramList = new AcNlpRecEndParamList();
		
		paramList.results = "false";
		int ret = -1;
		if (service != null) {
			Gson gson = new Gson();
			String paramListStr;
			paramListStr = gson.toJson(paramList);
	
			Log.d(TAG, "recognizeEnd() : AcNlpRecParamList - " + paramListStr);
	
			ret = service.recognizeEnd(paramListStr);
		}

		return ret;
	}

	public int cancelRecognition() {
	    // Raised before the call so the recognized callback reports USER_ABORT and does not call
	    // recognizeEnd again.
	    userCanceledRecognition = true; 
	    int result = -1;
	    
	    try {
	        result = recognizeEnd();
        } catch (RemoteException e) {
            result = -1; 
        }
	  
	    return result;
	}
	

	/**
	 * Returns IDLE while unbound, and also when the engine's state string names no
	 * AcNlpEngineState constant.
	 */
	private AcNlpEngineState getEngineState() throws RemoteException {
		AcNlpEngineState state = AcNlpEngineState.IDLE;
		// app should be connected
	

		if (service != null) {
			String tmp = service.getEngineState();
			try {
				state = AcNlpEngineState.valueOf(tmp);
			} catch (Exception e) {
			}
		}

		return state;
	}

	
	private int init(AcNlpInitParams initParams) throws RemoteException {
		int nErr = -1;

		if (service == null) {
			Log.d(TAG, "Service not yet initiated");
			return -1;
		}
		
		Gson gson = new Gson();
		String initParamsStr = gson.toJson(initParams);
		
		// acNlpUICallback is registered here, so engine events start arriving only after a
		// successful init call.
		nErr =  service.init(initParamsStr, acNlpUICallback);

		return nErr;

	}
	

	/**
	 * Clears isEngineInitialized only when terminate returns normally; a RemoteException is logged
	 * and rethrown to the caller.
	 */
	private int terminate(int lTimeOutToClose) throws RemoteException {
				int nErr = -1;

				if (service == null) {
					return -1;
				}
				try {
					nErr = service.terminate(lTimeOutToClose);
					isEngineInitialized = false;
					
				} catch (RemoteException e) {
					Log.e(TAG, "Error terminating engine service", e);
					throw e;
				}
				return nErr;
	}
	

    /**
     * With a forced update, it ends any recognition, terminates with a zero timeout and runs
     * initACNLP again. It then always refreshes enterprise contacts. A RemoteException from
     * terminate skips both initACNLP and updateEnterpriseContacts.
     */
    public void restartEngine(boolean shouldForcePABUpdate) {
                        
        try {

            if (shouldForcePABUpdate) {
                //stop engine and do restart
                try {
                    if (getEngineState() == AcNlpEngineState.RECOGNIZE) {
                        recognizeEnd();
                    }
                } catch (Exception e) {
                    
                }
                
                Log.d(TAG, "Calling terminate");
                terminate(0);
                Log.d(TAG, "Calling initACNLP");
                initACNLP();
            }
            
            Log.d(TAG, "Calling updateEngine");
            updateEnterpriseContacts();
        } catch (RemoteException e) {
        }
    }
	

	private int listSet( AcNlpContactLists grammarList) throws RemoteException {
		int nErr = -1;
		if (service == null) {
			return nErr;
		}
		// Only fields marked with Expose are serialized, and emojis are stripped from the JSON
		// before it is sent.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		String grammarListStr = gson.toJson(grammarList, AcNlpContactLists.class);
		grammarListStr = EmojiParser.removeAllEmojis(grammarListStr);

		Log.d(TAG, "listSet grammarList: " + grammarListStr);

		nErr = listSet(grammarListStr);

		return nErr;

	}
	
	private int listSetInfo() throws RemoteException {
		
		// Status query for the type 2 grammar, the code this class uses for private lists;
		// isPABExists reads its return code.
		String grammarListInfo = "{\"grammars\": [{\"type\": 2,\"info\": \"status\"}]}";

		return listSet(grammarListInfo);
	}
	
	private int listSet(String grammarList) throws RemoteException {
		
		// Returns -1 while the service is unbound, otherwise the service's code.
		return (service == null) ? -1 : service.listSet(grammarList);
	}
	
}
