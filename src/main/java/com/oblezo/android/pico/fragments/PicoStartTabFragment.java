/*
 * Hosts the app's main screen as a row of tabs over a swiping pager, with one child fragment per
 * tab. The inner adapter builds the shared tab list from the tab_order resource and drops the
 * XMPP, SMS and web tabs whose feature checks fail. The order of that list is the page order used
 * everywhere else. When a page is selected, the previous child is sent to the background and the
 * new one to the foreground. Key events and options-menu calls go to whichever child is current,
 * and handleTabChange lets callers jump to a tab and hand it a bundle.
 */
package com.oblezo.android.pico.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.HashMap;

public class PicoStartTabFragment extends BaseFragment {

    private static final String TAG = "PicoStartTabFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String FRAGMENT_BUNDLE_EXTRA = "FRAGMENT_BUNDLE_EXTRA";
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabFragmentAdapter tabFragmentAdapter;
    /**
     * Index of the page selected last, or -1 until the first selection, so the first callback has
     * no previous page to send to the background.
     */
    private int oldPosition = -1;

    /**
     * Filled by the TabFragmentAdapter constructor and null until the adapter exists, so
     * getTabPosition and getCount need onCreateView to have run.
     */
    private ArrayList<TabObject> tabObjects;
    private HashMap<TabItem, String> availableTabs = new HashMap<TabItem, String>();



    public PicoStartTabFragment() {
        // Required empty public constructor
    }

