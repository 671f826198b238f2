package priraTix.mpa;

/* Settings of a decoder and the state of the MPEG-2 multichannel extension (ISO/IEC 13818-3) */
class DecoderConfig {
    /**
     * All fields start at 0: the extension is not asked for, and channelMask 0 outputs every
     * channel.
     */
    static class Multichannel {
        /* Channels beyond the two of the base stream */
        int extraChannels;
        int center;
        /* 0 none, 1 mono surround, 2 stereo surround */
        int surround;
        int secondStereo;
        int multilingualCount;
        /* Bits 0 and 1 ask for the extension (3: only the extension); bit 2 left, 3 right, 4 centre,
           5 and 6 surround, 8 up the multilingual channels, 15 the second stereo programme.
           With bits 0 and 1 clear every channel is output. */
        int channelMask;
        /* 0 not asked for, 1 collecting, -1 missing or not decoded, else decodeExtension's result */
        int extensionStatus;
    }

    Multichannel multichannel = new Multichannel();
    int multilingual;
    /* 1 when multilingual channels run at half the sampling frequency */
    int multilingualShift;
    BitReader extensionReader = new BitReader();

    /* Decoding of the multichannel extension is not part of this decoder: the extension is
       reported as not decoded and only the base channels are output. */
    int decodeExtension(int bits) {
        // The -1 puts extensionStatus in its "missing or not decoded" state.
        return -1;
    }
}
