package galrinia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * Single-frame application whose main window is GalriNiaView. Closing that window also closes
 * the shared event log.
 */
public class GalriNiaApp extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {

        show(new GalriNiaView(this));
    }

    /**
     * Adds a listener to the main window that closes the event log when the window is closing.
     * The framework calls this for every window it shows; the dialogs leave the log open.
     */

    @Override
    protected void configureWindow(java.awt.Window root) {

        if (root != getMainFrame()) return;

        // Close the event log on the way out
        root.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e)
            {
                // The log may never have been opened or may already be closed.
                if (GalriNiaView.logFileWrtr != null)
                {
                    try
                    {
                        // Buffered entries are pushed out before the writer is closed.
                        GalriNiaView.logFileWrtr.flush();
                        GalriNiaView.logFileWrtr.close();
                        // Cleared only when close succeeds. A failed flush or close leaves the
                        // field set, and the exception is ignored so the window still closes.
                        GalriNiaView.logFileWrtr = null;
                    }
                    catch (java.io.IOException ie) {  }
                }
            }
        });
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of GalriNiaApp
     */
    public static GalriNiaApp getApplication() {

        return Application.getInstance(GalriNiaApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(GalriNiaApp.class, args);
    }
}
