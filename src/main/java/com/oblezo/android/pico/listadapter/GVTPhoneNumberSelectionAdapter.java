/*
 * Pairs a ListView, found by id in an Activity, with an inner ArrayAdapter over a list of
 * phone-number rows, and highlights at most one selected row. addListRow and clearList change that
 * shared list and then set the same adapter on the ListView again so the list reloads.
 * setSelectedPosition stores the index and notifies the adapter. The inner getView reads
 * currentSelectedPosition from the outer instance to choose each row's background. The context
 * passed in must be an Activity whose content already holds the list, because the constructor
 * casts it and looks the list up by id.
 */
package com.oblezo.android.pico.listadapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.PhoneNumberSelectionRow;

import java.util.ArrayList;

public class GVTPhoneNumberSelectionAdapter {

	
	//Phone number selection stuff
	private ArrayList<PhoneNumberSelectionRow> phoneNumberSelectionList = null;
	
	private PhoneNumberSelectionAdapter m_adapter;
	public ListView listView;
	
	/**
	 * -1 means no selection, so no row matches and every row gets a transparent background.
	 */
	private int currentSelectedPosition = -1;

	
	//Constructor
	public GVTPhoneNumberSelectionAdapter(Context context, int listLayoutID, int rowLayoutID) {
		listView = (ListView) ((Activity)context).findViewById(listLayoutID);
		phoneNumberSelectionList = new ArrayList<PhoneNumberSelectionRow>();
		// The adapter is built over the same ArrayList, so later add and clear calls on
		// phoneNumberSelectionList change what it shows.
		m_adapter = new PhoneNumberSelectionAdapter(context, rowLayoutID, phoneNumberSelectionList);
		listView.setAdapter(m_adapter);
	}
	
	public void addListRow(String phoneNumber) {
		phoneNumberSelectionList.add(new PhoneNumberSelectionRow(phoneNumber));
		// Setting the adapter again makes the ListView reload all rows from the changed list.
		listView.setAdapter(m_adapter);
	}
	
	public void clearList() {
		phoneNumberSelectionList.clear();
		listView.setAdapter(m_adapter);
	}
	
	/**
	 * Returns the row at index and throws IndexOutOfBoundsException when index is outside the
	 * list.
	 */
	public PhoneNumberSelectionRow getUserNameByIndex(int index){
		return phoneNumberSelectionList.get(index);
	}
	
	public void setSelectedPosition(int position) {
		currentSelectedPosition = position;
		m_adapter.notifyDataSetChanged();
	}
	
	//Adapter Class
	private class PhoneNumberSelectionAdapter extends ArrayAdapter<PhoneNumberSelectionRow> {
	    	private ArrayList<PhoneNumberSelectionRow> items;
	    	private Context context;
	    	private int textViewResourceId;
	    	
            public PhoneNumberSelectionAdapter(Context context, int textViewResourceId, ArrayList<PhoneNumberSelectionRow> items) {
                    super(context, textViewResourceId, items);
                    this.context = context;
                    this.items = items;
                    this.textViewResourceId = textViewResourceId;
            }
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                    View v = convertView;
                    if (v == null) {
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // The textViewResourceId given to the constructor is inflated as the whole
                        // row, so that layout must contain
                        // gvt_phone_number_selection_row_textview.
                        v = inflater.inflate(textViewResourceId, null);
                    }
                    PhoneNumberSelectionRow row = items.get(position);
                    if (row != null) {
						TextView phoneNumberText = (TextView) v.findViewById(R.id.gvt_phone_number_selection_row_textview);
						phoneNumberText.setText(row.getPhoneNumber());
						// For example, with position 1 selected, row 1 gets the
						// contact_list_selected colour and every other row is reset to
						// transparent, which also clears highlights left on recycled rows.
						if(position == currentSelectedPosition) {
							v.setBackgroundColor(context.getResources().getColor(R.color.contact_list_selected));	
						} else {
							v.setBackgroundColor(0x00000000);	
						}
						
                    }
                    return v;
            }        
    }
}
