/*
 * Shows the call log as a list filtered by a numeric call type that is kept in the
 * RECENTS_CALLS_STATE preference; the filter buttons pass 0 for all, 1 for received, 2 for placed
 * and 3 for missed. Every reload goes through updateCallHistoryList, which saves the type, builds
 * a new CallListAdapter from CallsTable and shows or hides the empty-list layout. The filter bar,
 * the view-by dialog, menu actions, lifecycle hooks and two CallBackHandler callbacks all lead
 * into that method. The callbacks are registered in onCreateView and unregistered in onDestroy,
 * and the current adapter's photo loader is paused, resumed and stopped along with the fragment.
 */
package com.oblezo.android.pico.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.listadapter.CallListAdapter;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.android.pico.upc.CallDetailsActivity;
import com.oblezo.mvutil.Log;

import java.util.List;

public class RecentCallsFragment extends BaseFragment {

	private static final String TAG = "RecentCalls";
	/**
	 * Layout that initFragment inflates in onCreateView.
	 */
	public static int RESOURCE_ID = R.layout.recentcalls;
	/**
	 * Replaced by a new adapter on every reload, so the lifecycle methods act on the photo loader
	 * of whichever adapter is current.
	 */
	private CallListAdapter cla;
	private ListView lv;
	/**
	 * True when the recent_calls_mode string resource is "0"; the view-by dialog then offers five
	 * rows instead of two.
	 */
	private boolean isFullMode;
	private View fragmentRecentsView;
	
	/**
	 * Menu item IDs. The long-press menu built in onCreateView adds only
	 * MENU_REMOVE_FROM_CALL_LOG, and the options menu adds MENU_VIEW_BY and MENU_DELETE_ALL.
	 */
	private static final int MENU_DELETE_ALL = 1050;
	private static final int MENU_CALL = 1051;
	private static final int MENU_SEND_SMS = 1052;
	private static final int MENU_ADD_TO_CONTACTS = 1053;
	private static final int MENU_REMOVE_FROM_CALL_LOG = 1054;
	private static final int MENU_VIEW_BY = 1055;
	
	/**
	 * Intent extra key that carries the tapped entry's phone number to CallDetailsActivity.
	 */
	public static final String PHONE_NUMBER = "PHONE_NUMBER";
	
	/**
	 * Row index in the view-by dialog, not a call type: for example, row 1 selects type 3 (missed)
	 * and row 3 selects type 1.
	 */
	private int selectedSort = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		fragmentRecentsView = initFragment(inflater, container, savedInstanceState, RESOURCE_ID);
		
		isFullMode = getString(R.string.recent_calls_mode).equals("0");
		
		// Both callbacks reload the list with the stored filter; onDestroy removes them again.
		CallBackHandler.registerCallLogsChangeCallBack(callLogsChangeCallBack);
		CallBackHandler.registerRecentCallListActionCallback(recentCallListAction);

