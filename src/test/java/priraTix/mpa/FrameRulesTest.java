package priraTix.mpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrameRulesTest {
    /**
     * Packs the header big-endian into bytes 0-3 and the 16-bit stored CRC into bytes 4-5, so
     * parse sees a full protected header. A rejected header gives null.
     */
    private static FrameInfo parse(int header, int crc) {
        FrameInfo info = new FrameInfo();
        byte[] b = {(byte) (header >> 24), (byte) (header >> 16), (byte) (header >> 8), (byte) header,
                (byte) (crc >> 8), (byte) crc};
        return info.parse(b, 0) ? info : null;
    }

    @Test
    public void headerGivesFrameLengthChannelsAndCrcWord() {
        FrameInfo l2 = parse(0xFFFD8444, 0); // MPEG-1 Layer II 128 kbit/s 48 kHz joint stereo
        assertEquals(2, l2.layer);
        assertEquals(2, l2.channels);
        // 144 * 128000 / 48000 = 384 bytes. 48 kHz never needs padding here.
        assertEquals(384 * 8, l2.frameBits);
        // The protection bit in 0xFFFD is 1, so no CRC word follows the 32 header bits.
        assertEquals(32, l2.headerBits);
        assertEquals(1, l2.mode);
        // The CRC covers the low 16 header bits, here 0x8444.
        assertEquals(0x8444, l2.crcHeaderBits);

        FrameInfo l1 = parse(0xFFFFC2C0, 0); // Layer I 384 kbit/s 44.1 kHz padded mono, no CRC
        assertEquals(1, l1.channels);
        assertEquals(32, l1.headerBits);
        assertEquals((104 + 1) * 4 * 8, l1.frameBits);
        assertEquals(384, l1.samplesPerFrame);

        // 0xFFF4 has protection bit 0, so 16 CRC bits follow the header: 32 + 16 = 48. 144 * 64000
        // / 24000 = 384 bytes.
        FrameInfo crc = parse(0xFFF48444, 0xBEEF); // MPEG-2 Layer II 64 kbit/s 24 kHz with CRC
        assertEquals(0, crc.version);
        assertEquals(24000, crc.sampleRate);
        assertEquals(384 * 8, crc.frameBits);
        assertEquals(48, crc.headerBits);
        assertEquals(0xBEEF, crc.storedCrc);
    }

    @Test
    public void headerWithoutSyncOrWithReservedValuesIsRejected() {
        assertTrue(parse(0xFFFD8444, 0) != null);
        assertFalse(parse(0xFFED8444, 0) != null); // sync broken
        assertFalse(parse(0xFFF98444, 0) != null); // layer 00 is reserved
        assertFalse(parse(0xFFFDF444, 0) != null); // bitrate index 15
        assertFalse(parse(0xFFFD8C44, 0) != null); // sampling frequency 3
        assertFalse(parse(0xFFFD0444, 0) != null); // free format: the length is not in the header
    }

    @Test
    public void crcCoversHeaderBitsAndDataWithoutMovingTheReader() {
        // CRC-16 with polynomial 0x8005 from 0xFFFF over "123456789" is 0xAEE7
        byte[] data = "3456789\0\0\0\0\0\0".getBytes();
        FrameHeader header = new FrameHeader();
        // The bytes '1','2' enter as header bits and the 7 data bytes '3'..'9' follow. Together
        // they are the check string. The zeros lie past the 7 bytes given to setBuffer.
        header.crcHeaderBits = ('1' << 8) | '2';
        header.storedCrc = 0xAEE7;
        BitReader reader = new BitReader();
        reader.setBuffer(data, 0, 7);
        // 56 bits are the 7 data bytes. A match gives 0.
        assertEquals(0, new CrcVerifier().crcDelta(reader, header, 56));
        assertEquals(0, reader.getBitsConsumed());
        header.storedCrc = 0xAEE6;
        // A stored CRC one off from the computed one gives a nonzero result, here 1.
        assertEquals(1, new CrcVerifier().crcDelta(reader, header, 56));
        header.protectionBit = 1;
        // With protectionBit 1 the checked form gives 0 even though the stored value mismatches.
        assertEquals(0, new CrcVerifier().crcDeltaChecked(reader, header, 56));
    }
}
