/*
 * Stand-in for sun.audio.AudioPlayer, which the JDK no longer ships. Written from its one caller,
 * unnamed.hm20gsmtask: AudioPlayer.player.start(stream) plays a stream of 8 kHz mono mu-law bytes,
 * AudioPlayer.player.stop(stream) stops it, and so does the stream's end (read gives -1). Reading
 * starts one buffer period after start, as on a device's next cycle. The bytes go through
 * javax.sound to an audio line; on a machine with no audio line they are read at the same rate and
 * dropped.
 */
package sun.audio;

import java.io.InputStream;
import java.util.Hashtable;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public final class AudioPlayer {

  public static final AudioPlayer player = new AudioPlayer();

  // 8000 samples of one byte each per second
  private static final AudioFormat ULAW = new AudioFormat(AudioFormat.Encoding.ULAW, 8000.0F, 8, 1, 1, 8000.0F, false);

  // one buffer: 400 bytes, 50 ms
  private static final int BUFFER = 400;

  // stream -> the thread playing it
  private final Hashtable<InputStream, Thread> streams = new Hashtable<>();

  private AudioPlayer() {
  }

  public synchronized void start(InputStream in) {
    if (streams.get(in) != null)
      return;
    // One thread and line per stream; the JDK's player mixed all streams on one device thread.
    Thread t = new Thread(() -> play(in), "Audio Player");
    t.setDaemon(true);
    streams.put(in, t);
    t.start();
  }

  /**
   * Playback ends at the thread's next loop, after its current read and write.
   */
  public synchronized void stop(InputStream in) {
    streams.remove(in);
  }

  private synchronized boolean playing(InputStream in) {
    return streams.get(in) == Thread.currentThread();
  }

  private void play(InputStream in) {
    InputStream source = in;
    SourceDataLine line = null;
    try {
      AudioInputStream pcm = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED,
          new AudioInputStream(in, ULAW, AudioSystem.NOT_SPECIFIED));
      line = AudioSystem.getSourceDataLine(pcm.getFormat());
      line.open(pcm.getFormat(), 8 * BUFFER);
      line.start();
      source = pcm;
    } catch (Exception | LinkageError e) {
      line = null;
    }
    byte[] buf = new byte[2 * BUFFER];
    long played = 0;
    try {
      Thread.sleep(BUFFER / 8);
      long started = System.currentTimeMillis();
      while (playing(in)) {
        int n = source.read(buf, 0, line != null ? buf.length : BUFFER);
        if (n < 0)
          break;
        if (line != null) {
          line.write(buf, 0, n);
        } else {
          // no line: keep the pace of 8 bytes a millisecond
          played += n;
          long ahead = played / 8 - (System.currentTimeMillis() - started);
          if (ahead > 0)
            Thread.sleep(ahead);
        }
      }
    } catch (Exception e) {
    } finally {
      if (line != null) {
        line.drain();
        line.close();
      }
      synchronized (this) {
        if (streams.get(in) == Thread.currentThread())
          streams.remove(in);
      }
    }
  }
}
