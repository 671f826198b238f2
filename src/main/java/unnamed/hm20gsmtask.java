/*
 * Decodes 33-byte GSM frames into 160-byte mu-law blocks and hands them to sun.audio's
 * AudioPlayer, which pulls them back out through this InputStream. Three threads share run(). In
 * looped mode the network thread copies the whole input into refBufferIn. The decoder thread
 * synthesizes each frame and pushes it into an 80000-byte ring through writeToRing, and the check
 * thread starts the player and waits for its first reads. The player drains the ring through
 * read(byte[],int,int) and gets silence bytes while buffering. A stream must be opened with
 * openStream or openLooped before play(). The threads coordinate through the phase fields and
 * state[0], and every state change is reported to the Observer.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Observer;

import sun.audio.AudioPlayer;

/*
 * Classe hm20gsmtask.
 * 
 * Decodifica streams GSM e toca o resultado pelo AudioPlayer.
 * 
 * Pode tocar em loop uma quantidade infinita de vezes.
 */

public final class hm20gsmtask extends InputStream implements Runnable
{

    /**********************************************************
     * CONSTANTS (ADD'L)
     *********************************************************/

    public static final int[] OBSERVATOR_ERRO = 
    { 
        -23 
    };

    /**
     * Each signal is a one-element array passed as the argument of Observer.update, like
     * OBSERVATOR_ERRO above. This one is sent at most once per stream, guarded by endNotified,
     * when input or decoding reaches its end.
     */
    public static final int[] OBSERVATOR_FIM = 
    { 
        -22 
    };

    /**
     * Sent by the check thread when the player has not made minPreload reads within readTimeout.
     */
    public static final int[] OBSERVATOR_TIEMPOUT = 
    { 
        -7 
    };

    /**********************************************************
     * STATICS
     *********************************************************/

    public static final float[] levelLtpThreshold =
    { 
        0.10F, 
        0.35F, 
        0.65F, 
        1.00F
    };

    /**
     * Sample boundaries of the four LAR interpolation segments: decodeFrame filters
     * vectorSites[seg] up to vectorSites[seg + 1], giving 0-12, 13-26, 27-39 and 40-159. Index 0
     * keeps its default 0.
     */
    public static final int[] vectorSites;

    /**
     * Weight of the previous frame's LAR and of the current one, per segment. Each pair sums to 1,
     * so the last segment uses only the current frame.
     */
    public static final float[][] floatPrevCoeffWeight;

    public static float[] floatMaxAmp;

    /**
     * Decoded LAR value per coefficient and code. Row i has 2 * -larMinimum[i] entries (64, 64,
     * 32, 32, 16, 16, 8, 8), matching the bit width unpackSamples gives coefficient i, so every
     * unpacked code is a valid index.
     */
    public static float[][] pele;

    /**********************************************************
     * VARIAVEIS
     *********************************************************/

    public boolean checkActive;

    /**
     * Loop flags of the three threads: each run() branch sets its own on entry and loops while it
     * holds, and shutdown clears all three.
     */
    public boolean networkActive;

    public boolean decodeActive;

    /**
     * True from the check thread's AudioPlayer start until a stop, pause or finished run;
     * read(byte[]) returns -1 while it is false.
     */
    public boolean playerStarted;

    /**
     * Bytes delivered to the player since the last reset, compared with playLimit to end a limited
     * run.
     */
    public int bytesRead;

    /**
     * Unread bytes in byteRingBuffer; reset to 0 when a stream starts or stops.
     */
    public int bytesAvailable;

    public int offsetWrite;

    public int offsetRead;

    /**
     * In looped mode this holds the whole truncated input, filled by the network thread; otherwise
     * it holds one frame at a time read by the decoder.
     */
    public byte[] refBufferIn;

    public boolean endNotified;

    /**
     * Offset of the next input frame, always a multiple of inputFrameBytes; reaching inputLength
     * ends one pass.
     */
    public int decodeOffset;

    /**
     * Passes still to decode in looped mode: 1 marks the last pass, and 0 or less repeats forever.
     */
    public int indiceLoop;

    /**
     * Output bytes to deliver before read(byte[]) ends playback, or -1 for unlimited; checked only
     * while loopCount is above 0.
     */
    public int playLimit;

    public int outputLength;

    /**
     * Input bytes obtained so far, counted by the network thread in looped mode and by the decoder
     * otherwise.
     */
    public int bytesLoaded;

    /**
     * Counts read(byte[]) calls after the check thread clears it, capped at minPreload.
     */
    public int preloadCount;

    public DataInputStream input;

    /**
     * When true, a stop rearms a looped stream for a single pass instead of the original count.
     */
    public boolean playOnceAfterStop;

    /**
     * Pass count fixed at open time; 0 means unlimited and disables the playLimit checks.
     */
    public int loopCount;

    /**
     * Selects the decoder loop: true decodes from refBufferIn, false reads frames straight from
     * input.
     */
    public boolean calledFromLooped;

    public int inputLength;

    /**
     * De-emphasis output carried across frames so the filter is continuous at frame borders.
     */
    public float deemphasisState;

    /**
     * Last accepted long-term predictor lag, kept when a frame carries a lag outside 40 to 120.
     */
    public int pitchLag;

    /**
     * While true, read(byte[]) gives one silence byte per call until 24000 bytes are ready or the
     * rest of a limited run is buffered.
     */
    public boolean startBuffering;

    /**
     * Milliseconds play() waits for the check thread to start the player, polled in 100 ms steps;
     * readTimeout below is polled the same way.
     */
    public int startTimeout = 2000;

