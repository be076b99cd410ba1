/*
 * Lets the user view and edit the program's shared preferences in a dialog. The constructor copies
 * the conversion factor, threshold, alarm threshold, invert flag and chosen mixer out of the
 * static GalriNiaView.prefs map into the controls, and lists every mixer the sound system reports.
 * Nothing is written back while the dialog is open. The OK button's closePrefsDialog action copies
 * each control into the map, has GalriNiaView write the prefs, then disposes the dialog. Cancel or
 * the window's close button only disposes it and leaves the map as it was.
 */
package galrinia;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.jdesktop.application.Action;

/**
 * Preferences dialog. It copies values out of GalriNiaView.prefs, and only the OK action copies
 * edits back and saves them.
 */
public class GalriNiaPrefs extends javax.swing.JDialog {

    /**
     * Displays and allows changing of the user preferences, then writes them to disk.
     *
     * @param parent
     * @param modal
     */
    public GalriNiaPrefs(java.awt.Frame parent, boolean modal) {

        super(parent, modal);
        // initComponents creates every control, so it must run before the preference values are
        // loaded into them; the resource texts it sets on two of the fields are then replaced by
        // setValue below.
        initComponents();
        getRootPane().setDefaultButton(btnPrefsOK);

        // Put current prefs in the dialog
        ftfConvFac.setValue(GalriNiaView.prefs.get("convFac"));
        ftfThreshold.setValue(GalriNiaView.prefs.get("threshold"));
        ftfAlarmThreshold.setValue(GalriNiaView.prefs.get("alarm"));
        // The cast requires the stored invertSig entry to be a Boolean.
        cbxInvertSig.setSelected( (Boolean) GalriNiaView.prefs.get("invertSig"));

        Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
        
        // This clears the four placeholder items set in initComponents. In the now empty model,
        // the first name added becomes selected, so that mixer stays chosen when no name matches
        // the stored one.
        cbxMixerChoose.removeAllItems();
        for (Mixer.Info mixer : mixerInfo) {
            cbxMixerChoose.addItem(mixer.getName());
                                              
            // Matching uses exact, case-sensitive string equality with the stored mixer name.
            if (GalriNiaView.prefs.get("mixer").equals(mixer.getName()))
                cbxMixerChoose.setSelectedItem(mixer.getName());
        }

    }

    /** This method is called from within the constructor to
     * initialize the form.
     */

