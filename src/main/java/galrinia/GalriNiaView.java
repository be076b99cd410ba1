/*
 * Runs the main window of a pulse counter that reads 16-bit stereo audio from a chosen input mixer
 * and counts clicks on one channel. Train samples 20 seconds of signal to record its peak and
 * valley. Start derives a trigger level from them and, on a background thread, counts each run of
 * samples past that level as one pulse. Each second's count is shifted into a 600-slot history
 * that feeds the damped rate, the 3, 5 and 10 minute averages, a per-minute CSV log and an alarm
 * check. Preferences live in a shared static map and are saved as key = value lines after each
 * change.
 */
package galrinia;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The application's main frame.
 */
public class GalriNiaView extends FrameView 
{
    //resourceMap.getString() allows demand loading of a compound string from
    //the resource bundle referenced by the property resourcMap
    public ResourceMap resourceMap = getResourceMap();
    /**
     * Platform line separator. Every multi-line dialog message, log row and prefs line is built
     * with it, and wrap searches for it when breaking text.
     */
    public static String newLine = System.getProperty("line.separator");
    // Holds prefs for serialization
    public static HashMap<String, Object> prefs = new HashMap<String, Object>();
    /**
     * Joined to prefsFileHomePath to give the full prefs path, which readPrefs parses and
     * writePrefs rewrites in full.
     */
    public static String prefsFileName = ".GalriNia.prefs";
    /**
     * Also joined to prefsFileHomePath. logOpenClose opens it in append mode, so rows from earlier
     * sessions are kept.
     */
    public static String logFileName = "GalriNiaLog.csv";
    /**
     * The home directory with a trailing separator, so a file name can be appended to it directly.
     */
    public static String prefsFileHomePath = System.getProperty("user.home")
            + System.getProperty("file.separator");
    /**
     * The open log writer, or null while logging is off. logOpenClose sets and clears it,
     * checkLogging writes only while it is non-null, and both exit handlers close it.
     */
    public static FileWriter logFileWrtr = null;
    // one second of 16-bit stereo samples at 44.1 kHz
    public static byte[] audioByteArray = new byte[176400];
    // IO buffer for reading audio from mixer
    public ByteBuffer audioByteBuffer = ByteBuffer.wrap(audioByteArray);
    // Bins for 10 minutes of 1 second samples
    public static int[] secondsBin = new int[600];
    /**
     * Seconds counted since the last Reset; each pass of the count loop adds one. It decides which
     * averages are ready, holds off checkAlarm for the first four seconds and times checkLogging's
     * once-a-minute rows. Start does not clear it, so a Stop followed by a Start continues the
     * same history.
     */
    int secCount = 0;
    /**
     * Length of the current run of consecutive samples past the trigger level. It carries over
     * from one second's buffer to the next, so a pulse split across two reads is counted once.
     */
    int inCondCount = 0;
    /**
     * Pulses found in the second just read. updateDisplay pushes this value into secondsBin.
     */
    int curSecCount = 0;
    /**
     * The four state values are distinct, so setState's switch picks exactly one button layout and
     * getStateName maps each to its label.
     */
    public static final short cleared = 0;
    public static final short running = 1;
    public static final short paused = 2;
    public static final short training = 4;
    /**
     * Static and shared by the Swing thread and the worker threads. The count loop reads it after
     * each second to decide whether to go on, and Start, Stop and Train read it to ignore presses
     * that do not fit the current state.
     */
    public static  short state = cleared;
    /**
     * countThread is the thread of the latest run. An older run's thread ends once a newer one
     * replaces it.
     */
    Thread countThread = null;

    /**
     * Builds the widgets first, then loads the defaults and overlays the saved file, so every key
     * the code reads has a value even when the file lacks it. The widget defaults from
     * initComponents are then replaced by the loaded prefs.
     */
    public GalriNiaView(SingleFrameApplication app)
    {       
        super(app);
        initComponents();
        // disable resizing since the layout does not scale
        getFrame().setResizable(false);
        // build a default prefs
        initPrefs();
        // read prefs from serialized file
        readPrefs();
        // set the radio buttons based on prefs settings
        String strBtnVal = (String)prefs.get("channel");
        // A channel other than R or L leaves the Left button that initComponents selected. The
        // count and train code also treat any value other than R as the left channel.
        if (strBtnVal.equals("R"))
        {
            rbtnChanR.setSelected(true);
        }
        else if (strBtnVal.equals("L"))
        {
            rbtnChanL.setSelected(true);
        }
        strBtnVal = (String)prefs.get("dampRate");
        // A damp rate other than F, M or S leaves Medium selected, and getDampRate likewise falls
        // back to 10 seconds for it.
        if (strBtnVal.equals("F"))
        {
            rbtnRateFast.setSelected(true);
        }
        else if (strBtnVal.equals("M"))
        {
            rbtnRateMedium.setSelected(true);
        }
        else if (strBtnVal.equals("S"))
        {
            rbtnRateSlow.setSelected(true);
        }
        // The cast holds because initPrefs and readPrefs both store Boolean values under this key.
        cbxLogData.setSelected((Boolean)prefs.get("logEnable"));
        // opening the log file may unset the cbx
        logOpenClose();
        // Unlike logging, the alarm option opens nothing. checkAlarm reads the check box itself
        // each second.
        cbxAlarm.setSelected((Boolean)prefs.get("alarmEnable"));
    }

