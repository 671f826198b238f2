package com.oblezo.android.pico.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The settings list: each row of the adapter shows its title and subtitle, a switch row hands its
 * new state to its listener, a click row its click, and a disabled switch cannot be changed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class SettingsRowsTest {

	@Test
	public void rowsReportSwitchAndClick() {
		Application app = RuntimeEnvironment.getApplication();
		AndroidAdapter.init(app, false);
		final List<Boolean> changes = new ArrayList<Boolean>();
		// A one-element array, because the anonymous listener can only capture an effectively
		// final local but must still count clicks.
		final int[] clicks = new int[1];
		List<SettingsBaseRow> rows = new ArrayList<SettingsBaseRow>();
		rows.add(new SettingsSimpleRow("Stun", null).acSwitch(false, new SettingsSimpleRow.SettingsSwitchListener() {
			@Override
			public void onChange(SettingsSimpleRow row, boolean isChecked) {
				changes.add(isChecked);
			}
		}));
		rows.add(new SettingsSimpleRow("About", new SettingsSimpleRow.SettingsButtonListener() {
			@Override
			public void onClick(SettingsSimpleRow row) {
				clicks[0]++;
			}
		}).subtitle("v1"));
		// The two booleans are passed as they stand; the assertions below expect this switch to
		// show checked and not enabled.
		rows.add(new SettingsSimpleRow("3G", null).acSwitch(false, true, new SettingsSimpleRow.SettingsSwitchListener() {
			@Override
			public void onChange(SettingsSimpleRow row, boolean isChecked) {
				changes.add(isChecked);
			}
		}));
		SettingsAdapter adapter = new SettingsAdapter(app, rows);
		FrameLayout parent = new FrameLayout(app);
		assertEquals(3, adapter.getCount());

		// A null convertView makes every row inflate a fresh view, so no view is reused across row
		// kinds.
		View switchRow = adapter.getView(0, null, parent);
		assertEquals("Stun", ((TextView) switchRow.findViewById(R.id.settings_popup_title)).getText().toString());
		// No subtitle was set on this row, so the subtitle view must be gone rather than shown
		// empty.
		assertEquals(View.GONE, switchRow.findViewById(R.id.settings_popup_subtitle).getVisibility());
		// The switch is found as the first child of settings_button_layout2; any view placed
		// before it in the layout breaks this cast.
		Switch sw = (Switch) ((LinearLayout) switchRow.findViewById(R.id.settings_button_layout2)).getChildAt(0);
		assertFalse(sw.isChecked());
		// The click turns the switch from unchecked to checked, so exactly one change, true, must
		// reach the listener.
		sw.performClick();
		assertEquals(1, changes.size());
		assertTrue(changes.get(0));

		View clickRow = adapter.getView(1, null, parent);
		assertEquals("v1", ((TextView) clickRow.findViewById(R.id.settings_popup_subtitle)).getText().toString());
		// The click goes to the whole row view, not to a view inside it.
		clickRow.performClick();
		assertEquals(1, clicks[0]);

		View disabledRow = adapter.getView(2, null, parent);
		Switch disabled = (Switch) ((LinearLayout) disabledRow.findViewById(R.id.settings_button_layout2)).getChildAt(0);
		assertTrue(disabled.isChecked());
		assertFalse(disabled.isEnabled());
	}
}
