/*
 * Opens the device's SMS or email app, prefilled with the app's invite text, through a lazily
 * created singleton. Each no-argument variant delegates with null recipients, which leaves the
 * addressee empty. The text is read from resources once, when the instance is built.
 */
package com.oblezo.android.pico.distribution;

import android.content.Intent;
import android.net.Uri;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import java.util.List;

public class ViralDistributionHandler {
	
	private static ViralDistributionHandler instance;
	/**
	 * Resolved once at construction, so the AndroidAdapter context must already be available when
	 * getInstance is first called.
	 */
	private String text = AndroidAdapter.getContext().getString(R.string.app_invite_text);
	
	private ViralDistributionHandler() {}
	
	public static ViralDistributionHandler getInstance() {
		if (instance == null) {
			instance = new ViralDistributionHandler();
		}
		return instance;
	}
	
	public void sendSMS() {
		sendSMS(null); 
	}
	
	public void sendSMS(List<String> recipients) {
		Intent smsIntent = null;
		// Null opens a blank "sms:" view; otherwise each recipient is appended with a trailing
		// ';', e.g. ["111","222"] gives "smsto:111;222;".
		if (recipients == null) {
			smsIntent = new Intent(Intent.ACTION_VIEW);      
			smsIntent.setData(Uri.parse("sms:"));      
		} else {
			String smsTo = "smsto:";
			for (String contact : recipients) {
				smsTo += contact + ";";
			}
			Uri smsToUri = Uri.parse(smsTo);
		    smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
		}
	    smsIntent.putExtra("sms_body", text);  
	    // Android requires this flag when an activity is started from a context that is not an
	    // Activity.
	    smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    AndroidAdapter.getContext().startActivity(smsIntent);
	}
	
	public void sendEmail() {
		sendEmail(null);
	}
	
	public void sendEmail(List<String> recipients) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		// Without recipients the mail app opens with an empty To field.
		if (recipients != null) {			
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients.toArray(new String[recipients.size()]));
		}
		
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AndroidAdapter.getContext().startActivity(emailIntent);
	}
}
