package com.oblezo.android.pico.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.oblezo.android.pico.R;

/**
 * The side drawer of the main screen: one entry per tab, in the order the host's
 * onNavigationDrawerItemSelected expects (dial pad, recents, contacts, chats, settings).
 */
public class NavigationDrawerFragment extends Fragment {

	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks callbacks;
	private DrawerLayout drawerLayout;
	private View fragmentContainerView;
	private ListView drawerListView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Without the callback interface, a tap only checks the entry and closes the drawer.
		if (activity instanceof NavigationDrawerCallbacks)
			callbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		drawerListView = new ListView(getActivity());
		// The label order is the position passed to onNavigationDrawerItemSelected, so reordering
		// it changes which tab each entry opens.
		drawerListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				new String[] { getString(R.string.tab_phone), getString(R.string.tab_recents),
						getString(R.string.contact_list_tab_contacts), getString(R.string.tab_chat),
						getString(R.string.tab_settings) }));
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return drawerListView;
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
		// Call this after the activity's layout is set, or the view is not found and taps leave
		// the drawer open.
		this.fragmentContainerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;
		if (drawerLayout != null && toolbar != null) {
			ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, 0, 0);
			drawerLayout.addDrawerListener(drawerToggle);
			// Aligns the toggle icon with the drawer's current open or closed state.
			drawerToggle.syncState();
		}
	}

	private void selectItem(int position) {
		if (drawerListView != null)
			drawerListView.setItemChecked(position, true);
		if (drawerLayout != null && fragmentContainerView != null)
			drawerLayout.closeDrawer(fragmentContainerView);
		if (callbacks != null)
			callbacks.onNavigationDrawerItemSelected(position);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a tap after detach does not call into the old activity.
		callbacks = null;
	}
}
