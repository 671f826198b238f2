package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.util.EscapeUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The SipURL class represents the URL.
 */
public class SipURL implements Cloneable {
    String protocol = "sip";// "sip" by default
    String user, password, host;
    int port = -1;
    Map parameters;// URL parameters - maps name to value
    Map headers;// URL headers - maps header names to values (value is case-insensitive)
    Map userParameters;//User parameters - maps name to value
    String body = null;// Cache for the bodyString
    boolean readOnly = false;

    public SipURL() {
    }

    /**
     * The parser leaves the URL read-only when it finishes, so this resets it to let a freshly
     * parsed URL be edited at once.
     */
    public SipURL(String url) throws SipException {
        parse(url);
        readOnly = false;
    }

    private boolean strEquals(String s1, String s2) {
        return (s1 != null) ? s1.equals(s2) : (s2 == null);
    }

    private boolean strEqualsIgnoreCase(String s1, String s2) {
        return (s1 != null) ? s1.equalsIgnoreCase(s2) : (s2 == null);
    }

    /**
     * @return true if compared object <tt>o</tt> is equals to instance of rh.
     */
    public boolean equals(Object o) {
        // Scheme compares ignoring case, while user, password and host compare exactly. Ports are
        // compared after defaults are applied, so an absent port equals an explicit 5060 on a
        // plain UDP sip URL.
        boolean equal = false;
        if (o instanceof SipURL) {
            SipURL other = (SipURL) o;
            if (strEqualsIgnoreCase(protocol, other.protocol) &&
                    strEquals(user, other.user) &&
                    strEquals(password, other.password) &&
                    strEquals(host, other.host)) {
                int portDef = getPort(), otherPortDef = other.getPort();
                if (portDef == otherPortDef &&
                        SipHeaderWithParam.areParametersEquals(userParameters, other.userParameters) &&
                        SipHeaderWithParam.areParametersEquals(parameters, other.parameters) &&
                        SipHeaderWithParam.areParametersEquals(headers, other.headers)) {
                    equal = true;
                }
            }
        }
        return equal;
    }

    /**
     * Combines the fields with multiplier 29. It uses the port after defaults are applied and the
     * lower-cased scheme, as equals compares them.
     */
    public int hashCode() {
        int result = parameters != null ? parameters.hashCode() : 0;
        result = result * 29 + (userParameters != null ? userParameters.hashCode() : 0);
        result = result * 29 + (headers != null ? headers.hashCode() : 0);
        result = result * 29 + (protocol != null ? protocol.toLowerCase().hashCode() : 0);
        result = result * 29 + (user != null ? user.hashCode() : 0);
        result = result * 29 + (password != null ? password.hashCode() : 0);
        result = result * 29 + (host != null ? host.hashCode() : 0);
        return result * 29 + getPort();
    }

    /**
     * The parameter and header maps are copied, so the clone can be changed without touching this
     * URL. The cached body is dropped, and the clone always starts writable even when this URL is
     * locked.
     */
    public Object clone() {
        try {
            SipURL sipURL = (SipURL) super.clone();
            sipURL.userParameters = getUserParametersClone();
            sipURL.parameters = getParametersClone();
            sipURL.headers = getHeadersClone();
            sipURL.body = null;//will be created if needed
            sipURL.readOnly = false;
            return sipURL;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();//this should not happened
        }
    }

    /**
     * Builds a comparison key. The default "sip" scheme and the default port are left out, and
     * scheme and host are lower-cased, so "sip:a@Host:5060" and "a@host" give the same key.
     * Parameters and headers are not included. It needs a scheme and a host to be set.
     */
    String getNormalized() {
        StringBuilder sb = new StringBuilder();
        String prot = getProtocol();
        if (!prot.equalsIgnoreCase("sip")) {
            sb.append(prot.toLowerCase()).append(':');
        }
        sb.append(getUserName());
        if (hasUserPassword()) {
            sb.append(':').append(getUserPassword());
        }
        sb.append('@').append(getHost().toLowerCase());
        if (getPort() != getDefaultPort()) {
            sb.append(':').append(getPort());
        }
        return sb.toString();
    }

