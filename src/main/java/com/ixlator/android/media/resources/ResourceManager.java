package com.ixlator.android.media.resources;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.ixlator.android.media.service.AcNlpServiceConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Alternative for android resource manager, with runtime language change
 * support.
 */
public class ResourceManager {
    /**
     * Singleton that maps R class field names to resource ids both ways and overlays runtime
     * strings from a serialized per-language object.
     */
    private static final String TAG = "MVStringManager";
    private static final String R_STRING_ARREY_ENTITY = "array";
    private static final String R_DRAWABLE_ENTITY = "drawable";
    private static final String R_STRING_ENTITY = "string";
    private static final String R_LAYOUT_ENTITY = "layout";
    private static ResourceManager instance = null;
    private final String BASE_FILE_NAME = "sto";

    private StringManagerObject currentSto = new StringManagerObject();

    private HashMap<Integer, String> rStringByInt;
    private HashMap<String, Integer> rStringByString;
    private HashMap<Integer, String> rDrawableByInt;
    private HashMap<String, Integer> rDrawableByString;
    private HashMap<Integer, String> rStringArrayByInt;
    private HashMap<String, Integer> rStringArrayByString;
    private HashMap<Integer, String> rLaoyoutByInt;
    private HashMap<String, Integer> rLaoyoutByString;

    /**
     * resource manager that lets the user change the language without
     * closing the app.
     */
    private ResourceManager() {
        rStringByInt = new HashMap<Integer, String>();
        rStringByString = new HashMap<String, Integer>();

        rDrawableByInt = new HashMap<Integer, String>();
        rDrawableByString = new HashMap<String, Integer>();

        rStringArrayByInt = new HashMap<Integer, String>();
        rStringArrayByString = new HashMap<String, Integer>();

        rLaoyoutByInt = new HashMap<Integer, String>();
        rLaoyoutByString = new HashMap<String, Integer>();

        // get the first manager object
        currentSto = new StringManagerObject();
    }

    /**
     * initiate and get an instance of the stringManager.
     *
     * @return StringManager object instance
     */
    public static synchronized ResourceManager getInstance() {
        // Synchronized lazy init; the R tables are built once per process, so resources added
        // later are not seen until restart.
        if (instance == null) {
            instance = new ResourceManager();
            instance.createStringRLists();
            instance.createDrawableRLists();
            instance.createLayoutRLists();
            instance.createStringArrayRLists();
        }

        return instance;
    }

    /**
     * get current sto by language.
     *
     * @param lang current language
     * @return stringManagerObject Object
     */
    public StringManagerObject getCurrentStoByLanguage(final String lang) {
        // Reloads from disk only when the language differs, ignoring case; a null lang or null
        // stored language id throws here.
        if (!currentSto.getLanguageID().toLowerCase().equals(lang.toLowerCase())) {
            // readSto never returns null: a missing or unreadable file yields an empty object with
            // version -1.
            currentSto = readSto(lang);
        }

        return currentSto;
    }

    /**
     * get current string manager object.
     *
     * @return current StringManagerObject
     */
    public StringManagerObject getCurrentSto() {
        return currentSto;
    }

    /**
     * set current string manager object.
     */
    public void setCurrentSto(final StringManagerObject obj) {
        this.currentSto = obj;
    }