    private void initComponents() {

        pnlPrefs = new javax.swing.JPanel();
        btnPrefsOK = new javax.swing.JButton();
        lblConvFac4 = new javax.swing.JLabel();
        lblMixerChoose = new javax.swing.JLabel();
        lblConvFac1 = new javax.swing.JLabel();
        cbxMixerChoose = new javax.swing.JComboBox<String>();
        lblConvFac2 = new javax.swing.JLabel();
        lblConvFac3 = new javax.swing.JLabel();
        btnCancel = new javax.swing.JButton();
        ftfThreshold = new javax.swing.JFormattedTextField();
        lblAlarmThreshold = new javax.swing.JLabel();
        ftfConvFac = new javax.swing.JFormattedTextField();
        ftfAlarmThreshold = new javax.swing.JFormattedTextField();
        cbxInvertSig = new javax.swing.JCheckBox();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("dlgPrefs"); // NOI18N
        setResizable(false);

        pnlPrefs.setName("pnlPrefs"); // NOI18N

        // The action map binds each @Action method of this instance under its method name, which
        // the two setAction calls look up; renaming closePrefsDialog or cancelPrefsDialog would
        // leave the buttons without an action.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(GalriNiaApp.class).getContext().getActionMap(GalriNiaPrefs.class, this);
        btnPrefsOK.setAction(actionMap.get("closePrefsDialog"));
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(GalriNiaApp.class).getContext().getResourceMap(GalriNiaPrefs.class);
        // setText comes after setAction so that the resource text set here takes the place of any
        // text the action gave the button.
        btnPrefsOK.setText(resourceMap.getString("btnPrefsOK.text"));
        btnPrefsOK.setName("btnPrefsOK");

        lblConvFac4.setText(resourceMap.getString("lblConvFac4.text"));
        lblConvFac4.setName("lblConvFac4");

        lblMixerChoose.setText(resourceMap.getString("lblMixerChoose.text"));
        lblMixerChoose.setName("lblMixerChoose");

        lblConvFac1.setText(resourceMap.getString("lblConvFac1.text"));
        lblConvFac1.setName("lblConvFac1");

        // These placeholder items are removed and replaced with real mixer names in the
        // constructor.
        cbxMixerChoose.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        cbxMixerChoose.setToolTipText(resourceMap.getString("cbxMixerChoose.toolTipText"));
        cbxMixerChoose.setName("cbxMixerChoose"); // NOI18N

        lblConvFac2.setText(resourceMap.getString("lblConvFac2.text"));
        lblConvFac2.setName("lblConvFac2");

        lblConvFac3.setText(resourceMap.getString("lblConvFac3.text"));
        lblConvFac3.setName("lblConvFac3");

        btnCancel.setAction(actionMap.get("cancelPrefsDialog"));
        btnCancel.setText(resourceMap.getString("btnCancel.text"));
        btnCancel.setName("btnCancel");

        // The percent formatter shows and parses the fraction times 100, with no decimals by
        // default: typing 30% commits 0.3, and 0.255 shows as 26%.
        ftfThreshold.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(java.text.NumberFormat.getPercentInstance())));
        ftfThreshold.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        ftfThreshold.setText(resourceMap.getString("ftfThreshold.text")); // NOI18N
        ftfThreshold.setToolTipText(resourceMap.getString("ftfThreshold.toolTipText"));
        ftfThreshold.setName("ftfThreshold"); // NOI18N

        lblAlarmThreshold.setText(resourceMap.getString("lblAlarmThreshold.text")); // NOI18N
        lblAlarmThreshold.setName("lblAlarmThreshold"); // NOI18N

        // Shows digit grouping and up to five decimals, so 1234.5 appears as 1,234.5 and 0.1234567
        // as 0.12346.
        ftfConvFac.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#,##0.#####"))));
        ftfConvFac.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        ftfConvFac.setToolTipText(resourceMap.getString("ftfConvFac.toolTipText"));
        ftfConvFac.setCursor(new java.awt.Cursor(java.awt.Cursor.TEXT_CURSOR));
        ftfConvFac.setName("ftfConvFac"); // NOI18N

        // This field shows whole numbers only. closePrefsDialog reads its text rather than its
        // committed value.
        ftfAlarmThreshold.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
        ftfAlarmThreshold.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        ftfAlarmThreshold.setText(resourceMap.getString("ftfAlarmThreshold.text")); // NOI18N
        ftfAlarmThreshold.setToolTipText(resourceMap.getString("ftfAlarmThreshold.toolTipText")); // NOI18N
        ftfAlarmThreshold.setName("ftfAlarmThreshold"); // NOI18N

        cbxInvertSig.setText(resourceMap.getString("cbxInvertSig.text")); // NOI18N
        cbxInvertSig.setToolTipText(resourceMap.getString("cbxInvertSig.toolTipText")); // NOI18N
        cbxInvertSig.setAutoscrolls(true);
        cbxInvertSig.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        cbxInvertSig.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        cbxInvertSig.setName("cbxInvertSig"); // NOI18N
        cbxInvertSig.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        cbxInvertSig.setVerticalTextPosition(javax.swing.SwingConstants.TOP);

        javax.swing.GroupLayout pnlPrefsLayout = new javax.swing.GroupLayout(pnlPrefs);
        pnlPrefs.setLayout(pnlPrefsLayout);
        pnlPrefsLayout.setHorizontalGroup(
            pnlPrefsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlPrefsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlPrefsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblConvFac1, javax.swing.GroupLayout.Alignment.CENTER)
                    .addGroup(javax.swing.GroupLayout.Alignment.CENTER, pnlPrefsLayout.createSequentialGroup()
                        .addComponent(lblConvFac2)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(ftfConvFac, javax.swing.GroupLayout.PREFERRED_SIZE, 107, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblConvFac3))
                    .addComponent(lblConvFac4, javax.swing.GroupLayout.Alignment.CENTER, javax.swing.GroupLayout.PREFERRED_SIZE, 260, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(ftfThreshold, javax.swing.GroupLayout.Alignment.CENTER, javax.swing.GroupLayout.PREFERRED_SIZE, 107, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblMixerChoose, javax.swing.GroupLayout.Alignment.CENTER, javax.swing.GroupLayout.DEFAULT_SIZE, 290, Short.MAX_VALUE)
                    .addComponent(lblAlarmThreshold, javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(ftfAlarmThreshold, javax.swing.GroupLayout.Alignment.CENTER, javax.swing.GroupLayout.PREFERRED_SIZE, 134, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbxInvertSig, javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(cbxMixerChoose, 0, 290, Short.MAX_VALUE)
                    .addGroup(pnlPrefsLayout.createSequentialGroup()
                        .addComponent(btnCancel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 114, Short.MAX_VALUE)
                        .addComponent(btnPrefsOK, javax.swing.GroupLayout.PREFERRED_SIZE, 88, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // linkSize gives every member of a group the largest preferred width in that group. In the
        // third call below, all three fields take ftfAlarmThreshold's 134 instead of 107.
        pnlPrefsLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {lblConvFac2, lblConvFac3});

        // The two buttons share the larger of their preferred widths, so Cancel is at least as
        // wide as OK's 88.
        pnlPrefsLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {btnCancel, btnPrefsOK});

        pnlPrefsLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {ftfAlarmThreshold, ftfConvFac, ftfThreshold});

        pnlPrefsLayout.setVerticalGroup(
            pnlPrefsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlPrefsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblConvFac1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlPrefsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(ftfConvFac, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblConvFac3)
                    .addComponent(lblConvFac2))
                .addGap(18, 18, 18)
                .addComponent(lblConvFac4)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(ftfThreshold, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(lblMixerChoose)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbxMixerChoose, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(lblAlarmThreshold)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(ftfAlarmThreshold, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(cbxInvertSig)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlPrefsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnPrefsOK))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlPrefs, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlPrefs, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // pack sizes the non-resizable dialog to the preferred sizes laid out above.
        pack();
    }

    /**
     * Updates the preferences with new values the user may have changed, then writes the new values to disk.
     * Closes the preferences dialog and returns control to the main view.
     */
    
    @Action
    public void closePrefsDialog() {

        // The formatters commit a Long for a whole number and a Double otherwise; either is
        // stored as a Double.
        GalriNiaView.prefs.put("convFac", ((Number) ftfConvFac.getValue()).doubleValue());
        // getValue returns the field's last committed value, and the threshold is kept as a
        // fraction, for example 0.3 for 30%.
        GalriNiaView.prefs.put("threshold", ((Number) ftfThreshold.getValue()).doubleValue());
        // Stores the selected mixer name, the same string the constructor compares against when it
        // picks the selection.
        GalriNiaView.prefs.put("mixer", cbxMixerChoose.getSelectedItem());
        // Unlike the fields above, this parses the displayed text with Double.valueOf. Text that
        // is not a plain number makes it throw NumberFormatException before the remaining entries
        // are stored or written.
        GalriNiaView.prefs.put("alarm", Double.valueOf(ftfAlarmThreshold.getText()));
        GalriNiaView.prefs.put("invertSig", cbxInvertSig.isSelected());
        
        // The map is written only after all five entries have been updated, and only then does the
        // dialog close.
        GalriNiaView.writePrefs();
        dispose();
    }

    /**
     * Abandons any changes the user made to the preferences. Closes the preferences dialog and returns
     * control to the main view.
     */
    
    @Action
    public void cancelPrefsDialog() {
        // Nothing was copied into the prefs map while the dialog was open, so disposing alone
        // throws away the user's edits.
        dispose();
    }


    // Variables declaration - do not modify
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnPrefsOK;
    /**
     * The raw type, with its warning suppressed, lets this field hold the JComboBox<String>
     * created in initComponents.
     */
    @SuppressWarnings("rawtypes")
    private javax.swing.JComboBox cbxMixerChoose;
    private javax.swing.JCheckBox cbxInvertSig;
    private javax.swing.JFormattedTextField ftfAlarmThreshold;
    private javax.swing.JFormattedTextField ftfConvFac;
    private javax.swing.JFormattedTextField ftfThreshold;
    private javax.swing.JPanel pnlPrefs;
    private javax.swing.JLabel lblAlarmThreshold;
    private javax.swing.JLabel lblConvFac1;
    private javax.swing.JLabel lblConvFac2;
    private javax.swing.JLabel lblConvFac3;
    private javax.swing.JLabel lblConvFac4;
    private javax.swing.JLabel lblMixerChoose;
    // End of variables declaration
}
