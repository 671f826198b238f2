package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of an application users query: the request parameters (mdrp), the query (aqr) and whether
 * the server should invite the entries that are not users (tvd).
 */
public class BQueryApplicationUsersRequestParams extends BaseJsonObject implements Jsonable, Serializable {

    private BMobileDeviceRequestParams mdrp;
    private BApplicationUsersQueryRequest aqr;
    private boolean tvd;

    /**
     * All three values are fixed at construction, since there are no setters.
     */
    public BQueryApplicationUsersRequestParams(BMobileDeviceRequestParams mdrp, BApplicationUsersQueryRequest aqr,
            boolean triggerViralDistribution) {
        this.mdrp = mdrp;
        this.aqr = aqr;
        this.tvd = triggerViralDistribution;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        if (mdrp != null) {
            json.put("mdrp", mdrp.toJsonObject());
        }
        if (aqr != null) {
            json.put("aqr", aqr.toJsonObject());
        }
        // tvd is always written, so the server sees false rather than a missing key when no
        // invitations are wanted.
        json.put("tvd", tvd);
        return json;
    }

    @Override
    public String toString() {
        return "QueryApplicationUsersRequestParams{mdrp=" + mdrp + ", aqr=" + aqr + ", tvd=" + tvd + '}';
    }
}