    // this object operates in two modes:
    //  1) read/write (readOnly==false)
    //  2) read-only  (readOnly==true)
    // if we are in the read-only mode and we want to
    // change this object, the change() should raise exception

    void change() throws SipException {
        // Every mutator calls this first, so a locked URL throws before any field is touched.
        if (readOnly) {
            throw new SipException("The SipURL can't be changed, make clone and change it");
        }
    }

    // make this object read-only

    void lock() {
        readOnly = true;
    }

    /**
     * unlock method
     */
    public void unlock() {
        readOnly = false;
        body = null;// Must be reseted
    }

    /**
     * Get protocol of this SipURL
     * default value is "sip"
     *
     * @return String protocol
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * checking method, it will return false
     * if the protocol was removed.
     *
     * @return boolean
     */
    public boolean hasProtocol() {
        return protocol != null;
    }

    /**
     * Set protocol to this SipURL
     * default value is "sip"
     *
     * @param protocol String
     */
    public void setProtocol(String protocol) throws SipException {
        change();
        // Null or empty input is ignored rather than clearing the field; removeProtocol is the way
        // to clear it.
        if (protocol == null || protocol.length() == 0) {
            return;
        }
        this.protocol = protocol;
    }

    /**
     * Remove protocol from SipURL
     */
    public void removeProtocol() throws SipException {
        change();
        protocol = null;
    }

    /**
     * Get user name (may be null)
     *
     * @return String userName value
     */
    public String getUserName() {
        return user;
    }

    /**
     * checking method, it will return true
     * if method setUserName was called with not null string.
     *
     * @return boolean has user name or not
     */
    public boolean hasUserName() {
        return user != null;
    }

    /**
     * Set user name of this SipURL.
     *
     * @param user String
     */
    public void setUserName(String user) throws SipException {
        change();
        // As with the scheme, null or empty leaves the current user unchanged; use removeUserName
        // to clear it.
        if (user == null || user.length() == 0) {
            return;
        }
        this.user = user;

    }

    /**
     * Removes user name from SipURL
     */
    public void removeUserName() throws SipException {
        change();
        user = null;
    }

    /**
     * Get user password
     *
     * @return String user password
     */
    public String getUserPassword() {
        return password;
    }

    /**
     * checking method, it will return true
     * if method setUserPassword was called with not null string.
     *
     * @return boolean has user password or not
     */
    public boolean hasUserPassword() {
        return password != null;
    }

    /**
     * Set user password
     *
     * @param pass String
     */
    public void setUserPassword(String pass) throws SipException {
        change();
        if (pass == null || pass.length() == 0) {
            return;
        }
        password = pass;
    }

    /**
     * Remove user password
     */
    public void removeUserPassword() throws SipException {
        change();
        password = null;
    }

    /**
     * Get host (may be IP or DNS)
     *
     * @return String host
     */
    public String getHost() {
        return host;
    }

    /**
     * Set host
     *
     * @param host String
     */
    public void setHost(String host) throws SipException {
        change();
        this.host = host;
    }

    /**
     * Get port
     * if port value was not set, port will be the default
     * for the current protocol and transport (see getDefaultPort).
     *
     * @return int port
     */
    public int getPort() {
        // Any value of zero or less, including the initial -1 and the 0 set by removePort, means
        // no port, and the default for scheme and transport is returned.
        return port > 0 ? port : getDefaultPort();
    }

    /**
     * Get default port for for current URL:
     * SIPS with TLS or TCP, and SIP with TLS - 5061, otherwise 5060
     *
     * @return int - default port
     */
    public int getDefaultPort() {
        String prot;
        if (hasProtocol()) prot = getProtocol().toLowerCase();
        else prot = "sip";
        // With no transport parameter this falls back to getDefaultTransport, so a sips URL with
        // no transport gets 5061 through its default TCP.
        final String tran = getTransport().toLowerCase();
        if (("sips".equals(prot) &&
                ("tls".equals(tran) || "tcp".equals(tran)))
                || ("sip".equals(prot) && "tls".equals(tran)))
            return 5061;
        return 5060;
    }

