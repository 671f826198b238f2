/*
 * Edits the audio engine's TOS, VAD, NS, AGC and EC settings, applies them and stores them.
 * onCreate binds the widgets and installs their listeners, then restores stored values into the
 * widgets, so the listeners can react to the restored state. The save button pushes the widget
 * values to AudioEngineACAdapter and then writes them to Prefs2. Checkboxes toggle their section
 * layouts, the two seek bars echo their value into a label, and the EC and AES mode spinners
 * decide whether the AES mode and attenuation rows are shown.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.oblezo.android.media.AudioEngineACAdapter;
import com.oblezo.android.media.AudioEngineACException;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

public class AudioEngineSettingsActivity extends BaseToolbarActivity {

	private static final String TAG = "AudioEngineSetting";
	
	// Here are the enable checkboxes
	private CheckBox setTosEnable;

	/**
	 * Enable flags. Each also drives its section layout through the shared listener and
	 * setLayoutListener.
	 */
	private CheckBox setVADStatusEnable;
	private CheckBox setNSStatusEnable;
	private CheckBox setAGCStatusEnable;
	private CheckBox setECStatusEnable;
	
	// Define the seekbars (Slider)
	private SeekBar setTosDscp;
	
	/**
	 * Attenuation slider, whose row is shown only when setAESMode allows it.
	 */
	private SeekBar setECStatusAesattn;
	
	// Define the Spinners (Dropboxes)
	private Spinner setVADStatusVadmode;
	/**
	 * Mode spinners. The selected position itself, not the item text, is what gets applied and
	 * stored.
	 */
	private Spinner setNSStatusNsmode;
	private Spinner setAGCStatusAgcmode;
	private Spinner setECStatusEcmode;
	private Spinner setECStatusAesmode;

	// Define the checkboxes
	private CheckBox setVADStatusDisableDTX;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_engine_settings);
		
		// Listeners are attached before values are restored, so that setChecked, setProgress and
		// setSelection during the restore can update labels and visibility.
		initGUIParams();

		readFromSharedPreferences();
		
		Button saveButton = (Button)findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Applies the widget values to the engine and then saves them.
				setEngineModes();
			}
		});
		
	}

	/**
	 * Looks up every control by id and installs listeners. A single OnCheckedChangeListener is
	 * shared by the five enable boxes, and setLayoutListener tells them apart by identity.
	 */
	private void initGUIParams() {

		setTosEnable = (CheckBox)findViewById(R.id.EditText_setTos_enable);  
		setTosDscp = (SeekBar)findViewById(R.id.EditText_setTos_dscp);
		
		setVADStatusEnable = (CheckBox)findViewById(R.id.EditText_setVADStatus_enable);  
		setVADStatusVadmode = (Spinner)findViewById(R.id.EditText_setVADStatus_vadmode);
		setVADStatusDisableDTX = (CheckBox)findViewById(R.id.EditText_setVADStatus_disableDTX);
		
		setNSStatusEnable = (CheckBox)findViewById(R.id.EditText_setNSStatus_enable);  
		setNSStatusNsmode = (Spinner)findViewById(R.id.EditText_setNSStatus_nsmode);
		
		setAGCStatusEnable = (CheckBox)findViewById(R.id.EditText_setAGCStatus_enable);  
		setAGCStatusAgcmode = (Spinner)findViewById(R.id.EditText_setAGCStatus_agcmode);
		
		setECStatusEnable = (CheckBox)findViewById(R.id.EditText_setECStatus_enable);  
		setECStatusEcmode = (Spinner)findViewById(R.id.EditText_setECStatus_ecmode);
		setECStatusAesmode = (Spinner)findViewById(R.id.EditText_setECStatus_aesmode);
		setECStatusAesattn = (SeekBar)findViewById(R.id.EditText_setECStatus_aesattn);
		
		// A change in either spinner re-evaluates both AES rows, because the attenuation row
		// depends on both selections.
		setECStatusEcmode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setAESMode();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		setECStatusAesmode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setAESMode();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setLayoutListener((CheckBox)buttonView);
			}
		};
		// Set the listeners for the checkboxes
		setTosEnable.setOnCheckedChangeListener(onCheckedChangeListener);
		setVADStatusEnable.setOnCheckedChangeListener(onCheckedChangeListener);
		setNSStatusEnable.setOnCheckedChangeListener(onCheckedChangeListener);
		setAGCStatusEnable.setOnCheckedChangeListener(onCheckedChangeListener);
		setECStatusEnable.setOnCheckedChangeListener(onCheckedChangeListener);

		
		setTosDscp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label is looked up on every change and shows the label string, a colon and
				// the progress. For example, progress 46 ends in ": 46".
				TextView setTosDscpTextView = (TextView)findViewById(R.id.TextView_setTos_dscp);
				setTosDscpTextView.setText(getString(R.string.label_setTos_dscp) + ": " + progress); 
			}
		});
		setECStatusAesattn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				TextView setECStatusAesattnTextView = (TextView)findViewById(R.id.TextView_setECStatus_aesattn);
				setECStatusAesattnTextView.setText(getString(R.string.label_setECStatus_aesattn) + ": " + progress); 
			}
		});
	}
	
	// Sets the engines (NS, AGC, VAD, and EC) modes
	private void setEngineModes() {
		// Each adapter call can throw AudioEngineACException, and the first failure skips the
		// remaining calls. saveToSharedPreferences still runs afterwards, so the widget state is
		// stored even when it was not fully applied.
		try {
			AudioEngineACAdapter.setTOS(setTosEnable.isChecked(), setTosDscp.getProgress());

			// Spinner positions go through getItemPosition as strings and are parsed back to ints
			// here.
			AudioEngineACAdapter.setNSStatus(setNSStatusEnable.isChecked(), Integer.parseInt(getItemPosition(setNSStatusNsmode)));
			// Gain control is applied with Scope.MIC only.
			AudioEngineACAdapter.setAGCStatus(setAGCStatusEnable.isChecked(), Integer.parseInt(getItemPosition(setAGCStatusAgcmode)), AudioEngineACAdapter.Scope.MIC);

			AudioEngineACAdapter.setECStatus(setECStatusEnable.isChecked());
			// VAD is set on every channel, as the engine service does when it creates them
			for (int c = 0; c < PicoUtils.getMaxNrOfSipSessions(); ++c)
				AudioEngineACAdapter.setVADStatus(c, setVADStatusEnable.isChecked(), Integer.parseInt(getItemPosition(setVADStatusVadmode)), setVADStatusDisableDTX.isChecked());
		} catch (AudioEngineACException e) {
			Log.d(TAG, "oops:" + e.getMessage());
		}
		saveToSharedPreferences();
	}
	// Return the position of a Spinner as a string.
	// Spinner contains only integers
	private String getItemPosition(Spinner spin)
	{
		// getSelectedItemPosition returns an int, so the result is its decimal form; position 2
		// gives "2". With no selection, AdapterView reports -1, giving "-1".
		String result;
		try
		{
           	int position = spin.getSelectedItemPosition();
           	result = String.valueOf(position);
		}
		catch (NumberFormatException e)
		{
			Log.w(TAG, "oops " + e);
			result = "";			
		}
		return result;
	}
	// Sets the Acoustic Echo Cancelation attenuation modes
	private void setAESMode(){
		// Set AESMODE layout visibility to gone
		boolean visibilityAES = false;
		boolean visibilityAESattn = false;
		
		// The AES mode row appears only for EC mode position 4, and the attenuation row also needs
		// AES mode position 3 or 6. For example, positions 4 and 6 show both rows, while EC
		// position 2 hides both whatever the AES mode is.
		if (setECStatusEcmode.getSelectedItemPosition() == 4)
		{
			visibilityAES = true;
			if (setECStatusAesmode.getSelectedItemPosition() == 3 || setECStatusAesmode.getSelectedItemPosition() == 6)
				visibilityAESattn  = true;
		}
		
		LinearLayout aesModeLayout = (LinearLayout) findViewById(R.id.LinearLayout_label_setECStatus_aesmode);
		LinearLayout aesAttnLayout = (LinearLayout) findViewById(R.id.LinearLayout_label_setECStatus_aesattn);
		
		changeLayoutVisibility(aesModeLayout,visibilityAES);
		changeLayoutVisibility(aesAttnLayout,visibilityAESattn);
	}
	// Set the visibility for the layouts of the enable CheckBoxes
	private void setLayoutListener(CheckBox checkBox)
	{		
		// The changed box is matched by reference against the fields, and only the matching
		// section layout is shown or hidden.
		if (checkBox == setTosEnable)
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayout_setTos);
			changeLayoutVisibility(layout,setTosEnable.isChecked());
		}
		else if (checkBox == setVADStatusEnable)
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayout_setVADStatus);
			changeLayoutVisibility(layout,setVADStatusEnable.isChecked());
		}
		else if (checkBox == setNSStatusEnable)
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayout_setNSStatus);
			changeLayoutVisibility(layout,setNSStatusEnable.isChecked());
		}
		else if (checkBox == setAGCStatusEnable)
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayout_setAGCStatus);
			changeLayoutVisibility(layout,setAGCStatusEnable.isChecked());
		}
		else if (checkBox == setECStatusEnable)
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayout_setECStatus);
			changeLayoutVisibility(layout,setECStatusEnable.isChecked());
		}
		// The following layouts are no visible during RunTime (edit me to see them)
		// setVAD
		LinearLayout lc = (LinearLayout) findViewById(R.id.LinearLayout_setVADStatus);
		lc.setVisibility(View.GONE);
		// setNS
		lc = (LinearLayout) findViewById(R.id.LinearLayout_label_setNSStatus_enable);
		lc.setVisibility(View.GONE);
		lc = (LinearLayout) findViewById(R.id.LinearLayout_setNSStatus);
		lc.setVisibility(View.GONE);
		// setAGC
		lc = (LinearLayout) findViewById(R.id.LinearLayout_setAGCStatus);
		lc.setVisibility(View.GONE);
		// setEC
		lc = (LinearLayout) findViewById(R.id.LinearLayout_setECStatus);
		lc.setVisibility(View.GONE);
	}
	
	/**
	 * Maps true to VISIBLE and false to GONE, so hidden rows take no space in the layout.
	 */
	private void changeLayoutVisibility(LinearLayout layout, boolean value)
	{		
		if (value == true)
		{
			layout.setVisibility(View.VISIBLE);
		}
		else
		{
			layout.setVisibility(View.GONE);
		}
	}
	
	// Each control is stored as a string under its resource name; the defaults are those the
	// engine service applies
	private void readFromSharedPreferences() {
		// A checkbox is checked only when its stored string equals "1". Numeric entries are parsed
		// with Integer.parseInt, so they must hold decimal integers, as saveToSharedPreferences
		// writes them.
		setTosEnable.setChecked(Prefs2.getString("setTos_enable", getString(R.string.setTos_enable)).equals("1"));
		setTosDscp.setProgress(Integer.parseInt(Prefs2.getString("setTos_dscp", getString(R.string.setTos_dscp))));
		setVADStatusEnable.setChecked(Prefs2.getString("setVADStatus_enable", getString(R.string.setVADStatus_enable)).equals("1"));
		setVADStatusVadmode.setSelection(Integer.parseInt(Prefs2.getString("setVADStatus_vadmode", getString(R.string.setVADStatus_vadmode))));
		setVADStatusDisableDTX.setChecked(Prefs2.getString("setVADStatus_disableDTX", getString(R.string.setVADStatus_disableDTX)).equals("1"));
		setNSStatusEnable.setChecked(Prefs2.getString("setNSStatus_enable", getString(R.string.setNSStatus_enable)).equals("1"));
		setNSStatusNsmode.setSelection(Integer.parseInt(Prefs2.getString("setNSStatus_nsmode", getString(R.string.setNSStatus_nsmode))));
		setAGCStatusEnable.setChecked(Prefs2.getString("setAGCStatus_enable", getString(R.string.setAGCStatus_enable)).equals("1"));
		setAGCStatusAgcmode.setSelection(Integer.parseInt(Prefs2.getString("setAGCStatus_agcmode", getString(R.string.setAGCStatus_agcmode))));
		setECStatusEnable.setChecked(Prefs2.getString("setECStatus_enable", getString(R.string.setECStatus_enable)).equals("1"));
		// The EC mode, AES mode and attenuation fall back to a literal "0" rather than to a string
		// resource.
		setECStatusEcmode.setSelection(Integer.parseInt(Prefs2.getString("setECStatus_ecmode", "0")));
		setECStatusAesmode.setSelection(Integer.parseInt(Prefs2.getString("setECStatus_aesmode", "0")));
		setECStatusAesattn.setProgress(Integer.parseInt(Prefs2.getString("setECStatus_aesattn", "0")));
	}
	
	/**
	 * Writes every control under the same keys readFromSharedPreferences reads. Booleans are
	 * stored as "1" or "0", and positions or progress as decimal strings; DSCP progress 46 is
	 * stored as "46".
	 */
	private void saveToSharedPreferences() {
		Prefs2.putString("setTos_enable", setTosEnable.isChecked() ? "1" : "0");
		Prefs2.putString("setTos_dscp", String.valueOf(setTosDscp.getProgress()));
		Prefs2.putString("setVADStatus_enable", setVADStatusEnable.isChecked() ? "1" : "0");
		Prefs2.putString("setVADStatus_vadmode", getItemPosition(setVADStatusVadmode));
		Prefs2.putString("setVADStatus_disableDTX", setVADStatusDisableDTX.isChecked() ? "1" : "0");
		Prefs2.putString("setNSStatus_enable", setNSStatusEnable.isChecked() ? "1" : "0");
		Prefs2.putString("setNSStatus_nsmode", getItemPosition(setNSStatusNsmode));
		Prefs2.putString("setAGCStatus_enable", setAGCStatusEnable.isChecked() ? "1" : "0");
		Prefs2.putString("setAGCStatus_agcmode", getItemPosition(setAGCStatusAgcmode));
		Prefs2.putString("setECStatus_enable", setECStatusEnable.isChecked() ? "1" : "0");
		Prefs2.putString("setECStatus_ecmode", getItemPosition(setECStatusEcmode));
		Prefs2.putString("setECStatus_aesmode", getItemPosition(setECStatusAesmode));
		Prefs2.putString("setECStatus_aesattn", String.valueOf(setECStatusAesattn.getProgress()));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this activity, and the event is still passed on to the superclass
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK)
        {
			finish();
        }
		return super.onKeyDown(keyCode, event);
	}
}
