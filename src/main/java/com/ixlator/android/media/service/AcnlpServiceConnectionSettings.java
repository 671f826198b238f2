package com.ixlator.android.media.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlator.android.media.acnlp.EngineResource;
import com.ixlator.android.media.acnlp.data.AcNlpListSetResult;
import com.google.gson.Gson;

/**
 * The Class AcnlpServiceConnectionSettings is used to store the settings of the Acnlp Service
 * Connection. Settings can optionally be persisted in SharedPreferences.
 */
public class AcnlpServiceConnectionSettings {

    private static final String ACNLP_SETTINGS_SHARED_NAME = "AcnlpSettings";

    private static final String ACNLP_SETTINGS_KEY = "AcnlpSettingsKey";

    /**
     * Off by default: setters and resetSettings change only memory until
     * setSaveSettingsLocaly(true) is called.
     */
    private static boolean saveSettingsLocaly = false;

    /** The settings data SharedPreferences storage. */
    private static SharedPreferences settingsData = null;
    static {
        // Runs on first use of this class and needs AcNlpServiceConnection to hold an app context
        // by then, or class loading fails.
        settingsData = AcNlpServiceConnection.getInstance().getAppContext()
                .getSharedPreferences(ACNLP_SETTINGS_SHARED_NAME, Context.MODE_PRIVATE);
    }

    // Keep all internal settings here (that should persist application restarts)
    // Be careful when adding new settings here, you have to be sure that all previusly saved
    // settings will be loaded fine and new settings will have valid values after loading.
    private EngineResource currentRecognitionResource;
    private String supportedResourcesFileNames = null;
    private String installedResourcesFilenames = null;
    private String lastPrivateContactsCheckSumMD5;
    private boolean enterpriseEnabled;
    private boolean privateEnabled;
    private boolean cmsEnterpriseSupported;
    private boolean cmsPrivateSupported;
    /**
     * User flags default to true, while the other flags default to false; resetSettings restores
     * the same values.
     */
    private boolean userEnterpriseEnabled = true;
    private boolean userPrivateEnabled = true;
    /**
     * Every field here is serialised by Gson, so renaming or retyping one makes previously saved
     * JSON load with that field missing.
     */
    private AcNlpListSetResult lastPrivateListSetResult;

    /**
     * Instantiates a new acnlp settings.
     */
    public AcnlpServiceConnectionSettings() {
        super();
    }

    /**
     * Instantiates a copy of the other settings.
     * 
     * @param otherSettings
     *            the other settings
     */
    public AcnlpServiceConnectionSettings(AcnlpServiceConnectionSettings otherSettings) {
        super();

        // Object fields are shared with the source rather than deep-copied; only the reference is
        // taken.
        this.currentRecognitionResource = otherSettings.getCurrentRecognitionResource();
        this.supportedResourcesFileNames = otherSettings.getSupportedResourcesFileNames();
        this.installedResourcesFilenames = otherSettings.getInstalledResourcesFilenames();
        this.lastPrivateContactsCheckSumMD5 = otherSettings.getLastPrivateContactsCheckSumMD5();
        this.enterpriseEnabled = otherSettings.isEnterpriseEnabled();
        this.privateEnabled = otherSettings.isPrivateEnabled();
        this.cmsEnterpriseSupported = otherSettings.isCmsEnterpriseSupported();
        this.cmsPrivateSupported = otherSettings.isCmsPrivateSupported();
        this.userEnterpriseEnabled = otherSettings.isUserEnterpriseEnabled();
        this.userPrivateEnabled = otherSettings.isUserPrivateEnabled();
        this.lastPrivateListSetResult = otherSettings.getLastPrivateListSetResult();
    }

    /**
     * Instantiates a new acnlp settings instance. The acnlpSettingsJson is JSON string representing
     * the settings. It will be converted into current settings instance.
     * 
     * @param acnlpSettingsJson
     *            the acnlp settings json
     */
    public AcnlpServiceConnectionSettings(String acnlpSettingsJson) {
        super();

        Gson gson = new Gson();
        // Gson builds a throwaway instance only to copy its fields; a null or empty JSON string
        // gives a null result and the following getter calls throw.
        AcnlpServiceConnectionSettings otherSettings = gson.fromJson(acnlpSettingsJson,
                AcnlpServiceConnectionSettings.class);

        this.currentRecognitionResource = otherSettings.getCurrentRecognitionResource();
        this.supportedResourcesFileNames = otherSettings.getSupportedResourcesFileNames();
        this.installedResourcesFilenames = otherSettings.getInstalledResourcesFilenames();
        this.lastPrivateContactsCheckSumMD5 = otherSettings.getLastPrivateContactsCheckSumMD5();
        this.enterpriseEnabled = otherSettings.isEnterpriseEnabled();
        this.privateEnabled = otherSettings.isPrivateEnabled();
        this.cmsEnterpriseSupported = otherSettings.isCmsEnterpriseSupported();
        this.cmsPrivateSupported = otherSettings.isCmsPrivateSupported();
        this.userEnterpriseEnabled = otherSettings.isUserEnterpriseEnabled();
        this.userPrivateEnabled = otherSettings.isUserPrivateEnabled();
        this.lastPrivateListSetResult = otherSettings.getLastPrivateListSetResult();
    }

