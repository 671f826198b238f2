/*
 * Adapter for the recent-calls list, one row per CallEntry. getView shows a photo looked up by
 * E.164 number and a name or voicemail label with a call count that depends on filterCallType. The
 * row also shows the number or an unsaved-number text, the phone type, the start date and time,
 * and an icon and colour by call type. A call button dials the entry's number. setListItems swaps
 * the list and redraws; addItem, removeItem and clearList edit it in place without redrawing.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.resource.LayoutManager;
import com.oblezo.android.pico.ui.PhotoLoaderPhoneNumber;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallListAdapter extends BaseAdapter
{
  private final Context context;
  private List<CallEntry> callList = new ArrayList<CallEntry>();
  private ContactPhotoLoader mPhotoLoader;
  private int filterCallType = 0;
  private String voiceMailName;

  public CallListAdapter(final List<CallEntry> callsList, Context context)
  {
    this.context = context;
    // Uses the caller's list directly, without copying.
    this.callList = callsList;
    // Built on the application context, with rounded images when the resource flag asks for them.
    mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(),
        R.drawable.default_contact_list_picture, new PhotoLoaderPhoneNumber());
    mPhotoLoader.setUseRoundImages( PicoUtils.getStringBoolean
        ( R.string.enable_list_round_contact_images));

  }

  /**
   * 0 all, 1 incoming, 2 outgoing, 3 missed. It changes only the count getView appends and takes
   * effect on the next redraw.
   */
  public void setFilterCallType(int i)
  {
    filterCallType = i;
  }

  public int getFilterCallType()
  {
    return filterCallType;
  }
  public void addItem(final CallEntry it)
  {
    // Edits the list without notifyDataSetChanged, so the view shows the change only after a later
    // notify.
    callList.add(it);
  }

  public void removeItem(int it)
  {
    // Removes by index, through List.remove(int).
    callList.remove(it);
  }

  public void clearList()
  {
    callList.clear();
  }

  public void setListItems(List<CallEntry> lit)
  {
    // Null is ignored and triggers no redraw.
    if (lit != null)
    {
      callList = lit;
      notifyDataSetChanged();
    }
  }

  @Override
  public int getCount()
  {
    return callList.size();
  }

  @Override
  public Object getItem(int position)
  {
    return callList.get(position);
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

  /**
   * return the call row view in the call history list
   *
   * @param position the index
   * @param convertView view
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parentView)
  {
    final CallEntry callRow = callList.get(position);
    // Recycled rows are reused; new ones come from LayoutManager, using the layout variant
    // BaseToolbarActivity picks.
    final View currentView = convertView == null ?
        LayoutManager.inflateAndParse(BaseToolbarActivity.getCorrectLayout(R.layout.recentcalls_row)) : convertView;

    TextView number_tv = (TextView)currentView.findViewById(R.id.number_tv);
    ImageView callIVImage = (ImageView)currentView.findViewById(R.id.callIV);
    TextView name_tv = (TextView)currentView.findViewById(R.id.name_tv);
    TextView time_tv = (TextView)currentView.findViewById(R.id.time_tv);
    LinearLayout call_button = (LinearLayout)currentView.findViewById(R.id.call_button_IV);
    TextView callTypeTv = (TextView)currentView.findViewById(R.id.type_tv);
    ImageView contactImage = (ImageView)currentView.findViewById(R.id.contact_image);
    // Reset to the default picture first, so a recycled row starts from it rather than the
    // previous entry's photo.
    contactImage.setImageResource ( R.drawable.default_contact_list_picture );
    View.OnClickListener onClickListener = new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        // The context must be a BaseToolbarActivity, since the cast happens on click.
        PicoUtils.startCalling((BaseToolbarActivity)(context), callRow.phoneNumber);
      }
    };
    mPhotoLoader.loadPhotoByPhoneNumber(contactImage,
        AddressBookUtils.ParseNumberToE164(callRow.phoneNumber));

    // An entry whose name equals its number has no saved contact. If that number is the voicemail
    // number and the voicemail name resource is non-empty, the CallEntry's own name is changed.
    // That also keeps it out of the unsaved-number branch below.
    if ( callRow.getContactName ().equals ( callRow.phoneNumber ) )
    {
      String voiceMailName = context.getString ( R.string.voice_mail_name );
      String voiceMailNumber = CmsAttributeWrapper.getInstance ().getString ( CmsCmmsAttribute.CMS_VOICE_MAIL_NUMBER );
      if ( voiceMailNumber == null )
      {
        voiceMailNumber = context.getString ( R.string.voice_mail_number );
      }
      if ( ( callRow.phoneNumber.equals ( voiceMailNumber ) && ! voiceMailName.equals ( "" ) ) )
      {
        callRow.setContactName ( voiceMailName );
      }
    }
    // With use_unsaved_number_text, entries with no saved name show that text instead of the
    // number and hide the phone type.
    if ( PicoUtils.getStringBoolean ( R.string.use_unsaved_number_text ) &&
        callRow.getContactName ().equals ( callRow.phoneNumber ) )
    {
      number_tv.setText ( R.string.unsaved_number_text );
      // Hidden here and set back to VISIBLE in the else branch, as rows are recycled.
      callTypeTv.setVisibility ( View.GONE );
    }
    else
    {
      number_tv.setText(callRow.phoneNumber);
      callTypeTv.setVisibility ( View.VISIBLE );
    }
    callTypeTv.setText( SyncPhonesTable.getInstance().getTypeByPhoneNumber(callRow.phoneNumber));
    call_button.setOnClickListener ( onClickListener );

    //create the additional data info
    String formate = context.getString(R.string.date_format);
    Date d = new Date(callRow.startTime);
    String date = GeneralUtils.getCurrentDate(context, d, formate).toString();
    String time = GeneralUtils.getFormatedTime(context, d);
    String additionalCallRowInfo = date + ", " + time;

    time_tv.setText ( additionalCallRowInfo );
    // Example: filterCallType 1 and an entry with three incoming calls gives the name plus " (3)".
    // A count of 1 adds nothing, and so does a filterCallType outside 0 to 3, which leaves the
    // count at 0.
    String nameString = GUIUtils.fixStringFormat(callRow.getContactName (), 15);
    long numberOfCalls = 0;
    // 0 = all calls, 1 = incoming, 2 = outgoing, 3 = missed
    switch (filterCallType)
    {
      case 0:
        numberOfCalls = callRow.getCount();
        break;
      case 1:
        numberOfCalls = callRow.getCount(CallEntry.CallType.INCOMING.toString());
        break;
      case 2:
        numberOfCalls = callRow.getCount(CallEntry.CallType.OUTGOING.toString());
        break;
      case 3:
        numberOfCalls = callRow.getCount(CallEntry.CallType.MISSED.toString());
        break;
    }
    if(numberOfCalls > 1)
    {
      nameString += " (" + String.valueOf(numberOfCalls) + ")";
    }
    name_tv.setText(nameString);

    int imgecallType;

    // Unknown call types are drawn like missed calls.
    switch ( callRow.callType )
    {
      case INCOMING:
        imgecallType = R.drawable.recentincoming;
        setColor(number_tv, time_tv, callTypeTv, R.color.incoming_call);
        break;
      case OUTGOING:
        imgecallType = R.drawable.recentoutgoing;
        setColor(number_tv, time_tv, callTypeTv, R.color.outgoing_call);
        break;
      case MISSED:
        imgecallType = R.drawable.recentmissed;
        setColor(number_tv,time_tv, callTypeTv, R.color.missed_call);
        break;
      default:
        imgecallType = R.drawable.recentmissed;
        setColor(number_tv, time_tv, callTypeTv, R.color.missed_call);
    }
    callIVImage.setBackgroundDrawable ( context.getResources ().getDrawable ( imgecallType ) );

    return currentView;
  }

  private void setColor(TextView number_tv, TextView time_tv, TextView typeTv, int color)
  {
    // The colour resource is read as text and parsed by Color.parseColor, so it must hold a value
    // that method accepts. The same colour goes to the number, time and type texts.
    number_tv.setTextColor ( Color.parseColor ( context.getString ( color ) ) );
    time_tv.setTextColor(Color.parseColor(context.getString(color)));
    typeTv.setTextColor(Color.parseColor(context.getString(color)));
  }

  public ContactPhotoLoader getPhotoLoader ()
  {
    return mPhotoLoader;
  }
}
