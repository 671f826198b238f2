package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.support.v4.app.Fragment;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.FacebookActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.fragments.SettingsFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.ShadowDrawableInflaterLoader;
import com.oblezo.android.pico.settings.SettingsAdapter;
import com.oblezo.android.pico.settings.SettingsBaseRow;
import com.oblezo.android.pico.settings.SettingsManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Social: the settings' social networks row opens the Facebook screen, which, with nobody signed
 * in to Facebook (the SDK stand-in), offers the login and no refresh.
 * At first start the same screen can be skipped to the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowDrawableInflaterLoader.class)
public class MiscSocialFeatureTest {

	@Test
	public void facebookScreenOffersLoginWhenNotSignedIn() throws Exception {
		ActivityController<PicoStartTab> tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS);
		Application app = RuntimeEnvironment.getApplication();
		SettingsFragment settings = null;
		// The settings fragment may be at the top level or one level down inside another fragment,
		// so both levels are searched.
		for (Fragment f : tabs.get().getSupportFragmentManager().getFragments()) {
			if (f instanceof SettingsFragment) {
				settings = (SettingsFragment) f;
			}
			// A null child list is skipped.
			if (f.getChildFragmentManager().getFragments() != null) {
				for (Fragment c : f.getChildFragmentManager().getFragments()) {
					if (c instanceof SettingsFragment) {
						settings = (SettingsFragment) c;
					}
				}
			}
		}
		assertNotNull(settings);
		// this brand hides the row (no Facebook app id): list every row, as the settings' test switch does
		Field m = SettingsFragment.class.getDeclaredField("manager");
		m.setAccessible(true);
		SettingsManager manager = (SettingsManager) m.get(settings);
		Field t = SettingsManager.class.getDeclaredField("test");
		t.setAccessible(true);
		t.set(manager, true);
		manager.refresh();
		SettingsAdapter adapter = (SettingsAdapter) ((ListView) settings.getView().findViewById(R.id.settings_list)).getAdapter();
		int position = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			// The row is found by its TAG rather than by position, because the set of rows depends
			// on the brand.
			if ("SettingsManager-facebook".equals(((SettingsBaseRow) adapter.getItem(i)).getTAG())) {
				position = i;
			}
		}
		assertTrue(position >= 0);
		// The row's view is built against a throwaway parent and clicked directly, without laying
		// out the list.
		adapter.getView(position, null, new FrameLayout(app)).performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), opened.getComponent().getClassName());

		// an installed app is signed; the screen logs its key hash
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new android.content.pm.Signature[] { new android.content.pm.Signature("3082") };
		// The signature set above is in place before setup, when the screen logs the key hash.
		ActivityController<FacebookActivity> fb = Robolectric.buildActivity(FacebookActivity.class, opened).setup();
		assertEquals(View.VISIBLE, fb.get().findViewById(R.id.login_button).getVisibility());
		assertEquals(View.GONE, fb.get().findViewById(R.id.facebook_refresh_btn).getVisibility());
		// Skip is shown only when the screen opens at first start, so it is hidden here.
		assertEquals(View.GONE, fb.get().findViewById(R.id.skip_btn).getVisibility());
		fb.pause().stop().destroy();

		// START_APP marks the first start, which shows skip.
		FacebookActivity first = Robolectric.buildActivity(FacebookActivity.class,
				new Intent(app, FacebookActivity.class).putExtra(FacebookActivity.START_APP, true)).setup().get();
		first.findViewById(R.id.skip_btn).performClick();
		assertTrue(first.isFinishing());
		// Skipping goes on to the main tabs.
		assertEquals(PicoStartTab.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
