/*
 * Shows one row per codec, with a checkbox labelled by the codec's getCdc string and an editable
 * text field holding its pt value. Ticking the checkbox first stores the enabled flag on the row,
 * then calls MVPhoneCommands.setCodecsForCms, then saves through CodecManager, in that order. A
 * new pt value is written back to the codec only when Enter is pressed in the field.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.codec.CodecManager;

import java.util.ArrayList;
import java.util.List;

public class CodecsListAdapter extends BaseAdapter{
	private final Context context;

	private List<CodecManager.CodecRow> codecs = new ArrayList<CodecManager.CodecRow>();

	public CodecsListAdapter(Context context, List<CodecManager.CodecRow> codecs) {
		this.context = context;
		this.codecs = codecs;
	}

	@Override
	public int getCount() {
		return codecs.size();
	}

	@Override
	public Object getItem(int position) {
		return codecs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		
		final CodecManager.CodecRow codec = codecs.get(position);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.codec_row), null);
		} else {
			rowView = convertView;
		}
		
		final CheckBox cb = (CheckBox)rowView.findViewById(R.id.codec_cb);	
		String fullMime = codec.codec.getCdc();
		cb.setText(fullMime);
		cb.setChecked(codec.isEnabled());
		// The listener is set again on every bind and captures the current codec, so a recycled
		// checkbox changes the codec now shown rather than the one it showed before.
		cb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				codec.setEnable(cb.isChecked());
				MVPhoneCommands.setCodecsForCms();	
				CodecManager.getInstance().saveCodecs();
			}
		});
		final EditText pt = (EditText)rowView.findViewById(R.id.pt_et);
		pt.setText(String.valueOf(codec.codec.getPt()));
		// Only the key-down of Enter is handled and consumed by returning true. Other keys return
		// false, so normal typing in the field continues.
		pt.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;

				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					if(keyCode == KeyEvent.KEYCODE_ENTER) {
						try {
							// Text that is not a number, such as "abc", makes parseInt throw. The
							// exception is swallowed, pt keeps its old value, and Enter is still
							// consumed.
							codec.codec.setPt(Integer.parseInt(pt.getText().toString()));
						} catch (Throwable t) {
						}
						ret = true;
					}
				}
				return ret;
			}
		});
		
		return rowView;
	}
}
