/*
 * Base for one settings row. A subclass passes its layout id, `inflate` builds the view from that
 * id through `BaseToolbarActivity.getCorrectLayout`, and `setRow` then binds data onto that view.
 */
package com.oblezo.android.pico.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.oblezo.android.pico.BaseToolbarActivity;

public abstract class SettingsBaseRow {
	private String tag;
	private final int resourceId;
	
	public SettingsBaseRow(int resourceId){
		this.resourceId = resourceId;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public String getTAG() {
		return tag;
	}
	
	public View inflate(Context context){
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		// The view is inflated with no parent, so the caller must attach it.
		return vi.inflate(BaseToolbarActivity.getCorrectLayout(resourceId), null);
	}
	
	public abstract void setRow(View v);
}