		/*
		 * Initialize the listview
		 */
		lv = (ListView) fragmentRecentsView.findViewById(R.id.recentcalls_listview);
		// Tapping a row opens the details screen for that entry's phone number.
		lv.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView _av, View _v, int _index,
					long arg3) {
				CallEntry callrow = (CallEntry) _av.getItemAtPosition(_index);
				Intent intent = new Intent();
				intent.setClass(getActivity(), CallDetailsActivity.class);
				intent.putExtra(PHONE_NUMBER, callrow.phoneNumber);
				startActivity(intent);
			}

		});
		// The long-press menu is titled with the contact name; onContextItemSelected later reads
		// the same position back from AdapterContextMenuInfo.
		lv.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
				CallEntry callrow = (CallEntry) lv
						.getItemAtPosition(info.position);
				menu.setHeaderTitle(callrow.getContactName());
				menu.add(0, MENU_REMOVE_FROM_CALL_LOG, 0, getResources()
						.getString(R.string.recent_delete_call));
			}

		});

		// The first load restores the filter saved in preferences, so the list reopens on the last
		// chosen call type.
		updateCallHistoryList(Prefs2.getInt(PF.RECENTS_CALLS_STATE), null);
		
		updateSubTabFilterView();

		return fragmentRecentsView;
	}
	
	/**
	 * Shows the filter bar only when the enable_sub_tab_filter_recents_screen flag is true. Each
	 * of the four buttons highlights itself and reloads with its own call type, and the button for
	 * the stored filter starts out highlighted.
	 */
	private void updateSubTabFilterView() {
		boolean enableSubTabFilter = PicoUtils.getStringBoolean(R.string.enable_sub_tab_filter_recents_screen);
		LinearLayout subTabFilterLayout = (LinearLayout) fragmentRecentsView.findViewById(R.id.LinearLayout_recents_filter_background);
		subTabFilterLayout.setVisibility(enableSubTabFilter ? View.VISIBLE : View.GONE);
		if (enableSubTabFilter) {
			Button subTabFilterAll = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_all);
			subTabFilterAll.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					updateSubTabFilterButtonSelection(v);
					updateCallHistoryList(0, null);
				}
			});
			
			Button subTabFilterMissed = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_missed);
			subTabFilterMissed.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					updateSubTabFilterButtonSelection(v);
					updateCallHistoryList(3, null);
				}
			});
			
			Button subTabFilterRecieved = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_recieved);
			subTabFilterRecieved.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					updateSubTabFilterButtonSelection(v);
					updateCallHistoryList(1, null);
				}
			});
			
			Button subTabFilterPlaced = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_placed);
			subTabFilterPlaced.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					updateSubTabFilterButtonSelection(v);
					updateCallHistoryList(2, null);
				}
			});
			
			updateSubTabFilterButtonSelection(getViewFromFilterType(Prefs2.getInt(PF.RECENTS_CALLS_STATE)));
		}
	}
	
	/**
	 * Maps a stored call type to its filter button. Any value outside 0 to 3 falls back to the all
	 * button and rewrites the preference to 0; for example, a stored 5 leaves RECENTS_CALLS_STATE
	 * at 0.
	 */
	private View getViewFromFilterType(int filterType) {
		View filterView;
		switch (filterType) {
			case 0:
				filterView = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_all);
				break;
				
			case 1:
				filterView = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_recieved);
				break;
				
			case 2:
				filterView = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_placed);
				break;
				
			case 3:
				filterView = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_missed);
				break;
				
			default:
				filterView = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_all);
				Prefs2.setInt(PF.RECENTS_CALLS_STATE, 0);
				break;
		}
		return filterView;
	}
	
	/**
	 * Clears all four filter buttons before marking the given view, so only that one shows as
	 * selected.
	 */
	private void updateSubTabFilterButtonSelection(View view) {
		Button subTabFilterAll = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_all);
		Button subTabFilterMissed = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_missed);
		Button subTabFilterRecieved = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_recieved);
		Button subTabFilterPlaced = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_placed);
		
		subTabFilterAll.setSelected(false);
		subTabFilterMissed.setSelected(false);
		subTabFilterRecieved.setSelected(false);
		subTabFilterPlaced.setSelected(false);
		
		view.setSelected(true);
	}
	
	/**
	 * Central reload path. The type is saved first, so the highlight, later reloads and
	 * MENU_DELETE_ALL all see the same filter. Each call builds a fresh adapter that is given the
	 * type as its filter. A non-null selectedView is marked only after clearSelectedButtons has
	 * cleared the other button set. The method is synchronized on the fragment, so concurrent
	 * reloads run one at a time.
	 */
	private synchronized void updateCallHistoryList(int callType, View selectedView) {
		
		Prefs2.setInt(PF.RECENTS_CALLS_STATE, callType);
		
		boolean enableSubTabFilter = PicoUtils.getStringBoolean(R.string.enable_sub_tab_filter_recents_screen);
		if (enableSubTabFilter) {
			// Reads the stored value back instead of using callType, so an out-of-range type goes
			// through the fallback in getViewFromFilterType and becomes 0.
			updateSubTabFilterButtonSelection(getViewFromFilterType(Prefs2.getInt(PF.RECENTS_CALLS_STATE)));
		}
		
		List<CallEntry> calls = CallsTable.getInstance().getCalls(callType);
		cla = new CallListAdapter(calls, getActivity());
		cla.setFilterCallType(callType);
		lv.setAdapter(cla);
		clearSelectedButtons();
		if (selectedView != null) {
			selectedView.setSelected(true);
		}
		
		LinearLayout lay = (LinearLayout) fragmentRecentsView.findViewById(R.id.no_list_layout);
		TextView tv = (TextView) fragmentRecentsView.findViewById(R.id.no_list_text);
		// With no calls the placeholder layout is shown, and its text appears only when
		// enable_recent_calls_text is true.
		if(calls.isEmpty()){
			lay.setVisibility(View.VISIBLE);
			if (PicoUtils.getStringBoolean(R.string.enable_recent_calls_text)) {
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
		}else{
			lay.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Resolves the long-pressed entry from the menu info position, then acts on the item ID.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {

		final ContextMenuInfo menuInfo = aItem.getMenuInfo();

		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

		CallEntry callrow = (CallEntry) lv.getItemAtPosition(info.position);

		switch (aItem.getItemId()) {

		case MENU_CALL: {
			PicoUtils.startCalling(getActivity(), callrow.phoneNumber);
			return true;
		}

		case MENU_SEND_SMS: {
			// No action
			return true;
		}
		// Uses the platform address book when enable_native_add_caontact is true, and the in-app
		// addEditContact screen otherwise.
		case MENU_ADD_TO_CONTACTS: {
			PhApp.setCurrentActivity(getActivity());
			if (PicoUtils.getStringBoolean(R.string.enable_native_add_caontact)) {
				AddressBookUtils.addContactToContactList(
						getActivity(), callrow.phoneNumber);
			} else {
				addEditContact(callrow.phoneNumber);
			}
			
			return true;
		}

		case MENU_REMOVE_FROM_CALL_LOG: {
			// When remove_last_recent_call is true, the entry removed is the last one CallsTable
			// returns for the same phone number, not the pressed row. The reload that follows uses
			// type 0, which also resets the stored filter to all.
			if (PicoUtils.getStringBoolean(R.string.remove_last_recent_call)) {
				List<CallEntry> calls = CallsTable.getInstance().getCallsByPhoneNumber(callrow.phoneNumber);
				callrow = calls.get(calls.size() - 1);
			} 
			CallsTable.getInstance().removeCall(callrow);
			updateCallHistoryList(0, null);
		}

		default: {
			break;
		}
		}
		return false;
	}

	/**
	 * Create the menu items. But first just clear anything that has already
	 * been set up.
	 */
	@Override
	public Menu onMyPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, getClass().getSimpleName() + "onPrepareOptionsMenu menu for:");
		menu.clear();
		
		boolean enableSubTabFilter = PicoUtils.getStringBoolean(R.string.enable_sub_tab_filter_recents_screen);
		if (! enableSubTabFilter) {
			menu.add(0, MENU_VIEW_BY, 0, R.string.upc_view_by).setIcon(
					android.R.drawable.ic_menu_view);
		}
		
		menu.add(0, MENU_DELETE_ALL, 0, R.string.recent_delete_all).setIcon(
				R.drawable.ic_menu_clear_mdpi);

		return menu;
	}

	/**
	 * Builds the view-by dialog. In full mode the rows select call types 0, 3, 2 and 1, and a
	 * fifth cancel row has no case and only closes the dialog. Otherwise only the all and missed
	 * rows exist. The chosen row index is stored in selectedSort.
	 */
	private void showSortDialog() {
		String[] items;
		
		if(isFullMode){
			items = new String[5];
			
			items[0] = getString(R.string.recent_view_all_calls);
			items[1] = getString(R.string.recent_view_missed_calls);
			items[2] = getString(R.string.recent_view_outgoing_calls);
			items[3] = getString(R.string.recent_view_incoming_calls);
			items[4] = getString(R.string.upc_cancel);
		}else{
			items = new String[2];
			
			items[0] = getString(R.string.recent_view_all_calls);
			items[1] = getString(R.string.recent_view_missed_calls);
		}		

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setSingleChoiceItems(items, selectedSort,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int item) {
					}

				});
		builder.setIcon(BaseToolbarActivity.getPopUpIcon());
		builder.setTitle(getString(R.string.upc_view_by));

		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					updateCallHistoryList(0, null);
					selectedSort = 0;
					break;

				case 1:
					updateCallHistoryList(3, null);
					selectedSort = 1;
					break;

				case 2:
					updateCallHistoryList(2, null);
					selectedSort = 2;
					break;

				case 3:
					updateCallHistoryList(1, null);
					selectedSort = 3;
					break;
				}
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public boolean onMyOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE_ALL: {
			// Deletes the calls of the stored filter type: 0 clears all calls, any other type
			// clears only that type. The list then resets to "all".
			int filterType = Prefs2.getInt(PF.RECENTS_CALLS_STATE);
			if (filterType == 0) {
				CallsTable.getInstance().removeCalls(null, PhApp.CALLTYPEALL);
			} else {
				CallsTable.getInstance().removeCalls(null, filterType);
				selectedSort = 0;
			}
			updateCallHistoryList(0, null);
			break;
		}
		// This item is offered only when the filter bar is hidden; see onMyPrepareOptionsMenu.
		case MENU_VIEW_BY:{
			showSortDialog();
			break;
		}

		}

		// Both handled items still return the superclass result rather than true.
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Unregisters the callbacks added in onCreateView and stops the current adapter's photo
	 * loader.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		CallBackHandler.unregisterCallLogsChangeCallBack(callLogsChangeCallBack);
		CallBackHandler.unregisterRecentCallListActionCallback(recentCallListAction);
		if (cla != null) {
			cla.getPhotoLoader().stop();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		if (cla != null) {
			cla.getPhotoLoader().pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		if (cla != null) {
			cla.getPhotoLoader().resume();
		}
		// Resuming reloads with the stored filter, so calls logged while paused appear.
		updateCallHistoryList(Prefs2.getInt(PF.RECENTS_CALLS_STATE), null);
		if (getActivity().getParent() instanceof PicoStartTab) {
			final PicoStartTab parent = (PicoStartTab)getActivity().getParent();
		}
	}
	/**
	 * On a call log change the reload is posted to the fragment's handler, so the list is rebuilt
	 * on that handler's thread; nothing happens while the handler is null.
	 */
	CallBackHandler.CallLogsChangeCallBack callLogsChangeCallBack = new CallBackHandler.CallLogsChangeCallBack() {
		public void callLogChange() {
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						updateCallHistoryList(Prefs2.getInt(PF.RECENTS_CALLS_STATE), null);
					}
				});
			}
		}
	};
	/**
	 * A true clearList only stops the current photo loader and prints any exception. A false value
	 * reloads with the stored filter directly on the calling thread.
	 */
	CallBackHandler.RecentCallListAction recentCallListAction = new CallBackHandler.RecentCallListAction() {
		public void recentCallListEcexuteAction(final boolean clearList) {
			if (clearList) {
				try {
					cla.getPhotoLoader().stop();
				} catch (final Exception ex) {
					ex.printStackTrace();
				}
			} else {
				updateCallHistoryList(Prefs2.getInt(PF.RECENTS_CALLS_STATE), null);

			}

		}
	};
	

	/**
	 * Deselects the layout's separate all, incoming, outgoing and missed buttons, which are
	 * distinct from the filter bar buttons.
	 */
	private void clearSelectedButtons(){
		Button allCalls_button = (Button) fragmentRecentsView.findViewById(R.id.recentcalls_all_button);
		allCalls_button.setSelected(false);
		ImageButton incomingCalls_button = (ImageButton) fragmentRecentsView.findViewById(R.id.recentcalls_incoming_sort_button);
		incomingCalls_button.setSelected(false);
		ImageButton outgoingCalls_button = (ImageButton) fragmentRecentsView.findViewById(R.id.recentcalls_outgoing_sort_button);
		outgoingCalls_button.setSelected(false);
		ImageButton missedCalls_button = (ImageButton) fragmentRecentsView.findViewById(R.id.recentcalls_missed_sort_button);
		missedCalls_button.setSelected(false);
	}
	
	/**
	 * Builds the tab header from the recents title and icon.
	 */
	public static View getTabView(TabLayout tabLayout){
		return getTabView(tabLayout, R.string.tab_recents, R.drawable.tab_icon_recents_xml);
	}
	
	/**
	 * Coming to the foreground marks missed calls as read in CallsTable, removes the missed-call
	 * notification and reloads the list.
	 */
	@Override
	public void onForeground() {
		CallsTable.getInstance().resetReadMissedCalls();
		NotificationUtils.getInstance().removeNotificationMissedCall();
		updateCallHistoryList(Prefs2.getInt(PF.RECENTS_CALLS_STATE), null);
	}
	
	/**
	 * Stopping the photo loader is posted to the handler, and any exception it throws is printed.
	 */
	@Override
	public void onBackground() {
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					try {
						cla.getPhotoLoader().stop();
					} catch (final Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}
	/**
	 * Returns false, so this fragment handles no key events.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

}
