/*
 * Reads big-endian bit fields from a byte array through bitBuffer, a 32-bit window whose top
 * bitsLeft bits are the next unread ones, so the read position is bytePos * 8 - bitsLeft.
 * setBuffer must run before any read. Each read or skip shifts the window left and, once 16 or
 * fewer bits remain, appends the next two bytes, keeping 17 to 32 bits buffered.
 */
package priraTix.mpa;

class BitReader {
   private int startPos;
   private int bytePos;
   private int endPos;
   private int bitBuffer;
   private int bitsLeft;
   private byte[] buffer;

   static void copyState(BitReader dest, BitReader src) {
      dest.bitBuffer = src.bitBuffer;
      dest.bitsLeft = src.bitsLeft;
      dest.buffer = src.buffer;
      dest.bytePos = src.bytePos;
      dest.startPos = src.startPos;
      dest.endPos = src.endPos;
   }

   /**
    * Copies length bits from bit srcBit of src to bit destBit of dest. A mid-byte start keeps the
    * top dbit bits of dest[d] and fills the rest from the source. With dbit 3 and sbit 5 that
    * takes 5 bits, leaving sbit (5 + 5) & 7 = 2 in the next source byte. The loops then write
    * length >> 3 plus 1 whole bytes.
    */
   static void copyBits(byte[] dest, int destOffs, byte[] src, int srcOffs, int destBit, int srcBit, int length) {
      if (length > 0) {
         int d = destOffs + (destBit >> 3);
         int s = srcOffs + (srcBit >> 3);
         int dbit = destBit & 7;
         int sbit = srcBit & 7;
         int i;
         if (dbit != 0) {
            i = (src[s] & 255) << sbit | (src[s + 1] & 255) >> 8 - sbit;
            dest[d] = (byte)((dest[d] & 255) >> 8 - dbit << 8 - dbit | (i & 255) >> dbit);
            length -= 8 - dbit;
            ++d;
            if (sbit < dbit) {
               sbit = sbit + 8 - dbit & 7;
            } else {
               sbit = sbit + (8 - dbit) & 7;
               ++s;
            }
         }

         if (sbit != 0) {
            for(i = 0; i <= length >> 3; ++i) {
               dest[d + i] = (byte)((src[s + i] & 255) << sbit | (src[s + i + 1] & 255) >> 8 - sbit);
            }
         } else {
            for(i = 0; i <= length >> 3; ++i) {
               dest[d + i] = src[s + i];
            }
         }
      }

   }

   /**
    * Returns the window before the shift, with the next 16 bits on top, then appends two bytes;
    * bitsLeft is unchanged because 16 bits leave and 16 arrive.
    */
   int fillBuffer() {
      int val = this.bitBuffer;
      this.bitBuffer <<= 16;
      this.bitBuffer |= (this.buffer[this.bytePos++] & 255) << 40 - this.bitsLeft;
      this.bitBuffer |= (this.buffer[this.bytePos++] & 255) << 32 - this.bitsLeft;
      return val;
   }

   /**
    * Moves bitPos bits from the read position, which lies 32 - bitsLeft bits past byte bytePos -
    * 4. With bitsLeft 29 and bitPos 10, diff is 13: the window reloads from one byte further on
    * and skips 5 bits. A negative bitPos also works, because >> rounds down and & 7 stays
    * non-negative.
    */
   void seekBits(int bitPos) {
      int diff = 32 - this.bitsLeft + bitPos;
      this.bytePos -= 4;
      this.bytePos += diff >> 3;
      this.bitsLeft = 0;
      this.bitBuffer = 0;
      this.consumeBits(0);
      this.consumeBits(diff & 7);
   }

   /**
    * From an empty window the first consumeBits(0) loads two bytes to reach 16 bits. Since 16
    * still triggers a refill, the second loads two more, leaving 32 bits buffered and bytePos four
    * past the start.
    */
   void setBuffer(byte[] buffer, int bytePos, int length) {
      this.buffer = buffer;
      this.bytePos = bytePos;
      this.startPos = bytePos;
      this.endPos = bytePos + length;
      this.bitsLeft = 0;
      this.bitBuffer = 0;
      this.consumeBits(0);
      this.consumeBits(0);
   }

