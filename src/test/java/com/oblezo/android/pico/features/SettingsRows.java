/*
 * Helpers shared by the feature tests for reaching the settings tab. startWithContacts registers a
 * device contacts provider before the tabs start and waits until the app's synchronised contact
 * table holds one entry. tap finds the settings fragment, turns on the manager's test switch so
 * every row is listed, clicks the row with the given tag, and returns the intent that click
 * started.
 */
package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.fenrirel.brilliant.com.bd.DeviceContacts;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.fragments.SettingsFragment;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.settings.SettingsAdapter;
import com.oblezo.android.pico.settings.SettingsBaseRow;
import com.oblezo.android.pico.settings.SettingsManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The settings tab, reached from the signed-in start, and its rows as a user taps them. */
class SettingsRows {

	/** The tabs on the settings tab, the address book (Carol Smith, 5550003) synchronised into the app. */
	static PicoStartTab startWithContacts() throws Exception {
		// The provider is registered before startTabs, so the address book synchronisation that
		// runs during start can read it.
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		PicoStartTab tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS).get();
		// Waits until exactly one contact has been synchronised. The assertion after the wait
		// reports a clear failure if that never happened.
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SyncContactsTable.getInstance().getContacts(false).size() == 1;
			}
		});
		assertEquals(1, SyncContactsTable.getInstance().getContacts(false).size());
		return tabs;
	}

	/**
	 * Taps the row with the tag on the settings tab (every row listed: the manager's own test
	 * switch) and returns the intent it starts.
	 */
	static Intent tap(PicoStartTab tabs, String tag) throws Exception {
		// Each top-level fragment's children are searched. A fragment whose child list is null is
		// checked as a candidate itself, and the last match wins.
		SettingsFragment settings = null;
		for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
			for (Fragment c : f.getChildFragmentManager().getFragments() != null ? f.getChildFragmentManager().getFragments()
					: Arrays.asList(f)) {
				if (c instanceof SettingsFragment) {
					settings = (SettingsFragment) c;
				}
			}
		}
		assertNotNull(settings);
		// The private manager and its test flag are reached by reflection, exactly as in
		// SettingsFeatureTest.rows.
		Field m = SettingsFragment.class.getDeclaredField("manager");
		m.setAccessible(true);
		SettingsManager manager = (SettingsManager) m.get(settings);
		Field t = SettingsManager.class.getDeclaredField("test");
		t.setAccessible(true);
		t.set(manager, true);
		// The rows are rebuilt after the switch is set, so every row, including those the brand
		// hides, can be tapped.
		manager.refresh();
		SettingsAdapter adapter = (SettingsAdapter) ((ListView) settings.getView().findViewById(R.id.settings_list)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (("SettingsManager-" + tag).equals(((SettingsBaseRow) adapter.getItem(i)).getTAG())) {
				// A new FrameLayout serves as the parent for the row view that is built and
				// clicked.
				adapter.getView(i, null, new FrameLayout(tabs)).performClick();
			}
		}
		// This takes the next intent off Robolectric's queue; it is null if the row started no
		// activity, and the assertion then names the tag.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(tag, opened);
		return opened;
	}
}