    /**
     * checking method, it will return true
     * if method setPort was called with value more then 0.
     *
     * @return boolean has port or not
     */
    public boolean hasPort() {
        return port > 0;
    }

    /**
     * Set port
     *
     * @param port int
     */
    public void setPort(int port) throws SipException {
        change();
        this.port = port;
    }

    /**
     * Remove port
     */
    public void removePort() throws SipException {
        change();
        // Zero counts as absent for hasPort, getPort and generateBody alike.
        port = 0;
    }

    private void ensureParametersNotNull() {
        if (parameters == null)
            parameters = new TreeMap();
    }

    /**
     * Get URL parameter.
     * URL parameters begins from char ';' and has format as name=value
     *
     * @param name String
     * @return String
     */
    public String getParameter(String name) {
        return parameters != null ? (String) parameters.get(name) : null;
    }

    /**
     * Indicates does this parametr has URL parameter with name.
     *
     * @param name String
     * @return boolean
     */
    public boolean hasParameter(String name) {
        return parameters != null ? (parameters.containsKey(name)) : false;
    }

    /**
     * Set URL parameter.
     */
    public void setParameter(String name, String value) throws SipException {
        change();
        ensureParametersNotNull();
        parameters.put(name, value);
    }

    protected void setParameterWithoutCheck(String name, String value) {
        ensureParametersNotNull();
        parameters.put(name, value);
    }

    /**
     * Remove parameter from URL
     */
    public void removeParameter(String name) throws SipException {
        change();
        if (parameters != null) parameters.remove(name);
    }

    /**
     * Get parameters Map ( name -> value ).
     * Map must not be modified.
     */
    public Map getParameters() {
        return parameters;
    }

    /**
     * Get parameters Map ( name -> value ).
     * Map may be modified.
     */
    public Map getParametersClone() {
        // The cast assumes the map is the TreeMap created by the ensure methods. The TreeMap also
        // keeps parameters sorted by name in the generated text.
        return (parameters != null) ? (Map) ((TreeMap) parameters).clone() : null;
    }

    private void ensureUserParametersNotNull() {
        if (userParameters == null)
            userParameters = new TreeMap();
    }

    /**
     * Get user parameter.
     * User parameters are parameters presented in user name part of the URL
     * before @
     *
     * @param name String
     * @return String
     */
    public String getUserParameter(String name) {
        return userParameters != null ? (String) userParameters.get(name) : null;
    }

    /**
     * Indicates does this parametr has User parameter with name.
     *
     * @param name String
     * @return boolean
     */
    public boolean hasUserParameter(String name) {
        return userParameters != null ? (userParameters.containsKey(name)) : false;
    }

    /**
     * Set user URL parameter.
     */
    public void setUserParameter(String name, String value) throws SipException {
        change();
        ensureUserParametersNotNull();
        userParameters.put(name, value);
    }

    protected void setUserParameterWithoutCheck(String name, String value) {
        ensureUserParametersNotNull();
        userParameters.put(name, value);
    }

    /**
     * Remove parameter from User
     */
    public void removeUserParameter(String name) throws SipException {
        change();
        if (userParameters != null) userParameters.remove(name);
    }

    /**
     * Get parameters Map ( name -> value ).
     * Map must not be modified.
     */
    public Map getUserParameters() {
        return userParameters;
    }

    /**
     * Get parameters Map ( name -> value ).
     * Map may be modified.
     */
    public Map getUserParametersClone() {
        return (userParameters != null) ? (Map) ((TreeMap) userParameters).clone() : null;
    }


    private void ensureHeadersNotNull() {
        if (headers == null) headers = new TreeMap();
    }

    /**
     * Get header from URL.
     * Headers are header fields presented after "?" at URL.
     *
     * @param name String header name to return
     * @return String
     */
    public String getHeader(String name) {
        // Header names are stored lower-cased, so every lookup lower-cases the name too. A null
        // name throws here.
        return (headers != null) ? (String) headers.get(name.toLowerCase()) : null;
    }

