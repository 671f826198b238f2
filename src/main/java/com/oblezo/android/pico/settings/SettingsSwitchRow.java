package com.oblezo.android.pico.settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.oblezo.android.pico.R;

/**
 * Row with a title, an optional subtitle and an on/off switch.
 */
public class SettingsSwitchRow extends SettingsBaseRow {
	private String title;
	private String subtitle;
	private boolean checked;
	private SettingsSwitchListener switchListener;

	public SettingsSwitchRow(String title) {
		super(R.layout.settings_popup_row);
		this.title = title;
	}

	/**
	 * The switch only exists once setRow builds it, so the state and listener given here apply
	 * from the next bind.
	 */
	public SettingsSwitchRow acSwitch(boolean checked, SettingsSwitchListener listener) {
		this.checked = checked;
		this.switchListener = listener;
		return this;
	}

	public SettingsSwitchRow subtitle(String subtitle) {
		this.subtitle = subtitle;
		return this;
	}

	@Override
	public void setRow(View v) {
		TextView titleTv = (TextView) v.findViewById(R.id.settings_popup_title);
		TextView subTv = (TextView) v.findViewById(R.id.settings_popup_subtitle);
		LinearLayout button = (LinearLayout) v.findViewById(R.id.settings_button_layout2);

		// A null title shows as empty text.
		titleTv.setText(title != null ? title : "");
		if (subtitle != null) {
			subTv.setText(subtitle);
		} else {
			// Without a subtitle the view is hidden, not left blank.
			subTv.setVisibility(View.GONE);
		}

		Switch acSwitch = new Switch(v.getContext());
		acSwitch.setChecked(checked);
		acSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Keeps checked in step with the switch, so a later setRow shows the user's last
				// choice.
				checked = isChecked;
				if (switchListener != null) {
					switchListener.onChange(SettingsSwitchRow.this, isChecked);
				}
			}
		});
		button.addView(acSwitch);
	}

	public interface SettingsSwitchListener {
		public void onChange(SettingsSwitchRow row, boolean isChecked);
	}
}
