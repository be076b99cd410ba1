/*
 * Sound card stand-in, for machines without one (tests and tries): not part of GalriNia. The
 * capture mixer named "Line In", whose one line is a LineInTargetDataLine.
 */
package linein;

import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class LineInMixer implements Mixer {

    private static final Mixer.Info INFO = new Mixer.Info("Line In (stand-in)", "GalriNia stubs",
            "Plays the file named by the system property linein.wav", "1.0") { };

    private final LineInTargetDataLine line = new LineInTargetDataLine(
            new DataLine.Info(TargetDataLine.class, LineInTargetDataLine.FORMAT));

    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[] { line.getLineInfo() };
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info) {
        return info.matches(line.getLineInfo());
    }

    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("Line not supported: " + info);
        }
        return line;
    }

    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? 1 : 0;
    }

    public Line[] getSourceLines() {
        return new Line[0];
    }

    public Line[] getTargetLines() {
        return line.isOpen() ? new Line[] { line } : new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    /**
     * open and close do nothing and isOpen is always true, unlike a real Java Sound mixer, which
     * is closed until opened and again after close; listeners added below never get events.
     */
    public void open() {
    }

    public void close() {
    }

    public boolean isOpen() {
        return true;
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

    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
