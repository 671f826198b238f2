/*
 * Parses the fixed language.xml file in the app's database directory with XmlHandler, which
 * installs and saves the resulting StringManagerObject. It then records the file's language and
 * the device language in preferences and calls LanguageManager.setCurrentLanguage. Any exception
 * is printed and swallowed, so a failed parse leaves earlier state in place apart from what the
 * handler had already saved.
 */
package com.oblezo.android.pico.resource;

import android.util.Xml;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

import java.io.FileInputStream;
import java.io.InputStream;

public class XmlParser {
  private static final String TAG = "XmlParser";

  /**
   * Resolved once when the class loads, so the context must be available before XmlParser is first
   * used.
   */
  public static String xmlfileName = AndroidAdapter.getContext().getDatabasePath("language.xml").getPath();

  public void parse(String language) {
    try {
      Xml.Encoding encoding = getEncodingByLanguage(language);

      XmlHandler xmlHandler = new XmlHandler();

      InputStream inputStream = new FileInputStream(XmlParser.xmlfileName);
      Xml.parse(inputStream, encoding, xmlHandler);

      // save the lang and the OS lang to preferences
      if (xmlHandler.getLanguageId() != null) {
        // Skipped when the file had no file_info element or that element lacked a language
        // attribute, which leaves the stored preferences unchanged.
        Log.d("LanguageManager", "saving langID: " + xmlHandler.getLanguageId() + ", OS language: " + ResourceManager.getLocalLanguage());
        Prefs2.setString(Prefs2.PF.LAST_LANGUAGE_FILE, xmlHandler.getLanguageId());
        Prefs2.setString(Prefs2.PF.LAST_LANGUAGE_LOCAL, ResourceManager.getLocalLanguage());
      }

      ResourceManager.getInstance().printCurrentVersionInfo();

      LanguageManager.getInstance().setCurrentLanguage();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Every branch, unknown languages included, yields UTF-8, so the language argument does not
   * change decoding.
   */
  private Xml.Encoding getEncodingByLanguage(String language) {
    FileEncoding fileEncoding = FileEncoding.findValue(language);
    Xml.Encoding encoding = Xml.Encoding.UTF_8;
    switch (fileEncoding) {
      case EN:
        encoding = Xml.Encoding.UTF_8;
        break;
      case PL:
        encoding = Xml.Encoding.UTF_8;
        break;
      case OTHER:
        encoding = Xml.Encoding.UTF_8;
        break;
      default:
        break;
    }
    return encoding;
  }

  public enum FileEncoding {
    PL("pl"),
    EN("en"),
    OTHER("");

    private final String value;

    FileEncoding(String v) {
      value = v;
    }

    public String getValue() {
      return value;
    }

    public static FileEncoding findValue(String tagString) {
      for (FileEncoding stringTag : values()) {
        if (stringTag.getValue().equals(tagString)) {
          return stringTag;
        }
      }

      return OTHER;
    }
  }

}
