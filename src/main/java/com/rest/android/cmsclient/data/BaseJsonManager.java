/*
 * Sends JSON requests over an Apache HttpClient (GET, POST, PUT, DELETE) and turns the replies
 * into org.json values or JsonManagerException. Each perform method follows the same steps: it
 * gets a client from createHttpClient, builds the request with the matching createHttp helper,
 * executes it, and passes the response to checkForError. checkForError throws for any status of
 * 400 or above. Socket and connect timeouts become exceptions of type CONNECTION_TIMEOUT, and
 * every other failure is wrapped. A GET also records the validation-request cookie from the
 * client's cookie store, and a caller can pass that cookie back to the cookie-taking
 * performHttpPost overload.
 */
package com.rest.android.cmsclient.data;

import android.content.Context;

import com.ixlator.android.cmmsclient.http.Jsonable;
import com.ixlator.android.cmmsclient.http.SpecialType;
import com.oblezo.mvutil.Log;
import com.rest.android.cmsclient.util.V6.Base64Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class has functions that perform HTTP requests and parse the JSON data returned.
 */
public abstract class BaseJsonManager {

	/**
	 * Log tag shared by every message here, including the static convertStreamToString.
	 */
	private final static String TAG = "JsonManager";

    protected List<String> sslCertificateIssuerFilter;
    protected String baseUrl;
    /**
     * Chooses the HTTPS socket factory when createHttpClient builds a client: true uses the
     * platform factory, false uses a CustomSSLSocketFactory built from an empty key store and
     * certificateList.
     */
    protected boolean useNativeTrustManager;
    protected String scheme;
    /**
     * Used only as the host of the port-443 credential scope; when it is null, AuthScope matches
     * any host on port 443.
     */
    protected String host;
    protected String authUser;
    protected String username;
    protected String password;
    protected Context context;
    /**
     * createHttpClient returns this as-is when it is non-null; setAuthUser and setPassword set it
     * to null so a client built afterwards carries the new credentials.
     */
    private DefaultHttpClient client;
    Cookie validationRequestCookieSaved = null;
    /**
     * Reset to null at the start of each performHttpGet scan, then set to the last matching
     * cookie, so it never holds a cookie left over from an earlier GET.
     */
    Cookie validationRequestCookieTmp = null;
    public static final String VALIDATION_REQUEST_COOKIE_NAME = "validationRequest";
    
    /**
     * All fields keep their defaults, so useNativeTrustManager starts false and the custom SSL
     * factory is used until something sets it.
     */
    protected BaseJsonManager() {
    	}

    /**
     * Override the default timeout that is built in to DefaultHttpClient.
     *  
     * @param client	The DefaultHttpclient whose parameters are to be adjusted.
     * @param timeout	The timeout to assign to the connection and socket.
     */
    private void setClientTimeout(DefaultHttpClient client, int timeout) { 
        // A null client is skipped silently; connection and socket timeouts both get the same
        // value, in milliseconds.
        if (client != null) {
            HttpParams params = client.getParams();
            // Use UTF-8 for request content
            params.setParameter("http.protocol.content-charset", "UTF-8");
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            HttpConnectionParams.setSoTimeout(params, timeout);
        }   
    }   
    
    public void setBaseUrl(String baseUrl) {
    	this.baseUrl = baseUrl;
        Log.d(TAG, "Setting Json server base URL to " + this.baseUrl);
    }

    public void setAuthUser(String parameter) { 
        this.authUser = parameter;
        // Clearing the client makes the next createHttpClient call build a new one instead of
        // returning a client that holds the old credentials.
        client = null;
    }

    public void setPassword(String password) { 
        this.password = password;
        client = null;
    }

