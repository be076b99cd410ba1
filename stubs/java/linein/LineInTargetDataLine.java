/*
 * Sound card stand-in, for machines without one (tests and tries): not part of GalriNia. A
 * capture line that plays the WAV file named by the system property linein.wav from its start,
 * again each time it ends, at a card's pace; silence when the property is not set.
 */
package linein;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Counts arrived bytes from the wall clock at the format's rate while running, drops the oldest
 * once more than bufferSize wait unread, and has read copy bytes from the loaded file's samples at
 * the read position modulo their length, or zeros.
 */
public class LineInTargetDataLine implements TargetDataLine {

    /** 44.1 kHz, 16 bit signed, 2 channels, little-endian: 176,400 bytes a second. */
    public static final AudioFormat FORMAT = new AudioFormat(44100f, 16, 2, true, false);
    private static final long BYTES_PER_SECOND = 176400;
    private static final int FRAME = 4;

    private final DataLine.Info info;
    /** The file's samples; null plays silence. */
    private byte[] sound;
    private boolean open;
    private boolean running;
    private int bufferSize;
    /** Bytes that had arrived when the line last stopped. */
    private long arrivedBeforeStart;
    private long startNanos;
    /** Bytes read or flushed since the line opened. */
    private long taken;

    public LineInTargetDataLine(DataLine.Info info) {
        this.info = info;
    }

    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        if (!format.matches(FORMAT)) {
            throw new LineUnavailableException("Format not supported: " + format);
        }
        String path = System.getProperty("linein.wav");
        byte[] samples = null;
        if (path != null) {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
                if (!in.getFormat().matches(FORMAT)) {
                    throw new LineUnavailableException(path + " is not " + FORMAT);
                }
                samples = in.readAllBytes();
            } catch (IOException | UnsupportedAudioFileException e) {
                throw new LineUnavailableException("Can't read " + path + ": " + e.getMessage());
            }
        }
        synchronized (this) {
            sound = (samples == null || samples.length < FRAME) ? null : samples;
            this.bufferSize = bufferSize - bufferSize % FRAME;
            arrivedBeforeStart = 0;
            taken = 0;
            running = false;
            open = true;
        }
    }

    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, (int) BYTES_PER_SECOND);
    }

    public void open() throws LineUnavailableException {
        open(FORMAT);
    }

    /** Bytes arrived since opening; a full buffer drops its oldest bytes, as a card's does. */
    private synchronized long arrived() {
        long bytes = arrivedBeforeStart;
        if (running) {
            long frames = (System.nanoTime() - startNanos) * (BYTES_PER_SECOND / FRAME) / 1000000000L;
            bytes += frames * FRAME;
        }
        if (bytes - taken > bufferSize) {
            taken = bytes - bufferSize;
        }
        return bytes;
    }

    public synchronized int available() {
        return open ? (int) (arrived() - taken) : 0;
    }

    /** Blocks until len bytes have arrived, unless the line stops or closes first. */
    public int read(byte[] b, int off, int len) {
        // A length that is not a whole number of 4-byte frames is rounded down here, where a Java
        // Sound line throws IllegalArgumentException.
        len -= len % FRAME;
        while (isRunning() && available() < len) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        synchronized (this) {
            int count = Math.min(len, available());
            for (int i = 0; i < count; i++) {
                b[off + i] = (sound == null) ? 0 : sound[(int) ((taken + i) % sound.length)];
            }
            taken += count;
            return count;
        }
    }

    public synchronized void start() {
        if (open && !running) {
            startNanos = System.nanoTime();
            running = true;
        }
    }

    public synchronized void stop() {
        arrivedBeforeStart = arrived();
        running = false;
    }

    public synchronized void flush() {
        taken = arrived();
    }

    public synchronized void close() {
        stop();
        open = false;
        sound = null;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized boolean isActive() {
        return running;
    }

    public AudioFormat getFormat() {
        return FORMAT;
    }

    public synchronized int getBufferSize() {
        return bufferSize;
    }

    public Line.Info getLineInfo() {
        return info;
    }

    /**
     * Throws, where a Java Sound TargetDataLine's drain returns once its buffer is empty.
     */
    public void drain() {
        throw new UnsupportedOperationException("drain");
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public synchronized long getLongFramePosition() {
        return taken / FRAME;
    }

    public long getMicrosecondPosition() {
        return getLongFramePosition() * 1000000L / 44100;
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("No controls");
    }

    /**
     * Listeners are ignored, so no OPEN, CLOSE, START or STOP events are ever sent, unlike a Java
     * Sound line.
     */
    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
