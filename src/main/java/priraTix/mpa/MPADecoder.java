package priraTix.mpa;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/* Reads the frames of an MPEG audio Layer I or II file, hands each to the decoder of its layer and
   writes the PCM samples as a 16-bit WAV file. A frame that cannot be decoded (a CRC error, say)
   is reported and replaced by silence. */
public class MPADecoder {
    private final FrameState state = new FrameState();
    private final DecoderConfig config = new DecoderConfig();
    private final SubbandDecoder layer1 = new SubbandDecoder(state, config);
    private final HuffmanGranuleDecoder layer2 = new HuffmanGranuleDecoder(state, config);
    int sampleRate;
    int channels;
    /* Frames replaced by silence */
    int badFrames;

    /* Decodes every frame of data and returns the interleaved 16-bit samples */
    short[] decode(byte[] data) throws IOException {
        // Eight zero bytes past the data, because parse reads up to pos + 5 and the bit reader may
        // look past the end of a frame.
        byte[] buf = new byte[data.length + 8];
        System.arraycopy(data, 0, buf, 0, data.length);
        FrameInfo header = state.header;
        short[] out = new short[0];
        int length = 0;
        short[] frame = new short[2 * 1152];
        int frameNumber = 0;
        int pos = 0;
        while (pos + 4 <= data.length) {
            // Resyncs one byte at a time. The same happens to free-format frames and to a last
            // frame that runs past the end of the data.
            if (!header.parse(buf, pos) || pos + (header.frameBits >> 3) > data.length) {
                ++pos;
                continue;
            }
            // One Layer III frame ends the whole decode, because FrameInfo leaves its length
            // unset.
            if (header.layer == 3) throw new IOException("Layer III is not decoded here");
            // Taken from each frame, so the WAV header gets the values of the last good frame.
            channels = header.channels;
            sampleRate = header.sampleRate;
            int samples = header.samplesPerFrame;
            int headerBytes = header.headerBits >> 3;
            // The reader starts after the header and the CRC word and stops at the end of the
            // frame.
            state.reader.setBuffer(buf, pos + headerBytes, (header.frameBits >> 3) - headerBytes);
            try {
                if (header.layer == 1)
                    layer1.decodeGranules();
                else
                    layer2.decodeGranule();
                if (channels == 2)
                    OutputConverter.convert(frame, 0, state.pcmBuffers[0], state.pcmOffsets[0],
                            state.pcmBuffers[1], state.pcmOffsets[1], samples);
                else
                    OutputConverter.convert(frame, 0, state.pcmBuffers[0], state.pcmOffsets[0], samples);
            } catch (MPADException e) {
                System.err.println("frame " + frameNumber + " at byte " + pos + ": " + e.getMessage());
                ++badFrames;
                // A bad frame still adds samples * channels values of silence, so the timing of
                // later frames is kept.
                Arrays.fill(frame, (short) 0);
            }
            // Grows to double the old size plus one frame, which keeps appending linear overall.
            if (length + samples * channels > out.length)
                out = Arrays.copyOf(out, 2 * out.length + samples * channels);
            System.arraycopy(frame, 0, out, length, samples * channels);
            length += samples * channels;
            ++frameNumber;
            pos += header.frameBits >> 3;
        }
        // channels is still 0 only when no frame was accepted; main divides by it.
        if (channels == 0) throw new IOException("no MPEG audio Layer I or II frames found");
        // Drops the unused capacity left by the doubling.
        return Arrays.copyOf(out, length);
    }

    static void writeWav(OutputStream out, short[] samples, int sampleRate, int channels) throws IOException {
        int dataBytes = samples.length * 2;
        byte[] b = new byte[44 + dataBytes];
        putTag(b, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes: the 36 header bytes plus the
        // data.
        putInt(b, 4, 36 + dataBytes);
        putTag(b, 8, "WAVE");
        putTag(b, 12, "fmt ");
        putInt(b, 16, 16);
        // Little-endian pair: format 1 (PCM) in the low half and the channel count in the high
        // half.
        putInt(b, 20, 1 | channels << 16);
        putInt(b, 24, sampleRate);
        // Byte rate, e.g. 44100 Hz stereo gives 176400.
        putInt(b, 28, sampleRate * channels * 2);
        // Block align in the low half (4 bytes for stereo) and 16 bits per sample in the high
        // half.
        putInt(b, 32, channels * 2 | 16 << 16);
        putTag(b, 36, "data");
        putInt(b, 40, dataBytes);
        for (int i = 0; i < samples.length; ++i) {
            // WAV samples are little-endian: low byte first.
            b[44 + 2 * i] = (byte) samples[i];
            b[45 + 2 * i] = (byte) (samples[i] >> 8);
        }
        out.write(b);
    }

    private static void putTag(byte[] b, int offs, String tag) {
        for (int i = 0; i < 4; ++i) b[offs + i] = (byte) tag.charAt(i);
    }

    private static void putInt(byte[] b, int offs, int v) {
        for (int i = 0; i < 4; ++i) b[offs + i] = (byte) (v >> 8 * i);
    }

    /* Usage: MPADecoder in.mp2 out.wav; exits with 2 when frames were replaced by silence */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: MPADecoder <input .mp1/.mp2> <output .wav>");
            System.exit(1);
        }
        MPADecoder decoder = new MPADecoder();
        short[] samples = decoder.decode(Files.readAllBytes(new File(args[0]).toPath()));
        try (OutputStream out = Files.newOutputStream(new File(args[1]).toPath())) {
            writeWav(out, samples, decoder.sampleRate, decoder.channels);
        }
        // channels is non-zero here, because decode throws when no frame was found.
        System.err.println(args[1] + ": " + samples.length / decoder.channels + " samples, "
                + decoder.channels + " channel(s), " + decoder.sampleRate + " Hz, "
                + decoder.badFrames + " frame(s) not decoded");
        // Exit 2 means the file was written, but with silence in place of some frames.
        if (decoder.badFrames > 0) System.exit(2);
    }
}
