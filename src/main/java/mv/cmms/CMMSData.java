package mv.cmms;

/**
 * What the CMMS address book adds to a chat contact: the native contact it belongs to, that
 * contact's photo and the contact's SIP user name; -1 means none.
 */
public class CMMSData {
    /**
     * Both ids start at -1, so a new instance has neither a native contact nor a photo.
     */
    public long nativeEntryId = -1;
    public long nativePhotoId = -1;
    public String sipUserName;
}
