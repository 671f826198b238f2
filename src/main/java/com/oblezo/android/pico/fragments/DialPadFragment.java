/*
 * Runs a phone dial pad: it inflates the keypad layout, builds the bottom call row from
 * configuration flags, and wires the digit, delete, call, video and add-contact controls to the
 * number field `callTo`. `onCreateView` must call `updateFloatingButtons` before `handleBundle`:
 * the first assigns the call, video, contact and back button fields, and the second attaches
 * listeners to them. `textCorsorPosition` holds the caret offset; the touch, delete and dial paths
 * share it, and the append helper uses it. Calls go through `PicoUtils.startCalling`, and a
 * successful start clears the field and the caret. Video setting changes rebuild the call row
 * through `handler`, and each resume may run a throttled MCC check that queries a client status in
 * the background.
 */
package com.oblezo.android.pico.fragments;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.ConnectedActivity;
import com.oblezo.android.pico.PelephoneInActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.ui.VideoCallbacks;
import com.oblezo.android.pico.voca.VocaFragment;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class DialPadFragment  extends BaseDialPadHeaderFragment implements View.OnClickListener
{
	/**
	 * Holds one flag per slot in the bottom call row, listed left to right.
	 * `getFloatingButtonsState` fills the flags from configuration and `updateFloatingButtons`
	 * adds a view for each flag that is set.
	 */
	private class FloatingButtonsState
	{
		public boolean contactLeftEnabled;
		public boolean videoLeftEnabled;
		public boolean callWithoutTextEnabled;
		public boolean callWithTextEnabled;
		public boolean videoRightEnabled;
		public boolean backRightEnabled;
		public boolean emptyLeftEnabled;
		public boolean emptyRightEnabled;
	}

	public static final String START_VIDEO_CALL = "StartVideoCall";

	/**
	 * Field text size in density-independent units, taken when the view is set up; it is the
	 * baseline for shrinking long numbers.
	 */
	private float originalTextSize;
	
	public static int RESOURCE_ID = R.layout.dialnumber;
	
	private ImageButton button1;
	private ImageButton button2;
	private ImageButton button3;
	private ImageButton button4;
	private ImageButton button5;
	private ImageButton button6;
	private ImageButton button7;
	private ImageButton button8;
	private ImageButton button9;
	private ImageButton buttonAsterisk;
	private ImageButton button0;
	private ImageButton buttonPound;
	private ImageButton addContact;		
	private ImageView callImageView;
	private Button callButton;
	private ImageView backButton;
	
	private ImageView videoCallImageView;
	/**
	 * Built in `handleBundle`; `updateFloatingButtons` attaches it to whichever video button (left
	 * or right) it puts in the row.
	 */
	private View.OnClickListener videoCallClickListener;
	// The call row and its parts, looked up once per inflated view by updateFloatingButtons: its
	// removeAllViews detaches the parts an update leaves out, so a later lookup by id would miss them.
	private LinearLayout callRowLayout, contactLayout, videoLeftLayout, callButtonLayout, videoRightLayout, backLayout, emptyRightLayout;
	/**
	 * The two call-button variants; `updateFloatingButtons` puts only one into the call button
	 * container and exposes it as `callImageView` or `callButton`.
	 */
	private ImageView callWithOutTextIV;
	private Button callWithTextButton;
		
	private Vibrator vibrator;
		
	private final String SECONDERY_DIALPAD_IMAGE_BASE_NAME = "dialpad_button_";
	
	public interface OnEnableINButtonListener 
	{
		public void enableINButton(boolean enable);
	}
	
	static final String TAG = "DialPad"; 

	static final int MENU_SEND = 1011;
	static final int MENU_RECENTS = 1012;	

	/**
	 * Number passed in the "RemoteUID" argument, used to prefill the field; it stays "" when there
	 * are no arguments.
	 */
	private String callToContacts = "";

	static final int VOLUME_STEPS = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate begin");

		// The startup popups are checked here, before any view exists, so they run once per
		// fragment creation rather than once per view inflation.
		super.onCreate(savedInstanceState);
		
		Log.d(TAG,"onCreate");
		
		checkPopupForMessages();
		
		// Unregistered in `onDestroy`, so the listener lives as long as the fragment, across view
		// re-creations.
		VideoCallbacks.registerVideoChangedListener(videoStateListener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG,"onCreateView");

		fragmentDialPadView = initFragment(inflater, container, savedInstanceState, RESOURCE_ID);
		
		Bundle bundle = this.getArguments();

		// Must come before `handleBundle`, which sets listeners on the button fields assigned here
		// and skips any field that is still null.
		updateFloatingButtons();

		handleBundle(bundle);
		
		// Shows the toolbar's checkbox and hot-forwarding controls that `onBackground` hides.
		onForeground();

		return fragmentDialPadView;
	}
	
	private void checkPopupForMessages()
	{
		ErrorHandler.showWifiDisclaimerMessage(getActivity());
		ErrorHandler.checkAppRatingMessage(getActivity());
		ErrorHandler.check3GWarningMessage(getActivity());
		ErrorHandler.showPelephoneInMessage(getActivity());
		ErrorHandler.handlePeerlessLoginError(getActivity());
	}
	
	@Override
	public void handleBundle(Bundle bundle)
	{		
		ImageView dialView = (ImageView) fragmentDialPadView.findViewById(R.id.vocaview);
		// Opening the voice view saves it as the start state and swaps it into `frame_layout` with
		// auto-start set; it goes on the back stack, so Back returns to the dial pad.
		dialView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Prefs2.setEnum(Prefs2.PEF.START_FRAGMENT_STATE,StartFragment.StartFragmentState.VOCA);
				
				VocaFragment frag = new VocaFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean("AUTO_START", true);
				frag.setArguments(bundle);
								
				getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.frame_layout, frag, null)
				.addToBackStack(null)
				.commit();				
			}
		});
		
		if (CmsAttributeWrapper.getInstance().isVocanomEnabled())
		{
			dialView.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE rather than GONE keeps the icon's space, so the header layout does not
			// shift when the feature is off.
			dialView.setVisibility(View.INVISIBLE);
		}
		
        callTo = (EditText)fragmentDialPadView.findViewById(R.id.dialnumber_number_et);
        
        originalTextSize = callTo.getTextSize();
        
        // `getTextSize` returns pixels and `setTextSize(float)` takes scaled units, so the value
        // is divided by density: 60 px at density 2 becomes 30.
        DisplayMetrics metrics = getActivity().getApplicationContext().getResources().getDisplayMetrics();
        originalTextSize = originalTextSize / metrics.density;
        Log.d(TAG, "original text size : " + originalTextSize);
        
        callTo.setHint("");
        
        callTo.setOnTouchListener(new View.OnTouchListener() 
        {
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				// On release, the tap point plus the scroll offset is mapped to a character
				// offset, so digits, pastes and deletes act where the user tapped. The listener
				// returns false, so the EditText still gets the touch.
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
		            EditText edittext = (EditText) view; 

		            Layout layout = edittext.getLayout();

		            float x = event.getX() + callTo.getScrollX();

		            float y = event.getY() + callTo.getScrollY();

		            int line = layout.getLineForVertical((int) y);

		            textCorsorPosition = layout.getOffsetForHorizontal(line, x);

		            callTo.setSelection(textCorsorPosition);
				}

				return false;
			}
		});
        
        callTo.setOnLongClickListener(new View.OnLongClickListener() 
        {
			@Override
			public boolean onLongClick(View v) 
			{
				copyPaste();
				
				return true;
			}
		});       
    
        callTo.addTextChangedListener(new TextWatcher() 
        {
        	@Override
        	public void onTextChanged(CharSequence s, int start, int before, int count) 
        	{
        		
        	}

        	@Override
        	public void beforeTextChanged(CharSequence s, int start, int count,int after)
        	{

        	}

        	@Override
        	public void afterTextChanged(Editable s)
        	{
        		// With base size 30, lengths up to 12 use 30, length 13 gives 27 and length 15
        		// gives 25. A size below 16 is never applied, so the text keeps the last size that
        		// was set (16 at length 24).
        		if(callTo.getText().length() > 12)
        		{
        			// shrink the text for long numbers, but not below 16
        			float newSize = originalTextSize - (callTo.getText().length() - 10);       			
        			if(!(newSize < 16))
        			{
        				callTo.setTextSize(newSize);        					
        			}
        		}
        		else
        		{
        			callTo.setTextSize(originalTextSize);
        		}
        	}
        });
                 
		View.OnClickListener callClickListener = new View.OnClickListener()
		{
    		@Override
    		public void onClick(View v)
    		{    		    
    			// An empty field does not dial; it recalls the last called number and moves the
    			// caret to its end, so a second press places the call.
    			if (callTo.getText().toString().equals(""))
    			{
    				String number = CallsTable.getInstance().getLastCallPhoneNumber();
	                callTo.setText(number);
	                
	                if(number != null)
	                	textCorsorPosition = number.length();
	                
	                updateSmartDialer(number);
    			}
    			else
    			{

    		        // In transfer mode `onResume` shows the transfer icon; dialing puts the normal
    		        // call icon back first.
    		        if (PicoUtils.getStringBoolean(R.string.enable_transfer_popup) && callButton != null)
    		        	callButton.setBackgroundResource(R.drawable.dialpad_call_icon);
    		        
    				callButtonClicked();

    			}
    		}
		};
		if (callImageView != null)
		{
			callImageView.setOnClickListener(callClickListener);			
		}
		
		if (callButton != null)
		{
			callButton.setOnClickListener(callClickListener);
		}
		    		
		videoCallClickListener = new View.OnClickListener()
			{
        		@Override
        		public void onClick(View v) 
        		{
        			// Same empty-field recall as the voice button. Otherwise it starts a video
        			// call and clears the field only if the start succeeds.
        			if (callTo.getText().toString().equals(""))
        			{
        				String number = CallsTable.getInstance().getLastCallPhoneNumber();
    	                callTo.setText(number);

    	                if(number != null)
    	                	textCorsorPosition = number.length();
        				
    	                updateSmartDialer(number);
        			}
        			else
        			{
        				if(PicoUtils.startCalling(getActivity(), callTo.getText().toString(), null, true, false, true))
        				{
		        			textCorsorPosition = 0;
		        			callTo.setText("");
        				}
        			}
        		}
			};
		// Attached here as well because the first `updateFloatingButtons` call runs before this
		// listener exists.
		if (videoCallImageView != null)
		{
			videoCallImageView.setOnClickListener(videoCallClickListener);
		}
    		
		if (addContact != null)
		{
			addContact.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					String phoneNumber = callTo.getText().toString(); 
					
				    // A configuration flag chooses between the system contacts add screen and the
				    // app's own contact editor.
				    if (PicoUtils.getStringBoolean(R.string.enable_native_add_caontact))
				    {
				    	AddressBookUtils.addContactToContactList(getActivity(), phoneNumber);
				    }
				    else
				    {
				    	addEditContact(phoneNumber);
				    }					
				}
			});
		}
		
		if (PicoUtils.getStringBoolean(R.string.tda_ui_flag))
		{
			TextView tv = (TextView)fragmentDialPadView.findViewById(R.id.add_contact_tv);	
			tv.setVisibility(View.GONE);
			
			ImageView iv = (ImageView)fragmentDialPadView.findViewById(R.id.add_contact_imageView);
			iv.setVisibility(View.GONE);
						
			LinearLayout addContactLayout = (LinearLayout)fragmentDialPadView.findViewById(R.id.add_contact_linearLayout);
			addContactLayout.setBackgroundResource(R.drawable.transparent);
		}
		
		// If the key is missing, `getString` returns null and the field keeps its current text.
		if (bundle != null)
		{
			callToContacts = bundle.getString("RemoteUID");
		}
		
		if (callToContacts != null)
		{
			callTo.setText(callToContacts);
		}
				
		if (backButton != null)		    		    
		{
			// A long press empties the field and calls the append helper with an empty string.
			backButton.setOnLongClickListener(new View.OnLongClickListener() 
			{
				@Override
				public boolean onLongClick(View v) 
				{
					callTo.setText("");
					editTextAppend("");
					
					return false;
				}
			});

			backButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Log.d(TAG, "back clicked");
	
					// Deletes the character before the caret. For "12345" with the caret at 3 this
					// gives "12" + "45" = "1245" with the caret at 2. At caret 0 nothing is
					// removed, but the prefix and smart-dialer updates still run.
					String text = callTo.getText().toString();
	
					if(textCorsorPosition > 0)
					{
						text = text.substring(0, textCorsorPosition - 1) + text.substring(textCorsorPosition);
						textCorsorPosition--;				
					}
	
					callTo.setText(text);
	
					showCountriesPrefix(text);
					
					updateSmartDialer(text);
				}
			});
		}
						
		// Only 1 and 0 also get the long-press listener: a long press on 0 adds "+" and a long
		// press on 1 dials voicemail.
		button1 = (ImageButton)fragmentDialPadView.findViewById(R.id.dialnumber_1_number_ib);
		button1.setOnClickListener(dtmfListener);
		button1.setOnLongClickListener(dtmfLongListener);

		button2 = (ImageButton)fragmentDialPadView.findViewById(R.id.dialnumber_2_number_ib);
		button2.setOnClickListener(dtmfListener);
				
		button3 = (ImageButton)fragmentDialPadView.findViewById(R.id.dialnumber_3_number_ib);
		button3.setOnClickListener(dtmfListener);
				
		button4 = (ImageButton)fragmentDialPadView.findViewById(R.id.dialnumber_4_number_ib);
		button4.setOnClickListener(dtmfListener);
				
		button5 = (ImageButton)fragmentDialPadView.findViewById(R.id.dialnumber_5_number_ib);
		button5.setOnClickListener(dtmfListener);
				
		button6 = (ImageButton)fragmentDialPadView.findViewById(R.id.dialnumber_6_number_ib);
		button6.setOnClickListener(dtmfListener);
				
		button7 = (ImageButton)fragmentDialPadView.findViewById(R.id.dialnumber_7_number_ib);
		button7.setOnClickListener(dtmfListener);

		button8 = (ImageButton)fragmentDialPadView.findViewById(R.id.dialnumber_8_number_ib);
		button8.setOnClickListener(dtmfListener);
				
		button9 = (ImageButton)fragmentDialPadView.findViewById(R.id.dialnumber_9_number_ib);
		button9.setOnClickListener(dtmfListener);
				
		buttonAsterisk = (ImageButton)fragmentDialPadView.findViewById(R.id.dialnumber_asterix_number_ib);
		buttonAsterisk.setOnClickListener(dtmfListener);
				
		button0 = (ImageButton)fragmentDialPadView.findViewById(R.id.dialnumber_0_number_ib);
		button0.setOnClickListener(dtmfListener);		
		button0.setOnLongClickListener(dtmfLongListener);
				
		buttonPound = (ImageButton)fragmentDialPadView.findViewById(R.id.dialnumber_hash_number_ib);
		buttonPound.setOnClickListener(dtmfListener);
				
		// System click sounds are off because `playTone` gives its own DTMF tone and vibration.
		button1.setSoundEffectsEnabled(false);
		button2.setSoundEffectsEnabled(false);
		button3.setSoundEffectsEnabled(false);
		button4.setSoundEffectsEnabled(false);
		button5.setSoundEffectsEnabled(false);
		button6.setSoundEffectsEnabled(false);
		button7.setSoundEffectsEnabled(false);
		button8.setSoundEffectsEnabled(false);
		button9.setSoundEffectsEnabled(false);
		button0.setSoundEffectsEnabled(false);
		buttonAsterisk.setSoundEffectsEnabled(false);
		buttonPound.setSoundEffectsEnabled(false);
				
		initGUI();
				
		if (bundle != null)
		{
			// Dials at once with the number already in the field, for example one prefilled from
			// "RemoteUID".
			boolean startCall = bundle.getBoolean("StartCall", false);
			if (startCall)
			{
				callButtonClicked();
			}
		}

		// A video start request looks up the vibrator, dials video and returns early.
		if (bundle != null)
		{
			boolean startVideoCall = bundle.getBoolean(START_VIDEO_CALL, false);
			if (startVideoCall)
			{
				// `playTone` uses this field, and the early return below would otherwise skip
				// setting it.
				vibrator = (Vibrator) getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
				PicoUtils.startCalling(this.getActivity(),callTo.getText().toString(), null, true, false, true);
				return;
			}
		}

		Context ctx = getActivity().getApplicationContext();
		ctx = getActivity().getApplicationContext();
		
		vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
	}

    private void callButtonClicked()
    {	    				
		String prefix = null;

		// On success the field and caret are cleared for the next number; on failure the number
		// stays so the user can retry.
		if(PicoUtils.startCalling(getActivity(),callTo.getText().toString(), prefix))
		{
			textCorsorPosition = 0;
			callTo.setText("");			
		}
    }
	 
    /**
     * function is called when activity returns (from different activity using startActivityForResult)
     * override this function to manage result from specific activities, use "requestCode" to distinguish.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode,data);
    	
        Log.d(TAG, "onActivityResult: requestCode =  " + requestCode);
        Log.d(TAG, "onActivityResult: resultCode =  " + resultCode);

        switch (requestCode)
		{
			// Request code 233 returns a picked number in "phone_number"; a non-empty value is put
			// in the field and dialed at once.
			case 233:
			{
				if (data != null)
				{
					String phoneNr = data.getStringExtra("phone_number");
					Log.d(TAG, "phone number selected = " + phoneNr);
					if (!phoneNr.equals(""))
					{
						callTo.setText(phoneNr);
						callButtonClicked();
					}
				}
			}
		}// switch
    }

	@Override
	public void onResume()
	{
		callTo.setHint("");

		// With transfer popups enabled, the call button shows the transfer icon while
		// `MVPhoneCommands.transferModeNumber` is set, and the normal icon otherwise.
		if (PicoUtils.getStringBoolean(R.string.enable_transfer_popup))
        {
	        if (MVPhoneCommands.transferModeNumber != null)
	        {
	        	if (callImageView != null)
	        		callImageView.setImageResource(R.drawable.icon_call_transfer);
	        	if (callButton != null)
	        		callButton.setBackgroundResource(R.drawable.icon_call_transfer);
	        }
	        else
	        {
	        	if (callImageView != null)
	        		callImageView.setImageResource(R.drawable.dialpad_call_icon);
	        	if (callButton != null)
	        		callButton.setBackgroundResource(R.drawable.dialpad_call_icon);
	        }
        }
		
		super.onResume();
						
		// Runs after `super.onResume`, so the possible popup comes after the base class has
		// resumed.
		checkForINPopupScreen();
	}

	private void checkForINPopupScreen()
	{
		Log.d(TAG, "checkForINPopupScreen");
		//only perform this check if enabled in the configuration
		if (PicoUtils.getStringBoolean(R.string.enable_mcc_message_on_tab_screen))
		{
			// The interval resource is in seconds. With "3600" the interval is 3,600,000 ms, and a
			// check 1,000,000 ms after the last one returns early. The check time is saved before
			// the MCC comparison, so the interval restarts even when the MCC has not changed.
			long currentTime = System.currentTimeMillis();
			long previousCheckTime = Prefs2.getLong(Prefs2.PF.LAST_MCC_CHECK);
			
			//first time: only record the check time
			if (previousCheckTime == 0)
			{
				Prefs2.setLong(Prefs2.PF.LAST_MCC_CHECK, currentTime);
				return;
			}
			
			long interval = Long.parseLong(AndroidAdapter.getContext().getString(R.string.last_mcc_check_interval)) * 1000;
			if (previousCheckTime + interval < currentTime)
			{
				Log.d(TAG, "interval for MCC check has expired");
				Prefs2.setLong(Prefs2.PF.LAST_MCC_CHECK, currentTime);
			}
			else 
			{
				Log.d(TAG, "MCC check was perforemed within " + interval + " miliseconds");
				return;
			}
			
			String savedMcc = Prefs2.getString(Prefs2.PF.MCC_CHECK_SAVED_MCC);
			String currentMcc = ConnectionManager.getMCC();
			
			if (savedMcc == null && currentMcc == null)
			{
				Log.d(TAG, "both old + new mcc are null, no change");
				return;
			}
			else if (savedMcc != null && savedMcc.equals(currentMcc))
			{
				Log.d(TAG, "both old + new mcc are the same, no change");
				return;
			}

			// The new MCC is saved before the policy check, so a disallowed MCC is not checked
			// again until it changes.
			Prefs2.setString(Prefs2.PF.MCC_CHECK_SAVED_MCC, currentMcc);
			
			//only if mcc is allowed to make voip calls on
			if (ConnectionManager.checkVoipPolicy() != ConnectionManager.VoipPolicyResult.ALLOWED)
			{
				Log.d(TAG, "mcc is not allowed, don't continue MCC check");
				return;
			}
			
			// The status query does network work, so it runs on an AsyncTask and not on the main
			// thread.
			new GetINStatusTask().execute();
		}
	}

	@Override
	public boolean onKeyDown(int i, KeyEvent keyEvent)
	{		
		boolean handled = false;
		
	    // Back is always reported as handled, so it never leaves through default handling. If any
	    // call session exists, it opens `ConnectedActivity` instead.
	    switch (i)
		{
			case KeyEvent.KEYCODE_BACK:
				{
                    //Check if there are active sessions and back button was pressed 
	            	if(!MVPhoneCommands.getSessions().isEmpty())
	            	{
	            		//User clicked back during a call -> start Connected Activity
	            		Intent intent = new Intent(getActivity(), ConnectedActivity.class);
	            		startActivity(intent);
	            	}
	                handled = true;
	            }
	            break;
		}
		
		return handled;
	}
	
	/**
	 * Casts the host activity, so the fragment must be hosted by a `BaseToolbarActivity`.
	 */
	@Override
	public void onForeground() 
	{		
		((BaseToolbarActivity)getActivity()).displayPelephoneINCheckbox(true);
		((BaseToolbarActivity)getActivity()).displayHotForwarding(true);
	}
	
	@Override
	public void onBackground() 
	{
		((BaseToolbarActivity)getActivity()).displayPelephoneINCheckbox(false);
		((BaseToolbarActivity)getActivity()).displayHotForwarding(false);
	}

    private void callVoiceMail()
    {
    	// The server-provided voicemail number wins; the string resource is used only when it is
    	// null. An empty result dials nothing.
    	String voiceMailNumber = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.CMS_VOICE_MAIL_NUMBER);
    	if (voiceMailNumber == null)
    	{
    		voiceMailNumber = getString(R.string.voice_mail_number);
    	}
    	if (!voiceMailNumber.equals(""))
    	{
    		callTo.setText(voiceMailNumber);
    		callButtonClicked();
    	}
    }

	@Override
	public void onDestroy()
	{
		VideoCallbacks.unregisterVideoChangedListener(videoStateListener);

		super.onDestroy();
	}
	
	/**
	 * Clicks are handled by per-button listeners; this interface method does nothing.
	 */
	@Override
	public void onClick(View v)
	{
	}
	
	VideoCallbacks.VideoStateListener videoStateListener = new VideoCallbacks.VideoStateListener()
			{
				@Override
				public void onChange(boolean videoEnabled)
				{
					// Posting through `handler` makes the row rebuild run on that handler's
					// thread; while `handler` is null the change is dropped.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								updateFloatingButtons();
							}
						});
					}
				}
			};
	
	View.OnLongClickListener dtmfLongListener = new View.OnLongClickListener()
	{
		@Override
	    public boolean onLongClick(View v)
		{
			boolean retVal = true;
	    	
			// Returns true only for 1 and 0, which consumes the press so the normal click does not
			// also append "1" or "0". Any other view returns false.
			GeneralUtils.setToneGenerator(getActivity(), -1, 0);
	    	
			if (v == button1 || v == button0)
			{
				if (v == button0)
				{
					editTextAppend("+");
					playTone(ToneGenerator.TONE_DTMF_0);
				}
				else if (v == button1)
				{
					editTextAppend("");
					callVoiceMail();
				}
			}
			else
			{
				retVal = false;
			}
			
			return retVal;
		}
	};	

	View.OnClickListener dtmfListener = new View.OnClickListener()
	{
		@Override
        public void onClick(View v)
		{
			int numberPressed = -1;

            // Matches the clicked view by identity against the cached key fields; each key appends
            // its character at the caret and plays the matching DTMF tone.
            if (v == button1)
				{
					editTextAppend("1");
					playTone(ToneGenerator.TONE_DTMF_1);
				}
				else if (v == button2)
				{
					editTextAppend("2");
					playTone(ToneGenerator.TONE_DTMF_2);
				}
				else if (v == button3)
				{
					editTextAppend("3");
					playTone(ToneGenerator.TONE_DTMF_3);
				}
				else if (v == button4)
				{
					editTextAppend("4");
					playTone(ToneGenerator.TONE_DTMF_4);
				}
				else if (v == button5)
				{
					editTextAppend("5");					
					playTone(ToneGenerator.TONE_DTMF_5);					
				}
				else if (v == button6)
				{
					editTextAppend("6");					
					playTone(ToneGenerator.TONE_DTMF_6);					
				}
				else if (v == button7)
				{
					editTextAppend("7");					
					playTone(ToneGenerator.TONE_DTMF_7);					
				}
				else if (v == button8)
				{
					editTextAppend("8");					
					playTone(ToneGenerator.TONE_DTMF_8);					
				}
				else if (v == button9)
				{
					editTextAppend("9");					
					playTone(ToneGenerator.TONE_DTMF_9);					
				}
				else if (v == buttonAsterisk)
				{
					editTextAppend("*");					
					playTone(ToneGenerator.TONE_DTMF_S);					
				}
				else if (v == button0)
				{
					editTextAppend("0");					
					playTone(ToneGenerator.TONE_DTMF_0);					
				}
				else if (v == buttonPound)
				{
					editTextAppend("#");					
					playTone(ToneGenerator.TONE_DTMF_P);
				}
			
			if (numberPressed != -1)
			{
				callTo.append("" + numberPressed);
			}
		}
	};	
	
	/**
	 * During any call session there is no vibration or tone at all.
	 */
	private void playTone(int value)
	{
		//DO NOT PLAY TON IF CALL ACTIVE
		if (!MVPhoneCommands.getSessions().isEmpty())
		{
			return;
		}

		//Vibrate when a number on the dial pad is clicked - unless aleady in voip call
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (RingManager.getDeviceVibrateState(getActivity()) == RingManager.DeviceVibrateState.VIBRATE_ENABLED)
					vibrator.vibrate(40);
			};
		});
		thread.start();
		
		if (RingManager.getDeviceRingState(getActivity()) == RingManager.DeviceRingState.RING_ENABLED)
		{
			IAudioEngineService service = AudioEngineConnection.getService();
			if (service != null)
			{
				// The duration argument is 50. Any exception from the audio service is swallowed,
				// so a failure only loses the tone.
				try
				{
					service.playDtmf(value, 50);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	private void copyPaste()
	{
		// Item 0 copies the whole field and item 1 pastes. The paste takes the first item of the
		// primary clip, converts it to text and inserts it at the caret if it is not empty.
		final CharSequence[] items = {getString(R.string.copy),
				getString(R.string.paste)};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
		    @Override
		    public void onClick(DialogInterface dialog, int item)
		    {
		        switch(item)
		        {
		        	case 0://copy
		        	{
		        		PicoUtils.copyToClipBoard(callTo.getText().toString());
		        		break;
		        	}
		        	case 1: //paste
		        	{
		        		String textToPaste = "";
		        		Context ctx = getActivity().getApplicationContext();
		        		ctx = getActivity().getApplicationContext();
		        		ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		        		if (clipboard.hasPrimaryClip())
		        		{
		        			ClipData clip = clipboard.getPrimaryClip();
		        			if (clip.getItemAt(0).getText() != null)
		        			{
		        				String pastPhone = clip.getItemAt(0).getText().toString();
		        				
		        				textToPaste = clip.getItemAt(0).coerceToText(getActivity()).toString();
		        				
		        				if(!textToPaste.equals(""))
		        					editTextAppend(textToPaste);
		        			}
		        		}
		        		break;
		        	}
		        }
		        
		        dialog.cancel();
		    }
		});		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Builds the phone tab with the phone label and the dial pad icon.
	 */
	public static View getTabView(TabLayout tabLayout)
	{

		return getTabView(tabLayout,R.string.tab_phone, R.drawable.tab_icon_dialpad_xml);
	}	
	
	
	@Override
	public Menu onMyPrepareOptionsMenu(Menu menu)
	{
		return menu;
	}
	
	/**
	 * Always returns false, so menu selections are left to other handlers.
	 */
	@Override
	public boolean onMyOptionsItemSelected(MenuItem item)
	{
		boolean retVal = false;

		return retVal;
	}

	/**
	 * Queries the client status for the saved username on a background thread. Any failure leaves
	 * the status at -1, and status 8 starts an activity with an OK button.
	 */
	private class GetINStatusTask extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			int status = -1;
			try
			{
				status = CmmsApi.getClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME));
			}
			catch (JsonManagerException e)
			{
				Log.e(TAG,"GetClientStatusTask",e);
			}
			catch (Throwable t)
			{
				;
			}

			if (status == 8)
			{
				Intent intent = new Intent(AndroidAdapter.getContext(), PelephoneInActivity.class);
				// The activity is started from the application context and not from an activity,
				// so FLAG_ACTIVITY_NEW_TASK is required.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("show_ok_button", true);
				AndroidAdapter.getContext().startActivity(intent);
			}
			
			return null;
		}
	}
	
	public FloatingButtonsState getFloatingButtonsState()
	{
		FloatingButtonsState floatingButtonsState = new FloatingButtonsState();

	    // Example: smart dialer off, video TRUE with the left-video flag off, text button off,
	    // back-down off gives contact, plain call button, video right, and no spacer. With only
	    // back-down on, the right side has the back button and the left is empty, so a left spacer
	    // is added.
	    boolean smartDialerEnabled = PicoUtils.getStringBoolean(R.string.enable_smart_dialer);
	    if (!smartDialerEnabled)
	    {
	    	floatingButtonsState.contactLeftEnabled = true;
	    }
	    
		if (Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.TRUE)
		{
		    if (PicoUtils.getStringBoolean(R.string.enable_video_button_left))
		    {
		    	floatingButtonsState.videoLeftEnabled = true;		    	
		    }
		    else
		    {
		    	floatingButtonsState.videoRightEnabled = true;
		    }
		}
		
		// Exactly one call-button variant is set, so the row always has one call button.
		if (PicoUtils.getStringBoolean(R.string.text_button_enabled))
		{
			floatingButtonsState.callWithTextEnabled = true;
		}
		else
		{
			floatingButtonsState.callWithoutTextEnabled = true;
		}

		if (PicoUtils.getStringBoolean(R.string.enable_back_button_down))
		{
			floatingButtonsState.backRightEnabled = true;
		}
		
		boolean bothRightDisabled = !floatingButtonsState.backRightEnabled && !floatingButtonsState.videoRightEnabled;
		boolean bothLeftDisabled = !floatingButtonsState.contactLeftEnabled && !floatingButtonsState.videoLeftEnabled;
		boolean oneLeftEnabled = floatingButtonsState.contactLeftEnabled || floatingButtonsState.videoLeftEnabled;
		boolean oneRightEnabled = floatingButtonsState.backRightEnabled || floatingButtonsState.videoRightEnabled;
		
		// A spacer needs one side empty and the other side in use, so the two spacer flags are
		// never both set. That lets a single spacer view serve both spacer slots.
		if (bothLeftDisabled && oneRightEnabled)
		{
			floatingButtonsState.emptyLeftEnabled = true;
		}
	
		if (bothRightDisabled && oneLeftEnabled)
		{
			floatingButtonsState.emptyRightEnabled = true;
		}
	
		Log.e(TAG, "emptyRightEnabled: " + floatingButtonsState.emptyRightEnabled);

		Log.e(TAG, "contactLeftEnabled: " + floatingButtonsState.contactLeftEnabled);
		Log.e(TAG, "videoLeftEnabled: " + floatingButtonsState.videoLeftEnabled);
		
		Log.e(TAG, "callWithoutTextEnabled: " + floatingButtonsState.callWithoutTextEnabled);
		Log.e(TAG, "callWithTextEnabled: " + floatingButtonsState.callWithTextEnabled);
		
		Log.e(TAG, "videoRightEnabled: " + floatingButtonsState.videoRightEnabled);
		Log.e(TAG, "backRightEnabled: " + floatingButtonsState.backRightEnabled);
		
		Log.e(TAG, "emptyRightEnabled: " + floatingButtonsState.emptyRightEnabled);

		return floatingButtonsState;
	}
	
	public void updateFloatingButtons()
	{
		FloatingButtonsState floatingButtonsState = getFloatingButtonsState();
		
		if (callRowLayout != fragmentDialPadView.findViewById(R.id.call_layout))
		{
			callRowLayout = (LinearLayout)fragmentDialPadView.findViewById(R.id.call_layout);
			callRowLayout.setVisibility(View.VISIBLE);

			LinearLayout layout1 = (LinearLayout)fragmentDialPadView.findViewById(R.id.empty_left_btn_layout);

			contactLayout = (LinearLayout)fragmentDialPadView.findViewById(R.id.contact_btn_layout);

			videoLeftLayout = (LinearLayout)fragmentDialPadView.findViewById(R.id.video_call_btn_layout_left);
		
			callButtonLayout = (LinearLayout)fragmentDialPadView.findViewById(R.id.call_buttons_layout);
			callWithOutTextIV = (ImageView)fragmentDialPadView.findViewById(R.id.dialnumber_call_button);
		    callWithTextButton = (Button)fragmentDialPadView.findViewById(R.id.dialnumber_call_button_with_text);			    

			videoRightLayout = (LinearLayout)fragmentDialPadView.findViewById(R.id.video_call_btn_layout);
		
			backLayout = (LinearLayout)fragmentDialPadView.findViewById(R.id.back_btn_layout);

			emptyRightLayout = (LinearLayout)fragmentDialPadView.findViewById(R.id.empty_right_btn_layout);
		}

		// Clears the row, then adds the parts back in slot order. Each call rebuilds the row from
		// scratch, so repeated updates never add a view twice.
		callRowLayout.removeAllViews();

	    if (floatingButtonsState.emptyLeftEnabled)
	    {
	    	// The left spacer reuses the right spacer view, made invisible so it only takes up
	    	// space.
	    	emptyRightLayout.setVisibility(View.INVISIBLE);
	    	
	    	callRowLayout.addView(emptyRightLayout);
	    }

	    if (floatingButtonsState.contactLeftEnabled)
	    {
			callRowLayout.addView(contactLayout);
			
			addContact = (ImageButton)fragmentDialPadView.findViewById(R.id.dialnumber_add_contact_button);
	    }

	    if (floatingButtonsState.videoLeftEnabled)
	    {
	    	callRowLayout.addView(videoLeftLayout);
	    		    	
	    	videoCallImageView = (ImageView)fragmentDialPadView.findViewById(R.id.video_call_btn_left);
	    	videoCallImageView.setOnClickListener(videoCallClickListener);
	    }

	    if (floatingButtonsState.callWithoutTextEnabled)
	    {
	    	// Only the chosen variant is put back into the call button container, so the other one
	    	// is detached from the layout.
	    	callButtonLayout.removeAllViews();
	    	callButtonLayout.addView(callWithOutTextIV);
			callRowLayout.addView(callButtonLayout);

			callImageView = callWithOutTextIV;
	    }

	    if (floatingButtonsState.callWithTextEnabled)
	    {
	    	callButtonLayout.removeAllViews();
	    	callButtonLayout.addView(callWithTextButton);
			callRowLayout.addView(callButtonLayout);

	    	callButton = callWithTextButton;
	    }
	    
	    if (floatingButtonsState.videoRightEnabled)
	    {
	    	callRowLayout.addView(videoRightLayout);
	    	
	    	videoCallImageView = (ImageView)fragmentDialPadView.findViewById(R.id.video_call_btn);
	    	videoCallImageView.setOnClickListener(videoCallClickListener);
	    }

	    // With back-down on, the lower back button is used and the upper one is hidden. Otherwise
	    // the upper one is shown and used, so `backButton` is always set after an update.
	    if (floatingButtonsState.backRightEnabled)
	    {
	    	callRowLayout.addView(backLayout);
	    
	    	backButton = (ImageView)fragmentDialPadView.findViewById(R.id.dialnumber_backbutton_down);
	    	
	    	ImageView backButtonUp = (ImageView)fragmentDialPadView.findViewById(R.id.dialnumber_backbutton_up);
	    	backButtonUp.setVisibility(View.GONE);
	    }
	    else
	    {
	    	ImageView backButtonUp = (ImageView)fragmentDialPadView.findViewById(R.id.dialnumber_backbutton_up);
	    	backButtonUp.setVisibility(View.VISIBLE);
	    	
	    	backButton = (ImageView)fragmentDialPadView.findViewById(R.id.dialnumber_backbutton_up);
	    }

	    if (floatingButtonsState.emptyRightEnabled)
	    {
	    	emptyRightLayout.setVisibility(View.INVISIBLE);
	    	
	    	callRowLayout.addView(emptyRightLayout);
	    }
	}
	
}
