/*
 * Carries a signup result: the strings at and st, the outcome flag or, a failure reason fr, and a
 * set of typed attributes. Attributes are looked up and removed by their type. The set is created
 * lazily on the first addDa or setAttribute. When the set is a HashSet, lookup and removal also
 * accept entries that are HashMaps holding "type" and "value" keys. Any other kind of set is read
 * as holding only BClientAttribute objects. toString prints every field under longer labels.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BSignupResultWrapper implements Serializable{
    private String at;
    private String st;
    private boolean or;
    private OperationFailureReasons fr;
    /**
     * Null until setDa or the first add. setDa stores the given set itself, so later changes
     * through either reference are seen by both.
     */
    private Set<BClientAttribute> da;



    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public boolean isOr() {
        return or;
    }

    public void setOr(boolean or) {
        this.or = or;
    }

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }

    /**
     * The returned view cannot be modified; adding or removing goes through addDa, setAttribute
     * and removeAttribute. Without attributes it is empty.
     */
    public Set<BClientAttribute> getDa() {
        return da == null ? Collections.<BClientAttribute>emptySet() : Collections.unmodifiableSet(da);
    }

    public void setDa(Set<BClientAttribute> da) {
        this.da = da;
    }

    public void addDa(BClientAttribute bClientAttribute)
    {
        // Lazy creation is enough here, because getDa, getAttribute and removeAttribute already
        // treat a null set as empty.
        if(da==null)
        {
            this.da=new HashSet<BClientAttribute>();
        }
        da.add(bClientAttribute);
    }

    public String getAttribute(String attrType)
    {
        // Nothing to search, so a null set, a null type or a set with no entries all give null.
        if(da==null || attrType==null || da.isEmpty())
            return null;

        // A LinkedHashSet also passes this test, being a HashSet subclass. If several entries
        // share a type, the first one met wins, and HashSet iteration order is not fixed.
        if (da instanceof HashSet) {
            Set set= (HashSet)da;

            // entries may be plain maps instead of BClientAttribute instances
            for(java.lang.Object postfObject:(Set<java.lang.Object>)set)
            {
                if(postfObject instanceof HashMap)
                {
                    HashMap postfObjMap=(HashMap)postfObject;
                    // A map entry matches when its "type" equals attrType. Its "value" must be a
                    // String for the cast below to succeed.
                    if(postfObjMap.get("type").equals(attrType))
                    {
                        return (String)postfObjMap.get("value");
                    }
                } else if(postfObject instanceof  BClientAttribute)
                {
                    BClientAttribute clientAttribute=(BClientAttribute)postfObject;
                    if(clientAttribute.getType().equals(attrType))
                    {
                        return clientAttribute.getValue();
                    }
                }
            }
            return null;

        } else {
                // For any other set type, every element is taken as a BClientAttribute.
                Iterator<BClientAttribute> iter = da.iterator();

                while (iter.hasNext()) {
                    BClientAttribute ca = iter.next();

                    if (ca.getType().equals(attrType)) {
                        return ca.getValue();
                    }
                }
                return null;
            }
    }

    public void setAttribute(final String key, final String value) {
        // A null key or value is ignored, so this method cannot clear an attribute;
        // removeAttribute does that.
        if(key==null || value==null)
            return;

        if(da==null)
        {
            this.da=new HashSet<BClientAttribute>();
        }

        BClientAttribute clientAttribute=new BClientAttribute(key, value);
        // HashSet.add keeps the existing element when an equal one is already present. The old
        // instance is therefore removed first, so the new one takes its place.
        if(da.contains(clientAttribute)) {
            da.remove(clientAttribute);

        }
        da.add(clientAttribute);
    }

    public void removeAttribute(String attrType)
    {
        if(da==null || attrType==null || da.isEmpty())
            return;

        if (da instanceof HashSet) {
            Set set= (HashSet)da;

            for(java.lang.Object postfObject:(Set<java.lang.Object>)set)
            {
                if(postfObject instanceof HashMap)
                {
                    HashMap postfObjMap=(HashMap)postfObject;
                    if(postfObjMap.get("type").equals(attrType))
                    {
                        // Returns right after removing. Only the first match goes, and the loop
                        // never advances over a changed set, which would throw
                        // ConcurrentModificationException.
                        set.remove(postfObjMap);
                        return;
                    }
                } else if(postfObject instanceof  BClientAttribute)
                {
                    BClientAttribute clientAttribute=(BClientAttribute)postfObject;
                    if(clientAttribute.getType().equals(attrType))
                    {
                        set.remove(clientAttribute);
                        return;
                    }
                }
            }
        } else {
                Iterator<BClientAttribute> iter = da.iterator();

                while (iter.hasNext()) {
                    BClientAttribute ca = iter.next();

                    if (ca.getType().equals(attrType)) {
                       // Same early return as in the HashSet branch, for the same reason.
                       da.remove(ca);
                        return;
                    }
                }
            }
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SignupResultWrapper");
        sb.append("{authorizationToken='").append(at).append('\'');
        sb.append(", serverToken='").append(st).append('\'');
        sb.append(", operationResult=").append(or);
        sb.append(", failureReason=").append(fr);
        sb.append(", dynamicAttributes=").append(da);
        sb.append('}');
        return sb.toString();
    }
}
