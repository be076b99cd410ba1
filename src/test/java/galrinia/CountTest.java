/*
 * One trained program, launched once, is shared by every test here. So each test ends stopped and
 * cleared, or puts back what it changed, before the next one runs. The tests cover the rate text
 * as channel and damping change, restarting quickly, the running averages, the clipping warning
 * and the untrained warning.
 */
package galrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class CountTest {

    private static Frame frame;

    @BeforeClass
    public static void start() throws Exception {
        frame = Fixture.launch(Fixture.TRAINED);
    }

    /**
     * The expected rate label is the CPM in 15 columns with one decimal, then 0.01 × CPM in 18
     * columns with three decimals; 600 gives 600.0 followed by 6.000.
     */
    private static String rate(float cpm) {
        return String.format("%15.1f%18.3f", cpm, 0.01 * cpm);
    }

    private static void stopAndReset() throws Exception {
        Fixture.click(Fixture.named(frame, "btnStop"));
        Fixture.waitForText(frame, "lblState", "paused");
        Fixture.click(Fixture.named(frame, "btnReset"));
        Fixture.waitForText(frame, "lblState", "cleared");
        // After Reset the rate shows xxx again, as it does at launch.
        assertEquals("xxx", Fixture.text(frame, "lblRateCPM"));
    }

    @Test
    public void countShowsTheRateChannelAndDampingApplyFromTheNextSecond() throws Exception {
        // Clicks only on the left, while the default channel is R, so the rate reads 0.0 until
        // rbtnChanL is clicked.
        Fixture.play(Fixture.clicks("left.wav", 10, -20000, 2, true));
        Fixture.click(Fixture.named(frame, "rbtnRateFast"));
        assertTrue(Fixture.prefsFile().contains("dampRate = F"));

        Fixture.click(Fixture.named(frame, "btnStart"));
        Fixture.waitForText(frame, "lblState", "running 5 secs");
        assertEquals(rate(0f), Fixture.text(frame, "lblRateCPM"));
        Fixture.click(Fixture.named(frame, "rbtnChanL"));
        assertTrue(Fixture.prefsFile().contains("channel = L"));
        // The first second on the left: 10 clicks weighted 5 over the Fast 5 s (weights 15).
        Fixture.waitFor(() -> !rate(0f).equals(Fixture.text(frame, "lblRateCPM")), 5000);
        // Ten clicks a second make 600 CPM, and the first left second weighted 5 of 15 gives 600 ×
        // 5 / 15 = 200.
        assertEquals(rate(200f), Fixture.text(frame, "lblRateCPM"));
        // Once the Fast window holds only left seconds, the rate reaches the full 600.
        Fixture.waitFor(() -> rate(600f).equals(Fixture.text(frame, "lblRateCPM")), 10000);
        stopAndReset();
    }

    @Test
    public void startWithinTheSecondAfterStopLeavesOneCountThread() throws Exception {
        Fixture.play(Fixture.clicks("left.wav", 10, -20000, 2, true));
        Fixture.click(Fixture.named(frame, "btnStart"));
        Fixture.waitForText(frame, "lblState", "running 1 secs");
        Fixture.click(Fixture.named(frame, "btnStop"));
        Fixture.click(Fixture.named(frame, "btnStart"));
        Fixture.waitForText(frame, "lblState", "running 3 secs");
        // A stop followed by a start within the same second must leave exactly one thread named
        // Count running.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> "Count".equals(t.getName())).count());
        stopAndReset();
    }

    @Test
    public void averagesFillAfterTheirMinutes() throws Exception {
        GalriNiaView view = (GalriNiaView) GalriNiaApp.getApplication().getMainView();
        // With 2 counts in every stored second, each average is 2 × 60 = 120 CPM.
        Arrays.fill(GalriNiaView.secondsBin, 2);
        view.curSecCount = 2;
        view.secCount = 299;
        view.updateDisplay();
        Fixture.waitForText(frame, "lblState", "running 299 secs");
        // At 299 s only the first average is filled; the second still shows xxx until 600 s.
        assertEquals(rate(120f), Fixture.text(frame, "lblAvgVal1"));
        assertEquals("xxx", Fixture.text(frame, "lblAvgVal2"));
        view.secCount = 600;
        view.updateDisplay();
        Fixture.waitForText(frame, "lblState", "running 600 secs");
        assertEquals(rate(120f), Fixture.text(frame, "lblAvgVal2"));
        assertEquals(rate(120f), Fixture.text(frame, "lblAvgVal3"));
        // Puts back empty bins, zero seconds and the cleared state for the tests that follow on
        // this frame.
        Arrays.fill(GalriNiaView.secondsBin, 0);
        view.secCount = 0;
        view.setState(GalriNiaView.cleared);
    }

    @Test
    public void widePulsesEndTheRunWithTheClippingWarning() throws Exception {
        // Clicks 6 samples wide on both channels; the clipping warning window shows once Stop is
        // clicked.
        Fixture.play(Fixture.clicks("wide.wav", 10, -20000, 6, false));
        Fixture.click(Fixture.named(frame, "btnStart"));
        Fixture.waitForText(frame, "lblState", "running 1 secs");
        Fixture.click(Fixture.named(frame, "btnStop"));
        Window warning = Fixture.window("Warning - may be clipping");
        Fixture.answer(warning, "OK");
        Fixture.click(Fixture.named(frame, "btnReset"));
        Fixture.waitForText(frame, "lblState", "cleared");
    }

    @Test
    public void untrainedPrefsWarnAndDoNotRun() throws Exception {
        // Low above high is how the untouched default prefs look (32767 and -32768), which Start
        // refuses to run with.
        GalriNiaView.prefs.put("ampLo", (short) 32767);
        GalriNiaView.prefs.put("ampHi", (short) -32768);
        // clickLater, because Start blocks in the modal warning until OK is answered.
        Fixture.clickLater(Fixture.named(frame, "btnStart"));
        Fixture.answer(Fixture.window("Warning - untrained"), "OK");
        assertEquals("cleared", Fixture.text(frame, "lblState"));
        assertEquals(GalriNiaView.cleared, GalriNiaView.state);
        // Reloads the trained values from the file, since the puts above changed only the
        // in-memory map.
        GalriNiaView.readPrefs();
    }
}
