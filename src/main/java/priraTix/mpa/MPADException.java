package priraTix.mpa;

/* A frame that cannot be decoded; the code says why (see Defines) */
class MPADException extends Exception {
    final int code;

    MPADException(int code) {
        super(Defines.describe(code));
        // The code is kept so that callers can tell the causes apart without reading the message.
        this.code = code;
    }
}
