/*
 * Shows the calls in progress in a ListView, one row per CallContact. The outer class builds a
 * private ArrayAdapter subclass in its constructor and attaches it to the list. Callers set the
 * public timeStrActive and timeStrPassive strings on the outer object, then call setListItems.
 * That copies the strings and the call quality into the row adapter, swaps its list and redraws.
 * Each row shows the running time for the active call, a status text for ringing or conference
 * calls, or an on-hold style for any other state, plus a name or number with a voicemail fallback.
 */
package com.oblezo.android.pico.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.AttributeObjects.CallQualitySettings;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.List;

public class ActiveCallListAdapter
{
  /**
   * Log tag, also used by the nested row adapter.
   */
  private static final String TAG = "CallListAdapter";
  private CallRowAdapter adapter;
  /**
   * Elapsed-time texts: timeStrActive for the active row, timeStrPassive for other rows when the
   * tda_ui_flag resource is true. They reach the row adapter only when setListItems copies them,
   * so setting them alone changes nothing on screen.
   */
  public String timeStrActive = "";
  public String timeStrPassive = "";
  /**
   * Stays -1 until setCallQuality stores a value, which happens only while call-quality settings
   * are enabled in the CMS attributes.
   */
  private int callQuality = -1;

  public static int position;

  /**
   * One call row. Name, number and photo are fixed at construction; callStatus, isActiveCall and
   * callStateEnum are set afterwards and decide how getView draws the row.
   */
  public static class CallContact
  {
    public enum CallStateEnum
    {
      OUTGOING_CALL,INCOMING_CALL,CONNECTED_CALL,CONFERENCE_CALL,OTHER
    }

    public final String name;
    public final String number;
    public final byte[] photo;
    /**
     * A string resource id, resolved with getString for outgoing, incoming and conference rows.
     */
    public int callStatus;
    public boolean isActiveCall;
    /**
     * Defaults to OTHER, which getView draws as a call on hold.
     */
    public CallStateEnum callStateEnum = CallStateEnum.OTHER;


    public CallContact ( final String name, final String number, final byte[] photo )
    {
      this.name = name;
      this.number = number;
      this.photo = photo;
    }
  }

  /**
   * Creates the row adapter with callQuality still -1 and attaches it to listView; the list passed
   * in becomes the initial rows.
   */
  public ActiveCallListAdapter ( final Activity activity, final ListView listView, List<CallContact> callList )
  {
    adapter = new CallRowAdapter ( activity, R.layout.call_top_row, callList,callQuality );
    listView.setAdapter ( adapter );
  }
  /**
   * The row adapter gets callQualityi directly, while the outer field keeps it only if
   * call-quality settings are enabled. On the next setListItems the outer value is pushed into the
   * row adapter and replaces what it got here.
   */
  public ActiveCallListAdapter ( final Activity activity, final ListView listView, List<CallContact> callList, int callQualityi )
  {
    adapter = new CallRowAdapter ( activity, R.layout.call_top_row, callList,callQualityi );
    setCallQuality ( callQualityi );
    listView.setAdapter ( adapter );
  }

  /**
   * Pushes the time strings and call quality into the row adapter before swapping its list, so the
   * redraw that adapter.setListItems triggers already uses them. A null list keeps the old rows
   * but still redraws.
   */
  public void setListItems ( List<CallContact> callListTop )
  {
    adapter.timeStrActive = timeStrActive;
    adapter.timeStrPassive = timeStrPassive;
    adapter.setCallQuality ( callQuality );
    adapter.setListItems ( callListTop );
  }

