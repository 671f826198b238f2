package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to another user's privacy request, sent as {"approvalStatus":...}.
 */
class PrivacyRequestApproval extends BaseJsonObject implements Jsonable {

    private final String approvalStatus;

    PrivacyRequestApproval(final String approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        // A null status removes the key in org.json, which gives {} rather than a null value.
        jsonObject.put("approvalStatus", approvalStatus);
        return jsonObject;
    }
}
