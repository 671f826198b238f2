/*
 * Computes a CRC-16 with polynomial 0x8005 and start value 0xFFFF over the header bits and then
 * size stream bits, returning the difference from header.storedCrc, so zero means they match.
 * crcDelta and crcDeltaChecked scan a private copy of the caller's reader, which leaves its
 * position alone; crcDeltaDirect advances the caller's reader.
 */
package priraTix.mpa;

class CrcVerifier {
   private BitReader reader = new BitReader();

   /**
    * The register sits in the top 16 bits. Each step shifts it and XORs the polynomial when its
    * top bit differs from the data bit; the arithmetic >> 31 yields all ones or zero to make that
    * choice.
    */
   static int crcUpdateValue(int value, int crc, int bits) {
      int crc_value = crc << 16;
      value <<= 32 - bits;

      for(int i = 0; i < bits; ++i) {
         crc_value = crc_value << 1 ^ (crc_value ^ value) >> 31 & 0x80050000;
         value <<= 1;
      }

      return crc_value >>> 16;
   }

   static int crcOverStream(BitReader in, int crc, int size) {
      int crc_value = crc << 16;

      int i;
      int b;
      // Whole 16-bit chunks come from fillBuffer and the rest are read bit by bit: a size of 20
      // gives one chunk and 4 single bits.
      for(b = 0; b < size - 15; b += 16) {
         i = in.fillBuffer();

         for(int bit = 0; bit < 16; ++bit) {
            crc_value = crc_value << 1 ^ (crc_value ^ i) >> 31 & 0x80050000;
            i <<= 1;
         }
      }

      for(i = b; i < size; ++i) {
         crc_value = crc_value << 1 ^ (in.readBit() ^ crc_value) >> 31 & 0x80050000;
      }

      return crc_value >>> 16;
   }

   int crcDelta(BitReader in, FrameHeader header, int size) {
      BitReader.copyState(this.reader, in);
      int crc = crcUpdateValue(header.crcHeaderBits, 65535, 16);
      return crcOverStream(this.reader, crc, size) - header.storedCrc;
   }

   int crcDeltaChecked(BitReader in, FrameHeader header, int size) {
      if (header.protectionBit == 1) {
         header.storedCrc = 0;
         return 0;
      } else {
         BitReader.copyState(this.reader, in);
         int crc = crcUpdateValue(header.crcHeaderBits, 65535, 16);
         return crcOverStream(this.reader, crc, size) - header.storedCrc;
      }
   }

   int crcDeltaDirect(BitReader in, FrameHeader header, int size) {
      int crc = crcUpdateValue(header.crcHeaderBits, 65535, 16);
      return crcOverStream(in, crc, size) - header.storedCrc;
   }
}