    public int readTimeout = 2000;

    public int minPreload = 2;

    /**
     * One-element array so it can be passed to Observer.update; listeners receive this live array,
     * not a snapshot.
     */
    public int[] state = new int[1];

    public byte[] byteRingBuffer = new byte[80000];

    public int[] outputBuffer = new int[160];

    public byte[] gsmBuffer = new byte[33];

    /**
     * Previous frame's LAR values at indices 1 to 8, blended into the first three segments.
     */
    public float[] larPrevious = new float[9];

    public float[] larInterpolated = new float[9];

    /**
     * Lattice filter memory kept across samples and frames; index 0 holds the last filter output.
     */
    public float[] latticeState = new float[9];

    /**
     * Indices 0-119 keep the previous 120 excitation samples as predictor history, and 120-279
     * hold the current frame.
     */
    public float[] excitation = new float[280];

    /**
     * Unpacked frame: 8 LAR codes, then 4 blocks of 17 subsegment parameters (8 + 4 * 17 = 76).
     */
    public int[] frameParams = new int[76];

    public float[] larCurrent = new float[9];

    /**
     * Frames left to fade in: the output is scaled by (14 - fadeInFrames) / 14, so after a reset
     * frames rise from 1/14 to 13/14.
     */
    public int fadeInFrames = 13;

    /**
     * Must be declared before outputFrameBytes, because field initializers run in order and that
     * initializer calls through self.
     */
    public hm20gsmtask self = this;

    public int outputFrameBytes = self.getOutputFrameSamples();

    public int inputFrameBytes;

    public Observer listener;

    // fases: 0 = ativa, 1 = parar, 2 = fim dos dados, 3 = ociosa, 4 = aguardando leituras
    public int checkPhase;

    /**
     * Uses the same phase values as checkPhase. Only startStream for a looped stream sets it to 0,
     * so plain streams leave the network thread idle.
     */
    public int networkPhase;

    /**
     * 0 decodes, 1 requests a stop and buffer reset, 2 marks the end of data, 3 idles; writeToRing
     * waits only while it is 0.
     */
    public int decodePhase;

    /**
     * run() identifies its thread by comparing with these fields, so each is assigned before its
     * thread starts.
     */
    public Thread networkThread;

    public Thread decodeThread;

    public Thread checkThread;

    /**********************************************************
     * CONSTRUTOR
     *********************************************************/

    public hm20gsmtask(Observer observer) 
    {
        self.getStartFrames();

        inputFrameBytes = self.getInputFrameBytes();

        // Clears the synthesis memory before any frame is decoded.
        self.initState();

        listener = observer;

        // The three threads start idle in phase 3 and only poll until a stream is opened or
        // played.
        checkPhase = 3;

        networkPhase = 3;

        decodePhase = 3;

        try {
            networkThread = new Thread(this, "network thread");
            networkThread.start();
            decodeThread = new Thread(this, "decoder thread");
            decodeThread.start();
            checkThread = new Thread(this, "check thread");
            checkThread.start();
        } catch (Exception e) {}

        // Set after the threads exist; startStream accepts only this state or -17.
        state[0] = -11;
    }

    /**********************************************************
     * CLASSE STATIC
     *********************************************************/

    static 
    {
        int i;

        int k;

        // Per-coefficient offset subtracted, doubled, when rebuilding LAR values; entries 0 and 1
        // stay 0.
        short[] larOffset = new short[8];
        larOffset[2] = 2048;
        larOffset[3] = -2560;
        larOffset[4] = 94;
        larOffset[5] = -1792;
        larOffset[6] = -341;
        larOffset[7] = -1144;
        // Lowest code per coefficient. Codes run upward from it, so -larMinimum[i] * 2 is the code
        // count.
        short[] larMinimum = 
        {
            -32, -32, -16, -16, -8, -8, -4, -4
        };

        short[] larScale =
        { 
            13107, 
            13107, 
            13107, 
            13107, 
            19223, 
            17476, 
            31454, 
            29708 
        };

        vectorSites = new int[5];
        vectorSites[1] = 13;
        vectorSites[2] = 27;
        vectorSites[3] = 40;
        vectorSites[4] = 160;

        floatPrevCoeffWeight = new float[4][];
        floatPrevCoeffWeight[0] = (new float[]
        { 
            0.75F, 
            0.25F 
        });

        floatPrevCoeffWeight[1] = (new float[]
        { 
            0.5F, 
            0.5F 
        });

        floatPrevCoeffWeight[2] = (new float[]
        { 
            0.25F, 
            0.75F 
        });

        floatPrevCoeffWeight[3] = (new float[]
        { 
            0.0F, 
            1.0F 
        });

        floatMaxAmp = new float[64];
        
        // Worked values before the division: i = 0 gives 31, i = 15 gives 511, i = 16 gives 575, i
        // = 17 gives 639 and i = 24 gives 1151.
        for(i = 0; i < 64; i++)
        {
            if(i < 16)
            {
                k = (i * 32) + 31;
            } 
            
            else
            {
                // For codes 16 and up, k is first the exponent (i - 16) / 8; the value then steps
                // by 64 << k per mantissa unit from the base (576 << k) - 1.
                k = (i - 16) >> 3;

                k = (64 << k) * ((i - 16) - (k * 8)) + ((576 << k) - 1);
            }

            floatMaxAmp[i] = k / 32768.0F;
        }

        pele = new float[8][];

        for(i = 0; i < 8; i++)
        {
            pele[i] = new float[- larMinimum[i] * 2];

            for(k = 0; k < - larMinimum[i] * 2; k++)
            {
                // Addition binds tighter than the shift, so this is (larMinimum[i] + k) << 10
                // minus twice the offset; in row 0, k = 0 gives -32768 and k = 32 gives 0.
                short divisor = (short)((larMinimum[i] + k << 10) - larOffset[i] * 2);
                // Rounded fixed-point multiply. Row 0, k = 0: (-32768 * 13107 + 16384) >> 15 =
                // -13107, because the shift floors -13106.5.
                short word2 = (short)((divisor * larScale[i]) + 16384L >> 15);
                // Row 0, k = 0 stores -26214 / 16384, about -1.6, and k = 32 stores 0.
                pele[i][k] = ((word2 * 2) / 16384.0F);
            }
        }

    }