    public static PicoStartTabFragment newInstance() {
        PicoStartTabFragment fragment = new PicoStartTabFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View tabView = inflater.inflate(R.layout.picostart_tab_layout, null);
        tabLayout = (TabLayout) tabView.findViewById(R.id.sliding_tabs);
        // When the resource flag is off, the indicator height is set to zero so the selected tab
        // shows no underline.
        if(!PicoUtils.getStringBoolean(R.string.enable_sub_tab_filter_indicator)){
        	tabLayout.setSelectedTabIndicatorHeight(0);
        }
        viewPager = (ViewPager) tabView.findViewById(R.id.pager);
        // Creating the adapter also builds tabObjects, which the tab loop below and getTabPosition
        // depend on.
        tabFragmentAdapter = new TabFragmentAdapter(
                getChildFragmentManager());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d(TAG, "onPageScrollStateChanged");
                Log.d(TAG, "State; " + state + " item " + viewPager.getCurrentItem());
                Log.d(TAG, "Selected tab position is: " + tabLayout.getSelectedTabPosition());
            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected: " + position);

                // hide the soft keyboard
                InputMethodManager imm = (InputMethodManager) AndroidAdapter.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
                if (oldPosition != -1) {
                    BaseFragment oldfragment = (BaseFragment) tabFragmentAdapter.getRegisteredFragment(oldPosition);
                    if (oldfragment != null) {
                        oldfragment.onBackground();
                    }
                }

                // The adapter's registry returns null for a page not yet instantiated, and then
                // the foreground call is skipped.
                BaseFragment newfragment = (BaseFragment) tabFragmentAdapter.getRegisteredFragment(viewPager.getCurrentItem());
                if (newfragment != null) {
                    newfragment.onForeground();
                }

                // Remembered so the next selection can send this page to the background.
                oldPosition = viewPager.getCurrentItem();
                // Keeps the tab strip in step when the page changes through setCurrentItem or a
                // swipe.
                if (tabLayout != null && tabLayout.getTabAt(position) != null)
                    tabLayout.getTabAt(position).select();
            }
        });
        viewPager.setAdapter(tabFragmentAdapter);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setupWithViewPager(viewPager);
        // Rebuilds the tabs from the adapter, one per tab object, before custom views are attached
        // by index.
        tabLayout.setTabsFromPagerAdapter(tabFragmentAdapter);
        for(int i = 0; i < tabLayout.getTabCount(); i++){
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // Each tab gets its view from the matching fragment class, tagged with its TabItem.
            View v = tabFragmentAdapter.getTabView(tabLayout, i);
            tab.setCustomView(v);

        }
        // A limit equal to the tab count keeps every page alive once it is created, so registered
        // fragments stay reachable for foreground, background and bundle delivery.
        viewPager.setOffscreenPageLimit(tabLayout.getTabCount());
        // The stored first tab is read and then overwritten with the first tab_order entry, so a
        // requested tab is used once.
        TabItem tabItem = Prefs.getFirstActivityToDisplay();
        String[] tabOrderItems = getResources().getStringArray(R.array.tab_order);
        TabItem tmpItem = TabItem.valueOf(tabOrderItems[0]);
        Prefs.setFirstActivityToDisplay(tmpItem);

        if (tabItem != null){
            handleTabChange(tabItem, this.getActivity().getIntent().getBundleExtra(FRAGMENT_BUNDLE_EXTRA));
        } else {
            // Selecting tab 1 and then tab 0 makes the last call a change of selection, so
            // TabLayout reports tab 0 as selected rather than reselected; this needs at least two
            // tabs.
            tabLayout.getTabAt(1).select();
            tabLayout.getTabAt(0).select();

        }
        return tabView;
    }

    /**
     * Moves the pager to the page for tabItem and delivers bundleExtra to it. If that page's
     * fragment is not registered yet, the bundle is queued in the adapter so getItem sets it as
     * the new fragment's arguments. Otherwise the bundle is passed straight to handleBundle after
     * the move.
     */
    public void handleTabChange(TabItem tabItem, Bundle bundleExtra) {

        int position = getTabPosition(tabItem);
        BaseFragment basefragment = null;
        Log.d(TAG, "setting item to position: " + tabItem);
        if (tabFragmentAdapter.getRegisteredFragment(position) instanceof BaseFragment) {
            basefragment = (BaseFragment) tabFragmentAdapter.getRegisteredFragment(position);
        }
        if (basefragment == null) {
            Log.d(TAG, "basefragment is null");
            tabFragmentAdapter.setBundle(position, bundleExtra);
            // As in onCreateView, this forces a fresh selection of tab 0 before the pager moves to
            // the target page.
            tabLayout.getTabAt(1).select();
            tabLayout.getTabAt(0).select();
            viewPager.setCurrentItem(position);

        } else {
            Log.d(TAG, "basefragment is not null");
            viewPager.setCurrentItem(position);
            basefragment.handleBundle(bundleExtra);
        }


    }

    /**
     * Returns the index of the first tab object with this item. For example, with tabs DIALPAD,
     * RECENT_CALLS, SETTINGS, SETTINGS gives 2. An item that was filtered out gives
     * tabObjects.size(), a position past the last page.
     */
    private int getTabPosition(TabItem item) {
        int position = 0;
        for (TabObject tabObject : tabObjects){
            if (tabObject.item == item)
                break;
            position++;
        }

        return position;
    }

    /**
     * An item not in the list maps to the list size, which never equals the current page index, so
     * the result is false.
     */
    public boolean isCurrentTab(TabItem item) {
        int tabPos = getTabPosition(item);
        return tabPos == viewPager.getCurrentItem();
    }

    /**
     * Pages are built lazily, per position, from tabObjects, and bundles queued by setBundle are
     * keyed by that same position.
     */
    public class TabFragmentAdapter extends SmartFragmentStatePagerAdapter {

        /**
         * Maps a position to the bundle waiting for that page's fragment; each entry is removed
         * once getItem uses it.
         */
        private HashMap<Integer, Bundle> bundleList = new HashMap<>();

        public TabFragmentAdapter(FragmentManager fm) {
            super(fm);
            tabObjects = new ArrayList<TabObject>();
            // Entries in tab_order must match TabItem constant names exactly, since valueOf throws
            // for any other string.
            String[] tabOrderItems = getResources().getStringArray(R.array.tab_order);
            for (String item : tabOrderItems) {
                TabItem tmpItem = TabItem.valueOf(item);
                switch (tmpItem) {
                    case DIALPAD:
                        tabObjects.add(new TabObject(tmpItem));
                        break;
                    case RECENT_CALLS:
                        tabObjects.add(new TabObject(tmpItem));
                        break;
                    case CONTACT_LIST:
                        tabObjects.add(new TabObject(tmpItem));
                        break;
                    case XMPP_RECENTS:
                        // The XMPP tab needs both the resource flag and the engine's UI to be
                        // enabled.
                        if (PicoUtils.getStringBoolean(R.string.xmpp_enable) && XMPPAdapter.isUIEnabled()) {
                            tabObjects.add(new TabObject(tmpItem));
                        }
                        break;
                    case SETTINGS:
                        tabObjects.add(new TabObject(tmpItem));
                        break;
                    case SMS:
                        // By operator precedence this reads as (client config present and eSMS on)
                        // or the SMS_ENABLE attribute; the null checks guard only the first part.
                        if (LoginManager.getClrw() != null && LoginManager.getClrw().getCc() != null
                                && LoginManager.getClrw().getCc().isEsms() || CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.SMS_ENABLE))
                            tabObjects.add(new TabObject(tmpItem));
                        break;
                    case WEBVIEW:
                        if (PicoUtils.getStringBoolean(R.string.show_web_tab)) {
                            tabObjects.add(new TabObject(tmpItem));
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Each call creates a new fragment for the TabItem at this position.
            TabObject tabItem = tabObjects.get(position);
            Fragment fragment = null;

            Log.d("BBB", "getItem: " + position);

            switch (tabItem.item) {
                case DIALPAD:
                    fragment = new StartFragment();
                    break;
                case RECENT_CALLS:
                    fragment = new RecentCallsFragment();
                    break;
                case CONTACT_LIST:
                    fragment = new ContactListFragment();
                    break;
                case XMPP_RECENTS:
                    fragment = new XMPPRecentChatsFragment();
                    break;
                case SETTINGS:
                    fragment = new SettingsFragment();
                    break;
                case SMS:
                    fragment = new SmsFragment();
                    break;
                case WEBVIEW:
                    fragment = new WebViewFragment();
                    break;
            }
            fragment.getId();
            Log.d(TAG, "fragment position = " + position);
            Log.d(TAG, "intentList size = " + bundleList.size());
            // With no queued bundle, the arguments are set to null. Removing the entry makes a
            // queued bundle apply only to the next fragment created for that position.
            Bundle bundle = bundleList.get(position);
            fragment.setArguments(bundle);
            bundleList.remove(position);


            return fragment;
        }

        @Override
        public int getCount() {
            return tabObjects.size();
        }

        /**
         * Delegates to each fragment class's static getTabView; for DIALPAD the view comes from
         * DialPadFragment while the page itself is a StartFragment.
         */
        public View getTabView(TabLayout tabLayout, int position) {
            TabObject tabObject = tabObjects.get(position);
            Log.d(TAG, "tabObject: " + position);
            View v = null;

            switch (tabObject.item) {
                case DIALPAD:
                    v = DialPadFragment.getTabView(tabLayout);
                    break;
                case RECENT_CALLS:
                    v = RecentCallsFragment.getTabView(tabLayout);
                    break;
                case CONTACT_LIST:
                    v = ContactListFragment.getTabView(tabLayout);
                    break;
                case XMPP_RECENTS:
                    v = XMPPRecentChatsFragment.getTabView(tabLayout);
                    break;
                case SETTINGS:
                    v = SettingsFragment.getTabView(tabLayout);
                    break;
                case SMS:
                    v = SmsFragment.getTabView(tabLayout);
                    break;
                case WEBVIEW:
                    v = WebViewFragment.getTabView(tabLayout);
                    break;
            }
            // The tag lets a tab view be mapped back to its TabItem.
            v.setTag(tabObject.item);

            return v;
        }

        public void setBundle(int i, Bundle bundleExtra) {
            bundleList.put(i, bundleExtra);
        }
    }

    /**
     * Forwards the key to the current child, ignores its result and always returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseFragment basefragment = (BaseFragment) tabFragmentAdapter.getRegisteredFragment(viewPager.getCurrentItem());
        if (basefragment != null) {
            basefragment.onKeyDown(keyCode, event);

        }
        return false;
    }

    /**
     * The constant names are the only strings tab_order may contain.
     */
    public enum TabItem {
        DIALPAD,
        RECENT_CALLS,
        CONTACT_LIST,
        XMPP_RECENTS,
        SETTINGS,
        SMS,
        WEBVIEW
    }

    /**
     * The host does nothing itself here; its children get these calls from the page listener.
     */
    @Override
    public void onForeground() {
    }

    @Override
    public void onBackground() {
    }

    @Override
    public Menu onMyPrepareOptionsMenu(Menu menu) {
            // The current child's menu is used, and when no child is registered the menu is
            // returned unchanged.
            BaseFragment basefragment = (BaseFragment) tabFragmentAdapter.getRegisteredFragment(viewPager.getCurrentItem());
        if (basefragment != null) {
            return basefragment.onMyPrepareOptionsMenu(menu);
        }
            return menu;
    }

    @Override
    public boolean onMyOptionsItemSelected(MenuItem item) {
        // Always false; menu items reach the children through onOptionsItemSelected instead.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        com.oblezo.mvutil.Log.d(TAG, "item.getItemId()3: "  + item.getItemId());
        // Routes the item to the current child's onMyOptionsItemSelected and returns false when no
        // child is registered.
        BaseFragment basefragment = (BaseFragment) tabFragmentAdapter.getRegisteredFragment(viewPager.getCurrentItem());

        if (basefragment != null) {
            return basefragment.onMyOptionsItemSelected(item);
        }

        return false;
    }

    /**
     * Wraps one TabItem; its index in tabObjects is both its page and its tab position.
     */
    public class TabObject {
        TabItem item;

        public TabObject(TabItem item){
            this.item = item;
        }


    }
}
