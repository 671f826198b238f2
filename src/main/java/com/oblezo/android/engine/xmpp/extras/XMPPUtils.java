/*
 * Maps between Smack presence types and modes, the app's own XMPPShowType, and the icons and
 * strings the UI shows for them. getShowTypeFromPresence turns an incoming presence into a show
 * type, falling back to getPresenceTypeFromPresence when the presence has no usable mode.
 * getModeFromShowType and getTypeFromShowType go the other way, from a show type to a Smack mode
 * and type. getIconMode and getStatusTypeAsString read resources through the context held by
 * AndroidAdapter.
 */
package com.oblezo.android.engine.xmpp.extras;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.roster.packet.RosterPacket.ItemType;

public class XMPPUtils {
	public static String getDefaultGroupName() {
		return "DefaultGroupName";
	}

	public enum PresenceType {
		AVAILABLE(0), 
		UNAVAILABLE(1), 
		ERROR(2);

		private final int type;

		private PresenceType(int type) {
			this.type = type;
		}

		public int getPresenceType() {
			return type;
		}
	};
	


	public static Drawable getIconMode(XMPPShowType showType,
			ItemType subscriptionStatus,boolean inCall) {
		Drawable icon = null;
		// Being in a call overrides presence entirely: the unknown icon is shown whatever showType
		// and subscription are.
		if (inCall){
			icon = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.icon_unknown);
		}else{
			if (showType == null) {
				icon = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_offline);
			} else {
				// iconFound records whether the show type has its own icon. OFFLINE and the
				// default branch, which ERROR reaches, clear it so the subscription check below
				// may replace the offline icon.
				boolean iconFound = true;
				switch (showType) {
				case AVAILABLE:
					icon = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_available);
					break;
				case CHAT:
					icon = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_available);
					break;
				case AWAY:
					icon = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_away);
					break;
				case BRB:
					icon = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_brb);
					break;
				case DND:
					icon = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_dnd);
					break;
				case OFFLINE:
					icon = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_offline);
					iconFound = false;
					break;
				case INVISIBLE:
					icon = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_invisible);
					break;
				default:
					icon = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_offline);
					iconFound = false;
				}
				// Applies only when subscription is from or none: ERROR then shows the error icon
				// and OFFLINE the unknown icon. For example, ERROR with none gives icon_error,
				// while OFFLINE with both, to or a null subscription keeps status_offline.
				if (!iconFound
						&& (subscriptionStatus == ItemType.from || subscriptionStatus == ItemType.none)) {
					icon = (showType == XMPPShowType.ERROR) ? AndroidAdapter.getContext().getResources()
							.getDrawable(R.drawable.icon_error) : AndroidAdapter.getContext().getResources().getDrawable(
							R.drawable.icon_unknown);
				}
			}
		}
		return icon;
	}

	public static XMPPShowType getShowTypeFromPresence(Presence presence,
			ItemType status) {
		XMPPShowType type;
		if (presence == null) {
			type = XMPPShowType.OFFLINE;
		} else {
			// Smack reports the mode "available" for a presence that has none, so only an available
			// presence is read by its mode.
			Mode mode = presence.getType() == Type.available ? presence.getMode() : null;
			// Without a mode the result rests on getPresenceTypeFromPresence alone. AVAILABLE
			// gives AVAILABLE, while UNAVAILABLE and ERROR both give OFFLINE here, and the error
			// case is restored just below.
			if (mode == null) {
				PresenceType presenceType = getPresenceTypeFromPresence(
						presence, status);
				if (presenceType == PresenceType.AVAILABLE) {
					type = XMPPShowType.AVAILABLE;

				} else {
					type = XMPPShowType.OFFLINE;
				}
			} else {
				switch (mode) {
				case available:
					type = XMPPShowType.AVAILABLE;
					break;
				case dnd:
					type = XMPPShowType.DND;
					break;
				case away:
					type = XMPPShowType.AWAY;
					break;
				case chat:
					type = XMPPShowType.CHAT;
					break;
				case xa:
					type = XMPPShowType.BRB;
					break;
					default:
					type = XMPPShowType.AVAILABLE;
				}
			}
			// Checked last, so an error presence ends as ERROR whatever the branches above chose.
			if (presence.getType() == Type.error) {
				type = XMPPShowType.ERROR;
			}
		}
		return type;
	}

	public static Mode getModeFromShowType(XMPPShowType showType) {
		// INVISIBLE, OFFLINE and ERROR have no case and return null, and a null showType throws
		// NullPointerException at the switch.
		Mode mode = null;
		switch (showType) {
		case DND:
			mode = Mode.dnd;
			break;
		case AVAILABLE:
			mode = Mode.available;
			break;
		case CHAT:
			mode = Mode.chat;
			break;
		case AWAY:
			mode = Mode.away;
			break;
		case BRB:
			mode = Mode.xa;
			break;
		}
		return mode;
	}
	
	public static Type getTypeFromShowType(XMPPShowType showType) {
		Type type = null;
		// Every show type that has a mode in getModeFromShowType maps to available, and INVISIBLE,
		// OFFLINE and ERROR map to unavailable. Used together, the two methods yield either an
		// available type with a mode or an unavailable type with a null mode.
		switch (showType) {
		case DND:
			type = Type.available;
			break;
		case AVAILABLE:
			type = Type.available;
			break;
		case CHAT:
			type = Type.available;
			break;
		case AWAY:
			type = Type.available;
			break;
		case BRB:
			type = Type.available;
			break;
		default:
			type = Type.unavailable;
		}
		
		
		return type;
	}

	public static enum XMPPShowType {
		AVAILABLE, CHAT, BRB, AWAY, DND, INVISIBLE, OFFLINE, ERROR;
		/**
		 * CHAT reuses the available text, and INVISIBLE has no case, so it returns null.
		 */
		public String getStatusTypeAsString() {
			String s = null;
			switch (this) {
			case AVAILABLE:
				s = AndroidAdapter.getContext().getString(R.string.available);
				break;
			case OFFLINE:
				s = AndroidAdapter.getContext().getString(R.string.offline);
				;
				break;
			case ERROR:
				s = AndroidAdapter.getContext().getString(R.string.error_in_contact);
				;
				break;
			case AWAY:
				s = AndroidAdapter.getContext().getString(R.string.away);
				break;
			case DND:
				s = AndroidAdapter.getContext().getString(R.string.dnd);
				break;
			case CHAT:
				s = AndroidAdapter.getContext().getString(R.string.available);
				break;
			case BRB:
				s = AndroidAdapter.getContext().getString(R.string.brb);
				break;
			}
			return s;
		}
	}
	public static void removeSubscriptionsNotifications() {
	}

	public static PresenceType getPresenceTypeFromPresence(
			Presence presenceSubScribedManaged, ItemType subscriptionStatus) {
		Type presenceType = presenceSubScribedManaged.getType();
		PresenceType type;
		// With a from, to or both subscription the presence type decides: subscribe, subscribed
		// and unlisted types such as available count as AVAILABLE, the rest as UNAVAILABLE. Any
		// other subscription, null included, gives ERROR for an error presence and UNAVAILABLE
		// otherwise. For example, an available presence under subscription none is UNAVAILABLE.
		if (subscriptionStatus == ItemType.from
				|| subscriptionStatus == ItemType.to
				|| subscriptionStatus == ItemType.both) {
			switch (presenceType) {
			case subscribe:
				type = PresenceType.AVAILABLE;
				break;
			case subscribed:
				type = PresenceType.AVAILABLE;
				break;
			case unsubscribe:
				type = PresenceType.UNAVAILABLE;
				break;
			case unsubscribed:
				type = PresenceType.UNAVAILABLE;
				break;
			case unavailable:
				type = PresenceType.UNAVAILABLE;
				break;
			case error:
				type = PresenceType.UNAVAILABLE;
				break;
			default:
				type = PresenceType.AVAILABLE;
				break;
			}
		} else {
			if (presenceSubScribedManaged.getType() == Type.error) {
				type = PresenceType.ERROR;
			} else {
				type = PresenceType.UNAVAILABLE;
			}
		}
		return type;
	}

	public static int getDefaultContactPic() {
		return 0;
	}

	public static Bitmap getContactDefaultImage() {
		return null;
	}

}
