/*
 * Keeps the local rooms by group id and turns each room operation into an MVMucMessage built by
 * the MVMucRoom, sent through sendMessage, which fills a missing from with the connected user and
 * a missing to with mucHost. An unknown group id sends nothing and yields false or an empty id.
 * The static JidFixer is shared with MVMucMessage and must be set before any message with contacts
 * is serialized. The constructor registers the given listener for incoming MVMucMessage and
 * MVMucIQHolder stanzas.
 */
package mv.muc;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;

public class MVMucManager {

    private static final java.lang.String TAG = "MVMucManager";
    /**
     * Static, so one fixer serves every manager; MVMucMessage.getAddresses calls it for each
     * contact, and with none set that call throws NullPointerException.
     */
    private static JidFixer jidFixer;
    private XMPPConnection connection;
    private String mucHost;

    /**
     * Group id to room; putRoom and createRoom overwrite any room already stored under the same
     * id.
     */
    private HashMap<String, MVMucRoom> rooms = new HashMap<>();

    public MVMucManager(XMPPConnection connection, String mucHost, PacketListener listener) {
        this.connection = connection;
        this.mucHost = mucHost;

        connection.addPacketListener(listener, new StanzaFilter() {
            @Override
            public boolean accept(Stanza packet) {
                return packet instanceof MVMucMessage || packet instanceof MVMucIQHolder;
            }
        });

    }

    public static void setJidFixer(JidFixer jidFixer) {
        MVMucManager.jidFixer = jidFixer;
    }

    public static JidFixer getJidFixer() {
        return jidFixer;
    }

    /**
     * The reply has no groupId, so no x-mcast element is written, only a received element carrying
     * the audited packet id, sent back to its sender.
     */
    public boolean sendReceiptMessage(MVMucMessage auditMessage) {
        android.util.Log.d(TAG, "sendReceiptMessage: " + auditMessage.getPacketID());
        MVMucMessage mvMucMessage = new MVMucMessage();
        mvMucMessage.receiptsId = auditMessage.getPacketID();
        mvMucMessage.setTo(auditMessage.getFrom());
        android.util.Log.d(TAG, "sendReceiptMessage: " + mvMucMessage.toXML());
        return sendMessage(mvMucMessage);
    }

    public boolean sendMessage(Stanza message) {
        boolean res = false;

        // Defaults apply only to unset addresses, so a to set by the caller, as in
        // sendReceiptMessage, is kept.
        if (message.getFrom() == null) {
            message.setFrom(connection.getUser());
        }
        if (message.getTo() == null) {
            message.setTo(mucHost);
        }

        try {
            android.util.Log.d(TAG, "send MUC Message: " + message.toXML());
            connection.sendPacket(message);
            res = true;
        } catch (Throwable e) {
            android.util.Log.e(TAG, "send MUC Message ERROR", e);
        }

        return res;
    }

    public void putRoom(String id, String name, List<String> members) {
        rooms.put(id, new MVMucRoom(id, name, members));
    }

    public String createRoom(String name, String id) {

        // A null id gets a random UUID; returning the id tells the caller which key was used.
        if (id == null)
            id = UUID.randomUUID().toString();
        rooms.put(id, new MVMucRoom(id, name));

        return id;
    }

    public MVMucRoom getMVMucRoomByName(String groupName) {
        Collection<MVMucRoom> values = rooms.values();
        // Linear scan; with two rooms of the same subject, which one is found depends on HashMap
        // iteration order.
        for (MVMucRoom mvMucRoom : values) {
            if (mvMucRoom.subject.equals(groupName))
                return mvMucRoom;
        }
        return null;
    }


    public MVMucRoom getMVMucRoom(String groupId) {
        return rooms.get(groupId);
    }

    public boolean invite(String groupId, List<String> contacts) {
        boolean res;

        if (rooms.get(groupId) == null) {
            res = false;
        } else {
            MVMucRoom room = rooms.get(groupId);
            // room.invite adds the contacts to the room's roster while building the message, so
            // they stay there whatever the send returns.
            res = sendMessage(room.invite(contacts));
        }

        return res;
    }

    public boolean leaving(String groupId) {
        boolean res;

        if (rooms.get(groupId) == null) {
            res = false;
        } else {
            res = sendMessage(rooms.get(groupId).leaving());
            // The room is dropped only after a successful send; on failure it stays and leaving
            // can be called again.
            if (res)
                rooms.remove(groupId);
        }

        return res;
    }

    /**
     * Returns "" for an unknown group or when the send fails.
     */
    public String message(String groupId, String body, String messageId) {
        String res;

        if (rooms.get(groupId) == null) {
            res = "";
        } else {
            MVMucMessage mvMucMessage = rooms.get(groupId).message(body);
            // A caller-supplied id replaces the stanza's own id, so messageId "m1" yields "m1" on
            // success; null keeps whatever id the stanza already had.
            if (messageId != null) {
                mvMucMessage.setPacketID(messageId);
            }
            res = sendMessage(mvMucMessage) ? mvMucMessage.getPacketID() : "";
        }

        return res;
    }

    /**
     * Same contract as message: "" for an unknown group or when the send fails.
     */
    public String oob(String groupId, String url, String desc, String contentId, String accessToken, String messageId) {
        String res;

        if (rooms.get(groupId) == null) {
            res = "";
        } else {
            MVMucMessage mvMucMessage = rooms.get(groupId).oob(url, desc, contentId, accessToken);
            if (messageId != null) {
                mvMucMessage.setPacketID(messageId);
            }
            res = sendMessage(mvMucMessage) ? mvMucMessage.getPacketID() : "";
        }

        return res;
    }

    public boolean icon(String groupId, String url) {
        boolean res;

        if (rooms.get(groupId) == null) {
            res = false;
        } else {
            res = sendMessage(rooms.get(groupId).icon(url));
        }

        return res;
    }

    public boolean subject(String groupId, String subject) {
        boolean res;

        if (rooms.get(groupId) == null) {
            res = false;
        } else {
            MVMucRoom room = rooms.get(groupId);
            // room.subject stores the new subject on the room while building the message, before
            // the send result is known.
            res = sendMessage(room.subject(subject));
            if (res)
                room.subject = subject;
        }

        return res;
    }

    public boolean roomsQuerying() {
        // Goes through sendMessage, so whichever of from and to the query leaves unset is filled
        // in.
        return sendMessage(new MVRoomsQuerying());
    }
}