   /**
    * A bitSize of 0 is zero-filled instead of read, because readBits(0) would shift by 32, which
    * Java masks to 0.
    */
   void fillBytes(byte[] buffer, int offset, int bitSize, int bytes) {
      int i;
      if (bitSize == 0) {
         for(i = 0; i < bytes; ++i) {
            buffer[offset + i] = 0;
         }
      } else {
         for(i = 0; i < bytes; ++i) {
            buffer[offset + i] = (byte)this.readBits(bitSize);
         }
      }

   }

   void fillShorts(short[] buffer, int offset, int bitSize, int shorts) {
      int i;
      if (bitSize == 0) {
         for(i = 0; i < shorts; ++i) {
            buffer[offset + i] = 0;
         }
      } else {
         for(i = 0; i < shorts; ++i) {
            buffer[offset + i] = (short)this.readBits(bitSize);
         }
      }

   }

   int getBytePosition() {
      return this.bytePos - (this.bitsLeft >> 3);
   }

   void reloadFromEnd() {
      this.bitBuffer = ((this.buffer[this.bytePos - 4] & 255) << 24 | (this.buffer[this.bytePos - 3] & 255) << 16 | (this.buffer[this.bytePos - 2] & 255) << 8 | this.buffer[this.bytePos - 1] & 255) << 32 - this.bitsLeft;
   }

   int getStart() {
      return this.startPos;
   }

   int readBit() {
      int val = this.bitBuffer;
      --this.bitsLeft;
      this.bitBuffer <<= 1;
      if (this.bitsLeft <= 16) {
         this.bitBuffer |= (this.buffer[this.bytePos++] & 255) << 24 - this.bitsLeft;
         this.bitBuffer |= (this.buffer[this.bytePos++] & 255) << 16 - this.bitsLeft;
         this.bitsLeft += 16;
      }

      return val;
   }

   void consumeBits(int bits) {
      this.bitsLeft -= bits;
      this.bitBuffer <<= bits;
      if (this.bitsLeft <= 16) {
         this.bitBuffer |= (this.buffer[this.bytePos++] & 255) << 24 - this.bitsLeft;
         this.bitBuffer |= (this.buffer[this.bytePos++] & 255) << 16 - this.bitsLeft;
         this.bitsLeft += 16;
      }

   }

   byte[] getBuffer() {
      return this.buffer;
   }

   /**
    * Rounds the read position down to its byte, where getBytePosition rounds up: bitsLeft 29 gives
    * bytePos - 4 here and bytePos - 3 there.
    */
   int getAlignedBytePosition() {
      return this.bytePos - (this.bitsLeft + 7 >> 3);
   }

   int peekBits(int bits) {
      return this.bitBuffer >>> 32 - bits;
   }

   int getBitsRemaining() {
      return (this.endPos - this.bytePos << 3) + this.bitsLeft;
   }

   int getBitsConsumed() {
      return (this.bytePos - this.startPos << 3) - this.bitsLeft;
   }

   int readBits(int bits) {
      int val = this.bitBuffer >>> 32 - bits;
      this.bitsLeft -= bits;
      this.bitBuffer <<= bits;
      if (this.bitsLeft <= 16) {
         this.bitBuffer |= (this.buffer[this.bytePos++] & 255) << 24 - this.bitsLeft;
         this.bitBuffer |= (this.buffer[this.bytePos++] & 255) << 16 - this.bitsLeft;
         this.bitsLeft += 16;
      }

      return val;
   }

   void alignToByte() {
      this.consumeBits(this.bitsLeft & 7);
   }

   /**
    * Counts the bits already read in the current byte, 3 for bitsLeft 29; alignToByte skips the
    * other 5.
    */
   int getPadBits() {
      return 32 - this.bitsLeft & 7;
   }

   int getEnd() {
      return this.endPos;
   }
}
