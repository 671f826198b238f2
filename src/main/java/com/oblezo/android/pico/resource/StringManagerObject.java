/*
 * Serializable per-language bundle of override strings and string arrays, together with a language
 * id, name, version and domain id. ResourceManager writes and reads it whole with Java
 * serialization, and XmlHandler fills it while parsing. A version of -1, the default, is what
 * ResourceManager uses to mark an object that did not come from a stored file.
 */
package com.oblezo.android.pico.resource;

import com.oblezo.android.pico.preferences.Prefs2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class StringManagerObject implements Serializable {
  private String domainID = "";
  private String languageID = "";
  private String languageName = "";
  private int version = -1;
  private HashMap<String, String> stringList = new HashMap<String, String>();
  private HashMap<String, List<String>> stringArrayList = new HashMap<String, List<String>>();

  public StringManagerObject() {

  }

  /**
   * The third argument is stored as the version.
   */
  public StringManagerObject(String languageID, String languageName, int objectID) {
    this.languageID = languageID;
    this.languageName = languageName;
    this.version = objectID;
  }

  public StringManagerObject(String languageID, String languageName, int objectID, HashMap<String, String> stringList,
                             HashMap<String, List<String>> stringArrayList) {
    this.languageID = languageID;
    this.languageName = languageName;
    this.version = objectID;
    this.stringList = stringList;
    this.stringArrayList = stringArrayList;
  }

  public String getLanguageID() {
    return languageID;
  }

  public void setLanguageID(String languageID) {
    this.languageID = languageID;
  }

  public String getLanguageName() {
    return languageName;
  }

  public void setLanguageName(String languageName) {
    this.languageName = languageName;
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int Version) {
    this.version = Version;
  }

  /**
   * Returns the live map, so callers such as ResourceManager.setStringValue and XmlHandler change
   * it in place.
   */
  public HashMap<String, String> getStringList() {
    return stringList;
  }

  public void setStringList(HashMap<String, String> stringList) {
    this.stringList = stringList;
  }

  /**
   * A country code saved at login in preferences overrides the stored domain id, which is returned
   * only when that preference is absent.
   */
  public String getDomainID() {
    String countryCode = Prefs2.getString(Prefs2.PF.COUNTRY_CODE_BY_LOGIN);

    if (countryCode == null) {
      countryCode = domainID;
    }

    return countryCode;
  }

  public void setDomainID(String domainID) {
    this.domainID = domainID;
  }

  public HashMap<String, List<String>> getStringArrayList() {
    return stringArrayList;
  }

  public void setStringArrayList(HashMap<String, List<String>> stringArrayList) {
    this.stringArrayList = stringArrayList;
  }

}
