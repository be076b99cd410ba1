/*
 * Opens Help > About from the main window and checks the texts the box loads from its resources.
 * It then closes the box with its button and checks that the next Help > About shows the very same
 * dialog object.
 */
package galrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JMenuItem;

import org.junit.Test;

public class AboutTest {

    @Test
    public void helpAboutShowsTitleAndVersionAndCloses() throws Exception {
        Frame frame = Fixture.launch();
        JMenuItem about = Fixture.named(frame, "aboutMenuItem");

        Fixture.click(about);
        JDialog box = Fixture.dialog("dlgAboutBox");
        assertEquals("GalriNia Geiger Counter Rate Meter", Fixture.text(box, "lblTitle"));
        assertEquals("1.0", Fixture.text(box, "lblVersion"));
        assertTrue(box.getTitle().contains("GalriNia Geiger Counter Rate Meter"));
        assertTrue(Fixture.text(box, "lblDescription").contains("Geiger counter"));

        Fixture.click(Fixture.named(box, "btnAboutClose"));
        assertFalse(box.isShowing());

        Fixture.click(about);
        // assertSame holds only if showAboutBox keeps the box it built the first time and shows it
        // again after closeAboutBox disposed it.
        assertSame(box, Fixture.dialog("dlgAboutBox"));
    }
}