    /** allow caller to override createHttpClient */
    protected DefaultHttpClient createHttpClient(int timeout) { 

        // An existing client only gets its timeout and charset updated; its scheme registry,
        // redirect handler and credentials stay as they were built.
        if (client != null) { 
            setClientTimeout(client, timeout);
            
            return client;
        }

        DefaultHttpClient httpClient;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream yields an empty key store, which is handed only to
            // CustomSSLSocketFactory.
            trustStore.load(null, null);

            HttpParams params = new BasicHttpParams();
            //to set connection timeout
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            //to set socket timeout
            HttpConnectionParams.setSoTimeout(params, timeout);
            
            SchemeRegistry registry = new SchemeRegistry();

            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            
            if (useNativeTrustManager) {
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
                // The strict verifier requires a certificate host name to match the requested
                // host, with a wildcard covering a single label only.
                sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                registry.register(new Scheme("https", sf, 443));
            } else {
                SSLSocketFactory sf = new CustomSSLSocketFactory(trustStore, certificateList);
                sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                registry.register(new Scheme("https", sf, 443));
            }

            // The thread-safe manager lets one client serve requests from several threads, and the
            // same params carry the timeouts.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            httpClient = new DefaultHttpClient(ccm, params);
          
            // Do not follow redirects.
            httpClient.setRedirectHandler(new RedirectHandler() {
                
                @Override
                public boolean isRedirectRequested(HttpResponse httpResponse, HttpContext httpContext) {
                    return false;
                }
                
                @Override
                public URI getLocationURI(HttpResponse httpResponse, HttpContext httpContext) throws ProtocolException {
                    return null;
                }
            });
            
            // When the server offers both challenges, Digest is tried before Basic.
            List<String>  authpref = new ArrayList<String>();
            authpref.add("Digest");
            authpref.add("Basic");
            httpClient.getParams().setParameter("http.auth.target-scheme-pref", authpref);

        } catch (Exception e) {
            // Any failure while setting up the key store or socket factories falls back to a
            // default client, so the timeout argument, the no-redirect handler and the auth
            // preference are not applied on this path.
            httpClient = new DefaultHttpClient();
        }