    /**
     * Indicates does this parametr has Header with name.
     *
     * @param name String
     * @return boolean
     */
    public boolean hasHeader(String name) {
        return headers != null ? (headers.containsKey(name.toLowerCase())) : false;
    }

    /**
     * Set header parameter to URL.
     */
    public void setHeader(String name, String value) throws SipException {
        change();
        ensureHeadersNotNull();
        headers.put(name.toLowerCase(), value);
    }

    /**
     * Remove header from URL
     */
    public void removeHeader(String name) throws SipException {
        change();
        if (headers != null) headers.remove(name.toLowerCase());
    }

    /**
     * Get headers Map ( name -> value ).
     * Map must not be modified.
     */
    public Map getHeaders() {
        return headers;
    }

    /**
     * Get headers Map ( name -> value ).
     * Map may be modified.
     */
    public Map getHeadersClone() {
        return (headers != null) ? (Map) ((TreeMap) headers).clone() : null;
    }

    /**
     * Get maddr parameter of SipURL
     *
     * @return String
     */
    public String getMAddr() {
        return getParameter("maddr");
    }

    /**
     * Does maddr parameter is present in URL
     *
     * @return boolean
     */
    public boolean hasMAddr() {
        return hasParameter("maddr");
    }

    /**
     * Set maddr parameter to URL
     */
    public void setMAddr(String value) throws SipException {
        setParameter("maddr", value);
    }

    /**
     * Remove maddr param from URL
     */
    public void removeMAddr() throws SipException {
        removeParameter("maddr");
    }

    /**
     * Get method parameter of SipURL
     *
     * @return String
     */
    public String getMethod() {
        return getParameter("method");
    }

    /**
     * Does method parameter is present in URL
     *
     * @return boolean
     */
    public boolean hasMethod() {
        return hasParameter("method");
    }

    /**
     * Set method parameter to URL
     */
    public void setMethod(String value) throws SipException {
        setParameter("method", value);
    }

    /**
     * Remove method param from URL
     */
    public void removeMethod() throws SipException {
        removeParameter("method");
    }

    /**
     * Get transport parameter of SipURL
     * if this parameter was not set, will be returned default transport value
     *
     * @return String
     */
    public String getTransport() {
        String transport = getParameter("transport");
        if (transport == null) {
            transport = getDefaultTransport();
        }
        return transport;
    }

    /**
     * Get transport parameter of SipURL
     * if this parameter was not set, will be returned null value
     *
     * @return String
     */
    public String getTransportWithoutDefault() {
        return getParameter("transport");
    }

    public String getDefaultTransport() {
        // Only the scheme decides the default transport: TCP for sips, UDP for anything else,
        // including a missing scheme.
        return ("sips".equalsIgnoreCase(protocol)) ? "TCP" : "UDP";
    }

    /**
     * Does transport parameter is present in URL
     *
     * @return boolean
     */
    public boolean hasTransport() {
        return hasParameter("transport");
    }

    /**
     * Set transport parameter to URL
     */
    public void setTransport(String value) throws SipException {
        setParameter("transport", value);
    }

    /**
     * Remove transport param from URL
     */
    public void removeTransport() throws SipException {
        removeParameter("transport");
    }


    /**
     * Get ttl parameter of SipURL
     *
     * @return int ttl value, or -1 if not present
     */
    public int getTTL() {
        String ttl = getParameter("ttl");
        // A ttl value that is not numeric makes this throw NumberFormatException.
        return ttl != null ? (Integer.parseInt(ttl)) : -1;
    }

    /**
     * Does ttl parameter is present in URL
     *
     * @return boolean
     */
    public boolean hasTTL() {
        return hasParameter("ttl");
    }

    /**
     * Set ttl parameter to URL
     */
    public void setTTL(int ttl) throws SipException {
        setParameter("ttl", Integer.toString(ttl));
    }

    /**
     * Remove ttl param from URL
     */
    public void removeTTL() throws SipException {
        removeParameter("ttl");
    }

    public String toString() {
        return generateBody();
    }

