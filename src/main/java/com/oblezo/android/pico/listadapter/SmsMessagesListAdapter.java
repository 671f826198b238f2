/*
 * Shows a conversation as chat rows, inflating an outgoing or incoming layout for each SmsEntry.
 * Each inflated row is tagged with its ViewType. getView reads that tag on a recycled view to
 * decide whether to reuse it or inflate the other layout. A long press opens a dialog that copies
 * the text or deletes the message through SmsTable. getTimeStr builds the time labels.
 */
package com.oblezo.android.pico.listadapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmsMessagesListAdapter extends BaseAdapter
{
	private static final String TAG = "MesListAdp";
	
	/**
	 * Limit passed to fitTextView for the contact name on incoming rows.
	 */
	private static final int LIMIT_NAME_TEXT = 12;

	/**
	 * Stored as a row's tag. The adapter does not override getViewTypeCount, so a recycled view of
	 * either layout can arrive for any message.
	 */
	private enum ViewType
	{
		INCOMING, OUTGOING;
	}
	
	private final Context context;
	
	private List<SmsEntry> messageList = new ArrayList<SmsEntry>();

	public SmsMessagesListAdapter(Context context, List<SmsEntry> list)
	{
		this.context = context;
		messageList = list;
	}

	@Override
	public int getCount() 
	{
		return messageList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return messageList.get(position);
	}

	public boolean areAllItemsSelectable()
	{
		return false;
	}
	
	public boolean isSelectable(int position)
	{
		return false;
	}
	
	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
        final SmsEntry message = messageList.get(position);
        View view = null;
        
        // A null entry is logged, and the method returns a null view.
        if (message == null) 
        {
			Log.d(TAG, "Oops message is null");
		} 
		else 
		{
			// Inflating with the parent and false applies the parent's layout parameters without
			// attaching the row.
			LayoutInflater inflater = LayoutInflater.from(context);

			if (convertView == null) 
			{
				if (message.outgoing) 
				{
					view = inflater.inflate(R.layout.xmpp_conversation_outgoing_row, parent, false);
					view.setTag(ViewType.OUTGOING);
				} 
				else 
				{
					view = inflater.inflate(R.layout.xmpp_conversation_incoming_row, parent,false);
					view.setTag(ViewType.INCOMING);
				}
			} 
			else 
			{
				// a recycled row can only be reused if its direction matches the message
				ViewType viewType = (ViewType) convertView.getTag();
				
				if (message.outgoing && viewType == ViewType.INCOMING)
				{
					view = inflater.inflate(R.layout.xmpp_conversation_outgoing_row,parent, false);
					view.setTag(ViewType.OUTGOING);
				}
				else if (!message.outgoing && viewType == ViewType.OUTGOING)
				{
					view = inflater.inflate(R.layout.xmpp_conversation_incoming_row,parent, false);
					view.setTag(ViewType.INCOMING);
				} 
				else
				{
					view = convertView;
				}
			}

			TextView timeTv = (TextView) view.findViewById(R.id.conversation_row_time_tv);
			timeTv.setText(getTimeStr(message.createTime));

			TextView messageTv = (TextView) view.findViewById(R.id.conversation_row_message_tv);

			// Outgoing rows hide the received icon and show the delivery status; incoming rows
			// show the shortened contact name.
			if (message.outgoing)
			{
				messageTv.setText(message.message);

				ImageView recived = (ImageView) view.findViewById(R.id.recived_icon);
				recived.setVisibility(View.GONE);
				
				TextView statusTv = (TextView) view.findViewById(R.id.conversation_row_status);
				statusTv.setText(SmsTable.getStatusString(message.status));
			} 
			else 
			{
				TextView nameTv = (TextView) view.findViewById(R.id.conversation_row_contact_name_tv);
				PicoUtils.fitTextView(nameTv, message.getContactName(), LIMIT_NAME_TEXT);
				
				messageTv.setText(message.message);
			}
			
			// Set again on every bind, so the long press acts on the message captured for this
			// row.
			view.setOnLongClickListener(new View.OnLongClickListener() 
			{
				@Override
				public boolean onLongClick(View v) 
				{
					setDialog(message);					
					return true;
				}
			});
		}
		return view;
	}
	
	/**
	 * Builds the time label from daysBetween of the message time and now. A result of 0 gives the
	 * time only. A result of 1 gives the yesterday string, a comma and the time. A result above 1
	 * gives the date in R.string.date_format, a comma and the time. A negative result also gives
	 * the time only.
	 */
	private String getTimeStr(long time)
	{
		Date d = new Date(time);
		String dateformat = context.getString(R.string.date_format);
		
		long days = GeneralUtils.daysBetween(d, new Date(System.currentTimeMillis()));
		String ret = GeneralUtils.getFormatedTime(this.context, d);
		if (days != 0)
		{
			if (days == 1)
			{
				ret = context.getString(R.string.yesterday) + ", " + ret;
			}
			else if (days > 1)
			{
				ret = GeneralUtils.getCurrentDate(this.context, d, dateformat) + ", " + ret;
			}
		}
		return ret;
	}
	
	/**
	 * The dialog items are indexed by their order in items: 0 copies the text to the clipboard and
	 * 1 removes the message from SmsTable. The dialog is cancelled after either choice.
	 */
	private void setDialog(final SmsEntry message)
	{
		 CharSequence[] items = {context.getString(R.string.copy), context.getString(R.string.delete)};
		 
		 AlertDialog.Builder builder = new AlertDialog.Builder(context);
		 builder.setItems(items, new DialogInterface.OnClickListener()
		 {
			 public void onClick(DialogInterface dialog, int item) 
			 {
		    	 switch (item)
		    	 {
		    	 	case 0:
		    	 	{
		    	 		PicoUtils.copyToClipBoard(message.message);
		    	 		break;
		    	 	}
		    	 	case 1:
		    	 	{
		    	 		SmsTable.getInstance().removeSms(message);
		    	 		break;
		    	 	}
		    	 }
		    	 dialog.cancel(); 
		     }
		 });
		 
		 AlertDialog alert = builder.create();
		 alert.show();
	}

}
