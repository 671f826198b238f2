package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;
import com.oblezo.cmms.NumberManipulationRules;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic client configuration of the combined login: codec priorities (general, 3G, Wi-Fi),
 * call policy lists and rules, DTMF mode, connection policy, auto start-up and feature switches.
 * The number manipulation rules (nmr) come only from the CMMS login.
 */
public class BSimplifiedBasicClientConfiguration extends BaseJsonObject implements Jsonable, Serializable {

    /**
     * cp, cp3G and cpWifi are lists because codec order is the priority. ccp, oml, ovl, pm and sn
     * are HashSets, which drop duplicates and lose the server's order.
     */
    protected List<BCodec> cp;
    protected List<BCodec> cp3G;
    protected List<BCodec> cpWifi;
    protected Set<String> ccp;
    protected List<String> hnp;
    protected List<String> vnp;
    protected Set<String> oml;
    protected Set<String> ovl;
    protected Set<BPrefixManipulator> pm;
    protected Set<BShortNumber> sn;
    /**
     * nmr is neither read from nor written to JSON. It is filled only through setNmr, and a round
     * trip through toJsonObject loses it.
     */
    protected List<NumberManipulationRules> nmr;
    protected boolean aigc;
    protected boolean amocp;
    protected boolean ccpwl;
    protected boolean ehncc;
    protected boolean esms;
    protected boolean evncc;
    protected boolean eci;
    /**
     * cpl, dsm, asm and smst stay null when the server sent an empty or null value, so callers
     * must handle null.
     */
    protected DistributionEnums.ConnectionPolicy cpl;
    protected DistributionEnums.DtmfSendMode dsm;
    protected DistributionEnums.AutoStartupMode asm;
    protected DistributionEnums.FeatureTransportTypes smst;

    public BSimplifiedBasicClientConfiguration() {
    }

    /**
     * Each collection stays null when its array is absent and is then left out by toJsonObject.
     * Null and empty therefore come through a round trip as different values.
     */
    public BSimplifiedBasicClientConfiguration(JSONObject json) throws JSONException {
        JSONArray cpArray = getJsonArrayValue(json, "cp");
        if (cpArray != null) {
            this.cp = new ArrayList<BCodec>();
            for (int i = 0; i < cpArray.length(); i++) {
                // Each codec element must be a JSON object, or getJSONObject throws JSONException
                // and the whole configuration fails to parse.
                this.cp.add(new BCodec(cpArray.getJSONObject(i)));
            }
        }
        JSONArray cp3GArray = getJsonArrayValue(json, "cp3G");
        if (cp3GArray != null) {
            this.cp3G = new ArrayList<BCodec>();
            for (int i = 0; i < cp3GArray.length(); i++) {
                this.cp3G.add(new BCodec(cp3GArray.getJSONObject(i)));
            }
        }
        JSONArray cpWifiArray = getJsonArrayValue(json, "cpWifi");
        if (cpWifiArray != null) {
            this.cpWifi = new ArrayList<BCodec>();
            for (int i = 0; i < cpWifiArray.length(); i++) {
                this.cpWifi.add(new BCodec(cpWifiArray.getJSONObject(i)));
            }
        }
        JSONArray ccpArray = getJsonArrayValue(json, "ccp");
        if (ccpArray != null) {
            this.ccp = new HashSet<String>();
            for (int i = 0; i < ccpArray.length(); i++) {
                this.ccp.add(ccpArray.getString(i));
            }
        }
        // hnp and vnp are lists, so they keep the server's order and any duplicates.
        JSONArray hnpArray = getJsonArrayValue(json, "hnp");
        if (hnpArray != null) {
            this.hnp = new ArrayList<String>();
            for (int i = 0; i < hnpArray.length(); i++) {
                this.hnp.add(hnpArray.getString(i));
            }
        }
        JSONArray vnpArray = getJsonArrayValue(json, "vnp");
        if (vnpArray != null) {
            this.vnp = new ArrayList<String>();
            for (int i = 0; i < vnpArray.length(); i++) {
                this.vnp.add(vnpArray.getString(i));
            }
        }
        JSONArray omlArray = getJsonArrayValue(json, "oml");
        if (omlArray != null) {
            this.oml = new HashSet<String>();
            for (int i = 0; i < omlArray.length(); i++) {
                this.oml.add(omlArray.getString(i));
            }
        }
        JSONArray ovlArray = getJsonArrayValue(json, "ovl");
        if (ovlArray != null) {
            this.ovl = new HashSet<String>();
            for (int i = 0; i < ovlArray.length(); i++) {
                this.ovl.add(ovlArray.getString(i));
            }
        }
        JSONArray pmArray = getJsonArrayValue(json, "pm");
        if (pmArray != null) {
            this.pm = new HashSet<BPrefixManipulator>();
            for (int i = 0; i < pmArray.length(); i++) {
                this.pm.add(new BPrefixManipulator(pmArray.getJSONObject(i)));
            }
        }
        JSONArray snArray = getJsonArrayValue(json, "sn");
        if (snArray != null) {
            this.sn = new HashSet<BShortNumber>();
            for (int i = 0; i < snArray.length(); i++) {
                // Entries equal by sn and fn are added only once.
                this.sn.add(new BShortNumber(snArray.getJSONObject(i)));
            }
        }
        this.aigc = getJsonBooleanValue(json, "aigc");
        this.amocp = getJsonBooleanValue(json, "amocp");
        this.ccpwl = getJsonBooleanValue(json, "ccpwl");
        this.ehncc = getJsonBooleanValue(json, "ehncc");
        this.esms = getJsonBooleanValue(json, "esms");
        this.evncc = getJsonBooleanValue(json, "evncc");
        this.eci = getJsonBooleanValue(json, "eci");
        // An empty or null name leaves the enum null. Any other name that is not a constant of the
        // enum makes valueOf throw IllegalArgumentException, so one unknown value rejects the
        // whole configuration.
        String cplValue = getJsonStringValue(json, "cpl");
        if (cplValue != null && !cplValue.equals("")) {
            this.cpl = DistributionEnums.ConnectionPolicy.valueOf(cplValue);
        }
        String dsmValue = getJsonStringValue(json, "dsm");
        if (dsmValue != null && !dsmValue.equals("")) {
            this.dsm = DistributionEnums.DtmfSendMode.valueOf(dsmValue);
        }
        String asmValue = getJsonStringValue(json, "asm");
        if (asmValue != null && !asmValue.equals("")) {
            this.asm = DistributionEnums.AutoStartupMode.valueOf(asmValue);
        }
        String smstValue = getJsonStringValue(json, "smst");
        if (smstValue != null && !smstValue.equals("")) {
            this.smst = DistributionEnums.FeatureTransportTypes.valueOf(smstValue);
        }
    }

