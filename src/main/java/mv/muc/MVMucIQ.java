/*
 * Carries one group's id, subject, icon URI and member contact ids as a Smack IQ, with contact ids
 * appended one at a time through addToContacts; MVMucIQHolder collects these.
 */
package mv.muc;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class MVMucIQ extends IQ {

    public String groupId;
    public String subject;
    public String iconUri;

    public List<String> contacts = new ArrayList<>();

    public MVMucIQ() {
        super("");

    }

    public void addToContacts(String contactId) {
        contacts.add(contactId);
    }


    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        return null;
    }


}