    /**
     * Sets the savesettingslocaly.
     * 
     * @param saveSettingsLocaly
     *            the new savesettingslocaly
     */
    public static void setSaveSettingsLocaly(boolean saveSettingsLocaly) {
        AcnlpServiceConnectionSettings.saveSettingsLocaly = saveSettingsLocaly;
    }

    /**
     * Loads the old settings if exist and returns the settings. Static method used to load the
     * service settings. Returns the previously saved settings content into settings instance.
     * Returns default values if there are no saved settings (the same as creates default instance).
     * 
     * @return the acnlp settings
     */
    public static AcnlpServiceConnectionSettings loadOldSettings() {
        AcnlpServiceConnectionSettings settings;
        // A missing key yields null, which selects the default instance below.
        String oldSettingsString = settingsData.getString(ACNLP_SETTINGS_KEY, null);

        if (oldSettingsString != null) {
            Gson gson = new Gson();
            // Gson fills fields without running the field initialisers, so a boolean absent from
            // the saved JSON loads as false, not true.
            settings = gson.fromJson(oldSettingsString, AcnlpServiceConnectionSettings.class);
        } else {
            // Create default settings
            settings = new AcnlpServiceConnectionSettings();
        }

        return settings;
    }

    /**
     * Returns the JSON representation of the current settings instance.
     * 
     * @return the JSON string of the settings
     */
    private String toJson() {
        Gson temp = new Gson();
        return temp.toJson(this, AcnlpServiceConnectionSettings.class);
    }

    /**
     * Save the current settings into the settings persistent storage.
     * 
     * @return returns true if the setting successfully saved
     */
    private boolean saveSettings() {
        boolean ret = false;
        // Returning false here means persistence is off, not that a write failed.
        if (!saveSettingsLocaly)
            return ret;

        String settingsJson = toJson();
        SharedPreferences.Editor editor = settingsData.edit();
        editor.putString(ACNLP_SETTINGS_KEY, settingsJson);
        // commit writes synchronously and reports success; callers of the setters ignore the
        // result.
        ret = editor.commit();

        return ret;
    }

    /**
     * Resets the settings to the default values and clears the persistent storage if used.
     * 
     * @return returns true
     */
    public boolean resetSettings() {
        currentRecognitionResource = null;

        supportedResourcesFileNames = null;
        installedResourcesFilenames = null;
        lastPrivateContactsCheckSumMD5 = null;

        enterpriseEnabled = false;
        privateEnabled = false;
        cmsEnterpriseSupported = false;
        cmsPrivateSupported = false;
        userEnterpriseEnabled = true;
        userPrivateEnabled = true;

        lastPrivateListSetResult = null;

        if (saveSettingsLocaly) {
            // clean the persistent storage also
            SharedPreferences.Editor editor = settingsData.edit();
            // Putting null removes the key, so loadOldSettings falls back to defaults afterwards.
            editor.putString(ACNLP_SETTINGS_KEY, null);
            editor.commit();
        }

        return true;
    }

    /**
     * Gets the current recognition resource.
     * 
     * @return the current recognition resource
     */
    public EngineResource getCurrentRecognitionResource() {
        return currentRecognitionResource;
    }

    /**
     * Sets the current recognition resource.
     * 
     * @param currentRecognitionResource
     *            the new current recognition resource
     */
    public void setCurrentRecognitionResource(EngineResource currentRecognitionResource) {
        this.currentRecognitionResource = currentRecognitionResource;

        // Each setter persists the full settings JSON immediately, so a batch of updates causes
        // one write per setter.
        saveSettings();
    }

    /**
     * Gets the supported resources file names.
     * 
     * @return the supported resources file names
     */
    public String getSupportedResourcesFileNames() {
        return supportedResourcesFileNames;
    }

    /**
     * Sets the supported resources file names.
     * 
     * @param supportedResourcesFileNames
     *            the new supported resources file names
     */
    public void setSupportedResourcesFileNames(String supportedResourcesFileNames) {
        this.supportedResourcesFileNames = supportedResourcesFileNames;

        saveSettings();
    }

    /**
     * Gets the installed resources filenames.
     * 
     * @return the installed resources filenames
     */
    public String getInstalledResourcesFilenames() {
        return installedResourcesFilenames;
    }

    /**
     * Sets the installed resources filenames.
     * 
     * @param installedResourcesFilenames
     *            the new installed resources filenames
     */
    public void setInstalledResourcesFilenames(String installedResourcesFilenames) {
        this.installedResourcesFilenames = installedResourcesFilenames;

        saveSettings();
    }

    /**
     * Checks for the Enterprise recognition support.
     * 
     * @return true, if Enterprise recognition is supported
     */
    public boolean isEnterpriseEnabled() {
        return enterpriseEnabled;
    }

