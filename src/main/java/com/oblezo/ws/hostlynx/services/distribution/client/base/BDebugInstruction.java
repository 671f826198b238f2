/*
 * Holds one debug instruction as five fields with plain getters and setters and writes them out as
 * a JSON object under the same short keys. A null field is left out of the JSON, and enums are
 * written by constant name. mtm is always written, as 0 when never set.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;
import com.oblezo.ws.hostlynx.services.distribution.DebugInstruction;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's instruction for uploading the client log: upload URL, level, trigger type,
 * trigger event and interval in minutes.
 */
public class BDebugInstruction extends BaseJsonObject implements Jsonable, Serializable {

    protected String uu;
    protected DebugInstruction.DebugLevel l;
    protected DebugInstruction.DebugUploadTriggerType utt;
    protected DebugInstruction.DebugTriggerEvent te;
    /**
     * A primitive, so it defaults to 0 and toJsonObject cannot tell "unset" from 0.
     */
    protected int mtm;

    public String getUu() {
        return uu;
    }

    public void setUu(String uu) {
        this.uu = uu;
    }

    public DebugInstruction.DebugLevel getL() {
        return l;
    }

    public void setL(DebugInstruction.DebugLevel l) {
        this.l = l;
    }

    public DebugInstruction.DebugUploadTriggerType getUtt() {
        return utt;
    }

    public void setUtt(DebugInstruction.DebugUploadTriggerType utt) {
        this.utt = utt;
    }

    public DebugInstruction.DebugTriggerEvent getTe() {
        return te;
    }

    public void setTe(DebugInstruction.DebugTriggerEvent te) {
        this.te = te;
    }

    public int getMtm() {
        return mtm;
    }

    public void setMtm(int mtm) {
        this.mtm = mtm;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // A new object is built on each call, so the result shares nothing with this instance.
        JSONObject json = new JSONObject();
        if (uu != null) {
            json.put("uu", uu);
        }
        if (l != null) {
            // name() gives the declared constant name, so a reader must match it exactly, and
            // renaming a constant changes the value on the wire.
            json.put("l", l.name());
        }
        if (utt != null) {
            json.put("utt", utt.name());
        }
        if (te != null) {
            json.put("te", te.name());
        }
        // Written unconditionally, unlike the fields above.
        json.put("mtm", mtm);
        return json;
    }

    @Override
    public String toString() {
        // The enums print through toString here, which may differ from the name() used in the
        // JSON.
        return "BDebugInstruction{" + "uu=" + uu + ", " + "l=" + l + ", " + "utt=" + utt + ", " + "te=" + te + ", " + "mtm=" + mtm + '}';
    }
}
