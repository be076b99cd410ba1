/*
 * Catches each of the three exits: the Exit button, File > Exit and closing the main window. A
 * SecurityManager records the exit status and throws, so the JVM keeps running for the next one.
 * Before each exit, logging is switched on and a line is written to the log writer. After the
 * exit, the writer must be null and the line must be in the file, which shows that each way out
 * closed the log.
 */
package galrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Test;

/** Each way out, with the JVM's exit caught so that the next can be tried. */
public class ExitTest {

    /**
     * volatile because checkExit sets it on the event thread while waitFor reads it on the test
     * thread.
     */
    private static volatile Integer status;

    @AfterClass
    public static void allowExit() {
        // Removing the manager lets the JVM exit normally once the tests are done.
        System.setSecurityManager(null);
    }

    /** Opens the log through its checkbox, writes a line that is only buffered, then exits. */
    private static void exitsClosingTheLog(Frame frame, Runnable exit, String line) throws Exception {
        AbstractButton logData = Fixture.named(frame, "cbxLogData");
        // Unticking first when ticked makes the following click always open a writer rather than
        // close one.
        if (logData.isSelected()) {
            Fixture.click(logData);
        }
        Fixture.click(logData);
        // The file holds this line afterwards only if the exit closed or flushed the writer.
        GalriNiaView.logFileWrtr.write(line + "\n");
        status = null;
        SwingUtilities.invokeLater(exit);
        Fixture.waitFor(() -> status != null, 5000);
        assertEquals(0, status.intValue());
        assertNull(GalriNiaView.logFileWrtr);
        assertTrue(Files.readAllLines(Fixture.LOG.toPath()).contains(line));
    }

    @Test
    public void exitButtonFileExitAndClosingTheWindowEndTheProgramClosingTheLog() throws Exception {
        Frame frame = Fixture.launch();
        System.setSecurityManager(new SecurityManager() {
            // Permitting every other check keeps the program working and lets allowExit remove the
            // manager.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status = code;
                // The exception stops System.exit from ending the JVM; status is set just before,
                // for waitFor to see.
                throw new SecurityException("exit " + code);
            }
        });
        exitsClosingTheLog(frame, ((AbstractButton) Fixture.named(frame, "btnExit"))::doClick, "button");
        exitsClosingTheLog(frame, ((AbstractButton) Fixture.named(frame, "exitMenuItem"))::doClick, "menu");
        exitsClosingTheLog(frame, () -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)), "window");
    }
}
