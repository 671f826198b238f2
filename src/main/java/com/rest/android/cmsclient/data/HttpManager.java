/*
 * Sends JSON requests over HttpURLConnection and keeps the last response body, status code and
 * cookies so callers can read them after each call. A caller sets per-request state (headers,
 * body, cookie labels, file path), then calls one of the requestX methods, which all funnel into
 * request(). Each request opens a connection, applies headers, cookies, auth and TLS settings,
 * writes the body, reads the reply, and then wipes the per-request state. Only a successful
 * request is recorded, so repeatRequest() can replay it with the same method, URL, timeout,
 * headers and body.
 */
package com.rest.android.cmsclient.data;

import android.text.TextUtils;

import com.ixlator.android.cmmsclient.http.Jsonable;
import com.ixlator.android.cmmsclient.http.SpecialType;
import com.oblezo.mvutil.Log;
import com.rest.android.cmsclient.util.V6.Base64Utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager {
    public static enum Method {GET, POST, PUT, DELETE};
    private static final String TAG = "HttpManager";
    private static final String VALIDATION_REQUEST_COOKIE_NAME = "validationRequest";

    private UrlBuilder url;
    private String username;
    private String password;
    private String body;
    private String oldBody;
    private String userAgent;

    private String lastResponse;
    private String filePath;

    /**
     * Per-request headers; they are emptied by clear() after every request, whether it succeeds or
     * fails.
     */
    private HashMap<String, String> headers = new HashMap<String, String>();
    private HashMap<String, String> oldHeaders = new HashMap<String, String>();
    /**
     * Names of response headers the caller wants; handleResponse() fills in their values. clear()
     * does not touch it, so it lasts across requests until clearResponseHeaders() is called.
     */
    private HashMap<String, String> responseHeaders = new HashMap<String, String>();
    /**
     * Response header names whose values are parsed into lastCookie; emptied after every request.
     */
    private List<String> coockieLables = new ArrayList<String>();
    private CookieManager lastCookie;
    /**
     * Cookies for the next request only; setCoockies() sends them once and then drops the
     * reference.
     */
    private CookieManager currentCookie;
    private int responseCode;
    private boolean useNativeTrustManager = false;
    private List<String> certificateList = null;

    private Method oldMethod;
    private UrlBuilder oldUrl;
    private int oldTimeout;

    public HttpManager() {
        url = new UrlBuilder();
    }

    public String requestGet(int timeout, UrlBuilder url) throws JsonManagerException {
        return request(HttpManager.Method.GET, url, timeout);
    }
    
    public String requestPost(int timeout, UrlBuilder url) throws JsonManagerException {
        return request(HttpManager.Method.POST, url, timeout);
    }

    public String requestPut(int timeout, UrlBuilder url) throws JsonManagerException {
        return request(HttpManager.Method.PUT, url, timeout);
    }

    public String requestDelete(int timeout, UrlBuilder url) throws JsonManagerException {
        return request(HttpManager.Method.DELETE, url, timeout);
    }

    private String request(HttpManager.Method method, UrlBuilder url, int timeout) throws JsonManagerException {
        HttpURLConnection urlConnection = null;
        // Reset first so that getLastResponse() after a failure holds either the error body read
        // in handleResponse() or "".
        lastResponse = "";

        try {
            // The order matters: setBody() opens the output stream, which starts the request, and
            // HttpURLConnection rejects setRequestProperty after that. So headers, cookies and
            // auth must all be set before it.
            urlConnection = getConnection(url, method, timeout);
            setheaders(urlConnection);
            setCoockies(urlConnection);
            setSecurity(urlConnection);
            setBody(urlConnection);

            urlConnection.connect();
            handleResponse(urlConnection);
            // Runs only when handleResponse() did not throw, so a failed request never replaces
            // the request that repeatRequest() will replay.
            saveRequest(method, url, timeout);
        } catch (JsonManagerException jsonException) {
            clear();
            throw jsonException;
        } catch (SocketTimeoutException exc) {
            // A connect or read timeout gets its own SpecialType, so callers can tell it apart
            // from other failures.
            clear();
            throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (Throwable exc) {
            clear();
            throw new JsonManagerException("HTTP PUT Oops", exc);
        } finally {
            clear();
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        clear();

        return lastResponse;
    }

    /**
     * Copies the headers instead of keeping the map itself, because clear() empties headers right
     * after this call.
     */
    private void saveRequest(HttpManager.Method method, UrlBuilder url, int timeout) {
        oldMethod = method;
        oldUrl = url;
        oldTimeout = timeout;
        oldHeaders.clear();
        for (Map.Entry<String, String> entry : headers.entrySet())
            oldHeaders.put(entry.getKey(), entry.getValue());
        oldBody = body;
    }

    /**
     * Before any request has succeeded, oldUrl is null, so the call ends in a
     * JsonManagerException. Cookie labels, file path and cookies are not restored, and the result
     * is read through getLastResponse().
     */
    public void repeatRequest() throws JsonManagerException {
        headers.clear();
        for (Map.Entry<String, String> entry : oldHeaders.entrySet())
            headers.put(entry.getKey(), entry.getValue());
        // If setBody() was called after the last success, oldBody is null and that newer body is
        // sent.
        if (oldBody != null)
            body = oldBody;

        request(oldMethod, oldUrl, oldTimeout);
    }

    private void clear() {
        body = null;
        filePath = null;
        headers.clear();
        coockieLables.clear();
    }

    private HttpURLConnection getConnection(UrlBuilder url, HttpManager.Method method, int timeout) throws IOException {
        String urlStr = url.make();
        Log.d(TAG, "url: " + urlStr);
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
        urlConnection.setRequestMethod(method.toString());
        // The same value in milliseconds bounds both the connect and each read. For example, 15000
        // allows 15 s for each.
        urlConnection.setConnectTimeout(timeout);
        urlConnection.setReadTimeout(timeout);
        return urlConnection;
    }

    private void setSecurity(HttpURLConnection urlConnection) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {
        // Basic auth is added only when both fields are set; setUsername() alone is not enough.
        if (username != null && password != null) {
            String basic = Base64Utility.encode(username + ":" + password);
            String authorizationKey = "Basic " + basic;
            urlConnection.setRequestProperty("Authorization", authorizationKey);
        }

        // Unless the platform trust manager is chosen, HTTPS connections get a TLS context built
        // on CustomTrustManager with certificateList. Hostnames are still checked by the default
        // verifier.
        if (!useNativeTrustManager && urlConnection instanceof HttpsURLConnection) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new CustomTrustManager(certificateList)}, new SecureRandom());

            HttpsURLConnection connection = (HttpsURLConnection) urlConnection;
            connection.setSSLSocketFactory(context.getSocketFactory());

            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
                }
            });
        }
    }
    /**
     * Custom headers go first, so the fixed Content-Type, Accept and charset values replace any
     * custom header with the same name. A non-null userAgent replaces a custom User-Agent header.
     */
    private void setheaders(HttpURLConnection urlConnection) {
        for (Map.Entry<String, String> entry : headers.entrySet())
            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());

        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestProperty("charset", "utf-8");
        if (userAgent != null)
            urlConnection.setRequestProperty("User-Agent", userAgent);
    }

    /**
     * With no body, nothing is written and the request has no payload. For example, a body of "{}"
     * sends Content-length 2.
     */
    private void setBody(HttpURLConnection urlConnection) throws IOException {
        if (body != null) {
            urlConnection.setRequestProperty("Content-length", String.valueOf(body.getBytes().length));
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);

            OutputStream out = urlConnection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
    }

    /**
     * A new CookieManager is built on every successful response, so lastCookie holds only cookies
     * from the latest one. Each label is looked up as a header name, and for each value only the
     * first cookie that HttpCookie.parse returns is stored. With no labels, the store stays empty.
     */
    private void handleCoockies(HttpURLConnection urlConnection) {
        lastCookie = new CookieManager();

        Map<String, List<String>> headerFields = urlConnection.getHeaderFields();

        for (String lable : coockieLables) {
            List<String> cookiesHeader = headerFields.get(lable);
            if (cookiesHeader != null) {
                for (String cookie : cookiesHeader) {
                    lastCookie.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                }
            }
        }
    }

    private void setCoockies(HttpURLConnection urlConnection) {
        if (currentCookie != null) {
            if (currentCookie.getCookieStore().getCookies().size() > 0)
                urlConnection.setRequestProperty("Cookie", TextUtils.join(";", currentCookie.getCookieStore().getCookies()));
            currentCookie = null;
        }
    }

    /**
     * The body is read into lastResponse before the status is checked. That way ErrorResponse can
     * be built from it, and callers can still read it after the exception.
     */
    private void handleResponse(HttpURLConnection urlConnection) throws IOException, JsonManagerException, JSONException {
        responseCode = urlConnection.getResponseCode();

        Log.d(TAG, "responseCode: " + responseCode);
        Log.d(TAG, "responseMessage: " + urlConnection.getResponseMessage());

        // error responses carry their body on the error stream
        InputStream input = responseCode >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream();

        lastResponse = input != null ? readStream(input) : "";

        if (responseCode >= 400) {
            // getLastJsonObject() returns null when the error body does not start with "{". If the
            // body starts with "{" but is not valid JSON, it throws instead.
            ErrorResponse errorResponse = new ErrorResponse(getLastJsonObject());
            throw new JsonManagerException(responseCode, errorResponse);
        }

        // Cookies, file saving and response headers are handled only for codes below 400.
        handleCoockies(urlConnection);

        Log.d(TAG, "filePath: " + filePath);
        if (filePath != null)
             stringToFile(lastResponse);
        else {
            printLongMsg("response: " + lastResponse);
        }

        // fill in the values of the response headers that were asked for
        for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
            String key = entry.getKey();
            // Replacing the value of a key that already exists is not a structural change, so the
            // iteration is not disturbed. A header missing from the response is stored as null.
            responseHeaders.put(key, urlConnection.getHeaderField(key));
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public CookieManager getLastCookie() {
        return lastCookie;
    }

    public void setCookie(CookieManager cookie) {
        this.currentCookie = cookie;
    }

    public String getLastResponse() {
        return lastResponse;
    }

    public JSONObject getLastJsonObject() throws JsonManagerException {
        JSONObject json = null;
        // Only a body whose first character is "{" is parsed, so leading whitespace or a
        // plain-text body gives null.
        if (lastResponse != null && lastResponse.startsWith("{")) {
            try {
                json = new JSONObject(lastResponse);
            } catch (JSONException exc) {
                throw new JsonManagerException("HTTP PUT Oops", exc);
            }
        }
        return json;
    }

    public JSONArray getLastJsonArray() {
        JSONArray jsonArray = null;
        // Unlike getLastJsonObject(), a parse failure here is swallowed, and the method returns
        // null.
        if (lastResponse != null)
            try {
                if (lastResponse.startsWith("["))
                    jsonArray = new JSONArray(lastResponse);
            } catch (JSONException exc) {
            }

        return jsonArray;
    }

    public UrlBuilder getUrl() {
        return url.newUrl();
    }

    public UrlBuilder getBaseUrl() {
        return url.newBaseUrl();
    }

    public UrlBuilder getExtendedUrl() {
        return url.newUrl().addUserName().addDeviceId();
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void addResponseHeader(String key) {
        responseHeaders.put(key, null);
    }

    public String getResponseHeaderValue(String key) {
        return responseHeaders.get(key);
    }

    public void clearResponseHeaders() {
        responseHeaders.clear();
    }

    public void addValidationCookie() {
        addCookieLable(VALIDATION_REQUEST_COOKIE_NAME);
    }

    public void addCookieLable(String cookie) {
        coockieLables.add(cookie);
    }

    /**
     * Unlike setUsername(), this also passes the username to the URL builder.
     */
    public void setCradentials(String username, String password) {
        this.username = username;
        this.password = password;
        this.url.setUserName(username);
    }

    public void setBody(Jsonable json) {
        try {
            setBody(json.toJsonString());
        } catch (JSONException e) {}
    }

    /**
     * Clears oldBody so that a later repeatRequest() sends this body instead of the body from the
     * last successful request.
     */
    public void setBody(String body) {
        oldBody = null;
        this.body = body;
    }

    /**
     * When set, the next successful response is written to this path instead of being logged; it
     * is reset after each request.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setBaseUrl(String baseUrl) {
        url.setBaseUrl(baseUrl);
    }

    public void setEndPoint(String endPoint) {
        url.setEndPoint(endPoint);
    }

    public void setDeviceId(String deviceId) {
        url.setDeviceId(deviceId);
    }

    public void setVersion(String version) {
        url.setVersion(version);
    }

    public void setDomainName(String domainName) {
        url.setDomainName(domainName);
    }

    /**
     * Logs the message in 4000-character pieces, recursing on the rest. For example, 9000
     * characters log as 4000, 4000 and 1000.
     */
    public void printLongMsg(String msg) {
        if (msg.length() > 4000) {
            Log.d(TAG, "" + msg.substring(0, 4000));
            printLongMsg(msg.substring(4000));
        } else
            Log.d(TAG, "" + msg);
    }

    public String getDomain() {
        return url.getDomain();
    }

    /**
     * readLine() drops the line breaks, so a body of "a\nb" is returned as "ab". An IOException
     * becomes an IllegalStateException, which request() wraps in a JsonManagerException.
     */
    private String readStream(InputStream stream) {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(stream));
            String inputString;
            while ((inputString = reader.readLine()) != null)
                buffer.append(inputString);
        }
        catch (IOException ex) {
            throw new IllegalStateException("readStream failed", ex);
        }
        finally {
            if (reader != null)
                try { reader.close(); }
                catch (IOException ex) { }
        }

        return buffer.toString();
    }

    private void saveInputStream(InputStream stream) {
        Log.d(TAG, "saveInputStream");

        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
                file.delete();
            }

            OutputStream output = new FileOutputStream(new File(filePath));

            byte[] buffer = new byte[1024];
            int numberOfByes;
            while ((numberOfByes = stream.read(buffer)) != -1)
                output.write(buffer, 0, numberOfByes);
            stream.close();

            output.flush();
            output.close();
            Log.d(TAG, "file saved successfully");
        } catch (IOException exception) {
            Log.e(TAG, "saveInputStream ERROR", exception);
        }
    }

    /**
     * FileWriter replaces any existing file at filePath. A write failure is turned into an
     * IllegalStateException, so the request fails even though the response code was successful.
     */
    private void stringToFile(String input) {
        BufferedWriter out = null;

        try {
            out = new BufferedWriter(new FileWriter(filePath));
            out.write(input);
            Log.d(TAG, "file saved successfully");
        } catch (IOException exc) {
            Log.e(TAG, "stringToFile ERROR", exc);
            throw new IllegalStateException("stringToFile failed", exc);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException exc) {
                }
            }
        }
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * When true, setSecurity() leaves HTTPS connections with the platform's default TLS setup, and
     * certificateList is not used.
     */
    public void setUseNativeTrustManager(boolean useNativeTrustManager) {
        this.useNativeTrustManager = useNativeTrustManager;
    }

    public void setCertificateList(List<String> certificateList) {
        this.certificateList = certificateList;
    }
}
