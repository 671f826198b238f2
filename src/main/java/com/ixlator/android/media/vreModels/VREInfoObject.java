package com.ixlator.android.media.vreModels;

import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;
import com.ixlator.android.media.acnlp.data.AcNlpUserResult;

/**
 * Holds the recognition parameters of one query: result type, recognized names, their prompts,
 * confidence and device, all kept as plain strings.
 */
public class VREInfoObject {

    /**
     * Compared by exact string equality against a user result's type; any other value, including
     * TYPE_PRIVATE, takes the private address book path in VREResultObject.
     */
    public static final String TYPE_ENTERPRISE = "E";
    public static final String TYPE_PRIVATE = "private";
    public String type;
    public String firstname;
    public String lastname;
    public String firstnameprompt;
    public String lastnameprompt;
    public String confidence;
    public String device;

    public VREInfoObject() {
    }

    /**
     * Stores every argument as given; nulls are accepted and kept.
     */
    public VREInfoObject(String type, String firstname, String lastname, String firstnameprompt, String lastnameprompt, String confidence, String device) {
        this.type = type;
        this.firstname = firstname;
        this.lastname = lastname;
        this.firstnameprompt = firstnameprompt;
        this.lastnameprompt = lastnameprompt;
        this.confidence = confidence;
        this.device = device;
    }

    // create VREInfoObject from ACNLPRecognitionResult
    public VREInfoObject(AcNlpRecognitionResult acNlpRecognitionResult) {
        // A null result leaves every field null rather than throwing, so callers must expect an
        // object with no values.
        if (acNlpRecognitionResult != null) {
            // take values from the first user result
            AcNlpUserResult acNlpUserResults = acNlpRecognitionResult.getResults().get(0);
            // Fields are copied by reference from the user result, so the strings are shared, not
            // duplicated.
            this.type = acNlpUserResults.type;
            this.firstname = acNlpUserResults.firstname;
            this.lastname = acNlpUserResults.lastname;
            this.firstnameprompt = acNlpUserResults.firstnameprompt;
            this.lastnameprompt = acNlpUserResults.lastnameprompt;
            this.confidence = acNlpUserResults.confidence;
            this.device = acNlpUserResults.device;
        }
    }

    /**
     * Gets the type of the result.
     * @return a string representing the type.
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the Type.
     * @param type represents the type of the result
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * gets the first name.
     * @return a string representing the first name.
     */
    public String getFirstname() {
        return firstname;
    }

    /**
     * sets the first name.
     * @param firstname represents the first name.
     */
    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    /**
     * gets the last name.
     * @return a string representing the last name.
     */
    public String getLastname() {
        return lastname;
    }

    /**
     * sets the last name.
     * @param lastname represents the last name.
     */
    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    /**
     * gets the first name prompt.
     * @return a string representing the first name prompt.
     */

    public String getFirstnameprompt() {
        return firstnameprompt;
    }

    /**
     * sets the first name prompt.
     * @param firstnameprompt represents the first name prompt.
     */
    public void setFirstnameprompt(String firstnameprompt) {
        this.firstnameprompt = firstnameprompt;
    }

    /**
     * gets the last name prompt.
     * @return a string representing the last name prompt.
     */
    public String getLastnameprompt() {
        return lastnameprompt;
    }

    /**
     * sets the last name prompt.
     * @param lastnameprompt represents the last name prompt.
     */
    public void setLastnameprompt(String lastnameprompt) {
        this.lastnameprompt = lastnameprompt;
    }

    /**
     * gets the confidence mark of the name.
     * @return a string representing the confidence mark of the name.
     */
    public String getConfidence() {
        return confidence;
    }

    /**
     * sets the confidence measure.
     * @param confidence represents the confidence measure.
     */
    public void setConfidence(String confidence) {
        this.confidence = confidence;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    @Override
    public String toString() {
        // Prints names and prompts verbatim, so logging this string writes the recognized person's
        // name.
        return "VREInfoObject [type=" + type + ", firstname=" + firstname + ", lastname=" + lastname + ", firstnameprompt=" + firstnameprompt + ", lastnameprompt=" + lastnameprompt +
                ", confidence=" + confidence + ", device=" + device + "]";
    }

}
