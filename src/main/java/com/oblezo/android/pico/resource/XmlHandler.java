/*
 * SAX handler that turns a language XML file into a StringManagerObject and installs it. A
 * file_info element starts a fresh object from its domain_id, language and version attributes.
 * Each id element adds one string, and each array element collects its item children into one
 * list; both are keyed by the string_name attribute. Closing file_info hands the object to
 * ResourceManager as current and saves it, so id and array elements must sit inside file_info.
 */
package com.oblezo.android.pico.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlHandler extends DefaultHandler {
  private StringManagerObject stringManagerObject;
  private String currentID = null;
  private String currentValue = null;
  private StringBuffer stringBuffer = null;
  private List<String> arrayBuffer = null;
  private String languageId;

  public String getLanguageId() {
    return languageId;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    // The local name is matched exactly, and any name not listed becomes TAG_OTHER and is ignored.
    XmlTags xmlTag = XmlTags.findValue(localName);

    switch (xmlTag) {
      case TAG_FILE_INFO:
        stringManagerObject = new StringManagerObject();
        stringManagerObject.setDomainID(attributes.getValue(XmlTags.VALUE_DOMAIN_ID.getValue()));
        languageId = attributes.getValue(XmlTags.VALUE_LANGUAGE.getValue());
        stringManagerObject.setLanguageID(languageId);
        // A missing or non-numeric version attribute makes Integer.valueOf throw
        // NumberFormatException, which ends the parse.
        stringManagerObject.setVersion(Integer.valueOf(attributes.getValue(XmlTags.VALUE_VERSION.getValue())));
        break;

      case TAG_ID:
        currentID = attributes.getValue(XmlTags.VALUE_STRING_NAME.getValue());

        // A non-null buffer is what lets characters collect text; it is cleared again when the id
        // element closes.
        stringBuffer = new StringBuffer();
        break;

      case TAG_ARRAY:
        currentID = attributes.getValue(XmlTags.VALUE_STRING_NAME.getValue());

        arrayBuffer = new ArrayList<String>();
        break;
      case TAG_ARRAY_ITEM:
        stringBuffer = new StringBuffer();
        break;
      case TAG_OTHER:
        break;
      default:
        break;

    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    XmlTags xmlTag = XmlTags.findValue(localName);

    switch (xmlTag) {
      case TAG_FILE_INFO:
        ResourceManager.getInstance().setCurrentSto(stringManagerObject);
        ResourceManager.getInstance().saveSto();
        break;

      case TAG_ID:
        // An id element without a string_name attribute is dropped, and so are the items of an
        // array without one.
        if (currentID != null) {
          currentValue = cleanBufferValue(stringBuffer.toString());

          HashMap<String, String> hashMapList = stringManagerObject.getStringList();
          hashMapList.put(currentID, currentValue);
          stringManagerObject.setStringList(hashMapList);

          // reset vars
          currentID = null;
          currentValue = null;
        }
        stringBuffer = null;
        break;

      case TAG_ARRAY:
        if (currentID != null) {
          HashMap<String, List<String>> hashMapList = stringManagerObject.getStringArrayList();
          // The list is stored by reference, and arrayBuffer is then set to null, so later arrays
          // start with a new list.
          hashMapList.put(currentID, arrayBuffer);
          stringManagerObject.setStringArrayList(hashMapList);
          // reset vars
          currentID = null;
          currentValue = null;
        }
        arrayBuffer = null;
        break;
      case TAG_ARRAY_ITEM:
        if (currentID != null) {
          // Items rely on the enclosing array's start having created arrayBuffer and set
          // currentID.
          String itemValue = cleanBufferValue(stringBuffer.toString());
          arrayBuffer.add(itemValue);
        }
        break;

      case TAG_OTHER:
        break;
      default:
        break;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {

    // Drops newline, carriage return and tab characters one by one, so line breaks inside a value
    // vanish rather than turning into spaces; all other characters, spaces included, are kept.
    if (stringBuffer != null) {
      for (int i = start; i < start + length; i++) {
        String value = String.valueOf(ch[i]).toLowerCase();
        if ((!value.startsWith("\n")) && (!value.startsWith("\r")) && (!value.startsWith("\t"))) {
          stringBuffer.append(ch[i]);
        }

      }
    }
  }

  /**
   * Trims surrounding whitespace unless the value starts with the marker. In that case every
   * occurrence of the marker is removed and spaces are kept, so "{NO_TRIM}  a " gives "  a ".
   */
  public String cleanBufferValue(String value) {
    if (value.startsWith(NO_TRIM)) {
      value = value.replace(NO_TRIM, "");
    } else {
      value = value.trim();
    }

    return value;
  }

  private static final String NO_TRIM = "{NO_TRIM}";

  public enum XmlTags {
    VALUE_DOMAIN_ID("domain_id"),
    VALUE_LANGUAGE("language"),
    VALUE_OS("os"),
    VALUE_VERSION("version"),
    TAG_OTHER(""),
    TAG_ID("id"),
    TAG_ARRAY("array"),
    TAG_ARRAY_ITEM("item"),
    TAG_FILE_INFO("file_info"),
    VALUE_STRING_NAME("string_name");

    private final String value;

    XmlTags(String v) {
      value = v;
    }

    public String getValue() {
      return value;
    }

    /**
     * Attribute-name constants such as VALUE_LANGUAGE can also match an element name; the
     * handler's switches send them to the default branch.
     */
    public static XmlTags findValue(String tagString) {
      for (XmlTags stringTag : values()) {
        if (stringTag.getValue().equals(tagString)) {
          return stringTag;
        }
      }

      return TAG_OTHER;
    }
  }

}
