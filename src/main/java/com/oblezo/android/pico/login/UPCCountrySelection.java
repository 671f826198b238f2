/*
 * Guides the user through three screens inside one activity, shown by switching three layouts on
 * and off. The Next button on stage 1 gets a token and the available domains in the background,
 * then builds the country list on stage 2. Tapping a row stores it and shows it on stage 3 for
 * confirmation. Confirming downloads that domain's language strings, parses them, saves the domain
 * and hands over to UPCLoginActivity. currentStage, kept by showStage, decides what the back key
 * does. The row chosen on stage 2 is read by the strings task.
 */
package com.oblezo.android.pico.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.CountrySelectionRow;
import com.oblezo.android.pico.listadapter.UPCCountrySelectionAdapter;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.IntegrationDomain;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.HashMap;
import java.util.List;

public class UPCCountrySelection extends BaseToolbarActivity {

	private static final String TAG = "UPCCountrySelection";
	
	public static final String COUNTRY_SELECTION = "country_selection";
	public static final String COUNTRY_SELECTION_LIST = "country_selection_list";
	public static final String COUNTRY_IMAGE_PREFIX = "country_selection_";
	CountrySelectionRow currentCountrySelectionRow;

	CountrySelectionStage currentStage = CountrySelectionStage.STAGE1;
	
	List<IntegrationDomain> countrySelectionList;
	
	View stage1;
	View stage2;
	View stage3;
	
	TextView countrySelectedName;
	ImageView countrySelectedPicture; 
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableTitleBarAction = false;
		this.setContentView(R.layout.upc_country_selection);
		initGUI(); 
		
