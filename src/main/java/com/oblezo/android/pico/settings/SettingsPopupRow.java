/*
 * Settings row with a title, an optional subtitle and a tap action. The `active` flag picks the
 * text colors and decides whether the listener is kept at all.
 */
package com.oblezo.android.pico.settings;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

public class SettingsPopupRow extends SettingsBaseRow {
	private String title;
	private String subtitle;
	private boolean active;
	private SettingsButtonListener buttonListener;
	
	
	/**
	 * Passes an empty subtitle, which stays visible; only a null subtitle hides the subtitle view.
	 */
	public SettingsPopupRow(String title, boolean active, SettingsButtonListener listener){
		this(title, "", active, listener);
		
	}
	
	public SettingsPopupRow(String title, String subtitle, boolean active, SettingsButtonListener listener){
		super(R.layout.settings_popup_row);

		this.title = title;
		this.subtitle = subtitle;
		this.active = active;
		// An inactive row drops its listener, so `setRow` leaves the row with no click handler.
		if (active){
			this.buttonListener = listener;
		}
	}
	
	@Override
	public void setRow(View v) {	
		
		TextView titleTv = (TextView)v.findViewById(R.id.settings_popup_title);
		TextView subTv = (TextView)v.findViewById(R.id.settings_popup_subtitle);
		if(active){
			// Color resources are read as strings and then parsed, so each must hold a form that
			// `Color.parseColor` accepts, such as #RRGGBB.
			titleTv.setTextColor(Color.parseColor(AndroidAdapter.getContext().getString(R.color.switch_setting_main_text_color)));
			subTv.setTextColor(Color.parseColor(AndroidAdapter.getContext().getString(R.color.switch_setting_subtext_color)));
		}
		else{
			titleTv.setTextColor(Color.parseColor(AndroidAdapter.getContext().getString(R.color.switch_setting_main_text_color_nonactive)));
			subTv.setTextColor(Color.parseColor(AndroidAdapter.getContext().getString(R.color.switch_setting_subtext_color_nonactive)));
		}
		LinearLayout button = (LinearLayout) v.findViewById(R.id.settings_button_layout2);
		if(buttonListener!=null){
		button.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	buttonListener.onClick(SettingsPopupRow.this);
		    }
		});
		}
		else{
			// Removes any handler that an earlier bind set on this view.
			button.setOnClickListener(null);
		}
		if (title!=null){
			titleTv.setText(title);
		}
		else{
			titleTv.setText("");
		}
		if (subtitle!=null){
			subTv.setText(subtitle);
		}
		else{
			subTv.setText("");
			// A null subtitle hides the view and collapses its space in the layout.
			subTv.setVisibility(View.GONE);
		}
	}
	public interface SettingsButtonListener{
		public void onClick(SettingsPopupRow settingsPopupRow);
	}
}
