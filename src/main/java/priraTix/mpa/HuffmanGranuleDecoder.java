/*
 * Decodes one frame made of three parts with 12 samples each from the bit reader. It reads the bit
 * allocation per subband, then the scale factor selection codes, then the scale factors. The
 * spectrum is then dequantized into state.samples. A bitrate-dependent band table decides the
 * allocation widths and quantization classes. Above the joint-stereo bound both channels share one
 * allocation and one set of codes. Leftover ancillary bits are handed to the extension decoder
 * before all three parts go to synthesis together.
 */
package priraTix.mpa;

class HuffmanGranuleDecoder extends FrameDecoderBase {
    /**
     * First subband at which both channels share allocation and samples; it is set to subbandLimit
     * unless the header mode is 1.
     */
    int jointStereoBound;
    int reservedCount;
    /**
     * Selection codes in read order: one per subband for mono, and for stereo interleaved as
     * channel 0 then channel 1, so a subband's code is at index 2 * sb + ch.
     */
    byte[] scaleFactorSelection = new byte[64];
    int subbandLimit;
    /**
     * Holds the copied ancillary bits so that decodeExtension can read them byte-aligned; larger
     * payloads are rejected.
     */
    private byte[] packBuffer = new byte[3776];

    HuffmanGranuleDecoder(FrameState state, DecoderConfig config) {
        super(state, config);
    }

    /* Read the bit allocation of each subband; above the joint-stereo bound both channels share one value */
    private void readAllocations(int channels) {
        BitReader reader = state.reader;
        BandTable table = state.bandTable;
        int limit = jointStereoBound;
        int count = subbandLimit;
        byte[][] bands = state.allocations[0];
        // The shared region can never start past the last coded subband. A mono frame treats every
        // subband as shared, so both rows receive the same value.
        if (limit > count) limit = count;
        if (channels == 1) limit = 0;
        int i;
        for (i = 0; i < limit; ++i) {
            bands[0][i] = (byte) reader.readBits(table.allocBits[i]);
            bands[1][i] = (byte) reader.readBits(table.allocBits[i]);
        }
        // A single read fills both channels. For example, with a bound of 8 and a limit of 27,
        // subbands 0 to 7 take two reads each and 8 to 26 take one.
        for (; i < count; ++i) {
            bands[1][i] = bands[0][i] = (byte) reader.readBits(table.allocBits[i]);
        }
    }

    /* Read the scale factor selection info; 4 marks a subband without allocation */
    private void readScaleFactorSelection(int channels) {
        BitReader reader = state.reader;
        byte[][] bands = state.allocations[0];
        byte[] codes = scaleFactorSelection;
        // Mono writes one code per subband and uses only row 0 of the allocations.
        if (channels == 1) {
            int index = 0;
            for (int i = 0; i < subbandLimit; ++i)
                if (bands[0][i] != 0) {
                    codes[index] = (byte) reader.readBits(2);
                    ++index;
                } else {
                    codes[index] = 4;
                    ++index;
                }
            return;
        }
        int index = 0;
        // Codes are read only for allocated subbands. Unallocated ones get 4, which
        // readScaleFactors skips, so that method must walk in this same order.
        for (int i = 0; i < subbandLimit; ++i) {
            if (bands[0][i] != 0) {
                codes[index] = (byte) reader.readBits(2);
                ++index;
            } else {
                codes[index] = 4;
                ++index;
            }
            if (bands[1][i] != 0) {
                codes[index] = (byte) reader.readBits(2);
                ++index;
            } else {
                codes[index] = 4;
                ++index;
            }
        }
    }

