/*
 * Wraps HttpURLConnection to send JSON requests and keep the last response. A caller stages
 * per-request state with addHeader, setBody, setFilePath, addCookieLable and setCookie, then calls
 * a requestX method. request opens the connection, applies headers, cookies, credentials and body,
 * connects, and passes control to handleResponse. handleResponse stores the body, captures
 * labelled cookies and registered response headers, or throws JsonManagerException for status 400
 * and above. Headers, body, file path and cookie labels are cleared after every request and the
 * setCookie cookie is sent once, while credentials, user agent and registered response headers
 * persist.
 */
package com.ixlator.android.cmmsclient.http;

import android.text.TextUtils;
import android.util.Log;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.ixlator.android.cmmsclient.util.Base64Utility;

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
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager {
	private static final String TAG = "HttpManager";
	private final static String VALIDATION_REQUEST_COOKIE_NAME = "validationRequest";

	public static enum Method {
		GET, POST, PUT, DELETE
	}

	/**
	 * Extra request headers for the next request only; clear() empties them.
	 */
	private HashMap<String, String> headers = new HashMap<String, String>();
	/**
	 * Names of response headers to capture; their values are overwritten after each successful
	 * response and kept until clearResponseHeaders.
	 */
	private HashMap<String, String> responseHeaders = new HashMap<String, String>();
	private String body;
	private String username;
	private String password;
	private UrlBuilder url;
	private boolean trustAllKeys;

	/**
	 * lastCookie holds cookies captured from the latest successful response; currentCookie is sent
	 * with the next request and then dropped.
	 */
	private CookieManager lastCookie;
	private CookieManager currentCookie;

	/**
	 * Response header names whose values are parsed as cookies; they must be added again before
	 * each request because clear() empties the list.
	 */
	private List<String> coockieLables = new ArrayList<String>();
	private String filePath;
	private String userAgent;

	private int responseCode;
	private String lastResponse;

	public HttpManager() {
		this.url = new UrlBuilder();
	}
	
	public void setBaseUrl(String url) {
		this.url.setBaseUrl(url);
	}
	
	
	public String requestGet(int timeout, UrlBuilder url) throws JsonManagerException {
		return request(Method.GET, url, timeout);
	}

	/**
	 * Request with/without Auth
	 */
	public String requestPost(int timeout, UrlBuilder url) throws JsonManagerException {
		return request(Method.POST, url, timeout);
	}

	/**
	 * Request with/without Auth
	 */
	public String requestPut(int timeout, UrlBuilder url) throws JsonManagerException {
		return request(Method.PUT, url, timeout);
	}

	public String requestDelete(int timeout, UrlBuilder url) throws JsonManagerException {
		return request(Method.DELETE, url, timeout);
	}

	/**
	 * Every failure surfaces as JsonManagerException: a timeout maps to
	 * SpecialType.CONNECTION_TIMEOUT, other throwables are wrapped, and exceptions already of that
	 * type, including HTTP error statuses from handleResponse, pass through unchanged.
	 */
	private String request(Method method, UrlBuilder urlBuilder, int timeout) throws JsonManagerException {
		// Reset so that a failed call leaves an empty string rather than the previous body.
		lastResponse = "";
		HttpURLConnection urlConnection = null;
		try {

			urlConnection = getConnection(urlBuilder, method, timeout);
			setheaders(urlConnection);
			setCoockies(urlConnection);
			setSecurity(urlConnection);
			// Writing the body opens the connection through getOutputStream, so a timeout there
			// reaches the outer SocketTimeoutException handler rather than the connect block;
			// connect() on an already open connection is ignored.
			setBody(urlConnection);

			try {
				urlConnection.connect();
			} catch (Throwable t) {
				clear();
				Log.d(TAG, "urlConnection error: " + t);
				CmmsApi.incUrls();
				if (t instanceof SocketTimeoutException) throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
				throw new JsonManagerException("HTTP PUT Oops", t);
			}

			handleResponse(urlConnection);

		} catch (JsonManagerException e) {
			throw e;
		} catch (SocketTimeoutException e) {
			throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
		} catch (Throwable e) {
			throw new JsonManagerException("HTTP PUT Oops", e);
		} finally {
			// Runs on success and on failure, so a later request never reuses this call's headers,
			// body, file path or cookie labels.
			clear();
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return lastResponse;

	}

	private void clear() {
		this.body = null;
		this.filePath = null;
		this.headers.clear();
		this.coockieLables.clear();

	}
	
	private HttpURLConnection getConnection(UrlBuilder urlBuilder, Method method, int timeout) throws IOException {
		String urlStr = urlBuilder.make();
		Log.d(TAG, "url: " + urlStr);
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
		urlConnection.setRequestMethod(method.toString());
		// The same timeout, in milliseconds, bounds both connecting and each read.
		urlConnection.setConnectTimeout(timeout);
		urlConnection.setReadTimeout(timeout);
		return urlConnection;
	}

	private void setSecurity(HttpURLConnection urlConnection) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
			UnrecoverableKeyException, KeyManagementException {
		// Basic auth is added only when both username and password are set; user u, domain d and
		// password p encode "u@d:p", or "u:p" when the domain is null or empty.
		if (username != null && password != null) {
			String tmpDomain = getDomain();
			String basicStr;
			if (tmpDomain == null || tmpDomain.equals("")) basicStr = username + ":" + password;
			else basicStr = username + "@" + tmpDomain + ":" + password;
			String authorization = "Basic " + Base64Utility.encode(basicStr);
			urlConnection.setRequestProperty("Authorization", authorization);
		}

		// After trustAllKeys(), HTTPS connections get the default socket factory and the default
		// hostname verifier set explicitly.
		if (trustAllKeys && urlConnection instanceof HttpsURLConnection) {
			((HttpsURLConnection) urlConnection).setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
			((HttpsURLConnection) urlConnection).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		}

	}

	private void setheaders(HttpURLConnection urlConnection) {
		for (Map.Entry<String, String> header : headers.entrySet()) {
			urlConnection.setRequestProperty(header.getKey(), header.getValue());
		}
		// These are set after the custom headers, so a custom Content-Type, Accept or charset
		// header is replaced by these values.
		urlConnection.setRequestProperty("Content-Type", "application/json");
		urlConnection.setRequestProperty("Accept", "application/json");
		urlConnection.setRequestProperty("charset", "utf-8");
		if (userAgent != null) urlConnection.setRequestProperty("User-Agent", userAgent);
	}

	private void setBody(HttpURLConnection urlConnection) throws IOException {
		if (body != null) {
			// The length is the UTF-8 byte count, not the character count: a body of "é" gives 2.
			urlConnection.setRequestProperty("Content-length", String.valueOf(body.getBytes("UTF-8").length));
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			OutputStream os = urlConnection.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
		}
	}

	/**
	 * Replaces lastCookie with a fresh store on every successful response, so the store is empty
	 * when no label matches; only the first cookie parsed from each header value is kept.
	 */
	private void handleCoockies(HttpURLConnection urlConnection) {
		lastCookie = new CookieManager();
		Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
		for (String coockieTitle : coockieLables) {
			List<String> cookiesHeader = headerFields.get(coockieTitle);
			if (cookiesHeader != null) {
				for (String cookie : cookiesHeader) {
					lastCookie.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
				}

			}
		}
	}

	private void setCoockies(HttpURLConnection urlConnection) {
		if (currentCookie != null) {
			// The cookies are joined with ';' using each HttpCookie's string form, and
			// currentCookie is then dropped so it is sent only once.
			if (currentCookie.getCookieStore().getCookies().size() > 0) {
				urlConnection.setRequestProperty("Cookie", TextUtils.join(";", currentCookie.getCookieStore().getCookies()));
			}
			currentCookie = null;
		}
	}

	private void handleResponse(HttpURLConnection urlConnection) throws IOException, JsonManagerException, JSONException {

		responseCode = urlConnection.getResponseCode();
		Log.d(TAG, "responseCode: " + responseCode);
		String responseMessage = urlConnection.getResponseMessage();
		Log.d(TAG, "responseMessage: " + responseMessage);

		InputStream responseStream;
		try {
			// HttpURLConnection throws from getInputStream for error statuses, so the error stream
			// is read instead; the IOException is rethrown only when there is no error stream and
			// the status is below 400.
			responseStream = urlConnection.getInputStream();
		} catch (IOException e) {
			responseStream = urlConnection.getErrorStream();
			if (responseStream == null && responseCode < 400) throw e;
		}
		lastResponse = responseStream != null ? readStream(responseStream) : "";
		if (responseCode >= 400) {
			printLongMsg("response: " + lastResponse);
			// The error carries the parsed body only when it starts with '{'; such a body that
			// fails to parse makes getLastJsonObject throw its own JsonManagerException instead.
			throw new JsonManagerException(responseCode, getLastJsonObject(), urlConnection.getResponseMessage());
		} else {
			handleCoockies(urlConnection);

			Log.d(TAG, "filePath: " + filePath);
			// With a file path set, the body is also written to that file; lastResponse still
			// holds it.
			if (filePath != null) {
				stringToFile(lastResponse);
			} else {
				printLongMsg("response: " + lastResponse);
			}

			// Replacing the values of existing keys does not change the map's structure, so
			// updating during iteration is allowed; a header absent from the response becomes
			// null.
			for (Map.Entry<String, String> responseHeader : responseHeaders.entrySet()) {
				String headerTAG = responseHeader.getKey();
				responseHeaders.put(headerTAG, urlConnection.getHeaderField(headerTAG));
			}
		}
	}

	public void setResponseHeaderTAG(String responseHeader) {
		// Registers a header to capture, holding an empty string until a response arrives;
		// addResponseHeader does the same with null.
		responseHeaders.put(responseHeader, "");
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
		JSONObject resObj = null;
		// Returns null for an empty body or one not starting with '{', and throws only when such a
		// body fails to parse.
		if (lastResponse != null && lastResponse.startsWith("{")) {
			try {
				resObj = new JSONObject(lastResponse);
			} catch (JSONException e) {
				throw new JsonManagerException("HTTP PUT Oops", e);
			}
		}
		return resObj;
	}

	public JSONArray getLastJsonArray() {
		JSONArray resObj = null;
		if (lastResponse != null) {
			try {
				// Parse failures are swallowed and yield null.
				if (lastResponse.startsWith("[")) resObj = new JSONArray(lastResponse);
			} catch (JSONException e) {
			}
		}
		return resObj;
	}

	public UrlBuilder getUrl() {
		return url.newUrl();
	}
	public UrlBuilder getBaseUrl() {
		return url.newBaseUrl();
	}
	public UrlBuilder getExtendedUrl() {
		// Builds from newUrl and also adds the user name and device id.
		return url.newUrl().addUserName().addDeviceId();
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void addHeader(String header, String value) {
		headers.put(header, value);
	}

	public void addResponseHeader(String responseHeader) {
		responseHeaders.put(responseHeader, null);
	}

	public String getResponseHeaderValue(String responseHeader) {
		return responseHeaders.get(responseHeader);
	}

	public void clearResponseHeaders() {
		responseHeaders.clear();
	}

	public void addValidationCookie() {
		addCookieLable(VALIDATION_REQUEST_COOKIE_NAME);
	}

	public void addCookieLable(String coockieLable) {
		coockieLables.add(coockieLable);
	}

	public void setCradentials(String username, String password) {
		this.username = username;
		this.password = password;
		// The user name is also passed to the URL builder's setUserName.
		url.setUserName(username);
	}

	public void setBody(Jsonable body) {
		try {
			// If serialization throws, the previously staged body is left unchanged.
			setBody(body.toJsonString());
		} catch (JSONException e) {

		}
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;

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

	public void printLongMsg(String msg) {
		// Splits the message into 4000-character chunks recursively: a 9000-character message is
		// logged as 4000, 4000 and 1000.
		if (msg.length() > 4000) {
			com.ixlator.android.cmmsclient.util.Log.d(TAG, "" + msg.substring(0, 4000));
			printLongMsg(msg.substring(4000));
		} else {
			com.ixlator.android.cmmsclient.util.Log.d(TAG, "" + msg);
		}
	}

	public String getDomain() {
		return url.getDomain();
	}

	/**
	 * Line terminators are dropped while joining, so "a\nb" comes back as "ab"; the reader uses
	 * the platform default charset, and an IOException becomes an IllegalStateException, which
	 * request wraps in JsonManagerException.
	 */
	private String readStream(InputStream in) {
		BufferedReader reader = null;
		StringBuffer response = new StringBuffer();
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			String line = "";
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
		} catch (IOException e) {
			throw new IllegalStateException("readStream failed", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return response.toString();
	}

	private void saveInputStream(final InputStream inputStream) {
		Log.d(TAG, "saveInputStream");
		int len = 0;
		try {
			File f = new File(filePath);
			if (!f.exists()) {
				f.mkdirs();
				f.delete();
			}
			OutputStream out = new FileOutputStream(new File(filePath));
			byte buf[] = new byte[1024];
			while ((len = inputStream.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			inputStream.close();
			out.flush();
			out.close();
			Log.d(TAG, "file saved successfully");
		} catch (IOException e) {
			Log.e(TAG, "saveInputStream ERROR", e);
		}
	}

	private void stringToFile(String str) {
		BufferedWriter writer = null;
		try {
			// FileWriter replaces any existing file content; a write failure is logged and
			// rethrown as IllegalStateException, which request turns into a JsonManagerException.
			writer = new BufferedWriter(new FileWriter(filePath));
			writer.write(str);
			writer.flush();
			Log.d(TAG, "file saved successfully");
		} catch (IOException e) {
			Log.e(TAG, "stringToFile ERROR", e);
			throw new IllegalStateException("stringToFile failed", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void trustAllKeys() {
		// The flag persists for every later request made by this instance.
		this.trustAllKeys = true;
	}
}
