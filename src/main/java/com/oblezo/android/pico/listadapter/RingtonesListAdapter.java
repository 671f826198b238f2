/*
 * Backs a list of radio buttons, one per ringtone holder, with a single checked row, and tapping a
 * row previews its sound. The checked row is tracked by index in selcetedPosition. Until that
 * index is set, getView derives it while drawing rows by matching lastUri; after that, each redraw
 * checks only the row at that index. A click stops any preview and starts a new one, through
 * RingManager for CUSTOMER and PATH entries and through a system Ringtone otherwise. Callers read
 * the choice with getUri or isCustomerRingtone.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.RingtoneActivity;

import java.util.ArrayList;
import java.util.List;

public class RingtonesListAdapter extends BaseAdapter
{
	private final Context context;
	
	private List<RingtoneActivity.RingtoneHolder> ringtones = new ArrayList<RingtoneActivity.RingtoneHolder>();
	
	/**
	 * URI string of the previous choice, or "SPECIFIC_RINGTONE" for the CUSTOMER entry; set to
	 * null once a matching row is checked, so it is matched only once.
	 */
	private String lastUri;
	
	/**
	 * Index into ringtones of the checked row; -1 means nothing is chosen yet and makes getView
	 * fall back to matching lastUri.
	 */
	private int selcetedPosition = -1;
	
    /**
     * System ringtone currently previewing, kept so that the next click or stopRingtone can stop
     * it.
     */
    private Ringtone ringtoneSound;
    
    /**
     * When true, the fallback for an entry with no uri is the default notification sound instead
     * of the default ringtone.
     */
    private boolean isXMPP;

	public RingtonesListAdapter(Context core, List<RingtoneActivity.RingtoneHolder> ringtones, String lastUri, boolean isXMPP)
	{
		this.context = core;
		this.ringtones = ringtones;
		this.lastUri = lastUri;
		this.isXMPP = isXMPP;
	}
	
	/**
	 * Removes the first PATH entry found (the loop breaks at the first match) before appending, so
	 * a newly added path ringtone takes the place of the earlier one. With select, the new last
	 * index becomes checked: for example, with three items of which one is PATH, removal and
	 * append leave three items and selcetedPosition becomes 2. Without select, selcetedPosition
	 * keeps its old index even if the removal shifted the items.
	 */
	public void addItem(RingtoneActivity.RingtoneHolder holder, boolean select)
	{
		RingtoneActivity.RingtoneHolder tmp = null;
		
		// only one PATH ringtone is kept in the list
		for (RingtoneActivity.RingtoneHolder item : ringtones)
		{
			if (item.type == RingtoneActivity.RigntoneType.PATH)
			{
				tmp = item;
				break;
			}
		}
		
		if (tmp != null)
		{
			ringtones.remove(tmp);
		}
		
		ringtones.add(holder);
		if (select)
		{
			selcetedPosition = ringtones.size() - 1;
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() 
	{
		return ringtones.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return ringtones.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) 
	{
		final RingtoneActivity.RingtoneHolder ringtone = ringtones.get(position);

		if (convertView == null) 
		{
    		LayoutInflater inflater = (LayoutInflater) context
                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		convertView = inflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.ringtone_row), null);
		}		

		final RadioButton rb = (RadioButton) convertView.findViewById(R.id.ringtone_rb);
		rb.setText(ringtone.title);
		// Both listeners are set again on every bind and replace those of the recycled view, so
		// position always refers to the row being drawn. Checking stores the index and redraws,
		// and the redraw unchecks every other row.
		rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if (isChecked)
				{
					selcetedPosition = position;
					notifyDataSetChanged();
				}
			}
		});
		
		rb.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// Stops the earlier system preview and any RingManager playback first, so only one
				// sound plays at a time.
				if (ringtoneSound != null)
				{
					ringtoneSound.stop();
				}
				
				RingManager.stopRingingMP();
				
				// CUSTOMER entries play the app's standard call ring file, named by a string
				// resource, and do not use a uri.
				if (ringtone.type == RingtoneActivity.RigntoneType.CUSTOMER)
				{
					String soundFileName = context.getString(R.string.standard_call_ring_file);
	                RingManager.startRingingMP(soundFileName, true, true);
				}
				else if (ringtone.type == RingtoneActivity.RigntoneType.PATH)
				{
					// PATH entries need a non-null uri to play, but playback uses fullPath.
					if (ringtone.uri != null)
					{
						RingManager.startRingingMP(ringtone.fullPath, true, true, null);			
					}
				}
				else
				{
					if (ringtone.uri != null)
					{
						ringtoneSound = RingtoneManager.getRingtone(AndroidAdapter.getContext(), ringtone.uri);
					}
					else
					{
						// An entry with no uri stands for the default sound, chosen by isXMPP.
						int type = RingtoneManager.TYPE_RINGTONE;
						if (isXMPP)
						{
							type = RingtoneManager.TYPE_NOTIFICATION;
						}
						ringtoneSound = RingtoneManager.getRingtone(AndroidAdapter.getContext(), RingtoneManager.getDefaultUri(type));
					}
					
					if (ringtoneSound != null)
					{
						ringtoneSound.play();			
					}
				}
			}
		});
	
		// Once a selection exists, every bind sets the checked state explicitly, which also clears
		// state left on a recycled view.
		if (selcetedPosition != -1)
		{
			rb.setChecked(position == selcetedPosition ? true : false);
		}
		else
		{
			// With no selection yet, a stored "SPECIFIC_RINGTONE" marks the CUSTOMER row.
			if (ringtone.type == RingtoneActivity.RigntoneType.CUSTOMER &&
					(lastUri != null && lastUri.equals("SPECIFIC_RINGTONE")))
			{
				rb.setChecked(true);
				selcetedPosition = position;
				lastUri = null;
			}
			else if (ringtone.type != RingtoneActivity.RigntoneType.CUSTOMER)
			{
				if (lastUri != null)
				{
					if (ringtone.uri != null)
					{
						// On a mismatch, setChecked(false) clears a recycled check; on a match,
						// the index is stored and lastUri is cleared.
						boolean ch = lastUri.equals(ringtone.uri.toString());
						rb.setChecked(ch);
						if (ch)
						{
							selcetedPosition = position;
							lastUri = null;
						}
					}
				}
				else if (ringtone.uri == null)
				{
					rb.setChecked(true);
					selcetedPosition = position;
				}
			}
		}
		
		return convertView;
    }
	
	/**
	 * Stops both players; any Throwable thrown by Ringtone.stop is ignored.
	 */
	public void stopRingtone()
	{
		RingManager.stopRingingMP();

		try 
		{
			if (ringtoneSound != null)
			{
				ringtoneSound.stop();
			}
		} 
		catch (Throwable t)
		{
		}
	}
	
	/**
	 * Stops playback, then returns the checked row's uri; the result is null when nothing is
	 * checked or when the entry has no uri.
	 */
	public Uri getUri()
	{
		stopRingtone();
		
		return selcetedPosition == -1 ? null : ringtones.get(selcetedPosition).uri;
	}
	
	public boolean isCustomerRingtone()
	{
		// False when no row is checked.
		return selcetedPosition != -1 ? ringtones.get(selcetedPosition).type == RingtoneActivity.RigntoneType.CUSTOMER : false;
	}
}
