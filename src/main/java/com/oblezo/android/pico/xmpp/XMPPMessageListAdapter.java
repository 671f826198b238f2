/*
 * Turns an ordered list of chat messages into ListView rows. makeHolders walks the messages once,
 * adding a date header row whenever the day changes and giving each message a status that groups
 * runs of incoming messages from one contact. getView picks one of three layouts through
 * getItemViewType, then resets and sizes the views, shows the content area for the message's
 * attachment type, fills text, time, delivery icon and contact photo, wires click handlers and
 * paints the selection state. A selection mode starts on a long click and keeps its own list of
 * chosen messages, reported to the host through MessageLongClick. The host feeds in transfer
 * percentages and the playing audio message through setters, each of which forces a redraw.
 */
package com.oblezo.android.pico.xmpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.engine.xmpp.photos.XMPPPhotoLoader;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.VCardActivity;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.CSPhotoLoader;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.CodecVideoUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.contentsharing.VCard;
import com.oblezo.android.pico.social.CombineSocialPhotoLoader;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ListView reuses row views, so every bind must reset each visibility, size, text size and
 * listener that any other row type may have changed on the same view.
 */
public class XMPPMessageListAdapter extends BaseAdapter {

	/**
	 * Contact name that marks room notices in a group chat: makeHolders turns such messages into
	 * ROOM rows, and getName shows the room title for it.
	 */
	public static final String ROOM_ADMIN = "ROOM_ADMIN";
	/**
	 * Pixel width and height used both for resizing the default vCard picture and for the vCard
	 * image view's layout params.
	 */
	private static final int VCARD_PICTURE_SIZE = 130;

	/**
	 * Callbacks to the host: onClick when selection mode starts and when the last selected message
	 * is deselected, onReClick after a click in selection mode that leaves the selection
	 * non-empty, and onAudioClick when a play button is tapped. The adapter never changes play
	 * state itself; the icon only changes through setPlayingAudioMessageId.
	 */
	public interface MessageLongClick {
		public void onClick();

		public void onReClick();
		
		public void onAudioClick(XMPPMessage message);
	}

	/**
	 * DATE is a day header and ROOM a room notice; SINGLE is a standalone bubble, while TOP,
	 * MIDDLE and BOTTOM mark first, inner and last bubbles of a run of incoming messages from one
	 * contact.
	 */
	private static enum MessageListHolderStatus {
		DATE, SINGLE, TOP, MIDDLE, BOTTOM, ROOM
	};

	/**
	 * One entry per row, including date headers, so a list position does not match the index of
	 * the message in the list given to the constructor.
	 */
	private List<MessageListHolder> holders;
	private LayoutInflater inflater;
	private final Activity context;
	private ContactPhotoLoader contactImagePhotoLoader;
	private CSPhotoLoader contentPhotoloader;
	private MessageLongClick messageLongClick;
	/**
	 * Kept in ascending createTime order: a long click starts it with one message and later clicks
	 * insert in time order.
	 */
	private List<XMPPMessage> selectedMessages;
	/**
	 * True while selection mode is on; only clearSelectedMessages sets it back to false.
	 */
	private boolean longClickState;
	/**
	 * URL pattern compiled once here and used by isLink for every word of every message.
	 */
	private Pattern p;
	/**
	 * Maps a message recordId to a transfer percentage; stays null until refreshProgressBars is
	 * called.
	 */
	private Map<Integer, Integer> progressBarsIds;
	private int currentPlayingAudioMessageId;
	private boolean isPlayingAudio;

