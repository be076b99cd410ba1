/*
 * Starts a trained program looping ten clicks a second on both channels, with logging and the
 * alarm ticked, and checks both choices are saved to the prefs file. It then checks that one alarm
 * box shows at a time and that a new one follows a dismissed box. Finally, with the alarm off, it
 * waits a full minute and checks the log's single row and the closing of the log writer.
 */
package galrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JDialog;

import org.junit.Test;

public class AlarmLogTest {

    @Test
    public void alarmBoxOpensAndClosesAndTheLogGetsARowAMinute() throws Exception {
        Frame frame = Fixture.launch(Fixture.TRAINED);
        // 10 clicks of -20000, 2 samples wide, on both channels, looped every second: 10 × 60 =
        // 600 counts a minute.
        Fixture.play(Fixture.clicks("clicks.wav", 10, -20000, 2, false));
        Fixture.click(Fixture.named(frame, "cbxLogData"));
        Fixture.click(Fixture.named(frame, "cbxAlarm"));
        String prefs = Fixture.prefsFile();
        assertTrue(prefs, prefs.contains("logEnable = true") && prefs.contains("alarmEnable = true"));
        Fixture.click(Fixture.named(frame, "btnStart"));

        JDialog box = Fixture.dialog("dlgAlarmBox");
        // With the main window focused instead, no other box opens while this one shows.
        Fixture.onEdt(() -> {
            Fixture.named(frame, "btnStop").requestFocus();
            return null;
        });
        Fixture.waitFor(frame::isActive, 5000);
        Fixture.waitForText(frame, "lblState", "running 9 secs");
        // Counts only showing windows with this name, so the dismissed or closed boxes do not add
        // to it.
        assertEquals(1, Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && "dlgAlarmBox".equals(w.getName())).count());
        assertEquals("Alarm level exceeded!", Fixture.text(box, "lblAlarmExceeded"));
        Fixture.click(Fixture.named(box, "btnAlarmDismiss"));
        assertFalse(box.isShowing());

        // The level is still exceeded after the dismissal, so another showing box is awaited, any
        // but the one just dismissed.
        JDialog second = (JDialog) Fixture.window("dlgAlarmBox", box);
        Fixture.onEdt(() -> {
            second.dispatchEvent(new WindowEvent(second, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        assertFalse(second.isShowing());
        // The writer is a static field, open only while logging is ticked.
        assertNotNull(GalriNiaView.logFileWrtr);
        Fixture.click(Fixture.named(frame, "cbxAlarm"));

        // A full minute is needed before a row is written, so this waits up to 90 s rather than
        // the usual 45.
        Fixture.waitFor(() -> "running 61 secs".equals(Fixture.text(frame, "lblState")), 90000);
        List<String> rows = Files.readAllLines(Fixture.LOG.toPath());
        Fixture.click(Fixture.named(frame, "cbxLogData"));
        assertTrue(Fixture.prefsFile().contains("logEnable = false"));
        assertNull(GalriNiaView.logFileWrtr);
        // One row per minute: the count 600 = 10 clicks × 60 s, and the converted value 6.000 =
        // 600 × the default convFac 0.01, since TRAINED sets no convFac.
        assertEquals(1, rows.size());
        String[] row = rows.get(0).split(",");
        assertEquals("600", row[1]);
        assertEquals("6.000", row[2]);
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The first column is a timestamp in UTC, read as yyyyMMddHHmmss, and must be within 10 s
        // of now.
        assertTrue(row[0], Math.abs(utc.parse(row[0]).getTime() - System.currentTimeMillis()) < 10000);
        Fixture.click(Fixture.named(frame, "btnStop"));
    }
}
