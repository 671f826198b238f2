package com.ixlator.android.media.resources;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * String manager object contain a class of all the information and texts that
 * need to be replaced at runtime inside the application.
 */
public class StringManagerObject implements Serializable {
    private String domainID = "";
    private String languageID = "";
    private String languageName = "";
    /**
     * -1 marks an object never saved or freshly created; saveSto compares versions with >=, so any
     * stored version replaces it.
     */
    private int version = -1;

	private HashMap<String, String> stringList;
	private HashMap<String, List<String>> stringArrayList;

    /**
     * default const.
     */
    public StringManagerObject() {
        // Both maps start empty, never null, so lookups through the getters work on a fresh
        // object.
        stringList = new HashMap<String, String>();
        stringArrayList = new HashMap<String, List<String>>();

    }

    /**
     * constructor that takes 3 parameters.
     *
     * @param languageID      String language ID (HE, EN, ar, etc)
     * @param languageName    String language Name
     * @param objectID        int
     */
    public StringManagerObject(final String languageID, final String languageName,
            final int objectID) {
        this.languageID = languageID;
        this.languageName = languageName;
        // The third argument is stored as the version, despite its name.
        this.version = objectID;
        stringList = new HashMap<String, String>();
        stringArrayList = new HashMap<String, List<String>>();

    }

    /**
     * full constructor.
     *
     * @param languageID      String language ID (HE, EN, ar, etc)
     * @param languageName    String language Name
     * @param objectID        int version id of this string object
     * @param stringList      String list
     * @param stringArrayList String array list
     */
    public StringManagerObject(final String languageID, final String languageName,
            final int objectID, final HashMap<String, String> stringList,
			final HashMap<String, List<String>> stringArrayList) {
        this.languageID = languageID;
        this.languageName = languageName;
        this.version = objectID;
        // Maps are kept by reference, not copied; passing null makes later getStringList lookups
        // throw.
        this.stringList = stringList;
        this.stringArrayList = stringArrayList;
    }

    /**
     * get language ID.
     *
     * @return Language string id
     */
    public String getLanguageID() {
        return languageID;
    }

    /**
     * set the language id.
     *
     * @param languageID String language id
     */
    public void setLanguageID(final String languageID) {
        this.languageID = languageID;
    }

    /**
     * get the language name.
     *
     * @return language name
     */
    public String getLanguageName() {
        return languageName;
    }

    /**
     * set the language name.
     *
     * @param languageName string language name
     */
    public void setLanguageName(final String languageName) {
        this.languageName = languageName;
    }

    /**
     * get the version.
     *
     * @return version int
     */
    public int getVersion() {
        return version;
    }

    /**
     * set the version.
     *
     * @param Version the version
     */
    public void setVersion(final int Version) {
        this.version = Version;
    }

    /**
     * get the string list.
     *
     * @return Hashmap
     */
    public HashMap<String, String> getStringList() {
        // Returns the live map, so callers' changes alter this object directly.
        return stringList;
    }

    /**
     * set the strings list.
     *
     * @param stringList String list
     */
    public void setStringList(final HashMap<String, String> stringList) {
        this.stringList = stringList;
    }

    /**
     * get domain.
     *
     * @return domain
     */
    public String getDomainID() {
        return domainID;
    }

    /**
     * set domain.
     *
     * @param domainID domain ID
     */
    public void setDomainID(final String domainID) {
        this.domainID = domainID;
    }

    /**
     * get the string array list.
     *
     * @return hash map
     */
	public HashMap<String, List<String>> getStringArrayList() {
        return stringArrayList;
    }

    /**
     * set the string array list.
     *
     * @param stringArrayList String array list
     */
	public void setStringArrayList(final HashMap<String, List<String>> stringArrayList) {
        this.stringArrayList = stringArrayList;
    }
}