	public XMPPMessageListAdapter(Activity context, List<XMPPMessage> list,
			MessageLongClick messageLongClick) {
		// With -1 and isPlayingAudio false, every audio row shows the play icon until
		// setPlayingAudioMessageId is called.
		this.currentPlayingAudioMessageId=-1;
		this.selectedMessages = new ArrayList<XMPPMessage>();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.messageLongClick = messageLongClick;
		String regex = "\\(?\\b(http://|https://|www[.])[-A-Za-z0-9+&amp;@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]";
		p = Pattern.compile(regex);
		// makeHolders reads the today string from context, so context must be assigned before this
		// call.
		holders = makeHolders(list);
		contentPhotoloader = new CSPhotoLoader(context);
		// The contact photo loader exists only when the flag is on; setFileds uses it behind the
		// same flag and finish checks it for null.
		if (isIncomingContactImageEnable()) {
			contactImagePhotoLoader = new ContactPhotoLoader(
					context.getApplicationContext(),
					R.drawable.default_contact_list_picture,
					PicoUtils.getStringBoolean(R.string.cmms_enable) ? new CombineSocialPhotoLoader()
							: new XMPPPhotoLoader());
			contactImagePhotoLoader
					.setUseRoundImages(PicoUtils.getStringBoolean(R.string.enable_list_round_contact_images));
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// holder is the row model; the local named holders below is the ViewHolder and hides the
		// field of the same name.
		MessageListHolder holder = holders.get(position);
		CSObject cs = null;
		convertView = getViewHolder(convertView, parent, position);
		ViewHolder holders = (ViewHolder) convertView.getTag();
		// Stored on the view holder so setBackground can choose a bubble without the message; DATE
		// rows have no message and count as incoming.
		holders.isOutgoing = holder.message != null ? holder.message.isOutgoing
				: false;
		// Recycled views may still carry listeners from another row; header rows never get new
		// ones, so they must be cleared here.
		convertView.setOnLongClickListener(null);
		convertView.setOnClickListener(null);
		if (holder.status == MessageListHolderStatus.DATE) {
			holders.notifyTv.setText(holder.dateStr);
		} else if (holder.status == MessageListHolderStatus.ROOM) {
			holders.notifyTv.setText(holder.message.body);
		} else {
			// cs stays null for plain text messages; the methods below read it only for attached
			// ones.
			if (holder.message.isAttached) {
				cs = XMPPAttachedMessageTable.getInstance().getMessages(
						holder.message.recordId);
			}
			// Order matters: layout params are reset first, then content areas are hidden and the
			// one for this type shown, then text and listeners are set, and the selection
			// background is applied last.
			weightModifications(holders, holder, cs);
			initLayout(holders, holder, cs);
			setFileds(convertView, holders, holder);
			setBackground(
					holder,
					holders,
					holder.message != null
							&& selectedMessages.contains(holder.message));
		}
		return convertView;
	}

	/**
	 * Hides every content area, then shows plain text or, for an attachment, the caption and the
	 * type's own area via handleAttached.
	 */
	private void initLayout(final ViewHolder holders,
			final MessageListHolder holder, CSObject cs) {
		// Padding is reset on each bind since the frame view is reused across rows.
		holders.layoutFrame.setPadding(10, 20, 10, 20);
		holders.messageTv.setVisibility(View.GONE);
		holders.captionTv.setVisibility(View.GONE);
		holders.videoLayout.setVisibility(View.GONE);
		holders.relativeLayout.setVisibility(View.GONE);
		holders.audioLayout.setVisibility(View.GONE);
		holders.vcardLayout.setVisibility(View.GONE);
		holders.videoProgressBar.setVisibility(View.GONE);
		holders.imageProgressBar.setVisibility(View.GONE);
		final XMPPMessage message = holder.message;
		if (message.isAttached) {
			final ContentType type = message.getContent().getDescription();
			// Any non-vCard attachment with a non-empty body shows it as a caption; a vCard body
			// is never shown because setFileds also blanks the main text for attachments.
			if (message.body != null && !message.body.isEmpty()) {
				if (type != ContentType.VCARD) {
					holders.captionTv.setVisibility(View.VISIBLE);
					setLink(holders.captionTv, message.body);
				}
			} else {
				if (type == ContentType.AUDIO
						|| type == ContentType.AUDIO_RECORDING) {
					// An audio message without caption keeps the caption invisible at one pixel
					// high instead of GONE; weightModifications restores WRAP_CONTENT height on
					// the next bind.
					holders.captionTv.setVisibility(View.INVISIBLE);
					holders.captionTv.getLayoutParams().height = 1;
					holders.captionTv.setText("");
				}
			}
			handleAttached(holders, holder, cs);
		} else {
			holders.messageTv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the content area for the attachment type, then shows transfer progress for video and
	 * audio and loads the attachment image for vCard, video, image and location rows; other types
	 * get none of these.
	 */
	private void handleAttached(final ViewHolder holders,
			final MessageListHolder holder, final CSObject cs) {
		final XMPPMessage message = holder.message;
		boolean attachedImage = false;
		boolean progressBar = false;
		switch (message.getContent().getDescription()) {
		case VCARD:
			holders.vcardLayout.setVisibility(View.VISIBLE);
			attachedImage = true;
			// cs.info holds the vCard text, so cs must be present for a vCard message.
			VCard vCard = new VCard(cs.info);
			holders.vcardName.setText(vCard.getDisplayName());
			// The default contact picture is decoded, resized to 130 by 130, cropped and shown in
			// the vCard image view.
			Bitmap defBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_contact_info);
			BitmapDrawable bd = GUIUtils.resizeBitmapFromByte(GUIUtils.convertBitmapToByteArray(defBitmap),VCARD_PICTURE_SIZE, VCARD_PICTURE_SIZE);
			Drawable draw = GUIUtils.convertBitmapToDrawable(context, GUIUtils.getCroppedDrawable(bd));
			holders.vcardImage.setImageDrawable(draw);
			holders.vcardImage.getLayoutParams().width = VCARD_PICTURE_SIZE;
			holders.vcardImage.getLayoutParams().height = VCARD_PICTURE_SIZE;
			break;
		case VIDEO:
		case VIDEO_RECORDING:
			holders.videoLayout.setVisibility(View.VISIBLE);
			holders.relativeLayout.setVisibility(View.VISIBLE);
			attachedImage = true;
			// While the video is still encoding, the spinner and encoding text replace the
			// duration.
			if (CodecVideoUtils.isMessageEncoding(message.recordId)) {
				holders.imageProgressBar.setVisibility(View.VISIBLE);
				holders.videoText.setText(context
						.getString(R.string.encoding_text));
			} else {
				try {
					// Duration is the third "@" field of cs.info divided by 1000, so "…@…@95000"
					// passes 95; a missing field, a non-number or a null cs is caught and logged,
					// leaving videoText unchanged.
					String time = CSUtils.getRecordingTimerStr(Integer
							.parseInt(cs.info.split("@")[2]) / 1000);
					holders.videoText.setText(time);
				} catch (Throwable e) {
					Log.e("aaa", "no info");
				}
			}
			// Only video and audio rows set this, so transfer percentages appear for no other
			// type.
			progressBar = true;
			break;
		case IMAGE:
			holders.relativeLayout.setVisibility(View.VISIBLE);
			attachedImage = true;
			break;
		case LOCATION:
			holders.relativeLayout.setVisibility(View.VISIBLE);
			attachedImage = true;
			break;
		case AUDIO:
		case AUDIO_RECORDING:
			holders.audioLayout.setVisibility(View.VISIBLE);
			progressBar = true;
			// Pause shows only when this row is the playing message and the playing flag is on;
			// every other audio row shows play.
			if(message.recordId==this.currentPlayingAudioMessageId&&this.isPlayingAudio){
				holders.audioPlay.setImageResource(R.drawable.btn_pause);
			}else{
				holders.audioPlay.setImageResource(R.drawable.btn_play);
			}
			// Set on every bind so the button always reports the message currently bound to this
			// reused row.
			holders.audioPlay.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					messageLongClick.onAudioClick(message);					
				}
				});
			
			String time;
			// For audio, cs.info is the whole duration with no "@" split, so "4200" passes 4; null
			// info gives an empty label.
			if(cs.info==null){
				time="";
			}else{
				time=CSUtils.getRecordingTimerStr(Integer.parseInt(cs.info)/1000);
			}
			holders.audioDuration.setText(time);
			
			break;
		}
		
