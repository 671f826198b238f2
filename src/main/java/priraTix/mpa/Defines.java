package priraTix.mpa;

/* Error codes the decoders give MPADException */
class Defines {
    static final int ERR_BITSTREAM = -1;
    static final int ERR_CRC = -2;
    static final int ERR_UNDERRUN = -3;
    static final int ERR_ANCILLARY = -8;

    /**
     * The default case gives every other code a message too, so MPADException always has one.
     */
    static String describe(int code) {
        switch (code) {
            case ERR_BITSTREAM: return "invalid bitstream";
            case ERR_CRC: return "CRC error";
            case ERR_UNDERRUN: return "frame data ends too early";
            case ERR_ANCILLARY: return "ancillary data too long";
            default: return "error " + code;
        }
    }
}
