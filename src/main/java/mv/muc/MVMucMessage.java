/*
 * Serializes a group message by hand in toXML: a groupchat message element whose children come
 * from the public fields, each left out when its field is null or its list empty. MVMucRoom fills
 * the fields and the x-mcast namespace constant that marks the operation; MVMucManager fills
 * missing addresses and sends it. Contact jids pass through the static JidFixer from MVMucManager
 * and are cut to bare jids. The first toXML call appends the new contacts to roster, and later
 * calls write the same output.
 */
package mv.muc;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;

public class MVMucMessage extends Stanza {
    /**
     * These namespaces go into the x-mcast element and tell the receiver which operation the
     * message carries.
     */
    public static final String INVITE = "urn:ixlator:xmpp:mcast:invite";
    public static final String LEAVING = "urn:ixlator:xmpp:mcast:leaving";
    public static final String MESSAGE = "urn:ixlator:xmpp:mcast:message";
    public static final String SUBJECT = "urn:ixlator:xmpp:mcast:subject";
    public static final String OOB = "urn:ixlator:xmpp:mcast:oob";
    public static final String ICON = "urn:ixlator:xmpp:mcast:icon";
    public static final String RECEIPTS = "urn:xmpp:receipts";

    public List<String> roster = new ArrayList<>();
    public List<String> newContacts = new ArrayList<>();
    public String xmlns;
    public String groupId;
    public String url;
    public String timeStamp;
    public String subject;
    public String body;
    public String name, latitude, longitude;
    public String desc, contentId, accessToken;
    public boolean receipts;
    public String receiptsId;
    /**
     * Set by the first getAddresses call that writes an addresses element; it stops new contacts
     * being appended to roster again.
     */
    private boolean newContactsAdded;

    public MVMucMessage() {
        super();
    }

    public MVMucMessage(String id, String xmlns) {
        super();
        this.xmlns = xmlns;
        this.groupId = id;
    }

    private String getXmcast() {
        StringBuilder buf = new StringBuilder();
        // Only messages built with a group id get this marker; a receipt from sendReceiptMessage
        // has none.
        if (groupId != null) {
            buf.append("<x-mcast groupId=\"").append(StringUtils.escapeForXML(groupId)).append("\" xmlns=\"").append(xmlns).append("\"/>");
        }
        return buf.toString();
    }

    private String getSubject() {
        StringBuilder buf = new StringBuilder();
        if (subject != null) {
            buf.append("<subject>").append(StringUtils.escapeForXML(subject)).append("</subject>");
        }
        return buf.toString();
    }

    /**
     * Writes one addressee entry for each roster contact, then one new entry for each new contact.
     * Each new contact is also appended to roster once, on the first toXML call; later calls leave
     * those entries out, so every call writes the same addresses.
     */
    private String getAddresses() {
        StringBuilder buf = new StringBuilder();
        if (!newContacts.isEmpty() || !roster.isEmpty()) {
            buf.append("<addresses");
            buf.append(" xmlns=\"").append(StringUtils.escapeForXML("http://jabber.org/protocol/address")).append("\"");
            buf.append(">");
            // After the first call roster ends with the new contacts, so they are cut off here:
            // roster [a, b] and new [c] give [a, b, c] after the first call, and subList(0, 3 - 1)
            // writes [a, b] again. This relies on the new contacts staying the last roster
            // entries; adding to either list after the first call shifts which entries are
            // dropped.
            for (String contact : newContactsAdded ? roster.subList(0, roster.size() - newContacts.size()) : roster) {
                buf.append("<address");
                buf.append(" type=\"").append(StringUtils.escapeForXML("addressee")).append("\"");
                // Each jid is normalized by the fixer, then cut before its first slash, so "u@h/r"
                // is written as "u@h".
                buf.append(" jid=\"").append(StringUtils.escapeForXML(getJidFromResource(MVMucManager.getJidFixer().fixJid(contact)))).append("\"");
                buf.append("/>");
            }
            for (String contact : newContacts) {
                buf.append("<address");
                buf.append(" type=\"").append(StringUtils.escapeForXML("new")).append("\"");
                buf.append(" jid=\"").append(StringUtils.escapeForXML(getJidFromResource(MVMucManager.getJidFixer().fixJid(contact)))).append("\"");
                buf.append("/>");
                if (!newContactsAdded) {
                    // The roster gets the fixed jid with its resource still on, though the address
                    // written above has it stripped.
                    addContactToRoster(MVMucManager.getJidFixer().fixJid(contact));
                }
            }
            // Set even when newContacts is empty; subList(0, size - 0) is then the whole roster,
            // so the output is unchanged.
            newContactsAdded = true;
            buf.append("</addresses>");
        }

        return buf.toString();
    }