    /**
     * Create String.class Id list to String.class name list.
     */
    private void createStringRLists() {

        rStringByInt = new HashMap<Integer, String>();
        rStringByString = new HashMap<String, Integer>();

        Class tmpClass = null;
        try {
            String packageName = AcNlpServiceConnection.getInstance().getAppContext()
                    .getPackageName();
            String rName = packageName + ".R$string";
            // A missing R class leaves tmpClass null, and the loop below then throws
            // NullPointerException on c.getName().
            tmpClass = Class.forName(rName);
        } catch (ClassNotFoundException e) {
        }

        Class<?>[] clazz = { tmpClass };

        for (Class<?> c : clazz) {
            // Name check guards that the loaded class is the R$string inner class before reading
            // its fields.
            if (c.getName().endsWith(R_STRING_ENTITY)) {
                String fieldName = null;
                int fieldValue;
                Field[] fields = c.getFields();
                for (Field field : fields) {
                    try {
                        fieldName = field.getName();
                        // Fields are static, so the argument to getInt is ignored; resource ids
                        // are unique per type, which keeps the two maps mirror images.
                        fieldValue = field.getInt(field);

                        rStringByInt.put(fieldValue, fieldName);
                        rStringByString.put(fieldName, fieldValue);

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Create Drawable.class Id list to Drawable.class name list.
     */
    private void createDrawableRLists() {
        rDrawableByInt = new HashMap<Integer, String>();
        rDrawableByString = new HashMap<String, Integer>();

        Class tmpClass = null;
        try {
            String packageName = AcNlpServiceConnection.getInstance().getAppContext()
                    .getPackageName();
            String rName = packageName + ".R$drawable";
            tmpClass = Class.forName(rName);
        } catch (ClassNotFoundException e) {
        }

        Class<?>[] clazz = { tmpClass };

        for (Class<?> c : clazz) {
            if (c.getName().endsWith(R_DRAWABLE_ENTITY)) {
                String fieldName = null;
                int fieldValue;
                Field[] fields = c.getFields();
                for (Field field : fields) {
                    try {
                        fieldName = field.getName();
                        fieldValue = field.getInt(field);

                        rDrawableByInt.put(fieldValue, fieldName);
                        rDrawableByString.put(fieldName, fieldValue);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Create Layout.class Id list to Layout.class name list.
     */
    private void createLayoutRLists() {
        rLaoyoutByInt = new HashMap<Integer, String>();
        rLaoyoutByString = new HashMap<String, Integer>();

        Class tmpClass = null;
        try {
            String packageName = AcNlpServiceConnection.getInstance().getAppContext()
                    .getPackageName();
            String rName = packageName + ".R$layout";
            tmpClass = Class.forName(rName);
        } catch (ClassNotFoundException e) {
        }

        Class<?>[] clazz = { tmpClass };

        for (Class<?> c : clazz) {
            if (c.getName().endsWith(R_LAYOUT_ENTITY)) {
                String fieldName = null;
                int fieldValue;
                Field[] fields = c.getFields();
                for (Field field : fields) {
                    try {
                        fieldName = field.getName();
                        fieldValue = field.getInt(field);

                        rLaoyoutByInt.put(fieldValue, fieldName);
                        rLaoyoutByString.put(fieldName, fieldValue);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Create Array.class Id list to Array.class name list.
     */
    private void createStringArrayRLists() {

        rStringArrayByInt = new HashMap<Integer, String>();
        rStringArrayByString = new HashMap<String, Integer>();

        Class tmpClass = null;
        try {
            String packageName = AcNlpServiceConnection.getInstance().getAppContext()
                    .getPackageName();
            String rName = packageName + ".R$array";
            tmpClass = Class.forName(rName);
        } catch (ClassNotFoundException e) {
        }

        Class<?>[] clazz = { tmpClass };

        for (Class<?> c : clazz) {
            if (c.getName().endsWith(R_STRING_ARREY_ENTITY)) {
                String fieldName = null;
                int fieldValue;
                Field[] fields = c.getFields();
                for (Field field : fields) {
                    try {
                        fieldName = field.getName();
                        fieldValue = field.getInt(field);

                        rStringArrayByInt.put(fieldValue, fieldName);
                        rStringArrayByString.put(fieldName, fieldValue);

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * set string value by key.
     *
     * @param key key string
     * @param value value string
     */
    public void setStringValue(final String key, final String value) {
        // Mutates the current object's map in place; the put-back only matters if getStringList
        // ever returns a copy.
        HashMap<String, String> tmpStringList = currentSto.getStringList();
        tmpStringList.put(key, value);
        currentSto.setStringList(tmpStringList);
    }

    /**
     * get string by key.
     *
     * @param key key string
     * @return value by key
     */
    public String getStringValue(final String key) {
        // Lookup order: runtime overlay first, then packaged R string, else empty string, so
        // callers never get null.
        String value = currentSto.getStringList().get(key);
        if (value == null) {
            value = getRStringValue(key);
            if (value == null) {
                value = "";
            }
        }
        return value;
    }

    /**
     * get string array by key.
     *
     * @param key key string
     * @return value by key
     */
    public String[] getStringArrayValue(final String key) {
        String[] retArray = null;
        List<String> list = currentSto.getStringArrayList().get(key);
        if (list == null) {
            // Keys unknown to the overlay go to R; there an unknown key returns null.
            retArray = getRStringArrayValue(key);
        } else {

            String[] arr = new String[list.size()];
            retArray = list.toArray(arr);
        }
        return retArray;
    }

    /**
     * get string array from R by key.
     *
     * @param key key string
     * @return value by key
     */
    public String[] getRStringArrayValue(final String key) {
        String[] retValue = null;
        if (key == null) {
            return retValue;
        }

        // Kept as Integer so an unknown key returns null instead of failing on unboxing.
        Integer resId = rStringArrayByString.get(key);
        if (resId == null) {
            return retValue;
        }

        Context ctx = AcNlpServiceConnection.getInstance().getAppContext();
        Resources resources = ctx.getResources();
        retValue = resources.getStringArray(resId);

        return retValue;
    }

    /**
     * get string from R by key.
     *
     * @param key key string
     * @return value by key, or null if there is none
     */
    public String getRStringValue(final String key) {
        String retValue = null;
        if (key == null) {
            return retValue;
        }

        // Kept as Integer so an unknown key returns null instead of failing on unboxing.
        Integer resId = rStringByString.get(key);
        if (resId == null) {
            return retValue;
        }

        Context ctx = AcNlpServiceConnection.getInstance().getAppContext();
        Resources resources = ctx.getResources();
        retValue = resources.getString(resId);

        return retValue;
    }

    /**
     * get Array.class key by Id.
     *
     * @param value resource id
     * @return string array key
     */
    public String getRStringArrayKey(final int value) {
        return rStringArrayByInt.get(value);
    }

    /**
     * get String.class key by Id.
     *
     * @param value resource id
     * @return string key
     */
    public String getRStringKey(final int value) {
        return rStringByInt.get(value);
    }

    /**
     * get drawable image id by key.
     *
     * @param key resource key
     * @return drawable image id, or 0 if not found
     */
    public int getRDrawableValue(final String key) {
        int retValue = 0;
        try {
            // An unknown key unboxes null and throws; the catch turns that into 0, which is never
            // a valid resource id.
            retValue = rDrawableByString.get(key);
        } catch (Exception e) {
            // do nothing
        }
        return retValue;
    }

    /**
     * get drawable image key by id.
     *
     * @param value resource id
     * @return image key
     */
    public String getRDrawableKey(final int value) {
        return rDrawableByInt.get(value);
    }

    /**
     * get layout id by key.
     *
     * @param key resource key
     * @return layout id, or 0 if not found
     */
    public int getRLayoutValue(final String key) {
        int retValue = 0;

        try {
            // Same unboxing-catch pattern as for drawables: unknown layout keys give 0.
            retValue = rLaoyoutByString.get(key);
        } catch (Exception e) {
            // do nothing
        }

        return retValue;
    }

    /**
     * get layout key by id.
     *
     * @param value resource id
     * @return layout key
     */
    public String getRLayoutKey(final int value) {
        return rLaoyoutByInt.get(value);
    }

    /**
     * set the language id.
     *
     * @param lang language id
     */
    public void setLanguageID(final String lang) {
        currentSto.setLanguageID(lang);
    }

    /**
     * get the language id.
     *
     * @return language id
     */
    public String getLanguageID() {
        return currentSto.getLanguageID();
    }

    /**
     * set the language name.
     *
     * @param lang language name
     */
    public void setLanguageName(final String lang) {
        currentSto.setLanguageName(lang);
    }

    /**
     * get the language name.
     *
     * @return language name
     */
    public String getLanguageName() {
        return currentSto.getLanguageName();
    }

    /**
     * set the version of the current language .
     *
     * @param ver version
     */
    public void setVersion(final int ver) {
        currentSto.setVersion(ver);
    }

    /**
     * get the language version.
     *
     * @return language version
     */
    public int getVersion() {
        return currentSto.getVersion();
    }

    /**
     * save current sto to file.
     */
    public void saveSto() {
        // Saves only when the in-memory version is at least the stored one, so an older object
        // cannot overwrite a newer file; a missing file reads as version -1.
        StringManagerObject lastSto = readSto(currentSto.getLanguageID());
        if (lastSto == null || currentSto.getVersion() >= lastSto.getVersion()) {
            Log.d(TAG, "save " + currentSto.getLanguageID() + " sto file");
            // File name is "sto_" plus the lower-cased language id, e.g. "sto_en", placed in the
            // app's databases directory.
            String fileName = BASE_FILE_NAME + "_" + currentSto.getLanguageID().toLowerCase();
            String path = AcNlpServiceConnection.getInstance().getAppContext()
                    .getDatabasePath(fileName).getPath();

            FileOutputStream f_out;
            try {
                File dbFile = new File(path);

                // mkdirs creates the file's path including a directory named like the file, and
                // delete removes that last directory, leaving the parent folders in place for the
                // stream.
                if (!dbFile.exists()) {
                    dbFile.mkdirs();
                    dbFile.delete();
                }

                f_out = new FileOutputStream(path);
            } catch (FileNotFoundException e) {
                Log.w(TAG, "file not found :" + e);
                return;
            }

            ObjectOutputStream objectOutputStream;
            try {
                objectOutputStream = new ObjectOutputStream(f_out);
                objectOutputStream.writeObject(currentSto);
                // The stream is closed only on success; after a write failure it stays open.
                objectOutputStream.close();
            } catch (IOException e) {
                Log.w(TAG, "file not saved :" + e);
            }
        }
    }

    /**
     * read the string manager object from file by languageId.
     *
     * @param languageId language id
     * @return StringManagerObject object
     */
    public StringManagerObject readSto(final String languageId) {
        StringManagerObject mVoicelyFileSTO;

        Log.d(TAG, "read " + languageId + " sto file");
        String fileName = BASE_FILE_NAME + "_" + languageId.toLowerCase();
        String path = AcNlpServiceConnection.getInstance().getAppContext().getDatabasePath(fileName)
                .getPath();

        File file = new File(path);
        if (!file.exists()) {
            // A new object uses the language id as its name too and version -1, which any saved
            // version of 0 or more replaces.
            mVoicelyFileSTO = new StringManagerObject(languageId, languageId, -1);
        } else {
            try {
                FileInputStream fin = new FileInputStream(path);
                ObjectInputStream objectInputStream = new ObjectInputStream(fin);
                // Any failure, including a class mismatch after the class changes, falls back to
                // an empty object instead of propagating.
                mVoicelyFileSTO = (StringManagerObject) objectInputStream.readObject();
                objectInputStream.close();
            } catch (Exception e) {
                mVoicelyFileSTO = new StringManagerObject(languageId, languageId, -1);
                Log.w(TAG, "file not loaded correctly :" + e);
            }
        }
        return mVoicelyFileSTO;
    }

    /**
     * print current version info to log.
     */
    public void printCurrentVersionInfo() {
        String msg = "language file info language: " + getInstance().getLanguageID() + " version: "
                + getInstance().getVersion();
        Log.d(TAG, msg);
    }

    /**
     * get the device locale
     * 
     * @return the device locale
     */
    public static Locale getDeviceLocale() {
        // Reads the system configuration, not the app's, so an in-app locale override is not
        // reflected.
        return Resources.getSystem().getConfiguration().locale;
    }

    /**
     * Grab ISO local language from device, mapping the old "iw" code to "he".
     * 
     * @return language
     */
    public static String getLocalLanguage() {
        Locale device = getDeviceLocale();
        String retVal = device.getLanguage();
        // Java's Locale reports Hebrew as the legacy "iw"; it is mapped to "he" so it matches the
        // language ids used for files.
        if (retVal != null && retVal.equalsIgnoreCase("iw")) {
            retVal = "he";
        }

        return retVal;
    }
}