    /* Read and dequantize the 3 x 12 samples of every subband */
    private void dequantizeSpectrum() {
        byte[][] bands = state.allocations[0];
        byte[][][] scaleFactors = state.scaleFactors;
        BandTable table = state.bandTable;
        int channels = state.header.channels;
        int limit = jointStereoBound;
        int count = subbandLimit;
        if (limit > count) limit = count;
        if (channels == 1) limit = 0;
        // The 12 steps of three samples fill the 3 x 12 layout. For granule 5: part = 1 and slot =
        // (5 - 4) * 3 = 3, so samples[1] rows 3 to 5 are written with scale factors from part 1.
        for (int granule = 0; granule < 12; ++granule) {
            int part = granule / 4;
            int slot = (granule - part * 4) * 3;
            float[][][] fs = state.samples[part];
            int sb;
            for (sb = 0; sb < limit; ++sb) {
                for (int ch = 0; ch < 2; ++ch)
                    if (bands[ch][sb] != 0) {
                        byte quantClass = table.quantClasses[sb][bands[ch][sb]];
                        int msb = Tables.t_alloc[quantClass];
                        byte codeLength = table.codeBits[sb][bands[ch][sb]];
                        int code0;
                        int code1;
                        int code2;
                        // A positive code length means three separate codes. A negative one means
                        // a single grouped code, read with -codeLength bits and expanded through a
                        // group table.
                        if (codeLength > 0) {
                            code0 = state.reader.readBits(codeLength);
                            code1 = state.reader.readBits(codeLength);
                            code2 = state.reader.readBits(codeLength);
                        } else {
                            /* grouped samples: one code word stands for a triplet */
                            int groupCode = state.reader.readBits(-codeLength);
                            // The group table comes from bits 1 and 2 of the length; for example,
                            // a length of -5 gives (5 & 6) / 2 = 2, and -10 gives 1. Each entry
                            // holds three codes.
                            int groupIndex = (-codeLength & 6) / 2;
                            byte[] group = state.groupTables[groupIndex];
                            int offset = groupCode * 3;
                            code0 = group[offset];
                            code1 = group[offset + 1];
                            code2 = group[offset + 2];
                        }
                        float d = Tables.t_d[quantClass];
                        float c = Tables.t_c[quantClass];
                        float step = Tables.t_finv_alloc[quantClass];
                        float multiplier = Tables.t_multiple[scaleFactors[granule >> 2][ch][sb]];
                        // The top bit of the code, given by t_alloc, chooses the base: d when the
                        // bit is set, d - c when it is clear.
                        float base0 = (code0 & msb) == 0 ? d - c : d;
                        float base1 = (code1 & msb) == 0 ? d - c : d;
                        float base2 = (code2 & msb) == 0 ? d - c : d;
                        // The subtraction binds before &, so this masks with msb - 1 and keeps the
                        // bits below the top bit.
                        float sample0 = ((code0 & msb - 1) * step + base0) * multiplier;
                        float sample1 = ((code1 & msb - 1) * step + base1) * multiplier;
                        float sample2 = ((code2 & msb - 1) * step + base2) * multiplier;
                        fs[slot][ch][sb] = sample0;
                        fs[slot + 1][ch][sb] = sample1;
                        fs[slot + 2][ch][sb] = sample2;
                    } else {
                        fs[slot][ch][sb]     = 0.0F;
                        fs[slot + 1][ch][sb] = 0.0F;
                        fs[slot + 2][ch][sb] = 0.0F;
                    }
            }
            // In shared subbands the codes are read once using channel 0's allocation. Each
            // channel's samples are then scaled by its own scale factor.
            for (; sb < count; ++sb) {
                if (bands[0][sb] != 0) {
                    byte quantClass = table.quantClasses[sb][bands[0][sb]];
                    int msb = Tables.t_alloc[quantClass];
                    byte codeLength = table.codeBits[sb][bands[0][sb]];
                    int code0;
                    int code1;
                    int code2;
                    if (codeLength > 0) {
                        code0 = state.reader.readBits(codeLength);
                        code1 = state.reader.readBits(codeLength);
                        code2 = state.reader.readBits(codeLength);
                    } else {
                        int groupCode = state.reader.readBits(-codeLength);
                        int groupIndex = (-codeLength & 6) / 2;
                        byte[] group = state.groupTables[groupIndex];
                        int offset = groupCode * 3;
                        code0 = group[offset];
                        code1 = group[offset + 1];
                        code2 = group[offset + 2];
                    }
                    float d = Tables.t_d[quantClass];
                    float c = Tables.t_c[quantClass];
                    float step = Tables.t_finv_alloc[quantClass];
                    float multiplier = Tables.t_multiple[scaleFactors[granule >> 2][0][sb]];
                    float multiplier1 = Tables.t_multiple[scaleFactors[granule >> 2][1][sb]];
                    float base0 = (code0 & msb) == 0 ? d - c : d;
                    float base1 = (code1 & msb) == 0 ? d - c : d;
                    float base2 = (code2 & msb) == 0 ? d - c : d;
                    float sample0 = ((code0 & msb - 1) * step + base0) * multiplier;
                    float sample1 = ((code1 & msb - 1) * step + base1) * multiplier;
                    float sample2 = ((code2 & msb - 1) * step + base2) * multiplier;
                    fs[slot][0][sb] = sample0;
                    fs[slot][1][sb] = ((code0 & msb - 1) * step + base0) * multiplier1;
                    fs[slot + 1][0][sb] = sample1;
                    fs[slot + 1][1][sb] = ((code1 & msb - 1) * step + base1) * multiplier1;
                    fs[slot + 2][0][sb] = sample2;
                    fs[slot + 2][1][sb] = ((code2 & msb - 1) * step + base2) * multiplier1;
                } else {
                    fs[slot][0][sb]     = 0.0F;
                    fs[slot][1][sb]     = 0.0F;
                    fs[slot + 1][0][sb] = 0.0F;
                    fs[slot + 1][1][sb] = 0.0F;
                    fs[slot + 2][0][sb] = 0.0F;
                    fs[slot + 2][1][sb] = 0.0F;
                }
            }
            // Subbands from the table's limit up to 32 are never coded and are zeroed, because
            // synthesis always reads 32 values.
            for (; sb < 32; ++sb) {
                fs[slot][0][sb]     = 0.0F;
                fs[slot][1][sb]     = 0.0F;
                fs[slot + 1][0][sb] = 0.0F;
                fs[slot + 1][1][sb] = 0.0F;
                fs[slot + 2][0][sb] = 0.0F;
                fs[slot + 2][1][sb] = 0.0F;
            }
        }
    }

