/*
 * Holds the outcome of a combined login as a serializable value object that can be built from a
 * JSONObject and written back out, either as a JSONObject or as a hand-built JSON string. The JSON
 * constructor reads flat fields by short keys, then the nested configuration objects, then a set
 * of BClientAttribute entries under "da", which may be a single object or an array. The attribute
 * helpers all work on that one mutable set: getAttribute and removeAttribute search it by type,
 * setAttribute swaps in a new entry, and getDa exposes it only as a read-only view. Both output
 * methods use the same keys the constructor reads.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BCombinedLoginResultWrapper
        extends BaseJsonObject
        implements Jsonable, Serializable {

    
    /**
     * Only the no-argument and token constructors keep the defaults of true and 60, because the
     * JSON constructor overwrites eka and kasi with whatever the base-class getters return.
     */
    private boolean eka = true;
    private int kasi = 60;
    private String at; // authorization token
    private String st; // server token
    private boolean or; // operation result
    private OperationFailureReasons fr; // failure reason
    private boolean ua; // update available
    private boolean cu; // critical update
    private String uvfi; // update version full identifier
    private String ul; // update link
    private String un; // username
    private int rlttl; // rejected location TTL
    /**
     * The nested objects stay null unless set, or unless the JSON held a JSONObject under their
     * key, and both output methods check for null before serialising them.
     */
    private BSimplifiedBasicClientConfiguration cc;
    private BAdditionalClientConfiguration acc;
    private BUiInfoUpdate uiu;
    /**
     * A null set means no attributes were ever read or added, which differs from an empty set:
     * toJsonObject writes "da" only when this is non-null, while getDa hides the difference by
     * returning an empty set.
     */
    private Set<BClientAttribute> da;

    public BCombinedLoginResultWrapper() {
    }

    public BCombinedLoginResultWrapper(String authorizationToken) {
        this.at = authorizationToken;
    }

    /**
     * Errors from the base-class getters and from the nested constructors propagate as
     * JSONException, leaving the object partly filled in with no way to reach it.
     */
    public BCombinedLoginResultWrapper(JSONObject json)
            throws JSONException {
        this.at = getJsonStringValue(json, "at");
        this.st = getJsonStringValue(json, "st");
        this.or = getJsonBooleanValue(json, "or");
        String tmp = getJsonStringValue(json, "fr");
        // An empty string is treated like an absent value, so fr stays null; any other value must
        // name an OperationFailureReasons constant exactly for valueOf to succeed.
        if (tmp != null && !tmp.equals("")) {
            this.fr = OperationFailureReasons.valueOf(tmp);
        }
        this.ua = getJsonBooleanValue(json, "ua");
        this.cu = getJsonBooleanValue(json, "cu");
        this.uvfi = getJsonStringValue(json, "uvfi");
        this.ul = getJsonStringValue(json, "ul");
        this.eka = getJsonBooleanValue(json, "eka");
        this.kasi = getJsonIntValue(json, "kasi");
        this.ul = getJsonStringValue(json, "ul");
        this.eka = getJsonBooleanValue(json, "eka");
        this.kasi = getJsonIntValue(json, "kasi");
        this.un = getJsonStringValue(json, "un");
        this.rlttl = getJsonIntValue(json, "rlttl");
        Object object = getObjectValue(json, "cc");

        // A value of any type other than JSONObject is ignored here rather than rejected, so cc
        // simply stays null; the same holds for acc and uiu below.
        if ((object != null)
                && ((object instanceof JSONObject))) {
            JSONObject jsonObject = (JSONObject) object;

            this.cc = new BSimplifiedBasicClientConfiguration(jsonObject);
        }

        object = getObjectValue(json, "acc");
        if ((object != null)
                && ((object instanceof JSONObject))) {
            JSONObject jsonObject = (JSONObject) object;

            this.acc = new BAdditionalClientConfiguration(jsonObject);
        }
        
        object = getObjectValue(json, "uiu");
        if ((object != null)
                && ((object instanceof JSONObject))) {
            JSONObject jsonObject = (JSONObject) object;

            this.uiu = new BUiInfoUpdate(jsonObject);
        }

        // The set is created only when the key yields a value, so a response without "da" leaves
        // the field null.
        object = getObjectValue(json, "da");

        if (object != null) {
            this.da = new HashSet<BClientAttribute>();
            // A lone object becomes a one-element set, and anything else is cast to JSONArray, so
            // a value of another type fails with ClassCastException; for an array of three
            // objects, three entries are added, and duplicates collapse by BClientAttribute
            // equality.
            if ((object instanceof JSONObject)) {
                JSONObject jsonObject = (JSONObject) object;
                BClientAttribute tmp2 = new BClientAttribute(jsonObject);

                this.da.add(tmp2);
            } else {
                JSONArray jsonArray = (JSONArray) object;

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    BClientAttribute tmp2 = new BClientAttribute(jsonObject);

                    this.da.add(tmp2);
                }
            }
        }
    }

    public BSimplifiedBasicClientConfiguration getCc() {
        return this.cc;
    }

    public void setCc(BSimplifiedBasicClientConfiguration cc) {
        this.cc = cc;
    }

    public BAdditionalClientConfiguration getAcc() {
        return this.acc;
    }

    public void setAcc(BAdditionalClientConfiguration acc) {
        this.acc = acc;
    }

    public boolean isEka() {
        return this.eka;
    }

    public void setEka(boolean eka) {
        this.eka = eka;
    }

    public int getKasi() {
        return this.kasi;
    }

    public void setKasi(int kasi) {
        this.kasi = kasi;
    }

    public String getSt() {
        return this.st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public String getAt() {
        return this.at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public boolean isOr() {
        return this.or;
    }

    public void setOr(boolean or) {
        this.or = or;
    }

    public OperationFailureReasons getFr() {
        return this.fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }

    public boolean isUa() {
        return this.ua;
    }

    public void setUa(boolean ua) {
        this.ua = ua;
    }

    public boolean isCu() {
        return this.cu;
    }

    public void setCu(boolean cu) {
        this.cu = cu;
    }

    public String getUvfi() {
        return this.uvfi;
    }

    public void setUvfi(String uvfi) {
        this.uvfi = uvfi;
    }

    public String getUl() {
        return this.ul;
    }

    public void setUl(String ul) {
        this.ul = ul;
    }

    public String getUn() {
        return this.un;
    }

    public void setUn(String un) {
        this.un = un;
    }

    public int getRlttl() {
        return this.rlttl;
    }

    public void setRlttl(int rlttl) {
        this.rlttl = rlttl;
    }
    
    public BUiInfoUpdate getUiu() {
		return uiu;
	}

	public void setUiu(BUiInfoUpdate uiu) {
		this.uiu = uiu;
	}


	public Set<BClientAttribute> getDa() {
        // Callers get a view they cannot modify, so all changes must go through setDa, addDa,
        // setAttribute or removeAttribute; the view still reflects later changes to the field's
        // set.
        return this.da == null ? Collections.<BClientAttribute>emptySet() : Collections.unmodifiableSet(this.da);
    }

    public void setDa(Set<BClientAttribute> da) {
        this.da = da;
    }

    /**
     * Creates the set lazily, so the first addition after the no-argument constructor works
     * without a prior setDa.
     */
    public void addDa(BClientAttribute ca) {
        if (this.da == null) {
            this.da = new HashSet<BClientAttribute>();
        }
        this.da.add(ca);
    }

    /**
     * Returns the value of the first entry whose type equals the key, in the set's iteration
     * order, or null when the key is null, the set is null or empty, or nothing matches.
     */
    public String getAttribute(String key) {
        String s = null;
        if ((this.da != null) && (key != null) && (!this.da.isEmpty())) {
            if ((this.da instanceof HashSet)) {
                HashSet<BClientAttribute> hashSet = (HashSet<BClientAttribute>) this.da;
                for (Object obj : hashSet) {
                    // Elements that are HashMaps are matched on their "type" entry and answered
                    // from their "value" entry; this check runs before the BClientAttribute check.
                    if ((obj instanceof HashMap)) {
                        HashMap h = (HashMap) obj;
                        if (h.get("type").equals(key)) {
                            return (String) h.get("value");
                        }
                    } else if ((obj instanceof BClientAttribute)) {
                        BClientAttribute ca = (BClientAttribute) obj;
                        if (ca.getType().equals(key)) {
                            return ca.getValue();
                        }
                    }

                }

                return s;
            }
            // For a set that is not a HashSet, the loop stops at the first matching type, and the
            // do-while returns null once the iterator runs out.
            Iterator<BClientAttribute> iterator = this.da.iterator();
            BClientAttribute ca;
            do {
                if (!iterator.hasNext()) {
                    return s;
                }

                ca = iterator.next();
            } while (!ca.getType().equals(key));

            return ca.getValue();
        }
        return s;
    }

    /**
     * A null key or value leaves the set unchanged.
     */
    public void setAttribute(String key, String value) {
        if ((key != null) && (value != null)) {
            if (this.da == null) {
                this.da = new HashSet<BClientAttribute>();
            }
            BClientAttribute clientAttribute = new BClientAttribute(key, value);
            // HashSet.add keeps an existing equal element rather than replacing it, so the old one
            // is removed first to make sure the new object, with its new value, is the one stored.
            // Whether an entry with the same key but a different value counts as equal depends on
            // BClientAttribute's equals and hashCode.
            if (this.da.contains(clientAttribute)) {
                this.da.remove(clientAttribute);
            }
            this.da.add(clientAttribute);
        }
    }

	@SuppressWarnings("rawtypes")
	public void removeAttribute(String key) {
        // Removes at most one entry, the first whose type equals the key; a null key or an empty
        // or null set does nothing.
        if ((this.da != null) && (key != null) && (!this.da.isEmpty())) {
            if ((this.da instanceof HashSet)) {
                HashSet<BClientAttribute> s = (HashSet<BClientAttribute>) this.da;
                for (Object obj : s) {
                    if ((obj instanceof HashMap)) {
                        HashMap h = (HashMap) obj;
                        if (h.get("type").equals(key)) {
                            s.remove(h);
                            // Breaking out right after removing from the set being iterated ends
                            // the for-each before the iterator advances again, which avoids a
                            // ConcurrentModificationException.
                            break;
                        }
                    } else if ((obj instanceof BClientAttribute)) {
                        BClientAttribute ca = (BClientAttribute) obj;
                        if (ca.getType().equals(key)) {
                            s.remove(ca);
                            break;
                        }
                    }
                }
            } else {
                // Other Set types go through the same first-match search as getAttribute, then
                // remove the found element through the set itself.
                Iterator<BClientAttribute> iterator = this.da.iterator();
                BClientAttribute ca;
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }
                    
                    ca = iterator.next();
                } while (!ca.getType().equals(key));
                
                this.da.remove(ca);
            }
        }
    }

    public String toString() {
        return "CombinedLoginResultWrapper{authorizationToken='" + this.at + '\'' + ", serverToken='" + this.st + '\'' + ", operationResult=" + this.or + ", failureReason=" + this.fr + ", updateAvailable=" + this.ua + ", criticalUpdate=" + this.cu + ", updateVersionFullIdentifier='" + this.uvfi + '\'' + ", updateLink='" + this.ul + '\'' + ", enableKeepAlive=" + this.eka + ", keepAliveSecondsInterval=" + this.kasi + ", clientConfiguration=" + this.cc + ", additionalClientConfiguration=" + this.acc + ", username='" + this.un + '\'' + ", rejectedLocationTtl=" + this.rlttl + ", uiInfoUpdate=" + this.uiu + ", dynamicAttributes=" + this.da + '}';
    }

    /**
     * With org.json, putting a null value removes the key, so null strings and null nested objects
     * are left out of the result rather than written as JSON null.
     */
    public JSONObject toJsonObject()
            throws JSONException {
        JSONObject json = new JSONObject();

        json.put("at", this.at);
        json.put("st", this.st);
        json.put("or", this.or);
        json.put("fr", this.fr);
        json.put("ua", this.ua);
        json.put("cu", this.cu);
        json.put("uvfi", this.uvfi);
        json.put("ul", this.ul);
        json.put("eka", this.eka);
        json.put("kasi", this.kasi);
        json.put("un", this.un);
        json.put("rlttl", this.rlttl);
        json.put("uiu", this.uiu == null ? null : this.uiu.toJsonObject());
        json.put("cc", this.cc == null ? null : this.cc.toJsonObject());
        json.put("acc", this.acc == null ? null : this.acc.toJsonObject());
        if (this.da != null) {
            // The set is copied into a list for writeList, so the array order follows the set's
            // iteration order.
            writeList(json, "da", new ArrayList<BClientAttribute>(this.da));
        }

        return json;
    }

    /**
     * Nested null objects are appended as the bare word null, while null strings end up inside
     * quotes as the text null; field values are appended without any escaping other than the slash
     * step below.
     */
    public String toJsonString()
            throws JSONException {
        StringBuilder buf = new StringBuilder();

        buf.append("{");
        buf.append("\"at\":\"").append(this.at).append("\",");
        buf.append("\"st\":\"").append(this.st).append("\",");
        buf.append("\"or\":\"").append(this.or).append("\",");
        buf.append("\"fr\":\"").append(this.fr).append("\",");
        buf.append("\"ua\":\"").append(this.ua).append("\",");
        buf.append("\"cu\":\"").append(this.cu).append("\",");
        buf.append("\"uvfi\":\"").append(this.uvfi).append("\",");
        buf.append("\"ul\":\"").append(this.ul).append("\",");
        buf.append("\"eka\":\"").append(this.eka).append("\",");
        buf.append("\"kasi\":\"").append(this.kasi).append("\",");
        buf.append("\"cc\":").append(this.cc == null ? null : this.cc.toJsonString()).append(",");
        buf.append("\"acc\":").append(this.acc == null ? null : this.acc.toJsonString()).append(",");
        buf.append("\"un\":\"").append(this.un).append("\",");
        buf.append("\"da\":").append(this.da == null ? null : jsonCollectionStr(this.da, true)).append(",");
        buf.append("\"rlttl\":\"").append(this.rlttl).append("\",");
        buf.append("\"uiu\":").append(this.uiu == null ? null : this.uiu.toJsonString());
        buf.append("}");

        String stringToEscape = buf.toString();

        // Slashes in the nested objects come escaped already; only the others are escaped here
        String output = stringToEscape.replaceAll("(?<!\\\\)/", "\\\\/");

        return output;
    }
}