    /**
     * Get body string of this instance.
     * This string is inserted in construction header for this URL.
     *
     * @return String body
     */
    public String getBody() {
        if (body == null) {
            // Caching the text locks the URL, so later edits fail instead of silently leaving the
            // cached text out of date. unlock clears the cache.
            body = generateBody();
            // the cached body stays valid only while the URL is read-only
            readOnly = true;
        }
        return body;
    }

    /**
     * Generate body string for this instance
     *
     * @return String body string
     */
    public String generateBody() {
        StringBuilder sb = new StringBuilder();

        if (protocol != null) sb.append(protocol).append(':');

        if (user != null) {//user field present
            sb.append(EscapeUtil.escapeUrlUserName(user));
            if (password != null) {//password present
                sb.append(':').append(EscapeUtil.escapeUrlPassword(password));
            }
            if (userParameters != null) {//user parameters present
                Iterator iParameters = userParameters.entrySet().iterator();
                while (iParameters.hasNext()) {
                    String name, value;
                    Map.Entry entry = (Map.Entry) iParameters.next();
                    name = (String) entry.getKey();
                    value = (String) entry.getValue();
                    sb.append(';').append(EscapeUtil.escapeUrlParam(name));
                    if (value != null) {//parameter has value
                        sb.append('=').append(EscapeUtil.escapeUrlParam(value));
                    }
                }
            }
            sb.append('@');
        }
        String s;
        // With no host the result is empty, even when a scheme or user has already been appended.
        if (host == null) s = "";//host field is null
        else {
            sb.append(host);
            // Only an explicit positive port is written; a default port is never printed.
            if (port > 0) {//port is present
                sb.append(':').append(String.valueOf(port));
            }
            if (parameters != null) {//parameres are present
                Iterator iParameters = parameters.entrySet().iterator();
                while (iParameters.hasNext()) {
                    String name, value;
                    Map.Entry entry = (Map.Entry) iParameters.next();
                    name = (String) entry.getKey();
                    value = (String) entry.getValue();
                    sb.append(';').append(EscapeUtil.escapeUrlParam(name));
                    if (value != null) {//parameter has value
                        sb.append('=').append(EscapeUtil.escapeUrlParam(value));
                    }
                }
            }
            if (headers != null) {//headers are present
                Iterator iHeaders = headers.entrySet().iterator();
                // The first header is introduced by '?' and every later one by '&'. For headers
                // a=1 and b=2 the output is "?a=1&b=2".
                char delimiter = '?';
                while (iHeaders.hasNext()) {
                    String name, value;
                    Map.Entry entry = (Map.Entry) iHeaders.next();
                    name = (String) entry.getKey();
                    value = (String) entry.getValue();
                    sb.append(delimiter).append(EscapeUtil.escapeUrlHeader(name));
                    if (value != null) {//parameter has value
                        sb.append('=').append(EscapeUtil.escapeUrlHeader(value));
                    }
                    delimiter = '&';
                }
            }
            s = sb.toString();
        }
        return s;
    }

    public String toComponents() {
        StringBuilder sb = new StringBuilder();
        sb.append("protocol=").append(getProtocol()).append("\n");

        if (hasUserName())
            sb.append("user=").append(getUserName()).append("\n");
        if (hasUserPassword())
            sb.append("password=").append(getUserPassword()).append("\n");

        sb.append("host=").append(getHost()).append("\n");
        if (hasPort())
            sb.append("port=").append(getPort()).append("\n");
        else
            sb.append("default port=").append(getPort()).append("\n");
        if (hasTransport())
            sb.append("transport=").append(getTransport()).append("\n");
        else
            sb.append("default transport=").append(getTransport()).append("\n");

        return sb.toString();
    }

    /**
     * Parse string body to this SipURL.
     *
     * @param value String
     */
    void parse(String value) throws SipException {
        parse(new ParseState(value));
    }

