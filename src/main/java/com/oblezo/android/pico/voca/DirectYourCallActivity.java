/*
 * Shows one contact's phone numbers so the user can choose which to dial by voice, by tapping, or
 * by letting a countdown run out. onCreate loads the contact from the CONTACT_ID extra, shows its
 * name and photo, and makes the mobile number current through setPhones. When autodial is on, it
 * also starts the animation and a TimeCounter thread, then asks VocanomManager to recognize a
 * device word. The recognition callback maps the spoken label to a DeviceType and re-runs
 * setPhones on the handler to switch the current number. The end button and call both stop the
 * counter and animation before finish.
 */
package com.oblezo.android.pico.voca;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback.UICallbackError;
import com.ixlator.android.media.service.AcNlpServiceConnection;
import com.ixlator.android.media.vreModels.VREPhoneObject.DeviceType;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoaderICS;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable.SyncPhone;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class DirectYourCallActivity extends BaseToolbarActivity
{

	private static final String		TAG							= "DirectYourCallActivity";
	/**
	 * Intent extra key that holds the contact id as a decimal string; VocaContactsResultActivity
	 * uses the same key text.
	 */
	public static final String		CONTACT_ID					= "CONTACT_ID";
	private static final long		MILLIS_IN_DAY				= 1000L * 60L * 60L * 24L;

	private ImageView				selectedNumberCounterAnim;
	private TextView				selectedNumberCounterText;
	private FrameLayout				counterFramelayout;
	private TextView				switchTo;

	private SyncContact				contact;
	/**
	 * The number that skip, countdown expiry and the header all use; setPhones sets it and nothing
	 * clears it back to null.
	 */
	private SyncPhone				currentPhone;
	private TimeCounter				counter;
	private int						PICTURE_SIZE				= 100;

	/**
	 * Localized labels that getDetectedDevice compares verbatim with the recognizer's device
	 * string; they are read from the application context when the activity object is built.
	 */
	private final String			homeLabel					= AndroidAdapter.getContext().getString(R.string.pab_phone_destination_home);
	private final String			workLabel					= AndroidAdapter.getContext().getString(R.string.pab_phone_destination_work);
	private final String			mobileLabel					= AndroidAdapter.getContext().getString(R.string.pab_phone_destination_mobile);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voca_direct_your_call);

		// A missing extra or the literal text "null" ends setup before any view is looked up,
		// leaving the bare layout on screen; onDestroy relies on selectedNumberCounterText staying
		// null in that case.
		String id = getIntent().getStringExtra(CONTACT_ID);
		if (id == null || id.equals("null"))
		{
			Log.d(TAG, "id is null");
			return;
		}

		// Long.parseLong throws NumberFormatException for any other non-numeric id.
		long contactId = Long.parseLong(id);
		contact = SyncContactsTable.getInstance().getContactById(contactId);

		selectedNumberCounterAnim = (ImageView) findViewById(R.id.contact_screen_v2_counter_iv);
		selectedNumberCounterText = (TextView) findViewById(R.id.contact_screen_v2_counter_tv);
		counterFramelayout = (FrameLayout) findViewById(R.id.contact_screen_v2_counter_framelayout);
		switchTo = (TextView) findViewById(R.id.switch_to_text);

		ImageView end = (ImageView) findViewById(R.id.btn_end);
		end.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Stopping the counter before finish keeps its thread from posting a call after
				// the screen is gone.
				stopCounter();
				stopAnimation();
				finish();
			}
		});

		LinearLayout skipLayout = (LinearLayout) findViewById(R.id.skip_layout);
		skipLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Dials whatever number is current at tap time, which a recognized device may have
				// changed since onCreate.
				call(currentPhone.getNumber());
			}
		});

		TextView contactName = (TextView) findViewById(R.id.contact_name);
		contactName.setText(contact.getDisplayName());

		ImageView contactImage = (ImageView) findViewById(R.id.contact_image);
		showContactImage(contactImage, ContactPhotoLoaderICS.getLargePhoto(contact.id));

		// Starts with the mobile number as current; setPhones falls back to the first phone when
		// the contact has none of that type.
		setPhones(DeviceType.MOBILE.name());

		// With autodial off the countdown box is hidden and nothing dials by itself, so the user
		// must tap skip or a row.
		if (Prefs2.getBoolean(PF.VOCA_AUTODIAL))
		{
			startListeningAnimation();
			setCounterGuiTimer();
		}
		else
		{
			counterFramelayout.setVisibility(View.GONE);
		}

		// Results arrive through acNlpRecognitionCallback, which onResume registers.
		VocanomManager.recognizeDevices();
	}

	public void onResume()
	{
		// Registered on each resume so the shared connection routes device results here; onDestroy
		// removes it.
		AcNlpServiceConnection.getInstance().setRecognitionCallback(acNlpRecognitionCallback);
		super.onResume();
	}

	/**
	 * Maps a recognized device label to its device type
	 */
	private DeviceType getDetectedDevice(String detectedDevice)
	{

		// Matching is exact and case-sensitive against the three localized labels, so the work
		// label gives WORK, while null, empty or any other text gives NONE.
		if (detectedDevice != null && !detectedDevice.equals(""))
		{
			if (detectedDevice.equals(workLabel)) { return DeviceType.WORK; }
			if (detectedDevice.equals(mobileLabel)) { return DeviceType.MOBILE; }
			if (detectedDevice.equals(homeLabel)) { return DeviceType.HOME; }
		}

		return DeviceType.NONE;
	}

	private void setPhones(String phoneKey)
	{
		// Works on a copy so that removing the current phone leaves the contact's own list
		// untouched.
		List<SyncPhone> phones = new ArrayList<SyncPhone>();
		phones.addAll(contact.getPhones());

		// The switch-to hint shows only when there is more than one phone.
		if (phones.size() == 1)
		{
			switchTo.setVisibility(View.GONE);
		}
		else
		{
			switchTo.setVisibility(View.VISIBLE);
		}

		// Takes the first phone whose type matches the key, ignoring case, or whose number equals
		// it, so the same method handles both DeviceType names and tapped numbers. Example: with
		// HOME 111 and MOBILE 222 and the key MOBILE, 222 becomes current and only HOME 111 stays
		// in the list. The break right after remove stops the loop over the list it just changed.
		for (SyncPhone phone : phones)
		{
			if (phone.getType().equalsIgnoreCase(phoneKey) || phone.getNumber().equals(phoneKey))
			{
				phones.remove(phone);
				currentPhone = phone;
				break;
			}
		}
		// Reached only when no earlier call set a phone and nothing matched; the contact must then
		// have at least one phone, because get(0) needs it.
		if (currentPhone == null)
		{
			currentPhone = phones.get(0);
			phones.remove(0);
		}

		ListView lv = (ListView) findViewById(R.id.listView);
		lv.setAdapter(new VocaDirectPhonesAdapter(this, phones));
		lv.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				SyncPhone phone = phones.get(position);
				call(phone.getNumber());
			}
		});

		((TextView) findViewById(R.id.phone_type)).setText(currentPhone.getType());
		((TextView) findViewById(R.id.phone_number)).setText(currentPhone.getNumber());

		// Tapping a row calls setPhones with that row's number. That number becomes current, and
		// the list is rebuilt with every other phone, including the one that was current before.
		lv.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				setPhones(phones.get(position).getNumber());
			}
		});
	}

	private void setCounterGuiTimer()
	{
		// Stops any running counter first, so two threads never tick the same text; the new
		// TimeCounter posts its UI updates through handler.
		stopCounter();
		counter = new TimeCounter(handler, selectedNumberCounterText);
		new Thread(counter).start();
	}

	private void stopCounter()
	{
		if (counter != null)
		{
			counter.stop();
		}
	}

	/**
	 * Shared by skip, row taps and countdown expiry. It stops the countdown and animation, hands
	 * the number to PicoUtils.startCalling, then closes the screen.
	 */
	public void call(String number)
	{
		stopCounter();
		stopAnimation();
		PicoUtils.startCalling(this, number);
		finish();
	}

	private void stopAnimation()
	{
		// Posted through handler so the text reset and AnimationDrawable.stop run on the handler's
		// thread rather than the caller's.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				selectedNumberCounterText.setText("0");

				AnimationDrawable frameAnimation = (AnimationDrawable) selectedNumberCounterAnim.getBackground();
				frameAnimation.stop();
			}
		});
	}

	/**
	 * Starts animation
	 */
	private void startListeningAnimation()
	{
		// The counter image's background must be an AnimationDrawable, or this cast throws
		// ClassCastException.
		AnimationDrawable frameAnimation = (AnimationDrawable) selectedNumberCounterAnim.getBackground();

		selectedNumberCounterAnim.setBackgroundDrawable(frameAnimation);
		frameAnimation.start();
	}

	private void showContactImage(ImageView imageView, byte[] bs)
	{
		// Photo bytes are scaled to the view's measured size, optimized, cropped and set; without
		// bytes, the default contact picture is cropped and shown instead.
		if (bs != null)
		{
			BitmapDrawable pic = GUIUtils.resizeBitmapFromByte(bs, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
			Drawable drawable = GUIUtils.optimaizeImageSize(this, pic);

			drawable = GUIUtils.convertBitmapToDrawable(this, GUIUtils.getCroppedDrawable(drawable));
			imageView.setImageDrawable(drawable);
		}
		else
		{
			Bitmap bitmapIcon = GUIUtils.convertResourceToBitmap(this, R.drawable.default_contact_info);

			imageView.setImageBitmap(GUIUtils.getCroppedBitmap(bitmapIcon));
		}
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any recognition still running so results stop coming once the screen is gone.
		if (AcNlpServiceConnection.getInstance().isInRecognizeState())
		{
			VocanomManager.cancelRecognition();
		}
		AcNlpServiceConnection.getInstance().removeRecognitionCallbackListener(acNlpRecognitionCallback);
		// The null check covers the early return in onCreate, where the counter views were never
		// looked up.
		if (Prefs2.getBoolean(PF.VOCA_AUTODIAL) && selectedNumberCounterText != null)
		{
			stopCounter();
			stopAnimation();
		}
		super.onDestroy();
	}

	/*
	 * Counter Thread
	 */
	private class TimeCounter implements Runnable
	{
		/**
		 * Countdown length in seconds, read from preferences when the counter is created; zero or
		 * a negative value skips the loop and dials at once.
		 */
		private int			counterExpiredIntervalSec	= Prefs2.getInt(PF.VOCA_DURATION);
		/**
		 * Set by stop() from another thread. It is checked before each tick, inside each posted
		 * update and once more before the call is posted.
		 */
		private boolean		stop;
		private Handler		handler;
		private TextView	selectedNumberCounterText;

		public TimeCounter(Handler handler, TextView selectedNumberCounterText)
		{
			this.handler = handler;
			this.selectedNumberCounterText = selectedNumberCounterText;
		}

		public void stop()
		{
			stop = true;
		}

		@Override
		public void run()
		{

			// Each pass shows the seconds left and sleeps one second. With 5, the text reads 5, 4,
			// 3, 2, 1, and the call is posted about five seconds after start.
			for (int i = 0; i < counterExpiredIntervalSec; i++)
			{

				/**
				 * handle counter cancel
				 */
				if (stop)
				{
					return;
				}

				final int elapsed = i;
				try
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!stop)
							{
								selectedNumberCounterText.setText(String.valueOf(counterExpiredIntervalSec - elapsed));
							}
						}

					});

					Thread.sleep(1000); // 1000 milliseconds is one second.

				}
				catch (InterruptedException ex)
				{
					/**
					 * The thread was stopped
					 */
					Log.d(TAG, "stop counter thread");
					// An interrupt ends the thread without dialing.
					return;
				}

				Log.d(TAG, "expire counter: " + i);
			}

			// cancelled during the last second
			if (stop)
			{
				return;
			}

			/**
			 * Counter expired
			 */
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Runs on the handler's thread and dials whatever number is current when the
					// countdown ends.
					call(currentPhone.getNumber());
				}
			});
		}
	}

	/**
	 * Only recognizedDevices acts on results; the other callbacks do nothing or only log.
	 */
	IAcNlpRecognitionCallback	acNlpRecognitionCallback	= new IAcNlpRecognitionCallback()
															{

																@Override
																public void recognizedContacts(
																		UICallbackError errorCode,
																		AcNlpRecognitionResult acNlpRecognitionResult)
																{
																}

																@Override
																public void recognizedDynamic(
																		UICallbackError errorCode,
																		AcNlpRecognitionResult acNlpRecognitionResult)
																{
																}

																@Override
																public void recognizedDevices(
																		final UICallbackError errorCode,
																		final String device)
																{
																	final DeviceType type = getDetectedDevice(device);
																	if (type.equals(DeviceType.NONE))
																	{
																		/**
																		 * Device wasn't retrieved cancel recognition
																		 */
																		Log.d(TAG, "Device is none");
																		// With no known device, recognition is cancelled and
																		// the current number stays as it was.
																		if (AcNlpServiceConnection.getInstance().isInRecognizeState())
																		{
																			VocanomManager.cancelRecognition();
																		}
																	}
																	else
																	{
																		Log.d(TAG, "recognizedDevices() : starting looking for device: "
																				+ type
																				+ " in contact devices");
																		/**
																		 * Device detected, look for this device in contact.
																		 */
																		handler.post(
																		new Runnable()
																		{
																			@Override
																			public void run()
																			{

																				// Posted so that the cancel and setPhones run on the
																				// handler's thread. setPhones matches the DeviceType
																				// name, for example WORK, against phone types
																				// ignoring case; any running countdown keeps going.
																				if (AcNlpServiceConnection.getInstance().isInRecognizeState())
																				{
																					VocanomManager.cancelRecognition();
																				}
																				setPhones(type.name());
																			}
																		});
																	}
																}

																@Override
																public void prepared(
																		boolean success,
																		UICallbackError errorCode)
																{
																}

																@Override
																public void listening()
																{
																	Log.d(TAG, "Listening");
																}

															};

}
