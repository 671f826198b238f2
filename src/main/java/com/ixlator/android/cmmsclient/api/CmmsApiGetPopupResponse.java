package com.ixlator.android.cmmsclient.api;

import org.json.JSONObject;

/**
 * The terms popup the server holds for a user: its text and whether the user has signed it. A
 * missing key leaves null text or false.
 */
public class CmmsApiGetPopupResponse extends BaseCmmsObject {

    public final String popupText;
    public final boolean popupSigned;

    public CmmsApiGetPopupResponse(JSONObject json) {
        popupText = json.optString("popupText", null);
        // A string "true" counts as true. Any other non-boolean value reads false.
        popupSigned = json.optBoolean("popupSigned");
    }
}
