package priraTix.mpa;

/* The polyphase synthesis filterbank of ISO/IEC 11172-3, 2.4.3.2.2 and Figure 3-A.2: each call turns
   the 32 subband samples at fs[offset] into PCM samples written over them, on a 16-bit scale. */
class PolySynthesis {
    /* Table 3-B.3, the window D[0..256] in units of 2^-16 (every value of the table is such a
       multiple); D[512 - i] is -D[i], or D[i] where i is a multiple of 64 */
    private static final int[] HALF_WINDOW = {
            0, -1, -1, -1, -1, -1, -1, -2, -2, -2, -2, -3, -3, -4, -4, -5,
            -5, -6, -7, -7, -8, -9, -10, -11, -13, -14, -16, -17, -19, -21, -24, -26,
            -29, -31, -35, -38, -41, -45, -49, -53, -58, -63, -68, -73, -79, -85, -91, -97,
            -104, -111, -117, -125, -132, -139, -147, -154, -161, -169, -176, -183, -190, -196, -202, -208,
            213, 218, 222, 225, 227, 228, 228, 227, 224, 221, 215, 208, 200, 189, 177, 163,
            146, 127, 106, 83, 57, 29, -2, -36, -72, -111, -153, -197, -244, -294, -347, -401,
            -459, -519, -581, -645, -711, -779, -848, -919, -991, -1064, -1137, -1210, -1283, -1356, -1428, -1498,
            -1567, -1634, -1698, -1759, -1817, -1870, -1919, -1962, -2001, -2032, -2057, -2075, -2085, -2087, -2080, -2063,
            2037, 2000, 1952, 1893, 1822, 1739, 1644, 1535, 1414, 1280, 1131, 970, 794, 605, 402, 185,
            -45, -288, -545, -814, -1095, -1388, -1692, -2006, -2330, -2663, -3004, -3351, -3705, -4063, -4425, -4788,
            -5153, -5517, -5879, -6237, -6589, -6935, -7271, -7597, -7910, -8209, -8491, -8755, -8998, -9219, -9416, -9585,
            -9727, -9838, -9916, -9959, -9966, -9935, -9863, -9750, -9592, -9389, -9139, -8840, -8492, -8092, -7640, -7134,
            6574, 5959, 5288, 4561, 3776, 2935, 2037, 1082, 70, -998, -2122, -3300, -4533, -5818, -7154, -8540,
            -9975, -11455, -12980, -14548, -16155, -17799, -19478, -21189, -22929, -24694, -26482, -28289, -30112, -31947, -33791, -35640,
            -37489, -39336, -41176, -43006, -44821, -46617, -48390, -50137, -51853, -53534, -55178, -56778, -58333, -59838, -61289, -62684,
            -64019, -65290, -66494, -67629, -68692, -69679, -70590, -71420, -72169, -72835, -73415, -73908, -74313, -74630, -74856, -74992,
            75038};
    private static final float[] window = new float[512];
    /* N[i][k] = cos((16 + i)(2k + 1) pi / 64) */
    private static final float[][] matrix = new float[64][32];

    static {
        for (int i = 0; i <= 256; ++i) {
            // D in units of 2^-16, times 32768, so a full-scale subband signal comes out near
            // ±32768.
            float d = HALF_WINDOW[i] * 32768.0F / 65536.0F;
            window[i] = d;
            // Mirrors D[1..255] into D[257..511]. Where i is a multiple of 64 (i = 64, 128, 192)
            // the sign is kept, and i = 256 maps to itself.
            if (i > 0) window[512 - i] = (i & 63) == 0 ? d : -d;
        }
        // The matrixing step; a subband left out by kernel16 or kernel8 adds nothing to any row.
        for (int i = 0; i < 64; ++i)
            for (int k = 0; k < 32; ++k)
                matrix[i][k] = (float) Math.cos((16 + i) * (2 * k + 1) * Math.PI / 64.0);
    }

    /* The vector V of each channel, kept as a ring of 1024 values */
    private final float[][] v = new float[12][1024];
    /**
     * Ring start for each channel; it is always a multiple of 64 and starts at 0.
     */
    private final int[] vOffset = new int[12];
    /**
     * Scratch shared by all channels, so one instance must not run synthesize from two threads at
     * once.
     */
    private final float[] out = new float[32];

    void kernel32(float[] fs, int offset, int channel) {
        synthesize(fs, offset, channel, 32);
    }

    /* Half rate: subbands 16..31 are left out and every second sample is output */
    void kernel16(float[] fs, int offset, int channel) {
        synthesize(fs, offset, channel, 16);
    }

    /* Quarter rate: only subbands 0..7, every fourth sample */
    void kernel8(float[] fs, int offset, int channel) {
        synthesize(fs, offset, channel, 8);
    }

    private void synthesize(float[] fs, int offset, int channel, int bands) {
        float[] vs = v[channel];
        // Shifting V by 64 is done by moving the ring start back 64 instead of copying 960 values.
        // Since pos is a multiple of 64, pos + i never passes 1023.
        int pos = vOffset[channel] = vOffset[channel] - 64 & 1023;
        for (int i = 0; i < 64; ++i) {
            float[] n = matrix[i];
            float sum = 0.0F;
            // Only the first bands inputs are read; the others are taken as zero.
            for (int k = 0; k < bands; ++k)
                sum += n[k] * fs[offset + k];
            vs[pos + i] = sum;
        }
        for (int j = 0; j < 32; ++j) {
            float sum = 0.0F;
            for (int i = 0; i < 8; ++i) {
                // Builds U from V (U[64i + j] = V[128i + j], U[64i + 32 + j] = V[128i + 96 + j])
                // and windows it with D, all within the ring mod 1024.
                sum += vs[pos + 128 * i + j & 1023] * window[64 * i + j];
                sum += vs[pos + 128 * i + 96 + j & 1023] * window[64 * i + 32 + j];
            }
            out[j] = sum;
        }
        // Keeping every second or fourth of the 32 outputs gives 16 or 8 samples for the lower
        // rate.
        int step = 32 / bands;
        for (int j = 0; j < bands; ++j)
            fs[offset + j] = out[j * step];
    }
}
