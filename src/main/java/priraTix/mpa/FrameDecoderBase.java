/*
 * Turns dequantized subband values into PCM by running polyphase synthesis for every output
 * channel the configuration enables. The base channels come from the frame header, and center,
 * surround, second-stereo and multilingual channels come from the multichannel settings. A
 * per-call table links each decoder channel index to an output buffer slot and a mask bit, and the
 * mask bit is tested against channelMask. Subclasses fill state.samples first, then call
 * distributeSamples: with mode 2 after all three blocks of a frame are decoded, with mode 1 after
 * each block.
 */
package priraTix.mpa;

class FrameDecoderBase extends Defines implements Tables {
    protected PolySynthesis synthesis = new PolySynthesis();
    /**
     * Output buffer slot for each listed decoder channel, rebuilt on every distributeSamples call;
     * it holds at most 12 entries.
     */
    private byte[] outputIndexes = new byte[12];
    /**
     * Mask bit for each listed decoder channel, in the same order as outputIndexes and tested
     * against config.multichannel.channelMask.
     */
    private int[] channelMaskBits = new int[12];
    protected FrameState state;
    protected DecoderConfig config;

    FrameDecoderBase(FrameState frameState, DecoderConfig decoderConfig) {
        state = frameState;
        config = decoderConfig;
    }

    /* Run the polyphase synthesis for each output channel; mode 2 covers three blocks at once */
    protected void distributeSamples(int mode) {
        // Channels that have subband samples: those in the header plus the configured extras.
        // Multilingual channels are listed after these.
        int channelCount = state.header.channels + config.multichannel.extraChannels;
        // Channel 0 always goes to slot 0 with bit 4. Each optional channel then takes the next
        // list position, so the positions depend on which options are set.
        channelMaskBits[0] = 4;
        int listedChannels = 1;
        outputIndexes[0] = 0;
        if (state.header.channels == 2) {
            channelMaskBits[1] = 8;
            outputIndexes[1] = 1;
            listedChannels = 2;
        }
        if (config.multichannel.center != 0) {
            channelMaskBits[listedChannels] = 16;
            outputIndexes[listedChannels] = 2;
            ++listedChannels;
        }
        if (config.multichannel.surround != 0) {
            channelMaskBits[listedChannels] = 32;
            outputIndexes[listedChannels] = 3;
            ++listedChannels;
            if (config.multichannel.surround == 2 ) {
                channelMaskBits[listedChannels] = 64;
                outputIndexes[listedChannels] = 4;
                ++listedChannels;
            }
        } else if (config.multichannel.secondStereo != 0) {
            channelMaskBits[listedChannels] = 32768;
            outputIndexes[listedChannels] = 3;
            ++listedChannels;
            channelMaskBits[listedChannels] = 32768;
            outputIndexes[listedChannels] = 4;
            ++listedChannels;
        }
        // Language n gets bit 256 << n and slot n + 5; for example, language 2 gets bit 1024 and
        // slot 7.
        for (int language = 0; language < config.multichannel.multilingualCount; ++language) {
            channelMaskBits[listedChannels] = 256 << language;
            outputIndexes[listedChannels] = (byte) (language + 5);
            ++listedChannels;
        }
        // Mode 2 synthesizes all 3 x 12 sample rows of each channel from
        // state.samples[block][sample][channel].
        if (mode == 2) {
            for (int channel = 0; channel < channelCount; ++channel) {
                // When neither low mask bit is set, every channel is synthesized. Otherwise only
                // channels whose own bit is in channelMask are synthesized.
                if ((config.multichannel.channelMask & 3) == 0 ||
                        (channelMaskBits[channel] & config.multichannel.channelMask) != 0) {
                    float[] fs = state.pcmBuffers[outputIndexes[channel]];
                    int offset = state.pcmOffsets[outputIndexes[channel]];
                    for (int block = 0; block < 3; ++block)
                        for (int sample = 0; sample < 12; ++sample) {
                            // Each row of 32 subband values starts at a 32-sample step, scaled
                            // down by downsampleShift. For block 1, sample 4: (12 + 4) * 32 = 512,
                            // which becomes 256 at shift 1.
                            int position = (block * 12 + sample) * 32;
                            System.arraycopy(state.samples[block][sample][channel], 0, fs,
                                    (position >> state.downsampleShift) + offset, 32);
                            // The 32 values are copied into the output first, and the kernel then
                            // works in place on that span. Shifts 0, 1 and 2 choose the 32-, 16-
                            // and 8-point kernels.
                            switch (state.downsampleShift) {
                                case 0 -> synthesis.kernel32(fs, (position >> state.downsampleShift) + offset, channel);
                                case 1 -> synthesis.kernel16(fs, (position >> state.downsampleShift) + offset, channel);
                                case 2 -> synthesis.kernel8(fs, (position >> state.downsampleShift) + offset, channel);
                            }
                        }
                }
            }
            if (config.multilingual != 0) {
                // A multilingual shift reduces the rows taken, counted across all blocks; shift 1
                // gives 18 rows, so only blocks 0 and 1 are read.
                int blockCount = 36 >> config.multilingualShift;
                int sampleLimit = 1152 >> config.multilingualShift;
                // Multilingual channels sit after the base channels and need their own mask bit;
                // the all-channels rule for a mask with neither low bit set does not apply here.
                for (int channel = channelCount; channel < config.multichannel.multilingualCount + channelCount; ++channel)
                    if ((channelMaskBits[channel] & config.multichannel.channelMask) != 0) {
                        float[] fs = state.pcmBuffers[outputIndexes[channel]];
                        int offset = state.pcmOffsets[outputIndexes[channel]];
                        for (int block = 0; block < blockCount; ++block) {
                            System.arraycopy(state.samples[block / 12][block % 12][channel], 0, fs,
                                    (block * 32 >> state.downsampleShift) + offset, 32);
                            switch (state.downsampleShift) {
                                case 0 -> synthesis.kernel32(fs, (block * 32 >> state.downsampleShift) + offset, channel);
                                case 1 -> synthesis.kernel16(fs, (block * 32 >> state.downsampleShift) + offset, channel);
                                case 2 -> synthesis.kernel8(fs, (block * 32 >> state.downsampleShift) + offset, channel);
                            }
                        }
                    }
            }
        } else {
            // Mode 1 synthesizes only the current block's 12 rows. Here channel indexes address
            // pcmBuffers and pcmOffsets directly, without the outputIndexes table.
            for (int channel = 0; channel < channelCount; ++channel) {
                float[] fs = state.pcmBuffers[channel];
                int offset = state.pcmOffsets[channel];
                for (int sample = 0; sample < 12; ++sample) {
                    System.arraycopy(state.samples[state.blockIndex][sample][channel], 0, fs,
                            (sample * 32 >> state.downsampleShift) + offset, 32);
                    switch (state.downsampleShift) {
                        case 0 -> synthesis.kernel32(fs, (sample * 32 >> state.downsampleShift) + offset, channel);
                        case 1 -> synthesis.kernel16(fs, (sample * 32 >> state.downsampleShift) + offset, channel);
                        case 2 -> synthesis.kernel8(fs, (sample * 32 >> state.downsampleShift) + offset, channel);
                    }
                }
            }
        }
    }
}
