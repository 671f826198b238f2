package mv.muc;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks the group host for the groups the user belongs to; the answer is an MVMucIQHolder.
 */
public class MVRoomsQuerying extends IQ {

    public static final String ELEMENT = "query";
    /**
     * The host answers only queries in this namespace.
     */
    public static final String NAMESPACE = "urn:ixlator:xmpp:mcast:rooms";

    public MVRoomsQuerying() {
        super(ELEMENT, NAMESPACE);
        // The type is set to get because this is a read of the user's groups.
        setType(Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // The query has no children, so it goes out as an empty element carrying only its
        // namespace.
        xml.setEmptyElement();
        return xml;
    }
}
