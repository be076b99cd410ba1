/*
 * Shows a fixed-size alarm dialog and loops a sound from the moment it is built until the user
 * dismisses or closes it. The constructor lays out the form, makes the dismiss button the default
 * so Enter triggers it, then starts the looping clip held in alarmClip. Both the dismiss handler
 * and the window-closing handler stop that clip. The button also disposes the dialog, while a
 * close from the title bar relies on DISPOSE_ON_CLOSE.
 */
package galrinia;

public class GalriNiaAlarmBox extends javax.swing.JDialog {

    public GalriNiaAlarmBox(java.awt.Frame parent, boolean modal) {

        super(parent, modal);
        // The form has to be built before the next line, because btnAlarmDismiss only exists once
        // initComponents has run.
        initComponents();
        getRootPane().setDefaultButton(btnAlarmDismiss);        // Make Enter exit the alarm

        // Start the alarm sound
        java.net.URL alarmURL = this.getClass().getResource("/galrinia/resources/whoop.wav");
        // The resource path is absolute on the classpath, so the wav file must stay under
        // galrinia/resources.
        alarmClip = java.applet.Applet.newAudioClip(alarmURL);
        // loop() plays the clip over and over until stop() is called, which happens only in the
        // dismiss and window-closing handlers.
        alarmClip.loop();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */

    private void initComponents() {

        pnlAlarm = new javax.swing.JPanel();
        lpnAlarm = new javax.swing.JLayeredPane();
        lblAlarmExceeded = new javax.swing.JLabel();
        btnAlarmDismiss = new javax.swing.JButton();
        lblWhoopImage = new javax.swing.JLabel();

        // With DISPOSE_ON_CLOSE, formWindowClosing only needs to stop the sound; the dialog
        // disposes itself after the closing listeners have run.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("dlgAlarmBox");
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {

            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        pnlAlarm.setName("pnlAlarm"); // NOI18N

        lpnAlarm.setName("lpnAlarm"); // NOI18N

        // The label text, font and icon below come from this class's resource map in the running
        // GalriNiaApp, so that application instance must exist before the dialog is built.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(GalriNiaApp.class).getContext().getResourceMap(GalriNiaAlarmBox.class);

        lblAlarmExceeded.setFont(resourceMap.getFont("lblAlarmExceeded.font")); // NOI18N
        lblAlarmExceeded.setText(resourceMap.getString("lblAlarmExceeded.text"));
        lblAlarmExceeded.setName("lblAlarmExceeded");
        // The layered pane has no layout manager, so each child is placed by its absolute bounds;
        // this label lies across the image at y 70.
        lblAlarmExceeded.setBounds(20, 70, 260, 30);
        lpnAlarm.add(lblAlarmExceeded, javax.swing.JLayeredPane.DEFAULT_LAYER);

        btnAlarmDismiss.setText(resourceMap.getString("btnAlarmDismiss.text"));
        btnAlarmDismiss.setName("btnAlarmDismiss");
        btnAlarmDismiss.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAlarmDismissActionPerformed(evt);
            }
        });
        btnAlarmDismiss.setBounds(110, 230, 63, 30);
        lpnAlarm.add(btnAlarmDismiss, javax.swing.JLayeredPane.DEFAULT_LAYER);

        lblWhoopImage.setIcon(resourceMap.getIcon("lblWhoopImage.icon"));
        lblWhoopImage.setText(resourceMap.getString("lblWhoopImage.text"));
        lblWhoopImage.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        lblWhoopImage.setFocusable(false);
        lblWhoopImage.setName("lblWhoopImage");
        // The image fills the whole 293 by 273 pane. It is added last to the same layer at the
        // default position, so it sits behind the label and button added before it, and they stay
        // visible on top.
        lblWhoopImage.setBounds(0, 0, 293, 273);
        lpnAlarm.add(lblWhoopImage, javax.swing.JLayeredPane.DEFAULT_LAYER);

        javax.swing.GroupLayout pnlAlarmLayout = new javax.swing.GroupLayout(pnlAlarm);
        pnlAlarm.setLayout(pnlAlarmLayout);
        // Both groups fix the layered pane at 294 by 274, one pixel larger than the image each
        // way, and pack() below sizes the non-resizable dialog around it.
        pnlAlarmLayout.setHorizontalGroup(
            pnlAlarmLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(lpnAlarm, javax.swing.GroupLayout.PREFERRED_SIZE, 294, javax.swing.GroupLayout.PREFERRED_SIZE)
        );
        pnlAlarmLayout.setVerticalGroup(
            pnlAlarmLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(lpnAlarm, javax.swing.GroupLayout.PREFERRED_SIZE, 274, javax.swing.GroupLayout.PREFERRED_SIZE)
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(pnlAlarm, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(pnlAlarm, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        );

        pack();
    }

    /**
     * Handles clicks on the dismiss button.
     * Shuts off the alarm and clears the alarm screen
     *
     * @param evt Passed in from the event handler
     */
    private void btnAlarmDismissActionPerformed(java.awt.event.ActionEvent evt) {          //GEN-FIRST:event_btnAlarmDismissActionPerformed

        // The clip is not tied to the window, so disposing alone would leave it looping; it is
        // stopped first.
        alarmClip.stop();
        dispose();
    }//GEN-LAST:event_btnAlarmDismissActionPerformed

    /**
     * Handles clicks on the "x" window close button.
     * Shuts off the alarm; the dialog is disposed on close.
     *
     * @param evt
     */

    private void formWindowClosing(java.awt.event.WindowEvent evt) {             //GEN-FIRST:event_formWindowClosing
        // There is no dispose here because DISPOSE_ON_CLOSE closes the dialog once this listener
        // returns.
        alarmClip.stop();
    }

    /** The looping alarm sound.
     */

    public java.applet.AudioClip alarmClip = null;

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAlarmDismiss;
    private javax.swing.JLabel lblAlarmExceeded;
    private javax.swing.JLabel lblWhoopImage;
    private javax.swing.JLayeredPane lpnAlarm;
    private javax.swing.JPanel pnlAlarm;
    // End of variables declaration//GEN-END:variables
}
