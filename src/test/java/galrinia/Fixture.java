package galrinia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Starts the program as its main does and drives its windows as a user would. */
final class Fixture {

    static final File HOME = new File(System.getProperty("user.home"));
    static final File PREFS = new File(HOME, ".GalriNia.prefs");
    static final File LOG = new File(HOME, "GalriNiaLog.csv");
    /** Prefs trained on clicks going from 0 down to -20000. */
    static final String[] TRAINED = { "ampLo = -20000", "ampHi = 0", "mixer = Line In (stand-in)" };

    private Fixture() {
    }

    /** Launches GalriNiaApp on a home holding these prefs lines, or no prefs file when none. */
    static Frame launch(String... prefsLines) throws Exception {
        HOME.mkdirs();
        PREFS.delete();
        LOG.delete();
        if (prefsLines.length > 0) {
            Files.write(PREFS.toPath(), String.join("\n", prefsLines).getBytes());
        }
        GalriNiaApp.main(new String[0]);
        return (Frame) window("mainFrame");
    }

    /** Waits for a showing window with this name or title. */
    static Window window(String nameOrTitle) throws Exception {
        return window(nameOrTitle, null);
    }

    /** Waits for a showing window with this name or title other than the one given. */
    static Window window(String nameOrTitle, Window other) throws Exception {
        AtomicReference<Window> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                String title = (w instanceof Dialog) ? ((Dialog) w).getTitle()
                        : (w instanceof Frame) ? ((Frame) w).getTitle() : null;
                if (w != other && w.isShowing() && (nameOrTitle.equals(w.getName()) || nameOrTitle.equals(title))) {
                    found.set(w);
                    return true;
                }
            }
            return false;
        }, 45000);
        return found.get();
    }

    /** The JOptionPane message of a dialog. */
    static String message(Window dialog) throws Exception {
        return onEdt(() -> String.valueOf(find((Container) dialog, JOptionPane.class).getMessage()));
    }

    /** Clicks the button of this text in a window, then waits for it to close. */
    static void answer(Window dialog, String buttonText) throws Exception {
        for (AbstractButton b : all((Container) dialog, AbstractButton.class)) {
            if (buttonText.equals(b.getText())) {
                click(b);
                waitFor(() -> !dialog.isShowing(), 5000);
                return;
            }
        }
        throw new AssertionError("No button " + buttonText);
    }

    static void click(AbstractButton button) throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /** Clicks a button that opens a modal dialog, so without waiting for it. */
    static void clickLater(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    static String text(Container root, String name) throws Exception {
        return onEdt(() -> {
            Component c = named(root, name);
            return (c instanceof JLabel) ? ((JLabel) c).getText() : ((AbstractButton) c).getText();
        });
    }

    /** Waits until the label of this name shows the text. */
    static void waitForText(Container root, String name, String expected) throws Exception {
        waitFor(() -> expected.equals(text(root, name)), 45000);
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T named(Container root, String name) {
        for (Component c : all(root, Component.class)) {
            if (name.equals(c.getName())) {
                return (T) c;
            }
        }
        throw new AssertionError("No component " + name);
    }

    static <T> T find(Container root, Class<T> type) {
        return all(root, type).get(0);
    }

    static <T> java.util.List<T> all(Container root, Class<T> type) {
        java.util.List<T> list = new java.util.ArrayList<>();
        if (type.isInstance(root)) {
            list.add(type.cast(root));
        }
        Component[] children = (root instanceof javax.swing.JMenu)
                ? ((javax.swing.JMenu) root).getMenuComponents() : root.getComponents();
        for (Component c : children) {
            if (c instanceof Container) {
                list.addAll(all((Container) c, type));
            }
        }
        return list;
    }

    static String prefsFile() throws Exception {
        return new String(Files.readAllBytes(PREFS.toPath()));
    }

    /**
     * Writes a one-second WAV in the line's format, which the stand-in loops: clicks a second of
     * the amplitude and width in samples, on the left channel alone or on both.
     */
    static File clicks(String name, int perSecond, int amplitude, int width, boolean leftOnly) throws Exception {
        int frames = 44100;
        byte[] bytes = new byte[frames * 4];
        for (int click = 0; click < perSecond; click++) {
            for (int i = 0; i < width; i++) {
                int at = (click * frames / perSecond + 1000 + i) * 4;
                for (int ch = 0; ch < (leftOnly ? 1 : 2); ch++) {
                    bytes[at + 2 * ch] = (byte) amplitude;
                    bytes[at + 2 * ch + 1] = (byte) (amplitude >> 8);
                }
            }
        }
        File file = new File(HOME, name);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), GalriNiaView.getAudioFormat(), frames),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    static void play(File wav) {
        System.setProperty("linein.wav", wav.getPath());
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(50);
        }
    }

    static JDialog dialog(String nameOrTitle) throws Exception {
        return (JDialog) window(nameOrTitle);
    }
}
