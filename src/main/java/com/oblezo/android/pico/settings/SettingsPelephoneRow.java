/*
 * Settings row that opens `PelephoneInActivity` when tapped and shows the on/off state of a flag
 * stored in `Prefs2`.
 */
package com.oblezo.android.pico.settings;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.pico.PelephoneInActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs2;

public class SettingsPelephoneRow extends SettingsBaseRow {
	/**
	 * Must be an `Activity` because the row starts an activity from it and resolves strings and
	 * colors through it.
	 */
	private Activity context;
	
	public SettingsPelephoneRow(Activity context) {
		super(R.layout.settings_pelephone_row);
		this.context = context;
	}
	
	@Override
	public void setRow(View v) {
		LinearLayout colorLayout = (LinearLayout) v.findViewById(R.id.pelephone_in_layout_color);
		LinearLayout btn = (LinearLayout) v.findViewById(R.id.LinearLayout_pelephone_in);
		
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Launched with an explicit intent; the row does not wait for a result.
				context.startActivity(new Intent(context, PelephoneInActivity.class));
			}
		});
		
		// The flag is read each time `setRow` runs, so rebinding the row after returning from the
		// activity shows the new state.
		boolean enabled = Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED);
		TextView tv = (TextView) v.findViewById(R.id.in_screen_color_text);
		TextView  title = (TextView) v.findViewById(R.id.in_screen_color_text_title);
		TextView headline = (TextView) v.findViewById(R.id.button_pelephone_in);
		
		headline.setText(context.getString(R.string.settings_pelephone_in));
		
		// Both branches set the same three things (title, background color and text), so a view
		// that is bound again never keeps the other state's values.
		if (enabled) {
			title.setText(context.getString(R.string.pelephone_in_text_on_title));
			colorLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.pelephone_on_color_bg));
			tv.setText(context.getString(R.string.pelephone_in_text_on));
		} else {
			String tmp = context.getString(R.string.pelephone_in_text_off_title);
			title.setText(tmp);
			colorLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.pelephone_off_color));
			tv.setText(context.getString(R.string.pelephone_in_text_off));
		}
	}
}
