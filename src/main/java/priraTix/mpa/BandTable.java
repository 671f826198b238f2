package priraTix.mpa;

/* One Layer II bit allocation table (ISO/IEC 11172-3 Table 3-B.2, ISO/IEC 13818-3 Table B.1) */
class BandTable {
    /* Bits per code word of each quantization class of Tables.t_alloc; negative: one code word
       holds a grouped triplet */
    private static final byte[] classCodeBits = {-5, -7, 3, -10, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    int subbandLimit;
    /* nbal: bits of the allocation field of each subband */
    int[] allocBits = new int[32];
    /* [subband][allocation] -> quantization class; allocation 0 means no samples */
    byte[][] quantClasses = new byte[32][];
    /**
     * Per [subband][allocation]: bits per code word, where a negative value means one grouped
     * triplet per code word.
     */
    byte[][] codeBits = new byte[32][];

    /* Each row: number of subbands, nbal, then the quantization class of allocation 1, 2, ... */
    BandTable(int[]... rows) {
        int sb = 0;
        for (int[] row : rows) {
            // row[0] consecutive subbands share one row, so the row counts must add up to at most
            // 32.
            for (int n = 0; n < row[0]; ++n, ++sb) {
                allocBits[sb] = row[1];
                // The length row.length - 1 has to equal 1 << nbal, one slot for each allocation
                // value. Slot 0 stays 0 for "no samples". For example, {12, 3, 0, 1, 2, 3, 4, 5,
                // 16} gives 8 = 2^3 slots.
                quantClasses[sb] = new byte[row.length - 1];
                codeBits[sb] = new byte[row.length - 1];
                for (int a = 1; a < row.length - 1; ++a) {
                    quantClasses[sb][a] = (byte) row[a + 1];
                    // The class is also the index into classCodeBits and into the Tables arrays,
                    // so it must be below 17.
                    codeBits[sb][a] = classCodeBits[row[a + 1]];
                }
            }
        }
        // The total of the row counts, e.g. 3 + 8 + 12 + 4 = 27 for the first table of
        // Tables.t_bal.
        subbandLimit = sb;
    }
}
