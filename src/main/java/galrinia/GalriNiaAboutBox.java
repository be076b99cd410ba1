/*
 * A modal-less About dialog, owned by the main frame, takes every text, the title font and the
 * window title from the GalriNiaAboutBox resource map. Its single button gets its text and click
 * handler from the Application Framework action built from the @Action method closeAboutBox. That
 * method and the window's close box both dispose the dialog. Disposing keeps the object, so the
 * same instance can be shown again later.
 */
package galrinia;

import org.jdesktop.application.Action;

/**
 * About dialog showing the application's title, version and description. It is built once by
 * GalriNiaView.showAboutBox and shown again on each Help > About.
 */
public class GalriNiaAboutBox extends javax.swing.JDialog {

    /**
     * JDialog(Frame) makes the box modeless and owned by parent, so it closes along with the main
     * window.
     */
    public GalriNiaAboutBox(java.awt.Frame parent) {

        super(parent);
        // initComponents has to come first, because btnAboutClose stays null until it runs, and
        // Enter would then close nothing.
        initComponents();
        // Enter closes the box.
        getRootPane().setDefaultButton(btnAboutClose);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */

    private void initComponents() {

        lblTitle = new javax.swing.JLabel();
        lblVersionHeading = new javax.swing.JLabel();
        lblVersion = new javax.swing.JLabel();
        lblDescription = new javax.swing.JLabel();
        btnAboutClose = new javax.swing.JButton();

        // The title-bar close does the same dispose as closeAboutBox, so the instance stays
        // reusable whichever way the user closes it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Tests find the box by this name, for example Fixture.dialog("dlgAboutBox").
        setName("dlgAboutBox"); // NOI18N
        setResizable(false);

        // The Application.* keys are reached through the parent map of GalriNiaApp.properties.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(GalriNiaApp.class).getContext().getResourceMap(GalriNiaAboutBox.class);
        // Each key below is looked up in this map; lblTitle.font also sets the title label's font,
        // not only its text.
        setTitle(resourceMap.getString("title"));

        lblTitle.setFont(resourceMap.getFont("lblTitle.font")); // NOI18N
        lblTitle.setText(resourceMap.getString("lblTitle.text"));
        lblTitle.setName("lblTitle"); // NOI18N

        lblVersionHeading.setText(resourceMap.getString("lblVersionHeading.text"));
        lblVersionHeading.setName("lblVersionHeading"); // NOI18N

        lblVersion.setText(resourceMap.getString("lblVersion.text"));
        lblVersion.setName("lblVersion"); // NOI18N

        lblDescription.setText(resourceMap.getString("lblDescription.text"));
        lblDescription.setName("lblDescription"); // NOI18N

        // The map is built from this instance's @Action methods, keyed by method name, so renaming
        // closeAboutBox without changing this key leaves the button without its action.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(GalriNiaApp.class).getContext().getActionMap(GalriNiaAboutBox.class, this);
        btnAboutClose.setAction(actionMap.get("closeAboutBox"));
        btnAboutClose.setName("btnAboutClose"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // One column with the version heading and value side by side, and the button pushed to the
        // right edge by TRAILING.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblTitle)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblVersionHeading)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblVersion))
                    .addComponent(lblDescription)
                    .addComponent(btnAboutClose, javax.swing.GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        // Rows from top to bottom are title, version pair aligned on their text baseline,
        // description and button, separated by UNRELATED gaps.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblTitle)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblVersionHeading)
                    .addComponent(lblVersion))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblDescription)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnAboutClose)
                .addContainerGap())
        );

        // pack sets the size from the preferred sizes, and since the box is not resizable that
        // packed size is kept.
        pack();
    }

    /**
     * Closes the about box. showAboutBox shows the same box again on the next Help > About.
     */
    @Action
    public void closeAboutBox() {
        // dispose hides the window and frees its native peer but keeps the components and their
        // texts, so setVisible(true) on the same object rebuilds it unchanged.
        dispose();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton btnAboutClose;
    /**
     * Each label's text is set once in initComponents and not changed anywhere after that.
     */
    private javax.swing.JLabel lblDescription;
    private javax.swing.JLabel lblTitle;
    private javax.swing.JLabel lblVersion;
    private javax.swing.JLabel lblVersionHeading;
    // End of variables declaration
}
