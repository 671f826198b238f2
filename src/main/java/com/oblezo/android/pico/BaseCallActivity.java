/*
 * Base call screen that picks its behaviour from which subclass is running: ConnectedActivity,
 * CallingActivity and IncomingCallActivity map to connected, outgoing and incoming screens, and
 * any other subclass maps to ended. onCreate registers a duration timer listener and a SIP dialog
 * state listener, and onDestroy unregisters both. The content view drives setList, which builds
 * the call list adapter, and initCallButtons wires hold, mute, speaker, DTMF, end, add-call and
 * swap to MVPhoneCommands and AcAudioManager. setDetails refreshes the list rows from the engine's
 * sessions. Callbacks arrive on other threads and are posted through handler before touching
 * views.
 */
package com.oblezo.android.pico;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.SessionCallInfo;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.infra.photoloader.ContactPhotoLoaderICS;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.data.DurationTimer;
import com.oblezo.android.pico.data.SipContact;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.listadapter.ActiveCallListAdapter;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.social.SocialContactDB;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.ui.IACPopupMenu;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.miniphone.Session;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;

public class BaseCallActivity extends BaseCallDTMFActivity {

  private static final String TAG = "BaseCallButtonsActivity";
  /**
   * Item ids for the options popup built in showPopup; they only need to be distinct within that
   * menu.
   */
  private static int ADD_CALL = 0;
  private static int MERGE = 1;
  private static int SPLIT = 2;
  private static int TRANSFER = 3;
  /**
   * Item ids for the audio route popup shown by the speaker button when Bluetooth is available;
   * they share values with the option ids, but the two sets are never put in the same menu.
   */
  private static int HEAD_SET_MENU_ID = 0;
  private static int SPEAKER_MENU_ID = 1;
  private static int BLUETOOTH_MENU_ID = 2;
  public enum ScreenType {
    CONNECTED, OUTGOING, INCOMING, ENDED, PUSH_CONNECTING
  }
  /**
   * Cleared by either end button. In the code shown it gates only the DTMF button, so the keypad
   * cannot be toggled once hangup has started.
   */
  protected boolean buttonClickEnalbed = true;
  protected ImageButton holdButton;
  protected SyncContact currentcContact;
  protected ImageButton muteButton;
  protected ImageButton speakerButton;
  protected ImageButton dtmfButton;
  protected Button endButton_text;
  protected ImageButton endButton_image;
  protected ImageButton addCallButton;
  protected ImageButton swapButton;
  private TextView qualityTV;
  ImageView contactImage;
  TextView contactName;
  private ListView listView;
  private ScreenType currentScreenType;
  /**
   * Session count seen at the last row rebuild in setContacts; starting at -1 makes the first call
   * rebuild, because no real count matches it.
   */
  private int numberOfSessions = -1;
  public Dialog popupDialog = null;
  protected boolean useVideoView = false;

