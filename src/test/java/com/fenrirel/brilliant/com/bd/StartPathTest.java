/*
 * Drives the app's start-up path under Robolectric. startSplash grants the permission set, sets up
 * SplashActivity and pumps the main looper until the splash has started a next activity, then
 * returns that intent. signIn writes the account, the language resource and the app state that
 * make the splash route to the main tabs. startTabs chains both, checks the route and sets up
 * PicoStartTab from the routed intent. Tests that need calls or a saved filter seed CallsTable and
 * Prefs2 before startTabs, then switch to the recents tab with a new intent and inspect its list,
 * its menu or its buttons.
 */
package com.fenrirel.brilliant.com.bd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.oblezo.android.media.service.AudioEngineService;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.upc.CallDetailsActivity;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.LoginManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/**
 * The program's start: BrandApp comes up, the splash screen asks for the permissions and, on a
 * first start, opens the login screen of the configured flow; once signed in, a later start goes
 * straight to the main tabs, whose recents tab lists the calls made and shows no button that does
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class StartPathTest {

	/**
	 * Granted before every splash start, so no test stops at a permission request.
	 */
	private static final String[] PERMISSIONS = { "android.permission.READ_PHONE_STATE",
			"android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS",
			"android.permission.RECORD_AUDIO", "android.permission.CAMERA",
			"android.permission.ACCESS_FINE_LOCATION" };

	/** Starts the splash screen and returns the activity it routes to. */
	static Intent startSplash() throws InterruptedException {
		return startSplash(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
	}

	/** The same, for the given start of the splash screen. */
	static Intent startSplash(Intent splash) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(PERMISSIONS);
		// setup drives the splash through create, start and resume before the loop below starts
		// waiting for its route.
		Robolectric.buildActivity(SplashActivity.class, splash).setup();
		// a cold start holds the splash about a second before routing
		for (int i = 0; i < 50 && shadowOf(app).peekNextStartedActivity() == null; i++) {
			// Each round sleeps 100 ms of real time and then runs whatever the main looper has
			// queued. After 50 rounds, about five seconds, the loop gives up and the assertNotNull
			// below fails.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// getNextStartedActivity removes the intent from the queue, unlike the peek used in the
		// loop, so a later start in the same test sees only its own routing.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	@Test
	public void firstStartOpensTheLoginScreen() throws Exception {
		// The app must begin closed, otherwise the splash would route as if signed in.
		assertEquals(LoginManager.AppLoginState.CLOSED, LoginManager.getAppState());
		Intent next = startSplash();
		// Compares against whichever login activity LoginClassification names for the configured
		// flow, not a fixed class.
		assertEquals(LoginClassification.getLoginActivity().getName(), next.getComponent().getClassName());
	}

	/** What a sign-in leaves behind: the account, the language file and the app left open. */
	static void signIn() {
		signIn("alice");
	}

	static void signIn(String user) {
		Prefs.setUserName(user);
		Prefs.setDomain("example.test");
		// The customer id is the user name joined to the domain set on the previous line.
		Prefs.setCustomerId(user + "@example.test");
		// Must follow setCustomerId, because the activation flag is keyed by the id read back
		// here.
		Prefs.setActivated(Prefs.getCustomerId(), true);
		Prefs.setRememberMe(true);
		ResourceManager.getInstance().setLanguageID(ResourceManager.getLocalLanguage());
		ResourceManager.getInstance().setVersion(1);
		// The language id and version are set first, because saveSto persists the resource state
		// as it stands at this point.
		ResourceManager.getInstance().saveSto();
		// Marked ACTIVE last, once the account and language data it relies on are in place.
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
	}

	/** Starts the signed-in app and opens the main tabs it routes to. */
	static ActivityController<PicoStartTab> startTabs() throws InterruptedException {
		return startTabs(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
	}

	/** The same, for the given start of the splash screen. */
	static ActivityController<PicoStartTab> startTabs(Intent splash) throws InterruptedException {
		// Signing in must come before the splash starts, since the splash routes on the state left
		// by signIn.
		signIn();
		Intent next = startSplash(splash);
		assertEquals(PicoStartTab.class.getName(), next.getComponent().getClassName());

		// the app's audio engine service, bound as on a device
		Application app = RuntimeEnvironment.getApplication();
		// Registers the binder of a created AudioEngineService for its component name, so a
		// bindService call from the tabs connects to it. It has to be registered before the tabs
		// are built.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioEngineService.class),
				Robolectric.buildService(AudioEngineService.class).create().get().onBind(null));
		// Built from the intent the splash produced, so anything the splash put on it reaches the
		// tabs.
		ActivityController<PicoStartTab> tabs = Robolectric.buildActivity(PicoStartTab.class, next).setup();
		// Runs work that setup posted to the main looper, such as fragment transactions, before
		// the caller inspects the tabs.
		shadowOf(Looper.getMainLooper()).idle();
		return tabs;
	}

	@Test
	public void signedInStartOpensTheMainTabs() throws Exception {
		PicoStartTab tabs = startTabs().get();
		assertTrue(tabs.isCurrentTab(PicoStartTabFragment.TabItem.DIALPAD));
	}

	@Test
	public void recentsTabListsTheCallsMadeAndTheirDetails() throws Exception {
		long now = System.currentTimeMillis();
		// Seeded before startTabs so the recents list finds the call when it first loads. The call
		// starts a minute before now and ends at now.
		CallsTable.getInstance().addCall(new CallEntry("5551234", now - 60000, now, 2, "Bob", "out-1", null));

		ActivityController<PicoStartTab> tabs = startTabs();
		// Delivers the tab intent to the running activity instead of starting a new one.
		tabs.newIntent(PicoStartTab.getIntentForTabItem(PicoStartTabFragment.TabItem.RECENT_CALLS, null));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tabs.get().isCurrentTab(PicoStartTabFragment.TabItem.RECENT_CALLS));

		ListView list = (ListView) tabs.get().findViewById(R.id.recentcalls_listview);
		// Exactly one row shows the single seeded call.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("5551234", ((CallEntry) list.getAdapter().getItem(0)).phoneNumber);

		// a tap opens the call's details
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent details = EngineServers.nextScreen(CallDetailsActivity.class);
		// The details screen is set up from the intent the click produced, and its list must hold
		// that one call.
		ListView calls = (ListView) Robolectric.buildActivity(CallDetailsActivity.class, details).setup().get().findViewById(R.id.listView1);
		assertEquals(1, calls.getAdapter().getCount());
	}

	@Test
	public void startOnTheRecentsTabOpensTheRecentsTab() throws Exception {
		Intent splash = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
				.putExtra(SplashActivity.FIRST_ACTIVITY_TO_DISPLAY, PicoStartTabFragment.TabItem.RECENT_CALLS.name());
		PicoStartTab tabs = startTabs(splash).get();
		assertTrue(tabs.isCurrentTab(PicoStartTabFragment.TabItem.RECENT_CALLS));
	}

	@Test
	public void deleteAllUnderTheMissedCallsFilterKeepsTheOtherCalls() throws Exception {
		long now = System.currentTimeMillis();
		CallsTable.getInstance().addCall(new CallEntry("5551234", now - 60000, now - 50000, 2, "Bob", "out-1", null));
		// The second call has a different type value (3) and a start equal to its end, unlike the
		// first call.
		CallsTable.getInstance().addCall(new CallEntry("5555678", now - 40000, now - 40000, 3, "Carol", "missed-1", null));
		// the missed calls filter, as the last run left it
		Prefs2.setInt(Prefs2.PF.RECENTS_CALLS_STATE, 3);

		ActivityController<PicoStartTab> tabs = startTabs();
		tabs.newIntent(PicoStartTab.getIntentForTabItem(PicoStartTabFragment.TabItem.RECENT_CALLS, null));
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) tabs.get().findViewById(R.id.recentcalls_listview);
		// With the saved filter applied, only one of the two seeded calls is listed.
		assertEquals(1, list.getAdapter().getCount());

		// onPrepareOptionsMenu fills a fresh RoboMenu. The loop then clicks the item whose title
		// matches the delete-all string, and clicks nothing if no title matches.
		RoboMenu menu = new RoboMenu(tabs.get());
		tabs.get().onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (tabs.get().getString(R.string.recent_delete_all).equals(menu.getItem(i).getTitle().toString()))
				shadowOf(tabs.get()).clickMenuItem(menu.getItem(i).getItemId());
		// Only the call hidden by the filter is left, so delete-all removed just the listed calls.
		List<CallEntry> left = CallsTable.getInstance().getCalls(0);
		assertEquals(1, left.size());
		assertEquals("5551234", left.get(0).phoneNumber);
	}

	/** The buttons under view that are shown but have no click listener. */
	private static List<View> deadButtons(View view, List<View> dead) {
		// Walks the tree depth-first: groups are only descended into, and leaves are checked.
		// Every level adds to the same list.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				deadButtons(((ViewGroup) view).getChildAt(i), dead);
		else if ((view instanceof Button || view instanceof ImageButton) && view.isShown() && !view.hasOnClickListeners())
			dead.add(view);
		// The list is returned so the assertion can compare it with an empty list, and a failure
		// then prints the offending views.
		return dead;
	}

	@Test
	public void recentsScreenShowsNoButtonThatDoesNothing() throws Exception {
		ActivityController<PicoStartTab> tabs = startTabs();
		tabs.newIntent(PicoStartTab.getIntentForTabItem(PicoStartTabFragment.TabItem.RECENT_CALLS, null));
		shadowOf(Looper.getMainLooper()).idle();
		// The list view's parent serves as the root of the recents screen.
		View recents = (View) tabs.get().findViewById(R.id.recentcalls_listview).getParent();
		assertTrue(recents.isShown());
		assertEquals(new ArrayList<View>(), deadButtons(recents, new ArrayList<View>()));
	}
}