    /**********************************************************
     * METODOS
     *********************************************************/

    private void unpackSamples(byte buf[], int coeffs[]) 
    {
        // The high nibble of byte 0 is skipped. The LAR codes that follow are 6, 6, 5, 5, 4, 4, 3
        // and 3 bits wide, matching the row sizes of pele.
        coeffs[0] = (buf[0] & 0x0f) << 2 | (buf[1] >> 6) & 3;
        coeffs[1] = buf[1] & 0x3f;
        // Shifting signed bytes can drag in sign bits, but each field is masked after the shift,
        // so only its own bits remain.
        coeffs[2] = (buf[2] >> 3) & 0x1f;
        coeffs[3] = (buf[2] & 0x7) << 2 | (buf[3] >> 6) & 0x3;
        coeffs[4] = (buf[3] >> 2) & 0xf;
        coeffs[5] = (buf[3] & 0x3) << 2 | (buf[4] >> 6) & 0x3;
        coeffs[6] = (buf[4] >> 3) & 0x7;
        coeffs[7] = buf[4] & 0x7;
        
        // Each subsegment takes 56 bits, or 7 bytes, so ioff goes 5, 12, 19, 26 and ends at 33,
        // the whole frame.
        int ioff = 5;
        int ooff = 8;
        for (int i = 0; i < 4; i++) 
        {
            // Lag 7 bits, gain 2, grid 2 and maximum amplitude 6 bits, then thirteen 3-bit pulses
            // at ooff + 4 to ooff + 16.
            coeffs[ooff] = (buf[ioff] >> 1) & 0x7f;
            coeffs[ooff + 1] = (buf[ioff] & 0x1) << 1 |
                    (buf[ioff + 1] >> 7) & 0x1;
            coeffs[ooff + 2] = (buf[ioff + 1] >> 5) & 0x3;
            coeffs[ooff + 3] = (buf[ioff + 1] & 0x1f) << 1 |
                    (buf[ioff + 2] >> 7) & 0x1;
            coeffs[ooff + 4] = (buf[ioff + 2] >> 4) & 0x7;
            coeffs[ooff + 5] = (buf[ioff + 2] >> 1) & 0x7;
            coeffs[ooff + 6] = (buf[ioff + 2] & 0x1) << 2 |
                    (buf[ioff + 3] >> 6) & 0x3;
            coeffs[ooff + 7] = (buf[ioff + 3] >> 3) & 0x7;
            coeffs[ooff + 8] = (buf[ioff + 3] & 0x7);
            coeffs[ooff + 9] = (buf[ioff + 4] >> 5) & 0x7;
            coeffs[ooff + 10] = (buf[ioff + 4] >> 2) & 0x7;
            coeffs[ooff + 11] = (buf[ioff + 4] & 0x3) << 1 |
                    (buf[ioff + 5] >> 7) & 0x1;
            coeffs[ooff + 12] = (buf[ioff + 5] >> 4) & 0x7;
            coeffs[ooff + 13] = (buf[ioff + 5] >> 1) & 0x7;
            coeffs[ooff + 14] = (buf[ioff + 5] & 0x1) << 2 |
                    (buf[ioff + 6] >> 6) & 0x3;
            coeffs[ooff + 15] = (buf[ioff + 6] >> 3) & 0x7;
            coeffs[ooff + 16] = buf[ioff + 6] & 0x7;
            ioff += 7;
            ooff += 17;
        }
    }

    /**
     * Insere bytes no buffer circular, esperando enquanto nao houver
     * espaco e a decodificacao estiver ativa.
     *
     * Entrada:
     * - data, buffer de entrada
     * - offset, posicao aonde comeca a ler o buffer
     * - length, quantidade de bytes a serem copiados
     *
     * Saida:
     * - true, quando sucedido
     * - false, quando nao sucedido
     */
    private synchronized boolean writeToRing(byte data[], int offset, int length) 
    {
        boolean written;

        written = false;

        // The wait releases the monitor so read(byte[]) can free space and call wakeWaiters. It
        // also ends when decodePhase leaves 0 or decodeActive clears, which is how requestFinish
        // and shutdown free a blocked decoder.
        try {
            // espera enquanto o buffer esta cheio e a decodificacao esta ativa
            while(byteRingBuffer.length - bytesAvailable < length && decodePhase == 0 && decodeActive)
            {
                wait();
            }

            // se os dados cabem sem dar a volta no buffer
            if(offsetWrite <= byteRingBuffer.length - length) 
            {
                // copia o conteudo de data para byteRingBuffer
                System.arraycopy(data, offset, byteRingBuffer, offsetWrite, length);

                bytesAvailable += length;

                // move indices
                offsetWrite += length;

                if(offsetWrite >= byteRingBuffer.length) 
                {
                    offsetWrite -= byteRingBuffer.length;
                }
            } 
            
            else
            {
                // Wrap example: offsetWrite 79920 and length 160. The first call writes 80 bytes
                // and wraps offsetWrite to 0, and the second writes the other 80 at 0. The
                // recursive calls reenter the same monitor, which Java allows.
                int firstPart = byteRingBuffer.length - offsetWrite;

                // A failed part makes the whole write return false, which the decoder turns into
                // an error.
                if(!writeToRing(data, offset, firstPart))
                {
                    return written;
                }

                if(!writeToRing(data, offset + firstPart, length - firstPart))
                {
                    return written;
                }
            }

            written = true;
        } 
        
        catch(Exception exception){}

        return written;
    }