		// The bar shows only for a known recordId with a percentage under 100; at 100 or more it
		// stays hidden as initLayout left it.
		if (progressBar&&progressBarsIds != null
				&& progressBarsIds.containsKey(message.recordId)) {
			int progress = progressBarsIds.get(message.recordId);
			if (progress < 100) {
				holders.videoProgressBar.setVisibility(View.VISIBLE);
				holders.videoProgressBar.setProgress(progress);
			}
		}

		if (attachedImage) {
			contentPhotoloader.loadPhoto(holders.attachedImage, cs);
		}

	}

	/**
	 * Restores default sizes and margins, then sets the attachment view sizes for the message
	 * type, and finally the text sizes.
	 */
	private void weightModifications(ViewHolder holders,
			MessageListHolder holder, CSObject cs) {
		// Layout params objects travel with the reused view, so each default must be written back
		// before the type-specific changes below.
		holders.captionTv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		holders.layoutDetails.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		holders.layoutContent.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		((ViewGroup.MarginLayoutParams) holders.layoutBobble.getLayoutParams()).leftMargin = 0;

		// Attachments size their views by type; a plain incoming MIDDLE or BOTTOM bubble is
		// instead indented by a 20 pixel left margin.
		if (holder.message.isAttached) {
			switch (holder.message.getContent().getDescription()) {
			case VCARD:
				break;
			case VIDEO:
			case VIDEO_RECORDING:
				holders.layoutDetails.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				holders.layoutContent.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				
				// Video and location previews use a fixed square of IMAGE_STANDARD_SIZE.
				holders.attachedImage.getLayoutParams().width = CSUtils.IMAGE_STANDARD_SIZE;
				holders.attachedImage.getLayoutParams().height = CSUtils.IMAGE_STANDARD_SIZE;
				break;
			case IMAGE:
				int h, w;
				w = CSUtils.IMAGE_STANDARD_SIZE;
				h = CSUtils.IMAGE_STANDARD_SIZE;
				
				holders.layoutContent.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				// An image takes its size from the first two "@" fields of cs.info, so "320@240"
				// gives 320 wide and 240 tall; without info it falls back to the standard square.
				if (cs.info != null) {
					String[] info = cs.info.split("@");
					w = Integer.parseInt(info[0]);
					h = Integer.parseInt(info[1]);
				}
				
				holders.attachedImage.getLayoutParams().width = w;
				holders.attachedImage.getLayoutParams().height = h;
				
				break;
			case LOCATION:
				
				holders.layoutContent.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				
				holders.attachedImage.getLayoutParams().width = CSUtils.IMAGE_STANDARD_SIZE;
				holders.attachedImage.getLayoutParams().height = CSUtils.IMAGE_STANDARD_SIZE;
				break;
			case AUDIO:
			case AUDIO_RECORDING:
				holders.layoutDetails.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				holders.layoutContent.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				break;
			default:
				break;
			}
		} else if (!holder.message.isOutgoing
				&& (holder.status == MessageListHolderStatus.BOTTOM || holder.status == MessageListHolderStatus.MIDDLE)) {
			((ViewGroup.MarginLayoutParams) holders.layoutBobble.getLayoutParams()).leftMargin = 20;
		}
		// Caption width is 50 pixels less than the standard image size.
		holders.captionTv.getLayoutParams().width = CSUtils.IMAGE_STANDARD_SIZE - 50;
		//set correct text size
		int textSize=15;
		// Header rows only have notifyTv; the outgoing layout has no name view, so nameTv is sized
		// only for incoming rows.
		if (holder.status == MessageListHolderStatus.DATE
				|| holder.status == MessageListHolderStatus.ROOM) {
			holders.notifyTv.setTextSize(13);
		} else {			
			holders.messageTv.setTextSize(textSize);
			holders.captionTv.setTextSize(textSize);
			
			holders.vcardName.setTextSize(17);
			
			holders.videoText.setTextSize(textSize);
			holders.audioDuration.setTextSize(textSize);
			
			holders.timeTv.setTextSize(11);
			if (!holders.isOutgoing)
				holders.nameTv.setTextSize(18);
		}
	}

	/**
	 * Inflates the layout for the row's view type and looks up its views once; getViewTypeCount
	 * lets ListView hand back only a view of the same type, so the tagged holder's fields match.
	 * Header rows find only notifyTv, outgoing rows have the delivery icon but no photo or name,
	 * and incoming rows the reverse.
	 */
	private View getViewHolder(View convertView, ViewGroup parent,
			final int position) {
		ViewHolder holders;
		if (convertView == null) {
			holders = new ViewHolder();
			if (getItemViewType(position) == 0) {
				convertView = inflater.inflate(
						R.layout.xmpp_conversation_row_title, parent, false);
				holders.notifyTv = (TextView) convertView
						.findViewById(R.id.notifing_text);
			} else {
				if (getItemViewType(position) == 1) {
					convertView = inflater.inflate(
							R.layout.xmpp_conversation_row_outgoing, parent,
							false);
					holders.recived = (ImageView) convertView
							.findViewById(R.id.recived_icon);
				} else {
					convertView = inflater.inflate(
							R.layout.xmpp_conversation_row_incoming, parent,
							false);
					holders.layoutIncomingContactImg = (LinearLayout) convertView
							.findViewById(R.id.layout_contact_image);
					holders.incomingContactPhoto = (ImageView) convertView
							.findViewById(R.id.incoming_photo);
					holders.nameTv = (TextView) convertView
							.findViewById(R.id.conversation_row_contact_name_tv);
				}
				holders.layoutFrame = (LinearLayout) convertView
						.findViewById(R.id.layout_frame);
				holders.layoutBobble = (LinearLayout) convertView
						.findViewById(R.id.layout_bobble);

				holders.relativeLayout = (RelativeLayout) convertView
						.findViewById(R.id.relative_container);
				holders.attachedImage = (ImageView) convertView
						.findViewById(R.id.attached_image);
				holders.imageProgressBar = (ProgressBar) convertView
						.findViewById(R.id.image_progressBar);
				holders.timeTv = (TextView) convertView
						.findViewById(R.id.message_time_tv);
				holders.videoLayout = (LinearLayout) convertView
						.findViewById(R.id.video_layout);
				holders.videoText = (TextView) convertView
						.findViewById(R.id.video_text);
				holders.audioDuration = (TextView) convertView
						.findViewById(R.id.audio_duration);
				holders.audioPlay = (ImageView) convertView
						.findViewById(R.id.audio_play);
				holders.audioLayout = (LinearLayout) convertView
						.findViewById(R.id.layout_audio);
				holders.vcardName = (TextView) convertView
						.findViewById(R.id.vcard_name);
				holders.vcardImage = (ImageView) convertView
						.findViewById(R.id.vcard_image);
				holders.vcardLayout = (LinearLayout) convertView
						.findViewById(R.id.layout_vcard);
				holders.messageTv = (TextView) convertView
						.findViewById(R.id.message_tv);
				holders.videoProgressBar = (ProgressBar) convertView
						.findViewById(R.id.video_progressBar);
				holders.layoutDetails = (LinearLayout) convertView
						.findViewById(R.id.layout_details);
				holders.layoutContent = (LinearLayout) convertView
						.findViewById(R.id.content_layout);
				holders.captionTv = (TextView) convertView
						.findViewById(R.id.caption_tv);
			}
			// The holder is stored as the tag so later binds of this view skip the lookups.
			convertView.setTag(holders);
		}
		return convertView;
	}

	/**
	 * Sets main text, time, delivery icon or contact photo and name, then wires the click
	 * handlers.
	 */
	private void setFileds(View v, final ViewHolder holders,
			final MessageListHolder holder) {
		final XMPPMessage message = holder.message;
		String body = message.body;
		// An attachment's body is shown as a caption by initLayout, so the main text is emptied
		// here.
		if(message.isAttached){
			body="";
		}
		setLink(holders.messageTv, body);
		
		holders.timeTv.setText(GeneralUtils.getFormatedTime(context, new Date(
				message.createTime)));

		if (message.isOutgoing) {
			// 0 to 3 choose the failed, sent, seen and received icons; any other value leaves the
			// icon as it was.
			switch (message.isRecived) {
			case 0:
				holders.recived.setImageResource(R.drawable.ic_sending_failed);
				break;
			case 1:
				holders.recived.setImageResource(R.drawable.ic_sent_message);
				break;
			case 2:
				holders.recived
						.setImageResource(R.drawable.ic_sent_seen_message);
				break;
			case 3:
				holders.recived
						.setImageResource(R.drawable.ic_received_message);
				break;
			default:
				break;
			}
		} else {
			// The contact's native photo id is looked up and loaded through the contact photo
			// loader under the "NATIVE" key.
			if (isIncomingContactImageEnable()) {
				holders.layoutIncomingContactImg.setVisibility(View.VISIBLE);
				long recordId = XMPPContactsTable.getInstance().getNativePhotoId(
						message.contact);
				contactImagePhotoLoader.loadPhoto(holders.incomingContactPhoto,
						Long.valueOf(recordId), "NATIVE");
			} else {
				holders.layoutIncomingContactImg.setVisibility(View.GONE);
			}
			// In group chats the sender name appears only on the first bubble of a run, SINGLE or
			// TOP, and only when the resource flag is on.
			if (holder.message.isGroupChat
					&& (holder.status == MessageListHolderStatus.SINGLE || holder.status == MessageListHolderStatus.TOP)
					&& PicoUtils.getStringBoolean(R.string.show_contact_name_in_incoming_chat_message_in_group_chat)) {
				holders.nameTv.setVisibility(View.VISIBLE);
				holders.nameTv.setText(getName(message));
			} else {
				holders.nameTv.setVisibility(View.GONE);
			}
		}
		setOnClicks(v, holders, holder, message);
	}

	private boolean isIncomingContactImageEnable() {
		return PicoUtils.getStringBoolean(R.string.show_contact_image_in_incoming_chat_message);
	}

	/**
	 * One-to-one messages keep contactName; in group chats ROOM_ADMIN maps to the room title, and
	 * any other sender is resolved from the resource in message.contact to a JID and then to its
	 * room nickname.
	 */
	private String getName(XMPPMessage message) {
		String name = message.contactName;
		if (message.isGroupChat) {
			if (name.equals(ROOM_ADMIN)) {
				name = AndroidAdapter.getContext().getString(R.string.room_title);
			} else {
				String jid = XMPPAdapter.getInstance().getJidFromResource(
						message.contact);
				name = XMPPAdapter.getInstance().getMucName(jid);
			}
		}
		return name;
	}

	/**
	 * The same listeners go on the row and on messageTv, because setLink makes messageTv clickable
	 * and it would otherwise take the touches.
	 */
	private void setOnClicks(View v, final ViewHolder viewHolder,
			final MessageListHolder holder, final XMPPMessage message) {
		View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long click acts only outside selection mode: it starts the selection with this
				// message alone and tells the host; returning true consumes the event so no click
				// follows.
				if (!longClickState) {
					selectedMessages.clear();
					longClickState = true;
					selectedMessages.add(holder.message);
					setBackground(holder, viewHolder, true);
					messageLongClick.onClick();
				
				}
				return true;
			}
		};

		viewHolder.messageTv.setOnLongClickListener(longClickListener);
		v.setOnLongClickListener(longClickListener);

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In selection mode a click toggles this message in or out of the selection.
				if (longClickState) {
					if (selectedMessages.contains(holder.message)) {
						selectedMessages.remove(holder.message);
						setBackground(holder, viewHolder, false);
						// An emptied selection calls onClick again, but longClickState stays true
						// until clearSelectedMessages.
						if (selectedMessages.isEmpty()) {
							messageLongClick.onClick();
						}
					} else {
						// Finds the first selected message newer than this one, so equal times go
						// after it; with times 10 and 30 selected, clicking 20 gives index 1 and
						// the list 10, 20, 30.
						int index = 0;
						while (index < selectedMessages.size()) {
							if (selectedMessages.get(index).createTime <= holder.message.createTime)
								index++;
							else
								break;
						}
						selectedMessages.add(index, holder.message);
						setBackground(holder, viewHolder, true);
					}
					// Called after any toggle that leaves a selection, including after a removal.
					if (!selectedMessages.isEmpty()) {
						messageLongClick.onReClick();
					}

				} else {
					// Outside selection mode only attached messages react to a click.
					if (message.isAttached) {
						ContentSharingMessage.ContentSharingMessageDetails cs = message.getContent();
						CSObject csObject = XMPPAttachedMessageTable
								.getInstance().getMessages(message.recordId);
						switch (cs.getDescription()) {
						case VCARD:
							VCard vCard = new VCard(csObject.info);
							Intent vcardIntent = new Intent(context,
									VCardActivity.class);
							vcardIntent.putExtra("VCARD", vCard.getVcardStr());
							context.startActivity(vcardIntent);
							break;
						case LOCATION:
							try {
								// For a location, the third and fourth "@" fields of cs.info are
								// latitude and longitude; a parse or lookup failure is caught and
								// logged, and no map opens.
								String info[] = csObject.info.split("@");
								double latitude = Double.parseDouble(info[2]);
								double longitude = Double.parseDouble(info[3]);
								Geocoder geocoder = new Geocoder(
										AndroidAdapter.getContext(),
										Locale.getDefault());
								List<Address> addresses = geocoder
										.getFromLocation(latitude, longitude, 1);
								String addressStr = "";
								if (addresses != null && !addresses.isEmpty()) {
									addressStr = addresses.get(0)
											.getAddressLine(0);
								}
								// Builds "geo:lat,lng?q=lat,lng(label)", so 32.1, 34.8 with label
								// "Main St" gives "geo:32.1,34.8?q=32.1,34.8(Main St)"; the label
								// is empty when no address is found.
								String uri = String
										.format(Locale.ENGLISH,
												"geo:" + latitude + ","
														+ longitude + "?q="
														+ latitude
														+ ","
														+ longitude
														+ "(" + addressStr
														+ ")");
								Intent intent = new Intent(
										android.content.Intent.ACTION_VIEW,
										Uri.parse(uri));
								context.startActivity(intent);
							} catch (Throwable e) {
								Log.e("aaa", "location crush",e);
							}
							break;
						// Other types use three states: no local URI but an access token asks for
						// the thumbnail, a local URI without a token uploads the file again if it
						// still exists, and both present opens the file in a viewer.
						default:
							if (csObject.getContentURI() == null) {
								if (csObject.accessToken != null) {
									CSHandler.getInstanec().getTunmnail(cs,
											message.recordId,
											message.conversationId);
								}
							} else if (csObject.accessToken == null) {
								if (CSUtils.isUriExists(
										csObject.getContentURI(),
										csObject.type)) {
									String filePath = CSUtils
											.getRealPathFromURI(
													context,
													csObject.getContentURI(),
													csObject.type);
									CSHandler.getInstanec().uploadContent(
											filePath,
											message.conversationId,
											message.isGroupChat,
											message.body, message.recordId,
											cs.getDescription());
								}
							} else {
								if (CSUtils.isUriExists(
										csObject.getContentURI(),
										csObject.type)) {
									// Images open with ACTION_VIEW on the URI; videos also set the
									// type to video/mp4; other types do nothing here.
									if (csObject.type == ContentType.IMAGE) {
										context.startActivity(new Intent(
												android.content.Intent.ACTION_VIEW,
												csObject.getContentURI()));
									}
									if (csObject.type == ContentType.VIDEO) {
										Intent intent = new Intent(
												android.content.Intent.ACTION_VIEW,
												csObject.getContentURI());
										intent.setDataAndType(
												csObject.getContentURI(),
												"video/mp4");
										context.startActivity(intent);
									}
								}
							}
						}
					}
				}
			}

		};

		viewHolder.messageTv.setOnClickListener(clickListener);
		v.setOnClickListener(clickListener);

	}

	/**
	 * Sets the frame color and bubble drawable for the selected or normal state; only message rows
	 * reach this, so status is SINGLE, TOP, MIDDLE or BOTTOM for incoming bubbles.
	 */
	private void setBackground(MessageListHolder holder, ViewHolder viewHolder,
			boolean selected) {
		if (selected) {
			viewHolder.layoutFrame.setBackgroundColor(Color
					.parseColor(context
							.getString(R.color.conversation_selected_message_color)));
			if (viewHolder.isOutgoing)
				viewHolder.layoutBobble
						.setBackgroundResource(R.drawable.bubble_outgoing_selected);
			else
				switch (holder.status) {
				case MIDDLE:
				case BOTTOM:
					viewHolder.layoutBobble
							.setBackgroundResource(R.drawable.bubble_incoming_selected_secondary);
					break;
				case TOP:
				case SINGLE:
					viewHolder.layoutBobble
							.setBackgroundResource(R.drawable.bubble_incoming_selected);
					break;

				}
		} else {
			// setBackground exists from API level 16; older devices use the deprecated
			// setBackgroundDrawable to clear the frame.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				viewHolder.layoutFrame.setBackgroundDrawable(null);
			} else {
				viewHolder.layoutFrame.setBackground(null);
			}
			if (viewHolder.isOutgoing)
				viewHolder.layoutBobble
						.setBackgroundResource(R.drawable.bubble_outgoing);
			else
				switch (holder.status) {
				case MIDDLE:
				case BOTTOM:
					viewHolder.layoutBobble
							.setBackgroundResource(R.drawable.bubble_incoming_secondary);
					break;
				case TOP:
				case SINGLE:
					viewHolder.layoutBobble
							.setBackgroundResource(R.drawable.bubble_incoming);
					break;
				}
		}

	}

	/**
	 * Cached views of one row; which fields are null depends on the layout getViewHolder inflated.
	 */
	class ViewHolder {
		ImageView recived;
		ImageView incomingContactPhoto;
		LinearLayout layoutIncomingContactImg;
		LinearLayout videoLayout;
		LinearLayout audioLayout;
		LinearLayout vcardLayout;
		TextView captionTv;
		RelativeLayout relativeLayout;
		TextView timeTv;
		TextView nameTv;
		TextView notifyTv;
		TextView vcardName;
		TextView videoText;
		TextView audioDuration;
		TextView messageTv;
		ImageView audioPlay;
		LinearLayout layoutFrame;
		LinearLayout layoutBobble;
		LinearLayout layoutDetails;
		LinearLayout layoutContent;
		ImageView vcardImage;
		boolean isOutgoing;
		ProgressBar videoProgressBar;
		ProgressBar imageProgressBar;
		ImageView attachedImage;

	}

	/**
	 * Row model: a message row has a message, a date header only a string. status is changed by
	 * endGroup after creation.
	 */
	private class MessageListHolder {
		public MessageListHolder(MessageListHolderStatus status,
				XMPPMessage message) {
			this.status = status;
			this.message = message;
		}

		public MessageListHolder(MessageListHolderStatus status, String str) {
			this.status = status;
			this.dateStr = str;
		}

		public MessageListHolderStatus status;
		public XMPPMessage message;
		public int layoutLenth;
		public String dateStr;
	}

	/**
	 * 0 for DATE and ROOM rows, 1 for outgoing and 2 for incoming; values must stay below
	 * getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		MessageListHolder holder = holders.get(position);
		if (holder.status == MessageListHolderStatus.DATE
				|| holder.status == MessageListHolderStatus.ROOM) {
			return 0;
		}
		return (holder.message.isOutgoing ? 1 : 2);
	}

	/**
	 * Must match the three values getItemViewType returns, or ListView may hand back a view of the
	 * wrong layout.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * A null list keeps the current rows but still triggers a redraw.
	 */
	public void setListItems(List<XMPPMessage> list) {
		if (list != null)
			holders = makeHolders(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return holders.size();
	}

	@Override
	public Object getItem(int position) {
		return holders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public CSPhotoLoader getPhotoLoader() {
		return contentPhotoloader;
	}

	public ContactPhotoLoader getPhotoLoaderContact() {
		return contactImagePhotoLoader;
	}

	/**
	 * Stops both photo loaders; contentPhotoloader is set to null, so no attachment row may be
	 * bound after this.
	 */
	public void finish() {
		if (contactImagePhotoLoader != null) {
			contactImagePhotoLoader.stop();
		}
		contentPhotoloader.stop();
		contentPhotoloader = null;
	}

	/**
	 * Keeps the caller's map, not a copy, and redraws so visible rows pick up new percentages.
	 */
	public void refreshProgressBars(Map<Integer, Integer> ids) {
		progressBarsIds = ids;
		notifyDataSetChanged();
	}

	/**
	 * Redraws so every visible audio row recomputes its play or pause icon.
	 */
	public void setPlayingAudioMessageId(int recordId,boolean flag) {
		currentPlayingAudioMessageId = recordId;
		isPlayingAudio=flag;
		notifyDataSetChanged();
	}

	/**
	 * Returns the live list, so callers see later changes to the selection.
	 */
	public List<XMPPMessage> getSelectedMessages() {
		return selectedMessages;
	}

	/**
	 * Leaves selection mode without a redraw; highlighted rows keep their selected background
	 * until they are bound again.
	 */
	public void clearSelectedMessages() {
		longClickState = false;
		selectedMessages.clear();
	}

	@SuppressWarnings("deprecation")
	private int getMaxWidth() {
		Display display = context.getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}

	/**
	 * Splits on single spaces and puts a clickable span on each word that is a URL or phone
	 * number. The span starts at the first indexOf of the word, so in "call 12345 or 12345" both
	 * spans cover the first occurrence.
	 */
	private void setLink(TextView tv, String message) {
		String[] words = message.split(" ");
		tv.setClickable(true);
		SpannableString spannable = new SpannableString(message);
		for (final String word : words) {
			if (isLink(word)||isPhoneNumber(word)) {
				int start = message.indexOf(word);
				int end = start + word.length();

				// The movement method is needed for spans to receive taps; it is set only when at
				// least one word qualifies.
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				ClickableSpan myClickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						try {
							// A URL opens in the browser after fixUrl; a phone number opens the
							// action dialog.
							if(isLink(word)){
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fixUrl(word)));
								context.startActivity(browserIntent);
							} else{
								setDialog(word);	
							}							
						} catch (Exception e) {
							Log.e("aaa", "error", e);
						}
					}
				};
				spannable.setSpan(myClickableSpan, start, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		tv.setText(spannable, TextView.BufferType.SPANNABLE);
	}



	private boolean isLink(String str) {
		boolean flag = false;
		Matcher m = p.matcher(str);
		if (m.find()) {
			String urlStr = m.group();
			if (urlStr != null && urlStr.length() == str.length()) {
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * At least 4 characters: all digits passes ("1234"); a leading "+" needs more than 8
	 * characters ("+12345678"); a leading "*" needs more than 4 ("*1234"); anything else fails.
	 * After the prefix only the length is checked.
	 */
	private boolean isPhoneNumber(String str) {
		boolean result=true;
		
		if(str.length()<4){
			result=false;
		} else if (!str.matches("[0-9]+")){ //has some characters besides numbers
			if(str.startsWith("+")){
				if(str.length()<=8){
					result=false;
				}
			}else 	if(str.startsWith("*")){
				if(str.length()<=4){
					result=false;
				}
			}else{				
				result=false;
			}
		}
		return result;
	}
	
	private String fixUrl(String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			return "http://" + url;
		return url;
	}

	/**
	 * Builds the rows in one pass over the messages in list order. A date header is added when the
	 * day string changes; for today the stored label is the today string itself, so once the today
	 * header is added no further header is added for the rest of the list.
	 */
	private List<MessageListHolder> makeHolders(List<XMPPMessage> list) {
		String lastDate = null;
		List<MessageListHolder> ret = new ArrayList<XMPPMessageListAdapter.MessageListHolder>();
		String curDateStr = getDateStr(System.currentTimeMillis());
		String today = context.getString(R.string.today_title);
		String lastContact = null;
		MessageListHolderStatus lastStatus = null;
		List<MessageListHolder> currentGroup = new ArrayList<XMPPMessageListAdapter.MessageListHolder>();
		for (XMPPMessage xmppMessage : list) {
			String date = getDateStr(xmppMessage.createTime);
			MessageListHolderStatus status;
			if (!date.equals(lastDate)
					&& (lastDate == null || lastDate != today)) {
				status = MessageListHolderStatus.DATE;
				String dateStr;
				if (date.equals(curDateStr))
					dateStr = today;
				else
					dateStr = date;
				// The current run ends at a day change, and lastContact is cleared so the next
				// incoming message starts a new run.
				endGroup(ret, lastStatus, currentGroup);
				ret.add(new MessageListHolder(status, dateStr));
				lastDate = dateStr;
				lastContact = null;
				lastStatus = status;
			}
			// Outgoing and attached messages are always SINGLE and ROOM notices stand alone; other
			// incoming messages are MIDDLE after the same contact and TOP otherwise. Senders A, B,
			// B give A TOP, B TOP, B MIDDLE before endGroup rewrites them to SINGLE, TOP, BOTTOM.
			if (xmppMessage.isOutgoing || xmppMessage.isAttached) {
				status = MessageListHolderStatus.SINGLE;
				lastContact = null;
				endGroup(ret, lastStatus, currentGroup);
			} else if (xmppMessage.isGroupChat
					&& xmppMessage.contactName.equals(ROOM_ADMIN)) {
				endGroup(ret, lastStatus, currentGroup);
				status = MessageListHolderStatus.ROOM;
				lastContact = null;
			} else {
				String contact = xmppMessage.contact;
				if (contact.equals(lastContact)) {
					status = MessageListHolderStatus.MIDDLE;
				} else {
					endGroup(ret, lastStatus, currentGroup);
					status = MessageListHolderStatus.TOP;
				}
				lastContact = contact;
			}
			lastStatus = status;
			MessageListHolder h = new MessageListHolder(status, xmppMessage);
			if (!xmppMessage.isOutgoing) {
				currentGroup.add(h);
			}
			ret.add(h);
		}
		// Closes the last run, so a final TOP becomes SINGLE and a final MIDDLE becomes BOTTOM.
		endGroup(ret, lastStatus, currentGroup);
		return ret;
	}

	/**
	 * Rewrites only the last row: a run of one (TOP) becomes SINGLE and a longer run's last MIDDLE
	 * becomes BOTTOM. It must run before the next row is added, while the run's last row is still
	 * last.
	 */
	private void endGroup(List<MessageListHolder> ret,
			MessageListHolderStatus lastStatus, List<MessageListHolder> currentGroup) {
		if (!ret.isEmpty()) {
			if (lastStatus != null
					&& lastStatus == MessageListHolderStatus.TOP) {
				ret.get(ret.size() - 1).status = MessageListHolderStatus.SINGLE;
			} else if (lastStatus != null
					&& lastStatus == MessageListHolderStatus.MIDDLE) {
				ret.get(ret.size() - 1).status = MessageListHolderStatus.BOTTOM;
			}
		}
		currentGroup.clear();
	}

	/**
	 * Formats as "Month D, YYYY" with US month names in the default time zone; makeHolders
	 * compares these strings to detect a change of day.
	 */
	private String getDateStr(long createTime) {
		Date date = new Date(createTime);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		String month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG,
				Locale.US);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int year = cal.get(Calendar.YEAR);
		String dateStr = month + " " + day + ", " + year;
		return dateStr;
	}

	/**
	 * Offers call, copy, add contact and edit contact for the tapped number; add and edit both
	 * open AddContactActivity with the number and differ only in IS_ADD, and the dialog is
	 * cancelled after any choice.
	 */
	private void setDialog(final String number) {
		final CharSequence[] items = { context.getString(R.string.call), context.getString(R.string.copy),
				context.getString(R.string.upc_add_contact_title), context.getString(R.string.upc_edit_contact_title) };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					PicoUtils.startCalling(context, number);
					
					break;
				case 1:
					PicoUtils.copyToClipBoard(number);
					break;
				case 2:
					Intent intent = new Intent(context, AddContactActivity.class);
					intent.putExtra("CAMARA", true);
					intent.putExtra("NUMBER", number);
					intent.putExtra("IS_ADD", true);
					context.startActivity(intent);
					break;
				case 3:
					intent = new Intent(context, AddContactActivity.class);
					intent.putExtra("CAMARA", true);
					intent.putExtra("NUMBER", number);
					intent.putExtra("IS_ADD", false);
					context.startActivity(intent);
					break;
				}
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