    /**
     * Decides whether the text before the first ':' is a scheme rather than a host followed by a
     * port. It must be at most five letters, and the rest of the input after the colon must not be
     * at most five decimal digits. For "sip:alice@host" this gives the scheme "sip"; for
     * "host:5060" the left side is letters but "5060" is four digits, so it is treated as host and
     * port.
     */
    private boolean canBeProtocol(ParseState ps, int ixCol) {
      String protocol = ps.substring(ps.pos, ixCol).trim();
      // The second part runs to the end of the whole input, not just to the next delimiter, so any
      // parameters or headers after the port make it look non-numeric.
      String secondPart = ps.substring(ixCol + 1).trim();
      return (protocol.length() <= 5) && onlyLetters(protocol)
              && !((secondPart.length() <= 5) && onlyDecimalDigits(secondPart));
    }

    /**
     * Parse string body to this SipURL.
     *
     * @param ps ParseState
     */
    void parse(ParseState ps) throws SipException {
        ps.skipSpaces();
        int ixAt = ps.indexOf('@');
        int ixCol = ps.indexOf(':');
        // A colon only counts as the scheme separator when it comes before any '@'. A colon after
        // '@' belongs to host:port, and one inside userinfo separates user from password.
        if(ixCol != -1 &&
            (ixAt == -1 || ixCol < ixAt) &&
                canBeProtocol(ps, ixCol)) {
                // The scheme is stored lower-cased, so "SIP:" parses to "sip".
                protocol = ps.substring(ps.pos, ixCol).trim().toLowerCase();
                ps.pos = ixCol + 1;
        }

        int ixEnd;

        // Without '@' there is no userinfo, and parsing goes straight to the host part.
        if (ixAt != -1) {// '@' may be not present
            String userinfo = ps.substring(ps.pos, ixAt);
            ps.pos = ixAt + 1;

            ixEnd = userinfo.indexOf(';');
            ixCol = userinfo.indexOf(':');
            // The user name ends at whichever of ':' or ';' comes first. For "bob:pw;x=1" it ends
            // at ':', and for "bob;x=1:y" it ends at ';', so the later colon becomes part of a
            // user parameter.
            if (ixCol != -1 && (ixEnd == -1 || (ixCol < ixEnd))) {
                ixEnd = ixCol;
            }
            if (ixEnd == -1) {// no : or ; in userinfo
                user = EscapeUtil.unescape(userinfo);
            }
            else {// : or ; is present at userinfo
                user = EscapeUtil.unescape(userinfo.substring(0, ixEnd));
                // The password runs from after the colon to the next ';' or to the end of
                // userinfo. ixEnd is moved there so the user-parameter check below starts at the
                // right place.
                if (userinfo.charAt(ixEnd) == ':') {
                    int ixPassword = ixEnd + 1;
                    ixEnd = userinfo.indexOf(';',ixPassword);
                    if(ixEnd == -1) {
                        ixEnd = userinfo.length();
                    }
                    password = EscapeUtil.unescape(userinfo.substring(ixPassword, ixEnd));
                }
                // User parameters are parsed from a separate ParseState over userinfo only,
                // starting at the ';', so they cannot run past the '@'.
                if(ixEnd < userinfo.length() && userinfo.charAt(ixEnd) == ';') {
                    ParseState userParam = new ParseState(userinfo.substring(ixEnd));
                    parseParameters(userParam, ParamType.USER_PARAM);
                }
            }
        }
        // The host part ends at the first ';' or '?' after the current position, whichever comes
        // first, else at the end of input.
        String rest = ps.substring(ps.pos);
        ixEnd = rest.indexOf(';');
        int ixQuery = rest.indexOf('?');
        if (ixEnd == -1 || (ixQuery != -1 && ixQuery < ixEnd)) ixEnd = ixQuery;
        ixEnd = (ixEnd == -1) ? ps.length() : ps.pos + ixEnd;

        String hostport = ps.substring(ps.pos, ixEnd);
        int ix;
        // A ']' marks a bracketed IPv6 literal. The brackets stay in host, and only a colon right
        // after ']' starts the port, so colons inside the address are not taken for a port. For
        // "[::1]:5070" the host is "[::1]" and the port is 5070.
        int bracket = hostport.indexOf(']');
        if(bracket != -1) {
            host = hostport.substring(0, bracket + 1);
            if(hostport.length() > host.length() && hostport.charAt(bracket + 1) == ':') {
                port = Integer.parseInt(hostport.substring(bracket + 2));
            }
        }else {
            ix = hostport.indexOf(':');
            if (ix != -1) {// port is present
                host = hostport.substring(0, ix);
                // Integer.parseInt throws NumberFormatException, not SipException, when the port
                // text is empty or not numeric.
                port = Integer.parseInt(hostport.substring(ix + 1));
            }
            else host = hostport;
        }
        ps.pos = ixEnd;

        // Order matters here. ';' parameters must be read before the '?' headers, because each
        // call stops at the first character that does not start its own kind of item.
        parseParameters(ps, ParamType.URL_PARAM);
        parseParameters(ps, ParamType.URL_HEADER);
        // A parsed URL is left read-only. Callers that want to change it clone it, unlock it, or
        // use the String constructor, which clears the flag.
        readOnly = true;
    }

