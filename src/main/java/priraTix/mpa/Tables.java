package priraTix.mpa;

/* Tables of ISO/IEC 11172-3 (and the lower sampling frequencies of ISO/IEC 13818-3) */
interface Tables {
    /* [version: 0 MPEG-2, 1 MPEG-1][layer - 1][bitrate_index] -> kbit/s; index 0 is free format */
    int[][][] t_bitrate = {
            {{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
             {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}},
            {{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
             {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384}}};

    /* [version][sampling_frequency] -> Hz */
    int[][] t_sampleRate = {{22050, 24000, 16000}, {44100, 48000, 32000}};

    /* Table 3-B.1, Layer I and II scale factors: index i -> 2^(1 - i/3); 63 is not used by encoders */
    float[] t_multiple = Scale.multiples();

    /* Table 3-B.4, Layer II classes of quantization, from 3 to 65535 steps.
       t_alloc: weight of the most significant bit of a sample code (2^(bits - 1)) */
    int[] t_alloc = {2, 4, 4, 8, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768};

    /* C of the table */
    float[] t_c = {1.33333333333F, 1.60000000000F, 1.14285714286F, 1.77777777777F, 1.06666666666F,
            1.03225806452F, 1.01587301587F, 1.00787401575F, 1.00392156863F, 1.00195694716F, 1.00097751711F,
            1.00048851979F, 1.00024420024F, 1.00012208522F, 1.00006103888F, 1.00003051851F, 1.00001525902F};

    /* C * D: a sample is C * (fraction + D), the fraction being the code with its MSB inverted
       read as two's complement, so the MSB set gives C * D and clear gives C * D - C */
    float[] t_d = Scale.products(t_c, new double[]{0.5, 0.5, 0.25, 0.5, 0.125, 0.0625, 0.03125, 0.015625,
            0.0078125, 0.00390625, 0.001953125, 0.0009765625, 0.00048828125, 0.00024414063, 0.00012207031,
            0.00006103516, 0.00003051758});

    /* C / t_alloc: the step of one unit of the bits below the MSB */
    float[] t_finv_alloc = Scale.quotients(t_c, t_alloc);

    /* Table 3-B.2a to d, chosen by sampling frequency and bitrate per channel, and 13818-3 B.1 */
    BandTable[] t_bal = {
            new BandTable(new int[]{3, 4, 0, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16},
                    new int[]{8, 4, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 16},
                    new int[]{12, 3, 0, 1, 2, 3, 4, 5, 16},
                    new int[]{4, 2, 0, 1, 16}),
            new BandTable(new int[]{3, 4, 0, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16},
                    new int[]{8, 4, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 16},
                    new int[]{12, 3, 0, 1, 2, 3, 4, 5, 16},
                    new int[]{7, 2, 0, 1, 16}),
            new BandTable(new int[]{2, 4, 0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
                    new int[]{6, 3, 0, 1, 3, 4, 5, 6, 7}),
            new BandTable(new int[]{2, 4, 0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
                    new int[]{10, 3, 0, 1, 3, 4, 5, 6, 7}),
            new BandTable(new int[]{4, 4, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14},
                    new int[]{7, 3, 0, 1, 3, 4, 5, 6, 7},
                    new int[]{19, 2, 0, 1, 3})};

    /**
     * Helpers that build the derived tables once, when the interface is initialized.
     */
    final class Scale {
        private Scale() {
        }

        static float[] multiples() {
            float[] t = new float[64];
            for (int i = 0; i < 64; ++i)
                t[i] = (float) Math.pow(2.0, 1.0 - i / 3.0);
            return t;
        }

        static float[] products(float[] c, double[] d) {
            float[] t = new float[c.length];
            for (int i = 0; i < c.length; ++i)
                t[i] = (float) (c[i] * d[i]);
            return t;
        }

        static float[] quotients(float[] c, int[] alloc) {
            float[] t = new float[c.length];
            for (int i = 0; i < c.length; ++i)
                t[i] = c[i] / alloc[i];
            return t;
        }
    }
}