    /**
     * Sets the Enterprise recognition support.
     * 
     * @param enterpriseEnabled
     *            the new Enterprise recognition support
     */
    public void setEnterpriseEnabled(boolean enterpriseEnabled) {
        this.enterpriseEnabled = enterpriseEnabled;

        saveSettings();
    }

    /**
     * Checks if CMS Enterprise recognition is supported.
     * 
     * @return true, if CMS recognition is supported
     */
    public boolean isCmsEnterpriseSupported() {
        return cmsEnterpriseSupported;
    }

    /**
     * Sets the flag of the CMS Enterprise recognition support.
     * 
     * @param cmsEnterpriseSupported
     *            the new flag of the CMS Enterprise recognition support
     */
    public void setCmsEnterpriseSupported(boolean cmsEnterpriseSupported) {
        this.cmsEnterpriseSupported = cmsEnterpriseSupported;

        saveSettings();
    }

    /**
     * Gets the last private contacts md5 check sum.
     * 
     * @return the last private contacts md5 check sum
     */
    public String getLastPrivateContactsCheckSumMD5() {
        return lastPrivateContactsCheckSumMD5;
    }

    /**
     * Sets the last private contacts md5 checksum.
     * 
     * @param lastPrivateContactsCheckSumMD5
     *            the new last private contacts md5 checksum
     */
    public void setLastPrivateContactsCheckSumMD5(String lastPrivateContactsCheckSumMD5) {
        this.lastPrivateContactsCheckSumMD5 = lastPrivateContactsCheckSumMD5;

        saveSettings();
    }

    /**
     * Checks if Private recognition is supported.
     * 
     * @return true, if Private recognition is supported
     */
    public boolean isPrivateEnabled() {
        return privateEnabled;
    }

    /**
     * Sets the Private recognition support.
     * 
     * @param isPrivate
     *            the new Private recognition support
     */
    public void setPrivateEnabled(boolean isPrivate) {
        this.privateEnabled = isPrivate;

        saveSettings();
    }

    /**
     * Checks if CMS Private recognition supported.
     * 
     * @return true, if CMS Private recognition supported
     */
    public boolean isCmsPrivateSupported() {
        return cmsPrivateSupported;
    }

    /**
     * Sets the CMS Private recognition supported.
     * 
     * @param cmsPrivateSupported
     *            the new CMS Private recognition supported
     */
    public void setCmsPrivateSupported(boolean cmsPrivateSupported) {
        this.cmsPrivateSupported = cmsPrivateSupported;

        saveSettings();
    }

    /**
     * Checks if the user specified to enable or disable Enterprise recognition.
     * 
     * @return true, if is user Enterprise enabled
     */
    public boolean isUserEnterpriseEnabled() {
        return userEnterpriseEnabled;
    }

    /**
     * Sets the user Enterprise enabled.
     * 
     * @param userEnterpriseEnabled
     *            the new user Enterprise enabled
     */
    public void setUserEnterpriseEnabled(boolean userEnterpriseEnabled) {
        this.userEnterpriseEnabled = userEnterpriseEnabled;

        saveSettings();
    }

    /**
     * Checks if the user specified to enable or disable Private recognition.
     * 
     * @return true, if is user Private enabled
     */
    public boolean isUserPrivateEnabled() {
        return userPrivateEnabled;
    }

    /**
     * Sets the user Private enabled.
     * 
     * @param userPrivateEnabled
     *            the new user Private enabled
     */
    public void setUserPrivateEnabled(boolean userPrivateEnabled) {
        this.userPrivateEnabled = userPrivateEnabled;

        saveSettings();
    }

    /**
     * Gets the last private list set result.
     * 
     * @return the last Private list set result
     */
    public AcNlpListSetResult getLastPrivateListSetResult() {
        return lastPrivateListSetResult;
    }

    /**
     * Sets the last Private list set result.
     * 
     * @param lastPrivateListSetResult
     *            the new last Private list set result
     */
    public void setLastPrivateListSetResult(AcNlpListSetResult lastPrivateListSetResult) {
        this.lastPrivateListSetResult = lastPrivateListSetResult;

        saveSettings();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AcnlpServiceConnectionSettings{");
        sb.append("currentRecognitionResource=").append(currentRecognitionResource);
        sb.append(", supportedResourcesFileNames='").append(supportedResourcesFileNames)
                .append('\'');
        sb.append(", installedResourcesFilenames='").append(installedResourcesFilenames)
                .append('\'');
        sb.append(", lastPrivateContactsCheckSumMD5='").append(lastPrivateContactsCheckSumMD5)
                .append('\'');
        sb.append(", enterpriseEnabled=").append(enterpriseEnabled);
        sb.append(", privateEnabled=").append(privateEnabled);
        sb.append(", cmsEnterpriseSupported=").append(cmsEnterpriseSupported);
        sb.append(", cmsPrivateSupported=").append(cmsPrivateSupported);
        sb.append(", userEnterpriseEnabled=").append(userEnterpriseEnabled);
        sb.append(", userPrivateEnabled=").append(userPrivateEnabled);
        sb.append(", lastPrivateListSetResult=").append(lastPrivateListSetResult);
        sb.append('}');
        return sb.toString();
    }
}
