package priraTix.mpa;

/* The fields of an MPEG audio frame header (ISO/IEC 11172-3, 2.4.1.3) and its CRC word */
class FrameHeader {
    /* ID bit: 1 MPEG-1, 0 MPEG-2 lower sampling frequencies */
    int version;
    int layer;
    /* 0: a 16-bit CRC follows the header */
    int protectionBit;
    int bitrateIndex;
    int sampleRateIndex;
    int padding;
    int mode;
    int modeExtension;
    /* Header bits 16..31, the first bits the CRC covers */
    int crcHeaderBits;
    int storedCrc;

    /* Reads the header at buf[offs] (and the CRC word after it); false without a sync word or with
       a reserved value */
    boolean parse(byte[] buf, int offs) {
        // Big-endian 32-bit header word; the & 255 undoes the sign extension of each byte.
        int h = (buf[offs] & 255) << 24 | (buf[offs + 1] & 255) << 16 | (buf[offs + 2] & 255) << 8 | buf[offs + 3] & 255;
        // The twelve sync bits must all be set.
        if ((h & 0xFFF00000) != 0xFFF00000) return false;
        version = h >> 19 & 1;
        // The field holds 3 for Layer I, 2 for Layer II and 1 for Layer III; the reserved 0
        // becomes 4 and is rejected below.
        layer = 4 - (h >> 17 & 3);
        protectionBit = h >> 16 & 1;
        bitrateIndex = h >> 12 & 15;
        sampleRateIndex = h >> 10 & 3;
        padding = h >> 9 & 1;
        mode = h >> 6 & 3;
        modeExtension = h >> 4 & 3;
        crcHeaderBits = h & 0xFFFF;
        // The fields above are already overwritten when this returns false.
        if (layer == 4 || bitrateIndex == 15 || sampleRateIndex == 3) return false;
        // The CRC word is the big-endian pair right after the header, so buf needs offs + 6 bytes
        // when the frame is protected.
        storedCrc = protectionBit == 0 ? (buf[offs + 4] & 255) << 8 | buf[offs + 5] & 255 : 0;
        return true;
    }
}
