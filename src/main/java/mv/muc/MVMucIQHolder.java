/*
 * Collects MVMucIQ group entries in one IQ; MVMucManager's listener filter accepts this type, so a
 * received holder reaches the listener with its mucs list.
 */
package mv.muc;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class MVMucIQHolder extends IQ {

    public List<MVMucIQ> mucs = new ArrayList<>();

    public MVMucIQHolder() {
        super("");

    }

    public void addToList(MVMucIQ mvMucIQ) {
        mucs.add(mvMucIQ);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        return null;
    }
}
