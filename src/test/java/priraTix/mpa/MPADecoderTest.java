package priraTix.mpa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Files are made at test time from a sox tone with Debian's sox, twolame and mpg123. Debian has no
   Layer I encoder, so the Layer I files are written here from the subband samples of a twolame
   Layer II file. */
public class MPADecoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void decodesLayerIIMonoStereoAndJointStereoLikeMpg123() throws Exception {
        check(twolame(tone(44100, 1), "m", 96), 44100, 1);
        check(twolame(tone(48000, 2), "s", 192), 48000, 2);
        check(twolame(tone(32000, 2), "j", 96), 32000, 2);
    }

    @Test
    public void decodesLayerIMonoStereoAndJointStereoLikeMpg123() throws Exception {
        check(layer1(twolame(tone(48000, 1), "m", 96), 3), 48000, 1);
        check(layer1(twolame(tone(48000, 2), "s", 192), 0), 48000, 2);
        check(layer1(twolame(tone(48000, 2), "s", 192), 1), 48000, 2);
    }

    @Test
    public void damagedProtectedFrameIsReportedAndSilent() throws Exception {
        File file = twolame(tone(48000, 2), "j", 128, "-p");
        short[] reference = mpg123(file);
        byte[] data = Files.readAllBytes(file.toPath());
        // At 48 kHz and 128 kbit/s a Layer II frame is 144 * 128000 / 48000 = 384 bytes with no
        // padding, so frame 3 starts at 3 * 384 = 1152, the byte offset the error message must
        // name.
        int frameBytes = 384;
        data[3 * frameBytes + 7] ^= 0x10; // bit allocation of frame 3
        MPADecoder decoder = new MPADecoder();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldErr = System.err;
        System.setErr(new PrintStream(err, true));
        short[] pcm;
        try {
            pcm = decoder.decode(data);
        } finally {
            System.setErr(oldErr);
        }
        assertEquals(1, decoder.badFrames);
        assertTrue(err.toString(), err.toString().contains("frame 3 at byte 1152: CRC error"));
        assertEquals(reference.length, pcm.length);
        // Each Layer II frame holds 1152 samples per channel, interleaved over two channels, so
        // frame 3 is PCM indices 6912 up to 9216, all of which must be zero.
        int from = 3 * 1152 * 2;
        int to = 4 * 1152 * 2;
        assertArrayEquals(new short[to - from], Arrays.copyOfRange(pcm, from, to));
        assertClose(Arrays.copyOf(reference, from), Arrays.copyOf(pcm, from));
    }

    /* Decodes through MPADecoder.main and compares the WAV with mpg123's decoding */
    private void check(File file, int rate, int channels) throws Exception {
        File wav = new File(tmp.getRoot(), file.getName() + ".wav");
        MPADecoder.main(new String[]{file.getPath(), wav.getPath()});
        byte[] b = Files.readAllBytes(wav.toPath());
        // Byte 22 is the low byte of the WAV channel count, and bytes 24 to 26 are the low three
        // bytes of the little-endian sample rate, which is enough for any rate below 2^24.
        assertEquals(channels, b[22]);
        assertEquals(rate, b[24] & 255 | (b[25] & 255) << 8 | (b[26] & 255) << 16);
        short[] reference = mpg123(file);
        short[] pcm = samples(b);
        assertEquals(reference.length, pcm.length);
        assertClose(reference, pcm);
    }

    /**
     * Besides the tolerance on each sample, the reference must peak above 5000, so two silent
     * outputs cannot match by accident; reference must be at least as long as pcm, which callers
     * check first.
     */
    private static void assertClose(short[] reference, short[] pcm) {
        int max = 0;
        int peak = 0;
        for (int i = 0; i < pcm.length; ++i) {
            max = Math.max(max, Math.abs(reference[i] - pcm[i]));
            peak = Math.max(peak, Math.abs(reference[i]));
        }
        assertTrue("difference " + max, max <= 2);
        assertTrue("peak " + peak, peak > 5000);
    }

    /**
     * Gives 0.2 s of a 440 Hz and a 1000 Hz sine at half volume, with rate and channel count in
     * the name so each variant gets its own file.
     */
    private File tone(int rate, int channels) throws Exception {
        File f = new File(tmp.getRoot(), "tone" + rate + "x" + channels + ".wav");
        run("sox", "-n", "-r", "" + rate, "-c", "" + channels, f.getPath(),
                "synth", "0.2", "sine", "440", "sine", "1000", "vol", "0.5");
        return f;
    }

    private File twolame(File wav, String mode, int kbps, String... extra) throws Exception {
        File f = new File(tmp.getRoot(), wav.getName() + mode + kbps + extra.length + ".mp2");
        List<String> cmd = new ArrayList<>(Arrays.asList("twolame", "--quiet", "-m", mode, "-b", "" + kbps));
        cmd.addAll(Arrays.asList(extra));
        cmd.add(wav.getPath());
        cmd.add(f.getPath());
        run(cmd.toArray(new String[0]));
        return f;
    }

    private short[] mpg123(File file) throws Exception {
        File wav = new File(tmp.getRoot(), file.getName() + ".ref.wav");
        run("mpg123", "-q", "-w", wav.getPath(), file.getPath());
        return samples(Files.readAllBytes(wav.toPath()));
    }

    private static short[] samples(byte[] wav) {
        // Walks RIFF chunks from offset 12, past the RIFF header and WAVE tag, adding 8 plus each
        // chunk's size until the data chunk; sizes are read from their low three bytes only.
        int pos = 12;
        while (!new String(wav, pos, 4).equals("data"))
            pos += 8 + (wav[pos + 4] & 255 | (wav[pos + 5] & 255) << 8 | (wav[pos + 6] & 255) << 16);
        int n = (wav[pos + 4] & 255 | (wav[pos + 5] & 255) << 8 | (wav[pos + 6] & 255) << 16) / 2;
        short[] s = new short[n];
        // Samples are little-endian 16-bit: the low byte is masked, the high byte is left signed
        // so the shift keeps the sample's sign.
        for (int i = 0; i < n; ++i)
            s[i] = (short) (wav[pos + 8 + 2 * i] & 255 | wav[pos + 9 + 2 * i] << 8);
        return s;
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output, with stderr merged in, is read to the end before waiting so a chatty tool cannot
        // stall on a full pipe, and it is shown if the exit code is not 0.
        byte[] out = p.getInputStream().readAllBytes();
        assertTrue(cmd[0] + " timed out", p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(String.join(" ", cmd) + ": " + new String(out), 0, p.exitValue());
    }

    /* Writes the subband samples of each Layer II frame as three Layer I frames of 448 kbit/s at
       48 kHz, mode 0 stereo, 1 joint stereo (bound 4) or 3 mono: subbands 0-1 with 15-bit samples,
       2-7 with 8 bits, no others. */
    private File layer1(File mp2, int mode) throws IOException {
        byte[] data = Files.readAllBytes(mp2.toPath());
        byte[] buf = Arrays.copyOf(data, data.length + 8);
        FrameState state = new FrameState();
        HuffmanGranuleDecoder decoder = new HuffmanGranuleDecoder(state, new DecoderConfig());
        int channels = mode == 3 ? 1 : 2;
        int bound = mode == 1 ? 4 : 32;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int pos = 0; pos < data.length; pos += state.header.frameBits >> 3) {
            assertTrue(state.header.parse(buf, pos));
            state.reader.setBuffer(buf, pos + 4, (state.header.frameBits >> 3) - 4);
            try {
                decoder.decodeGranule();
            } catch (MPADException e) {
                throw new AssertionError(e);
            }
            for (int block = 0; block < 3; ++block) {
                float[][][] s = state.samples[block];
                byte[] frame = new byte[448 * 12 / 48 * 4];
                int[] bit = {0};
                // Bitrate index 14 is 448 kbit/s for Layer I, and the mode extension is left 0,
                // which gives joint stereo its bound of 4.
                put(frame, bit, 0xFFFF0000 | 14 << 12 | 1 << 10 | mode << 6, 32); // layer I, no CRC, 48 kHz
                int[][] nb = new int[2][32];
                int[][] scf = new int[2][32];
                for (int sb = 0; sb < 8; ++sb)
                    for (int ch = 0; ch < channels; ++ch) {
                        nb[ch][sb] = sb < 2 ? 15 : 8;
                        // The scale factor index then advances while the next table entry still
                        // reaches this peak, stopping at 62.
                        float max = 0;
                        for (int i = 0; i < 12; ++i) max = Math.max(max, Math.abs(s[i][ch][sb]));
                        while (scf[ch][sb] < 62 && Tables.t_multiple[scf[ch][sb] + 1] >= max) ++scf[ch][sb];
                    }
                // From the bound on, a subband carries one allocation shared by both channels; an
                // allocation code is the bit count minus 1, with 0 meaning no samples.
                for (int sb = 0; sb < 32; ++sb)
                    for (int ch = 0; ch < (sb < bound ? channels : 1); ++ch)
                        put(frame, bit, nb[ch][sb] == 0 ? 0 : nb[ch][sb] - 1, 4);
                for (int sb = 0; sb < 32; ++sb)
                    for (int ch = 0; ch < channels; ++ch)
                        if (nb[ch][sb] != 0) put(frame, bit, scf[ch][sb], 6);
                for (int i = 0; i < 12; ++i)
                    for (int sb = 0; sb < 32; ++sb)
                        for (int ch = 0; ch < (sb < bound ? channels : 1); ++ch)
                            if (nb[ch][sb] != 0) {
                                // Codes run from 0 to 2 * half, so the all-ones code is never
                                // written; for 8 bits half is 127 and codes span 0 to 254.
                                int half = (1 << nb[ch][sb] - 1) - 1;
                                int v = Math.round(s[i][ch][sb] / Tables.t_multiple[scf[ch][sb]] * (half + 0.5F));
                                put(frame, bit, Math.max(-half, Math.min(half, v)) + half, nb[ch][sb]);
                            }
                out.write(frame);
            }
        }
        File f = new File(tmp.getRoot(), mp2.getName() + ".mode" + mode + ".mp1");
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    private static void put(byte[] frame, int[] bit, int value, int bits) {
        // Writes value most significant bit first at the cursor bit[0], which carries over from
        // one call to the next.
        for (int i = bits - 1; i >= 0; --i, ++bit[0])
            if ((value >> i & 1) != 0) frame[bit[0] >> 3] |= 0x80 >> (bit[0] & 7);
    }
}
