/*
 * Connects or disconnects the user's Facebook account with the app's social service. The Facebook
 * LoginButton reports a new token through the CallbackManager, which only works because
 * onActivityResult forwards results to it. The token goes to SocialManager, which answers through
 * the SocialGuiListener methods onConnectToSocial and onDisconnectToSocial. An AccessTokenTracker
 * watches for a Facebook logout and asks SocialManager to disconnect, except when the logout was
 * started here after a failed connect, as marked by logoutFlag. The START_APP extra decides
 * whether leaving the screen also opens the main tabs.
 */
package com.oblezo.android.pico;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.social.SocialGuiListener;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FacebookActivity extends BaseToolbarActivity implements SocialGuiListener
{
	private static final String TAG = "FacebookActivity";
	private LoginButton loginButton;
	/**
	 * Intent extra key; when true, the skip button may show and startMainClass opens the main tab
	 * screen before finishing.
	 */
	public static final String START_APP = "START_APP";

	private boolean startApp;
	public interface MVFacebookCallback
	{
		public void onChange(boolean succeeded);
	}

	/**
	 * Static listener that is told true after a successful connect and false after a successful
	 * disconnect; it is skipped while null.
	 */
	public static MVFacebookCallback callback;
	private CallbackManager callbackManager;
	Button facebookRefreshButton;
	AccessTokenTracker accessTokenTracker;

	/**
	 * Set just before this screen's own logOut after a failed connect, so the token tracker skips
	 * the server disconnect for that one logout and then resets it.
	 */
	private boolean logoutFlag;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		accessTokenTracker.stopTracking();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The SDK is initialized before the CallbackManager is created and before the layout
		// holding the LoginButton is inflated, since both need an initialized SDK.
		FacebookSdk.sdkInitialize(AndroidAdapter.getContext());
		callbackManager = CallbackManager.Factory.create();
		
     
		setContentView(R.layout.facebook_layout);
		
		printFacebookKeyHash();

		SocialManager.getInstance().setLoginGuiListener(this);
		startApp = getIntent().getBooleanExtra(START_APP, false);
		
		 String token = Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN);
		facebookRefreshButton = (Button) findViewById(R.id.facebook_refresh_btn);
		loginButton = (LoginButton) findViewById(R.id.login_button);
		// All permissions are passed in one call, since each call replaces the previous list.
		loginButton.setReadPermissions("user_friends", "public_profile", "email");
    	loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
    		@Override
            public void onSuccess(LoginResult loginResult) 
    		{
            	AccessToken.getCurrentAccessToken();
            	Log.d(TAG, "facebook login sucess");
            	
            	String token = loginResult.getAccessToken().getToken();
            	// The progress dialog stays up until SocialManager calls onConnectToSocial, which
            	// hides it.
            	showProgressDialog();
            	SocialManager.getInstance().runConnectSocialNetwork(token);
            }

            @Override
            public void onCancel() 
            {
            	Log.e(TAG, "facebook login canceled");
            }

            @Override
            public void onError(FacebookException exception) 
            {
                Log.e(TAG, "facebook login failed error: " + exception);
            }
        });
        
    	
    	// The AccessTokenTracker starts tracking as soon as it is constructed, and onDestroy stops
    	// it.
    	accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken,			AccessToken currentAccessToken) 
			{
				Log.d(TAG, "onCurrentAccessTokenChanged()");
				// Only a change from a token to no token counts as a logout; a first login or a
				// token refresh is ignored.
				if (oldAccessToken != null && currentAccessToken == null)
				{
					Log.d(TAG, "fcabook logged out");
					if (!logoutFlag)
					{
						showProgressDialog();
						SocialManager.getInstance().runDisconnectSocialNetwork();
					}
					logoutFlag = false;
				}
			}
		};

    	facebookRefreshButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				GUIUtils.createToast(FacebookActivity.this, getString(R.string.refreshing_contacts));
				SocialManager.getInstance().runGetSocialContactsTask();
			}
		});
		
		Button skipBtn = (Button)findViewById(R.id.skip_btn);
		skipBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startMainClass();
			}
		});
        
        // A stored token means the account is already connected, so refresh is offered instead of
        // skip; without START_APP, skip is hidden either way.
        if (token != null) // If we already connected to facebook
        {
            facebookRefreshButton.setVisibility(View.VISIBLE);
	        skipBtn.setVisibility(View.GONE);
        }
        else
        {
        	facebookRefreshButton.setVisibility(View.GONE);
	        skipBtn.setVisibility(View.VISIBLE);
        }
        if (!startApp)
        	skipBtn.setVisibility(View.GONE);
	}

	/**
	 * For each signing certificate, logs the Base64 SHA-1 digest that Facebook uses as the app's
	 * key hash; lookup and digest failures are ignored.
	 */
	public void printFacebookKeyHash() {
	    try {
	        PackageInfo info = getPackageManager().getPackageInfo(
	                getPackageName(), PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) 
	        {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            Log.d(TAG,  Base64.encodeToString(md.digest(), Base64.DEFAULT));
	        }
	    } 
	    catch (PackageManager.NameNotFoundException e) {
	
	    } 
	    catch (NoSuchAlgorithmException e) {
	
	    }
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result is what lets the LoginButton's FacebookCallback fire; without it
        // onSuccess would never be called.
        callbackManager.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onConnectToSocial(boolean res, int errorCode)
	{
		Log.d(TAG, "onConnectToSocial");
		hideProgressDialog();
		if (res)
		{
        	if (callback != null)
        	{
        		callback.onChange(true);
        	}	
        	startMainClass();
		}
		else
		{
			// The flag is set first so that the tracker treats this logOut as local and starts no
			// server disconnect.
			logoutFlag = true;
			LoginManager.getInstance().logOut(); // logout on error 
			PaltelErrorAndMessageHandler.handleConnectionError(this, new PaltelErrorAndMessageHandler.ErrorButtonCallBack()
			{
				public void onRetryClick()
				{	
				}
				public void onOkClick()
				{
					// After a failed connect the user leaves the screen once the error is
					// acknowledged.
					startMainClass();
				}
			}, getErrorMessage(errorCode), getString(R.string.facebook_title), true);
		}
	}
	
	@Override
	public void onDisconnectToSocial(boolean res, int errorCode)
	{
		Log.d(TAG, "onDisconnectToSocial");
		hideProgressDialog();
		if (res)
		{
        	if (callback != null)
        	{
        		callback.onChange(false);
        	}	
        	startMainClass();
		}
		else
		{
			// After a failed disconnect the OK handler does nothing, so the user stays on this
			// screen.
			PaltelErrorAndMessageHandler.handleConnectionError(this, new PaltelErrorAndMessageHandler.ErrorButtonCallBack()
			{
				public void onRetryClick()
				{	
				}
				public void onOkClick()
				{
				}
			}, getErrorMessage(errorCode), getString(R.string.facebook_title), true);
		}
	}
	
	/**
	 * Codes 41 and 42 select the two account-conflict messages; any other code, such as 0, gets
	 * the generic connection error.
	 */
	private String getErrorMessage(int errorCode)
	{
		String message;
		switch (errorCode)
		{
		case 41:
			message = getString(R.string.facebook_error_another_social_account_connected);
			break;
		case 42:
			message = getString(R.string.facebook_error_social_account_already_connected);
			break;	
		default:
			message = getString(R.string.connection_error_message);
			break;
		}
		return message;
	}
	
	/**
	 * finish always runs; the main tabs open first only when START_APP was true.
	 */
	private void startMainClass()
	{
		if (startApp)
		{
			PicoStartTab.startTabWithBundle(null, null);
		}
		finish();
	}
}
