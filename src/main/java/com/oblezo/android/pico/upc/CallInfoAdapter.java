/*
 * Turns each call entry for a number into a list row showing its duration, the number, its start
 * date and time, and an icon for the call's direction. getView reuses the recycled row when one is
 * passed in, or else inflates the layout chosen by getCorrectLayout. It then reads the entry at
 * the same position from the list given to the constructor and fills every field of the row, so
 * nothing from a recycled row's earlier use is left behind.
 */
package com.oblezo.android.pico.upc;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.mvutil.GeneralUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CallInfoAdapter extends ArrayAdapter<CallEntry> {
	/**
	 * Kept to look up the inflater service, strings and drawables while building rows.
	 */
	private final Context context;
	private List<CallEntry> calls = new ArrayList<CallEntry>();

	public CallInfoAdapter(Activity context, List<CallEntry> calls) {
		super(context, R.layout.call_info_row, calls);
		this.context = context;

		// The same list is handed to the superclass, so the row count it reports matches the
		// positions read in getView.
		this.calls = calls;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int id = BaseToolbarActivity.getCorrectLayout(R.layout.call_info_row);
			view = vi.inflate(id, null);
		}

		CallEntry call = calls.get(position);

		TextView durationTv = (TextView) view.findViewById(R.id.duration_tv);
		// The duration is end minus start in milliseconds, formatted as a clock time in GMT so no
		// zone offset is added; for example 125000 ms gives 00:02:05.
		Date date = new Date(call.endTime - call.startTime);
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("HH:mm:ss");
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		durationTv.setText(dateFormatGmt.format(date));

		TextView numberTv = (TextView) view.findViewById(R.id.number_tv);
		numberTv.setText(call.phoneNumber);

		TextView dateTv = (TextView) view.findViewById(R.id.date_tv);
		String dateStr = context.getString(R.string.date_format);
		date = new Date(call.startTime);

		// Start time is shown as the date, in the app's date_format pattern, then a comma and the
		// formatted time.
		String dateAndTime = GeneralUtils.getCurrentDate(context, date, dateStr) + ", " + GeneralUtils.getFormatedTime(context, date);
		dateTv.setText(dateAndTime);

		ImageView callIVImage = (ImageView) view.findViewById(R.id.callIV);

		int callTypeDraw;
		// Incoming and outgoing calls get their own icons; missed calls and any other type use the
		// missed icon.
		switch (call.callType) {
			case INCOMING:
				callTypeDraw = R.drawable.recentincoming;
				break;
			case OUTGOING:
				callTypeDraw = R.drawable.recentoutgoing;
				break;
			case MISSED:
				callTypeDraw = R.drawable.recentmissed;
				// Overwrites the duration set above, so missed rows show an empty duration while
				// every other type keeps it.
				durationTv.setText("");
				break;
			default:
				callTypeDraw = R.drawable.recentmissed;
				break;
		}

		callIVImage.setBackgroundDrawable(this.context.getResources().getDrawable(callTypeDraw));
		return view;
	}

}
