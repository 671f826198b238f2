package com.oblezo.android.pico.settings;

import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

/**
 * Row with a title, an optional subtitle and either a click action or an on/off switch.
 */
public class SettingsSimpleRow extends SettingsBaseRow {
	private CharSequence title;
	private TextView.BufferType bufferType;
	private String subtitle;
	/**
	 * 0 means unset, and the layout's color is kept.
	 */
	private int subtitleColor;
	private SettingsButtonListener buttonListener;
	private SettingsSwitchListener switchListener;
	/**
	 * Only used when a switch listener is set.
	 */
	private boolean switchEnabled;
	private boolean checked;

	public SettingsSimpleRow(int title) {
		// No listener, so the row has no click action.
		this(title, null);
	}

	public SettingsSimpleRow(int title, SettingsButtonListener listener) {
		this(AndroidAdapter.getContext().getString(title), listener);
	}

	public SettingsSimpleRow(String title, SettingsButtonListener listener) {
		this(title, TextView.BufferType.NORMAL, listener);
	}

	public SettingsSimpleRow(CharSequence title, TextView.BufferType bufferType, SettingsButtonListener listener) {
		super(R.layout.settings_popup_row);
		this.title = title;
		this.bufferType = bufferType;
		this.buttonListener = listener;
	}

	public SettingsSimpleRow subtitle(int subtitle) {
		return subtitle(AndroidAdapter.getContext().getString(subtitle));
	}

	public SettingsSimpleRow subtitle(String subtitle) {
		this.subtitle = subtitle;
		return this;
	}

	/**
	 * color is a color value; 0 keeps the layout's own subtitle color.
	 */
	public SettingsSimpleRow subtitle(String subtitle, int color) {
		this.subtitle = subtitle;
		this.subtitleColor = color;
		return this;
	}

	public SettingsSimpleRow acSwitch(boolean checked, SettingsSwitchListener listener) {
		// The switch is enabled by default.
		return acSwitch(true, checked, listener);
	}

	/**
	 * A disabled switch shows its state but cannot be changed.
	 */
	public SettingsSimpleRow acSwitch(boolean enable, boolean checked, SettingsSwitchListener listener) {
		this.switchEnabled = enable;
		this.checked = checked;
		this.switchListener = listener;
		return this;
	}

	@Override
	public void setRow(View v) {
		TextView titleTv = (TextView) v.findViewById(R.id.settings_popup_title);
		TextView subTv = (TextView) v.findViewById(R.id.settings_popup_subtitle);
		LinearLayout button = (LinearLayout) v.findViewById(R.id.settings_button_layout2);

		// A null title shows as empty text.
		titleTv.setText(title != null ? title : "", bufferType);
		if (subtitle != null) {
			subTv.setText(subtitle);
			// 0 is also fully transparent, so that color cannot be set here.
			if (subtitleColor != 0) {
				subTv.setTextColor(subtitleColor);
			}
		} else {
			// With no subtitle the view is removed from the layout, not just left blank.
			subTv.setVisibility(View.GONE);
		}

		// A switch takes precedence: a row with both listeners never gets the click listener.
		if (switchListener != null) {
			if (!switchEnabled) {
				// A disabled switch also gets the nonactive title color.
				titleTv.setTextColor(Color.parseColor(AndroidAdapter.getContext().getString(R.color.switch_setting_main_text_color_nonactive)));
			}
			// A new Switch is added on every setRow; SettingsAdapter inflates a fresh view per
			// row, so each view holds one.
			Switch acSwitch = new Switch(v.getContext());
			acSwitch.setChecked(checked);
			acSwitch.setEnabled(switchEnabled);
			acSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The row keeps the new state so a view built later shows it.
					checked = isChecked;
					switchListener.onChange(SettingsSimpleRow.this, isChecked);
				}
			});
			button.addView(acSwitch);
		} else if (buttonListener != null) {
			// The whole row view takes the click, not just the button area.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					buttonListener.onClick(SettingsSimpleRow.this);
				}
			});
		}
	}

	public interface SettingsButtonListener {
		public void onClick(SettingsSimpleRow row);
	}

	public interface SettingsSwitchListener {
		public void onChange(SettingsSimpleRow row, boolean isChecked);
	}
}
