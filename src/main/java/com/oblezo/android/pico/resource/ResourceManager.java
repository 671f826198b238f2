/*
 * Resolves app text and resource ids for the current language. The text is backed by a serialized
 * per-language override object kept in the app's database directory. getInstance builds, once,
 * pairs of name-to-id and id-to-name maps for the app's string, drawable, layout, array and raw
 * resources by reflecting over the generated R inner classes. String lookups check the current
 * override object first and fall back to the bundled resources. readSto and saveSto move override
 * objects between memory and a file named "sto_" plus the lowercased language id, and saving is
 * refused when that file already holds a newer version.
 */
package com.oblezo.android.pico.resource;

import android.content.res.Resources;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ResourceManager {
  //======================================================================================
  //==  Const
  //======================================================================================
  private static final String TAG = "MVStringManager";
  /**
   * Each create method checks the name of the class it loaded against one of these suffixes; for
   * example "<package>.R$layout" ends with "layout".
   */
  private static final String R_STRING_ENTITY = "string";
  private static final String R_DRAWABLE_ENTITY = "drawable";
  private static final String R_STRING_ARREY_ENTITY = "array";
  private static final String R_LAYOUT_ENTITY = "layout";
  private static final String R_RAW_ENTITY = "raw";

  //======================================================================================
  //==  Singleton
  //======================================================================================
  private static ResourceManager instance = null;

  /**
   * Lazily creates the single instance and fills all five map pairs before any caller can read it.
   * It is synchronized so that concurrent first calls cannot build two instances. AndroidAdapter's
   * context must already be available, because each fill reads the package name.
   */
  public static synchronized ResourceManager getInstance() // synchronized
  {
    if (instance == null) {
      instance = new ResourceManager();
      instance.createStringRLists();
      instance.createDrawableRLists();
      instance.createLayoutRLists();
      instance.createStringArrayRLists();
      instance.createRawRLists();
    }

    return instance;
  }

  //======================================================================================
  //==  Members
  //======================================================================================
  private StringManagerObject currentSto = new StringManagerObject();
  /**
   * Each resource kind keeps two maps, id to name and name to id, which are filled together so
   * they mirror each other; only the create methods write them.
   */
  private HashMap<Integer, String> rStringByInt = new HashMap<Integer, String>();
  private HashMap<String, Integer> rStringByString = new HashMap<String, Integer>();
  private HashMap<Integer, String> rDrawableByInt = new HashMap<Integer, String>();
  private HashMap<String, Integer> rDrawableByString = new HashMap<String, Integer>();
  private HashMap<Integer, String> rStringArrayByInt = new HashMap<Integer, String>();
  private HashMap<String, Integer> rStringArrayByString = new HashMap<String, Integer>();
  private HashMap<Integer, String> rLaoyoutByInt = new HashMap<Integer, String>();
  private HashMap<String, Integer> rLaoyoutByString = new HashMap<String, Integer>();
  private HashMap<Integer, String> rRawByInt = new HashMap<Integer, String>();
  private HashMap<String, Integer> rRawByString = new HashMap<String, Integer>();

  private final String BASE_FILE_NAME = "sto";

  //======================================================================================
  //==  c`tor
  //======================================================================================
  public ResourceManager() {
    currentSto = new StringManagerObject();
    rStringByInt = new HashMap<Integer, String>();
    rStringByString = new HashMap<String, Integer>();
    rDrawableByInt = new HashMap<Integer, String>();
    rDrawableByString = new HashMap<String, Integer>();
    rStringArrayByInt = new HashMap<Integer, String>();
    rStringArrayByString = new HashMap<String, Integer>();
    rLaoyoutByInt = new HashMap<Integer, String>();
    rLaoyoutByString = new HashMap<String, Integer>();
    rRawByInt = new HashMap<Integer, String>();
    rRawByString = new HashMap<String, Integer>();

    currentSto = new StringManagerObject();
  }

  //======================================================================================
  //== Public Methods
  //======================================================================================
  public StringManagerObject getCurrentStoByLanguage(String languageID) {
    if (!currentSto.getLanguageID().toLowerCase().equals(languageID.toLowerCase())) {
      currentSto = readSto(languageID);
    }
    return currentSto;
  }

  public StringManagerObject getCurrentSto() {
    return currentSto;
  }

  /**
   * Also records the new object's language id as the last language file in preferences, so the
   * argument must not be null.
   */
  public void setCurrentSto(StringManagerObject currentSto) {
    this.currentSto = currentSto;
    Prefs2.setString(Prefs2.PF.LAST_LANGUAGE_FILE, currentSto.getLanguageID());
  }

  /**
   * Rebuilds the string maps from the public static int fields of the app's R$string class. For
   * static fields field.getInt ignores its argument, so passing the Field itself still reads the
   * constant. A field named title with value 42 ends up as 42 to "title" in one map and "title" to
   * 42 in the other.
   */
  private void createStringRLists() {
    rStringByInt = new HashMap<Integer, String>();
    rStringByString = new HashMap<String, Integer>();
    Class<?> clazz[] = new Class<?>[1];
    Class<?> tmpClass = null;

    try {
      String rClassName = AndroidAdapter.getContext().getPackageName();
      rClassName += ".R$string";

      tmpClass = Class.forName(rClassName);
    } catch (ClassNotFoundException e) { /* Nothing to do on purpose */ }

    clazz[0] = tmpClass;

    for (Class<?> c : clazz) {
      if (c.getName().endsWith(R_STRING_ENTITY)) {
        for (Field field : c.getFields()) {
          try {
            String fieldName = field.getName();
            int fieldValue = field.getInt(field);
            // If two fields share a value, the later one overwrites the id-to-name entry, while
            // both names stay in the reverse map.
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
   * Same reflection pass as createStringRLists, over R$drawable, filling the drawable maps.
   */
  private void createDrawableRLists() {
    rDrawableByInt = new HashMap<Integer, String>();
    rDrawableByString = new HashMap<String, Integer>();
    Class<?> clazz[] = new Class<?>[1];
    Class<?> tmpClass = null;

    try {
      String rClassName = AndroidAdapter.getContext().getPackageName();
      rClassName += ".R$drawable";

      tmpClass = Class.forName(rClassName);
    } catch (ClassNotFoundException e) { /* Nothing to do on purpose */ }

    clazz[0] = tmpClass;

    for (Class<?> c : clazz) {
      if (c.getName().endsWith(R_DRAWABLE_ENTITY)) {
        for (Field field : c.getFields()) {
          try {
            String fieldName = field.getName();
            int fieldValue = field.getInt(field);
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
   * Same reflection pass over R$layout, filling the layout maps.
   */
  private void createLayoutRLists() {
    rLaoyoutByInt = new HashMap<Integer, String>();
    rLaoyoutByString = new HashMap<String, Integer>();
    Class<?> clazz[] = new Class<?>[1];
    Class<?> tmpClass = null;

    try {
      String rClassName = AndroidAdapter.getContext().getPackageName();
      rClassName += ".R$layout";

      tmpClass = Class.forName(rClassName);
    } catch (ClassNotFoundException e) { /* Nothing to do on purpose */ }

    clazz[0] = tmpClass;

    for (Class<?> c : clazz) {
      if (c.getName().endsWith(R_LAYOUT_ENTITY)) {
        for (Field field : c.getFields()) {
          try {
            String fieldName = field.getName();
            int fieldValue = field.getInt(field);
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
   * Same reflection pass over R$array, filling the string-array maps used by getRStringArrayValue.
   */
  private void createStringArrayRLists() {
    rStringArrayByInt = new HashMap<Integer, String>();
    rStringArrayByString = new HashMap<String, Integer>();
    Class<?> clazz[] = new Class<?>[1];
    Class<?> tmpClass = null;

    try {
      String rClassName = AndroidAdapter.getContext().getPackageName();
      rClassName += ".R$array";

      tmpClass = Class.forName(rClassName);
    } catch (ClassNotFoundException e) { /* Nothing to do on purpose */ }

    clazz[0] = tmpClass;

    for (Class<?> c : clazz) {
      if (c.getName().endsWith(R_STRING_ARREY_ENTITY)) {
        for (Field field : c.getFields()) {
          try {
            String fieldName = field.getName();
            int fieldValue = field.getInt(field);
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
   * Same reflection pass over R$raw, filling the raw maps.
   */
  private void createRawRLists() {
    rRawByInt = new HashMap<Integer, String>();
    rRawByString = new HashMap<String, Integer>();
    Class<?> clazz[] = new Class<?>[1];
    Class<?> tmpClass = null;

    try {
      String rClassName = AndroidAdapter.getContext().getPackageName();
      rClassName += ".R$raw";

      tmpClass = Class.forName(rClassName);
    } catch (ClassNotFoundException e) { /* Nothing to do on purpose */ }

    clazz[0] = tmpClass;

    for (Class<?> c : clazz) {
      if (c.getName().endsWith(R_RAW_ENTITY)) {
        for (Field field : c.getFields()) {
          try {
            String fieldName = field.getName();
            int fieldValue = field.getInt(field);
            rRawByInt.put(fieldValue, fieldName);
            rRawByString.put(fieldName, fieldValue);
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
   * Writes into the current object's string map in place, so this value wins over the bundled
   * resource in getStringValue until a different object is installed. Nothing is written to disk
   * until saveSto runs.
   */
  public void setStringValue(String key, String value) {
    HashMap<String, String> hashMap = currentSto.getStringList();
    hashMap.put(key, value);
    currentSto.setStringList(hashMap);
  }

  /**
   * Looks in the override map first, then the bundled string resource of that name, then falls
   * back to the empty string, so this never returns null.
   */
  public String getStringValue(String key) {
    String value = currentSto.getStringList().get(key);
    if (value == null) {
      value = getRStringValue(key);
    }
    if (value == null) {
      value = "";
    }
    return value;
  }

  /**
   * Uses the override list when one is present, copying it into a new array. Otherwise it falls
   * back to the bundled array, and it returns null when neither source knows the key.
   */
  public String[] getStringArrayValue(String key) {
    String ss[] = null;
    List<String> value = currentSto.getStringArrayList().get(key);
    if (value == null) {
      ss = getRStringArrayValue(key);
    } else {
      String[] arr = new String[value.size()];
      ss = value.toArray(arr);
    }
    return ss;
  }

  /**
   * Returns null for a null key or for a name missing from the array map. The text is read through
   * AndroidAdapter.originalResources.
   */
  public String[] getRStringArrayValue(String key) {
    String s[] = null;
    if (key != null) {
      Integer intValue = rStringArrayByString.get(key);
      if (intValue != null) {
        s = AndroidAdapter.originalResources.getStringArray(intValue);
      }
    }
    return s;
  }

  /**
   * Same lookup as getRStringArrayValue, for single strings, returning null when the name is
   * unknown.
   */
  public String getRStringValue(String key) {
    String s = null;
    if (key != null) {
      Integer intValue = rStringByString.get(key);
      if (intValue != null) {
        s = AndroidAdapter.originalResources.getString(intValue);
      }
    }
    return s;
  }

  public String getRStringArrayKey(int value) {
    return rStringArrayByInt.get(value);
  }

  public String getRStringKey(int value) {
    return rStringByInt.get(value);
  }

  /**
   * Unboxing the null that get returns for an unknown or null key throws NullPointerException,
   * which is caught, so the result is 0.
   */
  public int getRDrawableValue(String key) {
    int intValue = 0;
    try {
      intValue = rDrawableByString.get(key);
    } catch (Exception e) { /* unknown key, 0 is returned */
    }
    return intValue;
  }

  public String getRDrawableKey(int value) {
    return rDrawableByInt.get(value);
  }

  public int getRLayoutValue(String key) {
    int intValue = 0;
    try {
      intValue = rLaoyoutByString.get(key);
    } catch (Exception e) { /* unknown key, 0 is returned */
    }
    return intValue;
  }

  public String getRLayoutKey(int value) {
    return rLaoyoutByInt.get(value);
  }

  public int getRRawValue(String key) {
    int intValue = 0;
    try {
      intValue = rRawByString.get(key);
    } catch (Exception e) { /* unknown key, 0 is returned */
    }
    return intValue;
  }

  public String getRRawtKey(int value) {
    return rRawByInt.get(value);
  }

  /**
   * Changes only the in-memory object; later saves and reads use the file name derived from the
   * new id.
   */
  public void setLanguageID(String languageID) {
    this.currentSto.setLanguageID(languageID);
  }

  /**
   * A language chosen by the user in preferences wins over the language of the loaded object.
   */
  public String getLanguageID() {
    String userLang = Prefs2.getString(Prefs2.PF.USER_CHOSEN_LANGUAGE);
    Log.d(TAG, "USer language = " + userLang);

    if (userLang == null) {
      userLang = this.currentSto.getLanguageID();
    }

    return userLang;
  }

  public void setLanguageName(String languageName) {
    currentSto.setLanguageName(languageName);
  }

  public String getLanguageName() {
    return currentSto.getLanguageName();
  }

  /**
   * This is the version that saveSto compares against the one already on disk.
   */
  public void setVersion(int version) {
    currentSto.setVersion(version);
  }

  public int getVersion() {
    return currentSto.getVersion();
  }

  /**
   * readSto yields a version -1 placeholder when the file is missing or unreadable, so in that
   * case any current version of -1 or higher is written. With a stored version of 5, a current
   * version of 4 is skipped, while 5 or 6 overwrite the file.
   */
  public void saveSto() {
    // save only if the version is not older than the stored one
    StringManagerObject tempSto = readSto(currentSto.getLanguageID());

    if (tempSto == null || currentSto.getVersion() >= tempSto.getVersion()) {
      Log.d(TAG, "save " + currentSto.getLanguageID() + " sto file");
      // The file is "sto_" plus the lowercased language id in the database directory, so "DE"
      // becomes "sto_de", the same name readSto and isStoExist use.
      String filePath = AndroidAdapter.getContext().getDatabasePath("sto_" + currentSto.getLanguageID().toLowerCase()).getPath();

      /*
       * create a file location
       */
      FileOutputStream f_out;

      try {
        File db_file = new File(filePath);
        // mkdirs creates the whole path, including its last part, as directories so the parents
        // exist. delete then removes that last directory so the FileOutputStream can create a file
        // there.
        if (!db_file.exists()) {
          db_file.mkdirs();
          db_file.delete();
        }
        f_out = new FileOutputStream(filePath);
      } catch (FileNotFoundException e) {
        Log.w(TAG, "file not found :" + e);
        return;
      }

      try {
        // Writes the whole object, both maps included, with Java serialization; readSto and
        // canReadSto read this format back.
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(f_out);
        objectOutputStream.writeObject(currentSto);
        objectOutputStream.close();
      } catch (IOException e) {
        Log.w(TAG, "file not saved :" + e);
        return;
      }

      // update the stored domainId only when it changed
      String lastDomainId = Prefs2.getString(Prefs2.PF.LAST_DOMAIN_ID);
      Log.d(TAG, "last DomainId " + lastDomainId);
      Log.d(TAG, "current DomainId " + currentSto.getDomainID());
      // When no domain was stored or the stored one differs, the new domain is stored and the
      // first-sync flag is raised. Both write failures return early, so this step runs only after
      // a successful write.
      if (lastDomainId != null && lastDomainId.equals(currentSto.getDomainID())) {
        Log.d(TAG, "DomainId not Changed");
      } else {
        Log.d(TAG, "DomainId Changed!");
        Prefs2.setString(Prefs2.PF.LAST_DOMAIN_ID, currentSto.getDomainID());
        Prefs2.setBoolean(Prefs2.PF.FIRST_SYNC_FLAG, true);
      }
    }
  }

  /**
   * True only when the file exists and readSto gets a version other than -1 from it, so a file
   * that fails to deserialize counts as absent.
   */
  public boolean isStoExist(String languageID) {
    boolean ret = false;
    String filePath = AndroidAdapter.getContext().getDatabasePath("sto_" + languageID.toLowerCase()).getPath();
    File file = new File(filePath);
    if (file.exists()) {
      StringManagerObject smo = readSto(languageID);
      if (smo.getVersion() != -1) {
        ret = true;
      }
    }
    return ret;
  }

  /**
   * Returns false for a missing file, or for an InvalidClassException, which Java raises when the
   * stored class version does not match the current StringManagerObject. Any other read error
   * still gives true.
   */
  public boolean canReadSto(String languageID) {
    Log.d(TAG, "canReadSto " + languageID + " sto file");
    String filePath = AndroidAdapter.getContext().getDatabasePath("sto_" + languageID.toLowerCase()).getPath();

    // See if the file exists
    File file = new File(filePath);
    if (!file.exists()) {
      return false;
    }

    /**
     * Test if can read the object from the file
     */
    try {
      FileInputStream fin = new FileInputStream(filePath);
      ObjectInputStream objectInputStream = new ObjectInputStream(fin);
      // Reading the object fully is what surfaces a class version mismatch; the object read here
      // is discarded.
      StringManagerObject tmpSto = (StringManagerObject) objectInputStream.readObject();
      objectInputStream.close();

    } catch (InvalidClassException e) {
      // the file was written by an incompatible class version
      Log.d(TAG, "Invalid language class");
      return false;

    } catch (Exception e) {
      // Swallow the error and return true.
    }

    return true;
  }


  /**
   * Never returns null. A missing file or any deserialization failure produces a placeholder that
   * uses the language id as both id and name with version -1, which saveSto and isStoExist treat
   * as no stored file.
   */
  public StringManagerObject readSto(String languageID) {
    StringManagerObject sto;
    Log.d(TAG, "read " + languageID + " sto file");
    String filePath = AndroidAdapter.getContext().getDatabasePath("sto_" + languageID.toLowerCase()).getPath();

    // See if the file exists
    File file = new File(filePath);
    if (!file.exists()) {
      sto = new StringManagerObject(languageID, languageID, -1);
      return sto;
    }

    /**
     *
     * Deserialize the object from the file
     */
    try {
      FileInputStream fin = new FileInputStream(filePath);
      ObjectInputStream objectInputStream = new ObjectInputStream(fin);
      sto = (StringManagerObject) objectInputStream.readObject();
      objectInputStream.close();

    } catch (Exception e) {
      sto = new StringManagerObject(languageID, languageID, -1);

      Log.w(TAG, "file not loaded correctly :" + e);
    }

    return sto;
  }

  /**
   * Goes through getInstance rather than this, so it reports the singleton's state.
   */
  public void printCurrentVersionInfo() {
    Log.d(TAG,
           "language file info language: " + ResourceManager.getInstance().getLanguageID() + " version: " +
           ResourceManager.getInstance().getVersion());
  }

  // if no language was chosen by the user, the system language is used
  public static String getLocalLanguage() {
    // Falls back to the system locale's language code. Java's Locale reports Hebrew as the legacy
    // code "iw", which is mapped to "he" here.
    String userLang = Prefs2.getString(Prefs2.PF.USER_CHOSEN_LANGUAGE);
    Log.d(TAG, "USer language = " + userLang);

    if (userLang == null) {
      Locale currentLocale;
      String lang;
      // The locale comes from Resources.getSystem(), the system-wide configuration, not from the
      // app context.
      currentLocale = Resources.getSystem().getConfiguration().locale;
      lang = currentLocale.getLanguage();
      if ((lang != null) && (lang.equalsIgnoreCase("iw"))) {
        lang = "he";
      }
      userLang = lang;
    }

    return userLang;
  }

}