    /**
     * Getters return the stored collections themselves, not copies. A caller that changes them
     * changes what toJsonObject sends.
     */
    public List<BCodec> getCp() {
        return cp;
    }

    public void setCp(List<BCodec> cp) {
        this.cp = cp;
    }

    public List<BCodec> getCp3G() {
        return cp3G;
    }

    public void setCp3G(List<BCodec> cp3G) {
        this.cp3G = cp3G;
    }

    public List<BCodec> getCpWifi() {
        return cpWifi;
    }

    public void setCpWifi(List<BCodec> cpWifi) {
        this.cpWifi = cpWifi;
    }

    public Set<String> getCcp() {
        return ccp;
    }

    public List<String> getHnp() {
        return hnp;
    }

    public List<String> getVnp() {
        return vnp;
    }

    public Set<String> getOml() {
        return oml;
    }

    public void setOml(Set<String> oml) {
        this.oml = oml;
    }

    public Set<String> getOvl() {
        return ovl;
    }

    public void setOvl(Set<String> ovl) {
        this.ovl = ovl;
    }

    public Set<BPrefixManipulator> getPm() {
        return pm;
    }

    public Set<BShortNumber> getSn() {
        return sn;
    }

    public void setSn(Set<BShortNumber> sn) {
        this.sn = sn;
    }

    public List<NumberManipulationRules> getNmr() {
        return nmr;
    }

    public void setNmr(List<NumberManipulationRules> nmr) {
        this.nmr = nmr;
    }

    public boolean isAigc() {
        return aigc;
    }

    public boolean isAmocp() {
        return amocp;
    }

    public boolean isCcpwl() {
        return ccpwl;
    }

    public boolean isEhncc() {
        return ehncc;
    }

    public boolean isEsms() {
        return esms;
    }

    public boolean isEvncc() {
        return evncc;
    }

