/*
 * Coordinates an app with an AcNlp speech recognition service connection, all through static
 * members. initVocanom configures the connection settings, starts the audio service, registers a
 * contact-change callback and copies bundled assets into the engine folder. A recognition language
 * is picked from the device language and enabled keyboard locales, and the needed files are
 * downloaded and extracted; the outcome only sets two private flags, shouldRestartEngine and
 * shouldForcePABUpdate. updateChanges consumes those flags: it restarts the engine, pushes a
 * rebuilt contact list, records whether the engine is initialized and notifies the one registered
 * listener. Contact changes and waitInit run that sequence on new background threads, which write
 * the same static fields that callers read.
 */
package com.oblezo.android.vocanom;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.RemoteException;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.ixlator.android.downloadutilities.DownloadUtils;
import com.ixlator.android.downloadutilities.IDownloadProgressListener;
import com.ixlator.android.media.acnlp.EngineConfiguration;
import com.ixlator.android.media.acnlp.EngineDownloadResult;
import com.ixlator.android.media.acnlp.EngineResource;
import com.ixlator.android.media.acnlp.data.AcNlpListSetResult;
import com.ixlator.android.media.acnlp.data.AcNlpRecParamList;
import com.ixlator.android.media.interfaces.IAcnlpGeneralCallback;
import com.ixlator.android.media.service.AcNlpServiceConnection;
import com.ixlator.android.media.service.AcnlpServiceConnectionSettings;
import com.ixlator.android.media.vreModels.VREBaseContactObject;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class VocanomManager {
	
	private static final String TAG = "VocanomManager";
	
    /**
     * Requested by contact changes, waitInit or a download result; updateChanges clears it as it
     * restarts the engine, so each request causes one restart.
     */
    private static boolean shouldRestartEngine = false;
    /**
     * Requested by contact changes, a dialect switch or a download result; updateChanges clears it
     * and pushes a fresh contact list to the service.
     */
    private static boolean shouldForcePABUpdate = false;
    /**
     * Starts true; listSetCallback sets it false when the service begins a list set and back to
     * true when it ends, whether or not that succeeded.
     */
    public static boolean isListSetFinished = true;
    /**
     * Forced to false while a restart is pending, then set by updateChanges from the connection's
     * own reported state.
     */
    public static boolean isEngineInitlalized = false;
    /**
     * Guards the no-argument initVocanom so its defaults and init run only once; the overload
     * taking settings does not check it.
     */
    public static boolean isManagerInitlalized = false;
    
    /**
     * Holds at most one listener; registering again replaces the previous one.
     */
    public static VocaContactListSetCallback vocaContactListSetCallback = null;
    public static VocaEngineInitiliazedCallback vocaEngineInitiliazedCallback = null;
    

    /**
     * Registered with BaseSyncContacts in init. Each change starts a new thread, so the notifier
     * is not blocked by an engine restart or a full contact read.
     */
    private static BaseSyncContacts.VocaCallBack vocaCallback = new BaseSyncContacts.VocaCallBack() {

        @Override
        public void onChange() {
            Log.d(TAG, "onChange vocacallback");
            Log.d(TAG, "isEngineConnected: " + AcNlpServiceConnection.getInstance().isEngineConnected());
            Log.d(TAG, "isEngineInitialized: " + AcNlpServiceConnection.getInstance().isEngineInitialized());
            Thread t = new Thread(new Runnable(){
                public void run() {
                    if(!AcNlpServiceConnection.getInstance().isEngineConnected()){
                    }

                    // Before initialization the change is only logged and no flag is set, so
                    // nothing is queued for a later updateChanges.
                    if(!AcNlpServiceConnection.getInstance().isEngineInitialized()){
                        Log.d(TAG, "Callback is called before engine is initialized");
                    }
                    else{
                        // Both flags are set so updateChanges restarts the engine first and then
                        // sends the changed contacts to it.
                        shouldForcePABUpdate = true;
                        shouldRestartEngine = true;
                        updateChanges();
                    }
                }
            });
            t.start(); //Start thread
        }
    };

    /**
     * Installed by updateVocanomContacts just before contacts are handed over; it tracks progress
     * in isListSetFinished and forwards completion to the registered listener even when the list
     * set failed.
     */
    private static IAcnlpGeneralCallback listSetCallback = new IAcnlpGeneralCallback() {
		
		@Override
		public void listSetStarted(LIST_SET_TYPE type) {
			isListSetFinished = false;
		}
		
		@Override
		public void listSetFinished(LIST_SET_TYPE type, boolean success,
				AcNlpListSetResult result) {
			isListSetFinished = true;
			if(vocaContactListSetCallback != null)
				vocaContactListSetCallback.contactListSet();
		}
	};
	
    public static void registerVocaContactListSetCallback(VocaContactListSetCallback cb){
    	vocaContactListSetCallback = cb;
    }
    
    /**
     * The argument is not compared with the current listener; any call clears it.
     */
    public static void unregisterVocaContactListSetCallback(VocaContactListSetCallback cb){
    	vocaContactListSetCallback = null;
    }
    
    public static void registerVocaEngineInitiliazedCallback(VocaEngineInitiliazedCallback cb){
    	vocaEngineInitiliazedCallback = cb;
    }
    
    /**
     * Like the contact-list variant, this clears the listener whatever is passed.
     */
    public static void unregisterVocaEngineInitiliazedCallback(VocaEngineInitiliazedCallback cb){
    	vocaEngineInitiliazedCallback = null;
    }

    /**
     * Turns on enterprise and private resource support, makes sure the supported file names are
     * not null, enables local saving of settings and then runs init. The guard flag is set before
     * any work, so a second call does nothing.
     */
    public static void initVocanom(){
    	if(!isManagerInitlalized){
    		isManagerInitlalized = true;
	        Log.d(TAG, "initVocanom");
	        AcNlpServiceConnection.getInstance().setAppContext(AndroidAdapter.getContext());

    		AcnlpServiceConnectionSettings settings = AcNlpServiceConnection.getInstance()
    				.getAcnlpSettings();
    		settings.setCmsEnterpriseSupported(true);
    		settings.setCmsPrivateSupported(true);
    		// A null list of supported names is replaced by an empty string before the settings
    		// reach init.
    		if(settings.getSupportedResourcesFileNames() == null){
    			settings.setSupportedResourcesFileNames("");
    		}
    		settings.setPrivateEnabled(true);

    		if(settings.getSupportedResourcesFileNames() == null){
    			settings.setInstalledResourcesFilenames("");
    		}
    		AcnlpServiceConnectionSettings.setSaveSettingsLocaly(true);
    		
    		init(settings);

    	}
    	
    	
    }

    /**
     * Uses the caller's settings as given, with no defaults applied and no once-only guard, so
     * every call runs init again.
     */
    public static void initVocanom(AcnlpServiceConnectionSettings settings){
        AcNlpServiceConnection.getInstance().setAppContext(AndroidAdapter.getContext());
        init(settings);
    }

    /**
     * The context is set before the audio service starts, then the settings are applied and the
     * contact callback is registered. The engine itself is not started here; waitInit does that
     * through initACNLP.
     */
    private static void init(AcnlpServiceConnectionSettings settings){

        AcNlpServiceConnection.getInstance().setAppContext(AndroidAdapter.getContext());
        AcNlpServiceConnection.getInstance().startAudioService();
        AcNlpServiceConnection.getInstance().setAcnlpSettings(settings);
        BaseSyncContacts.setVocaCallBack(vocaCallback);

        // Bundled files are placed in the engine's configured folder as the last step.
        copyVocanomAssets(EngineConfiguration.getFolderName());

    }

    /**
     * Picks the dialect with getRecommendedRecognitionLanguage and delegates to the overload
     * below.
     */
    public static boolean downloadLanguageFiles(IDownloadProgressListener iDownloadProgressListener){
        String dialect = getRecommendedRecognitionLanguage();
        Log.d(TAG, "dialect = " + dialect);
        return downloadLanguageFiles(dialect, iDownloadProgressListener);
    }

    /**
     * Asks the connection which resources the dialect still needs. An empty list means no
     * download: the dialect may still be switched, and the result is true. Otherwise each file is
     * downloaded and extracted in order, and false is returned at the first failure. Once all
     * succeed, the extracted files are copied to the engine folder and the connection decides
     * whether a restart or contact update is due. Flags are only set here; the caller must run
     * updateChanges to apply them.
     */
    public static boolean downloadLanguageFiles(String dialect, IDownloadProgressListener iDownloadProgressListener){

        boolean result = false;
        String downloadPath, username, password;
        List<EngineResource> filesToDownload =
                AcNlpServiceConnection.getInstance().getFilesToDownloadBySupportedDialects(dialect);
        // Log files

        for(EngineResource resource : filesToDownload){
            Log.d(TAG, "resource lang: " + resource.getLanguageAsString());
            Log.d(TAG, "resource getUnformatedDialect: " + resource.getUnformatedDialect());
            Log.d(TAG, "resource getFullLanguageString: " + resource.getFullLanguageString());
            Log.d(TAG, "resource getEnterpriseListPath: " + resource.getEnterpriseListPath());
            Log.d(TAG, "resource resourceType: " + resource.resourceType);
        }

        // Download no file needed - in this case the current dialect should be used
        if(filesToDownload.size() == 0)
        {
            EngineResource resource =  AcNlpServiceConnection.getInstance().getAcnlpSettings().getCurrentRecognitionResource();
            // If the installed current resource is for another dialect, the engine must switch to
            // this one.
            if(!dialect.equals(resource.getDialect())){
                Log.d(TAG, "Dialect different, need to restart engine");
                // Takes the first installed resource of any type for the dialect; that list must
                // have at least one entry at this point.
                final EngineResource newResource = EngineConfiguration.getInstalledResourcesForTypeAndDialect(EngineResource.ResourceType.any,dialect).get(0);

                EngineConfiguration.setCurrentConfiguration2(newResource);
                shouldForcePABUpdate = true;
                shouldRestartEngine = true;
            }
            else{
                Log.d(TAG, "Dialect the same, no need to restart engine");
            }
            Log.d(TAG, "No files to download for dialects " + dialect);
            return true;
        }
        // Download files as needed
        else if(filesToDownload.size() > 0)
        {
            // download files
            for(EngineResource file : filesToDownload)
            {
                // File in the language folder on the server
                if(file.resourceType == EngineResource.ResourceType.lp) {

                    downloadPath = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.VOCA_LANGUAGE_PACK_PATH);
                    username = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.VOCA_LANGUAGE_PACK_DOWNLOAD_AUTH_USERNAME);
                    password = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.VOCA_LANGUAGE_PACK_DOWNLOAD_AUTH_PASSWORD);

                }
                // File in the enterprise folder on the server
                else
                {
                    downloadPath = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.VOCA_ENTERPRISE_PACK_PATH);
                    username = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.VOCA_ENTERPRISE_PACK_DOWNLOAD_AUTH_USERNAME);
                    password = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.VOCA_ENTERPRISE_PACK_DOWNLOAD_AUTH_PASSWORD);

                }
                // For example, a pack path ending in "/packs" and a file "x.tar" give
                // ".../packs/x.tar".
                downloadPath += "/" + file.fileName;
                Log.d(TAG, "Downloading file = " + downloadPath);
                // Download and extraction happen together; one false result ends the method, so
                // result is true whenever the loop completes.
                result = DownloadUtils.downloadAndExtractTarFile(AndroidAdapter.getContext(), downloadPath, username, password, iDownloadProgressListener);
                if(!result)
                {
                    Log.e(TAG, "Error downloading / extracting file : " + downloadPath);
                    return false;
                }
            }

            // all files downloaded and extracted successfuly
            // copy files to folder
            if(result)
            {
                Log.d(TAG, "All files downloaded successfully");
                // Moves everything extracted by the loop into the engine folder in one step, after
                // all downloads have succeeded.
                result = DownloadUtils.copyExtractedFileToFolder(AndroidAdapter.getContext(), EngineConfiguration.getFolderName());
                if(result) {
                    Log.d(TAG, "All files copied successfully");

                    EngineDownloadResult downloadResult;
                    // The connection receives every downloaded resource at once and reports which
                    // follow-up actions it needs.
                    downloadResult = AcNlpServiceConnection.getInstance().downloadFilesFinished(
                            filesToDownload.toArray(new EngineResource[filesToDownload.size()]));

                    if(downloadResult.shouldForcePABUpdate()){
                        shouldForcePABUpdate = true;
                    }
                    if(downloadResult.shouldRestartEngine()){
                        shouldRestartEngine = true;
                    }
                }

            }
        }
        return result;
    }
    
    /**
     * Joins the two comma lists into one. For example "a,b" and "c" give "a,b,c"; a null
     * enterprise list gives "a,b"; a null language list stores an empty string even when
     * enterprise files are given.
     */
    public static void setSupportedResourcesFileNames(String languageFiles, String enterpriseFiles){
    	
    	String cmsSuppotedEnterprises = enterpriseFiles;
    	String cmsSupportedLanguages = languageFiles;
    	String cmsSupportedFiles = "";
    	if(cmsSupportedLanguages != null){
    		cmsSupportedFiles = cmsSupportedLanguages;
    		if(cmsSuppotedEnterprises != null)
    			cmsSupportedFiles += "," + cmsSuppotedEnterprises;
    	}
    	
		// get acnlp settings
		AcnlpServiceConnectionSettings settings = AcNlpServiceConnection.getInstance().getAcnlpSettings();

		// set list of supported files
        settings.setSupportedResourcesFileNames(cmsSupportedFiles);
    }

    /**
     * True only when the service returns 0; any other code means the cancel was not accepted.
     */
    public static boolean cancelRecognition(){
    	Log.d(TAG, "cancelRecognition");
    	int result = -1;
    	result = AcNlpServiceConnection.getInstance().cancelRecognition();
    	Log.d(TAG, "Test: " + result);
    	return result==0;
    
    }
    
    /**
     * Starts contact recognition with an empty parameter list. A RemoteException leaves result at
     * -1, so the method returns false.
     */
    public static boolean recognizeContacts(){
    	Log.d(TAG, "recognizeContacts");
    	int result = -1;
    	AcNlpRecParamList paramList = new AcNlpRecParamList();
    	try {
			result = AcNlpServiceConnection.getInstance().recognizeContacts(paramList);
			Log.d(TAG, "Test: " + result);
		} catch (RemoteException e) {
			Log.d(TAG, "oops: " + e.getMessage());
		}
    	return result==0;
    }
	
	/**
	 * Same pattern as recognizeContacts but for dynamic recognition; true only on a return code of
	 * 0.
	 */
	public static boolean recognizeDynamicContacts(){
    	Log.d(TAG, "recognizeDynamicContacts");
    	int result = -1;
    	AcNlpRecParamList paramList = new AcNlpRecParamList();
    	try {
			result = AcNlpServiceConnection.getInstance().recognizeDynamic(paramList);
		} catch (RemoteException e) {
			Log.d(TAG, "oops: " + e.getMessage());
		}
    	return result==0;
    }
    
    /**
     * Same pattern for device recognition; a remote failure or any non-zero code gives false.
     */
    public static boolean recognizeDevices(){
    	Log.d(TAG, "recognizeDevices");
    	int result = -1;
    	AcNlpRecParamList paramList = new AcNlpRecParamList();
    	try {
			result = AcNlpServiceConnection.getInstance().recognizeDevices(paramList);
		} catch (RemoteException e) {
			Log.d(TAG, "oops: " + e.getMessage());
		}
    	return result==0;
    }
    

    /**
     * Reads the native contacts, copies the middle, given and family names into service contact
     * objects and hands the whole list to the service as private contacts. Null names stay null.
     */
    public static void updateVocanomContacts(){
    	Log.d(TAG,"Start updateVocanomContacts");
    	List<NativeContactObject> contacts = NativeContactUtils.getContactList(true);
        List<VREBaseContactObject> addressBook = new ArrayList<VREBaseContactObject>();
        for (NativeContactObject contact : contacts) {
            VREBaseContactObject vreContact = new VREBaseContactObject();

            // strip symbol characters (e.g. emoji) from the names
            String tmpName = contact.getNameMiddle();
            if (tmpName != null) {
                // \p{So} matches Unicode "other symbol" characters, so a name like "Ana☺" becomes
                // "Ana" while letters and digits are kept.
                tmpName = tmpName.replaceAll("\\p{So}+", "");
            }
            vreContact.setMiddleName(tmpName);
            tmpName = contact.getNameGiven();
            if (tmpName != null) {
                tmpName = tmpName.replaceAll("\\p{So}+", "");
            }
            vreContact.setFirstName(tmpName);

            tmpName = contact.getNameFamily();
            if (tmpName != null) {
                tmpName = tmpName.replaceAll("\\p{So}+", "");
            }
            vreContact.setLastName(tmpName);

            // AcNlp contact recognition is based on contact ID
            vreContact.setContactId(contact.getContactId() + "");

            addressBook.add(vreContact);
        }
     // Pass AcNlp the list of contacts
    	AcNlpServiceConnection.getInstance().setGeneralCallbackListener(listSetCallback);
    	AcNlpServiceConnection.getInstance().initPrivateContacts(addressBook, true);
    	
    	Log.d(TAG,"End updateVocanomContacts");
    	
    }
    
    /**
     * Returns at once; a new thread polls every 50 ms until the engine connects, then marks it
     * uninitialized, requests a restart, calls initACNLP and applies the pending changes.
     */
    public static void waitInit(){
        Thread t = new Thread(new Runnable(){
            public void run() {
                
                Log.d(TAG, "Init start");
                
                while(!AcNlpServiceConnection.getInstance().isEngineConnected()){
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }

                isEngineInitlalized = false;
                shouldRestartEngine = true;
                
                AcNlpServiceConnection.getInstance().initACNLP();
                updateChanges();
            }
        });
        t.start(); //Start thread
    }
    
    /**
     * Applies the restart before the contact update, so contacts go to the restarted engine. Each
     * flag is cleared before its action, so a request made by another thread during that action
     * stays set for the next call. The listener is notified on every call, whatever state was
     * read.
     */
    public static void updateChanges(){

        Log.d(TAG, "Update changes, shouldForcePABUpdate: " + shouldForcePABUpdate + " , shouldRestartEngine: " + shouldRestartEngine);
        if(shouldRestartEngine){
            shouldRestartEngine = false;
            isEngineInitlalized = false;
            AcNlpServiceConnection.getInstance().restartEngine(true);
        }
        
        if(shouldForcePABUpdate){
            shouldForcePABUpdate = false;
            updateVocanomContacts();
        }

        // Takes the engine's real state after any restart rather than assuming the restart
        // succeeded.
        isEngineInitlalized = AcNlpServiceConnection.getInstance().isEngineInitialized();
        
        if(vocaEngineInitiliazedCallback != null)
        	vocaEngineInitiliazedCallback.engineInitialized();
        
        Log.d(TAG, "Init end");
    }

    
    /**
     * Copies every file listed under the tmp_voca_files asset folder into destinationFolder under
     * the same name, replacing any existing file. A copy failure is logged, and the loop goes on
     * to the next file.
     */
    private static void copyVocanomAssets(String destinationFolder)
    {
    	AssetManager assetManager = AndroidAdapter.getContext().getAssets();
    	String[] files = null;
    	try {
    	    files = assetManager.list("tmp_voca_files");
    	} catch (IOException e) {
    	    Log.e("tag", "Failed to get asset file list.", e);
    	}
    	
    	for(String filename : files) {
    		Log.d(TAG, "Copying file: " + filename);
	       
	        InputStream in = null;
	        OutputStream out = null;
	       
	        try {
	            in = assetManager.open("tmp_voca_files/" + filename);
	            File outFile = new File(destinationFolder, filename);
	            out = new FileOutputStream(outFile);
	            copyFile(in, out);
	            in.close();
	            in = null;
	            out.flush();
	            out.close();
	            out = null;
	            
	            Log.d(TAG, "Copied file: " + filename + " to " + destinationFolder);
	        } catch(IOException e) {
	    	    Log.e("tag", "Failed to copy asset file: " + filename, e);       
	        }
    	}
	}
    
    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes read each time; a
     * 2500-byte asset is written as 1024, 1024 and 452. Closing the streams is left to the caller.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
    }


    /**
     * Combines the device language, an empty speech language and the set of enabled keyboard
     * locales, and lets the connection choose the dialect. Keyboard locales are gathered only when
     * a current input method subtype exists; otherwise the set is empty.
     */
    static public String getRecommendedRecognitionLanguage(){

        String deviceLanguage = ResourceManager.getLocalLanguage();
        String speechLanguage = "";
        Set<String> availableKeyboardLangs = new HashSet<String>();

        InputMethodManager imm = (InputMethodManager) AndroidAdapter.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        InputMethodSubtype currentInputMethod = imm.getCurrentInputMethodSubtype();
        if(currentInputMethod != null)
        {
            String currentKeyboardLocale = currentInputMethod.getLocale();

            // installed keyboards
            List<InputMethodInfo> imsList = imm.getEnabledInputMethodList();
            for (InputMethodInfo method : imsList)
            {
                List<InputMethodSubtype> submethods = imm.getEnabledInputMethodSubtypeList(method, true);
                for (InputMethodSubtype submethod : submethods)
                {
                    // Only subtypes in keyboard mode count; voice and other input modes are
                    // skipped.
                    if(submethod.getMode().equals("keyboard"))
                    {
                        // Lowercasing with Locale.US keeps the result independent of the device
                        // locale. The set drops duplicates, so "en_us" offered by two keyboards
                        // appears once.
                        String keyboardLang = submethod.getLocale().toLowerCase(Locale.US);
                        availableKeyboardLangs.add(keyboardLang);
                    }
                }
            }
        }

        return AcNlpServiceConnection.getInstance().getRecommendedRecognitionLanguage(deviceLanguage, speechLanguage, availableKeyboardLangs);
    }

    /**
     * Maps each available dialect to its language string and keeps the connection's order, so
     * index i here matches dialect i.
     */
    static public String[] getAvailableLanguages(){
        List<String> dialects = AcNlpServiceConnection.getInstance().getAvailableDialects();
        String[] languages = new String[dialects.size()];
        for(int i=0; i<dialects.size(); i++){
            languages[i] = EngineResource.getLanguageAsString(dialects.get(i));
        }
        return languages;
    }

    /**
     * Returns the first available dialect whose language string equals language exactly, or null
     * when language is null or nothing matches.
     */
    static public String getDialectByLanguage(String language){
        if(language != null){
            List<String> dialects = AcNlpServiceConnection.getInstance().getAvailableDialects();
            for(String dialect : dialects){
                String dialectLanguage = EngineResource.getLanguageAsString(dialect);
                if(language.equals(dialectLanguage)){
                    return dialect;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Reads the resource that the connection settings record as the current recognition resource.
     */
    static public EngineResource getUsedLanguage(){

        return AcNlpServiceConnection.getInstance().getAcnlpSettings().getCurrentRecognitionResource();

    }
    
    /**
     * Called once each time the service finishes setting a contact list, whatever the outcome.
     */
    public interface VocaContactListSetCallback{
    	void contactListSet();
    }
    
    /**
     * Called at the end of every updateChanges call; isEngineInitlalized holds the state read just
     * before.
     */
    public interface VocaEngineInitiliazedCallback{
    	void engineInitialized();
    }
}