    private String getBody() {
        StringBuilder buf = new StringBuilder();
        if (body != null) {
            buf.append("<body>").append(StringUtils.escapeForXML(body)).append("</body>");
        }
        return buf.toString();
    }
    
    private String getLocation() {
        StringBuilder buf = new StringBuilder();
        if (name != null) {
            buf.append("<name>").append(StringUtils.escapeForXML(name)).append("</name>");
        }
        if (latitude != null) {
            buf.append("<latitude>").append(StringUtils.escapeForXML(latitude)).append("</latitude>");
        }
        if (longitude != null) {
            buf.append("<longitude>").append(StringUtils.escapeForXML(longitude)).append("</longitude>");
        }
        return buf.toString();
    }

    private String getUrl() {
        StringBuilder buf = new StringBuilder();
        if (url != null) {
            buf.append("<url>").append(StringUtils.escapeForXML(url)).append("</url>");
        }
        if (desc != null) {
            buf.append("<desc>").append(StringUtils.escapeForXML(desc)).append("</desc>");
        }
        if (accessToken != null) {
            buf.append("<accessToken>").append(StringUtils.escapeForXML(accessToken)).append("</accessToken>");
        }
        if (contentId != null) {
            buf.append("<contentId>").append(StringUtils.escapeForXML(contentId)).append("</contentId>");
        }
        return buf.toString();
    }

    private String getRequestReceipts() {
        StringBuilder buf = new StringBuilder();
        if (receiptsId != null) {
            buf.append("<received");
            buf.append(" xmlns=\"").append(StringUtils.escapeForXML(RECEIPTS)).append("\"");
            buf.append(" id=\"").append(StringUtils.escapeForXML(receiptsId)).append("\"");
            buf.append("/>");
        }
        return buf.toString();
    }

    public void addContactToRoster(String mvContact) {
        roster.add(mvContact);
    }

    public void addContactToNewContacts(String mvContact) {
        newContacts.add(mvContact);
    }

    /**
     * Child order is fixed: x-mcast, subject, addresses, body, url fields, location, receipt.
     * MVMucManager logs toXML before sending, so the send is at least the second call, which the
     * newContactsAdded guard keeps identical to the first.
     */
    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<message");
        if (getTo() != null) {
            buf.append(" to=\"").append(StringUtils.escapeForXML(getTo())).append("\"");
        }
        if (getFrom() != null) {
            buf.append(" from=\"").append(StringUtils.escapeForXML(getFrom())).append("\"");
        }
        if (getPacketID() != null) {
            buf.append(" id=\"").append(StringUtils.escapeForXML(getPacketID())).append("\"");
        }
        // Every kind, receipts included, is sent as groupchat.
        buf.append(" type=\"").append("groupchat").append("\"");
        buf.append(">");
        buf.append(getXmcast());
        buf.append(getSubject());
        buf.append(getAddresses());
        buf.append(getBody());
        buf.append(getUrl());
        buf.append(getLocation());
        buf.append(getRequestReceipts());
        buf.append("</message>");

        return buf.toString();
    }

    private String getJidFromResource(String s) {
        int indexOf = s.indexOf('/');
        return (indexOf != -1) ? s.substring(0, indexOf ) : s;
    }

}