  /**
   * Keeps its own reference to the row list so setListItems can replace it.
   */
  private static class CallRowAdapter
      extends ArrayAdapter<CallContact>
  {

    private final Context context;
    public String timeStrActive = "";
    public String timeStrPassive = "";
    private List<CallContact> contactList;
    private final int textViewResourceId;
    private int callQuality;

    public CallRowAdapter ( Context context, int textViewResourceId, List<CallContact> objects, int callQuality )
    {
      super(context, textViewResourceId, objects);
      this.context = context;
      this.contactList = objects;
      this.textViewResourceId = textViewResourceId;
      setCallQuality ( callQuality );
    }

    public void setCallQuality ( int us )
    {
      this.callQuality = us;
    }

    /**
     * Null keeps the current list; notifyDataSetChanged runs in both cases.
     */
    public void setListItems ( List<CallContact> ListItems )
    {
      if ( ListItems != null ) this.contactList = ListItems;
      notifyDataSetChanged ();
    }

    @Override
    public int getCount ()
    {
      return contactList.size ();
    }

    @Override
    public View getView ( int position, View convertView, ViewGroup parent )
    {
      // Rows are read from contactList, which setListItems may replace; getCount reads the same
      // list.
      CallContact contact = contactList.get ( position );
      if ( contact == null )
      {
        Log.d(ActiveCallListAdapter.TAG, "Oops contact is null");
        return null;
      }
      // first check to see if a view was passed into this method
      View contactRow = convertView;
      if ( contactRow == null )
      {
        // if not, get the layout inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService ( Context.LAYOUT_INFLATER_SERVICE );

        // and inflate the correct, individual layout
        contactRow = inflater.inflate(textViewResourceId, null);
      }
      if(contactRow != null)
      {
        // get the child textview of the layout
        TextView phonNumberTV = (TextView) contactRow.findViewById(R.id.call_top_status);
        TextView callDuration = (TextView) contactRow.findViewById(R.id.call_top_duration);
        TextView callStatusTv = (TextView) contactRow.findViewById(R.id.call_top_time);
        TextView callName = (TextView) contactRow.findViewById(R.id.call_top_name);
        Resources res = AndroidAdapter.getContext().getResources();
  
        // Background and text colours are reset to the normal scheme on every bind, because a
        // recycled row may still carry the on-hold colours set further down.
        contactRow.setBackgroundColor(0);
        phonNumberTV.setTextColor(res.getColor(R.color.call_text_colors_status));
        callDuration.setTextColor(res.getColor(R.color.call_text_colors_duration));
        callStatusTv.setTextColor(res.getColor(R.color.call_text_colors_time));
        callName.setTextColor(res.getColor(R.color.call_text_colors_name));
  
        ImageView callQualityImageView = (ImageView) contactRow.findViewById(R.id.call_quality_iv);
  
        // Active row: the status line is hidden and the duration slot shows timeStrActive.
        if ( contact.isActiveCall )
        {
          callStatusTv.setText ( "" );
          callStatusTv.setVisibility( View.GONE );
  
          callDuration.setText ( timeStrActive );
          callQualityImageView.setVisibility ( View.GONE );
        }
        else
        {
          // With tda_ui_flag the duration starts as timeStrPassive. The outgoing, incoming and
          // conference branches below overwrite it, so it stays visible only on held rows.
          if(PicoUtils.getStringBoolean(R.string.tda_ui_flag))
          {
            callDuration.setText(timeStrPassive);
          }
  
          // Ringing and conference rows hide the status line and put their callStatus string in
          // the duration slot. CONNECTED_CALL and OTHER both fall through to the final else.
          if ( contact.callStateEnum == CallContact.CallStateEnum.OUTGOING_CALL )
          {
            callStatusTv.setText ( "" );
            callStatusTv.setVisibility ( View.GONE );
            callDuration.setText ( context.getString(contact.callStatus));
          }
          else if ( contact.callStateEnum == CallContact.CallStateEnum.INCOMING_CALL )
          {
            callStatusTv.setText ( "" );
            callStatusTv.setVisibility ( View.GONE );
            callDuration.setText ( context.getString(contact.callStatus));
          }
          else if(contact.callStateEnum == CallContact.CallStateEnum.CONFERENCE_CALL)
          {
            callStatusTv.setText("");
            callStatusTv.setVisibility(View.GONE);
            callDuration.setText(context.getString(contact.callStatus));
          }
          else
          {
            // any other state is shown as a call on hold
            if(PicoUtils.getStringBoolean(R.string.tda_ui_flag))
            {
              // The hold text goes on the status line, and the duration keeps the timeStrPassive
              // set above.
              callStatusTv.setText(context.getString(R.string.call_on_hold));
              callStatusTv.setVisibility(View.VISIBLE);
            }
            else
            {
              // Without tda_ui_flag the duration slot shows the hold text instead of a time.
              callStatusTv.setText("");
              callStatusTv.setVisibility(View.GONE);
              callDuration.setText(context.getString(R.string.call_on_hold));
            }
            contactRow.setBackgroundColor(res.getColor(R.color.onhold_background));
            phonNumberTV.setTextColor(res.getColor(R.color.onhold_call_text_colors));
            callDuration.setTextColor(res.getColor(R.color.onhold_call_text_colors)); 
            callStatusTv.setTextColor(res.getColor(R.color.onhold_call_text_colors));
            callName.setTextColor(res.getColor(R.color.onhold_call_text_colors));
          }
          // The call-quality icon is hidden on every non-active row as well.
          callQualityImageView.setVisibility ( View.GONE );
  
        }
  
  
        phonNumberTV.setText ( contact.number );
  
        TextView nameTv = (TextView) contactRow.findViewById(R.id.call_top_name);
  
        // A name that is null or equal to the number counts as no name.
        if ( contact.name != null && ! contact.name.equals ( contact.number ) )
        {
          nameTv.setText ( contact.name );
          phonNumberTV.setVisibility ( View.VISIBLE );
        }
        else
        {
          // INVISIBLE rather than GONE, so the row keeps the space of the number line.
          phonNumberTV.setVisibility ( View.INVISIBLE );
          String voiceMailName = context.getString ( R.string.voice_mail_name );
          // The voicemail number comes from the CMS attribute, or from a string resource when the
          // attribute is null. The voicemail name is used only if its resource is non-empty. For
          // example, a number equal to the configured voicemail number shows that name instead of
          // the digits.
          String voiceMailNumber = CmsAttributeWrapper.getInstance ().getString ( CmsCmmsAttribute.CMS_VOICE_MAIL_NUMBER );
          if ( voiceMailNumber == null )
          {
            voiceMailNumber = context.getString ( R.string.voice_mail_number );
          }
          if ( contact.number.equals ( voiceMailNumber ) && ! voiceMailName.equals ( "" ) )
          {
            nameTv.setText ( voiceMailName );
          }
          else
          {
            nameTv.setText ( contact.number );
          }
        }
      }
      return contactRow;
    }
  }
  /**
   * Stores the value only while the CMS call-quality settings are enabled; otherwise the previous
   * value, initially -1, stays. The row adapter sees the result at the next setListItems.
   */
  public void setCallQuality ( int callQuality )
  {
    CallQualitySettings cqs = CmsAttributeWrapper.getInstance ().getCallQualitySettings ();
    if ( cqs.isEnableCallQualitySettings () )
    {
      this.callQuality = callQuality;
    }
  }
}