		showStage(CountrySelectionStage.STAGE1);
    }
	
	private void initGUI() {		
		stage1 = findViewById(R.id.linearLayout_stage1);
		stage2 = findViewById(R.id.linearLayout_stage2);
		stage3 = findViewById(R.id.linearLayout_stage3);
		
		initStage1GUI();
		// Stage 3 views are looked up here, before any list row can be tapped, because the stage 2
		// click handler writes into them.
		initStage3GUI();
		
	}
	
	private void initStage1GUI() {
		Button countrySelectNext = (Button) findViewById(R.id.upc_country_select_next_button);
		countrySelectNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new GetDomainTask().execute();
			}
		});
	}

	/**
	 * Runs after each successful domain fetch and builds a fresh adapter from
	 * countrySelectionList.
	 */
	private void initStage2GUI() {
		ListView view = (ListView) findViewById(R.id.upc_select_your_country_lv);
		
		UPCCountrySelectionAdapter adapter = new UPCCountrySelectionAdapter(this, R.id.upc_select_your_country_lv, R.layout.upc_country_selection_row);
		
		String cc = null;
		String cn = null;
		String dn = null;
		// Entries are read either as IntegrationDomain objects or as HashMaps keyed by
		// countryCode, countryName and domainName.
		for (Object o : countrySelectionList) {
				if (o instanceof IntegrationDomain) {
					IntegrationDomain integrationDomain = (IntegrationDomain) o;
					cc = integrationDomain.getCountryCode(); 
					cn = integrationDomain.getCountryName(); 
					dn = integrationDomain.getDomainName(); 				
				} else if (o instanceof HashMap) {
					HashMap map = (HashMap) o;
					cc = map.get("countryCode").toString();
					cn = map.get("countryName").toString();
					dn = map.get("domainName").toString();
				}
				
				// The flag image is looked up by name. For example, country code "DE" looks for
				// "country_selection_de". A result of 0 means no drawable has that name, and the
				// generic drawable is used instead.
				int countryDrawable = ResourceManager.getInstance().getRDrawableValue(UPCCountrySelection.COUNTRY_IMAGE_PREFIX + cc.toLowerCase());
				if (countryDrawable == 0) {
					countryDrawable = R.drawable.active;
				}
				
				adapter.addListRow(cn, dn, countryDrawable);
		}
		
		adapter.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {		 
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position,
		            long id) {

		    	// Kept in a field because RetrieveStringsTask later reads the country ID from this
		    	// row.
		    	currentCountrySelectionRow = (CountrySelectionRow) parent.getItemAtPosition(position);
		    	
		    	countrySelectedName.setText(currentCountrySelectionRow.getCountryName());
		    	countrySelectedPicture.setBackgroundDrawable(getResources().getDrawable(currentCountrySelectionRow.getCountryImage()));
		    	
		    	showStage(CountrySelectionStage.STAGE3);	    		
		    }
		});
	}

	private void initStage3GUI() {
		countrySelectedName = (TextView) findViewById(R.id.upc_country_selected_name_tv);
		countrySelectedPicture = (ImageView) findViewById(R.id.upc_country_selected_picture_iv);
		
		Button countrySelectedBack = (Button) findViewById(R.id.upc_country_selected_back_button);
		countrySelectedBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStage(CountrySelectionStage.STAGE2);
			}
		});
				
		Button countrySelectedConfirm = (Button) findViewById(R.id.upc_country_selected_confirm_button);
		countrySelectedConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new RetrieveStringsTask().execute();
			}
		});

	}

	/**
	 * Exactly one stage layout is visible after each call, and currentStage always matches it.
	 */
	private void showStage(CountrySelectionStage countrySelectionStage) {
		currentStage = countrySelectionStage;
		
		switch (countrySelectionStage) {
		case STAGE1:
			stage1.setVisibility(View.VISIBLE);
			stage2.setVisibility(View.GONE);
			stage3.setVisibility(View.GONE);
			break;
		case STAGE2:
			stage1.setVisibility(View.GONE);
			stage2.setVisibility(View.VISIBLE);
			stage3.setVisibility(View.GONE);
			break;
		case STAGE3:
			stage1.setVisibility(View.GONE);
			stage2.setVisibility(View.GONE);
			stage3.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			switch (currentStage) {
			case STAGE1:
				LogoutManager.closeApplication(true);
				break;
			case STAGE2:
				showStage(CountrySelectionStage.STAGE1);
				break;
			case STAGE3:
				showStage(CountrySelectionStage.STAGE2);
				break;
			}
			break;
		default:
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
	
	private enum CountrySelectionStage {
		STAGE1,
		STAGE2,
		STAGE3;
	}

	/**
	 * Both tasks pass 0 on failure. The only branch shows a no-internet error, or a connection
	 * error when handleNoInternetError did not handle it.
	 */
	private void handelLoginCMSResult(int resultCode) {
		UPCLoginActivity.LoginCMSResult cmsResult = UPCLoginActivity.LoginCMSResult.findValue(resultCode);
		switch (cmsResult) {

		default:
			if (!ErrorHandler.handleNoInternetError(this)) {
				ErrorHandler.handleConnectionError(this);
			}
			break;
		}
	}
	
	private class GetDomainTask extends AsyncTask<Void, Void, Void> {
		private AvailableDomainsResultWrapperV2 adrw;
		private ProgressDialog pd;
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pd != null) {
				try {
					pd.cancel();
				} catch (Exception e) {}
			}
			
			// adrw stays null when the token request fails, because the domains are then never
			// fetched.
			if (adrw == null) {
				handelLoginCMSResult(0);
			} else {
				countrySelectionList = adrw.getAvailableDomain();
				initStage2GUI();
				showStage(CountrySelectionStage.STAGE2);	
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(UPCCountrySelection.this);
			pd.setMessage(getResources()
					.getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources()
					.getString(R.string.progress_dialog_connection_title));
			// The dialog cannot be dismissed by the user, so input is blocked until onPostExecute
			// cancels it.
			pd.setCancelable(false);
			pd.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (LoginManager.performGetToken()) {
				adrw = CmsWrapper.getAvailableDomains(); 	
			}
			return null;
		}
	}
	
	private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {
		private ClientLanguageResourceResultWrapper clrrw;
		private ProgressDialog pd;
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pd != null) {
				try {
					pd.cancel();
				} catch (Exception e) {}
			}
			// Success only when the failure reason is NONE. The domain is saved after the strings
			// are parsed, and finish() removes this screen so back does not return to it.
			if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE){
				XmlParser xmlParser = new XmlParser();
				Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
				xmlParser.parse(clrrw.getLanguageCode());
				
				Prefs.setDomain(currentCountrySelectionRow.getCountryID());
				
				Intent intent = new Intent(UPCCountrySelection.this,
						UPCLoginActivity.class); 
				intent.putExtra("strings_retrieved", true);
				startActivity(intent);
				finish();		
			} else {
				handelLoginCMSResult(0);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(UPCCountrySelection.this);
			pd.setMessage(getResources()
					.getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources()
					.getString(R.string.progress_dialog_connection_title));
			pd.setCancelable(false);
			pd.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Sends the chosen country ID, the current language ID, the platform "Android", the
			// current resource version and the strings file name.
			clrrw = CmsWrapper.getClientLanguageResource(currentCountrySelectionRow.getCountryID(),
					ResourceManager.getInstance().getLanguageID(),
																"Android",
																String.valueOf(ResourceManager.getInstance().getVersion()),
																XmlParser.xmlfileName);
			return null;
		}
	}
}