    /**
     * notifyAll needs the monitor, hence synchronized; it wakes a decoder waiting in writeToRing.
     */
    private synchronized void wakeWaiters() 
    {
        try
        {
            notifyAll();
        } 
        
        catch(Exception exception){}
    }

    /**
     * A plain stream always plays once, and a looped one clamps negative counts to 0, meaning
     * unlimited. Example: 100 frames give outputLength 16000, so loops 3 sets playLimit 48000 and
     * loops 0 sets -1. Looped mode allocates room for the whole input so it can replay it.
     */
    private int configurePlayback(boolean looped, int loops, boolean once) 
    {
        if(looped) 
        {
            if(loops < 0)
            {
                loops = 0;
            }
        } 
        
        else loops = 1;

        if(loops > 0) 
        {
            playLimit = outputLength * loops;
        } 
        
        else
        {
            playLimit = -1;
        }

        calledFromLooped = looped;

        loopCount = loops;
        indiceLoop = loops;
        playOnceAfterStop = once;

        if(looped)
        {
            refBufferIn = new byte[inputLength];
        } 
        
        else
        {
            refBufferIn = new byte[inputFrameBytes];
        }

        return -3;
    }

    /**
     * Returns -4 unless the state is -11 or -17 with decoder and network idle, and -6 for a null
     * stream or one shorter than a frame.
     */
    private int startStream(boolean looped, DataInputStream stream, int length, int loops, boolean once)
    {
        int result = -4;

        if((state[0] == -11 || state[0] == -17) && decodePhase == 3 && networkPhase == 3)
        {
            if(stream != null && length >= inputFrameBytes)
            {
                input = stream;
                // Rounds down to whole frames: length 100 gives 3 frames, inputLength 99 and
                // outputLength 480.
                inputLength = length / inputFrameBytes * inputFrameBytes;
                outputLength = length / inputFrameBytes * outputFrameBytes;
                decodeOffset = 0;
                bytesLoaded = 0;
                result = -3;
            }

            else
            {
                result = -6;
            }

            if(result == -3)
            {
                result = configurePlayback(looped, loops, once);

                if(result == -3)
                {
                    // Clears filter memory and restarts the fade-in so nothing carries over from
                    // the previous stream.
                    self.resetSynthesis();

                    // reseta buffer
                    offsetRead = 0;
                    offsetWrite = 0;
                    bytesAvailable = 0;
                    bytesRead = 0;

                    endNotified = false;
                    // Decoding starts at once, before play(), so the ring fills while the player
                    // is not running.
                    decodePhase = 0;

                    if(looped)
                    {
                        networkPhase = 0;
                    }

                    // play() accepts this state, and pausePlayback treats it as nothing to pause.
                    state[0] = -12;

                    if(listener != null)
                    {
                        listener.update(null, state);
                    }

                    result = -3;
                }
            }
        }

        return result;
    }

    public int getStartFrames() 
    {
        return 20;
    }

    public int getOutputFrameSamples()
    {
        return 160;
    }

    /**
     * 4 skipped bits, 36 LAR bits and 4 * 56 subsegment bits make 264 bits, or 33 bytes.
     */
    public int getInputFrameBytes() 
    {
        return 33;
    }

    public void initState() 
    {
        resetSynthesis();
    }

