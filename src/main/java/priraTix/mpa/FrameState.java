package priraTix.mpa;

/* What the decoders share while decoding one stream */
class FrameState {
    FrameInfo header = new FrameInfo();
    BitReader reader = new BitReader();
    /**
     * Holds the CRC check of the frame being decoded; skipCrc turns the check off.
     */
    CrcVerifier crc = new CrcVerifier();
    /* Non-zero: protected frames are decoded without checking their CRC */
    int skipCrc;
    BandTable bandTable;
    /* [block][channel][subband]; Layer I cycles through three blocks, Layer II uses block 0 */
    byte[][][] allocations = new byte[3][2][32];
    /* [part or block][channel][subband] */
    byte[][][] scaleFactors = new byte[3][2][32];
    /* [block][sample][channel][subband] */
    float[][][][] samples = new float[3][12][2][32];
    /* Ungrouped triplets of Layer II: 1 for 9 steps (10-bit codes), 2 for 3 steps (5 bits), 3 for 5
       steps (7 bits); code c of n steps gives c % n, c / n % n, c / n / n */
    byte[][] groupTables = {null, group(9, 10), group(3, 5), group(5, 7)};
    int blockIndex;
    /* Output per channel, samplesPerFrame >> downsampleShift from pcmOffsets */
    float[][] pcmBuffers = new float[2][1152];
    int[] pcmOffsets = new int[2];
    /* 0 full rate, 1 half, 2 quarter */
    int downsampleShift;

    private static byte[] group(int steps, int bits) {
        // Three entries for every possible code, so any code read in its bit width can be looked
        // up. Only codes below steps cubed (27, 125, 729) come from a real triplet. For example,
        // code 38 with 5 steps gives 3, 2, 1.
        byte[] t = new byte[3 << bits];
        for (int c = 0; c < 1 << bits; ++c) {
            t[c * 3] = (byte) (c % steps);
            t[c * 3 + 1] = (byte) (c / steps % steps);
            t[c * 3 + 2] = (byte) (c / steps / steps);
        }
        return t;
    }
}
