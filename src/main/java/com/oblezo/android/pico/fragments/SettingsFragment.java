/*
 * Hosts the settings screen. onCreateView inflates the layout and hands the activity, the
 * fragment's handler and the settings ListView to a SettingsManager, which fills and drives that
 * list. The fragment keeps the manager for two calls: exitMenu when options item 113 is chosen,
 * and destory in onDestroy.
 */
package com.oblezo.android.pico.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.settings.SettingsManager;

public class SettingsFragment extends BaseFragment {
	private static final String TAG = "Settings";
	public static int RESOURCE_ID = R.layout.settings_layout_new;
	private SettingsManager manager;
	private View fragmentSettingsView;
	/**
	 * Options item ID that is routed to SettingsManager.exitMenu; onMyPrepareOptionsMenu adds no
	 * items itself.
	 */
	private final static int EXIT = 113;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentSettingsView = initFragment(inflater, container,
				savedInstanceState, RESOURCE_ID);

		final ListView lv = (ListView) fragmentSettingsView
				.findViewById(R.id.settings_list);
		// The manager must exist before onMyOptionsItemSelected or onDestroy runs, since both call
		// it.
		manager = new SettingsManager(getActivity(), handler, lv);

		return fragmentSettingsView;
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

	@Override
	public boolean onMyOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case EXIT:
			manager.exitMenu();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// Manager teardown runs before the superclass teardown.
		manager.destory();
		super.onDestroy();
	}
	
	public static View getTabView(TabLayout tabLayout){
		return getTabView(tabLayout, R.string.tab_settings, R.drawable.tab_icon_settings_xml);
	}
}