    /**
     * Turns the frame at src[srcOffset] into 160 mu-law bytes at dst[dstOffset]. Filter state
     * carries between calls, so frames must come in stream order, with resetSynthesis before any
     * jump. The shown code always returns true.
     */
    public boolean decodeFrame(byte src[], int srcOffset, byte dst[], int dstOffset)
    {
        // variaveis locais
        int params[] = frameParams;
        float lar[] = larCurrent;
        float lattice[] = latticeState;
        float larInterp[] = larInterpolated;
        float larPrev[] = larPrevious;
        float erp[] = excitation;

        // FIRST STAGE : ENTRADA
        // copia o frame de src para gsmBuffer
        for(int n = 0; n < 33; n++)
        {
            gsmBuffer[n] = src[srcOffset + n];
        }

        // desloca a memoria de excitacao, mantendo as ultimas 120 amostras
        System.arraycopy(erp, 160, erp, 0, 120);

        // unpack frame info    
        unpackSamples(gsmBuffer, params);

        // iterate through 4 subsegments
        for(int seg = 0; seg < 4; seg++)
        {
            // Subsegment parameters follow the 8 LAR codes, 17 per subsegment.
            int base = seg * 17 + 8;
            int lag = params[base];

            // so aceita atrasos validos; senao mantem o anterior
            if(lag >= 40 && lag <= 120)
            {
                // With lag at least 40 and start at least 120, start + n - pitchLag never drops
                // below 0, although the 7-bit field allows up to 127.
                pitchLag = lag;
            }

            float gain = levelLtpThreshold[params[base + 1]];
            int grid = params[base + 2];
            float maxAmp = floatMaxAmp[params[base + 3]];
            // Subsegment start after the 120-sample history: 120, 160, 200 or 240.
            int start = seg * 40 + 120;

            // ltp synth filtering
            for(int n = 0; n < 40; n++)
            {
                // Replaces each sample with the lagged one times the gain. Since n < 40 <=
                // pitchLag, the source always lies before this subsegment and is never a sample
                // this loop writes.
                erp[start + n] = erp[start + n - pitchLag] * gain;
            }

            // soma os pulsos RPE
            for(int n = 0; n < 13; n++)
            {
                // Pulses sit every third sample from the grid offset; grid 3 with n = 12 reaches
                // start + 39, the subsegment's last sample.
                int pos = start + grid + n * 3;
                // Pulse codes 0 to 7 map to -0.875 through 0.875 in steps of 0.25, times the
                // subsegment maximum.
                erp[pos] = (float)(erp[pos] + (0.25 * params[base + 4 + n] - 0.875) * maxAmp);
            }
        }

        // decodifica os coeficientes LAR
        for(int n = 0; n < 8; n++)
        {
            // Stored at indices 1 to 8, the layout used by the interpolation and lattice below.
            lar[n + 1] = pele[n][params[n]];
        }

        float deemph = deemphasisState;

        for(int seg = 0; seg < 4; seg++)
        {
            // interpola os LAR e converte para coeficientes de reflexao
            for(int n = 1; n <= 8; n++)
            {
                // Blends previous and current LAR by segment; segment 1 takes half of each.
                float prev = larPrev[n] * floatPrevCoeffWeight[seg][0];
                float larp = lar[n] * floatPrevCoeffWeight[seg][1] + prev;

                // Piecewise conversion to a reflection coefficient. The pieces meet at 0.675 and
                // at 1.225, where both sides give 0.95. Example: 1.0 maps to 0.5 + 0.3375 =
                // 0.8375.
                if(Math.abs(larp) < 0.675)
                {
                    larInterp[n] = larp;
                }
                else if(Math.abs(larp) < 1.225)
                {
                    larInterp[n] = (larp > 0.0F ? 1.0F : -1.0F) * (Math.abs(larp) * 0.5F + 0.3375F);
                }
                else
                {
                    larInterp[n] = (larp > 0.0F ? 1.0F : -1.0F) * (Math.abs(larp) * 0.125F + 0.796875F);
                }
            }

            // filtro de sintese em trelica
            for(int n = vectorSites[seg]; n < vectorSites[seg + 1]; n++)
            {
                // Eight lattice stages run from 8 down to 1. Each removes one coefficient's share
                // of the signal and updates the next stage's memory. The input is erp[n + 120],
                // the current frame's excitation.
                float sri1 = erp[n + 120] - larInterp[8] * lattice[7];
                lattice[8] = lattice[7] + larInterp[8] * sri1;
                float sri2 = sri1 - larInterp[7] * lattice[6];
                lattice[7] = lattice[6] + larInterp[7] * sri2;
                float sri3 = sri2 - larInterp[6] * lattice[5];
                lattice[6] = lattice[5] + larInterp[6] * sri3;
                float sri4 = sri3 - larInterp[5] * lattice[4];
                lattice[5] = lattice[4] + larInterp[5] * sri4;
                float sri5 = sri4 - larInterp[4] * lattice[3];
                lattice[4] = lattice[3] + larInterp[4] * sri5;
                float sri6 = sri5 - larInterp[3] * lattice[2];
                lattice[3] = lattice[2] + larInterp[3] * sri6;
                float sri7 = sri6 - larInterp[2] * lattice[1];
                lattice[2] = lattice[1] + larInterp[2] * sri7;
                float sri8 = sri7 - larInterp[1] * lattice[0];
                lattice[1] = lattice[0] + larInterp[1] * sri8;

                // STAGE 4: DEEMPHASIS
                deemph = deemph * 0.85998535F + sri8;
                lattice[0] = sri8;

                // Scales to 16-bit range: 0.25 becomes 16383, and values past about 0.5 clip at
                // ±32766.
                float s = 65532.0F * deemph;

                // limita a amplitude
                if(s > 32766.0F)
                {
                    s = 32766.0F;
                }
                if(s < -32766.0F)
                {
                    s = -32766.0F;
                }

                outputBuffer[n] = (int) s;
            }
        }

        // Saves this frame's LARs for blending into the next frame.
        for(int n = 1; n <= 8; n++)
        {
            larPrev[n] = lar[n];
        }

        deemphasisState = deemph;

        // END OF SYNTHESIS

        // codifica em mu-law, com fade-in nos primeiros frames
        int fade = 14 - fadeInFrames;

        for(int n = 0; n < 160; n++)
        {
            int sample = outputBuffer[n];

            // With fadeInFrames 13 the frame is multiplied by 1/14, and with 1 by 13/14.
            if(fadeInFrames > 0)
            {
                sample = sample * fade / 14;
            }

            int code;
            int magnitude;

            // Mu-law on the biased magnitude: adding 132 and shifting by 3 puts every magnitude at
            // 16 or above, into chords that double in size. Non-negative samples get sign bit 128.
            if(sample >= 0)
            {
                sample += 132;
                code = 128;
                magnitude = sample >> 3;
            }
            else
            {
                code = 0;
                magnitude = 132 - sample >> 3;
            }

            int pos = dstOffset + n;

            // Each chord supplies its segment bits, and 31 minus the shifted magnitude gives the
            // inverted step. Example: sample 0 gives magnitude 16 and code 0xFF, while sample -1
            // gives 0x7F, the 127 used for silence elsewhere.
            if(magnitude < 32)
            {
                code = code | 0x70 | 31 - magnitude;
            }
            else if(magnitude < 64)
            {
                code = code | 0x60 | 31 - (magnitude >> 1);
            }
            else if(magnitude < 128)
            {
                code = code | 0x50 | 31 - (magnitude >> 2);
            }
            else if(magnitude < 256)
            {
                code = code | 0x40 | 31 - (magnitude >> 3);
            }
            else if(magnitude < 512)
            {
                code = code | 0x30 | 31 - (magnitude >> 4);
            }
            else if(magnitude < 1024)
            {
                code = code | 0x20 | 31 - (magnitude >> 5);
            }
            else if(magnitude < 2048)
            {
                code = code | 0x10 | 31 - (magnitude >> 6);
            }
            else if(magnitude < 4096)
            {
                // Magnitudes of 4096 and above take no branch and keep only the sign bit, the same
                // code as this chord's top step.
                code |= 31 - (magnitude >> 7);
            }

            dst[pos] = (byte) code;
        }

        // Counts down once per frame, so fading stops after 13 frames.
        if(fadeInFrames > 0)
        {
            fadeInFrames--;
        }

        // retorna verdade
        return true;
    }