    /* Read the scale factors of each subband as the selection info directs */
    private void readScaleFactors(int channels) {
        byte[][][] scaleFactors = state.scaleFactors;
        BitReader reader = state.reader;
        byte[] codes = scaleFactorSelection;
        int index = 0;
        // Walks the subbands and channels in the same order readScaleFactorSelection wrote, so
        // index points at the matching code.
        for (int sb = 0; sb < subbandLimit; ++sb) {
            int ch = 0;
            while (ch < channels) {
                int next = index + 1;
                // Code 0 reads three factors. Code 1 shares the first between parts 0 and 1. Code
                // 2 uses one factor for all three parts. Code 3 shares the second between parts 1
                // and 2. Code 4 matches no case and leaves the old values.
                switch (codes[index]){
                    case 0:
                        scaleFactors[0][ch][sb] = (byte) reader.readBits(6);
                        scaleFactors[1][ch][sb] = (byte) reader.readBits(6);
                        scaleFactors[2][ch][sb] = (byte) reader.readBits(6);
                        break;
                    case 1:
                        scaleFactors[1][ch][sb] = scaleFactors[0][ch][sb] = (byte) reader.readBits(6);
                        scaleFactors[2][ch][sb] = (byte) reader.readBits(6);
                        break;
                    case 2:
                        byte[] third = scaleFactors[2][ch];
                        byte[] second = scaleFactors[1][ch];
                        byte[] first = scaleFactors[0][ch];
                        byte factor;
                        first[sb] = factor = (byte) reader.readBits(6);
                        second[sb] = factor;
                        third[sb] = factor;
                        break;
                    case 3:
                        scaleFactors[0][ch][sb] = (byte) reader.readBits(6);
                        scaleFactors[2][ch][sb] = scaleFactors[1][ch][sb] = (byte) reader.readBits(6);
                        break;
                }
                ++ch;
                index = next;
            }
        }
    }

