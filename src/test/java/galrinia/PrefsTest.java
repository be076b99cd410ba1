/*
 * Drives the preferences dialog, opened from both the button and the menu item. The tests check
 * that OK saves the typed values as decimals and that Cancel leaves the file and later dialogs
 * unchanged. They also check that an empty alarm field keeps the dialog open. Other tests check
 * that readPrefs reports a value it cannot parse after reading the keys before it, and that it
 * stores a key under its lower-case name.
 */
package galrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class PrefsTest {

    private static Frame frame;

    @BeforeClass
    public static void start() throws Exception {
        frame = Fixture.launch();
    }

    /**
     * The opener blocks in the modal dialog, so the click is queued and the dialog is then awaited
     * by name.
     */
    private static JDialog open(String opener) throws Exception {
        Fixture.clickLater(Fixture.named(frame, opener));
        return Fixture.dialog("dlgPrefs");
    }

    /** Types into a field of the dialog as a user does, committing the edit. */
    private static void type(JDialog dialog, String field, String text) throws Exception {
        // setText alone leaves the field's value unchanged; commitEdit parses the text into the
        // value. Empty text is left uncommitted, as when a user clears the field.
        JFormattedTextField ftf = Fixture.named(dialog, field);
        Fixture.onEdt(() -> {
            ftf.setText(text);
            if (!text.isEmpty()) {
                ftf.commitEdit();
            }
            return null;
        });
    }

    @Test
    public void okStoresWholeNumbersCancelKeepsTheSavedOnes() throws Exception {
        JDialog dialog = open("btnPrefs");
        type(dialog, "ftfConvFac", "2");
        // A percent is accepted: 100% is saved as threshold = 1.0, and whole numbers are saved
        // with .0, for example convFac 2 as 2.0.
        type(dialog, "ftfThreshold", "100%");
        type(dialog, "ftfAlarmThreshold", "150");
        Fixture.click(Fixture.named(dialog, "btnPrefsOK"));
        assertFalse(dialog.isShowing());
        String saved = Fixture.prefsFile();
        assertTrue(saved, saved.contains("convFac = 2.0"));
        assertTrue(saved, saved.contains("threshold = 1.0"));
        assertTrue(saved, saved.contains("alarm = 150.0"));

        JDialog edited = open("menuitemPrefs");
        type(edited, "ftfConvFac", "5");
        Fixture.onEdt(() -> {
            ((JCheckBox) Fixture.named(edited, "cbxInvertSig")).setSelected(true);
            return null;
        });
        Fixture.click(Fixture.named(edited, "btnCancel"));
        // Cancel must leave the prefs file identical, even though both a field and a checkbox were
        // edited.
        assertEquals(saved, Fixture.prefsFile());

        dialog = open("btnPrefs");
        // The reopened dialog shows the values saved by OK, not the cancelled 5 or the ticked
        // invert box.
        assertEquals(2.0, ((Number) ((JFormattedTextField) Fixture.named(dialog, "ftfConvFac")).getValue()).doubleValue(), 0);
        assertFalse(((JCheckBox) Fixture.named(dialog, "cbxInvertSig")).isSelected());
        Fixture.click(Fixture.named(dialog, "btnCancel"));
    }

    @Test
    public void emptyAlarmKeepsTheDialogOpenAndWritesNothing() throws Exception {
        String before = Fixture.prefsFile();
        JDialog dialog = open("btnPrefs");
        type(dialog, "ftfConvFac", "3");
        type(dialog, "ftfAlarmThreshold", "");
        // The click is queued, and the onEdt check below runs after it on the same event thread,
        // so it sees the dialog after OK was handled.
        Fixture.clickLater(Fixture.named(dialog, "btnPrefsOK"));
        assertTrue(Fixture.onEdt(dialog::isShowing));
        assertEquals(before, Fixture.prefsFile());
        Fixture.click(Fixture.named(dialog, "btnCancel"));
    }

    @Test
    public void aValueThatDoesNotParseIsReportedAndTheKeysBeforeItAreRead() throws Exception {
        // convFac parses but alarm does not; the IO Error dialog must name the bad text, and
        // convFac must already hold 0.5.
        Files.write(Fixture.PREFS.toPath(), "convFac = 0.5\nalarm = lots\n".getBytes());
        // Queued, since the error dialog is modal and would block the test thread.
        SwingUtilities.invokeLater(GalriNiaView::readPrefs);
        Window error = Fixture.window("IO Error");
        assertTrue(Fixture.message(error).contains("lots"));
        Fixture.answer(error, "OK");
        assertEquals(0.5, (Double) GalriNiaView.prefs.get("convFac"), 0);
    }

    @Test
    public void thresholdKeyIsReadWhateverItsCase() throws Exception {
        Files.write(Fixture.PREFS.toPath(), "Threshold = 0.3\n".getBytes());
        GalriNiaView.readPrefs();
        // Threshold is stored under threshold, and no key with the capital letter is added.
        assertEquals(0.3, (Double) GalriNiaView.prefs.get("threshold"), 0);
        assertFalse(GalriNiaView.prefs.containsKey("Threshold"));
    }
}