    /**
     * Default lag 40, zeroed filters and history, and a new 13-frame fade-in; called at open, at
     * each loop restart and on stop.
     */
    public void resetSynthesis() 
    {
        pitchLag = 40;
        deemphasisState = 0.0F;
        for(int j = 0; j < 9; j++)
        {
            larPrevious[j] = 0.0F;
            larInterpolated[j] = 0.0F;
            latticeState[j] = 0.0F;
        }

        for(int k = 0; k < excitation.length; k++)
        {
            excitation[k] = 0.0F;
        }

        fadeInFrames = 13;
    }

    public int getAvailableBytes() 
    {
        // Returns 0 before a stream is opened, and after an error or shutdown.
        return state[0] != -11 ? bytesLoaded : 0;
    }

    public int getState()
    {
        return state[0];
    }

    /**
     * Returns -3 without change in -15, -12 or -17. From -13 or -14 it stops the player and
     * reports -15, and any other state gives -4.
     */
    public synchronized int pausePlayback() 
    {
        int current = state[0];

        if(current == -15 || current == -12 || current == -17)
        {
            return -3;
        }

        if(current == -13 || current == -14) 
        {
            if(playerStarted) 
            {
                playerStarted = false;

                AudioPlayer.player.stop(this);
            }

            state[0] = -15;

            if(listener != null)
            {
                listener.update(null, state);
            }
        }
        
        else
        {
            return -4;
        }

        return -3;
    }

    /**
     * Sets decodePhase to 1 so the decoder thread resets ring and synthesis and reports -17.
     * Returns -4 if nothing was opened, and does nothing in -17.
     */
    public synchronized int requestFinish() 
    {
        int result = -3;
        int current = state[0];

        if(current == -11)
        {
            result = -4;
        } 
        
        else if(current != -17) 
        {
            if(playerStarted) 
            {
                playerStarted = false;
                AudioPlayer.player.stop(this);
            }

            decodePhase = 1;

            // A decoder blocked in writeToRing wakes and leaves, because decodePhase is no longer
            // 0.
            wakeWaiters();
        }

        return result;
    }

    /**
     * The threads see their cleared flags within their polling intervals (100 ms, or 250 ms while
     * the decoder waits for network data); nothing starts them again.
     */
    public synchronized void shutdown() 
    {
        if(playerStarted) 
        {
            playerStarted = false;
            AudioPlayer.player.stop(this);
        }

        checkActive = false;
        networkActive = false;
        decodeActive = false;

        wakeWaiters();

        checkThread = null;
        networkThread = null;
        decodeThread = null;

        state[0] = -11;

        System.gc();
    }

    public synchronized int play() 
    {
        int i = -3;

        int j = state[0];

        if(j == -13 || j == -14)
        {
            return -3;
        }
        
        // Parsed as j == -11 || (j == -17 && !calledFromLooped): a stopped plain stream must be
        // reopened, but a stopped looped stream replays from refBufferIn.
        if(j == -11 || j == -17 && !calledFromLooped)
        {
            return -4;
        }

        try 
        {
            Class.forName("sun.audio.AudioPlayer");
        } 

        catch(Exception exception) 
        {
            return -7;
        }

        startBuffering = false;

        // Under 24000 ready bytes the state becomes -14 and the player gets silence until the ring
        // fills; otherwise it is -13 at once.
        if(bytesAvailable < 24000) 
        {
            startBuffering = true;

            state[0] = -14;
        } 
        
        else
        {
            state[0] = -13;
        }

        // Restarts decoding after a stop left decodePhase at 3.
        decodePhase = 0;

        if(!playerStarted) 
        {
            // The check thread starts the player and moves checkPhase to 4. This loop polls at
            // most startTimeout / 100 - 1 times while holding the monitor, so the player's
            // read(byte[]) calls wait until play() returns.
            checkPhase = 0;

            try 
            {
                for(j = startTimeout / 100; --j > 0 && checkPhase == 0; Thread.sleep(100L));
            } 
            
            catch(Exception exception){}

            // j reaches 0 only if the check thread never left phase 0 in time.
            if(j == 0)
            {
                return -7;
            }
        }
        
        if(listener != null) 
        {
            listener.update(null, state);
        }

        return i;
    }

    public synchronized int openStream(DataInputStream stream, int length)
    {
        return startStream(false, stream, length, 0, false);
    }

    /**
     * loops of 0 or less repeat forever; once makes a stop rearm a single pass.
     */
    public synchronized int openLooped(DataInputStream stream, int length, int loops, boolean once)
    {
        return startStream(true, stream, length, loops, once);
    }

