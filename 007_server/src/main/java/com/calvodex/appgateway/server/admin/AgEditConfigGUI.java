/*
 * Shows an undecorated, draggable Swing window for editing the primary remote server settings and
 * importing a certificate. Hostname, WSS port and HTTPS port are read from ConfigurationProperties
 * into text fields when the form is built. Save writes the three fields back through
 * ConfigurationProperties and persists them. A timer-driven install flow swaps the content area
 * for a progress view, and halfway through it imports the chosen certificate, fills the shared
 * static serverDetails object and hands the selected file's contents to AgInstaller.getInstance.
 * The constructor must run initComponents before setup, because setup's null content-pane layout
 * and centring rely on the bounds and components that initComponents has already set.
 */
package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.server.resources.ConfigurationProperties;
import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.inout.ConsoleOut;
import com.calvodex.appgateway.shared.utils.inout.FileUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.UnknownHostException;
import java.util.logging.Level;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class AgEditConfigGUI extends javax.swing.JFrame {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgInstaller.class.getName());

    /**
     * Base directory for every image path; "server.dir" wins only when isValid accepts it, so an
     * unset property or the literal text "null" falls back to "server.home".
     */
    private static String serverhome = isValid(System.getProperty("server.dir")) ? System.getProperty("server.dir") : System.getProperty("server.home");
    /**
     * Pointer position inside the frame at the last mouse press, written by the press listener and
     * read by the drag listener in setup.
     */
    int xOffset;
    int yOffset;
    /**
     * Install input file, passed to the install handler when the Install button is clicked.
     */
    File selectedFile;
    String systemPath;

    /**
     * Static, so every instance of this frame and any caller in the package share one object; the
     * install tick fills its host and ports before calling the installer.
     */
    static AGServerDetails serverDetails = new AGServerDetails();

    /**
     * Creates new form AgEditConfigGUI
     */
    public AgEditConfigGUI() {
        initComponents();
        setup();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        // Sets a static flag on AppGatewayStarter that stays true for the rest of the JVM; nothing
        // in this class resets it.
        AppGatewayStarter.fromInstallerUI = true;

        shieldPanel = new javax.swing.JPanel();
        shieldimgLabel = new javax.swing.JLabel();
        parentPanel = new javax.swing.JPanel();
        pamImgLabel = new javax.swing.JLabel();
        contentPanel = new javax.swing.JPanel();
        installPathText = new javax.swing.JTextField();
        installationPanel = new javax.swing.JPanel();
        serverdetailsPanel = new javax.swing.JPanel();
        serverDetailsLabel = new javax.swing.JLabel();
        serverDetailsText = new javax.swing.JLabel();
        serverNameLabel = new javax.swing.JLabel();
        serverNameText = new javax.swing.JTextField();
        wssportLabel = new javax.swing.JLabel();
        wssportText = new javax.swing.JTextField();
        saveText = new javax.swing.JButton();
        installBtn = new javax.swing.JButton();
        serverDetailsCancelBtn = new javax.swing.JButton();
        httpPortLabel = new javax.swing.JLabel();
        httpPortText = new javax.swing.JTextField();
        progressPanel = new javax.swing.JPanel();
        progressText = new javax.swing.JLabel();
        installprogressbar = new javax.swing.JProgressBar();
        titlebarPanel = new javax.swing.JPanel();
        pamtextLabel = new javax.swing.JLabel();
        closeBtn = new javax.swing.JButton();
        backImgLabel = new javax.swing.JLabel();
        importCertLabel = new javax.swing.JLabel();
        importCertTextField = new javax.swing.JTextField();
        importCertBrowseBtn = new javax.swing.JButton();

        // Image paths are built from serverhome at run time; if the file is missing, ImageIcon
        // yields an empty icon, so the label shows no image and nothing is thrown.
        shieldimgLabel.setIcon(new javax.swing.ImageIcon(serverhome + File.separator + "images" + File.separator + "new-install-shield.png")); // NOI18N
        shieldimgLabel.setText("jLabel1");

        javax.swing.GroupLayout shieldPanelLayout = new javax.swing.GroupLayout(shieldPanel);
        shieldPanel.setLayout(shieldPanelLayout);
        shieldPanelLayout.setHorizontalGroup(
            shieldPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(shieldPanelLayout.createSequentialGroup()
                .addGap(37, 37, 37)
                .addComponent(shieldimgLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 188, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(626, Short.MAX_VALUE))
        );
        shieldPanelLayout.setVerticalGroup(
            shieldPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(shieldPanelLayout.createSequentialGroup()
                .addGap(25, 25, 25)
                .addComponent(shieldimgLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 345, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(456, Short.MAX_VALUE))
        );

        parentPanel.setBackground(new java.awt.Color(255, 255, 255));

        pamImgLabel.setBackground(new java.awt.Color(255, 255, 255));
        pamImgLabel.setIcon(new javax.swing.ImageIcon(serverhome + File.separator + "images" + File.separator + "new-install-shield.png")); // NOI18N

        // A CardLayout with a single card makes the server details panel fill the content area;
        // the install handler later replaces that card with the progress panel.
        contentPanel.setLayout(new java.awt.CardLayout());

        serverdetailsPanel.setBackground(new java.awt.Color(255, 255, 255));

        serverDetailsLabel.setFont(new java.awt.Font("Liberation Sans", 1, 18)); // NOI18N
        serverDetailsLabel.setText("");

        serverDetailsText.setText("Enter your server details");

        serverNameLabel.setFont(new java.awt.Font("Liberation Sans", 0, 16)); // NOI18N
        serverNameLabel.setForeground(new java.awt.Color(102, 102, 102));
        serverNameLabel.setText("Server Name/IP Address");

        wssportLabel.setFont(new java.awt.Font("Liberation Sans", 0, 16)); // NOI18N
        wssportLabel.setForeground(new java.awt.Color(102, 102, 102));
        wssportLabel.setText("WSS Port");

        saveText.setText("Save");
        saveText.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveTextActionPerformed(evt);
            }
        });

        installBtn.setBackground(new java.awt.Color(0, 102, 204));
        installBtn.setForeground(new java.awt.Color(255, 255, 255));
        installBtn.setText("Install");
        installBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                installBtnActionPerformed(evt, selectedFile);
            }
        });

        serverDetailsCancelBtn.setText("Cancel");
        serverDetailsCancelBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                serverDetailsCancelBtnActionPerformed(evt);
            }
        });

        httpPortLabel.setFont(new java.awt.Font("Liberation Sans", 0, 16)); // NOI18N
        httpPortLabel.setForeground(new java.awt.Color(102, 102, 102));
        httpPortLabel.setText("HTTPS Port");

        importCertLabel.setFont(new java.awt.Font("Liberation Sans", 0, 16)); // NOI18N
        importCertLabel.setForeground(new java.awt.Color(102, 102, 102));
        importCertLabel.setText("Import Certificate");

        importCertTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {

            }
        });

        // The fields are prefilled with the stored values, so Save writes back every field even if
        // the user changed only one of them.
        String serverName = (String) ConfigurationProperties.get("remote.server.primary.hostname");
        String wssPort = (String) ConfigurationProperties.get("remote.server.primary.port.wss");
        String httpsPort = (String) ConfigurationProperties.get("remote.server.primary.port.http");

        serverNameText.setText(serverName);
        wssportText.setText(wssPort);
        httpPortText.setText(httpsPort);

        importCertBrowseBtn.setText("Browse");
        importCertBrowseBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importCertBrowseBtnActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout serverdetailsPanelLayout = new javax.swing.GroupLayout(serverdetailsPanel);
        serverdetailsPanel.setLayout(serverdetailsPanelLayout);
        // Horizontally the Save and Cancel buttons sit right-aligned on their own row, while the
        // labels and text fields share one leading column with a default width of 275, with Browse
        // to the right of it.
        serverdetailsPanelLayout.setHorizontalGroup(
                serverdetailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(serverdetailsPanelLayout.createSequentialGroup()
                                .addGroup(serverdetailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, serverdetailsPanelLayout.createSequentialGroup()
                                                .addGap(0, 215, Short.MAX_VALUE)
                                                .addComponent(saveText)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(serverDetailsCancelBtn))
                                        .addGroup(serverdetailsPanelLayout.createSequentialGroup()
                                                .addContainerGap()
                                                .addGroup(serverdetailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                                        .addComponent(serverNameLabel)
                                                        .addComponent(serverNameText, javax.swing.GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE)
                                                        .addComponent(wssportText, javax.swing.GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE)
                                                        .addComponent(httpPortText, javax.swing.GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE)
                                                        .addComponent(wssportLabel)
                                                        .addComponent(httpPortLabel)
                                                        .addComponent(importCertTextField))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(importCertBrowseBtn)
                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addContainerGap())
                        .addGroup(serverdetailsPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(importCertLabel)
                                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically the fields stack top to bottom, the certificate field and Browse share a
        // baseline, and a fixed 70-pixel gap separates them from the Save and Cancel row.
        serverdetailsPanelLayout.setVerticalGroup(
                serverdetailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(serverdetailsPanelLayout.createSequentialGroup()
                                .addComponent(serverNameLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(serverNameText, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(wssportLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(wssportText, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(httpPortLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(httpPortText, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(importCertLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGroup(serverdetailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(importCertTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(importCertBrowseBtn))
                                .addGap(70, 70, 70)
                                .addGroup(serverdetailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(saveText, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(serverDetailsCancelBtn, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)))
        );

        // The card name is only a constraint for CardLayout; this class never switches cards by
        // name.
        contentPanel.add(serverdetailsPanel, "card2");

        titlebarPanel.setBackground(new java.awt.Color(255, 255, 255));

        pamtextLabel.setText("CalvoDex PAM360 ApplicationGateway");

        closeBtn.setIcon(new javax.swing.ImageIcon(serverhome + File.separator + "images" + File.separator + "close-116-16.png")); // NOI18N
        closeBtn.setBorder(null);
        closeBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeBtnActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout titlebarPanelLayout = new javax.swing.GroupLayout(titlebarPanel);
        titlebarPanel.setLayout(titlebarPanelLayout);
        titlebarPanelLayout.setHorizontalGroup(
            titlebarPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(titlebarPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pamtextLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(closeBtn, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        titlebarPanelLayout.setVerticalGroup(
            titlebarPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(titlebarPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(titlebarPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(titlebarPanelLayout.createSequentialGroup()
                        .addComponent(pamtextLabel)
                        .addGap(0, 10, Short.MAX_VALUE))
                    .addComponent(closeBtn, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        javax.swing.GroupLayout parentPanelLayout = new javax.swing.GroupLayout(parentPanel);
        parentPanel.setLayout(parentPanelLayout);
        // Horizontally the side image takes 214 pixels and the content area 436, with a flexible
        // gap between them, and the title bar spans the full width above both.
        parentPanelLayout.setHorizontalGroup(
            parentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(parentPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pamImgLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 214, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(contentPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 436, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
            .addComponent(titlebarPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(parentPanelLayout.createSequentialGroup()
                .addGap(241, 241, 241)
                .addComponent(serverDetailsLabel)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically the title bar comes first, then the content area, fixed at 408 pixels, beside
        // the side image.
        parentPanelLayout.setVerticalGroup(
            parentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, parentPanelLayout.createSequentialGroup()
                .addComponent(titlebarPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(parentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(parentPanelLayout.createSequentialGroup()
                        .addComponent(serverDetailsLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(contentPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 408, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(parentPanelLayout.createSequentialGroup()
                        .addComponent(pamImgLabel)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );

        // Swing paints a component with a lower index on top, so adding parentPanel before
        // backImgLabel keeps the form above the splash background.
        getContentPane().add(parentPanel);
        // Absolute bounds take effect because setup later sets the content pane layout to null;
        // the form is placed at (153, 98) inside the background.
        parentPanel.setBounds(153, 98, 670, 520);

        backImgLabel.setBackground(new java.awt.Color(255, 255, 255));
        backImgLabel.setIcon(new javax.swing.ImageIcon(serverhome + File.separator + "images" + File.separator + "Splashscreen.png")); // NOI18N
        getContentPane().add(backImgLabel);
        // The background label is 1003x738, a little larger than the 996x735 frame, so its right
        // and bottom edges are clipped.
        backImgLabel.setBounds(0, 0, 1003, 738);

        // Gives the frame its size before setup calls setLocationRelativeTo, which needs a known
        // size to centre the window on screen.
        setBounds(0, 0, 996, 735);
    }
    /**
     * Runs after initComponents, and its order matters: the decoration must be turned off before
     * the frame becomes displayable, and the null layout lets the setBounds calls already made in
     * initComponents decide the positions.
     */
    private void setup() {
        // Applies only to a window-manager close request; the Close, Cancel and Save handlers call
        // dispose directly, so this setting does not run on those paths.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        setUndecorated(true);
        getContentPane().setLayout(null);
        // With no title bar, these two listeners let the user drag the window by any part of it.
        addMouseListener (new MouseAdapter(){
            public void mousePressed(MouseEvent e){
                xOffset = e.getX();
                yOffset = e.getY();
            }
        });

        addMouseMotionListener(new MouseAdapter() {
            public void mouseDragged(MouseEvent e) {
                // Subtracting the press offset keeps the grabbed point under the cursor: a press
                // at (40, 10) inside the frame, dragged to screen point (500, 300), moves the
                // frame to (460, 290).
                int newX = e.getXOnScreen() - xOffset;
                int newY = e.getYOnScreen() - yOffset;
                setLocation(newX, newY);
            }
        });

    }

    /**
     * Handles Save by checking that the properties file exists, storing the three field values and
     * persisting them, then closing the window whatever the outcome.
     */
    private void saveTextActionPerformed(ActionEvent evt) {
        // Reads the "server.home" property directly rather than serverhome, so "server.dir" plays
        // no part in this existence check.
        File file = new File( System.getProperty( "server.home" ) + File.separator + "conf"+File.separator+"configuration.properties");
        // This path does not create the file; when it is missing, only an error is shown and
        // nothing is stored.
        if (!file.exists()) JOptionPane.showMessageDialog(null, "Configure first to edit properties", "Error", JOptionPane.ERROR_MESSAGE);
        else {
            ConfigurationProperties.set("remote.server.primary.hostname", serverNameText.getText());
            ConfigurationProperties.set("remote.server.primary.port.wss", wssportText.getText());
            ConfigurationProperties.set("remote.server.primary.port.http", httpPortText.getText());
           // Persists the values set just above; the returned flag alone decides which dialog
           // appears.
           boolean isUpdated= ConfigurationProperties.updatePropertyInFile();
           if (isUpdated)  JOptionPane.showMessageDialog(null, "Configuration edited successfully!", "Success", JOptionPane.PLAIN_MESSAGE);
           else JOptionPane.showMessageDialog(null, "Exception occured while editing!", "Error", JOptionPane.ERROR_MESSAGE);
        }
        // Runs after either dialog, including the missing-file error, so the user must reopen the
        // window to try again.
        this.dispose();
    }

    /**
     * Swaps the form for the progress view, then drives a 0-to-100 counter with a Swing timer; the
     * real install work runs on one tick, at 50, and the window closes on the tick at 100.
     */
    private void installBtnActionPerformed(ActionEvent evt,File selectedFile) {

        // The old card is removed and the progress panel added, and each change is followed by
        // repaint and revalidate so the swap appears at once.
        contentPanel.removeAll();
        contentPanel.repaint();
        contentPanel.revalidate();
        contentPanel.add(progressPanel);
        contentPanel.repaint();
        contentPanel.revalidate();

        // Counter values 0 to 100 give 101 ticks; at 80 ms each, the run lasts about 8 seconds,
        // and the install step comes about 4 seconds in.
        int maxProgress = 100;
        int delay = 80; // Set the delay in milliseconds

        Timer timer = new Timer(delay, new ActionListener() {
            // The counter lives in this anonymous listener, so each click starts a new timer with
            // its own counter starting at 0.
            private int progress = 0;
            String text;
            @Override
            public void actionPerformed(ActionEvent e) {
                // Stops any work once the counter has passed 100.
                if (progress <= maxProgress) {
                    text = "Getting instance";
                    installprogressbar.setValue(progress);
                    progressText.setText(text);
                    // Runs once, when the counter is exactly 50; Timer fires on the event dispatch
                    // thread, so the window does not respond while the installer call below is
                    // running.
                    if (progress == 50) {
                        text = "installing";
                        // The certificate import is optional; if it fails, only an error dialog
                        // appears and the install continues.
                        if (!importCertTextField.getText().isEmpty()){
                         try {
                           AgControlPanel.importCertToKeystore(importCertTextField.getText(),serverhome);
                         } catch (Exception exception){
                             JOptionPane.showMessageDialog(null, "Provide valid certificate", "Error", JOptionPane.ERROR_MESSAGE);
                         }
                        }
                        // Every later install step depends on the file existing; if it does not,
                        // they are skipped and the counter still runs to the success dialog at
                        // 100.
                        if (selectedFile.exists()) {
                            // An empty field leaves the host name already held by the shared
                            // serverDetails object unchanged.
                            if (!serverNameText.getText().isEmpty()) {
                                serverDetails.setHostName(serverNameText.getText());
                            }
                            if (!wssportText.getText().isEmpty()) {
                                try {
                                    // parseLong validates the text before it is stored: "8443" is
                                    // stored as 8443L, while "84a3" throws NumberFormatException
                                    // and ends up in the error dialog.
                                    Long.parseLong(wssportText.getText());
                                    serverDetails.setWssPort(Long.valueOf((wssportText.getText())));
                                } catch (NumberFormatException ex) {
                                    JOptionPane.showMessageDialog(null, "Invalid wss port number: ",
                                            "Error", JOptionPane.ERROR_MESSAGE);
                                    // Throwing ends this tick at once, so the installer call and
                                    // the file deletion below do not run.
                                    throw new RuntimeException();
                                }
                            }
                            if (!httpPortText.getText().isEmpty()) {
                                try {
                                    Long.parseLong(httpPortText.getText());
                                    serverDetails.setHttpPort(Long.valueOf((httpPortText.getText())));
                                } catch (NumberFormatException ex) {
                                    JOptionPane.showMessageDialog(null, "Invalid https port number: ", "Error", JOptionPane.ERROR_MESSAGE);
                                    throw new RuntimeException();
                                }
                            }
                            // Reads the selected file through FileUtils and passes its contents to
                            // AgInstaller.getInstance.
                            try {
                                AgInstaller.getInstance(FileUtils.nio.fileReader(selectedFile));
                            } catch (SSLHandshakeException exception) {
                                JOptionPane.showMessageDialog(null, "Import certificate to continue further!", "Error", JOptionPane.ERROR_MESSAGE);
                                // Each failure branch shows a message, closes the window, logs the
                                // message at INFO level and then throws to end the tick.
                                dispose();
                                LOGGER.log(Level.INFO, "Exception occured" + exception.getMessage());
                                throw new RuntimeException();
                            } catch (UnknownHostException exception) {
                                JOptionPane.showMessageDialog(null, "Unknown HostName!", "Error", JOptionPane.ERROR_MESSAGE);
                                dispose();
                                LOGGER.log(Level.INFO, "Exception occured" + exception.getMessage());
                                throw new RuntimeException();
                            } catch (Exception exception) {
                                JOptionPane.showMessageDialog(null, "Error occurred,check logs!", "Error", JOptionPane.ERROR_MESSAGE);
                                dispose();
                                LOGGER.log(Level.INFO, "Exception occured" + exception.getMessage());
                                throw new RuntimeException();
                            }
                            // The input file is deleted only after getInstance returns without an
                            // exception.
                            selectedFile.delete();
                            ConsoleOut.println("Successfully configured and start the server !!!.");
                        }
                    }
                    // The final tick, reached only when no earlier tick threw; the timer is
                    // stopped through the event source because the local timer variable cannot be
                    // used inside its own listener initializer.
                    if (progress == maxProgress) {
                        // Writes the completion text into the WSS port field.
                        wssportText.setText("Configuration done successfully!");
                        ((Timer) e.getSource()).stop();
                        JOptionPane.showMessageDialog(null, "Configuration done successfully!", "Success", JOptionPane.PLAIN_MESSAGE);
                        contentPanel.removeAll();
                        contentPanel.repaint();
                        contentPanel.revalidate();
                        dispose();
                    }

                    // The increment comes after the checks, so the checks for 50 and 100 each see
                    // the counter before it moves on.
                    progress++;
                }
            }
        });
        timer.start();
    }


    private void closeBtnActionPerformed(ActionEvent evt) {
        this.dispose();
    }

    /**
     * Opens a modal file chooser and copies the absolute path of the chosen file into the
     * certificate field; cancelling leaves the field as it was.
     */
    private void importCertBrowseBtnActionPerformed(ActionEvent evt) {
        JFileChooser fileChooser = new JFileChooser();
        int returnValue = fileChooser.showOpenDialog(null);
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            File certFile = fileChooser.getSelectedFile();
            importCertTextField.setText(certFile.getAbsolutePath());
        }
    }

    /**
     * Closes the window without saving; the field values are not written anywhere.
     */
    private void serverDetailsCancelBtnActionPerformed(ActionEvent evt) {
        this.dispose();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel; if it is not available, stay with the default look and feel. */
        try {
            // Uses Nimbus when it is installed and stops at the first match; otherwise the default
            // look and feel stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // A failure to set the look and feel is only logged, and the form still opens with the
            // default look and feel.
            java.util.logging.Logger.getLogger(AGInstallerGUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(AGInstallerGUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(AGInstallerGUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(AGInstallerGUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The frame is built and shown on the event dispatch thread, as Swing requires.
                new AgEditConfigGUI().setVisible(true);
            }
        });
    }

    /**
     * Accepts any object and rejects null, the literal string "null" and the empty string; for
     * example, an unset property gives null and so false.
     */
    static boolean isValid(Object value){
        return value != null && !value.equals("null") && !value.equals("");
    }

    // Variables declaration
    private javax.swing.JLabel backImgLabel;
    private javax.swing.JButton closeBtn;
    private javax.swing.JPanel installationPanel;
    /**
     * Host for the CardLayout cards: the server details form first, then the progress panel during
     * install.
     */
    private javax.swing.JPanel contentPanel;
    private javax.swing.JLabel httpPortLabel;
    private javax.swing.JTextField httpPortText;
    private javax.swing.JButton installBtn;
    private javax.swing.JTextField installPathText;
    private javax.swing.JProgressBar installprogressbar;
    private javax.swing.JPanel shieldPanel;
    private javax.swing.JLabel pamImgLabel;
    private javax.swing.JLabel pamtextLabel;
    private javax.swing.JPanel parentPanel;
    private javax.swing.JButton saveText;
    private javax.swing.JPanel progressPanel;
    /**
     * Public and static, so it is shared by every instance and reachable from other classes; each
     * constructor replaces it with that frame's own label.
     */
    public static javax.swing.JLabel progressText;
    private javax.swing.JButton serverDetailsCancelBtn;
    private javax.swing.JLabel serverDetailsLabel;
    private javax.swing.JLabel serverDetailsText;
    private javax.swing.JLabel serverNameLabel;
    private javax.swing.JTextField serverNameText;
    private javax.swing.JPanel serverdetailsPanel;
    private javax.swing.JLabel shieldimgLabel;
    private javax.swing.JPanel titlebarPanel;
    private javax.swing.JLabel wssportLabel;
    private javax.swing.JTextField wssportText;
    private javax.swing.JButton importCertBrowseBtn;
    private javax.swing.JLabel importCertLabel;
    private javax.swing.JTextField importCertTextField;
    // End of variables declaration
}