    /* Decode one frame: bit allocation, scale factors and samples, then any extension data */
    void decodeGranule() throws MPADException {
        BitReader crcReader = new BitReader();
        int channels = state.header.channels;
        // Stereo halves the bitrate before the table lookup; for example, 192 in stereo gives 96
        // per channel.
        int bitratePerChannel = state.header.bitrate >> channels - 1;
        int tableIndex;
        // Version 0 always uses table 4. Otherwise the per-channel rate and sample rate index
        // choose: 96 per channel with index 1 gives table 0, with another index table 1. Any rate
        // above 192 is rejected.
        if (state.header.version == 0) {
            tableIndex = 4;
        } else {
            if (bitratePerChannel <= 48) {
                if (state.header.sampleRateIndex == 2) {
                    tableIndex = 3;
                } else {
                    tableIndex = 2;
                }
            } else {
                if (bitratePerChannel <= 80) {
                    tableIndex = 0;
                } else {
                    if (bitratePerChannel <= 192) {
                        if (state.header.sampleRateIndex == 1) {
                            tableIndex = 0;
                        } else {
                            tableIndex = 1;
                        }
                    } else {
                        throw new MPADException(ERR_BITSTREAM);
                    }
                }
            }
        }
        state.bandTable = Tables.t_bal[tableIndex];
        subbandLimit = Tables.t_bal[tableIndex].subbandLimit;
        jointStereoBound = subbandLimit;
        // In mode 1 the bound comes from the mode extension; for example, an extension of 2 shares
        // subbands from 12 upward.
        if (state.header.mode == 1)
            jointStereoBound = (state.header.modeExtension + 1) * 4;
        int startPos = state.reader.getBitsConsumed();
        // Saves the reader position before the allocation fields so that the CRC can be computed
        // over exactly the bits read up to the check.
        if (state.header.protectionBit == 0)
            BitReader.copyState(crcReader, state.reader);
        readAllocations(channels);
        readScaleFactorSelection(channels);
        // Catches a reader that has run past its data before those values are used or checked.
        if (state.reader.getBitsRemaining() < 0) throw new MPADException(ERR_UNDERRUN);
        if (state.skipCrc == 0 && state.header.protectionBit == 0) {
            int bitsRead = state.reader.getBitsConsumed() - startPos;
            if (state.crc.crcDeltaDirect(crcReader, state.header, bitsRead) != 0)
                throw new MPADException(ERR_CRC);
        }
        readScaleFactors(channels);
        dequantizeSpectrum();
        FrameInfo header = state.header;
        // Bits left in the frame after the header and the audio data are the ancillary payload; a
        // negative count means the audio data overran the frame.
        int remaining = state.header.frameBits - (state.reader.getBitsConsumed() - startPos) - state.header.headerBits;
        header.ancillaryBits = remaining;
        if (remaining < 0) throw new MPADException(ERR_BITSTREAM);
        if (state.reader.getBitsRemaining() < 0) throw new MPADException(ERR_UNDERRUN);
        // With neither low mask bit set, no extension is decoded and the status is reported as 0.
        if ((config.multichannel.channelMask & 3) == 0) {
            config.multichannel.extensionStatus = 0;
        } else {
            if (remaining > 15) {
                if (remaining > state.reader.getBitsRemaining()) throw new MPADException(ERR_ANCILLARY);
                if (remaining > packBuffer.length * 8) throw new MPADException(ERR_ANCILLARY);
                // The payload is copied into packBuffer starting at bit 0. The main reader is then
                // pointed at that copy, so decodeExtension reads from it.
                BitReader.copyBits(packBuffer, 0, state.reader.getBuffer(), state.reader.getAlignedBytePosition(), 0,
                        state.reader.getPadBits(), remaining);
                state.reader.setBuffer(packBuffer, 0, remaining + 7 >> 3);
                config.multichannel.extensionStatus = config.decodeExtension(remaining);
            } else {
                config.multichannel.extensionStatus = -1;
            }
        }
        // When both low mask bits are set, synthesis is not run here.
        if ((config.multichannel.channelMask & 3) != 3) {
            distributeSamples(2);
        }
    }
}
