/*
 * Decodes frames that carry a single block of 12 samples per subband, using a plain 4-bit
 * allocation and one 6-bit scale factor per allocated subband. Each call fills the block at
 * state.blockIndex and then advances it modulo 3. When neither low mask bit is set, every block is
 * synthesized at once. Otherwise the ancillary bits of three consecutive frames are gathered in
 * bitBuffer. They are decoded as one extension on the third frame, and then all three blocks are
 * synthesized together.
 */
package priraTix.mpa;

class SubbandDecoder extends FrameDecoderBase implements Constants {
    /**
     * Entry n is 2^n; it is used as the top-bit mask of an (n + 1)-bit sample code.
     */
    private static final int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768};
    /**
     * Entry n is -(2^n - 1), the value added in place of the top bit when that bit is clear.
     */
    private static final float[] negativeLevels = {0.0F, -1.0F, -3.0F, -7.0F, -15.0F, -31.0F, -63.0F, -127.0F, -255.0F, -511.0F, -1023.0F, -2047.0F, -4095.0F, -8191.0F, -16383.0F};
    /**
     * Entry n is 2 / (2^(n + 1) - 1); for example, entry 2 is 2/7.
     */
    private static final float[] reciprocals = {0.0F, 0.6666667F, 0.2857143F, 0.13333334F, 0.06451613F, 0.031746034F, 0.015748031F, 0.007843138F, 0.0039138943F, 0.0019550342F, 0.0009770396F, 0.0004884005F, 0.00024417043F, 0.00012207776F, 6.103702e-05F};
    /**
     * Ancillary bits gathered so far across the three frames; -1 marks a gathering that has
     * failed, and it is cleared only when blockIndex returns to 0.
     */
    private int pendingBits;
    /**
     * Gathers the ancillary bits of three frames; a frame whose bits would overflow it ends the
     * gathering.
     */
    private byte[] bitBuffer = new byte[2016];

    SubbandDecoder(FrameState state, DecoderConfig config) {
        super(state, config);
    }

    /* Dequantize one sample per subband for both channels; above the joint-stereo bound they share it */
    private void dequantizeBands(byte[][] allocs, byte[][] scales, int channels, int bands, float[][] output) {
        byte[] alloc0 = allocs[0];
        byte[] alloc1 = allocs[1];
        byte[] scale0 = scales[0];
        byte[] scale1 = scales[1];
        float[] out0 = output[0];
        float[] out1 = output[1];
        int sb;
        for (sb = 0; sb < bands; ++sb) {
            byte allocation0 = alloc0[sb];
            if (allocation0 != 0) {
                // An allocation of n reads n + 1 bits. For n = 2, bits 101 have the top bit set:
                // (1 + 1) * 2/7. Bits 001 have it clear: (-3 + 1) * 2/7, the negative of the
                // first. Both are multiplied by the scale factor.
                int powIdx = powersOfTwo[allocation0];
                int bits = state.reader.readBits(allocation0 + 1);
                float sign = 1.0F;
                if ((bits & powIdx) == 0)
                    sign = negativeLevels[allocation0];
                powIdx--;
                out0[sb] = (sign + (powIdx & bits)) * Tables.t_multiple[scale0[sb]] * reciprocals[allocation0];
            } else {
                out0[sb] = 0.0F;
            }
            if (channels > 1) {
                byte allocation1 = alloc1[sb];
                if (allocation1 != 0) {
                    int powIdx = powersOfTwo[allocation1];
                    int bits = state.reader.readBits(allocation1 + 1);
                    float sign = 1.0F;
                    if ((bits & powIdx) == 0)
                        sign = negativeLevels[allocation1];
                    powIdx--;
                    out1[sb] = (sign + (powIdx & bits)) * Tables.t_multiple[scale1[sb]] * reciprocals[allocation1];
                } else {
                    out1[sb] = 0.0F;
                }
            }
        }
        // In shared subbands a single code is read and used for both channels, each scaled by its
        // own factor; that is why only alloc0 is checked.
        for (; sb < 32; ++sb) {
            byte allocation0 = alloc0[sb];
            if (allocation0 != 0) {
                int powIdx = powersOfTwo[allocation0];
                int bits = state.reader.readBits(allocation0 + 1);
                float sign = 1.0F;
                if ((bits & powIdx) == 0)
                    sign = negativeLevels[allocation0];
                powIdx--;
                out0[sb] = (sign + (powIdx & bits)) * Tables.t_multiple[scale0[sb]] * reciprocals[allocation0];
                out1[sb] = (sign + (powIdx & bits)) * Tables.t_multiple[scale1[sb]] * reciprocals[allocation0];
            } else {
                out1[sb] = 0.0F;
                out0[sb] = 0.0F;
            }
        }
    }

    /* Decode one frame of 12 samples per subband; every third frame also handles extension data */
    void decodeGranules() throws MPADException {
        int startPos = state.reader.getBitsConsumed();
        byte[][] allocs = state.allocations[state.blockIndex];
        byte[][] scales = state.scaleFactors[state.blockIndex];
        float[][][] output = state.samples[state.blockIndex];
        int bandCount = 32;
        // In mode 1 only the first (modeExtension + 1) * 4 subbands have separate channel data.
        if (state.header.mode == 1)
            bandCount = (state.header.modeExtension + 1) * 4;
        int channels = state.header.channels;
        if (state.skipCrc == 0 && state.header.protectionBit == 0) {
            // The CRC covers a fixed length: 128 bits for mono, and 128 + bandCount * 4 for
            // stereo, so 256 bits when no subbands are shared.
            int expectedBits = bandCount * 4 * (channels - 1) + 128;
            if (state.reader.getBitsRemaining() < expectedBits) throw new MPADException(ERR_UNDERRUN);
            if (state.crc.crcDelta(state.reader, state.header, expectedBits) != 0)
                throw new MPADException(ERR_CRC);
        }
        byte[] alloc0 = allocs[0];
        byte[] alloc1 = allocs[1];
        byte[] scale0 = scales[0];
        byte[] scale1 = scales[1];
        // Resets this block's allocations and scale factors, so that subbands or channels not read
        // in this frame hold 0 and 63 instead of values from an earlier frame.
        for (int i = 0; i < 32; ++i) {
            alloc0[i] = 0;
            alloc1[i] = 0;
            scale0[i] = 63;
            scale1[i] = 63;
        }
        // Stereo reads two allocations below the bound and one shared allocation above it. Mono
        // fills only row 0, so row 1 stays 0.
        if (channels > 1) {
            for (int i = 0; i < bandCount; ++i) {
                alloc0[i] = (byte) state.reader.readBits(4);
                alloc1[i] = (byte) state.reader.readBits(4);
            }
            for (int i = bandCount; i < 32; ++i)
                alloc0[i] = alloc1[i] = (byte) state.reader.readBits(4);
        } else {
            for (int i = 0; i < 32; ++i)
                alloc0[i] = (byte) state.reader.readBits(4);
        }
        // A scale factor is present only for allocated channel subbands; the rest keep 63.
        if (channels > 1) {
            for (int i = 0; i < 32; ++i) {
                if (alloc0[i] != 0)
                    scale0[i] = (byte) state.reader.readBits(6);
                if (alloc1[i] != 0)
                    scale1[i] = (byte) state.reader.readBits(6);
            }
        } else {
            for (int i = 0; i < 32; ++i) {
                if (alloc0[i] != 0)
                    scale0[i] = (byte) state.reader.readBits(6);
            }
        }
        if (state.reader.getBitsRemaining() < 0) throw new MPADException(ERR_UNDERRUN);
        // Each of the 12 sample rows reads one code per allocated subband, in subband order.
        for (int i = 0; i < 12; ++i)
            dequantizeBands(allocs, scales, channels, bandCount, output[i]);
        if (state.reader.getBitsRemaining() < 0) throw new MPADException(ERR_UNDERRUN);
        FrameInfo header = state.header;
        int bits = state.header.frameBits - (state.reader.getBitsConsumed() - startPos) - state.header.headerBits;
        header.ancillaryBits = bits;
        if (bits < 0) throw new MPADException(ERR_BITSTREAM);
        if (state.reader.getBitsRemaining() < 0) throw new MPADException(ERR_UNDERRUN);
        if (bits > state.reader.getBitsRemaining())
            config.multichannel.extensionStatus = -1;
        // A new group of three frames starts at block 0, so a failure in an earlier group does not
        // carry over.
        if (state.blockIndex == 0) pendingBits = 0;
        int totalBits = bits - 1;
        // With neither low mask bit set, each block is synthesized at once, no extension bits are
        // gathered, and the frame counts as 384 samples.
        if ((config.multichannel.channelMask & 3) == 0) {
            config.multichannel.extensionStatus = 0;
            state.header.samplesPerFrame = 384;
            distributeSamples(1);
            ++state.blockIndex;
            if (state.blockIndex == 3) state.blockIndex = 0;
            return;
        }
        /* collect the ancillary bits of three frames before decoding the extension */
        if (totalBits > 0 && pendingBits >= 0 && totalBits <= bitBuffer.length * 8 - pendingBits) {
            BitReader.copyBits(bitBuffer, 0, state.reader.getBuffer(), state.reader.getAlignedBytePosition(),
                    pendingBits, state.reader.getPadBits(), totalBits);
            pendingBits += totalBits;
        } else {
            // The group's extension cannot be decoded. When both low mask bits are set, nothing is
            // synthesized either, so the call ends here after advancing the block.
            pendingBits = -1;
            if ((config.multichannel.channelMask & 3) == 3) {
                config.multichannel.extensionStatus = -1;
                ++state.blockIndex;
                if (state.blockIndex == 3) state.blockIndex = 0;
                return;
            }
        }
        // On the third frame the reader is pointed at the gathered bits and later restored, so the
        // extension decoder reads only bitBuffer.
        if (state.blockIndex == 2 && pendingBits > 15) {
            BitReader reader = state.reader;
            config.extensionReader.setBuffer(bitBuffer, 0, (pendingBits + 7) >> 3);
            state.reader = config.extensionReader;
            for (int i = 0; i < channels; ++i) {
                for (int j = 0; j < 32; ++j) {
                    // Any channel subband that is unallocated in block 0 takes its allocation from
                    // block 1, or else from block 2, so block 0 shows each subband allocated in
                    // any of the three frames.
                    if (state.allocations[0][i][j] == 0) {
                        if (state.allocations[1][i][j] > 0)
                            state.allocations[0][i][j] = state.allocations[1][i][j];
                        else if (state.allocations[2][i][j] > 0)
                            state.allocations[0][i][j] = state.allocations[2][i][j];
                    }
                }
            }
            config.multichannel.extensionStatus = config.decodeExtension(pendingBits);
            state.reader = reader;
        } else if (state.blockIndex != 2 && pendingBits >= 0) {
            config.multichannel.extensionStatus = 1;
        } else {
            config.multichannel.extensionStatus = -1;
        }
        ++state.blockIndex;
        // After the third block, the three blocks together count as 1152 samples and are
        // synthesized as one frame unless both low mask bits are set.
        if (state.blockIndex == 3) {
            state.blockIndex = 0;
            state.header.samplesPerFrame = 1152;
            if ((config.multichannel.channelMask & 3) != 3) {
                distributeSamples(2);
            }
        }
    }
}
