package com.oblezo.ws.manager.v5;

import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.CombinedLoginResultWrapper;

/**
 * Fills the SIP account of a version 5 combined login result: each value goes to the SIP
 * configuration, each visibility to the field visibility, the display name to the
 * CMS_SIP_PHONE_NUMBER attribute.
 */
public class CLRW {

    private CombinedLoginResultWrapper clrw;
    private BSipConfiguration sc = new BSipConfiguration();
    private BConfigurationVisibility fv = new BConfigurationVisibility();

    /**
     * A null wrapper throws NullPointerException at setAcc. Every setter below writes only to sc
     * and fv, the objects handed to the wrapper here.
     */
    public CLRW(CombinedLoginResultWrapper clrw) {
        this.clrw = clrw;
        BAdditionalClientConfiguration acc = new BAdditionalClientConfiguration();
        acc.setSc(sc);
        acc.setFv(fv);
        clrw.setAcc(acc);
    }

    /**
     * "user@domain" gives user name "user" and domain "domain"; without '@' only the user name is
     * set.
     */
    public void setSipUrl(String sipUrl) {
        // Only the first '@' splits, so "a@b@c" gives user name "a" and domain "b@c", and "@d"
        // gives an empty user name. A null URL throws NullPointerException.
        int at = sipUrl.indexOf('@');
        if (at < 0) {
            sc.setUn(sipUrl);
        } else {
            sc.setUn(sipUrl.substring(0, at));
            sc.setDn(sipUrl.substring(at + 1));
        }
    }

    public void setSipUsernameVisibility(DistributionUserCOS.FieldVisibilityStatus visibility) {
        fv.setUv(visibility);
    }

    public void setSipDomainNameVisibility(DistributionUserCOS.FieldVisibilityStatus visibility) {
        fv.setDnv(visibility);
    }

    public void setSipAuthorizationName(String name) {
        sc.setAn(name);
    }

    public void setSipAuthorizationNameVisibility(DistributionUserCOS.FieldVisibilityStatus visibility) {
        fv.setAnv(visibility);
    }

    public void setSipAuthorizationPassword(String password) {
        sc.setAp(password);
    }

    public void setSipAuthorizationPasswordVisibility(DistributionUserCOS.FieldVisibilityStatus visibility) {
        fv.setApv(visibility);
    }

    public void setSipSoftSwitchAddress(String address) {
        sc.setSsa(address);
    }

    public void setSipSoftSwitchAddressVisibility(DistributionUserCOS.FieldVisibilityStatus visibility) {
        fv.setSsav(visibility);
    }

    public void setSipSoftSwitchPort(int port) {
        sc.setSsp(port);
    }

    public void setSipSoftSwitchPortVisibility(DistributionUserCOS.FieldVisibilityStatus visibility) {
        fv.setSspv(visibility);
    }

    public void setSipSoftSwitchTransport(TransportType transport) {
        sc.setSst(transport);
    }

    public void setSipSoftSwitchTransportVisibility(DistributionUserCOS.FieldVisibilityStatus visibility) {
        fv.setSstv(visibility);
    }

    /**
     * The display name goes into the attributes under the phone number key, not into the SIP
     * configuration.
     */
    public void setSipDisplayName(String displayName) {
        clrw.setAttribute(CmsCmmsAttribute.CMS_SIP_PHONE_NUMBER.getKey(), displayName);
    }

    public BCombinedLoginResultWrapper getClrw() {
        return clrw;
    }
}