    /**
     * Wraps offsetRead before reading. When the ring is empty it returns 127, the code the encoder
     * gives sample -1, so it never signals end of stream.
     */
    @Override
    public int read() 
    {
        int value;

        if(bytesAvailable >= 1) 
        {
            bytesAvailable--;
            bytesRead++;
            if(offsetRead >= byteRingBuffer.length)
            {
                offsetRead -= byteRingBuffer.length;
            }

            value = byteRingBuffer[offsetRead++] & 0xff;
        } 
        
        else 
        {
            value = 127;
        }

        return value;
    }

    /**
     * Called from the AudioPlayer thread, with checks in order. Not started gives -1, and a
     * finished limited run requests a stop and gives -1. A pause gives -1, and buffering gives one
     * silence byte. Otherwise it delivers exactly length bytes.
     */
    @Override
    public synchronized int read(byte data[], int offset, int length) 
    {
        int count;

        try 
        {
            // Lets the check thread see that the player is reading.
            if(preloadCount < minPreload) 
            {
                preloadCount++;
            }

            if(!playerStarted) 
            {
                wakeWaiters();
                count = -1;
            } 
            
            else if(bytesRead >= playLimit && loopCount > 0) 
            {
                // Example: with playLimit 48000 and loopCount 3, playback ends once 48000 bytes
                // are delivered, and the decoder then resets and reports -17.
                decodePhase = 1;

                wakeWaiters();
                playerStarted = false;
                count = -1;
            }
            
            else if(state[0] == -15) 
            {
                playerStarted = false;
                count = -1;
            }
            
            else if(startBuffering && bytesAvailable < 24000 && (bytesAvailable + bytesRead < playLimit || loopCount == 0)) 
            {
                // ainda enchendo o buffer: entrega silencio
                data[offset] = 127;
                // One byte keeps the player calling without consuming ring data. The test stops
                // buffering once bytesAvailable + bytesRead reaches playLimit, so a short limited
                // run is not held back waiting for 24000 bytes.
                count = 1;
            }
            
            else 
            {
                startBuffering = false;
                if(state[0] == -14) 
                {
                    state[0] = -13;
                    if(listener != null)
                    {
                        listener.update(null, state);
                    }
                }
                
                // Underrun: fewer bytes ready than requested and more still due, so it falls back
                // to buffering with one silence byte.
                if(state[0] == -13 && bytesAvailable < length && (bytesAvailable + bytesRead < playLimit || loopCount == 0))
                {
                    startBuffering = true;

                    state[0] = -14;
                    if(listener != null)
                    {
                        listener.update(null, state);
                    }

                    data[offset] = 127;
                    count = 1;
                }
                
                else 
                {
                    // Bulk copy when enough bytes are ready and the span does not cross the ring's
                    // end. Otherwise read() copies byte by byte, wrapping and padding with 127.
                    if(bytesAvailable >= length & offsetRead <= byteRingBuffer.length - length) 
                    {
                        System.arraycopy(byteRingBuffer, offsetRead, data, offset, length);

                        // move indices
                        bytesAvailable -= length;
                        offsetRead += length;
                        bytesRead += length;

                        if(offsetRead >= byteRingBuffer.length)
                        {
                            offsetRead -= byteRingBuffer.length;
                        }
                    } 
                    
                    else
                    {
                        for(int k = 0; k < length; k++)
                        {
                            data[offset++] = (byte)read();
                        }

                    }

                    // Frees space for a decoder waiting in writeToRing.
                    wakeWaiters();

                    count = length;
                }
            }
        } 
        
        catch(Exception exception) 
        {
            count = -1;
        }

        return count;
    }

