/*
 * Holds one SIP account's settings (user name, display name, user id, password, proxy domain, IP,
 * transport and port) together with a visibility status for each field. The settings come from
 * either the stored preferences or a login result. setSipConfiguration prefers stored values and
 * falls back to the server's SIP configuration only when no user name is stored.
 * updateSharedPreferences writes the fields back. isSipParamsValid checks that the required string
 * fields are present. The transport is kept twice, as the raw string and as a Transport value, and
 * setSipProxyTransport keeps the two in step.
 */
package com.oblezo.android.pico.data;

import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class SipParams {

    public static final String SIP_USERNAME = "sip_userName";
    private static final String SIP_DISPLAYNAME = "sip_displayName";
    private static final String SIP_USERID = "sip_userId";
    private static final String SIP_USERPASSWORD = "sip_userPassword";
    private static final String SIP_PROXY_DOMAIN = "sip_proxyDomain";
    private static final String SIP_PROXY_IP  =  "sip_proxyIp";
    private static final String SIP_PROXY_TRANSPORT = "sip_proxyTransport";
    private static final String SIP_PROXY_PORT  =  "sip_proxyPort";
    
    public static final String spKeySipUserName = "spKeySipUserName";
    public static final String spKeySipDisplayName = "spKeySipDisplayName";
    public static final String spKeySipUserId = "spKeySipUserId";
    public static final String spKeySipUserPassword = "spKeySipUserPassword";
    public static final String spKeySipProxyDomain = "spKeySipProxyDomain";
    public static final String spKeySipProxyIp  =  "spKeySipProxyIp";
    public static final String spKeySipProxyTransport = "spKeySipProxyTransport";
    public static final String spKeySipProxyPort  =  "spKeySipProxyPort";

    private String sipUserName = "";
    private String sipDisplayName = "";
    private String sipUserId = "";
    private String sipUserPassword = "";
    private String sipProxyDomain = "";
    private String sipProxyIp = "";
    private String sipProxyTransport = "";
    /**
     * Starts as UDP, the same value setSipProxyTransport falls back to when a string cannot be
     * parsed.
     */
    private Transport sipProxyTransportObject = Transport.UDP;
    /**
     * Starts at 5060, and deleteLocalSipSettings resets it to the same value.
     */
    private int sipProxyPort = DEFAULT_PORT;
    private static final int DEFAULT_PORT = 5060;

    /**
     * The visibility fields stay null until setVisibility or their setters run, so a login result
     * without an account leaves them unset.
     */
    private FieldVisibilityStatus sipUserNameVisibility;
    private FieldVisibilityStatus sipDisplayNameVisibility;
    private FieldVisibilityStatus sipUserIdVisibility;
    private FieldVisibilityStatus sipUserPasswordVisibility;
    private FieldVisibilityStatus sipProxyDomainVisibility;
    private FieldVisibilityStatus sipProxyIpVisibility;
    private FieldVisibilityStatus sipProxyTransportVisibility;
    private FieldVisibilityStatus sipProxyPortVisibility;

    public SipParams(){

    }
    
    /**
     * Copies every setting, including the parsed transport, but not the visibility fields, so the
     * copy starts with all visibilities null.
     */
    public SipParams(SipParams params){
        this.sipUserName = params.getSipUserName();
        this.sipDisplayName = params.getSipDisplayName();
        this.sipUserId = params.getSipUserId();
        this.sipUserPassword = params.getSipUserPassword();
        this.sipProxyDomain = params.getSipProxyDomain();
        this.sipProxyIp = params.getSipProxyIp();
        this.sipProxyTransport = params.getSipProxyTransport();
        this.sipProxyTransportObject = params.getSipProxyTransportObject();
        this.sipProxyPort = params.getSipProxyPort();
    }

    public FieldVisibilityStatus getSipUserNameVisibility() {
        return sipUserNameVisibility;
    }

    public void setSipUserNameVisibility(FieldVisibilityStatus sipUserNameVisibility) {
        this.sipUserNameVisibility = sipUserNameVisibility;
    }

    public FieldVisibilityStatus getSipDisplayNameVisibility() {
        return sipDisplayNameVisibility;
    }

    public void setSipDisplayNameVisibility(FieldVisibilityStatus sipDisplayNameVisibility) {
        this.sipDisplayNameVisibility = sipDisplayNameVisibility;
    }

    public FieldVisibilityStatus getSipUserIdVisibility() {
        return sipUserIdVisibility;
    }

    public void setSipUserIdVisibility(FieldVisibilityStatus sipUserIdVisibility) {
        this.sipUserIdVisibility = sipUserIdVisibility;
    }

    public FieldVisibilityStatus getSipUserPasswordVisibility() {
        return sipUserPasswordVisibility;
    }

    public void setSipUserPasswordVisibility(FieldVisibilityStatus sipUserPasswordVisibility) {
        this.sipUserPasswordVisibility = sipUserPasswordVisibility;
    }

    public FieldVisibilityStatus getSipProxyDomainVisibility() {
        return sipProxyDomainVisibility;
    }

    public void setSipProxyDomainVisibility(FieldVisibilityStatus sipProxyDomainVisibility) {
        this.sipProxyDomainVisibility = sipProxyDomainVisibility;
    }

    public FieldVisibilityStatus getSipProxyIpVisibility() {
        return sipProxyIpVisibility;
    }

    public void setSipProxyIpVisibility(FieldVisibilityStatus sipProxyIpVisibility) {
        this.sipProxyIpVisibility = sipProxyIpVisibility;
    }

    public FieldVisibilityStatus getSipProxyTransportVisibility() {
        return sipProxyTransportVisibility;
    }

    public void setSipProxyTransportVisibility(FieldVisibilityStatus sipProxyTransportVisibility) {
        this.sipProxyTransportVisibility = sipProxyTransportVisibility;
    }

    public FieldVisibilityStatus getSipProxyPortVisibility() {
        return sipProxyPortVisibility;
    }

    public void setSipProxyPortVisibility(FieldVisibilityStatus sipProxyPortVisibility) {
        this.sipProxyPortVisibility = sipProxyPortVisibility;
    }

    public void setSipUserName(String sipUserName) {
        this.sipUserName = sipUserName;
    }

    public void setSipDisplayName(String sipDisplayName) {
        this.sipDisplayName = sipDisplayName;
    }

    public void setSipUserId(String sipUserId) {
        this.sipUserId = sipUserId;
    }

    public void setSipUserPassword(String sipUserPassword) {
        this.sipUserPassword = sipUserPassword;
    }

    public void setSipProxyDomain(String sipProxyDomain) {
        this.sipProxyDomain = sipProxyDomain;
    }

    public void setSipProxyIp(String sipProxyIp) {
        this.sipProxyIp = sipProxyIp;
    }

    /**
     * Stores the raw string as given, then derives the Transport from it. Enum valueOf throws for
     * a null or unknown name, and either failure yields UDP. For example, the single space written
     * by cleanSip leaves the string as " " and the Transport as UDP.
     */
    public void setSipProxyTransport(String sipProxyTransport) {
        this.sipProxyTransport = sipProxyTransport;
        try{
            setSipProxyTransportObject(Transport.valueOf(sipProxyTransport));
        }catch (Exception e){
            setSipProxyTransportObject(Transport.UDP);
        }
    }

    /**
     * Setting the Transport directly does not change the transport string, so the string saved by
     * updateSharedPreferences can differ from this value.
     */
    public void setSipProxyTransportObject(Transport sipProxyTransportObject) {
        this.sipProxyTransportObject = sipProxyTransportObject;
    }

    public void setSipProxyPort(int sipProxyPort) {
        this.sipProxyPort = sipProxyPort;
    }

    public String getSipUserName() {
        return sipUserName;
    }

    public String getSipDisplayName() {
        return sipDisplayName;
    }

    public String getSipUserId() {
        return sipUserId;
    }

    public String getSipUserPassword() {
        return sipUserPassword;
    }

    public String getSipProxyDomain() {
        return sipProxyDomain;
    }

    public String getSipProxyIp() {
        return sipProxyIp;
    }

    public String getSipProxyTransport() {
        return sipProxyTransport;
    }

    public Transport getSipProxyTransportObject() {
        return sipProxyTransportObject;
    }

    public int getSipProxyPort() {
        return sipProxyPort;
    }

    /**
     * Whenever the result has an account, its visibilities are applied. Stored preferences then
     * win if they hold a user name. Only otherwise are the server's values copied in. On every
     * path the method returns false, whichever source supplied the settings.
     */
    public boolean setSipConfiguration(BCombinedLoginResultWrapper clrw) {
        // With no account in the result, only stored preferences can fill the fields. If none are
        // stored, the user name is left as " " and the other fields keep their current values.
        if (clrw.getAcc() == null) {
            if (!readFromSharedPreferences()) {
            }
        } else {
            final BConfigurationVisibility cv = clrw.getAcc().getFv();
            setVisibility(cv);
            // A false result here means no user name was stored, so the server configuration
            // becomes the source.
            if (!readFromSharedPreferences()) {
                final BSipConfiguration sipConfiguration = clrw.getAcc().getSc();
                setSipProxyIp(sipConfiguration.getSsa());
                setSipProxyPort(sipConfiguration.getSsp());
                setSipUserName(sipConfiguration.getUn());
                setSipUserId(sipConfiguration.getAn());
                setSipUserPassword(sipConfiguration.getAp());
                setSipProxyDomain(sipConfiguration.getDn());
                // The display name is read from a CMS attribute instead of the server's SIP
                // configuration.
                setSipDisplayName(CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.CMS_SIP_PHONE_NUMBER));
                // This runs before the transport is set, so it only blanks out the fields just
                // copied. The transport it touches is overwritten by the switch below.
                cleanSip();
                final TransportType sipProxyTransportType = sipConfiguration.getSst();
                // A missing transport type becomes UDP, and the switch's default sends any other
                // TransportType constant to UDP as well.
                if (sipProxyTransportType == null) {
                    setSipProxyTransport("UDP");

                } else {
                    switch (sipProxyTransportType) {
                        case TCP:
                            setSipProxyTransport("TCP");
                            break;
                        case UDP:
                            setSipProxyTransport("UDP");
                            break;
                        case TLS:
                            setSipProxyTransport("TLS");
                            break;
                        default:
                            setSipProxyTransport("UDP");
                    }
                }
            }
        }

        return false;
    }

  /**
   * Copies the server's visibility status for seven of the fields. Display-name visibility is not
   * assigned here and keeps its current value.
   */
  private void setVisibility(BConfigurationVisibility cv){
        sipUserNameVisibility = cv.getUv();
        sipUserIdVisibility = cv.getAnv();
        sipUserPasswordVisibility = cv.getApv();
        sipProxyDomainVisibility = cv.getDnv();
        sipProxyIpVisibility = cv.getSsav();
        sipProxyPortVisibility = cv.getSspv();
        sipProxyTransportVisibility = cv.getSstv();
    }


    /** Returns true if sip params were loaded from SharedPreferences*/
    public boolean readFromSharedPreferences() {
        // The stored user name decides whether anything else is read. Without one, none of the
        // other fields are loaded from preferences.
        sipUserName = Prefs2.getString(Prefs2.PF.SIP_USERNAME);
        if ( sipUserName == null || sipUserName.equals("") || sipUserName.isEmpty() ){
            // On the false path, the user name becomes a single space, not an empty string. The
            // caller overwrites it when it falls back to server values.
            sipUserName = " ";
            return false;
        }else{
        	sipDisplayName = Prefs2.getString(Prefs2.PF.SIP_DISPLAYNAME);
            sipUserId = Prefs2.getString(Prefs2.PF.SIP_USER_ID);
            sipUserPassword = Prefs2.getString(Prefs2.PF.SIP_USER_PASS);
            sipProxyDomain = Prefs2.getString(Prefs2.PF.SIP_PROXY_DOMAIN);
            sipProxyIp = Prefs2.getString(Prefs2.PF.SIP_PROXY_IP);
            // Goes through the setter so the Transport value is parsed from the stored string.
            setSipProxyTransport(Prefs2.getString(Prefs2.PF.SIP_PROXY_TRANSPORT));
            final String sipProxyPortStr = Prefs2.getString(Prefs2.PF.SIP_PROXY_PORT);
            // The port is stored as a decimal string by updateSharedPreferences. For example,
            // "5061" is read back as 5061. A stored value that is missing or not a number makes
            // Integer.valueOf throw, and nothing here catches it.
            sipProxyPort = Integer.valueOf(sipProxyPortStr);
            Log.d("Account", "load port: " + sipProxyPort);
            return true;
    	}
    }

    /**
     * Writes every string field and the port, but not the Transport value or the visibilities. The
     * port is turned into text because all values go through setString.
     */
    public void updateSharedPreferences() {
        Prefs2.setString(Prefs2.PF.SIP_USERNAME, sipUserName);
        Prefs2.setString(Prefs2.PF.SIP_DISPLAYNAME, sipDisplayName);
        Prefs2.setString(Prefs2.PF.SIP_USER_ID, sipUserId);
        Prefs2.setString(Prefs2.PF.SIP_USER_PASS, sipUserPassword);
        Prefs2.setString(Prefs2.PF.SIP_PROXY_DOMAIN, sipProxyDomain);
        Prefs2.setString(Prefs2.PF.SIP_PROXY_IP, sipProxyIp);
        Prefs2.setString(Prefs2.PF.SIP_PROXY_TRANSPORT, sipProxyTransport);
        Log.d("Account", "save port: " + sipProxyPort);
        final String sipProxyPortStr = String.valueOf(sipProxyPort);
        Prefs2.setString(Prefs2.PF.SIP_PROXY_PORT, sipProxyPortStr);
    }

    /**
     * Clears the fields in memory and then saves them. Because the saved user name is empty, the
     * next readFromSharedPreferences returns false. The port is saved as "5060", and the Transport
     * value is left unchanged.
     */
    public void deleteLocalSipSettings(){
        sipUserName = "";
        sipDisplayName = "";
        sipUserId = "";
        sipUserPassword = "";
        sipProxyDomain = "";
        sipProxyIp = "";
        sipProxyTransport = "";
        sipProxyPort = DEFAULT_PORT;
        updateSharedPreferences();
    }
    
    /**
     * Replaces each null or empty string field except the port with a single space, going through
     * the setters. For the transport this also resets the Transport value to UDP.
     */
    private void cleanSip(){
    	if ( this.sipUserName == null || this.sipUserName.equals("") ){
    		setSipUserName(" ");
    	}
    	if ( this.sipDisplayName == null || this.sipDisplayName.equals("") ){
    		setSipDisplayName(" ");
    	}
    	if ( this.sipUserId == null || this.sipUserId.equals("") ){
    		setSipUserId(" ");
    	}
    	if ( this.sipUserPassword == null || this.sipUserPassword.equals("") ){
    		setSipUserPassword(" ");
    	}
    	if ( this.sipProxyDomain == null || this.sipProxyDomain.equals("") ){
    		setSipProxyDomain(" ");
    	}
    	if ( this.sipProxyIp == null || this.sipProxyIp.equals("") ){
    		setSipProxyIp(" ");
    	}
    	if ( this.sipProxyTransport == null || this.sipProxyTransport.equals("") ){
    		setSipProxyTransport(" ");
    	}
    }
    
    /**
     * Display name and port are not checked. A field that holds a single space, as written by
     * cleanSip, counts as present here, since only null and the empty string fail.
     */
    public boolean isSipParamsValid(){
    	if ( sipUserName == null || sipUserName.equals("") || sipUserId == null || sipUserId.equals("")
    		|| sipUserPassword == null || sipUserPassword.equals("") || sipProxyDomain == null
    		|| sipProxyDomain.equals("") || sipProxyIp == null || sipProxyIp.equals("")
    		|| sipProxyTransport == null || sipProxyTransport.equals("") ) return false;
    	else return true;
    }

    @Override
    public String toString() {
        // The password is included in the text along with the other fields.
        return "SipParams{" +
                "sipProxyPort=" + sipProxyPort +
                ", sipProxyTransport='" + sipProxyTransport + '\'' +
                ", sipProxyIp='" + sipProxyIp + '\'' +
                ", sipProxyDomain='" + sipProxyDomain + '\'' +
                ", sipUserId='" + sipUserId + '\'' +
                ", sipDisplayName='" + sipDisplayName + '\'' +
                ", sipUserName='" + sipUserName + '\'' +
                '}';
    }
}
