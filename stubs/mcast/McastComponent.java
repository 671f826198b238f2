/*
 * Stand-in for the group chat service the client's mv.muc package talks to (its "group host"):
 * a small working replacement that joins the chat server as an external component (XEP-0114) and
 * fans each group message out to the addresses it carries. Written from what mv.muc sends and
 * what MyMucListener/XMPPAdapter read:
 *  - messages with an x-mcast element (invite, leaving, message, subject, oob, icon) are copied to
 *    every address of their addresses element except the sender, from the sender's full jid, as
 *    normal messages to the bare jids;
 *  - groups (id, subject, members) are kept in memory from those messages, and a rooms query
 *    (iq get, query xmlns urn:ixlator:xmpp:mcast:rooms) is answered with the sender's groups;
 *  - disco#info names the group features so the client finds this host.
 * Run: java stubs/mcast/McastComponent.java [--host 127.0.0.1] [--port 5347]
 *      [--domain mcast.cmms.test] [--secret mcastsecret]
 */

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class McastComponent {

    static final String MCAST = "urn:ixlator:xmpp:mcast:";
    static final String ROOMS = "urn:ixlator:xmpp:mcast:rooms";
    static final String ADDRESS = "http://jabber.org/protocol/address";

    /** One element of a stanza. */
    static class Node {
        final String name;
        final String ns;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Node> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        Node(String name, String ns) {
            this.name = name;
            this.ns = ns == null ? "" : ns;
        }

        Node child(String name) {
            for (Node c : children) {
                if (c.name.equals(name)) {
                    return c;
                }
            }
            return null;
        }

        void write(StringBuilder out, String parentNs) {
            out.append('<').append(name);
            if (!ns.equals(parentNs)) {
                out.append(" xmlns=\"").append(esc(ns)).append('"');
            }
            for (Map.Entry<String, String> a : attrs.entrySet()) {
                out.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
            }
            if (children.isEmpty() && text.length() == 0) {
                out.append("/>");
                return;
            }
            out.append('>').append(esc(text.toString()));
            for (Node c : children) {
                c.write(out, ns);
            }
            out.append("</").append(name).append('>');
        }
    }

    static class Group {
        String subject;
        final Set<String> members = new LinkedHashSet<>();
    }

    final String domain;
    final Map<String, Group> groups = new LinkedHashMap<>();
    OutputStream out;

    McastComponent(String domain) {
        this.domain = domain;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String bare(String jid) {
        int slash = jid.indexOf('/');
        return (slash == -1 ? jid : jid.substring(0, slash)).toLowerCase();
    }

    synchronized void send(String xml) throws Exception {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    void run(String host, int port, String secret) throws Exception {
        try (Socket socket = new Socket(host, port)) {
            out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            send("<stream:stream xmlns=\"jabber:component:accept\" xmlns:stream=\"http://etherx.jabber.org/streams\" to=\""
                    + domain + "\">");
            XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in, "UTF-8");
            while (reader.next() != XMLStreamConstants.START_ELEMENT) {
            }
            String id = reader.getAttributeValue(null, "id");
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            StringBuilder hex = new StringBuilder();
            for (byte b : sha1.digest((id + secret).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            send("<handshake>" + hex + "</handshake>");
            while (reader.hasNext()) {
                if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                    Node stanza = read(reader);
                    if (stanza.name.equals("handshake")) {
                        System.out.println("McastComponent: connected as " + domain);
                    } else {
                        handle(stanza);
                    }
                }
            }
        }
    }

    static Node read(XMLStreamReader reader) throws Exception {
        Node node = new Node(reader.getLocalName(), reader.getNamespaceURI());
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            node.attrs.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
        }
        while (true) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                node.children.add(read(reader));
            } else if (event == XMLStreamConstants.CHARACTERS) {
                node.text.append(reader.getText());
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                return node;
            }
        }
    }

    void handle(Node stanza) throws Exception {
        String from = stanza.attrs.get("from");
        if (stanza.name.equals("iq") && "get".equals(stanza.attrs.get("type")) && !stanza.children.isEmpty()) {
            Node query = stanza.children.get(0);
            StringBuilder result = new StringBuilder("<iq type=\"result\" id=\"" + esc(stanza.attrs.get("id")) + "\" from=\""
                    + domain + "\" to=\"" + esc(from) + "\">");
            if (query.ns.equals("http://jabber.org/protocol/disco#info")) {
                result.append("<query xmlns=\"http://jabber.org/protocol/disco#info\"><identity category=\"conference\" type=\"text\" name=\"groups\"/>");
                for (String f : new String[] { "invite", "leaving", "message", "subject", "oob", "icon", "rooms" }) {
                    result.append("<feature var=\"").append(MCAST).append(f).append("\"/>");
                }
                result.append("</query>");
            } else if (query.ns.equals(ROOMS)) {
                result.append("<query xmlns=\"").append(ROOMS).append("\">");
                synchronized (groups) {
                    for (Map.Entry<String, Group> g : groups.entrySet()) {
                        if (!g.getValue().members.contains(bare(from))) {
                            continue;
                        }
                        result.append("<x-mcast groupId=\"").append(esc(g.getKey())).append("\" subject=\"")
                                .append(esc(String.valueOf(g.getValue().subject))).append("\">");
                        for (String member : g.getValue().members) {
                            result.append("<address jid=\"").append(esc(member)).append("\"/>");
                        }
                        result.append("</x-mcast>");
                    }
                }
                result.append("</query>");
            } else {
                send("<iq type=\"error\" id=\"" + esc(stanza.attrs.get("id")) + "\" from=\"" + domain + "\" to=\"" + esc(from)
                        + "\"><error type=\"cancel\"><service-unavailable xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
                return;
            }
            send(result.append("</iq>").toString());
            return;
        }
        if (!stanza.name.equals("message") || from == null) {
            return;
        }
        Node mcast = stanza.child("x-mcast");
        if (mcast == null || !mcast.ns.startsWith(MCAST)) {
            return;
        }
        String groupId = mcast.attrs.get("groupId");
        String action = mcast.ns.substring(MCAST.length());
        Set<String> addressees = new LinkedHashSet<>();
        Node addresses = stanza.child("addresses");
        if (addresses != null) {
            for (Node address : addresses.children) {
                addressees.add(bare(address.attrs.get("jid")));
            }
        }
        String sender = bare(from);
        synchronized (groups) {
            Group group = groups.computeIfAbsent(groupId, k -> new Group());
            Node subject = stanza.child("subject");
            if (subject != null) {
                group.subject = subject.text.toString();
            }
            if (action.equals("leaving")) {
                group.members.remove(sender);
            } else {
                group.members.add(sender);
                group.members.addAll(addressees);
            }
        }
        addressees.remove(sender);
        // The chat server refuses groupchat messages to bare jids, so the copies go out as normal
        // messages (kept offline for members who are not connected).
        stanza.attrs.remove("type");
        for (String to : addressees) {
            stanza.attrs.put("to", to);
            StringBuilder copy = new StringBuilder();
            stanza.write(copy, "jabber:component:accept");
            send(copy.toString());
        }
        System.out.println("McastComponent: " + action + " " + groupId + " from " + sender + " to " + addressees);
    }

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        int port = 5347;
        String domain = "mcast.cmms.test";
        String secret = "mcastsecret";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--host": host = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--domain": domain = args[i + 1]; break;
                case "--secret": secret = args[i + 1]; break;
                default: throw new IllegalArgumentException(args[i]);
            }
        }
        new McastComponent(domain).run(host, port, secret);
    }
}
