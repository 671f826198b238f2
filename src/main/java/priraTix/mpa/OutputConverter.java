/*
 * Turns decoded float samples into 16-bit or 24-bit PCM. Each sample is truncated toward zero by
 * the int cast, then clamped to the signed range. The byte variants write big-endian, high byte
 * first, and the stereo variants interleave left then right. The 24-bit variants first scale by
 * 256, mapping the 16-bit range onto 24 bits.
 */
package priraTix.mpa;

public class OutputConverter {
   public OutputConverter() {
   }

   /**
    * Writes 2 bytes per sample from destOffs. For example, 1000.7 becomes 1000 and is written as
    * bytes 0x03, 0xE8, while -40000.0 clamps to -32768 and is written as 0x80, 0x00.
    */
   public static void convert(byte[] dest, int destOffs, float[] src, int srcOffs, int nrOfSamples) {
      int i = 0;
      int s = srcOffs;

      for(int d = destOffs; i < nrOfSamples; ++i) {
         int samp = (int)src[s++];
         if (samp >= 32767) {
            samp = 32767;
         } else if (samp <= -32768) {
            samp = -32768;
         }

         dest[d++] = (byte)(samp >> 8);
         dest[d++] = (byte)samp;
      }

   }

   /**
    * Each frame takes 4 bytes, the left pair then the right, so dest needs 4 * nrOfSamples bytes
    * from destOffs.
    */
   public static void convert(byte[] dest, int destOffs, float[] srcL, int srcLOffs, float[] srcR, int srcROffs, int nrOfSamples) {
      int i = 0;
      int sl = srcLOffs;
      int sr = srcROffs;

      for(int d = destOffs; i < nrOfSamples; ++i) {
         int samp = (int)srcL[sl++];
         if (samp >= 32767) {
            samp = 32767;
         } else if (samp <= -32768) {
            samp = -32768;
         }

         dest[d++] = (byte)(samp >> 8);
         dest[d++] = (byte)samp;
         samp = (int)srcR[sr++];
         if (samp >= 32767) {
            samp = 32767;
         } else if (samp <= -32768) {
            samp = -32768;
         }

         dest[d++] = (byte)(samp >> 8);
         dest[d++] = (byte)samp;
      }

   }

   /**
    * Writes one short per sample with the same clamping and no byte split.
    */
   public static void convert(short[] dest, int destOffs, float[] src, int srcOffs, int nrOfSamples) {
      int i = 0;

      for(int s = srcOffs; i < nrOfSamples; ++i) {
         int samp = (int)src[s++];
         if (samp >= 32767) {
            samp = 32767;
         } else if (samp <= -32768) {
            samp = -32768;
         }

         dest[destOffs + i] = (short)samp;
      }

   }

   /**
    * Left samples go to even offsets from destOffs and right samples to odd ones, filling 2 *
    * nrOfSamples shorts.
    */
   public static void convert(short[] dest, int destOffs, float[] srcL, int srcLOffs, float[] srcR, int srcROffs, int nrOfSamples) {
      int i = 0;
      int sl = srcLOffs;

      for(int sr = srcROffs; i < nrOfSamples; ++i) {
         int samp = (int)srcL[sl++];
         if (samp >= 32767) {
            samp = 32767;
         } else if (samp <= -32768) {
            samp = -32768;
         }

         dest[destOffs + 2 * i] = (short)samp;
         samp = (int)srcR[sr++];
         if (samp >= 32767) {
            samp = 32767;
         } else if (samp <= -32768) {
            samp = -32768;
         }

         dest[destOffs + 2 * i + 1] = (short)samp;
      }

   }

   /**
    * Writes three bytes per sample: 100.5 times 256 is 25728, written as 0x00, 0x64, 0x80. The
    * cast runs after the scaling, so fractions down to 1/256 are kept.
    */
   public static void convert24Bit(byte[] dest, int destOffs, float[] src, int srcOffs, int nrOfSamples) {
      int i = 0;
      int s = srcOffs;

      for(; i < nrOfSamples; ++i) {
         int samp = (int)(256.0F * src[s++]);
         if (samp >= 8388607) {
            samp = 8388607;
         } else if (samp <= -8388608) {
            samp = -8388608;
         }

         dest[destOffs + 3 * i] = (byte)(samp >> 16);
         dest[destOffs + 3 * i + 1] = (byte)(samp >> 8);
         dest[destOffs + 3 * i + 2] = (byte)samp;
      }

   }

   /**
    * Each frame takes six bytes, the left sample in the first three and the right in the next
    * three.
    */
   public static void convert24Bit(byte[] dest, int destOffs, float[] srcL, int srcLOffs, float[] srcR, int srcROffs, int nrOfSamples) {
      int i = 0;
      int sl = srcLOffs;

      for(int sr = srcROffs; i < nrOfSamples; ++i) {
         int samp = (int)(256.0F * srcL[sl++]);
         if (samp >= 8388607) {
            samp = 8388607;
         } else if (samp <= -8388608) {
            samp = -8388608;
         }

         dest[destOffs + 6 * i] = (byte)(samp >> 16);
         dest[destOffs + 6 * i + 1] = (byte)(samp >> 8);
         dest[destOffs + 6 * i + 2] = (byte)samp;
         samp = (int)(256.0F * srcR[sr++]);
         if (samp >= 8388607) {
            samp = 8388607;
         } else if (samp <= -8388608) {
            samp = -8388608;
         }

         dest[destOffs + 6 * i + 3] = (byte)(samp >> 16);
         dest[destOffs + 6 * i + 4] = (byte)(samp >> 8);
         dest[destOffs + 6 * i + 5] = (byte)samp;
      }

   }

   /**
    * Keeps each clamped 24-bit value as a signed int, one per sample.
    */
   public static void convert24Bit(int[] dest, int destOffs, float[] src, int srcOffs, int nrOfSamples) {
      int i = 0;

      for(int s = srcOffs; i < nrOfSamples; ++i) {
         int samp = (int)(256.0F * src[s++]);
         if (samp >= 8388607) {
            samp = 8388607;
         } else if (samp <= -8388608) {
            samp = -8388608;
         }

         dest[destOffs + i] = samp;
      }

   }

   /**
    * Interleaves into 2 * nrOfSamples ints, with left samples at even offsets.
    */
   public static void convert24Bit(int[] dest, int destOffs, float[] srcL, int srcLOffs, float[] srcR, int srcROffs, int nrOfSamples) {
      int i = 0;
      int sl = srcLOffs;

      for(int sr = srcROffs; i < nrOfSamples; ++i) {
         int samp = (int)(256.0F * srcL[sl++]);
         if (samp >= 8388607) {
            samp = 8388607;
         } else if (samp <= -8388608) {
            samp = -8388608;
         }

         dest[destOffs + 2 * i] = samp;
         samp = (int)(256.0F * srcR[sr++]);
         if (samp >= 8388607) {
            samp = 8388607;
         } else if (samp <= -8388608) {
            samp = -8388608;
         }

         dest[destOffs + 2 * i + 1] = samp;
      }

   }
}
