/*
 * Lists the device's ringtones, or its notification sounds when the XMPP_RING extra is true,
 * together with audio files the user has added, and saves the chosen one. onCreate reads the
 * system sounds, replaces the first entries with default choices and builds the adapter with the
 * stored selection. It then appends saved files through loadHolders, which needs rla to exist
 * already. The add button opens an audio picker. onActivityResult stores each picked file as a
 * "uri&path" record in an '@'-joined preference and adds it to the adapter. Save writes the choice
 * to Prefs2 and finishes.
 */
package com.oblezo.android.pico;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.listadapter.RingtonesListAdapter;
import com.oblezo.android.pico.preferences.Prefs2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RingtoneActivity extends BaseToolbarActivity
{
	public final static int RINGTONE_ID = 123;
	public final static String SPECIFIC_RINGTONE = "SPECIFIC_RINGTONE";
	/**
	 * The adapter owns the list and the current selection. onCreate, onActivityResult, save,
	 * onPause and finish all go through it.
	 */
	private RingtonesListAdapter rla;
	/**
	 * Chooses between notification and ringtone sounds, and picks which preference keys are read
	 * and written.
	 */
	private boolean isXMPP;
	public final static String XMPP_RING = "XMPP_RING";

	public class RingtoneHolder {
		public String title;
		public Uri uri;
		/**
		 * PATH marks files added by the user, the only holders whose fullPath is set. The DEFAULT
		 * and CUSTOMER entries carry a null uri.
		 */
		public RigntoneType type;
		public String fullPath;


		public RingtoneHolder(String title, Uri uri) {
			this.title = title;
			this.uri = uri;
			this.type = RigntoneType.SIMPLE;
		}

		public RingtoneHolder(String title, Uri uri, RigntoneType type) {
			this.title = title;
			this.uri = uri;
			this.type = type;
		}

		public void setFullPath(String fullPath) {
			this.fullPath = fullPath;
		}

	}

	public enum RigntoneType
	{
		SIMPLE,
		CUSTOMER,
		DEFAULT,
		PATH,
	}

	/*******************************************************************
	 * 
	 * Override methods
	 * 
	 *******************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringtone_layout);

		isXMPP = getIntent().getBooleanExtra(XMPP_RING, false);
		List<RingtoneHolder> list = getRingtones(isXMPP);
		if(list == null)
		{
			list = new ArrayList<RingtoneHolder>();
		}
		ListView ringtonelv = (ListView) findViewById(R.id.ringtones_lv);
		String uriChecked;

		if(isXMPP)
		{
			// The stored value handed to the adapter to mark the checked row. For calls it may be
			// the SPECIFIC_RINGTONE marker instead of a uri.
			uriChecked = Prefs2.getString(Prefs2.PF.XMPP_INCOMING_MESSAGE_SOUND);
		} //if
		else
		{
			uriChecked = Prefs2.getString(Prefs2.PF.SIP_CALL_SOUND);
		} //else

		if(PicoUtils.getStringBoolean(R.string.enable_specific_ring_option))
		{	
			// Overwrites the first system entries rather than inserting, so those system ringtones
			// are dropped from the list. Entries missing from a short list are appended instead.
			setOrAdd(list, 0, new RingtoneHolder(getString(R.string.ringtone_default_customer), null, RigntoneType.CUSTOMER));
			setOrAdd(list, 1, new RingtoneHolder(getString(R.string.ringtone_default), null, RigntoneType.DEFAULT));
		}
		else
		{
			setOrAdd(list, 0, new RingtoneHolder(getString(R.string.ringtone_default), null));
		}

		rla = new RingtonesListAdapter(this, list, uriChecked, isXMPP);

		loadHolders(isXMPP);

		ringtonelv.setAdapter(rla);

		Button ringtoneAdd = (Button) findViewById(R.id.ringtone_add);
		ringtoneAdd.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				openPicker();				
			}
		});

		Button ringtoneSave = (Button) findViewById(R.id.ringtone_save);
		ringtoneSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String ringtoneUri = null;
				Enums.BooleanExtended custRingPrefExt;			

				// The default entries have no uri, so choosing one stores null.
				if(rla.getUri() != null)
				{
					ringtoneUri = rla.getUri().toString();
				}
				if(rla.isCustomerRingtone())
				{
					custRingPrefExt = Enums.BooleanExtended.TRUE;
				}
				else
				{
					custRingPrefExt = Enums.BooleanExtended.FALSE;
				}
				// Written for both modes; TRUE only when the adapter reports the customer entry as
				// selected.
				Prefs2.setEnum(Prefs2.PEF.USE_SPECIFIC_RINGTONE, custRingPrefExt);

				if(isXMPP)
				{				
					Prefs2.setString(Prefs2.PF.XMPP_INCOMING_MESSAGE_SOUND, ringtoneUri);				
				}
				else
				{
					if(rla.isCustomerRingtone())
					{
						// For calls, the customer choice is stored as the SPECIFIC_RINGTONE marker
						// rather than a uri.
						Prefs2.setString(Prefs2.PF.SIP_CALL_SOUND, SPECIFIC_RINGTONE);
					}
					else
					{
						Prefs2.setString(Prefs2.PF.SIP_CALL_SOUND, ringtoneUri);
					}
				}

				finish();
			}
		});
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		// Stops any preview that is playing when the screen loses focus.
		rla.stopRingtone();
	}

	@Override
	public void finish()
	{
		super.finish();
		// finish() is also called by save and by the back key, so the preview is stopped on every
		// exit that goes through here.
		rla.stopRingtone();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			finish();
			return true;
		}           
		return super.onKeyDown(keyCode, event);
	}

	/*******************************************************************
	 * 
	 * Ringtone methods
	 * 
	 *******************************************************************/

	public List<RingtoneHolder> getRingtones(boolean isXmpp) 
	{
		RingtoneManager ringtoneManager = new RingtoneManager(this);

		if(isXmpp)
		{
			ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
		}
		else
		{
			ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
		}

		Cursor cursor = ringtoneManager.getCursor();
		int count = cursor.getCount();

		// count > 0 short-circuits this test, so moveToFirst runs only on an empty cursor. An
		// empty cursor returns null, which onCreate replaces with an empty list.
		if (count == 0 && !cursor.moveToFirst()) 
		{
			return null;
		}

		List<RingtoneHolder> holderes = new ArrayList<RingtoneHolder>();

		// The cursor starts before the first row, so moveToNext reads row 0 first. Example: 3 rows
		// give positions 0, 1 and 2, then moveToNext returns false. The position also indexes
		// getRingtoneUri.
		while (!cursor.isAfterLast() && cursor.moveToNext()) 
		{
			String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
			int position = cursor.getPosition();
			Uri uri = ringtoneManager.getRingtoneUri(position);
			holderes.add(new RingtoneHolder(title, uri));
		} //while

		return holderes;
	} //getRingtones

	/*******************************************************************
	 * 
	 * Add ringtone options methods
	 * 
	 *******************************************************************/

	private void openPicker()
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/audio");
		intent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(Intent.createChooser(intent, 
				getString(R.string.add_ringtone_title)), 
				RINGTONE_ID);
	} //openPicker

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(data != null && resultCode == RESULT_OK && requestCode == RINGTONE_ID) 
		{
			Uri uri = data.getData();
			if(uri != null) 
			{
				String name = null;
				try
				{
					Cursor cursor = getContentResolver().query (uri, null, null, null, null);
					cursor.moveToFirst();
					int nameIndex;
					for(int i = 0; i < cursor.getColumnCount(); i++) 
					{
						try 
						{
							// Looks for the TITLE column by name. Any failure here or in the query
							// is swallowed, leaving name null so the file name from the path is
							// used instead.
							if(cursor.getColumnName(i).equals(MediaStore.Audio.Media.TITLE)) 
							{
								nameIndex = i;
								name = cursor.getString(nameIndex);
								break;
							}
						} 
						catch (Throwable e) {}
					} //for
					cursor.close();
				} //try
				catch (Throwable t) {}

				String path = CSUtils.getRealPathFromURI(this, uri, ContentType.AUDIO);

				if(name == null) 
				{
					name = getNameFromPath(path);
				}

				RingtoneHolder holder = new RingtoneHolder(name, uri, RigntoneType.PATH);
				holder.setFullPath(path);
				// The record is persisted before it is shown, so it is listed again by loadHolders
				// on the next onCreate.
				saveHolder(isXMPP, holder);
				rla.addItem(holder, true);
			} //if
		} //if
	} //onActivityResult

	/*******************************************************************
	 * 
	 * Save and load methods
	 * 
	 *******************************************************************/

	private void saveHolder(boolean isXmpp, RingtoneHolder holder) 
	{
		Prefs2.PF pf;

		if(isXmpp)
		{
			pf = Prefs2.PF.ADDED_RINGTONES_XMPP;
		}
		else
		{
			pf = Prefs2.PF.ADDED_RINGTONES_CALL;
		}

		// append to the previously added ringtones, separated by '@'
		String toks = Prefs2.getString(pf);

		if(toks == null)
		{
			toks = "";
		}
		else if(!toks.equals(""))
		{
			toks += "@";
		}

		toks += holderToString(holder);

		Prefs2.setString(pf, toks);
	} //saveHolder

	private void loadHolders(boolean isXmpp) 
	{
		Prefs2.PF pf;

		if(isXmpp)
		{
			pf = Prefs2.PF.ADDED_RINGTONES_XMPP;
		}
		else
		{
			pf = Prefs2.PF.ADDED_RINGTONES_CALL;
		}

		String result = Prefs2.getString(pf);

		if(!result.equalsIgnoreCase(""))
		{
			// An '@' inside a path does not end the record: the next record starts with a URI
			// scheme.
			String[] tokens = result.split("@(?=[\\w.+-]+://)");

			for(String token : tokens)
			{
				rla.addItem(stringToholder(token), false);
			}
		}
	}

	private String holderToString(RingtoneHolder holder) 
	{
		// Record format read back by stringToholder: the uri, '&', then the file path.
		return (holder.uri.toString() + "&" + holder.fullPath);
	}

	private RingtoneHolder stringToholder(String holderText) 
	{
		// The limit of 2 splits at the first '&' only.
		String[] tokens = holderText.split("&", 2);
		// tokens[1] is the path, '&' in it included. A record with no '&' throws
		// ArrayIndexOutOfBoundsException.
		RingtoneHolder holderIn = new RingtoneHolder(getNameFromPath(tokens[1]), Uri.parse(tokens[0]), RigntoneType.PATH);
		holderIn.setFullPath(tokens[1]);

		return holderIn;
	}

	private String getNameFromPath(String path)
	{
		// Returns the last path segment, for example "/sdcard/Music/song.mp3" gives "song.mp3".
		File file = new File(path);
		return file.getName();
	}

	/**
	 * Replaces the entry at index if it exists, otherwise appends. Example: with an empty list,
	 * index 0 appends the first entry and index 1 appends the second, giving size 2.
	 */
	private void setOrAdd(List<RingtoneHolder> list, int index, RingtoneHolder holder)
	{
		if(index < list.size())
		{
			list.set(index, holder);
		}
		else
		{
			list.add(holder);
		}
	}
}