        // Credentials are registered only when both authUser and password are non-null.
        if (authUser != null && password != null) { 
            // Set the user's credentials, then replace the provider with one scoped to the host on port 443.
            httpClient.getCredentialsProvider().setCredentials(
                    new AuthScope(null, -1),
                    new UsernamePasswordCredentials(authUser, password));
            
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            AuthScope authScope = new AuthScope(host, 443);
            UsernamePasswordCredentials credentials =
                new UsernamePasswordCredentials(authUser, password);
            credsProvider.setCredentials(authScope, credentials);
            httpClient.setCredentialsProvider(credsProvider);
        }
        return httpClient;
    }

    /**
     * Every request built by the createHttp helpers carries this header from the start, whatever
     * the credentials provider holds; an IOException from the encoder becomes a
     * JsonManagerException.
     */
    protected void addAuthorizationHeader(HttpRequestBase httpRequest) throws JsonManagerException { 
        try {
            // Example: authUser "a" and password "b" give the header value "Basic " followed by
            // the Base64 of "a:b".
            httpRequest.setHeader(new BasicHeader("Authorization", "Basic " + Base64Utility.encode(authUser + ":" + password)));
        } catch (IOException ae) { 
            throw new JsonManagerException("Can't add Authorization header", ae);
        }
    }

    protected HttpGet createHttpGet(String url, List<Header> headers) throws JsonManagerException { 
        HttpGet httpGet = new HttpGet(url);
        addAuthorizationHeader(httpGet);
        //  set headers
        httpGet.setHeader("Accept", "application/json");
        httpGet.setHeader("Content-Type","application/json");
        // Caller headers go on after the defaults via setHeader, so a caller Accept or
        // Content-Type replaces the default rather than adding a second value; a null or empty
        // list adds nothing.
        if (headers != null && ! headers.isEmpty()) { 
            for (Header header : headers) { 
                httpGet.setHeader(header);
            }
           
        }
        Log.d(TAG, "--->>> GET URL " + url);
        return httpGet;
    }

    protected HttpPost createHttpPost(String url) throws JsonManagerException { 
        HttpPost httpPost = new HttpPost(url);
        addAuthorizationHeader(httpPost);
        //  set headers
        httpPost.setHeader("Accept", "application/json");
        // Only POST declares the charset here, matching the UTF-8 StringEntity that
        // performHttpPost attaches.
        httpPost.setHeader("Content-Type","application/json;charset=UTF-8");
        Log.d(TAG, "--->>> POST URL " + url);
        return httpPost;
    }

    protected HttpPut createHttpPut(String url) throws JsonManagerException { 
        HttpPut httpPut = new HttpPut(url);
        addAuthorizationHeader(httpPut);
        //  set headers
        httpPut.setHeader("Accept", "application/json");
        httpPut.setHeader("Content-Type","application/json");
        Log.d(TAG, "--->>> PUT URL " + url);
        return httpPut;
    }

    protected HttpDelete createHttpDelete(String url) throws JsonManagerException { 
        HttpDelete httpDelete = new HttpDelete(url);
        addAuthorizationHeader(httpDelete);
        //  set headers
        httpDelete.setHeader("Accept", "application/json");
        httpDelete.setHeader("Content-Type","application/json");
        Log.d(TAG, "--->>> DELETE URL " + url);
        return httpDelete;
    }

    /**
     * Decodes with the platform default charset, since the reader is given none; "\r\n" becomes
     * "\n" and a final newline is always added, so "a\r\nb" returns "a\nb\n". A read error is
     * logged, and the text read so far is returned.
     */
    public static String convertStreamToString(InputStream is) {
        /*
         * Reads the stream line by line, appending a newline after each line,
         * and closes the stream when done.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception in convertStreamToString", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
				Log.e(TAG, "Exception in closing the input stream", e);
            }
        }
        return sb.toString();
    }

    /**
     * On success the response body is never read; only the status is checked.
     */
    protected void performHttpDelete(String url, int timeout) throws JsonManagerException { 
        DefaultHttpClient httpclient = createHttpClient(timeout);
        HttpDelete httpDelete = createHttpDelete(url);

        try {
            HttpResponse response = httpclient.execute(httpDelete);
            checkForError("DELETE", response);
        } catch (SocketTimeoutException te) {
            throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (ConnectTimeoutException ce) {
            throw new JsonManagerException("ConnectTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (JsonManagerException ae) { 
            throw ae;
        } catch (Throwable t) { 
            throw new JsonManagerException("HTTP DELETE Oops", t);
        }
    }


    /**
     * Returns a JSONArray, a JSONObject or null; malformed JSON raises a JSONException, which the
     * Throwable handler wraps as "HTTP GET Oops".
     */
    protected Object performHttpGet(String url, List<Header> headers, int timeout) throws JsonManagerException { 

        DefaultHttpClient httpclient = createHttpClient(timeout);

        HttpGet httpGet = createHttpGet(url, headers);

        try {
            Object result = null;

            HttpResponse response = httpclient.execute(httpGet);



            CookieStore cookieStore = httpclient.getCookieStore(); 
            // The scan runs before checkForError, so the cookie is recorded even when the GET then
            // fails with an error status.
            validationRequestCookieTmp = null; 
            if (cookieStore != null) {
                for (Cookie ck : cookieStore.getCookies()) {
                    if (VALIDATION_REQUEST_COOKIE_NAME.equals(ck.getName())) {
                        validationRequestCookieTmp = ck;
                    }
                }
            }

            checkForError("GET", response);

            Log.i(TAG, response.getStatusLine().toString());

            HttpEntity resEntity = response.getEntity();

            if (resEntity != null) {
                Log.d(TAG, "Entity is " + (resEntity.isChunked() ? "" : "not") + " chunked");
                Header[] hdr = response.getAllHeaders();
                for (Header h : hdr) {
                    Log.d(TAG, h.getName() + " --> " + h.getValue());
                }


                InputStream instream = resEntity.getContent();
                String responseBody = convertStreamToString(instream);
                Log.i(TAG, "Result of GET:\n" + responseBody);
                // Non-JSON bodies yield null
                if (responseBody.startsWith("[") ) { 
                    result = new JSONArray(responseBody);
                } else if  (responseBody.startsWith("{") ) { 
                    result = new JSONObject(responseBody);
                }

                instream.close();
            }
            return result;
        } catch (SocketTimeoutException te) {
            throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (ConnectTimeoutException ce) {
            throw new JsonManagerException("ConnectTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (JsonManagerException ae) { 
            throw ae;
        } catch (Throwable t) { 
            throw new JsonManagerException("HTTP GET Oops", t);
        }
    }


    /**
     * The null check runs before serialisation; a JSONException from toJsonString is reported as
     * "Bad JSON".
     */
    protected HttpResponse performHttpPut(Jsonable jsonBeanObject, String url, int timeout) throws JsonManagerException {
        if (jsonBeanObject == null) { 
            throw new JsonManagerException ("Can't PUT a null object");
        }
        try {
            return performHttpPut(jsonBeanObject.toJsonString(), url, timeout);
        } catch (JSONException je) { 
        	throw new JsonManagerException("Bad JSON", je);
        }
    }

    /**
     * A null body sends a PUT with no entity; checkForError sits outside the try, so its
     * exceptions reach the caller unwrapped, and the returned response body is still unread.
     */
    protected HttpResponse performHttpPut(String jsonObject, String url, int timeout) throws JsonManagerException {
        DefaultHttpClient httpclient = createHttpClient(timeout);
        HttpPut httpPut = createHttpPut(url);
        HttpResponse response;
        try {
            if (jsonObject != null) {
                Log.d(TAG, "Body of PUT request to perform is:\n" + jsonObject.toString());
                StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
                httpPut.setEntity(entity);
            }
            response = httpclient.execute(httpPut);
        } catch (SocketTimeoutException te) {
            throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (ConnectTimeoutException ce) {
            throw new JsonManagerException("ConnectTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (Throwable t) { 
            throw new JsonManagerException("HTTP PUT Oops", t);
        }

        checkForError("PUT", response);
        return response;
    }

    protected HttpResponse performHttpPost(Jsonable jsonBeanObject, String url, int timeout) throws JsonManagerException {
        if (jsonBeanObject == null) { 
            throw new JsonManagerException ("Can't POST a null object");
        }
        
        try {
            // The three Jsonable overloads differ only in the cookie and headers they forward; all
            // end in the String overload that takes a cookie.
            return performHttpPost(jsonBeanObject.toJsonString(), url, timeout, null, null);
        } catch (JSONException je) { 
            throw new JsonManagerException("Bad JSON", je);
        }
    }

    protected HttpResponse performHttpPost(Jsonable jsonBeanObject, String url, int timeout, HashMap<String, String> headers) throws JsonManagerException {
        if (jsonBeanObject == null) { 
            throw new JsonManagerException ("Can't POST a null object");
        }
        
        try {
        	return performHttpPost(jsonBeanObject.toJsonString(), url, timeout, null, headers);
        } catch (JSONException je) { 
            throw new JsonManagerException("Bad JSON", je);
        }
    }

    protected HttpResponse performHttpPost(Jsonable jsonBeanObject, String url, int timeout, Cookie validationRequestCookie, HashMap<String, String> headers) throws JsonManagerException {
        if (jsonBeanObject == null) { 
            throw new JsonManagerException ("Can't POST a null object");
        }
        try {
            return performHttpPost(jsonBeanObject.toJsonString(), url, timeout, validationRequestCookie, headers);
        } catch (JSONException je) { 
            throw new JsonManagerException("Bad JSON", je);
        }
    }

    protected HttpResponse performHttpPost(String jsonObject, String url, int timeout, HashMap<String, String> headers) throws JsonManagerException {
        return performHttpPost(jsonObject, url, timeout, null, headers);
    }


    protected HttpResponse performHttpPost(String jsonObject, String url, int timeout, Cookie validationRequestCookie, HashMap<String, String> headers) throws JsonManagerException {
        DefaultHttpClient httpclient = createHttpClient(timeout);
        HttpResponse response;
        HttpPost httpPost = createHttpPost(url);
        
        // Map entries are set after the defaults and the Authorization header, so an entry can
        // replace Content-Type or Authorization.
        if (headers != null) { 
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpPost.setHeader(entry.getKey(), entry.getValue());
            }
        }

        try {
            if (jsonObject != null) {
                Log.d(TAG, "Body of POST request to perform is:\n" + jsonObject.toString());
                StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
                httpPost.setEntity(entity);
            }
            if (validationRequestCookie != null) { 
                CookieStore cookieStore = httpclient.getCookieStore();
                if (cookieStore != null) { 
                    Log.d(TAG, "HTTPPOST Set-Cookie: " + validationRequestCookie.getName());
                    // The cookie goes into the client's own store, and the library decides by its
                    // domain and path whether it is sent with this POST.
                    cookieStore.addCookie(validationRequestCookie);
                }
            }
            response = httpclient.execute(httpPost);
        } catch (SocketTimeoutException te) {
            throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (ConnectTimeoutException ce) {
            throw new JsonManagerException("ConnectTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (Throwable t) { 
            throw new JsonManagerException("HTTP POST Oops", t);
        }

        checkForError("POST", response);
        return response;
    }

    

    /**
     * Statuses below 400, redirects included, return normally. For 400 and above, a missing
     * entity, a JSON-object body (wrapped with ErrorResponse), any other body ("http error 404"
     * for a 404 HTML page) and a read failure each produce a different exception.
     */
    private void checkForError(String method, HttpResponse response) throws JsonManagerException { 

        StatusLine statusLine  = response.getStatusLine();
        int httpStatusCode = statusLine.getStatusCode();
        if (httpStatusCode < 400) { 
            return;
        }
        // otherwise, error
        Log.e(TAG, method + " error: " + httpStatusCode + " " + statusLine.getReasonPhrase());
        HttpEntity resEntity = response.getEntity();
        if (resEntity == null) { 
            throw new JsonManagerException("No entity in " + method + " response");
        }
        try {
            InputStream instream = resEntity.getContent();
            String responseBody = convertStreamToString(instream);
            

            Log.e(TAG, method + " response was:\n" + responseBody);
            try {
                // A JSON array body also fails here, because the JSONObject constructor accepts
                // only an object, so it falls into the status-only branch.
                JSONObject jsonError = new JSONObject(responseBody);
                instream.close();
                ErrorResponse res = new ErrorResponse(jsonError);
                throw new JsonManagerException(httpStatusCode, res);
            } catch (JSONException je) {
                // not a JSON body, so report only the status code
                String msg = "http error " + httpStatusCode;
                throw new JsonManagerException(msg, httpStatusCode);
            }
        } catch (IOException ie) {
            throw new JsonManagerException(method + ": response error", ie);
        }
    }

	/**
	 * Read only when createHttpClient builds a new client with useNativeTrustManager false.
	 */
	public List<String> getCertificateList() {
		return certificateList;
	}

	public void setCertificateList(List<String> certificateList) {
		this.certificateList = certificateList;
	}

	private List<String> certificateList = null;

	/**
	 * Returns null when there is no entity or the body is not a JSON object, and any exception is
	 * swallowed. It reads the entity content, so it is meant to be called once per response.
	 */
	public JSONObject getJsonObject(HttpResponse response) {
		JSONObject jsonObject  = null;
		
		HttpEntity resEntity = response.getEntity();
		if (resEntity != null) {
			try {
				InputStream instream = resEntity.getContent();
				String responseBody = convertStreamToString(instream);
				Log.i(TAG, "POST response was:\n" + responseBody);
				jsonObject = new JSONObject(responseBody);
				instream.close();
				} catch (Exception e) { } 
			}
		return jsonObject;
		}
}
