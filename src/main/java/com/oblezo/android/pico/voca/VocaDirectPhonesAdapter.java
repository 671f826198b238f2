/*
 * List adapter that shows each phone's type and number in a row; DirectYourCallActivity feeds it
 * the contact's phones other than the current one.
 */
package com.oblezo.android.pico.voca;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncPhonesTable.SyncPhone;

import java.util.List;

public class VocaDirectPhonesAdapter extends BaseAdapter
{
	private Context context;
	private List<SyncPhone> phones;
	
	public VocaDirectPhonesAdapter(Context context, List<SyncPhone> phones)
	{
		this.context = context;
		// Keeps a reference to the caller's list rather than copying it.
		this.phones = phones;
	}

	@Override
	public int getCount()
	{
		return phones.size();
	}

	@Override
	public Object getItem(int position)
	{
		return phones.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0; item clicks in DirectYourCallActivity look phones up by
		// position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
        // Inflates only when no recycled row is passed in; both text fields are overwritten, so
        // reused rows show the right phone.
        if (v == null) {

            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.voca_direct_your_call_row), null);
        }
        
        SyncPhone phone = phones.get(position);
        
        TextView type = (TextView) v.findViewById(R.id.type);
        type.setText(phone.getType());
        
        TextView number = (TextView) v.findViewById(R.id.number);
        number.setText(phone.getNumber());
        
        return v;
	}

}