    /**
     * Bound by name through the action map in initComponents to the Help menu's about item.
     */
    @Action
    public void showAboutBox()
    {
        if (aboutBox == null)
        {
            JFrame mainFrame = GalriNiaApp.getApplication().getMainFrame();
            aboutBox = new GalriNiaAboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        GalriNiaApp.getApplication().show(aboutBox);
    }

    /**
     * Bound through the action map to both the Prefs button and the File menu's prefs item.
     * setState disables the button while a run or training is in progress.
     */
    @Action
    public void showPrefsDialog()
    {
        JFrame mainFrame = GalriNiaApp.getApplication().getMainFrame();
        prefsDialog = new GalriNiaPrefs(mainFrame, true);
        prefsDialog.setLocationRelativeTo(mainFrame);
        GalriNiaApp.getApplication().show(prefsDialog);
    }

    //This method is called from within the constructor to
    //initialize the form.
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents()
    {

        pnlMOAP = new javax.swing.JPanel();
        lblRateHeading = new javax.swing.JLabel();
        pnlRatesAvgs = new javax.swing.JPanel();
        pnlRateDisp = new javax.swing.JPanel();
        lblRateDisp1 = new javax.swing.JLabel();
        lblRateCPM = new javax.swing.JLabel();
        pnlAvgDisp = new javax.swing.JPanel();
        lblAvgDisp1 = new javax.swing.JLabel();
        lblAvgDisp2 = new javax.swing.JLabel();
        lblAvgDisp3 = new javax.swing.JLabel();
        lblAvgVal1 = new javax.swing.JLabel();
        lblAvgVal2 = new javax.swing.JLabel();
        lblAvgVal3 = new javax.swing.JLabel();
        pnlControls = new javax.swing.JPanel();
        pnlChannel = new javax.swing.JPanel();
        rbtnChanL = new javax.swing.JRadioButton();
        rbtnChanR = new javax.swing.JRadioButton();
        pnlDampRate = new javax.swing.JPanel();
        rbtnRateFast = new javax.swing.JRadioButton();
        rbtnRateMedium = new javax.swing.JRadioButton();
        rbtnRateSlow = new javax.swing.JRadioButton();
        pnlActions = new javax.swing.JPanel();
        btnTrain = new javax.swing.JButton();
        btnStart = new javax.swing.JButton();
        btnStop = new javax.swing.JButton();
        btnExit = new javax.swing.JButton();
        btnReset = new javax.swing.JButton();
        btnPrefs = new javax.swing.JButton();
        lblState = new javax.swing.JLabel();
        pnlOptions = new javax.swing.JPanel();
        cbxLogData = new javax.swing.JCheckBox();
        cbxAlarm = new javax.swing.JCheckBox();
        menuBar = new javax.swing.JMenuBar();
        javax.swing.JMenu fileMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem menuitemPrefs = new javax.swing.JMenuItem();
        javax.swing.JMenuItem exitMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenu helpMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem aboutMenuItem = new javax.swing.JMenuItem();
        btngrpChannel = new javax.swing.ButtonGroup();
        btngrpDampRate = new javax.swing.ButtonGroup();

        pnlMOAP.setName("pnlMOAP"); // NOI18N
        pnlMOAP.setRequestFocusEnabled(false);

        lblRateHeading.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        // This local resource map shadows the resourceMap field and supplies, by key, every text,
        // tooltip and font set below.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(galrinia.GalriNiaApp.class).getContext().getResourceMap(GalriNiaView.class);
        lblRateHeading.setText(resourceMap.getString("lblRateHeading.text")); // NOI18N
        lblRateHeading.setName("lblRateHeading"); // NOI18N

        pnlRatesAvgs.setName("pnlRatesAvgs"); // NOI18N

        pnlRateDisp.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        pnlRateDisp.setName("pnlRateDisp"); // NOI18N

        lblRateDisp1.setText(resourceMap.getString("lblRateDisp1.text")); // NOI18N
        lblRateDisp1.setName("lblRateDisp1"); // NOI18N

        lblRateCPM.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        lblRateCPM.setText(resourceMap.getString("lblRateCPM.text")); // NOI18N
        lblRateCPM.setName("lblRateCPM"); // NOI18N

        javax.swing.GroupLayout pnlRateDispLayout = new javax.swing.GroupLayout(pnlRateDisp);
        pnlRateDisp.setLayout(pnlRateDispLayout);
        pnlRateDispLayout.setHorizontalGroup(
            pnlRateDispLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlRateDispLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblRateDisp1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblRateCPM, javax.swing.GroupLayout.DEFAULT_SIZE, 312, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlRateDispLayout.setVerticalGroup(
            pnlRateDispLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlRateDispLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(lblRateDisp1)
                .addComponent(lblRateCPM))
        );

        pnlAvgDisp.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        pnlAvgDisp.setName("pnlAvgDisp"); // NOI18N

        lblAvgDisp1.setText(resourceMap.getString("lblAvgDisp1.text")); // NOI18N
        lblAvgDisp1.setName("lblAvgDisp1"); // NOI18N

        lblAvgDisp2.setText(resourceMap.getString("lblAvgDisp2.text")); // NOI18N
        lblAvgDisp2.setName("lblAvgDisp2"); // NOI18N

        lblAvgDisp3.setText(resourceMap.getString("lblAvgDisp3.text")); // NOI18N
        lblAvgDisp3.setName("lblAvgDisp3"); // NOI18N

        lblAvgVal1.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        lblAvgVal1.setText(resourceMap.getString("lblAvgVal1.text")); // NOI18N
        lblAvgVal1.setName("lblAvgVal1"); // NOI18N

        lblAvgVal2.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        lblAvgVal2.setText(resourceMap.getString("lblAvgVal2.text")); // NOI18N
        lblAvgVal2.setName("lblAvgVal2"); // NOI18N

        lblAvgVal3.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        lblAvgVal3.setText(resourceMap.getString("lblAvgVal3.text")); // NOI18N
        lblAvgVal3.setName("lblAvgVal3"); // NOI18N

        javax.swing.GroupLayout pnlAvgDispLayout = new javax.swing.GroupLayout(pnlAvgDisp);
        pnlAvgDisp.setLayout(pnlAvgDispLayout);
        pnlAvgDispLayout.setHorizontalGroup(
            pnlAvgDispLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlAvgDispLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlAvgDispLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(pnlAvgDispLayout.createSequentialGroup()
                        .addComponent(lblAvgDisp3)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblAvgVal3, javax.swing.GroupLayout.DEFAULT_SIZE, 277, Short.MAX_VALUE))
                    .addGroup(pnlAvgDispLayout.createSequentialGroup()
                        .addComponent(lblAvgDisp2)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblAvgVal2, javax.swing.GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE))
                    .addGroup(pnlAvgDispLayout.createSequentialGroup()
                        .addComponent(lblAvgDisp1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblAvgVal1, javax.swing.GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE)))
                .addContainerGap())
        );
        pnlAvgDispLayout.setVerticalGroup(
            pnlAvgDispLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlAvgDispLayout.createSequentialGroup()
                .addGroup(pnlAvgDispLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblAvgDisp1)
                    .addComponent(lblAvgVal1))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlAvgDispLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblAvgDisp2)
                    .addComponent(lblAvgVal2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlAvgDispLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblAvgDisp3)
                    .addComponent(lblAvgVal3)))
        );

        javax.swing.GroupLayout pnlRatesAvgsLayout = new javax.swing.GroupLayout(pnlRatesAvgs);
        pnlRatesAvgs.setLayout(pnlRatesAvgsLayout);
        pnlRatesAvgsLayout.setHorizontalGroup(
            pnlRatesAvgsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(pnlAvgDisp, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(pnlRateDisp, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        pnlRatesAvgsLayout.setVerticalGroup(
            pnlRatesAvgsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlRatesAvgsLayout.createSequentialGroup()
                .addComponent(pnlRateDisp, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlAvgDisp, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        pnlControls.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        pnlControls.setName("pnlControls"); // NOI18N

        pnlChannel.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("pnlChannel.border.title"))); // NOI18N
        pnlChannel.setToolTipText(resourceMap.getString("pnlChannel.toolTipText")); // NOI18N
        pnlChannel.setName("pnlChannel"); // NOI18N

        // Adding both channel buttons to one group makes Left and Right mutually exclusive. The
        // Left default set next is replaced by the constructor from prefs.
        btngrpChannel.add(rbtnChanL);
        rbtnChanL.setSelected(true);
        rbtnChanL.setText(resourceMap.getString("rbtnChanL.text")); // NOI18N
        rbtnChanL.setActionCommand(resourceMap.getString("rbtnChanL.actionCommand")); // NOI18N
        rbtnChanL.setName("rbtnChanL"); // NOI18N
        // Selecting Left stores L in prefs and saves the file at once. A running count loop picks
        // up the channel at the end of its current second.
        rbtnChanL.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                rbtnChanLActionPerformed(evt);
            }
        });

        btngrpChannel.add(rbtnChanR);
        rbtnChanR.setText(resourceMap.getString("rbtnChanR.text")); // NOI18N
        rbtnChanR.setActionCommand(resourceMap.getString("rbtnChanR.actionCommand")); // NOI18N
        rbtnChanR.setName("rbtnChanR"); // NOI18N
        rbtnChanR.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                rbtnChanRActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout pnlChannelLayout = new javax.swing.GroupLayout(pnlChannel);
        pnlChannel.setLayout(pnlChannelLayout);
        pnlChannelLayout.setHorizontalGroup(
            pnlChannelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlChannelLayout.createSequentialGroup()
                .addGroup(pnlChannelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(rbtnChanL)
                    .addComponent(rbtnChanR))
                .addContainerGap(33, Short.MAX_VALUE))
        );
        pnlChannelLayout.setVerticalGroup(
            pnlChannelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlChannelLayout.createSequentialGroup()
                .addComponent(rbtnChanL)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rbtnChanR)
                .addContainerGap(20, Short.MAX_VALUE))
        );

        pnlDampRate.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("pnlDampRate.border.title"))); // NOI18N
        pnlDampRate.setToolTipText(resourceMap.getString("pnlDampRate.toolTipText")); // NOI18N
        pnlDampRate.setName("pnlDampRate"); // NOI18N

        // The three damping buttons share their own group, separate from the channel group, so one
        // of each can be selected.
        btngrpDampRate.add(rbtnRateFast);
        rbtnRateFast.setText(resourceMap.getString("rbtnRateFast.text")); // NOI18N
        rbtnRateFast.setName("rbtnRateFast"); // NOI18N
        rbtnRateFast.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                rbtnRateFastActionPerformed(evt);
            }
        });

        btngrpDampRate.add(rbtnRateMedium);
        // Medium is the default only until the constructor applies the saved damp rate.
        rbtnRateMedium.setSelected(true);
        rbtnRateMedium.setText(resourceMap.getString("rbtnRateMedium.text")); // NOI18N
        rbtnRateMedium.setName("rbtnRateMedium"); // NOI18N
        rbtnRateMedium.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                rbtnRateMediumActionPerformed(evt);
            }
        });

        btngrpDampRate.add(rbtnRateSlow);
        rbtnRateSlow.setText(resourceMap.getString("rbtnRateSlow.text")); // NOI18N
        rbtnRateSlow.setName("rbtnRateSlow"); // NOI18N
        rbtnRateSlow.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                rbtnRateSlowActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout pnlDampRateLayout = new javax.swing.GroupLayout(pnlDampRate);
        pnlDampRate.setLayout(pnlDampRateLayout);
        pnlDampRateLayout.setHorizontalGroup(
            pnlDampRateLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlDampRateLayout.createSequentialGroup()
                .addGroup(pnlDampRateLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(rbtnRateFast)
                    .addComponent(rbtnRateMedium)
                    .addComponent(rbtnRateSlow))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pnlDampRateLayout.setVerticalGroup(
            pnlDampRateLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlDampRateLayout.createSequentialGroup()
                .addComponent(rbtnRateFast)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rbtnRateMedium)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rbtnRateSlow)
                .addContainerGap(20, Short.MAX_VALUE))
        );

        pnlActions.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("pnlActions.border.title"))); // NOI18N
        pnlActions.setName("pnlActions"); // NOI18N

        btnTrain.setText(resourceMap.getString("btnTrain.text")); // NOI18N
        btnTrain.setToolTipText(resourceMap.getString("btnTrain.toolTipText")); // NOI18N
        btnTrain.setName("btnTrain"); // NOI18N
        btnTrain.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnTrainActionPerformed(evt);
            }
        });

        btnStart.setText(resourceMap.getString("btnStart.text")); // NOI18N
        btnStart.setToolTipText(resourceMap.getString("btnStart.toolTipText")); // NOI18N
        btnStart.setName("btnStart"); // NOI18N
        btnStart.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnStartActionPerformed(evt);
            }
        });

        btnStop.setText(resourceMap.getString("btnStop.text")); // NOI18N
        btnStop.setToolTipText(resourceMap.getString("btnStop.toolTipText")); // NOI18N
        // Stop starts disabled because the state starts as cleared. From then on setState enables
        // and disables it.
        btnStop.setEnabled(false);
        btnStop.setName("btnStop"); // NOI18N
        btnStop.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnStopActionPerformed(evt);
            }
        });

        btnExit.setText(resourceMap.getString("btnExit.text")); // NOI18N
        btnExit.setName("btnExit"); // NOI18N
        btnExit.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnExitActionPerformed(evt);
            }
        });

        btnReset.setText(resourceMap.getString("btnReset.text")); // NOI18N
        btnReset.setToolTipText(resourceMap.getString("btnReset.toolTipText")); // NOI18N
        btnReset.setName("btnReset"); // NOI18N
        btnReset.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnResetActionPerformed(evt);
            }
        });

        // The action map links buttons and menu items to this class's @Action methods by name,
        // such as showPrefsDialog and showAboutBox.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(galrinia.GalriNiaApp.class).getContext().getActionMap(GalriNiaView.class, this);
        // The Prefs button runs showPrefsDialog through its action. The text set on the next line
        // replaces the label the action supplied.
        btnPrefs.setAction(actionMap.get("showPrefsDialog")); // NOI18N
        btnPrefs.setText(resourceMap.getString("btnPrefs.text")); // NOI18N
        btnPrefs.setToolTipText(resourceMap.getString("btnPrefs.toolTipText")); // NOI18N
        btnPrefs.setName("btnPrefs"); // NOI18N

        javax.swing.GroupLayout pnlActionsLayout = new javax.swing.GroupLayout(pnlActions);
        pnlActions.setLayout(pnlActionsLayout);
        pnlActionsLayout.setHorizontalGroup(
            pnlActionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlActionsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlActionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(btnPrefs)
                    .addComponent(btnTrain))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlActionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(pnlActionsLayout.createSequentialGroup()
                        .addComponent(btnStart)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnStop))
                    .addGroup(pnlActionsLayout.createSequentialGroup()
                        .addComponent(btnReset)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnExit)))
                .addContainerGap(15, Short.MAX_VALUE))
        );

        // Linking sizes makes all six action buttons as wide as the widest. The vertical link
        // below does the same for height.
        pnlActionsLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {btnExit, btnPrefs, btnReset, btnStart, btnStop, btnTrain});

        pnlActionsLayout.setVerticalGroup(
            pnlActionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlActionsLayout.createSequentialGroup()
                .addGroup(pnlActionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnStart)
                    .addComponent(btnTrain)
                    .addComponent(btnStop))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlActionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnPrefs)
                    .addComponent(btnReset)
                    .addComponent(btnExit))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnlActionsLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {btnExit, btnPrefs, btnReset, btnStart, btnStop, btnTrain});

        lblState.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblState.setText(resourceMap.getString("lblState.text")); // NOI18N
        lblState.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        lblState.setName("lblState"); // NOI18N

        pnlOptions.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("pnlOptions.border.title"))); // NOI18N
        pnlOptions.setName("pnlOptions"); // NOI18N

        cbxLogData.setText(resourceMap.getString("cbxLogData.text")); // NOI18N
        cbxLogData.setToolTipText(resourceMap.getString("cbxLogData.toolTipText")); // NOI18N
        cbxLogData.setName("cbxLogData"); // NOI18N
        // Ticking or unticking opens or closes the log file at once and saves the logEnable pref.
        cbxLogData.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                cbxLogDataActionPerformed(evt);
            }
        });

        cbxAlarm.setText(resourceMap.getString("cbxAlarm.text")); // NOI18N
        cbxAlarm.setToolTipText(resourceMap.getString("cbxAlarm.toolTipText")); // NOI18N
        cbxAlarm.setName("cbxAlarm"); // NOI18N
        cbxAlarm.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                cbxAlarmActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout pnlOptionsLayout = new javax.swing.GroupLayout(pnlOptions);
        pnlOptions.setLayout(pnlOptionsLayout);
        pnlOptionsLayout.setHorizontalGroup(
            pnlOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlOptionsLayout.createSequentialGroup()
                .addComponent(cbxLogData)
                .addGap(31, 31, 31)
                .addComponent(cbxAlarm)
                .addContainerGap(48, Short.MAX_VALUE))
        );
        pnlOptionsLayout.setVerticalGroup(
            pnlOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlOptionsLayout.createSequentialGroup()
                .addGroup(pnlOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cbxLogData)
                    .addComponent(cbxAlarm))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout pnlControlsLayout = new javax.swing.GroupLayout(pnlControls);
        pnlControls.setLayout(pnlControlsLayout);
        pnlControlsLayout.setHorizontalGroup(
            pnlControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlControlsLayout.createSequentialGroup()
                .addGap(12, 12, 12)
                .addGroup(pnlControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(pnlDampRate, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlChannel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addGroup(pnlControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pnlOptions, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlActions, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblState, javax.swing.GroupLayout.DEFAULT_SIZE, 237, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnlControlsLayout.setVerticalGroup(
            pnlControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlControlsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                    .addComponent(pnlChannel, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, pnlControlsLayout.createSequentialGroup()
                        .addComponent(lblState)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(pnlOptions, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pnlDampRate, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(pnlActions, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout pnlMOAPLayout = new javax.swing.GroupLayout(pnlMOAP);
        pnlMOAP.setLayout(pnlMOAPLayout);
        pnlMOAPLayout.setHorizontalGroup(
            pnlMOAPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlMOAPLayout.createSequentialGroup()
                .addGroup(pnlMOAPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(pnlMOAPLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(pnlMOAPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(pnlControls, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(pnlRatesAvgs, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addGroup(pnlMOAPLayout.createSequentialGroup()
                        .addGap(226, 226, 226)
                        .addComponent(lblRateHeading, javax.swing.GroupLayout.PREFERRED_SIZE, 142, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pnlMOAPLayout.setVerticalGroup(
            pnlMOAPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlMOAPLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblRateHeading)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlRatesAvgs, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlControls, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        menuBar.setMinimumSize(new java.awt.Dimension(72, 27));
        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setAction(actionMap.get("quit")); // NOI18N
        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        menuitemPrefs.setAction(actionMap.get("showPrefsDialog")); // NOI18N
        menuitemPrefs.setText(resourceMap.getString("menuitemPrefs.text")); // NOI18N
        menuitemPrefs.setActionCommand(resourceMap.getString("menuitemPrefs.actionCommand")); // NOI18N
        menuitemPrefs.setName("menuitemPrefs"); // NOI18N
        fileMenu.add(menuitemPrefs);

        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setFont(resourceMap.getFont("exitMenuItem.font")); // NOI18N
        exitMenuItem.setActionCommand(resourceMap.getString("exitMenuItem.actionCommand")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        // Besides the quit action, this listener flushes and closes the log, then ends the
        // process.
        exitMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                exitMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        // Hands the built panel and menu bar to the FrameView so that its frame shows them.
        setComponent(pnlMOAP);
        setMenuBar(menuBar);
    }// </editor-fold>                        

    /**
     * Training runs only from the cleared state, so a paused run must be Reset first. The dialogs
     * and about 22 seconds of reads happen on a separate thread, off the event dispatch thread.
     */
    private void btnTrainActionPerformed(ActionEvent evt)
    {                                         
        if (state != cleared)
        {
            return;
        }
        // The mixer stays <undefined> when initPrefs finds no input whose name matches its
        // keywords and no saved choice has replaced it.
        if (prefs.get("mixer").equals("<undefined>"))
        {
            JOptionPane.showMessageDialog(menuBar, "Please select an input device" + newLine + "in the prefs dialog, then retry."
                    , "warning - no input selected", JOptionPane.WARNING_MESSAGE);
            return;
        }
        Thread doTrain = new Thread("Train")
        {
            @Override
            public void run()
            {
                // The confirm dialog is shown from the worker thread. Cancelling or closing it
                // leaves the state cleared with nothing opened.
                if (JOptionPane.showConfirmDialog(menuBar, "Please connect the patch cord from the audio output of your"
                        + newLine + "Geiger Counter to the audio input jack of your computer. Turn"
                        + newLine + "the Geiger Counter on and use your computer's system input"
                        + newLine + "volume control to adjust the gain so that clicks have high"
                        + newLine + "amplitude but do not clip. Training will take 20 seconds."
                        + newLine + "Press OK to continue.", "Train confirmation"
                        , JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                {
                    return;
                }
                // Training disables every action button until the final setState(cleared).
                setState(training);
                // Little-endian reads match the format from getAudioFormat, whose bigEndian flag
                // is false.
                audioByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                AudioFormat mixerAudioFmt = getAudioFormat();
                DataLine.Info dataLineInfo = new DataLine.Info(TargetDataLine.class, mixerAudioFmt);
                Mixer audioMixer = AudioSystem.getMixer(getMixerInfo());
                TargetDataLine mixerDataLine = null;
                // Each frame is four bytes, the left sample then the right. The right channel's
                // sample therefore starts two bytes into each frame.
                int offset = (prefs.get("channel").equals("R")) ? 2 : 0;
                try
                {
                    // 352800 bytes is two seconds of line buffer at 176400 bytes per second.
                    mixerDataLine = (TargetDataLine) audioMixer.getLine(dataLineInfo);
                    // prime the pump
                    mixerDataLine.open(mixerAudioFmt, 352800);
                    mixerDataLine.start();
                }
                catch (LineUnavailableException aude)
                {
                    JOptionPane.showMessageDialog(menuBar, "Can't open audio mixer line." + newLine + aude.getMessage()
                            , "Audio error", JOptionPane.ERROR_MESSAGE);
                    setState(cleared);
                    return;
                }
                catch (IllegalArgumentException iae)
                {
                    // The exception text is wrapped at 40 characters so that a long message stays
                    // narrow in the dialog.
                    JOptionPane.showMessageDialog(menuBar, "Can't open audio mixer line." + newLine + wrap(iae.getMessage(), 40)
                            + newLine + "This probably means that you should select" + newLine
                            + "a different input mixer in the prefs dialog", "Audio error", JOptionPane.ERROR_MESSAGE);
                    setState(cleared);
                    return;
                }
                // allow time for prime to finish
                try
                {
                    // The half-second wait lets the started line gather data before available() is
                    // checked. An interrupt only ends the wait early.
                    Thread.sleep(500);
                }
                catch (InterruptedException ie)
                {
                }
                // If nothing is available after the wait, the line delivers no audio. Training
                // then skips the measurement but still stops and closes the line below.
                if (mixerDataLine.available() <= 0)
                {
                    JOptionPane.showMessageDialog(menuBar, "Unable to start the selected input line!"
                            + newLine + "Suggest you try a different input line" + newLine
                            + "in the prefs dialog", "Error - no audio input", JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    // prime the pump with two datalines worth
                    mixerDataLine.read(audioByteArray, 0, 176400);
                    // Both reads fill the same array and their data is discarded, so the 20
                    // measured seconds begin about two seconds after the line starts.
                    mixerDataLine.read(audioByteArray, 0, 176400);
                    // valley starts at the largest short and peak at the smallest, so the first
                    // sample read replaces both.
                    short valley = 32767;
                    short peak = -32768;
                    short iTemp = 0;
                    // sec runs from 1 to 20, so the status counts down from 20 seconds to go to 1.
                    for (int sec = 1; sec <= 20; sec++)
                    {
                        // update status display
                        paintStatus("Training " + (21 - sec) + " seconds to go");
                        // read one second's worth
                        mixerDataLine.read(audioByteArray, 0, 176400);
                        // Stepping four bytes visits each frame once: 176400 / 4 gives 44100
                        // samples of the chosen channel per second.
                        for (int index = 0; index < 176400; index += 4)
                        {
                            iTemp = audioByteBuffer.getShort(index + offset);
                            if (iTemp < valley)
                            {
                                valley = iTemp;
                            }
                            if (iTemp > peak)
                            {
                                peak = iTemp;
                            }
                        }
                    }
                    // A peak above 32750 or a valley below -32750 counts as clipping. The measured
                    // values are then not saved, so any earlier training stays in effect.
                    if (peak > 32750 || valley < -32750)
                    {
                        JOptionPane.showMessageDialog(menuBar, "Clipping has been detected" + newLine + peak + " "
                                + valley + newLine + "Suggest you adjust input level and Train again", "Warning - Clipping", JOptionPane.WARNING_MESSAGE);
                    }
                    // sanity check -- pulses may just declare themselves 
                    // above threshold, but if the difference between peak and
                    // valley is small, can tell right away that the signal
                    // is bad
                    else if (peak - valley < 6500)
                    {
                        // A span under 6500, for example peak 3000 and valley -2000 giving 5000,
                        // is treated as too weak. It likewise leaves the saved training unchanged.
                        JOptionPane.showMessageDialog(menuBar, "Low signal level detected." + newLine + peak + " "
                                + valley + newLine + "Suggest you check connections,"
                                + newLine + "check your mixer selection in Prefs,"
                                + newLine + "adjust input level and Train again."
                                , "Warning - Low Signal", JOptionPane.WARNING_MESSAGE);
                    }
                    else
                    {
                        // Only a signal that is neither clipped nor weak gets here. valley and
                        // peak become ampLo and ampHi, from which Start derives the trigger level.
                        prefs.put("ampLo", valley);
                        prefs.put("ampHi", peak);
                        // True when the peak is farther from zero than the valley, e.g. peak 20000
                        // and valley -9000. The count loop then looks for samples above the level
                        // instead of below it.
                        prefs.put("invertSig", (Math.abs(peak) > Math.abs(valley)));
                        // Saving at once lets the training survive a restart.
                        writePrefs();
                        String successMsg = "Training completed successfully";
                        if (Math.abs(peak) > Math.abs(valley))
                        {
                            successMsg += newLine + "Inverted signal detected.";
                        }
                        JOptionPane.showMessageDialog(menuBar, successMsg, "Training completed", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
                // Every branch after a successful open reaches these calls, including the no-input
                // case, so the line is stopped and closed before the state returns to cleared.
                mixerDataLine.stop();
                mixerDataLine.flush();
                mixerDataLine.close();
                setState(cleared);
            }
        };
        // The button handler returns at once, and all training work runs on the new thread.
        doTrain.start();
    }                                        

    /**
     * setState leaves Reset enabled only in the paused state. Reset wipes the history, so the
     * averages, the alarm warm-up and the minute timing for logging all start again from second
     * zero.
     */
    private void btnResetActionPerformed(ActionEvent evt)
    {                                         
        setState(cleared);
        // clear the bins
        for (int second = 0; second < secondsBin.length; second++)
        {
            secondsBin[second] = 0;
        }
        // set seconds counter to 0
        secCount = 0;
        // reset detect condition counter
        inCondCount = 0;
        // clear disp
        updateRate(lblRateCPM, -1f);
        // As with the rate display, each average gets -1, which updateRate shows as xxx.
        updateRate(lblAvgVal1, -1f);
        updateRate(lblAvgVal2, -1f);
        updateRate(lblAvgVal3, -1f);
    }                                        

    /**
     * Presses during running or training are ignored, so a run starts from cleared or paused. A
     * paused run resumes with its history and secCount intact.
     */
    private void btnStartActionPerformed(ActionEvent evt)
    {                                          
        if (state == running || state == training)
        {
            return;
        }
        // sanity check -- pulses may just declare themselves above threshold
        // but if difference between peak and valley too low, have a bad signal
        if ((Short) prefs.get("ampHi") > 32750
                || (Short) prefs.get("ampLo") < -32750
                || (Short) prefs.get("ampHi") - (Short) prefs.get("ampLo") < 6500)
        {
            // Reached, for example, with the defaults from initPrefs: ampHi -32768 minus ampLo
            // 32767 gives -65535, which is below 6500.
            JOptionPane.showMessageDialog(menuBar, "It appears that the software has not been"
                    + newLine + "properly Trained. Please (re)Train before running."
                    , "Warning - untrained", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The state becomes running before any older thread has ended. That thread sees
        // countThread change and stops after its current second.
        setState(running);
        // Captured before countThread is replaced below, so the new thread can join the run it
        // supersedes.
        final Thread lastCount = countThread;
        Thread doCount = new Thread("Count")
        {
            @Override
            public void run()
            {
                // After a Stop and Start within one second the last run's thread is still reading.
                // It ends at the end of that second, and this run begins after it.
                if (lastCount != null)
                {
                    try
                    {
                        lastCount.join();
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
                // Longest run of consecutive samples past the level during this run. A run of five
                // or more triggers the warning at the end.
                int maxCondCount = 0;
                audioByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                AudioFormat mixerAudioFmt = getAudioFormat();
                DataLine.Info dataLineInfo = new DataLine.Info(TargetDataLine.class, mixerAudioFmt);
                Mixer audioMixer = AudioSystem.getMixer(getMixerInfo());
                short condLimit = 0;
                // The level sits a threshold fraction of the trained span in from the side the
                // pulses swing toward. With ampLo -10000, ampHi 12000 and threshold 0.25 the span
                // is 22000. The normal case gives -10000 + 5500 = -4500 and the inverted case
                // 12000 - 5500 = 6500.
                if ((Boolean) prefs.get("invertSig"))
                {
                    condLimit = (short) ((Short) prefs.get("ampHi")
                            - (Double) prefs.get("threshold")
                            * ((Short) prefs.get("ampHi")
                            - (Short) prefs.get("ampLo")));
                }
                else
                {
                    condLimit = (short) ((Short) prefs.get("ampLo")
                            + (Double) prefs.get("threshold")
                            * ((Short) prefs.get("ampHi")
                            - (Short) prefs.get("ampLo")));
                }
                // 2 selects the right sample in each four-byte frame, 0 the left.
                int offset = (prefs.get("channel").equals("R")) ? 2 : 0;
                // Reset so that a run left open when the last run stopped is not carried into this
                // one.
                inCondCount = 0;
                short iTemp = 0;
                try
                {
                    TargetDataLine mixerDataLine = (TargetDataLine) audioMixer.getLine(dataLineInfo);
                    mixerDataLine.open(mixerAudioFmt, 352800);
                    // flush out any cruft in input bfr
                    mixerDataLine.stop();
                    mixerDataLine.flush();
                    mixerDataLine.start();
                    // prime the pump with two datalines worth
                    mixerDataLine.read(audioByteArray, 0, 176400);
                    mixerDataLine.read(audioByteArray, 0, 176400);
                    // The loop only sees a state change, or a newer run, after it finishes the
                    // current one-second read. A Stop therefore takes up to a second to take
                    // effect.
                    while (state == running && countThread == this)
                    {
                        // read one second's worth
                        mixerDataLine.read(audioByteArray, 0, 176400);
                        // init curSecCount
                        curSecCount = 0;
                        // The polarity is tested once per second, outside the sample loop. The two
                        // loops differ only in the direction of the comparison.
                        if ((Boolean) prefs.get("invertSig"))
                        {
                            for (int index = 0; index < 176400; index += 4)
                            {
                                iTemp = audioByteBuffer.getShort(index + offset);
                                // A sample past the level extends the current run. The run's first
                                // sample adds one pulse and later ones only lengthen it. For
                                // example, samples in, in, out, in form runs of 2 and 1, which
                                // makes two pulses.
                                if (iTemp > condLimit)
                                {
                                    inCondCount++;
                                    if (inCondCount == 1)
                                    {
                                        curSecCount++;
                                    }
                                    if (inCondCount > maxCondCount)
                                    {
                                        maxCondCount = inCondCount;
                                    }
                                }
                                else
                                {
                                    // Any sample back on the quiet side ends the run, so the next
                                    // crossing counts as a new pulse.
                                    inCondCount = 0;
                                }
                            }
                        }
                        else
                        {
                            for (int index = 0; index < 176400; index += 4)
                            {
                                iTemp = audioByteBuffer.getShort(index + offset);
                                // Mirror of the inverted loop: in this case, samples below the
                                // level are inside a pulse.
                                if (iTemp < condLimit)
                                {
                                    inCondCount++;
                                    if (inCondCount == 1)
                                    {
                                        curSecCount++;
                                    }
                                    if (inCondCount > maxCondCount)
                                    {
                                        maxCondCount = inCondCount;
                                    }
                                }
                                else
                                {
                                    inCondCount = 0;
                                }
                            }
                        }
                        // secCount is raised before updateDisplay, so rateSeconds is not asked for
                        // zero seconds. It also places the log rows on seconds 60, 120 and so on.
                        secCount++;
                        // These run on this worker thread. updateDisplay and checkAlarm pass their
                        // widget changes to the event dispatch thread.
                        updateDisplay();
                        checkLogging();
                        checkAlarm();
                        // Reading the channel again each second lets a radio-button change take
                        // effect from the next second.
                        offset = (prefs.get("channel").equals("R")) ? 2 : 0;
                    }
                    mixerDataLine.stop();
                    mixerDataLine.flush();
                    mixerDataLine.close();
                    // The line is closed before the state becomes paused. A newer run keeps its
                    // state.
                    if (countThread == this)
                    {
                        setState(paused);
                    }
                }
                catch (LineUnavailableException | IllegalArgumentException aude)
                {
                    // A failure to open the line ends this run in the paused state with the
                    // history kept, so Start can be tried again.
                    JOptionPane.showMessageDialog(menuBar, "Can't read audio mixer line." + newLine + aude.getMessage()
                            , "Audio error", JOptionPane.ERROR_MESSAGE);
                    setState(paused);
                    return;
                }
                // The warning is shown at most once per run, after the loop ends. Five samples at
                // 44100 per second last about 113 microseconds.
                if (maxCondCount >= 5)
                {
                    JOptionPane.showMessageDialog(menuBar, "Signal processing during this run suggests" + newLine
                            + "that there may be clipping. Suggest you" + newLine
                            + "decrease external volume control and re-train.", "Warning - may be clipping", JOptionPane.WARNING_MESSAGE);
                }
            }
        };
        // countThread is set before start, so the new thread's loop test countThread == this holds
        // from its first check.
        countThread = doCount;
        doCount.start();
    }                                         

    /**
     * Stop only changes the state. The count thread notices at the end of its current second,
     * closes the line and sets paused again.
     */
    private void btnStopActionPerformed(ActionEvent evt)
    {                                        
        if (state != running)
        {
            return;
        }
        setState(paused);
    }                                       

    /**
     * Each radio handler stores its letter and rewrites the whole prefs file at once.
     */
    private void rbtnChanLActionPerformed(ActionEvent evt)
    {                                        
        prefs.put("channel", "L");
        writePrefs();
    }                                       

    /**
     * Same as Left but with R. The count loop switches offset to 2 at the next second.
     */
    private void rbtnChanRActionPerformed(ActionEvent evt)
    {                                        
        prefs.put("channel", "R");
        writePrefs();
    }                                       

    /**
     * F selects the 5-second damping window in getDampRate.
     */
    private void rbtnRateFastActionPerformed(ActionEvent evt)
    {                                             
        prefs.put("dampRate", "F");
        writePrefs();
    }                                            

    /**
     * M selects the 10-second damping window.
     */
    private void rbtnRateMediumActionPerformed(ActionEvent evt)
    {                                                
        prefs.put("dampRate", "M");
        writePrefs();
    }                                               

    /**
     * S selects the 20-second damping window.
     */
    private void rbtnRateSlowActionPerformed(ActionEvent evt)
    {                                             
        prefs.put("dampRate", "S");
        writePrefs();
    }                                            

    /**
     * logOpenClose updates logEnable before the file is written. The saved value therefore matches
     * the box, even when opening fails and the box is unticked.
     */
    private void cbxLogDataActionPerformed(ActionEvent evt)
    {                                           
        logOpenClose();
        writePrefs();
    }                                          

    /**
     * Flushes and closes the log before exiting so that its last rows reach the disk. A failed
     * close is ignored and the exit goes ahead. Prefs need no save here, since each change already
     * wrote them.
     */
    private void btnExitActionPerformed(ActionEvent evt)
    {                                        
        if (logFileWrtr != null)
        {
            try
            {
                logFileWrtr.flush();
                logFileWrtr.close();
                logFileWrtr = null;
            }
            catch (IOException ioe)
            {
            }
        }
        System.exit(0);
    }                                       

    /**
     * The same shutdown as the Exit button, reached from the File menu.
     */
    private void exitMenuItemActionPerformed(ActionEvent evt)
    {                                             
        if (logFileWrtr != null)
        {
            try
            {
                logFileWrtr.flush();
                logFileWrtr.close();
                logFileWrtr = null;
            }
            catch (IOException ioe)
            {
            }
        }
        System.exit(0);
    }                                            

    /**
     * Stores and saves the box state. checkAlarm itself reads the check box, not this pref.
     */
    private void cbxAlarmActionPerformed(ActionEvent evt)
    {                                         
        prefs.put("alarmEnable", cbxAlarm.isSelected());
        writePrefs();
    }                                        

    /**
     * The about box is built on first use and then reused. The prefs dialog is built anew on each
     * opening, so it shows the prefs as they are. alarmBox is replaced each time an alarm fires.
     */
    public static JDialog aboutBox = null;
    public static JDialog prefsDialog = null;
    public static JDialog alarmBox = null;
    // Variables declaration - do not modify                     
    private javax.swing.JButton btnExit;
    private javax.swing.JButton btnPrefs;
    private javax.swing.JButton btnReset;
    private javax.swing.JButton btnStart;
    private javax.swing.JButton btnStop;
    private javax.swing.JButton btnTrain;
    private javax.swing.ButtonGroup btngrpChannel;
    private javax.swing.ButtonGroup btngrpDampRate;
    /**
     * Public and static, unlike the other widgets. The constructor sets it from prefs and
     * checkAlarm reads it every second.
     */
    public static javax.swing.JCheckBox cbxAlarm;
    private javax.swing.JCheckBox cbxLogData;
    private javax.swing.JLabel lblAvgDisp1;
    private javax.swing.JLabel lblAvgDisp2;
    private javax.swing.JLabel lblAvgDisp3;
    private javax.swing.JLabel lblAvgVal1;
    private javax.swing.JLabel lblAvgVal2;
    private javax.swing.JLabel lblAvgVal3;
    private javax.swing.JLabel lblRateCPM;
    private javax.swing.JLabel lblRateDisp1;
    private javax.swing.JLabel lblRateHeading;
    private javax.swing.JLabel lblState;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JPanel pnlActions;
    private javax.swing.JPanel pnlAvgDisp;
    private javax.swing.JPanel pnlChannel;
    private javax.swing.JPanel pnlControls;
    private javax.swing.JPanel pnlDampRate;
    private javax.swing.JPanel pnlMOAP;
    private javax.swing.JPanel pnlOptions;
    private javax.swing.JPanel pnlRateDisp;
    private javax.swing.JPanel pnlRatesAvgs;
    private javax.swing.JRadioButton rbtnChanL;
    private javax.swing.JRadioButton rbtnChanR;
    private javax.swing.JRadioButton rbtnRateFast;
    private javax.swing.JRadioButton rbtnRateMedium;
    private javax.swing.JRadioButton rbtnRateSlow;

    // End of variables declaration                   
    private void initPrefs()
    {
        // Clearing first makes the map hold exactly these defaults before readPrefs overlays the
        // saved values.
        prefs.clear();
        // set default values
        prefs.put("threshold", Double.valueOf(0.25));
        // ampLo starts at the largest short and ampHi at the smallest. The span is therefore
        // negative, and Start refuses to run until Train stores real values.
        prefs.put("ampLo", Short.parseShort("32767"));
        prefs.put("ampHi", Short.parseShort("-32768"));
        // convFac scales counts per minute into the second display column, so 88 CPM with 0.01
        // shows 0.880.
        prefs.put("convFac", Double.valueOf(0.01));
        prefs.put("channel", "R");
        prefs.put("dampRate", "M");
        // Alarm level in counts per minute, compared in checkAlarm with the damped rate.
        prefs.put("alarm", 100.0d);
        prefs.put("alarmEnable", Boolean.FALSE);
        prefs.put("logEnable", Boolean.FALSE);
        prefs.put("invertSig", Boolean.FALSE);
        prefs.put("mixer", "<undefined>");
        // Picks the first mixer whose upper-cased name contains one of four keywords. If none
        // matches, the mixer stays <undefined> and Train asks the user to choose one.
        Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
        for (Mixer.Info mixer : mixerInfo)
        {
            String tempMixerName = mixer.getName().toUpperCase();
            if (tempMixerName.contains("DEFAULT") || tempMixerName.contains("CAPTURE")
                    || tempMixerName.contains("LINE IN") || tempMixerName.contains("EXTERNAL MIC"))
            {
                prefs.put("mixer", mixer.getName());
                break;
            }
        }
    }

    /**
     * Only keys named in the file change, so the defaults from initPrefs remain for the others.
     * With no file, the current map is written out so that one exists.
     */
    public static void readPrefs()
    {
        // deserialize if the file exists
        if ((new File(prefsFileHomePath + prefsFileName)).exists())
        {
            // key = value lines
            String regex = "^\\s*([\\d\\w]+)\\s*=\\s*(.+?)\\s*$";
            // compile the pattern matcher
            Pattern keyValuePattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            String ioLine = "";
            try (BufferedReader prefsFileBufRdr = new BufferedReader(new FileReader(prefsFileHomePath + prefsFileName)))
            {
                while ((ioLine = prefsFileBufRdr.readLine()) != null)
                {
                    // The pattern captures a word key and a value without surrounding spaces, so
                    // "threshold = 0.25 " gives the key threshold and the value 0.25. On a line
                    // that does not match, replaceFirst returns the line unchanged, so both parts
                    // equal the whole line.
                    Matcher keyValueMatcher = keyValuePattern.matcher(ioLine);
                    String keyWord = keyValueMatcher.replaceFirst("$1");
                    String valueString = keyValueMatcher.replaceFirst("$2");
                    // Keys match in any letter case, and unrecognised keys are skipped.
                    if (keyWord.equalsIgnoreCase("threshold"))
                    {
                        prefs.put("threshold", Double.parseDouble(valueString));
                    }
                    else if (keyWord.equalsIgnoreCase("ampLo"))
                    {
                        prefs.put("ampLo", Short.parseShort(valueString));
                    }
                    else if (keyWord.equalsIgnoreCase("ampHi"))
                    {
                        prefs.put("ampHi", Short.parseShort(valueString));
                    }
                    else if (keyWord.equalsIgnoreCase("convFac"))
                    {
                        prefs.put("convFac", Double.parseDouble(valueString));
                    }
                    else if (keyWord.equalsIgnoreCase("channel"))
                    {
                        // Upper-casing lets r or l in the file pass the R and L tests elsewhere.
                        prefs.put("channel", valueString.toUpperCase());
                    }
                    else if (keyWord.equalsIgnoreCase("dampRate"))
                    {
                        prefs.put("dampRate", valueString.toUpperCase());
                    }
                    else if (keyWord.equalsIgnoreCase("mixer"))
                    {
                        // The mixer name is kept as written, because getMixerInfo compares it
                        // exactly against the system's mixer names.
                        prefs.put("mixer", valueString);
                    }
                    else if (keyWord.equalsIgnoreCase("alarm"))
                    {
                        prefs.put("alarm", Double.parseDouble(valueString));
                    }
                    else if (keyWord.equalsIgnoreCase("alarmEnable"))
                    {
                        // parseBoolean gives false for anything other than true in any case, so
                        // these three keys cannot throw.
                        prefs.put("alarmEnable", Boolean.parseBoolean(valueString));
                    }
                    else if (keyWord.equalsIgnoreCase("logEnable"))
                    {
                        prefs.put("logEnable", Boolean.parseBoolean(valueString));
                    }
                    else if (keyWord.equalsIgnoreCase("invertSig"))
                    {
                        prefs.put("invertSig", Boolean.parseBoolean(valueString));
                    }
                }
            }
            // A value that does not parse ends the reading. The keys not yet read keep their
            // defaults.
            catch (IOException | NumberFormatException ioe)
            {
                // The dialog has no parent because this static method has no frame of its own.
                JOptionPane.showMessageDialog(null, "Error reading preferences file" + newLine + ioe.getMessage()
                        , "IO Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        else
        {
            // With no file yet, the defaults are written so that the next start finds one.
            writePrefs();
        }
    }

    /**
     * Rewrites the whole file from the map, one key = value line per entry, in the map's iteration
     * order. Each value's toString form is what readPrefs parses back, e.g. a Short as 12000 and a
     * Boolean as true.
     */
    public static void writePrefs()
    {
        try
        {
            // A FileWriter opened without the append flag replaces the previous contents.
            FileWriter prefsFileWrtr = new FileWriter(prefsFileHomePath + prefsFileName);
            Iterator<String> prefsIter = prefs.keySet().iterator();
            while (prefsIter.hasNext())
            {
                String keyWord = prefsIter.next();
                prefsFileWrtr.write(keyWord + " = " + prefs.get(keyWord) + newLine);
            }
            prefsFileWrtr.flush();
            prefsFileWrtr.close();
        }
        catch (IOException ioe)
        {
            JOptionPane.showMessageDialog(null, "Error writing preferences file" + newLine + ioe.getMessage()
                    , "IO Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
    }

    /**
     * Every line in this class is opened with this format. At 44100 frames per second of two
     * 16-bit samples, each frame is 4 bytes and each second 176400 bytes.
     */
    public static AudioFormat getAudioFormat()
    {
        float sampleRate = 44100.0F;
        int sampleSizeInBits = 16;
        int channels = 2;
        boolean signed = true;
        boolean bigEndian = false;
        return new AudioFormat(sampleRate, sampleSizeInBits, channels,
                signed, bigEndian);
    }

    /**
     * Compares the saved mixer name exactly with the system's current mixers. When none matches,
     * it shows a warning and returns null to the caller.
     */
    private Mixer.Info getMixerInfo()
    {
        // return the selected mixer
        Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
        for (Mixer.Info mixer : mixerInfo)
        {
            if (prefs.get("mixer").equals(mixer.getName()))
            {
                return mixer;
            }
        }
        JOptionPane.showMessageDialog(menuBar, "Mixer " + prefs.get("mixer") + " not found"
                + newLine + "Please select a mixer in the Preferences dialog"
                , "Warning - mixer", JOptionPane.WARNING_MESSAGE);
        return null;
    }

    /**
     * Moves every bin one slot older, dropping the value at index 599, and puts the newest count
     * at index 0.
     */
    public void shiftSeconds(int shiftIn)
    {
        // Walking from the top down copies each value before its slot is overwritten.
        for (int second = secondsBin.length - 1; second > 0; second--)
        {
            secondsBin[second] = secondsBin[second - 1];
        }
        secondsBin[0] = shiftIn;
    }

    /**
     * Sums the newest numSecs bins, indices 0 to numSecs - 1. numSecs must not exceed 600.
     */
    public int sumSeconds(int numSecs)
    {
        int sumSecs = 0;
        for (int sec = 0; sec < numSecs; sec++)
        {
            sumSecs += secondsBin[sec];
        }
        return sumSecs;
    }

    /**
     * Mean count per second over the newest numSecs bins. Callers multiply by 60 for counts per
     * minute, e.g. 45 counts over 180 seconds gives 0.25 × 60 = 15.
     */
    public float avgSeconds(int numSecs)
    {
        return (float) sumSeconds(numSecs) / numSecs;
    }

    /**
     * Weighted mean whose weights fall linearly, from numSecs for the newest second down to 1 for
     * the oldest. For numSecs 5 and bins 3,0,1,2,0 the weights are 5,4,3,2,1, sumFac is 15 and the
     * weighted sum is 15+0+3+4+0 = 22. The result is 22 / 15 ≈ 1.47 per second, about 88 per
     * minute.
     */
    public float rateSeconds(int numSecs)
    {
        int sumFac = 0;
        int sumSecs = 0;
        int fac = numSecs;
        for (int second = 0; second < numSecs; second++)
        {
            sumSecs += secondsBin[second] * fac;
            // fac-- adds the current weight, then lowers it for the next, older second.
            sumFac += fac--;
        }
        return (float) sumSecs / sumFac;
    }

    /**
     * Labels for lblState. unknown covers any value outside the four state constants.
     */
    public String getStateName()
    {
        if (state == cleared)
        {
            return "cleared";
        }
        if (state == running)
        {
            return "running";
        }
        if (state == paused)
        {
            return "paused";
        }
        if (state == training)
        {
            return "training...";
        }
        return "unknown";
    }

    /**
     * The static field changes at once so that worker threads see it, while the button update is
     * queued for the event dispatch thread. The queued task reads the field rather than locState,
     * so it shows whatever state is current when it runs.
     */
    public void setState(final short locState)
    {
        state = locState;
        //repaint the GUI on the EDT
        Runnable updateButtons = new Runnable()
        {
            public void run()
            {
                switch (state)
                {
                    case cleared:
                        btnStart.setEnabled(true);
                        btnStop.setEnabled(false);
                        btnReset.setEnabled(false);
                        btnTrain.setEnabled(true);
                        btnPrefs.setEnabled(true);
                        break;
                    case running:
                        btnStart.setEnabled(false);
                        btnStop.setEnabled(true);
                        btnReset.setEnabled(false);
                        btnTrain.setEnabled(false);
                        btnPrefs.setEnabled(false);
                        break;
                    case paused:
                        btnStart.setEnabled(true);
                        btnStop.setEnabled(false);
                        btnReset.setEnabled(true);
                        btnTrain.setEnabled(true);
                        btnPrefs.setEnabled(true);
                        break;
                    // Training disables all five buttons, so neither a run nor a second training
                    // can start while the line is in use.
                    case training:
                        btnStart.setEnabled(false);
                        btnStop.setEnabled(false);
                        btnReset.setEnabled(false);
                        btnTrain.setEnabled(false);
                        btnPrefs.setEnabled(false);
                        break;
                }
                // Every state change also replaces any running or training text in the status
                // label.
                paintStatus(getStateName());
            }
        };
        SwingUtilities.invokeLater(updateButtons);
    }

    /**
     * Queues the label change on the event dispatch thread, so worker threads can call this
     * directly.
     */
    public void paintStatus(final String status)
    {
        Runnable updateStatus = new Runnable()
        {
            public void run()
            {
                lblState.setText(status);
                lblState.repaint();
            }
        };
        SwingUtilities.invokeLater(updateStatus);
    }

    /**
     * A negative CPM marks a value not yet available and shows xxx. Otherwise the label shows CPM
     * to one decimal and CPM times convFac to three, right-aligned in fields of 15 and 18
     * characters. For 88 CPM and convFac 0.01 the second number is 0.880.
     */
    public void updateRate(final JLabel label, final float CPM)
    {
        Runnable updateStatus = new Runnable()
        {
            public void run()
            {
                if (CPM < 0.0F)
                {
                    label.setText("xxx");
                }
                else
                {
                    label.setText(String.format("%15.1f%18.3f",
                            CPM, (Double) prefs.get("convFac") * CPM));
                }
                label.repaint();
            }
        };
        SwingUtilities.invokeLater(updateStatus);
    }

    /**
     * Length of the damping window in seconds: F gives 5, S gives 20, and M or any other value
     * gives 10.
     */
    public int getDampRate()
    {
        //"F", "M", "S"
        int secs = 10;
        String sDampRate = (String) prefs.get("dampRate");
        if (sDampRate.equals("F"))
        {
            secs = 5;
        }
        else if (sDampRate.equals("S"))
        {
            secs = 20;
        }
        return secs;
    }

    /**
     * Called once a second by the count loop. After five seconds of data it computes the same
     * damped rate as updateDisplay and queues an alarm box when that rate reaches the alarm level
     * in prefs.
     */
    public void checkAlarm()
    {
        if (secCount < 5)
        {
            return;
        }
        final float locRate;
        if (cbxAlarm.isSelected())
        {
            // While an alarm box is showing, no new one is opened.
            if (alarmBox != null && alarmBox.isShowing())
            {
                return;
            }
            // Before a full window has passed, only the seconds so far are weighted. For example,
            // at second 7 with Slow damping, rateSeconds(7) is used instead of rateSeconds(20).
            int dampSecs = getDampRate();
            if (secCount < dampSecs)
            {
                locRate = rateSeconds(secCount) * 60;
            }
            else
            {
                locRate = rateSeconds(dampSecs) * 60;
            }
            // The test is >=, so a rate exactly at the alarm level fires. While a box stays open
            // no new one is queued. Once it is closed, another can follow a second later.
            if (locRate >= (Double) prefs.get("alarm"))
            {
                // The alarm box is built later on the event dispatch thread, so the count loop does
                // not wait for it.
                Runnable doAlarm = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        JFrame mainFrame = GalriNiaApp.getApplication().getMainFrame();
                        // Each alarm builds a fresh box and stores it in alarmBox, so the next
                        // check can see whether it is still showing.
                        alarmBox = new GalriNiaAlarmBox(mainFrame, false);
                        alarmBox.setLocationRelativeTo(mainFrame);
                        GalriNiaApp.getApplication().show(alarmBox);
                    }
                };
                SwingUtilities.invokeLater(doAlarm);
            }
        }
    }

    /**
     * Writes one row at each whole minute of counting when logging is on. The row holds a GMT
     * timestamp as yyyyMMddHHmmss, the count over the last 60 seconds and that count times
     * convFac. A count of 30 with convFac 0.01 ends the row with ,30,0.300.
     */
    public synchronized void checkLogging()
    {
        if (secCount % 60 == 0 && logFileWrtr != null)
        {
            try
            {
                // The per-second mean over the last minute, times 60, is the total counted in that
                // minute.
                int avg = (int) (avgSeconds(60) * 60);
                logFileWrtr.append(String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS,%2$d,%3$.3f",
                        Calendar.getInstance(TimeZone.getTimeZone("GMT")),
                        avg, (Double) prefs.get("convFac") * avg) + newLine);
                // Each row reaches the file as it is written, not only when the log closes.
                logFileWrtr.flush();
            }
            catch (IOException ioe)
            {
                // A failed write shows an error but leaves the writer open, so the next minute
                // writes again.
                JOptionPane.showMessageDialog(menuBar, "Error writing log file" + newLine + ioe.getMessage()
                        , "Error - log file write", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Called once per second by the count loop, after secCount is raised. It pushes the second's
     * pulses into the history and shows the damped rate. Each of the 3, 5 and 10 minute averages
     * appears only once that many seconds have been counted, with xxx shown before then.
     */
    public void updateDisplay()
    {
        final float locRate;
        int dampSecs = getDampRate();
        // save the current count and push old secs down the bin list
        shiftSeconds(curSecCount);
        // While fewer seconds than the window have been counted, rateSeconds covers only those, so
        // unfilled bins do not pull the rate down.
        if (secCount < dampSecs)
        {
            locRate = rateSeconds(secCount) * 60;
        }
        else
        {
            locRate = rateSeconds(dampSecs) * 60;
        }
        updateRate(lblRateCPM, locRate);
        // 180, 300 and 600 seconds give the 3, 5 and 10 minute averages. 600 is the full length of
        // secondsBin.
        updateRate(lblAvgVal1, (secCount < 180) ? -1f : avgSeconds(180) * 60);
        updateRate(lblAvgVal2, (secCount < 300) ? -1f : avgSeconds(300) * 60);
        updateRate(lblAvgVal3, (secCount < 600) ? -1f : avgSeconds(600) * 60);
        paintStatus("running " + secCount + " secs");
    }

    /**
     * Brings the log writer into line with the check box. It opens the file when the box is ticked
     * and no writer exists, and closes it when the box is unticked and a writer exists; otherwise
     * it does nothing. In every case logEnable ends equal to the box, and the caller then saves
     * it.
     */
    private synchronized void logOpenClose()
    {
        // open or close the log file as required. checkLogging holds the same lock, so the log
        // is not closed in the middle of a row.
        if (cbxLogData.isSelected() && logFileWrtr == null)
        {
            try
            {
                // The true flag appends, so new rows follow those from earlier sessions.
                logFileWrtr = new FileWriter(prefsFileHomePath + logFileName, true);
            }
            catch (IOException ioe)
            {
                JOptionPane.showMessageDialog(menuBar, "Error opening log file" + newLine + ioe.getMessage()
                        , "Error - log file open", JOptionPane.ERROR_MESSAGE);
                logFileWrtr = null;
                // Unticking the box on failure keeps the box, the writer and the logEnable pref in
                // agreement.
                cbxLogData.setSelected(false);
                return;
            }
        }
        else if (!cbxLogData.isSelected() && logFileWrtr != null)
        {
            try
            {
                logFileWrtr.flush();
                logFileWrtr.close();
                logFileWrtr = null;
            }
            catch (IOException ioe)
            {
                // The writer is dropped even when close fails, so a later tick opens a new one.
                logFileWrtr = null;
                JOptionPane.showMessageDialog(menuBar, ioe.getMessage()
                        , "Error - close log file", JOptionPane.ERROR_MESSAGE);
            }
        }
        prefs.put("logEnable", cbxLogData.isSelected());
    }

    /**
     * Breaks text into lines of at most len characters, preferring the last space, tab or hyphen,
     * and recurses on the remainder. For example, wrap("abc def ghi", 5) breaks at the space at
     * index 3 and then again, giving abc, def and ghi on three lines.
     */
    public static String wrap(String in, int len)
    {
        in = in.trim();
        // stop the wrap recursion
        if (in.length() < len)
        {
            return in;
        }
        // if there is a newLine before len is reached, break there and
        //  wrap the rest of the string on its own
        if ((in.substring(0, len)).contains(newLine))
        {
            // A separator within the first len characters ends the line there, and a second
            // newLine leaves a blank line before the rest. The + 1 skips one character of the
            // separator, and the trim at the next level drops any that is left.
            return in.substring(0, (in.indexOf(newLine))).trim()
                    + newLine + newLine + wrap(in.substring(in.indexOf(newLine) + 1), len);
        }
        // find last white space or hyphen
        int place = Math.max(Math.max(in.lastIndexOf(" ", len), in.lastIndexOf("\t", len)),
                in.lastIndexOf("-", len));
        // no break point found, so break hard at len
        if (place <= 0)
        {
            // With no space, tab or hyphen after index 0, the text is cut at exactly len
            // characters.
            place = len;
        }
        // return the string up to the break point, then wrap the rest
        return in.substring(0, place).trim() + newLine + wrap(in.substring(place), len);
    }
}