  protected enum OptionIcon {
    ADD_CONTACT, MERGE, SPLIT, OPTIONS
  }
  private List<ActiveCallListAdapter.CallContact> contacts = new ArrayList<ActiveCallListAdapter.CallContact>();
  protected ActiveCallListAdapter.CallContact currentCallContact;
  public ActiveCallListAdapter cla;
  private LinearLayout callListLayout;
  /**
   * Last non-null current session id seen by the hold button, so a second press can still reach a
   * session after the engine stops reporting a current one.
   */
  private String lastHoldSession;
  /**
   * Receives both formatted durations and hands them to the list adapter. The work is posted
   * through handler so the views are touched on the UI thread.
   */
  private DurationTimer.DurationTimerListener durationListener = new DurationTimer.DurationTimerListener() {
    @Override
    public void onTime(final String timeStrActive, final String timeStrPassive) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // With no sessions left there is nothing to time, so late ticks after the last call ends
          // are dropped.
          if (MVPhoneCommands.getSessions().size() >= 1) {
            if (cla != null) {
              cla.timeStrActive = timeStrActive;
              cla.timeStrPassive = timeStrPassive;
              setDetails();
            }
          }
        }
      });
    }
  };
  private CallBackHandler.TransferCallBack transferCallBack = new CallBackHandler.TransferCallBack() {
    @Override
    public void onTransferEvent(final String dialogId, final CallBackHandler.TransferState state) {
      if(handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
          }
        });
      }
    }
  };

  AcAudioManager.AvailableAudioRoutesChanged availableAudioRoutesChanged = new AcAudioManager.AvailableAudioRoutesChanged() {
    @Override
    public void availableRoutesChanged() {
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            Log.d(TAG, "availableAudioRoutesChanged");
            updateAudioRoutes();
          }
        });
      }
    }
  };

  AcAudioManager.CurrentAudioRouteChanged currentAudioRouteChanged = new AcAudioManager.CurrentAudioRouteChanged() {
    @Override
    public void currentAudioRouteChanged() {
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            Log.d(TAG, "currentAudioRouteChanged");
            updateAudioRoutes();
          }
        });
      }
    }
  };

  CallBackHandler.ActiveCallsChangeCallBack activeCallsChangeCallBack = new CallBackHandler.ActiveCallsChangeCallBack() {

    @Override
    public void activeCallsChange() {
      Log.i(TAG, "activeCallsChange ");
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
          }
        });
      }
    }
  };
  /**
   * Enables or disables the in-call buttons as the active dialog changes state. initCallButtons
   * also reports a state through CallBackHandler so the buttons start in step with the dialog.
   */
  CallBackHandler.SipStateChangeCallBack sipStateChangeCallBack = new CallBackHandler.SipStateChangeCallBack() {

    @Override
    public void sipStateChange(final DialogState dialogState) {
      Log.i(TAG, "sipStateChange: " + dialogState);
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            try {
              // The buttons are null before initCallButtons runs and after onDestroy clears them,
              // so a late state change does nothing.
              if (muteButton != null) {
                switch (dialogState) {
                  // OPEN enables the main buttons. pushState is read and logged only; unlike
                  // setScreenTypeGUI, this branch enables add call regardless of push mode.
                  case OPEN:
                    muteButton.setEnabled(true);
                    speakerButton.setEnabled(true);
                    holdButton.setEnabled(true);
                    boolean pushState = Prefs.getPushModeCallState();
                    Log.d(TAG, "Push state: " + pushState);
                    addCallButton.setEnabled(true);
                    break;
                  // While the dialog is being modified, for example during hold or resume, the
                  // buttons are disabled so a second request cannot overlap the first.
                  case MODIFYING:
                    muteButton.setEnabled(false);
                    speakerButton.setEnabled(false);
                    holdButton.setEnabled(false);
                    addCallButton.setEnabled(false);
                    break;
                  default:
                    break;
                }
                // Runs after the switch so buttons turned off by configuration stay disabled even
                // when OPEN has just enabled them.
                setDisabledIcons();
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i(TAG, "onCreate");
    // A new call screen starts outside transfer mode; showPopup sets transferModeNumber when a
    // single-call transfer is chosen.
    MVPhoneCommands.transferModeNumber = null;
    currentScreenType = getScreenType();
    // Records which call screen class is showing; onDestroy clears it only when no sessions
    // remain.
    PhoneIntentActivity.callScreenClass = getClass();
    DurationTimer.registerDurationTimerListener(durationListener);
    CallBackHandler.registerSipStateChangeCallBack(sipStateChangeCallBack);
  }

  /**
   * Only the View overload builds the call list. Slide mode skips both the list and the
   * lock-screen flag.
   */
  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    if (!isIncomingSlideMode()) {
      setList();
      moveScreenLockToBackground();
    }
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    moveScreenLockToBackground();
  }

  /**
   * FLAG_SHOW_WHEN_LOCKED lets the call screen appear over the keyguard without unlocking the
   * device.
   */
  private void moveScreenLockToBackground() {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
  }

  /**
   * Checks the runtime class in order. A subclass that is none of the three, including one used
   * for push connecting, is treated as ENDED; PUSH_CONNECTING is reached only through
   * setCallState.
   */
  private ScreenType getScreenType() {
    return this instanceof ConnectedActivity ? ScreenType.CONNECTED : this instanceof CallingActivity ? ScreenType.OUTGOING
                                                                                             : this instanceof IncomingCallActivity ? ScreenType.INCOMING
                                                                                                                                    : ScreenType.ENDED;
  }

  /**
   * Looks up the list views, attaches the row click handler when several calls exist on the
   * connected screen, creates a fresh adapter over contacts, and then picks which layout is
   * visible. onResume calls it again, so the adapter is replaced on each resume.
   */
  protected void setList() {
    callListLayout = (LinearLayout) findViewById(R.id.linearlayout_call_list);
    listView = (ListView) findViewById(R.id.call_top_lv);
    if (getScreenType() == ScreenType.INCOMING)
      listView.setVisibility(View.GONE);

    // callingLayout is not declared in this class, so it comes from the parent.
    // showMultipleCallView uses it without a null check on most branches.
    callingLayout = (LinearLayout) findViewById(R.id.calling_layout);
    // The click handler is attached only if more than one session exists when the list is built; a
    // call added later needs another setList, for example through onResume.
    if (MVPhoneCommands.getSessions().size() > 1) {
      if (this instanceof ConnectedActivity) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position is used directly as an index into getSessions, so rows must stay in
            // the engine's session order.
            List<String> sessions = MVPhoneCommands.getSessions();
            // Switching is ignored with a single call or during a transfer. Conference rows and
            // sessions with no call info are also ignored below.
            if (sessions.size() == 1 || MVPhoneCommands.isInTransferCallState()) {
              return;
            }
            String sessionDialogId = MVPhoneCommands.getSessionDialogId(MVPhoneCommands.getCurrentSession());
            String sessionId = sessions.get(position);
            SessionCallInfo sessionCallInfo = MVPhoneCommands.getSessionCallInfo(sessionId);
            if (sessionCallInfo == null || sessionCallInfo.isInConference()) {
              return;
            }
            // The hold button is cleared because the selected call is about to become the one that
            // is not held.
            holdButton.setSelected(false);
            if (MVPhoneCommands.getSessionDialogId(MVPhoneCommands.getCurrentSession()) == sessionId) {
              return;
            }
            String activeId = MVPhoneCommands.getCurrentSessionID();
            boolean sessionIsActive = sessionId.equals(activeId);
            if (!sessionIsActive) {
              Session selectedSession = MVPhoneCommands.getSession(sessionId);
              updateContactInfo(sessionId);
              // Every other session is put on hold and the chosen one becomes the active call; the
              // contact header is updated to match before the rows are refreshed.
              MVPhoneCommands.setAllSessionsOnHoldExcept(selectedSession);
            }
            setDetails();
          }
        });
      }
    }
    // Only the connected screen passes a quality drawable to the adapter.
    if (this instanceof ConnectedActivity) {
      cla = new ActiveCallListAdapter(this, listView, contacts, R.drawable.call_quality_4);
    } else {
      cla = new ActiveCallListAdapter(this, listView, contacts);
    }
    setCurrectLayout();
  }

  /**
   * Decides between the contact header (callingLayout) and the call list. An open DTMF keypad
   * hides both; the connected screen shows the list unless video is in use, the incoming screen
   * shows the header, and outgoing and ended show the list.
   */
  protected void setCurrectLayout() {
    if (dtmfVisible) {
      showMultipleCallView(null);
    } else {
      switch (currentScreenType) {
        case CONNECTED:
          if (MVPhoneCommands.isInConference()) {
            showMultipleCallView(Boolean.valueOf(true));
          } else if (useVideoView) {
            showMultipleCallView(null);
          } else {
            showMultipleCallView(Boolean.valueOf(true));
          }
          break;
        case INCOMING:
          showMultipleCallView(Boolean.valueOf(false));
          break;
        case OUTGOING:
          showMultipleCallView(Boolean.valueOf(true));
          break;
        case ENDED:
          showMultipleCallView(Boolean.valueOf(true));
          break;
      }
    }
  }

  /**
   * null hides both layouts, true shows the list, and false shows the header. In video mode only
   * the list is hidden and callingLayout is left as it is.
   */
  private void showMultipleCallView(Boolean multipleCallViewEnabled) {
    if (useVideoView) {
      callListLayout.setVisibility(View.GONE);
    } else if (multipleCallViewEnabled == null) {
      callingLayout.setVisibility(View.GONE);
      if (callListLayout != null) {
        callListLayout.setVisibility(View.GONE);
      }
    } else if (multipleCallViewEnabled.booleanValue()) {
      callingLayout.setVisibility(View.GONE);
      if (callListLayout != null) {
        callListLayout.setVisibility(View.VISIBLE);
      }
    } else {
      callingLayout.setVisibility(View.VISIBLE);
      if (callListLayout != null) {
        callListLayout.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Refreshes the option icon, list and contact header each time the screen returns. The connected
   * screen also registers the duration listener again and reapplies button states.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (!isIncomingSlideMode()) {
      getOptionIcon();
      MVPhoneCommands.transferModeNumber = null;
      if (this instanceof ConnectedActivity) {
        DurationTimer.registerDurationTimerListener(durationListener);
        setScreenTypeGUI();
      }
      setList();

      String sessionId = MVPhoneCommands.getActiveSessionID();
      // The incoming screen is skipped because the active session is not the ringing one.
      if ((sessionId != null) && !(this instanceof IncomingCallActivity)) {
        updateContactInfo(sessionId);
      }
      Log.i(TAG, "onResume");
    }
  }

  /**
   * Resolves the number for a session, preferring the SIP contact's original number over the
   * engine's user id. A missing number becomes an empty string so initContactInfo always receives
   * a non-null id.
   */
  protected void updateContactInfo(String sessionId) {

    SipContact sipContact = MVPhoneCommands.getUserName(MVPhoneCommands.getSession(sessionId));
    String userId = null;
    if (sipContact == null) {
      userId = MVPhoneCommands.getUserId(sessionId);
    } else {
      userId = sipContact.getOriginalPhoneNumber();
    }
    if (userId == null) {
      userId = "";
    }
    this.initContactInfo(userId);
  }

  /**
   * Maps the screen type to its state label. INCOMING writes the label at once, while the other
   * types write it only with fewer than two sessions. For example, with two calls the ENDED label
   * is not written, but currentScreenType still becomes ENDED.
   */
  protected void setCallState(ScreenType screenType) {
    String state = "";
    switch (screenType) {
      case CONNECTED:
        state = getString(R.string.call_state_connected);
        break;
      case INCOMING:
        state = getString(R.string.call_state_incoming);
        ((TextView) findViewById(R.id.call_state_tv)).setText(state);
        break;
      case OUTGOING:
        state = getString(R.string.call_state_outgoing);
        break;
      case ENDED:
        state = getString(R.string.call_state_ended);
        break;
      case PUSH_CONNECTING:
        state = getString(R.string.call_state_connecting);
        break;
      default:
        break;
    }
    if (MVPhoneCommands.getSessions().size() < 2)
      ((TextView) findViewById(R.id.call_state_tv)).setText(state);
    currentScreenType = screenType;
  }

  /**
   * Round mode needs both the resource flag and the round image view in the layout. Otherwise the
   * square image view and the call list background both take the drawable, and the round view is
   * hidden if it exists.
   */
  private void showContactImage(Drawable drawable) {
    boolean useRoundImage = PicoUtils.getStringBoolean(R.string.enable_round_contact_images) ? true : false;
    ImageView roundContactImage = (ImageView) findViewById(R.id.round_contact_image_iv);
    if (useRoundImage && roundContactImage != null) {
      Log.d(TAG, "showContactImage: use round contact image");
      // Repeats the flag already checked above, so inside this branch the image is always cropped
      // to a circle.
      if (PicoUtils.getStringBoolean(R.string.enable_round_contact_images)) {
        drawable = GUIUtils.convertBitmapToDrawable(this, GUIUtils.getCroppedDrawable(drawable));
      }
      roundContactImage.setVisibility(View.VISIBLE);
      if (roundContactImage != null) {
        roundContactImage.setImageDrawable(drawable);
      }
    } else {
      Log.d(TAG, "showContactImage: use square contact image");
      if (roundContactImage != null) {
        roundContactImage.setVisibility(View.INVISIBLE);
      }
      contactImage.setBackgroundDrawable(drawable);
      if (callListLayout != null) {
        callListLayout.setBackgroundDrawable(drawable);
      }
    }
  }

  /**
   * Looks the number up in the address book first, then in the social contacts table, and
   * otherwise builds a placeholder contact named after the number. It therefore always returns a
   * contact, and it also stores it in currentcContact.
   */
  protected SyncContact getContact(String contactId) {
    Log.d(TAG, "getContact: " + contactId);
    currentcContact = AddressBookUtils.getContactsByPhoneNumber(contactId);
    if (currentcContact == null) {
      SocialContactDB socialcontact = SocialContactsTable.getInstance().getContactByPhoneNumber(contactId);
      if (socialcontact != null) {
        currentcContact = PicoUtils.getDummyNativeContact(socialcontact.getName(), contactId);
        currentcContact.setPhoto(socialcontact.getPhoto());
      } else {
        currentcContact = PicoUtils.getDummyNativeContact(contactId, contactId);
      }
    }
    return currentcContact;
  }

  /**
   * Fills the contact header for a number and builds currentCallContact, which setDetails uses for
   * the outgoing row. It must run after the layout is set, because it looks up views and reads
   * contactImage's measured size.
   */
  protected void initContactInfo(String contactId) {
    if (contactId != null) {
      currentcContact = getContact(contactId);

      Log.d(TAG, "initContactInfo: " + currentcContact.getDisplayName());

      contactImage = (ImageView) findViewById(R.id.contact_image_iv);
      // A photo of one byte or less is treated as missing, and the default drawable is shown
      // instead.
      if (currentcContact.getPhoto() != null && currentcContact.getPhoto().length > 1) {
        byte[] photo = currentcContact.getPhoto();
        // On Ice Cream Sandwich and later, the larger photo for the contact id is used when the
        // loader returns one; otherwise the stored photo is kept.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
          byte[] loadPhoto = ContactPhotoLoaderICS.getLargePhoto(currentcContact.id);
          if (loadPhoto != null) {
            photo = loadPhoto;
          }
        }
        BitmapDrawable pic = GUIUtils.resizeBitmapFromByte(photo, contactImage.getMeasuredWidth(), contactImage.getMeasuredHeight());
        Drawable photoDrawable = GUIUtils.optimaizeImageSize(this, pic);
        showContactImage(photoDrawable);
      } else {

        Drawable defaultDrawable = getResources().getDrawable(R.drawable.default_contact_active_call);
        showContactImage(defaultDrawable);
      }

      contactName = (TextView) findViewById(R.id.contact_name_tv);
      String displayName = currentcContact.displayName;
      // On connected and incoming screens the SIP user name of the live session overrides the
      // address book name when one is known. Outgoing and ended keep the address book name.
      switch (currentScreenType) {
        case CONNECTED:
          Session connectedSession = MVPhoneCommands.getCurrentSession();
          SipContact connectedSipContact = MVPhoneCommands.getUserName(connectedSession);
          if (connectedSipContact != null) {
            displayName = connectedSipContact.getUserName();
          }
          break;
        case INCOMING:
          Session incomingSession = MVPhoneCommands.getSession(MVPhoneCommands.getIncomingSessionId());
          SipContact incomingSipContact = MVPhoneCommands.getUserName(incomingSession);
          if (incomingSipContact != null) {
            displayName = incomingSipContact.getUserName();
          }
          break;
      }

      // Unknown or withheld numbers always show the anonymous label, even over a SIP name; a name
      // that is still null falls back to the raw number.
      if(AddressBookUtils.isUnknownNumber(contactId)) {
        displayName = AndroidAdapter.getContext().getString(R.string.contact__name_anonymous);
      }

      if (displayName == null)
        displayName = contactId;

      contactName.setText(displayName);
      // The list row keeps the address book name, not the SIP or anonymous override shown in the
      // header.
      currentCallContact = new ActiveCallListAdapter.CallContact(currentcContact.displayName, contactId, currentcContact.getPhoto());
      setDetails();
    }
  }


  /**
   * Maps quality 1 to poor, 2 to average and 3 to excellent; any other value falls back to poor.
   * The title plus a trailing space stays uncoloured, and only the quality word gets the colour,
   * because the span runs from the title length to the end of the whole string.
   */
  public void setQuality(int quality) {
    int text = 0;
    int color = 0;
    switch (quality) {
      case 1:
        text = R.string.call_quality_poor;
        color = R.color.call_quality_poor;
        break;
      case 2:
        text = R.string.call_quality_average;
        color = R.color.call_quality_average;
        break;
      case 3:
        text = R.string.call_quality_excellent;
        color = R.color.call_quality_excellent;
        break;
      default:
        text = R.string.call_quality_poor;
        color = R.color.call_quality_poor;
        break;
    }
    qualityTV.setVisibility(View.VISIBLE);
    String qualityTitle = getString(R.string.call_quality_title) + " ";
    String qualityWord = getString(text);
    Spannable styledQuality = new SpannableString(qualityTitle + qualityWord);
    // The colour resource is read as a string and parsed, so it must be in a form Color.parseColor
    // accepts, such as #RRGGBB.
    styledQuality.setSpan(new ForegroundColorSpan(Color.parseColor(getString(color))), qualityTitle.length(), (qualityTitle + qualityWord).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    qualityTV.setText(styledQuality, TextView.BufferType.SPANNABLE);
  }

  /**
   * Binds all call buttons and their listeners, then applies the state for the screen type. It
   * needs the content view set first, since every button is looked up by id and used without a
   * null check.
   */
  protected void initCallButtons() {
    holdButton = (ImageButton) findViewById(R.id.call_buttons_hold);
    muteButton = (ImageButton) findViewById(R.id.call_buttons_mute);
    speakerButton = (ImageButton) findViewById(R.id.call_buttons_speaker);
    dtmfButton = (ImageButton) findViewById(R.id.call_buttons_dtmf);
    endButton_image = (ImageButton) findViewById(R.id.call_buttons_end_call);
    endButton_text = (Button) findViewById(R.id.call_buttons_end_call_with_text);
    addCallButton = (ImageButton) findViewById(R.id.call_buttons_add_call);
    swapButton = (ImageButton) findViewById(R.id.call_buttons_swap);
    qualityTV = (TextView) findViewById(R.id.call_quality_tv);
    if (this instanceof ConnectedActivity) {
      // The connected screen starts showing excellent quality until setQuality is called again.
      setQuality(3);
    }
    String sessionId = MVPhoneCommands.getCurrentSessionID();
    if( sessionId != null ) {
      // The hold button reflects the engine's hold state for the current session, not its previous
      // selection.
      boolean isHold = MVPhoneCommands.isIMakeSessionOnHold(sessionId);
      holdButton.setSelected(isHold);
    }
    // A resource flag chooses between the text end button and the image end button; the other one
    // is hidden. Both have the same click handler.
    if (PicoUtils.getStringBoolean(R.string.text_button_enabled)) {
      endButton_image.setVisibility(View.GONE);
      endButton_text.setVisibility(View.VISIBLE);
    } else {
      endButton_image.setVisibility(View.VISIBLE);
      endButton_text.setVisibility(View.GONE);
    }
    
    swapButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
          // Swap works only when the maximum number of sessions is reached, and then switches
          // between the first two sessions. For example, with sessions [A, B] and A active, B is
          // chosen; if B or nothing is active, A is chosen. All other sessions are put on hold.
          if(MVPhoneCommands.isReachedMaxSessions()) {
            Session selectedSession = null;
            String activeId = MVPhoneCommands.getActiveSessionID();
            String sessionId = null; 
            if(activeId != null && activeId.equals(MVPhoneCommands.getSessions().get(0))) {
              sessionId = MVPhoneCommands.getSessions().get(1);
            } else {
              sessionId = MVPhoneCommands.getSessions().get(0);
            }
            selectedSession = MVPhoneCommands.getSession(sessionId);
            MVPhoneCommands.setAllSessionsOnHoldExcept(selectedSession);
            setDetails();
          }
      }
    });
    dtmfButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (buttonClickEnalbed) {
          boolean isSelected = ((ImageButton) v).isSelected();
          ((ImageButton) v).setSelected(!isSelected);
          LinearLayout videoLayout = (LinearLayout) findViewById(R.id.video_layout);
            try {
              // setCurrectLayout reads dtmfVisible, so it runs after the keypad has been created
              // or closed. The video layout is hidden while the keypad is open and shown again
              // when it closes.
              if (!dtmfVisible) {
                if (useVideoView) {
                  videoLayout.setVisibility(View.GONE);
                }
                createDtmfView();
                setCurrectLayout();
              } else {
               
                if (useVideoView) {
                  videoLayout.setVisibility(View.VISIBLE);
                }
                closeDtmfView(); 
                setCurrectLayout();
              }
            } catch (Throwable t) {
              Log.e(TAG, "dtmfButton error", t);
            }
        }
      }
    });

    addCallButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The add-call button acts only on the connected screen; the options it offers come from
        // getOptionIcon.
        if (BaseCallActivity.this instanceof ConnectedActivity) {
          onClickOption(addCallButton);
        }
      }
    });

    getOptionIcon();
    endButton_image.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean isSelected = ((ImageButton) v).isSelected();
        ((ImageButton) v).setSelected(!isSelected);
        // The screen is marked ended and further keypad and DTMF input is blocked before hanging
        // up. With more than one session the button is deselected again, because other calls
        // remain and this screen may stay in use.
        try {
          setCallState(ScreenType.ENDED);
          dialNumbersLayoutEnable = false;
          buttonClickEnalbed = false;
          if (MVPhoneCommands.getSessions().size() > 1) {
            ((ImageButton) v).setSelected(false);
          }
          hangup();
          RingManager.restoreMusic();
        } catch (Throwable t) {
          Log.e(TAG, "hangup error", t);
        }
      }
    });

    endButton_text.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean isSelected = ((Button) v).isSelected();
        ((Button) v).setSelected(!isSelected);
        try {
          setCallState(ScreenType.ENDED);
          dialNumbersLayoutEnable = false;
          buttonClickEnalbed = false;
          if (MVPhoneCommands.getSessions().size() > 1) {
            ((Button) v).setSelected(false);
          }
          hangup();
          RingManager.restoreMusic();
        } catch (Throwable t) {
          Log.e(TAG, "hangup error", t);
        }
      }
    });

    muteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // The new selection is the new mute state, so the button and the engine change together.
          boolean isSelected = ((ImageButton) v).isSelected();
          ((ImageButton) v).setSelected(!isSelected);
          MVPhoneCommands.setMute(!isSelected);
        } catch (Throwable t) {
          Log.e(TAG, "muteButton error", t);
        }
      }
    });

    speakerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With Bluetooth available, a popup offers headset, speaker and Bluetooth. Without it, the
        // button toggles between speaker and headset based on the current route. The button icon
        // is updated later by updateAudioRoutes.
        boolean isBluetoothAvailable = AcAudioManager.getInstance().isBluetoothAvailable();
        if (isBluetoothAvailable) {
          IACPopupMenu popupMenu = IACPopupMenu.createPopMenu(BaseCallActivity.this, v);
          popupMenu.setOnMenuItemClickListener(new IACPopupMenu.ACOnMenuClickListener() {

            @Override
            public boolean onMenuItemClick(IACPopupMenu.ACMenuItem item) {
              boolean clicked = true;
              if (item.getItemId() == BLUETOOTH_MENU_ID) {
                AcAudioManager.getInstance().setAudioRoute(AcAudioManager.AudioRoute.BLUETOOTH);
              } else if (item.getItemId() == SPEAKER_MENU_ID) {
                AcAudioManager.getInstance().setAudioRoute(AcAudioManager.AudioRoute.SPEAKER);
              } else if (item.getItemId() == HEAD_SET_MENU_ID) {
                AcAudioManager.getInstance().setAudioRoute(AcAudioManager.AudioRoute.HEADSET);
              } else {
                clicked = false;
              }
              return clicked;
            }
          });
          popupMenu.addMenu(0, HEAD_SET_MENU_ID, 0, getString(R.string.audio_route_headset));
          popupMenu.addMenu(0, SPEAKER_MENU_ID, 0, getString(R.string.audio_route_speaker));
          popupMenu.addMenu(0, BLUETOOTH_MENU_ID, 0, getString(R.string.audio_route_bluetooth));
          popupMenu.show();
        } else {
          if (AcAudioManager.getInstance().getCurrentAudioRoute() == AcAudioManager.AudioRoute.SPEAKER) {
            AcAudioManager.getInstance().setAudioRoute(AcAudioManager.AudioRoute.HEADSET);
          } else {
            AcAudioManager.getInstance().setAudioRoute(AcAudioManager.AudioRoute.SPEAKER);
          }
        }
      }
    });

    holdButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // The button's selection is toggled for immediate feedback, but the hold request uses
          // the engine's state: setHold is sent the opposite of isIMakeSessionOnHold.
          boolean isSelected = ((ImageButton) v).isSelected();
          ((ImageButton) v).setSelected(!isSelected);
          String sessionId = MVPhoneCommands.getCurrentSessionID();
          Log.d("aaa", "sessionId " + sessionId);
          // When the engine has no current session, the last remembered id is used so the held
          // call can be resumed; otherwise the current id is remembered for next time.
          if( sessionId == null ) {
            sessionId = BaseCallActivity.this.lastHoldSession;
            Log.d("aaa", "lastHoldSession " + BaseCallActivity.this.lastHoldSession);
          } else {
            BaseCallActivity.this.lastHoldSession = sessionId;
          }
          boolean isHold = MVPhoneCommands.isIMakeSessionOnHold(sessionId);
          Log.d("aaa", "is hold " + isHold);
          MVPhoneCommands.setHold(!isHold, sessionId, null);
        } catch (Throwable t) {
          Log.e(TAG, "infoButton error", t);
        }
      }
    });

    Log.d(TAG, "setScreenTypeGUI");
    setScreenTypeGUI();
    
    // On the connected screen the active session's dialog state, or MODIFYING when none is active,
    // is reported through CallBackHandler so the buttons start matching the dialog.
    if(currentScreenType == ScreenType.CONNECTED) {
      Session active = MVPhoneCommands.getActiveSession(true);
      if (active == null) {
        CallBackHandler.sipStateChange(DialogState.MODIFYING);
      } else {
        CallBackHandler.sipStateChange(active.getState());
      }
    }
    setDisabledIcons();

  }

  /**
   * Reapplies the stored mute state to the engine, keeping the mute setting across screens, and
   * updates the mute button only when it differs.
   */
  protected void updateButtonsState() {

    updateAudioRoutes();

    MVPhoneCommands.setMute(MVPhoneCommands.muteState);
    if (MVPhoneCommands.muteState != muteButton.isSelected()) {
      try {
        muteButton.setSelected(MVPhoneCommands.muteState);
      } catch (Throwable t) {
        Log.e(TAG, "speakerButton error", t);
      }
    }
  }

  private void openContacts() {
    PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.CONTACT_LIST, null);
  }

  /**
   * Sets the buttons' enabled states for the current screen type. The connected screen disables
   * add call in push mode. ENDED disables buttons only once no sessions remain, and INCOMING
   * changes nothing here. Swap follows the max-sessions check, and setDisabledIcons runs last so
   * configuration overrides win.
   */
  protected void setScreenTypeGUI() {
    Log.d(TAG, "setScreenTypeGUI: " + currentScreenType);
    switch (currentScreenType) {
      case CONNECTED:
        muteButton.setEnabled(true);
        speakerButton.setEnabled(true);
        dtmfButton.setEnabled(true);
        endButton_text.setEnabled(true);
        endButton_image.setEnabled(true);
        boolean pushState = Prefs.getPushModeCallState();
        Log.d(TAG, "Push state: " + pushState);
        addCallButton.setEnabled(pushState ? false : true);
        holdButton.setEnabled(true);
        break;
      case OUTGOING:
        muteButton.setEnabled(false);
        speakerButton.setEnabled(true);
        dtmfButton.setEnabled(false);
        endButton_text.setEnabled(true);
        endButton_image.setEnabled(true);
        addCallButton.setEnabled(false);
        holdButton.setEnabled(false);
        break;
      case ENDED:
        if (MVPhoneCommands.getSessions().isEmpty()) {
          muteButton.setEnabled(false);
          speakerButton.setEnabled(false);
          dtmfButton.setEnabled(false);
          endButton_text.setEnabled(true);
          endButton_image.setEnabled(true);
          addCallButton.setEnabled(false);
          holdButton.setEnabled(false);
        }
        break;
    }
    if (MVPhoneCommands.getSessions().size() > 1) {
    }
    swapButton.setEnabled(MVPhoneCommands.isReachedMaxSessions());
    updateButtonsText();
    updateButtonsState();
    setDisabledIcons();
  }

  private void updateButtonsText() {
  }

  @Override
  public void finish() {
    Log.d(TAG, "close " + currentScreenType);
    super.finish();
  }

  /**
   * With no sessions it just closes the screen. With one session, or during a conference, every
   * call is hung up. Otherwise only the active call ends, falling back to the current session's
   * dialog id when no session is active.
   */
  public void hangup() {
    if (MVPhoneCommands.getSessions().isEmpty()) {
      finish();
    } else {
      if (MVPhoneCommands.getSessions().size() == 1) {
        MVPhoneCommands.hangupAll();
      } else {
        if (MVPhoneCommands.isInConference()) {
          MVPhoneCommands.hangupAll();
        } else {
          String sessionId = MVPhoneCommands.getActiveSessionID();
          if (sessionId == null) {
            sessionId = MVPhoneCommands.getSessionDialogId(MVPhoneCommands.getCurrentSession());
          }
          MVPhoneCommands.hangupCall(sessionId);
        }
      }
    }
  }

  /**
   * The rows are rebuilt only when the list is empty, the session count changed or the row count
   * differs from it; otherwise the existing rows are updated by position. This relies on
   * getSessions keeping its order between calls.
   */
  private void setContacts() {
    // Read once so the loop, the counts and the later get(i) all use the same snapshot.
    List<String> sessions = MVPhoneCommands.getSessions();
    int currentNumberOfSessions = sessions.size();
    boolean updateContacts = false;
    if (contacts.isEmpty() || (numberOfSessions != currentNumberOfSessions)
        || (contacts.size() != currentNumberOfSessions)) {
      contacts.clear();
      numberOfSessions = currentNumberOfSessions;
      updateContacts = true;
    }

    // i is the session index. When rows are reused it picks the matching row, which works because
    // in that case contacts has exactly one row per session.
    int i = 0;
    String activeId = MVPhoneCommands.getActiveSessionID();
    for (String sessionId : sessions) {
      ActiveCallListAdapter.CallContact callContact;
      if (updateContacts) {
        SipContact sipContact = MVPhoneCommands.getUserName(MVPhoneCommands.getSession(sessionId));
        String userId = null;
        if (sipContact == null) {
          userId = MVPhoneCommands.getUserId(sessionId);
        } else {
          userId = sipContact.getOriginalPhoneNumber();
        }
        if (userId == null) {
          userId = "";
        }
        SyncContact syncContact = AddressBookUtils.getContactsByPhoneNumber(userId);
        if (syncContact == null) {
          syncContact = new SyncContact();
          SocialContactDB socialcontact = SocialContactsTable.getInstance().getContactByPhoneNumber(userId);
          if (socialcontact != null) {
            syncContact.displayName = socialcontact.getName();
            syncContact.setPhoto(socialcontact.getPhoto());
          } else {
            // Reached when neither the address book nor the social table knows the number; without
            // a SIP contact the number itself is shown.
            syncContact.displayName = sipContact != null ? sipContact.getUserName() : userId;
          }
        }
        if(AddressBookUtils.isUnknownNumber(syncContact.displayName)) {
          syncContact.displayName = AndroidAdapter.getContext().getString(R.string.contact__name_anonymous);
        }
        callContact = new ActiveCallListAdapter.CallContact(syncContact.displayName, userId, syncContact.getPhoto());
      } else {
        callContact = contacts.get(i);
        // A reused row is marked inactive first, so only the session that is now active ends up
        // flagged.
        callContact.isActiveCall = false;
      }
      callContact.callStateEnum = ActiveCallListAdapter.CallContact.CallStateEnum.CONNECTED_CALL;

      SessionCallInfo sessionCallInfo = MVPhoneCommands.getSessionCallInfo(sessionId);
      // Sessions with no call info get no row when rebuilding, so later calls rebuild again until
      // every session has a row.
      if (sessionCallInfo != null) {

        // The status checks run in priority order: conference, transfer, incoming ring, active
        // call, outgoing ring, then held. For example, an active call that is also in a conference
        // shows the conference label and is not flagged active.
        if (sessionCallInfo.isInConference()) {
          callContact.callStatus = R.string.conference_title;
          callContact.callStateEnum = ActiveCallListAdapter.CallContact.CallStateEnum.CONFERENCE_CALL;
        } else if (sessionCallInfo.getCallState() == SessionCallInfo.CallState.TRANSFER) {
          callContact.callStatus = R.string.transfer_title;
        } else if (sessionCallInfo.getCallState() == SessionCallInfo.CallState.INCOMING_RING) {
          callContact.callStateEnum = ActiveCallListAdapter.CallContact.CallStateEnum.INCOMING_CALL;
          callContact.callStatus = R.string.call_state_incoming;
        } else if (activeId != null && activeId.equals(sessionId)) {
          callContact.isActiveCall = true;
          callContact.callStatus = R.string.call_state_connected;
          // The duration timer follows whichever session is active in this pass.
          DurationTimer.setCurrentSession(activeId);
          if(!sessionCallInfo.isiMakeTheCall() && sessions.size() > 1) {
          }
        } else if (sessionCallInfo.getCallState() == SessionCallInfo.CallState.OUTGOING_RING) {
          callContact.callStateEnum = ActiveCallListAdapter.CallContact.CallStateEnum.OUTGOING_CALL;
          callContact.callStatus = R.string.call_state_outgoing;
        } else {
          callContact.callStatus = R.string.call_hold;
        }

        if (updateContacts) {
          contacts.add(callContact);
        }
      }
      i++;
    }
    cla.setListItems(contacts);
  }

  /**
   * Refreshes the list for the running screen type. The connected screen recomputes the layout and
   * rows; the incoming screen recomputes rows only; the outgoing screen shows a single row from
   * currentCallContact; ended does nothing. Errors are logged and not rethrown, because this also
   * runs from timer ticks.
   */
  public void setDetails() {
    try {
      switch (getScreenType()) {
        case CONNECTED:
          setCurrectLayout();
          setContacts();
          break;
        case INCOMING:
          setContacts();
          break;
        case OUTGOING:
          if (currentCallContact != null) {
            currentCallContact.callStatus = R.string.call_state_outgoing;
            currentCallContact.callStateEnum = ActiveCallListAdapter.CallContact.CallStateEnum.OUTGOING_CALL;
            // The outgoing list always holds exactly the one dialled contact, replacing any
            // previous rows.
            contacts.clear();
            contacts.add(currentCallContact);
            if (cla != null) {
              cla.setListItems(contacts);
            }
          }
          break;
      }
    } catch (Throwable t) {
      Log.e(TAG, "setDetails", t);
    }
  }

  /**
   * With one session that session is used; otherwise the active one is used. This reads the SIP
   * contact's phone number, not the original number used by updateContactInfo.
   */
  protected String getCurrentPhoneNumber() {
    final List<String> sessions = MVPhoneCommands.getSessions();
    String sessionId = null;
    if (sessions.size() == 1) {
      sessionId = sessions.get(0);
    } else {
      sessionId = MVPhoneCommands.getActiveSessionID();
    }

    SipContact sipContact = MVPhoneCommands.getUserName(MVPhoneCommands.getSession(sessionId));
    String phoneNumber = null;
    if (sipContact == null) {
      phoneNumber = MVPhoneCommands.getUserId(sessionId);
    } else {
      phoneNumber = sipContact.getPhoneNumber();
    }

    return phoneNumber;
  }

  /**
   * Conference is on when either the resource flag or the CMS attribute enables it.
   */
  protected boolean isConferenceEnable() {
    return PicoUtils.getStringBoolean(R.string.enable_conference_call) || CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CONFERENCE_ENABLED);
  }

  protected boolean isTransferEnable() {
    return PicoUtils.getStringBoolean(R.string.enable_transfer_call);
  }

  /**
   * Chooses the add-call button's icon and returns the matching action. When the configured SIP
   * session count is below 2, add call is disabled and null is returned. For example, with
   * conference and transfer both enabled, two sessions and no conference, the result is OPTIONS.
   */
  protected OptionIcon getOptionIcon() {
    OptionIcon op = null;
    int nrSipSessions = Integer.valueOf(getString(R.string.nr_of_sip_sessions));
    if (nrSipSessions < 2) {
      if (addCallButton != null) {
        addCallButton.setEnabled(false);
      }
    } else {
      SessionCallInfo sessionCallInfo = MVPhoneCommands.getSessionCallInfo(MVPhoneCommands.getActiveSessionID());
      boolean iMadeTheCall = true;
      // A session with no call info is treated as one this side made.
      if (sessionCallInfo == null) {
        iMadeTheCall = true;
      } else {
        iMadeTheCall = sessionCallInfo.isiMakeTheCall();
      }
      int res = 0;
      int sessions = MVPhoneCommands.getSessions().size();
      if (isConferenceEnable() && sessions > 1) {
        if (MVPhoneCommands.isInConference()) {
          res = R.drawable.call_button_split_xml;
          op = OptionIcon.SPLIT;
        } else {
          if (isTransferEnable()) {
            res = R.drawable.call_button_more_xml;
            op = OptionIcon.OPTIONS;
          } else {
            res = R.drawable.call_button_merge_xml;
            op = OptionIcon.MERGE;
          }
        }
      } else {
        // Transfer, via the options menu, is offered only for calls this side made, or when there
        // is at most one session; otherwise the button simply adds a call.
        if (isTransferEnable() && (iMadeTheCall || MVPhoneCommands.getSessions().size() < 2)) {
          res = R.drawable.call_button_more_xml;
          op = OptionIcon.OPTIONS;
        } else {
          res = R.drawable.call_button_addcall_xml;
          op = OptionIcon.ADD_CONTACT;
        }
      }

      if (addCallButton != null) {
        addCallButton.setImageResource(res);
      }

    }
    return op;
  }

  /**
   * Runs the action for the current icon, then recomputes the icon so it reflects the changed
   * session state.
   */
  private void onClickOption(View v) {
    OptionIcon op = getOptionIcon();
    switch (op) {
      case ADD_CONTACT:
        openContacts();
        break;
      case MERGE:
        MVPhoneCommands.mergeSessions();
        break;
      case SPLIT:
        addCallButton.setImageResource(R.drawable.call_button_more_xml);
        // Split is always applied to the first session in the engine's list.
        MVPhoneCommands.splitSessions(MVPhoneCommands.getSessions().get(0));
        break;
      case OPTIONS:
        showPopup(v);
        break;
    }
    op = getOptionIcon();
  }

  /**
   * Builds the options menu from the same conditions getOptionIcon uses: merge or split when
   * conference is possible, transfer for calls this side made, and add call while below the
   * session limit. Returning false reports the item as not consumed.
   */
  private void showPopup(View v) {
    IACPopupMenu popupMenu = IACPopupMenu.createPopMenu(this, v);
    popupMenu.setOnMenuItemClickListener(new IACPopupMenu.ACOnMenuClickListener() {
      @Override
      public boolean onMenuItemClick(IACPopupMenu.ACMenuItem item) {
        if (item.getItemId() == ADD_CALL) {
          openContacts();
        } else if (item.getItemId() == MERGE) {
          MVPhoneCommands.mergeSessions();
          getOptionIcon();
        } else if (item.getItemId() == SPLIT) {
          List<String> sessions = MVPhoneCommands.getSessions();
          MVPhoneCommands.splitSessions(sessions.get(0));
        } else if (item.getItemId() == TRANSFER) {
          // With one call, the active session id is stored as transferModeNumber and the contact
          // list opens to choose a target. With two calls, an attended transfer is made between
          // the first two sessions, passing the active one first.
          if (MVPhoneCommands.getSessions().size() == 1) {
            MVPhoneCommands.transferModeNumber = MVPhoneCommands.getActiveSessionID();
            openContacts();
          } else {
            List<String> sessions = MVPhoneCommands.getSessions();
            String firstSessionId = sessions.get(0);
            String secondSessionId = sessions.get(1);
            if (firstSessionId.equals(MVPhoneCommands.getActiveSessionID())) {
              MVPhoneCommands.attendedTransfer(firstSessionId, secondSessionId);
            } else {
              MVPhoneCommands.attendedTransfer(secondSessionId, firstSessionId);
            }
          }
        }
        return false;
      }
    });
    if (isConferenceEnable() && MVPhoneCommands.getSessions().size() > 1) {
      if (MVPhoneCommands.isInConference()) {
        popupMenu.addMenu(0, SPLIT, 0, this.getString(R.string.split));
      } else {
        popupMenu.addMenu(0, MERGE, 0, this.getString(R.string.conference_title));
      }
    }
    SessionCallInfo sessionCallInfo = MVPhoneCommands.getSessionCallInfo(MVPhoneCommands.getActiveSessionID());
    boolean iMadeTheCall = true;
    if (sessionCallInfo != null) {
      iMadeTheCall = sessionCallInfo.isiMakeTheCall();
    }
    if (isTransferEnable() && !MVPhoneCommands.isInConference() && (iMadeTheCall || MVPhoneCommands.getSessions().size() < 2)) {
      popupMenu.addMenu(0, TRANSFER, 0, this.getString(R.string.transfer_title));
    }

    if (!MVPhoneCommands.isReachedMaxSessions()) {
      popupMenu.addMenu(0, ADD_CALL, 0, this.getString(R.string.add_call));
    }

    popupMenu.show();
  }

  /**
   * Buttons turned off in configuration are forced off. Callers run this after their own enabling,
   * so these overrides always win.
   */
  private void setDisabledIcons() {
    if (!PicoUtils.getStringBoolean(R.string.enable_call_hold_button)) {
      holdButton.setEnabled(false);
    }
    if (!PicoUtils.getStringBoolean(R.string.enable_call_mute_button)) {
      muteButton.setEnabled(false);
    }
    if (!PicoUtils.getStringBoolean(R.string.enable_call_speaker_button)) {
      speakerButton.setEnabled(false);
    }
    if (!PicoUtils.getStringBoolean(R.string.enable_call_dtmf_button)) {
      dtmfButton.setEnabled(false);
    }
    int nrSipSessions = Integer.valueOf(getString(R.string.nr_of_sip_sessions));
    if (nrSipSessions < 2) {
      addCallButton.setEnabled(false);
    }
  }

  /**
   * With Bluetooth available, the speaker button shows an icon for the current route and is never
   * selected; the headset icon is the default. Without Bluetooth it shows the speaker icon,
   * selected only when the route is SPEAKER.
   */
  public void updateAudioRoutes() {
    boolean isBluetoothAvailable = AcAudioManager.getInstance().isBluetoothAvailable();
    AcAudioManager.AudioRoute currentRoute = AcAudioManager.getInstance().getCurrentAudioRoute();
    Log.d(TAG, "currentRoute in basecall  = " + currentRoute);
    if (isBluetoothAvailable) {
      speakerButton.setSelected(false);
      switch (currentRoute) {
        case BLUETOOTH:
          speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_audio_route_bluetooth_xml));
          break;
        case HEADSET:
          speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_audio_route_headset_xml));
          break;
        case SPEAKER:
          speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_audio_route_speaker_xml));
          break;
        default:
          speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_audio_route_headset_xml));
          break;
      }
    } else {
      switch (currentRoute) {
        case HEADSET:
          speakerButton.setSelected(false);
          speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_speaker_xml));
          break;
        case SPEAKER:
          speakerButton.setSelected(true);
          speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_speaker_xml));
          break;
        default:
          speakerButton.setSelected(false);
          speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_speaker_xml));
          break;
      }
    }
  }

  /**
   * Returning true makes setContentView, onResume and onDestroy skip their list and cleanup work;
   * here it always returns false.
   */
  protected boolean isIncomingSlideMode() {
    return false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (!isIncomingSlideMode()) {
      // The shared screen class is cleared only when no call remains and it still points at this
      // class, so a newer call screen's entry is not cleared.
      if (MVPhoneCommands.getSessions().isEmpty() && PhoneIntentActivity.callScreenClass != null
          && PhoneIntentActivity.callScreenClass.equals(this.getClass())) {
        PhoneIntentActivity.callScreenClass = null;
      }
      // Unregisters the two listeners registered in onCreate, then drops the view and list
      // references. Because the buttons become null, late callbacks that check muteButton stop
      // touching views.
      DurationTimer.unregisterDurationTimerListener(durationListener);
      CallBackHandler.unregisterSipStateChangeCallBack(sipStateChangeCallBack);
      if (contacts != null) {
        contacts.clear();
      }
      currentcContact = null;
      holdButton = null;
      muteButton = null;
      swapButton = null;
      dtmfButton = null;
      endButton_text = null;
      endButton_image = null;
      addCallButton = null;
      contactImage = null;
      contactName = null;
      listView = null;
      callListLayout = null;
      currentScreenType = null;
      popupDialog = null;
      contacts = null;
      currentCallContact = null;
      cla = null;
      durationListener = null;
      transferCallBack = null;
      activeCallsChangeCallBack = null;
      sipStateChangeCallBack = null;
    }
  }
}
