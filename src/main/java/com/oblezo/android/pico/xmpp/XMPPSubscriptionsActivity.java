/*
 * Lists pending subscription requests from the roster and lets the user select some or all of
 * them, then accept or reject the selection. initGui builds a fresh adapter over the roster's
 * current list and runs again whenever the roster reports a subscription change; the activity
 * closes once that list is empty. Accepting or rejecting runs on a worker thread that walks the
 * adapter's list and acts on each selected jid, and the activity finishes without waiting for it.
 */
package com.oblezo.android.pico.xmpp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.contact.XMPPSubscriptionContact;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

public class XMPPSubscriptionsActivity extends BaseToolbarActivity {
	
	protected static final String TAG = "SubscAct";
	/**
	 * Replaced by the roster's list in initGui and by the adapter's list in subscribe; the
	 * listener checks it for emptiness.
	 */
	private List<XMPPSubscriptionContact> subscriptionsList = new ArrayList<XMPPSubscriptionContact>();
	private XMPPSubscriptionsListAdapter sla;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGui();
		// Registered after initGui so a change callback always finds the adapter and list set up;
		// it is removed in onDestroy.
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(contactsChangedCall);
	}

	protected void initGui() {
		// Also sets the content view, so a rerun from the listener replaces the screen with new
		// views and a new adapter.
		setContentView(R.layout.xmpp_subscription);
		subscriptionsList = XMPPAdapter.getInstance().getContactRoster().getSubscriptionList();
        sla = new XMPPSubscriptionsListAdapter(this,subscriptionsList);
        ListView listView = (ListView)findViewById(R.id.subscriptions_listview);
        listView.setAdapter(sla);
        Button skpBtn = (Button)findViewById(R.id.subscriptions_skip_btn);
        skpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
        ImageButton selectAllBtn = (ImageButton)findViewById(R.id.subscriptions_select_all_btn);
        selectAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sla.setAllItemsSelected();
				
			}
		});
        
        Button rejectBtn = (Button)findViewById(R.id.subscriptions_reject_btn);
        rejectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				subscribe(false);
				
			}
		});
        
        Button acceptBtn = (Button)findViewById(R.id.subscriptions_accept_btn);
        acceptBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				subscribe(true);
				
			}
		});

	}

	

	private final XMPPContactRoster.ContactChangedListener contactsChangedCall = new XMPPContactRoster.ContactChangedListener() {
        @Override
        public void contactsChanged(List<String> jid) {
            // Posted to the inherited handler so initGui and finish run there rather than on the
            // roster's calling thread.
            handler.post(new Runnable() {

                @Override
				public void run() {
                	if(XMPPAdapter.getInstance().getContactRoster().isSubscribtionChanged()) {
                		// Checks the list held from the last rebuild; when it is empty nothing is
                		// left to answer, so the screen closes instead of rebuilding.
                		if(subscriptionsList.isEmpty()) {
                			finish();
                		} else{
                			initGui();
                		}
                	}
                }
            });

        }
	};

	
	/**
	 * Accept and reject share this path: each selected contact gets acceptSubscribeContact when
	 * accept is true and removeSubscribeContact otherwise, and unselected contacts stay pending.
	 * When not connected, no request is sent and showXmppError receives false with the connection
	 * error message.
	 */
	private void subscribe(final boolean accept) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean result = XMPPAdapter.getInstance().isConnected();
				if(result) {
					// Reads the adapter's list so the selections made in the rows are seen.
					subscriptionsList = sla.getList();
					for(XMPPSubscriptionContact contact : subscriptionsList) {
						if(contact.isSelected()) {
							if(accept) {
								XMPPAdapter.getInstance().getContactRoster().acceptSubscribeContact(contact.getJid());
							} else {
								XMPPAdapter.getInstance().getContactRoster().removeSubscribeContact(contact.getJid());
							}
						}
					}
				}
				showXmppError(result, R.string.connection_error_message);
			
			}
		}).start();
		// Finishes right away; the worker thread keeps running and reports its result after the
		// screen is gone.
		finish();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(contactsChangedCall);
	}

}
