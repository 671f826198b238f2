package com.oblezo.android.pico.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.oblezo.android.pico.ContactListStandAloneActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.listadapter.ContactListAdapter;
import com.oblezo.android.pico.upc.ContactDetailsActivity;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts tab: the synchronised address book with a letter header before each group and a
 * search field. A tap opens the contact's details; inside ContactListStandAloneActivity it
 * returns the contact (its id or phone number) to the activity instead.
 */
public class ContactListFragment extends BaseFragment {
	private static final String TAG = "ContactListFragment";

	public enum ContactScreenType {
		NATIVE, XMPP
	}

	public enum ResultType {
		PHONE_NUMBER, CONTACT_ID
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Intent data);
	}

	private OnFragmentInteractionListener listener;
	private ContactListAdapter adapter;
	private ListView listView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The listener is set only when the host implements the interface. A null listener makes a
		// tap open ContactDetailsActivity instead of returning a result.
		if (activity instanceof OnFragmentInteractionListener)
			listener = (OnFragmentInteractionListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		EditText search = new EditText(getActivity());
		search.setId(R.id.contact_list_search_et);
		search.setHint(R.string.contact_list_search);
		listView = new ListView(getActivity());
		listView.setId(R.id.contacts_listview);
		layout.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// A height of 0 with weight 1 lets the list take all the space below the search field.
		layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		adapter = new ContactListAdapter(getActivity(), SyncContactsTable.getInstance().getContacts(false),
				R.drawable.default_contact_list_picture, true, listView);
		adapter.setonCreateItemClickListener(new ContactListAdapter.ListOnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast relies on the adapter's list holding a SyncContact at the tapped
				// position.
				onContactSelected((SyncContact) adapter.getContectList().get(position));
			}
		});
		adapter.setCallButtonClickListener(new ContactListAdapter.ListOnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String number = adapter.getSinglePhones(adapter.getContectList().get(position));
				// A contact for which getSinglePhones gives null starts no call.
				if (number != null)
					PicoUtils.startCalling(getActivity(), number);
			}
		});
		listView.setAdapter(adapter);

		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change refilters the adapter with the whole current text, not just the
				// typed characters.
				adapter.setSearchFilter(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		return layout;
	}

	/**
	 * The adapter's list form: a null before the first contact of each initial letter.
	 */
	static List<SyncContact> withHeaders(List<SyncContact> contacts) {
		List<SyncContact> list = new ArrayList<SyncContact>();
		String letter = null;
		for (SyncContact contact : contacts) {
			if (contact.displayName == null || contact.displayName.length() == 0)
				continue;
			String first = contact.displayName.substring(0, 1).toUpperCase();
			if (!first.equals(letter)) {
				list.add(null);
				letter = first;
			}
			list.add(contact);
		}
		return list;
	}

	private void onContactSelected(SyncContact contact) {
		Log.d(TAG, "contact selected: " + contact.id);
		if (listener != null) {
			Intent data = new Intent();
			// The result type comes from the host activity's intent. A missing extra, or any value
			// other than CONTACT_ID, returns the phone number.
			ResultType resultType = (ResultType) getActivity().getIntent().getSerializableExtra("contact_result_type");
			if (resultType == ResultType.CONTACT_ID)
				data.putExtra(ContactListStandAloneActivity.CONTACT_ID, contact.id);
			else
				data.putExtra(ContactListStandAloneActivity.PHONE_NUMBER, adapter.getSinglePhones(contact));
			listener.onFragmentInteraction(data);
		} else {
			Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
			// ContactDetailsActivity receives the id as a String under "CONTACT_ID".
			intent.putExtra("CONTACT_ID", String.valueOf(contact.id));
			startActivity(intent);
		}
	}

	@Override
	public void onForeground() {
	}

	@Override
	public void onBackground() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// false leaves the key event to the activity.
		return false;
	}

	@Override
	public Menu onMyPrepareOptionsMenu(Menu menu) {
		return menu;
	}

	@Override
	public boolean onMyOptionsItemSelected(MenuItem item) {
		return false;
	}

	public static View getTabView(TabLayout tabLayout) {
		return getTabView(tabLayout, R.string.contact_list_tab_contacts, R.drawable.tab_icon_chat_xml);
	}
}