    private boolean onlyLetters(String value) {
       int length = value.length();
       for (int index = 0; index < length; index++)
         if (!Character.isLetter(value.charAt(index) ) )
           return false;
       return true;
     }

     private boolean onlyDecimalDigits(String value) {
       int length = value.length();
       for (int index = 0; index < length; index++) {
         char ch = value.charAt(index);
         if ( (ch < '0') || (ch > '9') )
           return false;
       }
       return true;
     }

    enum ParamType {
        USER_PARAM, URL_PARAM, URL_HEADER;

    }

    /**
     * Reads a run of items, each starting with ';', or with '?' or '&' for headers. Each item has
     * a name and an optional "=value". A name ends at '=', ';', blank, '?' or '&'. A value ends at
     * blank, '&' or '?', and also at ';' unless headers are being read, so header values may
     * contain ';'.
     */
    private void parseParameters(ParseState ps, ParamType paramType) throws SipException {
        ps.skipSpaces();
        while (ps.isNotEOL()) {
            char c = ps.curChar();
            // Stops quietly at the first character that cannot open an item of this type, leaving
            // pos there for the next call.
            if (paramType==ParamType.URL_HEADER ? ( c != '&' && c !='?') : c != ';') {
                break; // not a parameter
            }
            ps.pos++;
            ps.skipSpaces();// may spaces exists after ?,;,&
            int begin = ps.pos;
            int count = 0;
            while (ps.isNotEOL()) {
                c = ps.curChar();
                // pos moves past the terminator too. When the terminator is not '=', pos is
                // stepped back one place so that ';', '?' or '&' can open the next item.
                ps.pos++;
                if (c == '=' || c == ';' || c == ' ' || c == '\t'
                        || c == '?' || c == '&') break;
                count++;
            }
            // An empty name, as in ";;" or ";=v", is rejected.
            if (count <= 0) throw new SipException("BAD parameter name");
            String parameterName = ps.substring(begin, begin + count);
            String parameterValue;
            count = 0;
            if (c == '=') {
                begin = ps.pos;
                while (ps.isNotEOL()) {
                    c = ps.curChar();
                    if (c == ' ' || c == '\t' || c == '&' || c == '?' || (paramType!=ParamType.URL_HEADER && c == ';')) break;
                    count++;
                    ps.pos++;
                }
            }
            else ps.pos--;
            //count = 0 means value wasn't set (for instance: (;user))
            parameterValue = (count <= 0) ? null : ps.substring(begin, begin + count);

            // Names are lower-cased before unescaping and values keep their case. A bare name such
            // as ";lr" is stored with a null value. A repeated name keeps the last value, because
            // the maps are keyed by name.
            parameterName = EscapeUtil.unescape(parameterName.toLowerCase());
            parameterValue = EscapeUtil.unescape(parameterValue);
            switch (paramType) {
                // These setters call change(). This only succeeds because parsing runs while the
                // URL is still writable and the read-only flag is set only afterwards.
                case USER_PARAM:
                    setUserParameter(parameterName, parameterValue);
                    break;
                case URL_PARAM:
                    setParameter(parameterName, parameterValue);
                    break;
                case URL_HEADER:
                    setHeader(parameterName, parameterValue);
                    break;
            }
        }
    }
}
