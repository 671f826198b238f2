/*
 * Talks to a content-sharing HTTP service: it uploads files as multipart requests, and runs
 * status, delete, metadata, thumbnail and download requests that carry the access token and
 * content id as headers. Each call returns the HTTP status, or 0 when no usable response came
 * back. One shared instance holds the endpoint, credentials and server address list given to init,
 * and init must run before any request because getUrl indexes that list. Every request is built by
 * getConnection. After each response, setNewIp moves addressIndex to the next server on a 5xx or
 * zero status, so the following call goes to another address.
 */
package com.oblezo.android.pico.contentsharing;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixlator.android.cmmsclient.http.AcceptAllTrustManager;
import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.IPHolder;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSManager {

	private String endPoint;
	private String userName;
	private String password;
	/**
	 * Created lazily by getInstanec; every caller shares its configuration and addressIndex.
	 */
	private static CSManager instance;
	public static final String TAG = "CSManager";
	private List<IPHolder> adresses;
	/**
	 * Position in adresses used by getUrl. It starts at 0 and is only moved by setNewIp, which
	 * wraps it modulo the list size.
	 */
	private int addressIndex;
	
	/**
	 * Returns the single shared instance, creating it on the first call; init still has to be
	 * called on it before any request.
	 */
	public static CSManager getInstanec() {
		if(instance == null){
			instance = new CSManager();
		}
		return instance;
	}

	private CSManager() {}
	
	/**
	 * Replaces the configuration used by all later requests; addressIndex keeps its current value.
	 */
	public void init(String endPoint,List<IPHolder> adresses,String userName,String password) {
		this.endPoint = endPoint;
		this.userName = userName;
		this.password = password;
		this.adresses = adresses;
	}

	/**
	 * Returns the final status only when the server sent an accessToken and no server switch
	 * happened; every other path returns 0. On success, details receives the file name as content
	 * id together with the token.
	 */
	public int uploadContent(String path, String description, String type, String format,final ContentSharingMessage.ContentSharingMessageDetails details,
			MultipartUtility.ProgressListener progressListener) {
		Log.d(TAG, "uploadContent: " + path);
		final File file = new File(path);
		Log.d(TAG, "file.length() " + file.length());

		String accessToken = null;
		int status = 0;
		try {
			MultipartUtility multipart = new MultipartUtility(getConnection("uploadContent"), "UTF-8");
			multipart.addHeaderField("userName", userName);
			multipart.addHeaderField("password", password);
			if (description != null) {
				multipart.addHeaderField("description", description);
			}
			if (type != null) {
				multipart.addHeaderField("type", type);
			}
			if (format != null) {
				multipart.addHeaderField("format", format);
			}
			// The header fields are added before connect and the file part after it, and finish is
			// called last to read the status.
			multipart.connect();
			multipart.addFilePart("fileUpload", file, progressListener);
			status = multipart.finish();
			accessToken = multipart.getHeaderResponse("accessToken");
			if (accessToken != null) {
				Log.d(TAG, "receieved status:" + status + " , accessToken received");

				// A 5xx or 0 upload status rotates the address and skips polling, so the method
				// returns 0 and the caller can retry against the next server.
				boolean isSwitchedServer = setNewIp(status);
				if (!isSwitchedServer) {
					String fileName = file.getName();
					if (accessToken != null) {
						status = getStatus(accessToken, fileName);
						Log.d(TAG, "getStatus status  " + status);
						// poll while the server still reports 202 (processing)
						int i = 0;
						// Polls at most two more times, one second apart, while the server answers
						// 202. For example, 202, 202, 200 returns 200, and 202 three times returns
						// 202 after about two seconds.
						while (i < 2 && status == HttpURLConnection.HTTP_ACCEPTED) {
							Thread.sleep(1000);
							status = getStatus(accessToken, fileName);
							Log.d(TAG, i + ": getStatus status  =" + status);
							i++;
						}
					}
					
					details.setContentId(fileName);
					details.setAccessToken(accessToken);
					details.setDescription(type);
					return status;
				}
			}
		} catch (IOException ioe) {
			Log.e(TAG, "eERRRROR", ioe);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reached on an I/O error, on interruption, when no token came back, or after a server
		// switch.
		return 0;

	}

	/**
	 * Returns the response code of a GET to getStatus. In the catch, setNewIp gets whatever status
	 * was reached (0 if the connection failed first), so a failed connection also rotates the
	 * address while the network is up.
	 */
	public int getStatus(String accessToken, String contentId) {
		int status = 0;
		try {
			Log.d(TAG, "getStatus: " + contentId);
			HttpURLConnection urlConnection;
			urlConnection = getConnection("getStatus");
			makeConnection(urlConnection, "GET", accessToken, contentId);
			status = urlConnection.getResponseCode();
			Log.d(TAG, "status: " + status);
			boolean isSwitchedServer = setNewIp(status);
			if (!isSwitchedServer) {
				
			}
			urlConnection.disconnect();

		} catch (Exception e) {
			setNewIp(status);
			Log.e(TAG, "ERROR", e);
		}
		return status;

	}

	/**
	 * Same request pattern as getStatus, sent as DELETE to deleteContent; only the status is
	 * returned.
	 */
	public int deleteContent(String accessToken, String contentId) {
		int status = 0;
		try {
			Log.d(TAG, "deleteContent: " + contentId);
			HttpURLConnection urlConnection;
			urlConnection = getConnection("deleteContent");
			makeConnection(urlConnection, "DELETE", accessToken, contentId);
			status = urlConnection.getResponseCode();
			boolean isSwitchedServer = setNewIp(status);
			if (!isSwitchedServer) {
				//ALL GOOD...
			}
			Log.d(TAG, "status: " + status);
			urlConnection.disconnect();
		} catch (Exception e) {
			setNewIp(status);
			Log.e(TAG, "ERROR", e);
		}
		return status;

	}

	/**
	 * Reads and parses the response body when no switch happened, but only the status code is
	 * returned to the caller.
	 */
	public int getMetaData(String accessToken, String contentId) {
		int status = 0;
		try {
			Log.d(TAG, "getMetaData: " + contentId);
			HttpURLConnection urlConnection;
			urlConnection = getConnection("getMetaData");
			makeConnection(urlConnection, "GET", accessToken, contentId);
			status = urlConnection.getResponseCode();
			Log.d(TAG, "status: " + status);
			boolean isSwitchedServer = setNewIp(status);
			if (!isSwitchedServer) {
				String body = getBody(urlConnection);
				JSONObject json = bodyToJson(body);
				
			}
			urlConnection.disconnect();

		} catch (Exception e) {
			setNewIp(status);
			Log.e(TAG, "ERROR", e);
		}
		return status;

	}

	/**
	 * On 200, reads the whole body into memory and stores it in th.thumbnail, so th must be
	 * non-null when the server answers 200.
	 */
	public int getThumbnail(String accessToken, String contentId,CSThumbnailHolder th) {
		int status = 0;
		try {
			Log.d(TAG, "getThumbnail: " + contentId);
			HttpURLConnection urlConnection;
			urlConnection = getConnection("getThumbnail");
			makeConnection(urlConnection, "GET", accessToken, contentId);
			status = urlConnection.getResponseCode();
			Log.d(TAG, "status: " + status);
			boolean isSwitchedServer = setNewIp(status);
			if (!isSwitchedServer) {
				if(status == HttpURLConnection.HTTP_OK){
					InputStream is;
					is = urlConnection.getInputStream();
					byte[] thnumb = toByteArray(is);
					th.thumbnail = thnumb;
				}
			}
			urlConnection.disconnect();

		} catch (Exception e) {
			setNewIp(status);
			Log.e(TAG, "ERROR", e);
		}
		return status;

	}

	/**
	 * On 200 the body goes into th.thumbnail when th is given; otherwise it is streamed to the
	 * file path des, with progress reports.
	 */
	public int getContent(String accessToken, String contentId,String des,MultipartUtility.ProgressListener progressListener,CSThumbnailHolder th) {
		int status = 0;
		try {
			Log.d(TAG, "getContent: " + contentId);
			HttpURLConnection urlConnection;
			urlConnection = getConnection("getContent");
			makeConnection(urlConnection, "GET", accessToken, contentId);
			status = urlConnection.getResponseCode();
			Log.d(TAG, "status: " + status);
			boolean isSwitchedServer = setNewIp(status);
			if (!isSwitchedServer) {
				if(status == HttpURLConnection.HTTP_OK){
					InputStream is;
					is = urlConnection.getInputStream();
					if(th !=null){
						byte[] thnumb = toByteArray(is);
						th.thumbnail = thnumb;
					}else{
						saveInputStreamToFile(is, des, progressListener,urlConnection.getContentLength());
					}
					
				}
			}
			urlConnection.disconnect();

		} catch (Exception e) {
			setNewIp(status);
			Log.e(TAG, "ERROR", e);
			// Unlike the other requests, any exception here, including a failed file write after a
			// 200, makes the caller see 0.
			status = 0;
		}
		return status;

	}

	/**
	 * Deletes any existing file at the path, then copies the stream in 1 KB chunks. leanth comes
	 * from getContentLength and is -1 when the length is unknown. A read or write error deletes
	 * the partial file and is rethrown as RuntimeException, which getContent catches.
	 * FileNotFoundException is only logged. The input stream is closed on every path.
	 */
	private void saveInputStreamToFile(InputStream is, String fileName,MultipartUtility.ProgressListener progressListener,long leanth) {
		OutputStream os = null;
		try {
			final File file = new File(fileName);
			if(file.exists()){
				file.delete();
			}
			
			os = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int shift = 0;
			int bytesRead;
			try {
				while ((bytesRead = is.read(buffer)) != -1) {
					os.write(buffer, 0, bytesRead);
					if(progressListener!=null){
						// Reports a running total, not per-chunk sizes. With full 1024-byte reads,
						// a 2500-byte body reports 1024, 2048, then 2500.
						shift+=bytesRead;
						progressListener.transferred(shift, leanth);
					}
				}
				os.flush();
			} catch (Exception e) {
				Log.e(TAG, "ERROR", e);
				file.delete();
				throw new RuntimeException(e);
			} finally {
				try {
					os.close();
				} catch (Exception e) {
					Log.e(TAG, "ERROR", e);
				}
				
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "ERROR", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e(TAG, "ERROR", e);
			}
		}
	}

	/**
	 * Reads until end of stream into memory, with no size limit; it closes only the in-memory
	 * buffer, not the input stream.
	 */
	private byte[] toByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		int read = 0;
		while (read != -1) {
			read = in.read(buffer);
			if (read != -1)
				out.write(buffer, 0, read);
		}
		out.close();
		Log.d(TAG, "out.size() " + out.size());
		return out.toByteArray();
	}

	/**
	 * Returns null on a parse error or when the body starts with neither bracket.
	 */
	private JSONObject bodyToJson(String body) {
		Log.d(TAG, "json body: " + body);
		Object jobj = null;
		try {
			if (body.startsWith("[")) {
				jobj = new JSONArray(body);
			} else if (body.startsWith("{")) {
				jobj = new JSONObject(body);
			}
		} catch (JSONException e1) {
			Log.e(TAG, "ERROR", e1);
			return null;
		}
		return (JSONObject) jobj;
	}

	/**
	 * Returns null when the input stream cannot be opened, which HttpURLConnection does by
	 * throwing for error statuses.
	 */
	private String getBody(HttpURLConnection con) {
		String body = null;
		try {
			InputStream in = con.getInputStream();
			body = readStream(in);
		} catch (IOException e) {
		}
		return body;
	}

	/**
	 * Joins the lines with their line breaks dropped. A read error ends the loop and returns the
	 * text gathered so far.
	 */
	private String readStream(InputStream is) {
		BufferedReader rd = null;
		StringBuffer response = new StringBuffer();
		try {
			rd = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = rd.readLine()) != null) {
				response.append(line);
			}
		} catch (IOException e) {
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
				}
			}
		}
		return response.toString();
	}

	/**
	 * fixDetails runs before the URL is built, so configuration can be loaded on demand the first
	 * time a request is made.
	 */
	private HttpURLConnection getConnection(String urlPraram) throws IOException {
		fixDetails();
		URL url = new URL(getUrl(urlPraram));
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		if (PicoUtils.getStringBoolean(R.string.cs_trust_all_certificates) && urlConnection instanceof HttpsURLConnection) {
			try {
				TrustManager[] tm = new TrustManager[1];
				tm[0] = new AcceptAllTrustManager();
				SSLContext context = SSLContext.getInstance("SSL");
				context.init(null, tm, null);
				((HttpsURLConnection) urlConnection).setSSLSocketFactory(context.getSocketFactory());
				((HttpsURLConnection) urlConnection).setHostnameVerifier(new HostnameVerifier() {

					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
				Log.d(TAG, "cs_trust_all_certificates");
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return urlConnection;
	}

	private String getUrl(String command) {
		// Produces "<address>/v1.0/<endPoint>/<command>" from the address's string form, so a
		// trailing slash in the address or endPoint would appear in the URL as is.
		String res = adresses.get(addressIndex)+"/v1.0/" + endPoint + "/" + command;
		Log.d(TAG, "adresses.get(addressIndex) " + res);
		return res;
	}

	/** Switches to the next server address on a 5xx or no-response status while the network is up. */
	private boolean setNewIp(int status) {
		// With three addresses and index 2, a 503 or a 0 wraps the index to 0, while 404 or 200
		// leave it alone. When the network is reported down, nothing rotates.
		boolean changed = false;
		ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (NetworkUtils.isNetworkConnected(cm)) {
			if ((status >= 500 && status < 600) || status == 0) {
				 addressIndex = (addressIndex + 1) % adresses.size();
				Log.d(TAG, "switch adress to: " + adresses.get(addressIndex).toString());
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * A null or empty user name triggers CSUtils.initCS with the application context before each
	 * request; no other field is checked.
	 */
	private void fixDetails() {
		if (userName == null || userName.equals("")) {
			CSUtils.initCS(AndroidAdapter.getContext());
		}
	}

	/**
	 * Request properties must be set before connect, because HttpURLConnection rejects them once
	 * connected; getResponseCode is called afterwards by each caller.
	 */
	private void makeConnection(HttpURLConnection urlConnection, String reqMethod, String accessToken, String contentId) throws IOException {
		urlConnection.setRequestMethod(reqMethod);
		urlConnection.setRequestProperty("accessToken", accessToken);
		urlConnection.setRequestProperty("fileName", contentId);
		urlConnection.setRequestProperty("userName", userName);
		urlConnection.setRequestProperty("password", password);
		urlConnection.connect();
	}
}
