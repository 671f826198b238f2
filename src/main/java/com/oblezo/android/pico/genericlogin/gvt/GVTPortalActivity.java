/*
 * Runs an OAuth authorization-code login inside a WebView. It first loads an authorize request
 * built from static parameters, then watches every navigation in shouldOverrideUrlLoading. When
 * the authorize callback arrives, it copies its code into the static access parameters and loads
 * the access request. When the access callback arrives, it stores the access_token in Prefs,
 * reports SUCCESS to GVTLoginHandler's phone listener and finishes. A progress dialog is shown
 * before the first load and dismissed on errors or when the access page finishes, through a
 * Handler and a shared lock.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;

import java.util.HashMap;
import java.util.Map;

public class GVTPortalActivity extends BaseToolbarActivity {

	/******** statics **********/
	private static final String TAG = "GVTPortalActivity";

	/**
	 * Base for both requests: buildUrl appends "/" plus GVT_PORTAL_AUTHORIZE or GVT_PORTAL_ACCESS
	 * to it.
	 */
	public static final String GVT_PORTAL_URL = "https://tv-oauth.example/OauthProvider";
	// request types
	public static final String GVT_PORTAL_AUTHORIZE = "authorize";
	public static final String GVT_PORTAL_ACCESS = "access";
	// keys and values
	public static final String RESPONSE_TYPE_KEY = "response_type";
	public static final String RESPONSE_TYPE_VALUE = "code";
	public static final String CLIENT_ID_KEY = "client_id";
	public static final String CLIENT_ID_VALUE = "YOUR_CLIENT_ID";
	public static final String REDIRECT_URL_KEY = "redirect_uri";
	public static final String REDIRECT_URL_AUTHORIZE_VALUE = "http://redirect-host.example/OauthClient/authorize";	
	public static final String REDIRECT_URL_ACCESS_VALUE = "http://redirect-host.example/OauthClient/access";	
	public static final String CODE_VALUE  = "code";
	/**
	 * The key is read from the authorize callback's parameters and then written, under the same
	 * key, into GVT_PORTAL_ACCESS_PARAMETERS.
	 */
	public static final String ACCESS_CODE_KEY = "code";
	public static final String GRANT_TYPE_KEY = "grant_type";
	public static final String GRANT_TYPE_VALUE = "code";
	public static final String ACCESS_TOKEN = "access_token";

	/**
	 * Set to true when the authorize callback delivers a code; being static, it lasts beyond this
	 * activity instance.
	 */
	private static boolean finishedLogin = false;
	
	/********* classes **********/

	public class OAuthUrl{
		public String url;
		public String request;
		public HashMap<String, String> parameters;

		/**
		 * Iterates parameters, so it needs a non-null map.
		 */
		public String toString(){
			String tmp = "OAuthUrl:url="+url+";";
			tmp += "request="+request+";";
			for(Map.Entry<String, String> entry : parameters.entrySet()){
				tmp += entry.getKey()+"="+entry.getValue()+";";
			}
			return tmp;
		}
	}

	/********* members **********/

	private ProgressDialog progressDialog;
	/**
	 * Created in initPortal before showDialog is first called; until then showDialog and
	 * stopDialog do nothing.
	 */
	private Handler handler;
	private WebView portalWebView;
	/**
	 * Holds the access request URL once it is built; onPageFinished compares against it, so while
	 * it is null the authorize pages never dismiss the dialog.
	 */
	private String gvtPortalUrl = null;
	/**
	 * Makes dismissing and re-showing the dialog run as one step against stopDialog.
	 */
	private volatile Object lock = new Object();
	/**
	 * These maps are static and shared by all instances, and the access map later gains the code.
	 * The order of query parameters follows HashMap iteration and is not fixed.
	 */
	public static HashMap<String, String> GVT_PORTAL_AUTHORIZE_PARAMETERS = new HashMap<String, String>();
	public static HashMap<String, String> GVT_PORTAL_ACCESS_PARAMETERS = new HashMap<String, String>();
	static {

		GVT_PORTAL_AUTHORIZE_PARAMETERS.put(RESPONSE_TYPE_KEY, RESPONSE_TYPE_VALUE);
		GVT_PORTAL_AUTHORIZE_PARAMETERS.put(CLIENT_ID_KEY, CLIENT_ID_VALUE);
		GVT_PORTAL_AUTHORIZE_PARAMETERS.put(REDIRECT_URL_KEY, REDIRECT_URL_AUTHORIZE_VALUE);
		
		GVT_PORTAL_ACCESS_PARAMETERS.put(GRANT_TYPE_KEY, GRANT_TYPE_VALUE);
		GVT_PORTAL_ACCESS_PARAMETERS.put(REDIRECT_URL_KEY, REDIRECT_URL_ACCESS_VALUE);

	}

	/******** overrides **********/

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.gvt_portal);

		initPortal();
	}

	/********* methods **********/

	protected void showDialog() {

		// Posting runs the block on the handler's thread, the one that ran onCreate. Any earlier
		// dialog is dismissed first, so the field only ever points at one shown dialog.
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {

					synchronized(lock){

						if (progressDialog != null) {
							Log.d(TAG, "progressDialog dismissing dialog before show");
							progressDialog.dismiss();
						}

						Log.d(TAG, "showing dialog");
						try{
							// If show throws, the exception is printed and progressDialog keeps
							// its previous, already dismissed value.
							progressDialog = ProgressDialog.show(GVTPortalActivity.this, "", "Loading...");
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	protected void stopDialog() {

		if (handler != null) {
			// progressDialog is not cleared after dismissing, so a later call dismisses the same
			// dialog again; any exception from that is ignored.
			handler.post(new Runnable() {
				public void run() {

					synchronized(lock){
						if (progressDialog != null) {
							Log.d(TAG, "dismissing dialog");
							try {
								progressDialog.dismiss();
							} catch (Exception e) {
								// do nothing
							}
						}
					}
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean rc = true;

		switch (keyCode) {
			// Back tells the listener the activity closed and then closes the application; rc
			// stays true, so the default back handling does not run.
			case KeyEvent.KEYCODE_BACK: {
				GVTLoginHandler.getInstance().getPhoneListener().onCloseActivity();
				LogoutManager.closeApplication(true);
				break;
			}

			default: {
				rc = super.onKeyDown(keyCode, event);
				break;
			}
		}

		return rc;
	}

	/** result will contain all the OAuthUrl information if the url is the access redirect */
	protected OAuthUrl containsAccessToken(String url) throws UrlParseException{

		OAuthUrl result = null;
		
		if(url.regionMatches(true, 0, REDIRECT_URL_ACCESS_VALUE, 0, REDIRECT_URL_ACCESS_VALUE.length()))
		{
			// The redirect prefix acts as the separator, so part 1 is everything after it; for
			// example "<access redirect>?access_token=abc" splits into "" and "?access_token=abc".
			// It throws if nothing follows the prefix.
			String[] tmpUrl = url.split(REDIRECT_URL_ACCESS_VALUE);
			if(tmpUrl.length < 2)
			{
				throw new UrlParseException();
			}
			String redirectUrl = REDIRECT_URL_ACCESS_VALUE + tmpUrl[1];
			result = parseUrl(redirectUrl);
		}
		
		return result;
	}
	
	/** result will contain all the OAuthUrl information if code exist */
	protected OAuthUrl containsCode(String url) throws UrlParseException{

		OAuthUrl result = null;
		
		// Only the prefix is checked, so a matching URL without a code parameter still gives a
		// result whose code lookup is null.
		if(url.regionMatches(true, 0, REDIRECT_URL_AUTHORIZE_VALUE, 0, REDIRECT_URL_AUTHORIZE_VALUE.length()))
		{
			result = parseUrl(url);
		}
		
		return result;
	}

	private void initPortal(){

		handler = new Handler();

		portalWebView = (WebView) findViewById(R.id.gvt_portal_webview);
		// The client is installed before the first load, so the authorize redirect is already
		// intercepted when it happens.
		portalWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onLoadResource(WebView view, String url) {
				Log.d(TAG, "onLoadResource: "+url);
				super.onLoadResource(view, url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(TAG, "onPageStarted: "+url);
				super.onPageStarted(view, url, favicon);
			}
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d(TAG, "onReceivedError: "+errorCode+ " description: "+description + " failingUrl: "+failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Dismisses the dialog so a failed load does not leave it up.
				stopDialog();
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);

				if(url.equals(gvtPortalUrl))
				{
					stopDialog();
					portalWebView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				Log.d(TAG,"onReceivedHttpAuthRequest: "+ host);
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {

				Log.d(TAG,"onReceivedSslError: "+ error);

				// The default WebViewClient handling cancels the load, and the dialog is dismissed
				// afterwards.
				super.onReceivedSslError(view, handler, error);
				stopDialog();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Log.d(TAG,"shouldOverrideUrlLoading: "+ url);

				// Always returns true, so the WebView never follows a link itself; every URL that
				// is not a callback is loaded again explicitly with loadUrl. A parse failure is
				// only logged and treated as "not this callback".
				OAuthUrl result = null;
				
				try {
					result = containsCode(url);
				} catch (UrlParseException e) {
					Log.d(TAG, "url parse exception");
				}
				
				if(result != null)
				{
					finishedLogin = true;
					// For example, a callback ending in "?code=XYZ" produces an access request
					// with grant_type, redirect_uri and code=XYZ, in map order.
					GVT_PORTAL_ACCESS_PARAMETERS.put(ACCESS_CODE_KEY, result.parameters.get(ACCESS_CODE_KEY));
					OAuthUrl oAuthUrl = new OAuthUrl();
					oAuthUrl.url = GVT_PORTAL_URL;
					oAuthUrl.request = GVT_PORTAL_ACCESS;
					oAuthUrl.parameters = GVT_PORTAL_ACCESS_PARAMETERS;
					// Stored so that onPageFinished recognises this page and reveals the WebView.
					gvtPortalUrl = buildUrl(oAuthUrl);
					view.loadUrl(gvtPortalUrl);
					Log.d(TAG, "new url = "+gvtPortalUrl);
				}
				else
				{
					try {
						result = containsAccessToken(url);
					} catch (UrlParseException e) {
						Log.d(TAG, "url parse exception");
					}
					
					if(result != null)
					{
						String accessToken = result.parameters.get(ACCESS_TOKEN);
						Log.d(TAG, "access token received");
						// If the token is missing or empty, nothing happens; the activity stays on
						// the current page because navigation was already consumed.
						if(accessToken != null && !accessToken.equals(""))
						{
							Prefs.setAccessToken(accessToken);
							GVTLoginHandler.getInstance().getPhoneListener().onGetPortalWebpageResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
							finish();
						}
					}
					else
					{
						view.loadUrl(url);
					}
				}
				
				return true;
			}
		});

		// Shown before loading, since the handler now exists.
		showDialog();

		OAuthUrl oAuthUrl = new OAuthUrl();
		oAuthUrl.url = GVT_PORTAL_URL;
		oAuthUrl.request = GVT_PORTAL_AUTHORIZE;
		oAuthUrl.parameters = GVT_PORTAL_AUTHORIZE_PARAMETERS;

		String urlRequest = buildUrl(oAuthUrl);

		portalWebView.getSettings().setJavaScriptEnabled(true);
		portalWebView.loadUrl(urlRequest.toString());
	}

	protected OAuthUrl parseUrl(String url) throws UrlParseException {

		OAuthUrl oAuthUrl = new OAuthUrl();

		int tmpIndex = 0;

		String httpHeader = "http://";
		String httpsHeader = "https://";
		String tmp = "";

		if(url.startsWith(httpHeader))
		{
			tmp = url.replace(httpHeader, "");
			tmpIndex+=httpHeader.length();
		}
		else if(url.startsWith(httpsHeader))
		{
			tmp = url.replace(httpsHeader, "");
			tmpIndex+=httpsHeader.length();
		}

		int index = tmp.indexOf("/");
		String newUrl = url.substring(0, tmpIndex+index);
		//set the url in the OAuthUrl object
		oAuthUrl.url = newUrl;
		//find the request
		int questionIndex = url.indexOf("?");
		String request = url.substring(tmpIndex+index+1, questionIndex);
		oAuthUrl.request = request;
		//find all parameters
		String paramString = url.substring(questionIndex+1, url.length());
		String[] keyValues = paramString.split("&");
		if(keyValues == null)
		{
			throw new UrlParseException();
		}

		HashMap<String, String> paramMap = new HashMap<String, String>();
		for(int i=0;i<keyValues.length;i++)
		{
			// A pair with no "=" or an empty value throws. For "a=b=c" only "b" is kept, values
			// are not decoded, and a repeated key keeps its last value.
			String[] keyValue = keyValues[i].split("=");
			if(keyValue == null || keyValue.length < 2)
			{
				throw new UrlParseException();
			}

			String key = keyValue[0];
			String value = keyValue[1];
			paramMap.put(key, value);
		}

		oAuthUrl.parameters = paramMap;
		Log.d(TAG, oAuthUrl.toString());
		return oAuthUrl;
	}

	public String retrieveCodeFromUrl(String url){

		return null;
	}

	/**
	 * Produces url + "/" + request + "?" followed by key=value pairs joined with "&", in HashMap
	 * order and without encoding. It returns null when there are no parameters.
	 */
	public String buildUrl(OAuthUrl oAuthUrl){

		String url = oAuthUrl.url;
		String request = oAuthUrl.request;
		HashMap<String, String> parameters = oAuthUrl.parameters;
		String urlRequest = null;

		StringBuilder sb = new StringBuilder(url);
		sb.append("/");
		sb.append(request);
		sb.append("?");

		if(parameters != null && !parameters.isEmpty()){

			for (Map.Entry<String, String> entry : parameters.entrySet()) {

				String key = entry.getKey();
				String value = entry.getValue();

				sb.append(key);
				sb.append("=");
				sb.append(value);
				sb.append("&");
			}
			// Removes the "&" left after the last pair.
			sb.deleteCharAt(sb.length()-1);

			urlRequest = sb.toString();
			Log.d(TAG, "url request = "+ urlRequest);
		}

		return urlRequest;
	}
}
