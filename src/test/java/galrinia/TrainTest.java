/*
 * Trains on looped test signals through the Train button and its confirmation, then reads the
 * message of the dialog that ends training. Positive clicks are saved as an inverted signal and
 * then count correctly. No input, clipped clicks and a missing file each give their own dialog and
 * leave the prefs file unchanged. An unset mixer is refused before any training starts.
 */
package galrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrainTest {

    private static Frame frame;

    @BeforeClass
    public static void start() throws Exception {
        frame = Fixture.launch();
    }

    /** Trains as a user does and returns the message of the dialog of this title that ends it. */
    private static String train(String title) throws Exception {
        // The confirmation is modal, so answer clicks its OK from the test thread.
        Fixture.click(Fixture.named(frame, "btnTrain"));
        Fixture.answer(Fixture.window("Train confirmation"), "OK");
        Window result = Fixture.window(title);
        String message = Fixture.message(result);
        Fixture.answer(result, "OK");
        // Training is done only when the state reads cleared again.
        Fixture.waitForText(frame, "lblState", "cleared");
        return message;
    }

    @Test
    public void positiveClicksStorePeakAndValleyAsInvertedAndCountThroughThatBranch() throws Exception {
        // Peaks at +20000 on both channels, the opposite of the negative clicks the TRAINED prefs
        // describe.
        Fixture.play(Fixture.clicks("positive.wav", 10, 20000, 2, false));
        assertTrue(train("Training completed").contains("Inverted signal detected."));
        String prefs = Fixture.prefsFile();
        // An inverted signal is saved as ampHi = 20000 and ampLo = 0, with invertSig = true.
        assertTrue(prefs, prefs.contains("ampHi = 20000"));
        assertTrue(prefs, prefs.contains("ampLo = 0"));
        assertTrue(prefs, prefs.contains("invertSig = true"));

        Fixture.click(Fixture.named(frame, "btnStart"));
        Fixture.waitForText(frame, "lblState", "running 2 secs");
        // Counting through the inverted branch gives 10 × 60 = 600 CPM and 600 × 0.01 = 6.000.
        assertEquals(String.format("%15.1f%18.3f", 600f, 6.0), Fixture.text(frame, "lblRateCPM"));
        Fixture.click(Fixture.named(frame, "btnStop"));
        Fixture.waitForText(frame, "lblState", "paused");
        Fixture.click(Fixture.named(frame, "btnReset"));
    }

    @Test
    public void lowSignalAndClippingWarnAndStoreNothing() throws Exception {
        String before = Fixture.prefsFile();
        // With no linein.wav set, training sees too little signal.
        System.clearProperty("linein.wav");
        assertTrue(train("Warning - Low Signal").startsWith("Low signal level detected."));
        // Full-scale -32768 clicks count as clipping.
        Fixture.play(Fixture.clicks("clipped.wav", 10, -32768, 2, false));
        assertTrue(train("Warning - Clipping").startsWith("Clipping has been detected"));
        // Neither warning writes to the prefs file.
        assertEquals(before, Fixture.prefsFile());
    }

    @Test
    public void unreadableInputGivesTheAudioError() throws Exception {
        String before = Fixture.prefsFile();
        Fixture.play(new File(Fixture.HOME, "missing.wav"));
        // The Audio error message names the file that could not be read.
        assertTrue(train("Audio error").contains("missing.wav"));
        assertEquals(before, Fixture.prefsFile());
    }

    @Test
    public void noMixerChosenAsksForOne() throws Exception {
        GalriNiaView.prefs.put("mixer", "<undefined>");
        Fixture.clickLater(Fixture.named(frame, "btnTrain"));
        Window warning = Fixture.window("warning - no input selected");
        assertTrue(Fixture.message(warning).startsWith("Please select an input device"));
        Fixture.answer(warning, "OK");
        GalriNiaView.prefs.put("mixer", "Line In (stand-in)");
    }
}
