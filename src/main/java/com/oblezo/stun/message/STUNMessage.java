package com.oblezo.stun.message;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * STUN message in the RFC 5389 wire format: 20 bytes header (type, length of the
 * attributes, magic cookie, 96 bit transaction id) and attributes padded to 4 bytes.
 * <p>
 * The transaction id is kept as the 128 bits of RFC 3489, so with an RFC 5389 agent
 * its first 4 bytes are the magic cookie (see {@link #isMagicCookie()}), and a
 * response built with the request's id answers in the same dialect.
 * <p>
 * Types used by the agents: 1 Binding Request, 257 (0x0101) Binding Response.
 */
public class STUNMessage
{
    static final int MAGIC_COOKIE = 0x2112A442;
    static final int HEADER_LENGTH = 20;

    static SecureRandom random = new SecureRandom();

    int type;
    byte[] transactionID;
    List<STUNAttribute> attributes = new ArrayList<STUNAttribute>();

    public STUNMessage(int type, byte[] transactionID)
    {
        this.type = type;
        this.transactionID = transactionID;
    }

    //new RFC 5389 transaction id: magic cookie and 12 random bytes
    public static byte[] createTID()
    {
        byte[] tid = new byte[16];
        random.nextBytes(tid);
        // The cookie overwrites the first 4 random bytes, leaving 12 random bytes and a 16-byte
        // id.
        ByteBuffer.wrap(tid).putInt(MAGIC_COOKIE);
        return tid;
    }

    public int getType()
    {
        return type;
    }

    public byte[] getTransactionID()
    {
        return transactionID;
    }

    public boolean isMagicCookie()
    {
        return ByteBuffer.wrap(transactionID).getInt() == MAGIC_COOKIE;
    }

    public void addAttribute(STUNAttribute attr)
    {
        attributes.add(attr);
    }

    //first attribute of the given type, or null
    public STUNAttribute getAttribute(int type)
    {
        for(STUNAttribute attr : attributes)
        {
            if(attr.type == type) return attr;
        }
        return null;
    }

    //XOR-MAPPED-ADDRESS if present, else MAPPED-ADDRESS, else null
    public InetSocketAddress getMappedAddress()
    {
        STUNAttribute attr = getAttribute(XorMappedAddressAttr.TYPE);
        // XOR-MAPPED-ADDRESS wins when both attributes are present.
        if(attr == null) attr = getAttribute(1);
        return attr instanceof AddressAttr ? ((AddressAttr)attr).getSocketAddress() : null;
    }

    //the message on the wire: position 0, limit = message length
    public ByteBuffer create()
    {
        int length = 0;
        // Each attribute counts with its header and padding, so the total is a multiple of 4.
        for(STUNAttribute attr : attributes) length += attr.encodedLength(transactionID);

        ByteBuffer bb = ByteBuffer.allocate(HEADER_LENGTH + length);
        bb.putShort((short)type);
        // The length field counts only the attributes, not the 20 header bytes.
        bb.putShort((short)length);
        // The id must be 16 bytes, since the cookie field and the 96 bit id are written as one
        // block.
        bb.put(transactionID);
        for(STUNAttribute attr : attributes) attr.encode(bb, transactionID);
        // flip sets the position to 0 and the limit to the bytes written.
        bb.flip();
        return bb;
    }

    public static STUNMessage parse(ByteBuffer bb)
        throws STUNParserException
    {
        // Reads from the current position without moving it. This needs a buffer backed by an
        // accessible array.
        return parse(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
    }

    /**
     * Returns null if the data is not a STUN message (the two first bits of
     * the type are not zero, e.g. RTP on the same port).
     * @throws STUNParserException if the message is truncated or its length fields are wrong
     */
    public static STUNMessage parse(byte[] data, int offset, int length)
        throws STUNParserException
    {
        // This check comes before the type check, so a packet under 20 bytes throws even when it
        // is not STUN.
        if(length < HEADER_LENGTH)
            throw new STUNParserException("message shorter than header: " + length);

        ByteBuffer bb = ByteBuffer.wrap(data, offset, length);
        int type = bb.getShort() & 0xffff;
        if((type & 0xc000) != 0) return null;

        int bodyLength = bb.getShort() & 0xffff;
        // The length must match exactly; trailing bytes are an error, not ignored.
        if(bodyLength != length - HEADER_LENGTH)
            throw new STUNParserException("message length " + bodyLength + " but " + (length - HEADER_LENGTH) + " bytes after header");
        if((bodyLength & 3) != 0)
            throw new STUNParserException("message length is not a multiple of 4: " + bodyLength);

        // The cookie and the id are read together as one 16-byte id.
        byte[] tid = new byte[16];
        bb.get(tid);
        STUNMessage msg = new STUNMessage(type, tid);

        while(bb.remaining() > 0)
        {
            if(bb.remaining() < 4)
                throw new STUNParserException("truncated attribute header");
            int attrType = bb.getShort() & 0xffff;
            int attrLength = bb.getShort() & 0xffff;
            int padded = (attrLength + 3) & ~3;
            // The check uses the padded length, so even the last attribute must carry its padding:
            // a length of 5 needs 8 bytes.
            if(padded > bb.remaining())
                throw new STUNParserException("attribute 0x" + Integer.toHexString(attrType) + " length " + attrLength + " exceeds message");
            byte[] value = new byte[attrLength];
            bb.get(value);
            bb.position(bb.position() + padded - attrLength);
            // tid is passed so XOR-MAPPED-ADDRESS can be unmasked.
            msg.addAttribute(createAttribute(attrType, value, tid));
        }
        return msg;
    }

    static STUNAttribute createAttribute(int type, byte[] value, byte[] tid)
        throws STUNParserException
    {
        switch(type)
        {
            case 1: case 2: case 4: case 5:
                return new AddressAttr(type, AddressAttr.fromBytes(value, 0, null));
            case XorMappedAddressAttr.TYPE:
                return XorMappedAddressAttr.parse(value, tid);
            case ChangeRequestAttr.TYPE:
                // A wrong length fails the parse of the whole message.
                if(value.length != 4) throw new STUNParserException("CHANGE-REQUEST length " + value.length);
                return new ChangeRequestAttr(value);
            case IcePriorityAttr.TYPE:
                if(value.length != 4) throw new STUNParserException("PRIORITY length " + value.length);
                return new IcePriorityAttr(ByteBuffer.wrap(value).getInt());
            case IceUseCandidateAttr.TYPE:
                return new IceUseCandidateAttr();
            default:
                // Unknown types keep their raw value, so create encodes them again as received.
                return new STUNAttribute(type, value);
        }
    }

    static String typeName(int type)
    {
        switch(type)
        {
            case 0x0001: return "BINDING-REQUEST";
            case 0x0101: return "BINDING-RESPONSE";
            case 0x0111: return "BINDING-ERROR-RESPONSE";
            case 0x0011: return "BINDING-INDICATION";
            default: return "TYPE 0x" + Integer.toHexString(type);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(typeName(type));
        sb.append(" tid=");
        for(byte b : transactionID) sb.append(String.format("%02x", b & 0xff));
        sb.append(' ').append(attributes);
        return sb.toString();
    }
}