    public boolean isEci() {
        return eci;
    }

    public void setEci(boolean eci) {
        this.eci = eci;
    }

    public DistributionEnums.ConnectionPolicy getCpl() {
        return cpl;
    }

    public void setCpl(DistributionEnums.ConnectionPolicy cpl) {
        this.cpl = cpl;
    }

    public DistributionEnums.DtmfSendMode getDsm() {
        return dsm;
    }

    public void setDsm(DistributionEnums.DtmfSendMode dsm) {
        this.dsm = dsm;
    }

    public DistributionEnums.AutoStartupMode getAsm() {
        return asm;
    }

    public void setAsm(DistributionEnums.AutoStartupMode asm) {
        this.asm = asm;
    }

    public DistributionEnums.FeatureTransportTypes getSmst() {
        return smst;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        if (cp != null) {
            JSONArray array = new JSONArray();
            for (BCodec item : cp) {
                array.put(item.toJsonObject());
            }
            json.put("cp", array);
        }
        if (cp3G != null) {
            JSONArray array = new JSONArray();
            for (BCodec item : cp3G) {
                array.put(item.toJsonObject());
            }
            json.put("cp3G", array);
        }
        if (cpWifi != null) {
            JSONArray array = new JSONArray();
            for (BCodec item : cpWifi) {
                array.put(item.toJsonObject());
            }
            json.put("cpWifi", array);
        }
        // Sets are written in HashSet iteration order, which need not match the order they were
        // received in.
        if (ccp != null) {
            JSONArray array = new JSONArray();
            for (String item : ccp) {
                array.put(item);
            }
            json.put("ccp", array);
        }
        if (hnp != null) {
            JSONArray array = new JSONArray();
            for (String item : hnp) {
                array.put(item);
            }
            json.put("hnp", array);
        }
        if (vnp != null) {
            JSONArray array = new JSONArray();
            for (String item : vnp) {
                array.put(item);
            }
            json.put("vnp", array);
        }
        if (oml != null) {
            JSONArray array = new JSONArray();
            for (String item : oml) {
                array.put(item);
            }
            json.put("oml", array);
        }
        if (ovl != null) {
            JSONArray array = new JSONArray();
            for (String item : ovl) {
                array.put(item);
            }
            json.put("ovl", array);
        }
        if (pm != null) {
            JSONArray array = new JSONArray();
            for (BPrefixManipulator item : pm) {
                array.put(item.toJsonObject());
            }
            json.put("pm", array);
        }
        if (sn != null) {
            JSONArray array = new JSONArray();
            for (BShortNumber item : sn) {
                array.put(item.toJsonObject());
            }
            json.put("sn", array);
        }
        // The feature flags are primitives and are always written, as false when never set.
        json.put("aigc", aigc);
        json.put("amocp", amocp);
        json.put("ccpwl", ccpwl);
        json.put("ehncc", ehncc);
        json.put("esms", esms);
        json.put("evncc", evncc);
        json.put("eci", eci);
        // Enums are written by constant name so that the constructor's valueOf can read them back.
        // Renaming a constant changes the value exchanged with the server.
        if (cpl != null) {
            json.put("cpl", cpl.name());
        }
        if (dsm != null) {
            json.put("dsm", dsm.name());
        }
        if (asm != null) {
            json.put("asm", asm.name());
        }
        if (smst != null) {
            json.put("smst", smst.name());
        }
        return json;
    }

    @Override
    public String toString() {
        return "BSimplifiedBasicClientConfiguration{" + "cp=" + cp + ", " + "cp3G=" + cp3G + ", " + "cpWifi=" + cpWifi + ", " + "ccp=" + ccp + ", " + "hnp=" + hnp + ", " + "vnp=" + vnp + ", " + "oml=" + oml + ", " + "ovl=" + ovl + ", " + "pm=" + pm + ", " + "sn=" + sn + ", " + "nmr=" + nmr + ", " + "aigc=" + aigc + ", " + "amocp=" + amocp + ", " + "ccpwl=" + ccpwl + ", " + "ehncc=" + ehncc + ", " + "esms=" + esms + ", " + "evncc=" + evncc + ", " + "eci=" + eci + ", " + "cpl=" + cpl + ", " + "dsm=" + dsm + ", " + "asm=" + asm + ", " + "smst=" + smst + '}';
    }
}