    @Override
    public void run() 
    {
        // All three threads enter here; the branch is chosen by thread identity, and each loops
        // until its active flag clears.
        Thread thread = Thread.currentThread();
        
        if(networkThread == thread) 
        {
            networkActive = true;
            while(networkActive)  
            {
                try
                {
                    // Copies input frame by frame while networkPhase is 0, advancing bytesLoaded
                    // so the decoder can follow.
                    while(networkPhase == 0 && networkActive)
                    {
                        // All input copied: the end is reported once, and continue rechecks the
                        // loop condition, which now fails.
                        if(bytesLoaded == inputLength) 
                        {
                            if(!endNotified) 
                            {
                                if(listener != null)
                                {
                                    listener.update(null, OBSERVATOR_FIM);
                                }

                                endNotified = true;
                            }
                            networkPhase = 3;
                            continue;
                        }
                        
                        input.readFully(refBufferIn, bytesLoaded, inputFrameBytes);

                        bytesLoaded += inputFrameBytes;
                    }

                    // Idles in 100 ms steps until startStream sets networkPhase to 0.
                    for(; networkPhase == 3 && networkActive; Thread.sleep(100L)){}

                }
                catch(Exception exception)
                {
                    // Any failure, such as readFully hitting the end of a short stream, idles
                    // every phase and stops feeding the player. It then reports OBSERVATOR_ERRO
                    // and returns to -11 so a new stream can be opened. The thread keeps running.
                    checkPhase = 3;
                    decodePhase = 3;
                    networkPhase = 3;
                    playerStarted = false;
                    if(listener != null)
                    {
                        listener.update(null, OBSERVATOR_ERRO);
                    }
                    state[0] = -11;
                }
            }

            networkActive = false;

            return;
        } 
        
        if(decodeThread == thread) 
        {
            byte decodedFrame[] = new byte[240];
            decodeActive = true;
            while(decodeActive) 
            {
                try 
                {
                    // Plain mode reads one frame from input, decodes it and blocks in writeToRing
                    // while the ring is full.
                    while(decodePhase == 0 && decodeActive && !calledFromLooped) 
                    {
                        if(decodeOffset == inputLength) 
                        {
                            decodePhase = 2;
                            continue;
                        }
                        input.readFully(refBufferIn, 0, inputFrameBytes);

                        if(!self.decodeFrame(refBufferIn, 0, decodedFrame, 0))
                        {
                            throw new Exception();
                        }

                        if(!writeToRing(decodedFrame, 0, outputFrameBytes)) 
                        {
                            throw new Exception();
                        }

                        // Counted here because plain mode has no network thread.
                        bytesLoaded += inputFrameBytes;
                        decodeOffset += inputFrameBytes;
                    }

                    // Looped mode decodes from refBufferIn and never passes bytesLoaded, the
                    // network thread's progress.
                    while(decodePhase == 0 && decodeActive && calledFromLooped) 
                    {
                        if(decodeOffset == inputLength && indiceLoop == 1) 
                        {
                            decodePhase = 2;
                            continue;
                        }
                        // Another pass rewinds, resets synthesis (restarting the fade-in) and
                        // counts down unless unlimited. Example: loops 3 decodes with indiceLoop
                        // 3, 2 and 1, three passes.
                        if(decodeOffset == inputLength && (indiceLoop > 1 || indiceLoop <= 0))  
                        {
                            decodeOffset = 0;
                            self.resetSynthesis();
                            if(indiceLoop > 0)
                            {
                                indiceLoop--;
                            }

                            continue;
                        }
                        // Caught up with the network thread: polls every 250 ms until more is
                        // loaded or the phase changes.
                        if(decodeOffset >= bytesLoaded) 
                        {
                            // espera a rede carregar mais dados
                            for(; decodeOffset >= bytesLoaded && decodePhase == 0 && decodeActive;)
                            {
                                Thread.sleep(250L);
                            }
                            continue;
                        }
                        if(!self.decodeFrame(refBufferIn, decodeOffset, decodedFrame, 0)) 
                        {
                            throw new Exception();
                        }
                        if(!writeToRing(decodedFrame, 0, outputFrameBytes)) 
                        {
                            throw new Exception();
                        }
                        decodeOffset += inputFrameBytes;
                    }

                    // Natural end: reported once, then idle; the ring keeps its data for the
                    // player.
                    if(decodePhase == 2 && decodeActive)
                    {
                        if(!endNotified) 
                        {
                            if(listener != null)
                            {
                                listener.update(null, OBSERVATOR_FIM);
                            }
                            endNotified = true;
                        }
                        decodePhase = 3;
                    }
                    // Stop from requestFinish or a finished limited run: discards ring and
                    // synthesis state and reports -17.
                    if(decodePhase == 1 && decodeActive)
                    {
                        decodeOffset = 0;
                        self.resetSynthesis();

                        // reseta buffer
                        offsetRead = 0;
                        offsetWrite = 0;
                        bytesAvailable = 0;
                        bytesRead = 0;

                        if(state[0] != -17) 
                        {
                            state[0] = -17;
                            if(listener != null)
                            {
                                listener.update(null, state);
                            }
                        }
                        
                        // The next play() gives a single pass.
                        if(playOnceAfterStop) 
                        {
                            playLimit = outputLength;
                            indiceLoop = 1;
                            loopCount = 1;
                        } 
                        
                        else
                        {
                            indiceLoop = loopCount;
                        }

                        decodePhase = 3;
                    }
                    // Idles until play() or startStream sets decodePhase to 0.
                    for(; decodePhase == 3 && decodeActive;Thread.sleep(100L))
                    {
                        
                    }
                } 
                
                catch(Exception exception) 
                {
                    // Same reset as the network thread's error path, here for a failed input read
                    // or ring write.
                    checkPhase = 3;
                    decodePhase = 3;
                    networkPhase = 3;
                    playerStarted = false;
                    
                    if(listener != null)
                    {
                        listener.update(null, OBSERVATOR_ERRO);
                    }

                    state[0] = -11;
                }
            }

            decodeActive = false;

            return;
        }
        
        if(checkThread == thread) 
        {
            checkActive = true;
            while(checkActive) 
            {
                try 
                {
                    // Idles until play() sets checkPhase to 0.
                    for(; checkPhase == 3 && checkActive; Thread.sleep(100L));
                    if(checkPhase == 0 && checkActive) 
                    {
                        // Cleared before start so only this run's reads count.
                        preloadCount = 0;
                        AudioPlayer.player.start(this);
                        playerStarted = true;
                        // Phase 4 also ends play()'s polling loop.
                        checkPhase = 4;
                    }
                    
                    if(checkPhase == 4 && checkActive) 
                    {
                        // espera o player fazer as primeiras leituras
                        int j = readTimeout / 100;
                        // Waits at most readTimeout / 100 - 1 polls while playing and short of
                        // minPreload reads. Leaving early for a state change or enough reads keeps
                        // j above 0, so only a real timeout is reported.
                        for(; (state[0] == -14 || state[0] == -13) && --j > 0 && preloadCount < minPreload && checkActive;  Thread.sleep(100L)) 
                        {
                        }

                        if(j == 0 && listener != null)
                        {
                            listener.update(null, OBSERVATOR_TIEMPOUT);
                        }

                        checkPhase = 3;
                    }
                } 
                
                catch(Exception exception){}
            }

            checkActive = false;

            return;
        }
    }

}
