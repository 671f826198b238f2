package com.ixlator.android.media.vreModels;

import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;
import com.ixlator.android.media.acnlp.data.AcNlpUserOption;
import com.ixlator.android.media.acnlp.data.AcNlpUserResult;
import com.ixlator.android.media.service.AcNlpServiceConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs the matched contacts of one recognition with the info object built from its first user
 * result.
 */
public class VREResultObject {

    private List<VREContactObject> vreContactObjects = new ArrayList<>();
    private VREInfoObject vreInfoObject;

    public VREResultObject() {
    }

    //creates VREResultObject from a recognition result
    public VREResultObject(AcNlpRecognitionResult acNlpRecognitionResult) {

        // A null argument gives an info object with null fields, but the loop below then throws
        // NullPointerException.
        vreInfoObject = new VREInfoObject(acNlpRecognitionResult);
        vreContactObjects = new ArrayList<>();

        // Every user result and each of its options adds at most one contact; the list keeps
        // duplicates and keeps result order.
        for (AcNlpUserResult acNlpUserResult : acNlpRecognitionResult.getResults()) {
            for (AcNlpUserOption acNlpUserOption : acNlpUserResult.options) {
                try {
                    // A null type throws here and is swallowed, so that option is silently
                    // skipped.
                    if (acNlpUserResult.type.equals(VREInfoObject.TYPE_ENTERPRISE)) {
                        vreContactObjects.add(VREContactObject.createEnterpriseContact(acNlpUserOption));
                    } else {
                        // private contacts are looked up in the private address book
                        vreContactObjects.add(AcNlpServiceConnection.getInstance().getPrivateAddressBookCopy().get(acNlpUserOption.contactId));
                    }
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * Constructor.
     *
     * @param contactsList the list of contacts to select.
     * @param infoObject   the vre info object.
     */
    public VREResultObject(List<VREContactObject> contactsList, VREInfoObject infoObject) {
        // The given list is stored directly, not copied, so later changes by the caller show
        // through.
        this.vreContactObjects = contactsList;
        this.vreInfoObject = infoObject;
    }

    /**
     * Gets the current contacts that results with the specific query.
     *
     * @return a list of contacts.
     */
    public List<VREContactObject> getVreContactObjects() {
        return vreContactObjects;
    }

    /**
     * Sets the contacts to select.
     *
     * @param vreContactObjects a list of contacts to select.
     */
    public void setVreContactObjects(List<VREContactObject> vreContactObjects) {
        this.vreContactObjects = vreContactObjects;
    }

    /**
     * Gets the current vre parameters that results with the specific query.
     *
     * @return vre object of the parameters
     */

    public VREInfoObject getVreInfoObject() {
        return vreInfoObject;
    }

    /**
     * Sets the recognition parameters.
     *
     * @param vreInfoObject an object containing the parameters.
     */
    public void setVreInfoObject(VREInfoObject vreInfoObject) {
        this.vreInfoObject = vreInfoObject;
    }

    @Override
    public String toString() {
        return "VREResultObject [contacts=" + vreContactObjects + ", vreInfoObject=" + vreInfoObject + "]";
    }
}
