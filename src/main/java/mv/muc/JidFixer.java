package mv.muc;

/**
 * Turns a contact id as kept by the application into the jid written in group stanzas.
 */
public interface JidFixer {
    /**
     * Gets a jid string and returns the string to write in its place.
     */
    String fixJid(String jid);
}
