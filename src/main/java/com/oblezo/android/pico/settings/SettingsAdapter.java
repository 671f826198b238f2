package com.oblezo.android.pico.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter of the settings rows: each row inflates its own layout and fills it in setRow.
 */
public class SettingsAdapter extends BaseAdapter {
	private Context context;
	private List<SettingsBaseRow> rows;

	public SettingsAdapter(Context context, List<SettingsBaseRow> rows) {
		this.context = context;
		this.rows = rows;
	}

	public void updateList(List<SettingsBaseRow> rows) {
		// Only swaps the list; the view refreshes after notifyDataSetChanged is called.
		this.rows = rows;
	}

	@Override
	public int getCount() {
		// The list must not be null; the constructor and updateList take it as given.
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when rows are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows differ in layout, so every row gets a view of its own.
		SettingsBaseRow row = rows.get(position);
		View v = row.inflate(context);
		row.setRow(v);
		return v;
	}
}
