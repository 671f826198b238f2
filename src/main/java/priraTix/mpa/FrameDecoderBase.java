package priraTix.mpa;

class FrameDecoderBase extends Defines implements Tables {
    protected PolySynthesis synthesis = new PolySynthesis();
    private byte[] bandTypes = new byte[12];
    private int[] bandMasks = new int[12];
    protected FrameState state;
    protected DecoderConfig config;

    FrameDecoderBase(FrameState frameState, DecoderConfig decoderConfig) {
        state = frameState;
        config = decoderConfig;
    }

    /* Run the polyphase synthesis for each output channel; mode 2 covers three blocks at once */
    protected void distributeSamples(int n) {
        int channelCount = state.header.channels + config.multichannel.extraChannels;
        bandMasks[0] = 4;
        int i2 = 1;
        bandTypes[0] = 0;
        if (state.header.channels == 2) {
            bandMasks[1] = 8;
            bandTypes[1] = 1;
            i2 = 2;
        }
        if (config.multichannel.center != 0) {
            bandMasks[i2] = 16;
            bandTypes[i2] = 2;
            ++i2;
        }
        if (config.multichannel.surround != 0) {
            bandMasks[i2] = 32;
            bandTypes[i2] = 3;
            ++i2;
            if (config.multichannel.surround == 2 ) {
                bandMasks[i2] = 64;
                bandTypes[i2] = 4;
                ++i2;
            }
        } else if (config.multichannel.secondStereo != 0) {
            bandMasks[i2] = 32768;
            bandTypes[i2] = 3;
            ++i2;
            bandMasks[i2] = 32768;
            bandTypes[i2] = 4;
            ++i2;
        }
        for (int i3 = 0; i3 < config.multichannel.multilingualCount; ++i3) {
            bandMasks[i2] = 256 << i3;
            bandTypes[i2] = (byte) (i3 + 5);
            ++i2;
        }
        if (n == 2) {
            for (int channel = 0; channel < channelCount; ++channel) {
                if ((config.multichannel.channelMask & 3) == 0 ||
                        (bandMasks[channel] & config.multichannel.channelMask) != 0) {
                    float[] fs = state.pcmBuffers[bandTypes[channel]];
                    int offset = state.pcmOffsets[bandTypes[channel]];
                    for (int block = 0; block < 3; ++block)
                        for (int sample = 0; sample < 12; ++sample) {
                            int position = (block * 12 + sample) * 32;
                            System.arraycopy(state.samples[block][sample][channel], 0, fs,
                                    (position >> state.downsampleShift) + offset, 32);
                            switch (state.downsampleShift) {
                                case 0 -> synthesis.kernel32(fs, (position >> state.downsampleShift) + offset, channel);
                                case 1 -> synthesis.kernel16(fs, (position >> state.downsampleShift) + offset, channel);
                                case 2 -> synthesis.kernel8(fs, (position >> state.downsampleShift) + offset, channel);
                            }
                        }
                }
            }
            if (config.multilingual != 0) {
                int blockCount = 36 >> config.multilingualShift;
                int sampleLimit = 1152 >> config.multilingualShift;
                for (int channel = channelCount; channel < config.multichannel.multilingualCount + channelCount; ++channel)
                    if ((bandMasks[channel] & config.multichannel.channelMask) != 0) {
                        float[] fs = state.pcmBuffers[bandTypes[channel]];
                        int offset = state.pcmOffsets[bandTypes[channel]];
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
