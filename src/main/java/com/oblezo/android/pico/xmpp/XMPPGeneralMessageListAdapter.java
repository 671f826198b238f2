/*
 * Binds a list of XMPPContact conversation entries to ListView rows, each showing the name with
 * optional search highlighting, the last message text, a date or time, an unread count, a status
 * icon and a photo. getView reads one contact per row and may fill an empty last message text from
 * the attached-message table. Photos go to a ContactPhotoLoader picked once in the constructor. A
 * tap opens XMPPConversationActivity for the contact's JID, and a long press opens a one-item
 * dialog that deletes the conversation, or leaves and deletes a group. Every getView call writes
 * the list's first visible position into the static listPosition.
 */
package com.oblezo.android.pico.xmpp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.photos.XMPPPhotoLoader;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.notification.BadgeManager;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.social.CombineSocialPhotoLoader;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.ui.TextWithHighlighting;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class XMPPGeneralMessageListAdapter extends BaseAdapter {

    private final String typing;
    private final Context context;
    /**
     * Replaced by the caller's list in the constructor and in setListItems, so addItem, removeItem
     * and clearList change that caller-owned list directly.
     */
    private List<XMPPContact> messageList = new ArrayList<XMPPContact>();
    /**
     * Static, so it is shared by every instance of this adapter; getView writes it and
     * resetListPosition sets it to -1.
     */
    public static int listPosition;
    /**
     * dateStr is the resource date pattern, currentDate is the day this adapter was built in that
     * pattern, and filter is the search text passed to setListItems.
     */
    private String dateStr, currentDate, filter;
    /**
     * nativeContacts picks both the photo loader and which contact id and type string each row
     * sends to it.
     */
    private boolean highlightTextEnable, nativeContacts;
    private ContactPhotoLoader mPhotoLoader;
    private ListView listView;

    public XMPPGeneralMessageListAdapter(Context context, List<XMPPContact> list, ListView listView) {

        this.listView = listView;
        typing = context.getString(R.string.typing);

        highlightTextEnable = PicoUtils.getStringBoolean(R.string.highlight_text_in_search_contact);

        this.context = context;
        this.messageList = list;

        nativeContacts = PicoUtils.getStringBoolean(R.string.cmms_enable);

        // With nativeContacts the loader combines social and native photos; otherwise it loads
        // XMPP photos.
        mPhotoLoader = new ContactPhotoLoader(
                context.getApplicationContext(),
                R.drawable.default_contact_list_picture,
                nativeContacts ? new CombineSocialPhotoLoader() : new XMPPPhotoLoader());

        dateStr = context.getString(R.string.date_format);
        // Computed once here, so rows are compared against the construction day, not the day each
        // row is drawn.
        currentDate = GeneralUtils.getCurrentDate(context, new Date(System.currentTimeMillis()), dateStr).toString();

        mPhotoLoader.setUseRoundImages(
                PicoUtils.getStringBoolean(R.string.enable_list_round_contact_images));
    }

    /**
     * Does not call notifyDataSetChanged; the caller must do so for the list to redraw.
     */
    public void addItem(XMPPContact it) {
        messageList.add(it);
    }

    /**
     * Removes by index, so an index outside the list throws IndexOutOfBoundsException.
     */
    public void removeItem(int position) {
        messageList.remove(position);
    }

    public void clearList() {
        messageList.clear();
    }

    /**
     * A null list is ignored completely, and the filter is not updated either.
     */
    public void setListItems(List<XMPPContact> lit, String filter) {
        if (lit != null) {
            this.filter = filter;
            messageList = lit;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Object getItem(int position) {
        return messageList.get(position);
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    public boolean isSelectable(int position) {
        return false;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever items are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (listView != null) {
            listPosition = listView.getFirstVisiblePosition();
        }

        final XMPPContact contact = messageList.get(position);

        // Recycled rows keep their old state, which is why every branch below sets each view's
        // visibility and content again.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.xmpp_message_row), null);
        }
        TextView nameTv = (TextView) convertView.findViewById(R.id.message_name_tv);
        TextView textTv = (TextView) convertView.findViewById(R.id.message_msg_tv);
        TextView dateTv = (TextView) convertView.findViewById(R.id.message_date_tv);
        TextView unreadTv = (TextView) convertView.findViewById(R.id.message_unread_tv);
        ImageView recived = (ImageView) convertView.findViewById(R.id.recived_icon);

        String name = contact.getName();

        PicoUtils.fitTextView(nameTv, name, 16, context, filter, highlightTextEnable,
                R.color.contacts_list_search_forground_color, R.color.contacts_list_search_background_color, false);

        // An empty last message text is filled from the attached message body, if any
        if ((contact.lastMsgText != null) && (contact.lastMsgText.equals(""))) {
            // The attached message of the contact's latest record is looked up, and its body text
            // is written back into the contact, so later redraws of the same contact take the
            // non-empty branch if that body is non-empty.
            int recordId = XMPPMessagesTable.getInstance().getLastMessageId(contact.getJID());
            CSObject cs = XMPPAttachedMessageTable.getInstance().getMessages(recordId);
            if (cs != null && cs.type != null) {
                contact.lastMsgText = cs.type.getBodyStr();
                textTv.setVisibility(View.VISIBLE);
                dateTv.setVisibility(View.VISIBLE);
                unreadTv.setVisibility(View.VISIBLE);
                recived.setVisibility(View.VISIBLE);
            }
            else {
                textTv.setVisibility(View.INVISIBLE);
                dateTv.setVisibility(View.INVISIBLE);
                unreadTv.setVisibility(View.INVISIBLE);
                recived.setVisibility(View.INVISIBLE);
            }
        }
        else if ((contact.lastMsgText != null) && (!contact.lastMsgText.equals(""))) {
            textTv.setVisibility(View.VISIBLE);
            dateTv.setVisibility(View.VISIBLE);
            unreadTv.setVisibility(View.VISIBLE);
            recived.setVisibility(View.VISIBLE);
        }
        else {
            textTv.setVisibility(View.INVISIBLE);
            dateTv.setVisibility(View.INVISIBLE);
            unreadTv.setVisibility(View.INVISIBLE);
            recived.setVisibility(View.INVISIBLE);
        }

        PicoUtils.fitTextView(textTv, contact.lastMsgText, 12);

        Date date = new Date(contact.lastMsgDate);
        String newDate = GeneralUtils.getCurrentDate(context, date, dateStr).toString();
        // Today's messages show only a time; others show the date. For example, if currentDate and
        // newDate format to the same day, getFormatedTime is used instead.
        if (!currentDate.equals(newDate)) {
            dateTv.setText(newDate);
        } else {
            dateTv.setText(GeneralUtils.getFormatedTime(context, date));
        }

        // This runs after the visibility branches, so a zero count hides the unread view as GONE
        // even when message text is shown; a count of 3 shows "(3)".
        if (contact.unreadMessages > 0) {
            unreadTv.setText("(" + contact.unreadMessages + ")");
            unreadTv.setVisibility(View.VISIBLE);
        } else {
            unreadTv.setVisibility(View.GONE);
        }
        // Statuses 0 to 3 pick failed, sent, seen and received icons; any other value leaves the
        // image from whatever the recycled row showed before.
        switch (contact.lastMsgStatus) {
            case (0): {
                recived.setImageResource(R.drawable.ic_sending_failed);
                break;
            }
            case (1): {
                recived.setImageResource(R.drawable.ic_sent_message);
                break;
            }
            case (2): {
                recived.setImageResource(R.drawable.ic_sent_seen_message);
                break;
            }
            case (3): {
                recived.setImageResource(R.drawable.ic_received_message);
                break;
            }
        }

        long recordId;
        String type;
        ImageView image = (ImageView) convertView.findViewById(R.id.contact_image);

        // Native mode uses the CMMS photo id with the social manager's photo type for social
        // contacts and "NATIVE" otherwise; XMPP mode uses the contact's own record id with "XMPP".
        if (nativeContacts) {

            recordId = contact.getCmmsPhotoId();

            if (SocialManager.getInstance().isSocialXmppContact(contact)) {
                type = SocialManager.getInstance().getPhotoIdType(contact);
            }

            else {
                type = "NATIVE";
            }
        }

        else {
            recordId = contact.recordId;
            type = "XMPP";
        }

        // Groups pass the group picture as the default; everyone else passes -1.
        int defaultResourceId = -1;

        if (contact.isGroup) {
            defaultResourceId = R.drawable.img_group_picture;
        }

        mPhotoLoader.loadPhoto(image, recordId, type, defaultResourceId);

        // Listeners are set again on every bind so a recycled row acts on its current contact, not
        // the one it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                context.startActivity(new Intent(context, XMPPConversationActivity.class)
                        .putExtra("JID", contact.getJID()));

            }

        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                setDialog(contact);
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });

        return convertView;

    }

    /**
     * Builds a dialog with a single entry, "leave and delete" for groups or "delete" otherwise.
     * Choice 0 first resets the contact's unread messages and sets the app badge to the unread
     * total from the contacts table. Outside phone style, a group is left on the server, and it is
     * removed locally only if mvMucleaveRoom returns true; otherwise a connection error toast is
     * shown. Every other case deletes the conversation, and in phone style a group's contact and
     * MUC rows are also removed.
     */
    private void setDialog(final XMPPContact contact) {
        final CharSequence[] items = new CharSequence[1];

        if (contact.isGroup) {
            items[0] = context.getString(R.string.leave_and_delete);
        } else {
            items[0] = context.getString(R.string.delete);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {

                    case 0:
                        XMPPAdapter.getInstance().getMessageList().resetUnreadMessages(contact.jid);
                        BadgeManager.setPackageBadge("ChatIntentActivity",
                                XMPPContactsTable.getInstance().getUnreadMessagesCount());

                        if (contact.isGroup && !PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
                            boolean isServerAvailable = XMPPAdapter.getInstance().mvMucleaveRoom(
                                    contact.jid);
                            if (isServerAvailable) {
                                XMPPMucsTable.getInstance().removeMuc(contact.jid);
                                XMPPAdapter.getInstance().getContactRoster().removeContactFromDB(contact.jid);
                            }

                            else {
                                GUIUtils.createToast(
                                        context,
                                        context.getString(R.string.connection_error_title));
                            }
                        }

                        else {
                            XMPPAdapter.getInstance().getMessageList().deleteConversation(contact.jid, true);

                            // Group entries are cleared as well so they do not linger in the lists
                            if (contact.isGroup && PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
                                XMPPContactsTable.getInstance().removeContact(
                                        contact.jid);
                                XMPPMucsTable.getInstance().removeMuc(contact.jid);
                            }
                        }

                        break;

                }
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public ContactPhotoLoader getPhotoLoader() {
        return mPhotoLoader;
    }

    /**
     * Lowercases both the comparison string and the filter so matching ignores case while the
     * original displayName is shown; compateStr must be non-null whenever highlighting is active.
     */
    protected void highLlightText(String displayName, String compateStr, TextView tv) {
        if (highlightTextEnable && filter != null && !filter.equals("")) {
            TextWithHighlighting highlightPoneNumber = new TextWithHighlighting(displayName,
                    compateStr.toLowerCase());
            highlightPoneNumber.setForeColor(context.getResources().getColor(
                    R.color.contacts_list_search_forground_color));
            highlightPoneNumber.setBackColor(context.getResources().getColor(
                    R.color.contacts_list_search_background_color));
            highlightPoneNumber.setSearchText(filter.toLowerCase());
            highlightPoneNumber.setHighlightType(TextWithHighlighting.HighlightType.FOREGROUND_AND_BACKGROUND);
            highlightPoneNumber.highlightText();
            tv.setText(highlightPoneNumber.getSpanned());
        } else {
            tv.setText(displayName);
        }
    }

    /**
     * -1 marks that no first visible position is recorded.
     */
    public static void resetListPosition() {
        listPosition = -1;
    }

}
