package priraTix.mpa;

/* A frame header with what follows from it */
class FrameInfo extends FrameHeader implements Constants {
    int channels;
    /* kbit/s */
    int bitrate;
    int sampleRate;
    int frameBits;
    /* The header and, with protection, the CRC word */
    int headerBits;
    /* Bits left after the audio data, set by the decoders */
    int ancillaryBits;
    int samplesPerFrame;

    /* Also false for free format (bitrate index 0), whose frame length the header does not give.
       Layer III, which is not decoded here, gets channels, headerBits and sampleRate only. */
    @Override
    boolean parse(byte[] buf, int offs) {
        if (!super.parse(buf, offs) || bitrateIndex == 0) return false;
        // Only mode 3 is mono; dual channel counts as two channels.
        channels = mode == MODE_MONO ? 1 : 2;
        // 32 header bits, plus 16 for the CRC word.
        headerBits = protectionBit == 0 ? 48 : 32;
        sampleRate = Tables.t_sampleRate[version][sampleRateIndex];
        // For Layer III, bitrate, frameBits and samplesPerFrame keep the values of the previous
        // frame.
        if (layer == 1) {
            bitrate = Tables.t_bitrate[version][0][bitrateIndex];
            // Whole 4-byte slots, e.g. 448 kbit/s at 48000 Hz: 12000 * 448 / 48000 = 112 slots,
            // which is 3584 bits or 448 bytes.
            frameBits = (12000 * bitrate / sampleRate + padding) * 32;
            samplesPerFrame = 384;
        } else if (layer == 2) {
            bitrate = Tables.t_bitrate[version][1][bitrateIndex];
            // Bytes times 8, e.g. 128 kbit/s at 44100 Hz: 18432000 / 44100 = 417, or 418 bytes
            // with padding.
            frameBits = (144000 * bitrate / sampleRate + padding) * 8;
            samplesPerFrame = 1152;
        }
        return true;
    }
}
