package com.oblezo.android.pico.listadapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.data.CountrySelectionRow;

import java.util.ArrayList;

/**
 * The country list of the login country selection: one row per country with its name and flag.
 */
public class UPCCountrySelectionAdapter {

	private ArrayList<CountrySelectionRow> countrySelectionList = null;
	private CountrySelectionAdapter m_adapter;
	public ListView listView;

	public UPCCountrySelectionAdapter(Context context, int listLayoutID, int rowLayoutID) {
		// The context must be an Activity whose layout already holds the list, or the cast or
		// setAdapter fails.
		listView = (ListView) ((Activity) context).findViewById(listLayoutID);
		countrySelectionList = new ArrayList<CountrySelectionRow>();
		// The adapter shares this list, so rows added later show through it.
		m_adapter = new CountrySelectionAdapter(context, rowLayoutID, countrySelectionList);
		listView.setAdapter(m_adapter);
	}

	public void addListRow(String countryName, String countryID, int countryImage) {
		countrySelectionList.add(new CountrySelectionRow(countryName, countryID, countryImage));
		// Setting the adapter again makes the list redraw with the new row.
		listView.setAdapter(m_adapter);
	}

	private class CountrySelectionAdapter extends ArrayAdapter<CountrySelectionRow> {
		private ArrayList<CountrySelectionRow> items;
		private Context context;
		private int textViewResourceId;

		public CountrySelectionAdapter(Context context, int textViewResourceId, ArrayList<CountrySelectionRow> items) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.items = items;
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row view when there is one and inflates the row layout only when
			// there is none.
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(textViewResourceId, null);
			}
			CountrySelectionRow row = items.get(position);
			// The country is shown in the row's first child, or the row itself, only when that
			// view is a TextView; other layouts stay blank.
			View first = v instanceof ViewGroup ? ((ViewGroup) v).getChildAt(0) : v;
			if (row != null && first instanceof TextView) {
				TextView countryText = (TextView) first;
				countryText.setText(row.getCountryName());
				// Flag drawn to the left of the name at its own size.
				countryText.setCompoundDrawablesWithIntrinsicBounds(row.getCountryImage(), 0, 0, 0);
			}
			return v;
		}
	}
}
