/*
 * Base for searchable contact lists. Subclasses say how to read a contact's name and phone
 * numbers, and this class filters the full list, inserts null entries as letter headers and serves
 * the result to a ListView. setSearchFilter is the one place where currentContectList and the
 * section array are rebuilt. The constructor calls it with an empty filter, so getCount works from
 * construction on. It also holds a photo loader, listener slots, filter highlighting and a delete
 * dialog for synced contacts.
 */
package com.oblezo.android.pico.listadapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncContact;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContactListAdapter extends BaseAdapter implements SectionIndexer
{
  protected LayoutInflater mInflater;
  /**
   * Full, unfiltered contacts. Header placement compares each entry's first letter with the
   * previous entry's in this list.
   */
  protected List contectList;
  /**
   * Filtered list read by getCount: matched contacts plus null entries that mark letter headers.
   * It is replaced on each setSearchFilter.
   */
  protected List currentContectList;
  protected Context context;
  protected ListOnItemClickListener onCreateItemClickListener;
  protected ListContextMenuListener onCreateContextMenuListener;
  /**
   * One first letter per matched contact, in list order, so letters repeat; headers add no entry.
   */
  protected String[] section;
  /**
   * Last filter passed to setSearchFilter, used by highLlightText.
   */
  protected String filter = "";
  protected ContactPhotoLoader mPhotoLoader;
  protected ListOnItemClickListener callButtonClickListener;
  private boolean withHeaders;
  private boolean highlightTextEnable;
  protected ListView contactListView;

  /**
   * Shared by all instances. It is -1 after resetListPosition, otherwise the first visible row
   * seen by the latest getView.
   */
  public static int listPosition;

  /**
   * May return null, in which case the per-number search is skipped.
   */
  public abstract List<String> getPhones ( Object contact );

  /**
   * Lowercased without a null check whenever the name does not match, so it must return non-null
   * for such contacts.
   */
  public abstract String getSinglePhones ( Object contact );

  /**
   * Null or empty results are treated as "." by getNameFixed.
   */
  public abstract String getName ( Object contact );

  public BaseContactListAdapter ( Context context, List contectList, int defaultPhoto,
      ContactPhotoLoader.PhotoLoader photoLoader, ListView contactListView )
  {
    // Headers are enabled by default.
    this ( context, contectList, defaultPhoto, photoLoader, contactListView, true );
  }

  public BaseContactListAdapter ( Context context, List contectList, int defaultPhoto,
      ContactPhotoLoader.PhotoLoader photoLoader, ListView contactListView, boolean withHeaders )
  {
    this.withHeaders = withHeaders;
    this.context = context;
    this.contactListView = contactListView;
    this.highlightTextEnable = PicoUtils.getStringBoolean ( R.string.highlight_text_in_search_contact );
    mInflater = LayoutInflater.from ( AndroidAdapter.getContext () );
    this.contectList = contectList;
    mPhotoLoader = new ContactPhotoLoader ( AndroidAdapter.getContext (), defaultPhoto, photoLoader );
    // Must follow the contectList assignment, since it builds the currentContectList that getCount
    // reads. An empty filter matches every contact because every name contains the empty string.
    setSearchFilter ( "" );
    mPhotoLoader.setUseRoundImages ( PicoUtils.getStringBoolean (
        R.string.enable_list_round_contact_images ) );
  }

  @Override
  public int getCount ()
  {
    return currentContectList.size ();
  }

  @Override
  public Object getItem ( int position )
  {
    // Returns the position itself, not the contact; getContectList gives the entries.
    return  position;
  }

  @Override
  public long getItemId ( int position )
  {
    return position;
  }

  /**
   * Remembers the first visible list position.
   *
   * @param position	the index
   * @param convertView view
   * @param parentView  view
   */
  @Override
  public View getView ( int position, View convertView, ViewGroup parentView )
  {
    if (contactListView != null)
    {
      // Stored on each bind so a later screen can return to the same scroll position.
      listPosition = contactListView.getFirstVisiblePosition ();
    }
    return convertView;
  }

  public ContactPhotoLoader getPhotoLoader ()
  {
    return mPhotoLoader;
  }

  /**
   * Example: contacts Anna, Adam, Bob with filter "bo" give [null, null, Bob] (Anna's header, then
   * Bob's). After cleanup that becomes [null, Bob], and section is ["B"].
   */
  public void setSearchFilter ( String filterStr )
  {
    filter = filterStr;
    ArrayList<Object> filteredContectList = new ArrayList<Object> ();
    int i = 0;
    List<String> tmpSection = new ArrayList<String> ();
    for ( Object contactDetailsDetails : contectList )
    {
      String nameFirstChar = getFirstLetter(i);
      String PreviousNameFirstChar = getFirstLetter(i-1);
      // A header null is added whenever an entry starts a new first letter, before it is known
      // whether any contact under it matches. removeUnusedHeaderrs drops the empty ones
      // afterwards.
      if( ( PreviousNameFirstChar == null ||          //if this is the first contact or
          ( ! PreviousNameFirstChar.equals ( nameFirstChar ) ) ) &&  //if the first char changed and
          ( withHeaders ))//if headers are enabled
      {
        filteredContectList.add ( null );
      }
      // Name and single phone are matched case-insensitively. The getPhones loop below uses plain
      // contains, and the first matching number adds the contact once.
      if(getNameFixed ( contactDetailsDetails ).toLowerCase().
          contains(filterStr.toLowerCase()))
      {
        filteredContectList.add ( contactDetailsDetails );
        tmpSection.add(nameFirstChar);
      }
      else if ( getSinglePhones (contactDetailsDetails).toLowerCase().
          contains ( filterStr.toLowerCase() ) )
      {
        filteredContectList.add(contactDetailsDetails);
        tmpSection.add ( nameFirstChar );
      }
      else
      {
        List<String> l = getPhones ( contactDetailsDetails );
        if(l != null)
        {
          for ( String s : l )
          {
            if(s.contains(filterStr))
            {
              filteredContectList.add(contactDetailsDetails);
              tmpSection.add ( nameFirstChar );
              //break contact search loop
              break;
            }
          }
        }
      }
      i++;
    }
    section = new String[tmpSection.size()];
    tmpSection.toArray(section);

    // Runs after section is built and changes only the null headers, so section is unaffected.
    removeUnusedHeaderrs ( filteredContectList );
    currentContectList = filteredContectList;
    notifyDataSetChanged();//update the UI
  }

  private String getNameFixed ( Object contactDetailsDetails )
  {
    String res = getName(contactDetailsDetails);
    // Turning empty or null names into "." gives getFirstLetter a character to take and keeps
    // contains from meeting null.
    return res == null || res.equals("") ? ".":res;
  }

  /**
   * Collapses each run of nulls to a single one and drops a trailing null, so every header left is
   * followed by a contact. After a removal, i steps back so the same index is checked again.
   */
  private void removeUnusedHeaderrs ( ArrayList<Object> filteredContectList )
  {
    for(int i = 0; i < filteredContectList.size(); i++)
    {
      if(i + 1 < filteredContectList.size()) // none last item
      {
        // if none last header.
        if(filteredContectList.get(i) == null && filteredContectList.get(i+1) == null)
        {
          filteredContectList.remove(i);
          i--;
        }
      }
    }
    // if list is not empty and last item is null remove it.
    if(filteredContectList.size() > 0 &&
        filteredContectList.get(filteredContectList.size()-1) == null)
    {
      filteredContectList.remove(filteredContectList.size() - 1);
    }
  }

  private String getFirstLetter(int i)
  {
    // Uppercased first character of the name at index i of the full list. Returns null when i is
    // out of range, as with i-1 at the first entry, or when the entry is null.
    return (i>=0 &&
        i<contectList.size() &&
        contectList.get(i) !=null) &&
        getNameFixed(contectList.get(i)) != null ? getNameFixed(contectList.get ( i )).substring ( 0, 1 ).toUpperCase ():null;
  }

  public List<Object> getContectList ()
  {
    // Returns the filtered list, headers included, not the full list.
    return currentContectList;
  }

  public void setOnCreateContextMenuListener ( ListContextMenuListener onCreateContextMenuListener )
  {
    this.onCreateContextMenuListener = onCreateContextMenuListener;
  }

  public void setCallButtonClickListener ( ListOnItemClickListener onItemClickListener )
  {
    this.callButtonClickListener = onItemClickListener;
  }

  public void setonCreateItemClickListener ( ListOnItemClickListener onItemClickListener )
  {
    this.onCreateItemClickListener = onItemClickListener;
  }

  public interface ListContextMenuListener
  {
    public void onCreateContextMenu ( ContextMenu menu, View v, int position );
  }

  public interface ListOnItemClickListener
  {
    public void onItemClick ( AdapterView<?> parent, View view, int position, long id );
  }

  public interface CallButtonClickListener
  {
    public void onItemClick ( AdapterView<?> parent, View view, int position, long id );
  }

  /**
   * Highlights the current filter inside the string.
   *
   * @param s is the original string
   * @param tv contains the string
   */
  protected void highLlightText ( String s, TextView tv )
  {
    // Uses the last filter and the highlight flag read once in the constructor.
    PicoUtils.highLlightText (context, s, s, tv, filter, highlightTextEnable,
        R.color.contacts_list_search_forground_color,
        R.color.contacts_list_search_background_color);
  }

  /**
   * Use this function to reset list position for the next time the activity will open.
   */
  public static void resetListPosition ()
  {
    listPosition = -1;
  }

  protected void showPopup ( final SyncContact contact )
  {
    // Offers a single Delete action and does nothing for null. The contact is removed from
    // BaseSyncContacts only when the native delete reports success, and the dialog is cancelled
    // either way.
    if ( contact != null )
    {
      CharSequence[] items = { context.getString ( R.string.delete ) };
      AlertDialog.Builder builder = new AlertDialog.Builder ( context );
      builder.setTitle ( contact.displayName );

      builder.setItems ( items, new DialogInterface.OnClickListener ()
      {
        @Override
        public void onClick ( DialogInterface dialog, int item )
        {
          switch ( item )
          {
            case 0:
              if ( NativeContactAdapter.getInstance ().deleteContact ( contact.id ) )
              {
                BaseSyncContacts.deleteContact ( contact.id );
              }
              break;
          }
          dialog.cancel ();
        }
      } );

      AlertDialog alert = builder.create ();
      alert.show ();
    }
  }

  @Override
  public Object[] getSections ()
  {
    // The per-contact letter array from the latest setSearchFilter.
    return section;
  }

  @Override
  public int getPositionForSection ( int sectionIndex )
  {
    return sectionIndex;
  }

  @Override
  public int getSectionForPosition ( int position )
  {
    return 1;
  }
}
