/*
 * Launches with no prefs file and checks the startup state. The window title must come from the
 * resource map, and every label, button and titled border must have text. The state must read
 * cleared with no rate shown, and the default prefs must be written to the file.
 */
package galrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.junit.Test;

public class StartTest {

    @Test
    public void mainOpensTheWindowWithItsTextsAndWritesDefaultPrefs() throws Exception {
        Frame frame = Fixture.launch();

        assertEquals(GalriNiaApp.getApplication().getContext().getResourceMap().getString("Application.title"),
                frame.getTitle());
        assertEquals("GalriNia Geiger Counter Rate Meter", frame.getTitle());
        // Components are read on the event thread; menu items are included because Fixture.all
        // walks menu components.
        Fixture.onEdt(() -> {
            for (JLabel label : Fixture.all(frame, JLabel.class)) {
                assertFalse(label.getName(), label.getText() == null || label.getText().isEmpty());
            }
            for (AbstractButton button : Fixture.all(frame, AbstractButton.class)) {
                assertFalse(button.getName(), button.getText() == null || button.getText().isEmpty());
            }
            for (JPanel panel : Fixture.all(frame, JPanel.class)) {
                if (panel.getBorder() instanceof TitledBorder) {
                    assertFalse(panel.getName(), ((TitledBorder) panel.getBorder()).getTitle().isEmpty());
                }
            }
            return null;
        });
        assertEquals("cleared", Fixture.text(frame, "lblState"));
        // xxx stands in the rate label until a first rate is shown.
        assertEquals("xxx", Fixture.text(frame, "lblRateCPM"));

        String prefs = Fixture.prefsFile();
        for (String line : new String[] { "threshold = 0.25", "ampLo = 32767", "ampHi = -32768", "convFac = 0.01",
                "channel = R", "dampRate = M", "alarm = 100.0", "alarmEnable = false", "logEnable = false",
                "invertSig = false", "mixer = Line In (stand-in)" }) {
            assertTrue(line, prefs.contains(line));
        }
    }
}
