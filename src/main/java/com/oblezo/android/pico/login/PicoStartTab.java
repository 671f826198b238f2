/*
 * Runs the main tabbed screen: a navigation drawer plus a PicoStartTabFragment that shows one tab
 * at a time. onCreate sets up the layout and fragments, then starts the app's background services
 * in a fixed order. Tab changes and notification actions arrive as intent extras. handleIntent
 * applies them from onResume and onNewIntent, and removes them once used. When the
 * check_sim_replaced flag is set, onResume first compares the SIM serial with the stored one and
 * logs out on a mismatch instead of handling the intent. The drawer, key events and the options
 * menu are passed on to the tab fragment.
 */
package com.oblezo.android.pico.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.oblezo.android.engine.SIPAlarmReceiver;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.emergency.EmergencyVoipManager;
import com.oblezo.android.pico.fragments.ContactListFragment;
import com.oblezo.android.pico.fragments.NavigationDrawerFragment;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.fragments.PicoStartTabFragment.TabItem;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.location.LocationUpdater;
import com.oblezo.android.pico.net.WifiManagmentManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.android.pico.ringleader.RingLeaderManager;
import com.oblezo.android.pico.settings.SettingsExit;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.mvutil.Log;

public class PicoStartTab extends BasePicoStart
        implements NavigationDrawerFragment.NavigationDrawerCallbacks
{
  final static String TAG = "PicoStartTab";

  /**
   * Placeholder stored and compared in place of a null SIM serial, so both sides of the equals
   * check in checkSIMReplaced are never null.
   */
  private static final String EMPTY_ID = "0";
  private static final String FRAGMENT_BUNDLE_EXTRA = "FRAGMENT_BUNDLE_EXTRA";
  private static final String FRAGMENT_TAB_ITEM = "FRAGMENT_TAB_ITEM";
  public static final String TAB_CLASS_NAME = "tab_class_name";

  private Bundle savedInstanceState;

  /**
   * Registered in onCreate and unregistered in onDestroy; its body takes no action on a language
   * change.
   */
  private LanguageManager.LanguageChangeCallback languageChangeCallback = new LanguageManager.LanguageChangeCallback()
  {
    @Override
    public void languageChanged()
    {
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Keeps the soft keyboard hidden when the window opens and stops the window from resizing for
    // it.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    // Reset before super.onCreate so that only a value set by the base class during this creation
    // decides whether the rest of startup is skipped.
    stopCurrentAction = false;

    super.onCreate(savedInstanceState);

    if(stopCurrentAction)
    {
      return;
    }

    Log.d(TAG, "onCreate begin");
    this.savedInstanceState = savedInstanceState;

    LanguageManager.registerLanguageChangeCallback(this.languageChangeCallback);

    if(!PhApp.appInit)
    {
      PhApp.init();
    }

    // Must run before the later steps, because it sets this activity as current and creates the
    // tab fragment that handleIntent and onKeyDown use.
    initGui();

    BaseCmmsLoginActivity.initCMMS();

    CallBackHandler.loginStateChangedGUI();

    LanguageManager.getInstance().setCurrentLanguage();

    WifiManagmentManager.getInstance().checkForPopup();

    EmergencyVoipManager.getInstance().start();

    LocationUpdater.getInstance().onStart();

    RingLeaderManager.syncWithServer();

    SIPAlarmReceiver.start();

    CSUtils.setSizes(this);
    GCMWrapper.getInstance().initGCM();
  }

  /**
   * Extras are removed once read, because onResume passes the same getIntent() on every resume;
   * otherwise each resume would repeat the tab change or reopen the conversation.
   */
  private void handleIntent(Intent intent) {
      WifiManagmentManager.getInstance().checkForPopup();
      if(intent != null)
      {
          PicoStartTabFragment.TabItem tabItem = null;
          try
          {
              // A wrong type or a failed read of the extra is swallowed and leaves tabItem null,
              // so the intent falls through to the notification branch.
              tabItem = (TabItem) intent.getSerializableExtra(FRAGMENT_TAB_ITEM);
          }
          catch (Exception e)
          {
          }
          Log.d(TAG, "tabItem = " + tabItem);
          if(tabItem != null)
          {
              intent.removeExtra(FRAGMENT_TAB_ITEM);

              if (mPicoStartTabFragment != null)
              {
                  // The bundle extra is read before it is removed just below; if the fragment does
                  // not exist yet, the tab change is dropped but the extras are still cleared.
                  mPicoStartTabFragment.handleTabChange(tabItem, intent.getBundleExtra(FRAGMENT_BUNDLE_EXTRA));
              }
              intent.removeExtra(FRAGMENT_BUNDLE_EXTRA);
          } else {
              String notificationMessage = intent.getStringExtra("NOTIFICATION_MESSAGE");
              intent.removeExtra("NOTIFICATION_MESSAGE");
              if (null != notificationMessage) {
                  // "newJointer" switches the contact list to its XMPP view and opens that tab.
                  // "share" forwards every extra to the conversation screen. Any other value is
                  // taken as the JID of the conversation to open.
                  if (notificationMessage.equals("newJointer")) {
                      Prefs2.setEnum(Prefs2.PEF.CONTACT_LIST_STATE, ContactListFragment.ContactScreenType.XMPP);
                      startTabWithBundle(PicoStartTabFragment.TabItem.CONTACT_LIST, null);
                  } else if (notificationMessage.equals("share")) {
                      Intent newIntent = new Intent(this, XMPPConversationActivity.class);
                      newIntent.putExtras(intent);
                      startActivity(newIntent);
                  } else {
                      Intent newIntent = new Intent(this, XMPPConversationActivity.class);

                      newIntent.putExtra(BaseToolbarActivity.JID, notificationMessage);
                      startActivity(newIntent);
                  }
              }
          }
      }

  }

  @Override
  public void onPause()
  {
    super.onPause();
    Log.d(TAG, "onPause begin");
  }

  @Override
  public void onResume()
  {
    Log.d(TAG, "onResume() begin");
    super.onResume();
    // Runs again on every resume, not only in onCreate.
    GCMWrapper.getInstance().initGCM();

    if(PicoUtils.getStringBoolean(R.string.check_sim_replaced))
    {
      Log.d("PicoStartTab", "Checking if SIM replaced");
      // On this path the intent is handled inside checkSIMReplaced, and only when the SIM has not
      // changed or no SIM ID was stored yet.
      checkSIMReplaced();
    }
    else
    {
      handleIntent(this.getIntent());
      updateNetworkStatusGUI();
    }
  }

  /*
   * Get current SIM ID [tm.getSimSerialNumber()] and compare actual SIM ID
   * with SIM ID stored in prefs [Prefs2.getSimID()].
   */
  private void checkSIMReplaced()
  {
    String simID;
    String simIDPref;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    // Without READ_PHONE_STATE the serial cannot be read, so the comparison is skipped and the
    // screen goes on as if the SIM had not changed.
    if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
    {
      Log.d(TAG, "SIM ID: " + tm.getSimSerialNumber());
      Log.d(TAG, "SIM ID in prefs: " + Prefs2.getSimID());

      simID = (tm.getSimSerialNumber() == null) ? EMPTY_ID : tm.getSimSerialNumber();
      simIDPref = (Prefs2.getSimID() == null) ? EMPTY_ID : Prefs2.getSimID();

      // First run: nothing is stored yet, so the current serial is saved as the reference and
      // login continues. For example, a phone without a SIM saves "0".
      if(Prefs2.getSimID() == null)
      {
        Log.d(TAG, "SIM ID in prefs is empty");

        if(simID == null)
        {
          Prefs2.setSimID(EMPTY_ID);
          Log.d(TAG, "SIM ID is NULL");
        }
        else
        {
          Prefs2.setSimID(simID);
        }

        handleIntent(this.getIntent());
        updateNetworkStatusGUI();
      }
      else if(!simID.equals(simIDPref))
      {
        Log.d(TAG, "SIM ID from prefs and actual SIM ID are not equal");

        Prefs2.setSimID(simID);

        // With CMMS enabled, logout goes through an asynchronous task that also receives the new
        // serial; otherwise it logs out directly.
        if(PicoUtils.getStringBoolean(R.string.cmms_enable))
        {
          new SettingsExit.CmmsLogoutTask(this, true, simID).execute();
        }
        else
        {
          SettingsExit.logout(true);
        }

      }
      else
      {
        Log.d(TAG, "SIM ID from prefs and actual SIM ID are equal, continue login");

        handleIntent(this.getIntent());
        updateNetworkStatusGUI();
      }
    }
    else
    {
      handleIntent(this.getIntent());
      updateNetworkStatusGUI();
    }
  }

  @Override
  protected void onDestroy()
  {
    Log.d(TAG, "onDestroy() begin");

    LanguageManager.unregisterLanguageChangeCallback(this.languageChangeCallback);

    super.onDestroy();
  }

  private PicoStartTabFragment mPicoStartTabFragment;

  private void initGui()
  {
    PhApp.setCurrentActivity(this);
    setupMainActivity();
  }

  public void onFragmentSelected(int menuID)
  {
    Log.d("BBB", "onFragmentSelected: " + menuID);
  }

  private void setupMainActivity()
  {

    setContentView(R.layout.main_tab);
    FragmentManager fragmentManager = getSupportFragmentManager();
    mNavigationDrawerFragment = (NavigationDrawerFragment) fragmentManager.findFragmentById(R.id.navigation_drawer);
    mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout),toolBar);

    FragmentTransaction mFragmentTransaction = fragmentManager.beginTransaction();

    // A new fragment is made on each call and replaces whatever the container held.
    mPicoStartTabFragment = new PicoStartTabFragment();
    mFragmentTransaction.replace(R.id.container, mPicoStartTabFragment).commit();

  }

  private NavigationDrawerFragment mNavigationDrawerFragment;

  public boolean isCurrentTab(TabItem tabItem)
  {
    return mPicoStartTabFragment.isCurrentTab(tabItem);
  }

  /**
   * NEW_TASK lets the intent start from a context that is not an Activity. SINGLE_TOP and
   * REORDER_TO_FRONT bring back a running instance, which then receives the extras in onNewIntent
   * and handleIntent.
   */
  public static Intent getIntentForTabItem(TabItem tabItem, Bundle bundle)
  {
    Intent intent = new Intent(AndroidAdapter.getContext(), PicoStartTab.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    intent.putExtra(FRAGMENT_BUNDLE_EXTRA, bundle);
    intent.putExtra(FRAGMENT_TAB_ITEM, tabItem);

    return intent;
  }

  public static void startTabWithBundle(TabItem tabItem, Bundle bundle)
  {
    // When the secure client option is configured, only a toast is shown and no tab is opened.
    if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client))
    {
      Toast.makeText(AndroidAdapter.getContext(), AndroidAdapter.getContext().getString(R.string.secure_client_app_configured), Toast.LENGTH_LONG).show();
    }
    else
    {
      AndroidAdapter.getContext().startActivity(getIntentForTabItem(tabItem, bundle));
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // The new intent is handled directly; getIntent() still returns the intent that first
      // started the activity.
      handleIntent(intent);

  }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Log.d("BBB", "Item selected: "+position);
        switch (position) {
            case 0:
                startTabWithBundle(PicoStartTabFragment.TabItem.DIALPAD, null);
                break;
            case 1:
                startTabWithBundle(PicoStartTabFragment.TabItem.RECENT_CALLS, null);
                break;
            case 2:
                startTabWithBundle(PicoStartTabFragment.TabItem.CONTACT_LIST, null);
                break;
            case 3:
                startTabWithBundle(PicoStartTabFragment.TabItem.XMPP_RECENTS, null);
                break;
            case 4:
                startTabWithBundle(PicoStartTabFragment.TabItem.SETTINGS, null);
                break;
        }
    }


  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    Log.d(TAG, "On save instance");
    // super is intentionally not called
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
      Log.d(TAG, "Onkeydown");
      // The tab fragment gets each key first; the base class only sees keys the fragment does not
      // consume.
      boolean ret = mPicoStartTabFragment.onKeyDown(keyCode, event);

    if(!ret)
    {
      return super.onKeyDown(keyCode, event);
    }
    else
    {
      return true;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    Log.d(TAG, "onPrepareOptionsMenu menu for: " + this.getClass().getSimpleName());

    // The fragment adjusts the menu first, and the menu it returns goes to the base class.
    return super.onPrepareOptionsMenu(mPicoStartTabFragment.onMyPrepareOptionsMenu(menu));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Log.d(TAG, "item.getItemId()2: " + item.getItemId());
    switch (item.getItemId())
    {
    }
    return super.onOptionsItemSelected(item);
  }


}
