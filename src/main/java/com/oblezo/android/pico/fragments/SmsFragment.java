/*
 * Lists stored SMS entries from SmsTable and keeps the list current. A listener registered in
 * onCreateView posts a reload to the fragment's handler on each change notification, and onDestroy
 * unregisters it. The adapter's photo loader follows the fragment's pause, resume and destroy. A
 * compose button opens SmsComposeActivity.
 */
package com.oblezo.android.pico.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SmsComposeActivity;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.listadapter.SmsListAdapter;

import java.util.List;

public class SmsFragment extends BaseFragment {
	public static int RESOURCE_ID = R.layout.sms_layout;
	private SmsListAdapter sml;
	private View fragmentSmsView;
	private ImageView iv;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with no parent. super.onCreateView still runs for the base
		// class's setup, but its returned view is not used.
		fragmentSmsView = inflater.inflate(RESOURCE_ID, null);
		super.onCreateView(inflater, container, savedInstanceState);

		final ListView lv = (ListView) fragmentSmsView.findViewById(R.id.sms_lv);

		final List<SmsEntry> smsList = SmsTable.getInstance().getSMSs();

		sml = new SmsListAdapter(getActivity(), smsList);
		lv.setAdapter(sml);

		iv = (ImageView) fragmentSmsView.findViewById(R.id.iv_no_list);
		// An image takes the list's place when there are no messages; the listener repeats this
		// check after each reload.
		if (smsList.isEmpty()) {
			iv.setVisibility(View.VISIBLE);
		} else {
			iv.setVisibility(View.GONE);
		}

		SmsTable.registerSmsChangedListener(listener);

		Button compose = (Button) fragmentSmsView.findViewById(R.id.sms_compose_btn);
		compose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				startActivity(new Intent(getActivity(), SmsComposeActivity.class));

			}
		});

		return fragmentSmsView;
	}

	/**
	 * Each notification posts a reload to the handler. The photo loader is stopped, the adapter is
	 * given the current SMS list, and the empty-list image is updated to match.
	 */
	SmsTable.SmsChangedListener listener = new SmsTable.SmsChangedListener() {

		@Override
		public void contactsChanged() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					sml.getPhotoLoader().stop();
					final List<SmsEntry> smsList = SmsTable.getInstance().getSMSs();
					sml.setListItems(smsList);
					if (smsList.isEmpty()) {
						iv.setVisibility(View.VISIBLE);
					} else {
						iv.setVisibility(View.GONE);
					}

				}
			});

		}
	};

	/**
	 * Stops the photo loader and unregisters the listener before the superclass teardown.
	 */
	@Override
	public void onDestroy() {
		sml.getPhotoLoader().stop();
		SmsTable.unregisterSmsChangedListener(listener);
		super.onDestroy();
	}

	/**
	 * Pause and resume are passed to the photo loader before the superclass call.
	 */
	@Override
	public void onPause() {
		sml.getPhotoLoader().pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		sml.getPhotoLoader().resume();
		super.onResume();
	}

	public static View getTabView(TabLayout tabLayout){
		return getTabView(tabLayout, R.string.sms_title, R.drawable.tab_icon_chat_xml);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onForeground() {
	}

	@Override
	public void onBackground() {
	}

	@Override
	public Menu onMyPrepareOptionsMenu(Menu menu) {
		return menu;
	}

	/**
	 * Handles no options items and always reports them as not consumed.
	 */
	@Override
	public boolean onMyOptionsItemSelected(MenuItem item) {
		return false;
	}
}
