/*
 * Chooses which string table (STO) the app shows, keeps the domain's list of available languages
 * in preferences, and fetches newer language files from a server in the background. updateLanguage
 * is the entry point: it compares the device language with the last stored values, may start one
 * of two AsyncTasks (picked by a resource flag), and then picks the STO from local storage via
 * setCurrentLanguage. The outer instance and the tasks share newLanguageNative: updateLanguage
 * sets it, and doInBackground reads it and then clears it. After a successful download, XmlParser
 * parses the file and registered callbacks are notified. After a failure, the previous STO is
 * restored and a popup may be shown, once until the next success.
 */
package com.oblezo.android.pico.resource;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.DomainLanguageEntity;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.PopUpActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageManager {
    private static final String TAG = "LanguageManager";
    /**
     * Created lazily by getInstance; the constructor is private, so all callers share this one
     * instance.
     */
    private static LanguageManager instance = null;
    /**
     * Set to the device language by updateLanguage. The background tasks read it and then reset it
     * to null, so a task run without a fresh updateLanguage asks for the current STO's language
     * and version instead.
     */
    private String newLanguageNative;
    /**
     * Starts true. It is set to false after the first failed download, whether or not the popup
     * resource is enabled. A later successful parse sets it back to true.
     */
    private boolean showErrorMesssage = true; //used to not show error message twice
    /**
     * Refreshed in updateLanguage; the failure branch of each task uses it to start the popup
     * activity.
     */
    private Context context;
    /**
     * Static and unchecked: adding the same listener twice makes it be notified twice, and
     * listeners stay referenced until unregistered.
     */
    private static ArrayList<LanguageChangeCallback> languageChangeCallbackListeners = new ArrayList<LanguageChangeCallback>();

    /**
     * Called from onPostExecute, so on the main thread, after a downloaded language file has been
     * parsed.
     */
    public interface LanguageChangeCallback {
        void languageChanged();
    }

    private LanguageManager() {
        context = AndroidAdapter.getContext();
    }

    private enum LayoutViewTextType {
        TEXT,
        HINT,
        NONE
    }

    /**
     * Only the preference and the current STO's version change here; no download starts until
     * updateLanguage runs and needUpdate allows it.
     */
    public void setUserChosenLanguage(String id) {
        Log.d(TAG, "Language code = " + id);
        Prefs2.setString(Prefs2.PF.USER_CHOSEN_LANGUAGE, id);
        //set version to -1 for init the new selected language in the STO Parsing
        ResourceManager.getInstance().getCurrentSto().setVersion(-1);
    }

    public static LanguageManager getInstance() {
        if (instance == null) {
            instance = new LanguageManager();
        }
        return instance;
    }

    /**
     * Rebuilds the whole list. Entries flagged default are inserted at index 0 and the rest are
     * appended. Example: [fr, de(default), it] becomes [de, fr, it]. If two entries are flagged
     * default, the later one ends up first. A missing name, or the literal text "null", is
     * replaced by a display name derived from the code.
     */
    public void saveDomainLanguagesEntity(List<DomainLanguageEntity> domainLanguageEntities) {
        DomainLanguageList domainLanguageList = new DomainLanguageList();
        for (DomainLanguageEntity domainLanguageEntity : domainLanguageEntities) {
            String langName = domainLanguageEntity.getName();
            String langCode = domainLanguageEntity.getCode();
            boolean defaultLang = domainLanguageEntity.getDefaultLang();
            com.oblezo.mvutil.Log.d(TAG, "langName: " + langName);
            com.oblezo.mvutil.Log.d(TAG, "langCode: " + langCode);
            com.oblezo.mvutil.Log.d(TAG, "defaultLang: " + defaultLang);

            if (langName == null || langName.equals("null")) {
                langName = getLocalDisplayLanguageByCountryCode(langCode);
                com.oblezo.mvutil.Log.d(TAG, "getLocalDisplayLanguageByCountryCode langName: " + langName);
            }

            if(defaultLang) {
                domainLanguageList.domainLanguageList.add(0, new DomainLanguage(langCode, langName, defaultLang));
            }else {
                domainLanguageList.domainLanguageList.add(new DomainLanguage(langCode, langName, defaultLang));
            }
        }

        // Saved as JSON under AVAILABLE_LANGUAGES_OBJECT, replacing any list saved earlier.
        Prefs2.setClassJson(Prefs2.PEF.AVAILABLE_LANGUAGES_OBJECT, domainLanguageList);
    }

    /**
     * Returns null when no list has been saved. Otherwise it returns a new ArrayList, so adding or
     * removing entries does not touch the deserialized object.
     */
    public ArrayList<DomainLanguage> getDomainLanguages() {

        DomainLanguageList domainLanguageList = (DomainLanguageList) Prefs2.getClassJson(Prefs2.PEF.AVAILABLE_LANGUAGES_OBJECT);
        if (domainLanguageList == null) {
            return null;
        }

        return new ArrayList<>(domainLanguageList.domainLanguageList);
    }

    /**
     * Uses the code as both language and country. The display name is read while that locale is
     * the default, and the earlier default is then put back. Other threads reading the default in
     * between would see the temporary locale.
     */
    private String getLocalDisplayLanguageByCountryCode(String countryCode) {
        Locale tmp = Locale.getDefault();

        Locale myLocale = new Locale(countryCode, countryCode);
        Locale.setDefault(myLocale);
        String languageDisplayName = myLocale.getDisplayLanguage();
        Locale.setDefault(tmp);
        return languageDisplayName;
    }

    //return the default lang code or the country code
    public String getLanguageCode(String countryCode) {
        String langCode = countryCode;
        ArrayList<DomainLanguage> languages = getDomainLanguages();

        if (languages != null) {
            for (DomainLanguage language : languages) {
                if (language.defaultLang) {
                    langCode = language.languageCode;
                    break;
                }
            }
        }
        return langCode;
    }

    /**
     * Locale normalizes the language part, so an STO ID of "EN" comes back as "en". Swapping the
     * default locale does not change what getLanguage returns.
     */
    public String getCurrentLanguageID() {
        StringManagerObject sto = ResourceManager.getInstance().readSto(ResourceManager.getLocalLanguage());
        Locale tmp = Locale.getDefault();
        Locale myLocale = new Locale(sto.getLanguageID(), sto.getLanguageID());
        Locale.setDefault(myLocale);
        String language = myLocale.getLanguage();
        com.oblezo.mvutil.Log.d(TAG, "language id: " + language);
        Locale.setDefault(tmp);
        return language;
    }

    //check if the STO language fits to one of the available languages, else return the STO language name
    public String getCurrentLanguageDisplayname() {
        // Matching uses exact, case-sensitive equals against the STO's language ID, and the first
        // stored entry that matches wins.
        StringManagerObject sto = ResourceManager.getInstance().readSto(ResourceManager.getLocalLanguage());
        ArrayList<DomainLanguage> languages = getDomainLanguages();

        if (languages != null) {
            for (DomainLanguage lang : languages) {
                if (lang.languageCode.equals(sto.getLanguageID())) {
                    return lang.languageDisplayName;
                }
            }
        }

        return sto.getLanguageName();
    }

    /**
     * newLanguageNative must be set before getLanguageFile, because the tasks read it. execute()
     * runs onPreExecute before it returns, so the STO chosen by setCurrentLanguage replaces the
     * one onPreExecute set, without waiting for the download.
     */
    public void updateLanguage() {
        com.oblezo.mvutil.Log.d(TAG, "updateLanguage");
        context = AndroidAdapter.getContext();
        newLanguageNative = ResourceManager.getLocalLanguage();
        String lastLanguageNative = Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_LOCAL);
        String lastLanguageFile = Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_FILE);
        com.oblezo.mvutil.Log.d(TAG, "lastLanguageFile: " + lastLanguageFile);
        com.oblezo.mvutil.Log.d(TAG, "lastLanguageNative: " + lastLanguageNative);
        com.oblezo.mvutil.Log.d(TAG, "newLanguageNative: " + newLanguageNative);

        // check if app is logged out and not using push service
        if (!(LoginManager.getAppState() == LoginManager.AppLoginState.CLOSED && !Prefs.isPushServiceEnabled())) {
            if (needUpdate(newLanguageNative, lastLanguageNative, lastLanguageFile)) {
                getLanguageFile();
            }
        }
        // check that current language sto exists
        // in case of new sto is not available but there is another sto is available
        // we want to set the application language ASAP
        setCurrentLanguage();
    }

    /**
     * Uses the same selection as setCurrentLanguage but only checks that the chosen STO can be
     * read. The two methods must be kept in step.
     */
    public boolean canReadCurrentLanguage() {
        String newLanguageNative = ResourceManager.getLocalLanguage();
        String lastLanguageFile = Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_FILE);
        if (lastLanguageFile == null) {
            //if lastLanguageFile is null use the default language as backup
            lastLanguageFile = newLanguageNative;
            com.oblezo.mvutil.Log.d(TAG, "using last Language File: " + lastLanguageFile);
        }
        String setlanguage;
        if (ResourceManager.getInstance().isStoExist(newLanguageNative) == true) {
            com.oblezo.mvutil.Log.d(TAG, "sto exist: " + newLanguageNative);
            setlanguage = newLanguageNative;
        } else {
            com.oblezo.mvutil.Log.d(TAG, "sto not exist: " + newLanguageNative);
            setlanguage = lastLanguageFile;
        }
        com.oblezo.mvutil.Log.d(TAG, "set STO: " + setlanguage);
        return ResourceManager.getInstance().canReadSto(setlanguage);
    }

    /**
     * Example: the local language is "fr" with no stored STO, and LAST_LANGUAGE_FILE is "en", so
     * the "en" STO is read. If that preference is null, the fallback is "fr" itself.
     */
    public void setCurrentLanguage() {
        String newLanguageNative = ResourceManager.getLocalLanguage();
        String lastLanguageFile = Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_FILE);
        if (lastLanguageFile == null) {
            //if lastLanguageFile is null use the default language as backup
            lastLanguageFile = newLanguageNative;
            com.oblezo.mvutil.Log.d(TAG, "using last Language File: " + lastLanguageFile);
        }

        com.oblezo.mvutil.Log.d(TAG, "newLanguageNative: " + newLanguageNative);
        com.oblezo.mvutil.Log.d(TAG, "lastLanguageFile: " + lastLanguageFile);

        String setlanguage;
        if (ResourceManager.getInstance().isStoExist(newLanguageNative)) {
            com.oblezo.mvutil.Log.d(TAG, "sto exist: " + newLanguageNative);
            setlanguage = newLanguageNative;
        } else {
            com.oblezo.mvutil.Log.d(TAG, "sto not exist: " + newLanguageNative);
            setlanguage = lastLanguageFile;
        }
        com.oblezo.mvutil.Log.d(TAG, "set STO: " + setlanguage);
        ResourceManager.getInstance().setCurrentSto(ResourceManager.getInstance().readSto(setlanguage));
        ResourceManager.getInstance().printCurrentVersionInfo();

    }

    /**
     * Returns true only when the device language is known and differs from both the last recorded
     * local language and the last file language. Example: new "de" with last local "en" and last
     * file "en" gives true; new "en" gives false.
     */
    private boolean needUpdate(String newLanguageNative, String lastLanguageNative, String lastLanguageFile) {
        boolean needUpdate;

        if (newLanguageNative == null) {//there was an error reading device language
            needUpdate = false;
            com.oblezo.mvutil.Log.d(TAG, "native language is null");
        } else if (!newLanguageNative.equals(lastLanguageNative) && !newLanguageNative.equals(lastLanguageFile)) {//the local language has changed since last time and the file does not exist
            com.oblezo.mvutil.Log.d(TAG, "language file need an update");
            needUpdate = true;
        } else { /*Local language hasn't changed from last time*/
            com.oblezo.mvutil.Log.d(TAG, "language file dose not need an update");
            needUpdate = false;
        }
        return needUpdate;
    }

    private void getLanguageFile() {
        // The cmms_enable resource picks the CMMS client; otherwise the older web-service client
        // is used.
        if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
            com.oblezo.mvutil.Log.d(TAG, "RetrieveStringsTaskFromCMMS");
            new RetrieveStringsTaskFromCMMS().execute();
        } else {
            com.oblezo.mvutil.Log.d(TAG, "RetrieveStringsTask");
            new RetrieveStringsTask().execute();
        }
    }

    /**
     * Fields written in doInBackground are read in onPostExecute. clrrw stays null when there is
     * no connection, which leads to the failure branch.
     */
    private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {
        private com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper clrrw;
        private StringManagerObject currentSto;

        @Override
        protected Void doInBackground(Void... params) {
            ConnectionManager.ConnectionState networkType = ConnectionManager.getNetworkType();
            try {
                if (networkType != ConnectionManager.ConnectionState.NO_CONNECTION) {
                    String newLang;
                    int langVersion;
                    // With a pending device language, the version sent is that of its stored STO,
                    // or -1 when it can't be read.
                    if (newLanguageNative != null) {
                        newLang = newLanguageNative;

                        if (ResourceManager.getInstance().canReadSto(newLanguageNative)) {
                            StringManagerObject sto = ResourceManager.getInstance().readSto(newLanguageNative);
                            // This sets the current STO from the background thread.
                            ResourceManager.getInstance().setCurrentSto(sto);
                            langVersion = sto.getVersion();
                        } else {
                            langVersion = -1; //if the language file does not exist update from version -1
                        }

                        // Recorded before the request, so needUpdate will not ask again for this
                        // language even if the download then fails.
                        Prefs2.setString(Prefs2.PF.LAST_LANGUAGE_LOCAL, newLanguageNative);
                    } else {
                        //Try to download the latest version of language xml file
                        langVersion = ResourceManager.getInstance().getVersion();
                        newLang = ResourceManager.getInstance().getLanguageID();
                    }

                    // Cleared so that the next run without updateLanguage requests the current
                    // STO's language and version.
                    newLanguageNative = null;
                    clrrw = CmsWrapper.getClientLanguageResource(
                            Prefs.getDomain(),
                            newLang,
                            "Android",
                            String.valueOf(langVersion),
                            XmlParser.xmlfileName);
                }
            } catch (Exception e) {
                // Any exception counts as a failed download and takes the failure branch in
                // onPostExecute.
                clrrw = null;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the STO in use so the failure branch can restore it, then switches to the
            // local language's stored STO.
            currentSto = ResourceManager.getInstance().getCurrentSto();
            ResourceManager.getInstance().setCurrentSto(ResourceManager.getInstance().readSto(ResourceManager.getLocalLanguage()));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // When the operation succeeds but the failure reason is not NONE, neither branch acts:
            // the STO set in onPreExecute (or later by setCurrentLanguage) stays and no popup
            // appears.
            if (clrrw != null && clrrw.isOperationResult()) {
                if (clrrw.getFailureReason() == com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason.NONE) {
                    XmlParser xmlParser = new XmlParser();
                    com.oblezo.mvutil.Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
                    // Parses the file for the language code the server returned, which can differ
                    // from the one requested.
                    xmlParser.parse(clrrw.getLanguageCode());
                    showErrorMesssage = true;
                    languageChanged();
                }
            } else {
                //use the old version of sto because couldn't get new STO from the server
                ResourceManager.getInstance().setCurrentSto(currentSto);
                com.oblezo.mvutil.Log.d(TAG, "showErrorMesssage " + showErrorMesssage);
                if (showErrorMesssage) {
                    if (PicoUtils.getStringBoolean(R.string.enable_language_popup)) {
                        Intent i = new Intent(context, PopUpActivity.class);
                        // NEW_TASK is needed because the context comes from AndroidAdapter and may
                        // not be an Activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("popup_option", PopUpActivity.PopupType.DIALOG_LANGUAGE_CHANGE);
                        context.startActivity(i);
                    }
                    showErrorMesssage = false;
                }
            }
        }

    }

    /**
     * Follows the same flow as RetrieveStringsTask, but through CmmsApi with its own result and
     * failure types. It also falls back to a default domain name and passes an extra false
     * argument.
     */
    private class RetrieveStringsTaskFromCMMS extends AsyncTask<Void, Void, Void> {
        private ClientLanguageResourceResultWrapper clrrw;
        private StringManagerObject currentSto;

        @Override
        protected Void doInBackground(Void... params) {
            ConnectionManager.ConnectionState networkType = ConnectionManager.getNetworkType();
            try {
                if (networkType != ConnectionManager.ConnectionState.NO_CONNECTION) {
                    String newLang;
                    int langVersion;
                    if (newLanguageNative != null) {
                        newLang = newLanguageNative;

                        if (ResourceManager.getInstance().canReadSto(newLanguageNative)) {
                            StringManagerObject sto = ResourceManager.getInstance().readSto(newLanguageNative);
                            ResourceManager.getInstance().setCurrentSto(sto);
                            langVersion = sto.getVersion();
                        } else {
                            // With no readable STO, the file is requested from version -1, so the
                            // server sends a full file.
                            langVersion = -1; //if the language file does not exist update from version -1
                        }

                        Prefs2.setString(Prefs2.PF.LAST_LANGUAGE_LOCAL, newLanguageNative);
                    } else {
                        //Try to download the latest version of language xml file
                        langVersion = ResourceManager.getInstance().getVersion();
                        newLang = ResourceManager.getInstance().getLanguageID();
                    }

                    newLanguageNative = null;

                    String dominName = Prefs.getDomain();
                    // When no domain is stored, the default_domain_name resource is used instead
                    // of passing null.
                    if (dominName == null) {
                        dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
                    }

                    clrrw = CmmsApi.getClientLanguageResource(dominName,
                            newLang,
                            "Android",
                            String.valueOf(langVersion),
                            XmlParser.xmlfileName, false);
                }
            } catch (Exception e) {
                clrrw = null;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            currentSto = ResourceManager.getInstance().getCurrentSto();
            ResourceManager.getInstance().setCurrentSto(ResourceManager.getInstance().readSto(ResourceManager.getLocalLanguage()));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (clrrw != null && clrrw.isOperationResult()) {
                // As in the other task, an operation result with a reason other than NONE leaves
                // the current STO unchanged and shows no popup.
                if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
                    XmlParser xmlParser = new XmlParser();
                    com.oblezo.mvutil.Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
                    xmlParser.parse(clrrw.getLanguageCode());
                    showErrorMesssage = true;
                    languageChanged();
                }
            } else {
                //use the old version of sto because couldn't get new STO from CMMS
                ResourceManager.getInstance().setCurrentSto(currentSto);
                com.oblezo.mvutil.Log.d(TAG, "showErrorMesssage " + showErrorMesssage);
                if (showErrorMesssage) {
                    if (PicoUtils.getStringBoolean(R.string.enable_language_popup)) {
                        Intent i = new Intent(context, PopUpActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("popup_option", PopUpActivity.PopupType.DIALOG_LANGUAGE_CHANGE);
                        context.startActivity(i);
                    }
                    showErrorMesssage = false;
                }
            }
        }

    }

    /**
     * Static, so registration works before getInstance is called; each listener stays held until
     * unregistered.
     */
    public static void registerLanguageChangeCallback(LanguageChangeCallback listener) {
        languageChangeCallbackListeners.add(listener);
    }

    public static void unregisterLanguageChangeCallback(LanguageChangeCallback listener) {
        languageChangeCallbackListeners.remove(listener);
    }

    /**
     * Iterates the live list directly, so a callback must not register or unregister listeners
     * while it is being called.
     */
    private void languageChanged() {
        for (LanguageChangeCallback languageChangeCallback : languageChangeCallbackListeners) {
            languageChangeCallback.languageChanged();
        }
    }

    /**
     * Serialized by Prefs2 as JSON; its order is the order getDomainLanguages returns.
     */
    public class DomainLanguageList {
        public List<DomainLanguage> domainLanguageList = new ArrayList<>();
    }

    /**
     * Read through its public fields by getLanguageCode and getCurrentLanguageDisplayname;
     * defaultLang marks the entry stored first.
     */
    public class DomainLanguage {

        public String languageCode;
        public String languageDisplayName;
        public boolean defaultLang;

        private DomainLanguage() {

        }

        private DomainLanguage(String languageCode, String languageDisplayName, boolean defaultLang) {
            this.languageCode = languageCode;
            this.languageDisplayName = languageDisplayName;
            this.defaultLang = defaultLang;
        }

    }
}
