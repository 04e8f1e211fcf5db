/*
 * Runs a borderless Swing wizard that sets up the gateway server from a configuration file the
 * user picks. The Browse handler stores the chosen file in selectedFile. Configure parses that
 * file, copies the host and ports into editable fields and swaps contentPanel to the
 * server-details card. Install swaps in the progress card and starts a timer; at its halfway tick
 * the timer imports an optional certificate, writes the fields into the static serverDetails and
 * passes the file to AgInstaller.getInstance. Cards are swapped by emptying contentPanel and
 * adding the one wanted. The constructor must run initComponents before setup, which makes the
 * frame undecorated, centres it and enables dragging.
 */
package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.CommonUtils;
import com.calvodex.appgateway.shared.utils.inout.ConsoleOut;
import com.calvodex.appgateway.shared.utils.inout.FileUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.logging.Level;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * The frame's content pane is laid out by absolute position: parentPanel holds the wizard and sits
 * over a background image label that fills the frame.
 */
public class AGInstallerGUI extends javax.swing.JFrame {

    /**
     * Records from this class are written under the AgInstaller class name, so they share that
     * logger's settings.
     */
    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(com.calvodex.appgateway.server.admin.AgInstaller.class.getName());
    /**
     * Base directory for the image files. It uses the server.dir property when isValid accepts it,
     * otherwise server.home. Because isValid also rejects the text null, a server.dir set to that
     * word falls through to server.home.
     */
    private static String serverhome = isValid(System.getProperty("server.dir")) ? System.getProperty("server.dir") : System.getProperty("server.home");
    
    /**
     * Pointer position inside the frame at the last mouse press. The drag handler subtracts these
     * from screen coordinates so the frame moves without jumping.
     */
    int xOffset, yOffset;
    /**
     * Configuration file picked through Browse and null until one is approved. Configure reads it,
     * and the Install button passes it to the timer.
     */
    File selectedFile;
    /**
     * Filled by Configure from CommonUtils.getCurrentFileParentPath each time that button succeeds
     * in reading the file.
     */
    String systemPath;
    /**
     * Static and shared: the install timer writes the host and ports into it, and getDetails
     * returns this same instance, so callers can read the values without a reference to the frame.
     * A blank field leaves the value the instance already held.
     */
    static AGServerDetails serverDetails = new AGServerDetails();
    /**
     * The order matters: setup switches the content pane to absolute layout and calls
     * setLocationRelativeTo, which centres the frame using the 996 by 735 bounds set at the end of
     * initComponents.
     */
    public AGInstallerGUI() {
        initComponents();
        setup();
    }
    
    /**
     * Creates every component and wires the button handlers. It lays out the install,
     * server-details and progress cards inside contentPanel's CardLayout, then places parentPanel
     * and the background label on the content pane with fixed bounds.
     */
    private void initComponents() {

        // Sets a static flag on AppGatewayStarter before any component is created.
        AppGatewayStarter.fromInstallerUI =true;
        shieldPanel = new javax.swing.JPanel();
        shieldimgLabel = new javax.swing.JLabel();
        jButton2 = new javax.swing.JButton();
        parentPanel = new javax.swing.JPanel();
        pamImgLabel = new javax.swing.JLabel();
        contentPanel = new javax.swing.JPanel();
        installLabel = new javax.swing.JLabel();
        installText = new javax.swing.JLabel();
        installPathLabel = new javax.swing.JLabel();
        // Not editable, so the path shown can only come from Browse and stays in step with
        // selectedFile.
        installPathText = new javax.swing.JTextField();installPathText.setEditable(false);
        browseBtn = new javax.swing.JButton();
        configureBtn = new javax.swing.JButton();
        installCancelBtn = new javax.swing.JButton();
        installationPanel = new javax.swing.JPanel();
        completedLabel = new javax.swing.JLabel();
        completedText = new javax.swing.JLabel();
        finishBtn = new javax.swing.JButton();
        completedCancel = new javax.swing.JButton();
        serverdetailsPanel = new javax.swing.JPanel();
        serverDetailsLabel = new javax.swing.JLabel();
        serverDetailsText = new javax.swing.JLabel();
        serverNameLabel = new javax.swing.JLabel();
        serverNameText = new javax.swing.JTextField();
        wssportLabel = new javax.swing.JLabel();
        wssportText = new javax.swing.JTextField();
        prevText = new javax.swing.JButton();
        installBtn = new javax.swing.JButton();
        serverDetailsCancelBtn = new javax.swing.JButton();
        httpPortLabel = new javax.swing.JLabel();
        httpPortText = new javax.swing.JTextField();
        progressPanel = new javax.swing.JPanel();
        progressText = new javax.swing.JLabel();
        installprogressbar = new javax.swing.JProgressBar();
        progressTitle = new javax.swing.JLabel();
        titlebarPanel = new javax.swing.JPanel();
        pamtextLabel = new javax.swing.JLabel();
        closeBtn = new javax.swing.JButton();
        backImgLabel = new javax.swing.JLabel();
        importCertLabel = new javax.swing.JLabel();
        importCertTextField = new javax.swing.JTextField();
        importCertBrowseBtn = new javax.swing.JButton();
            
        // Every image path is built from serverhome, so the icons depend on the property resolved
        // when the class loaded.
        shieldimgLabel.setIcon(new javax.swing.ImageIcon(serverhome+File.separator+"images"+File.separator+"new-install-shield.png")); // NOI18N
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
        pamImgLabel.setIcon(new javax.swing.ImageIcon(serverhome+File.separator+"images"+File.separator+"new-install-shield.png"));

        // CardLayout shows one child at a time. The handlers below swap cards with removeAll and
        // add rather than by card name, so the names card2, card3 and card5 are only given here.
        contentPanel.setLayout(new java.awt.CardLayout());

        installLabel.setFont(new java.awt.Font("Liberation Sans", 1, 18)); // NOI18N
        installLabel.setText("Ready to Install!");

        installText.setFont(new java.awt.Font("Liberation Sans", 0, 12)); // NOI18N
        installText.setText("<html>PAM360 Application Gateway enables administrators to securely manage <br>remotere sources in environments that are not directly connected  to the <br> PAM360 server's network. To ensure designed functionality, install this <br>setup on a server that can communicate with both the PAM360 server <br> and the remote resources.<br><br>Please upload the Application Gateway configuration file<br> generated during the Application Gateway setup process <br>in PAM360 and follow the guided steps to complete the setup.</html>");

        installPathLabel.setBackground(new java.awt.Color(255, 255, 255));
        installPathLabel.setFont(new java.awt.Font("Liberation Sans", 0, 16)); // NOI18N
        installPathLabel.setForeground(new java.awt.Color(153, 153, 153));
        installPathLabel.setText("Installation Path");

        browseBtn.setText("Browse");
        browseBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseBtnActionPerformed(evt);
            }
        });

        configureBtn.setBackground(new java.awt.Color(0, 102, 204));
        configureBtn.setForeground(new java.awt.Color(255, 255, 255));
        configureBtn.setText("Configure");
        configureBtn.setBorderPainted(false);
        // ActionListener cannot throw checked exceptions, so an IOException from the handler is
        // rethrown unchecked on the event thread.
        configureBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                try {
                    configureBtnActionPerformed(evt);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        installCancelBtn.setText("Cancel");
        installCancelBtn.setDebugGraphicsOptions(javax.swing.DebugGraphics.NONE_OPTION);
        installCancelBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                installCancelBtnActionPerformed(evt);
            }
        });

        installationPanel.setBackground(new java.awt.Color(255, 255, 255));

        javax.swing.GroupLayout installPanelLayout = new javax.swing.GroupLayout(installationPanel);
        installationPanel.setLayout(installPanelLayout);
        // The path field is fixed at 311 px with Browse beside it. Configure and Cancel form a
        // TRAILING group that stays right-aligned, 41 px from the panel edge.
        installPanelLayout.setHorizontalGroup(
            installPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(installPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(installPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(installLabel)
                    .addGroup(installPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                        .addGroup(installPanelLayout.createSequentialGroup()
                            .addComponent(configureBtn)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(installCancelBtn)
                            .addGap(41, 41, 41))
                        .addComponent(installText, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(installPanelLayout.createSequentialGroup()
                        .addComponent(installPathText, javax.swing.GroupLayout.PREFERRED_SIZE, 311, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(browseBtn))
                    .addComponent(installPathLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 119, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(34, Short.MAX_VALUE))
        );
        // The 109 px preferred gap has a Short.MAX_VALUE maximum, so it absorbs extra height and
        // keeps the two buttons 33 px above the bottom.
        installPanelLayout.setVerticalGroup(
            installPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(installPanelLayout.createSequentialGroup()
                .addGap(10)
                .addComponent(installLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(installText, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(20)
                .addComponent(installPathLabel)
                .addGap(18)
                .addGroup(installPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(installPathText, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(browseBtn, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 109, Short.MAX_VALUE)
                .addGroup(installPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(installCancelBtn, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(configureBtn, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(33, 33, 33))
        );

        // Added first, so CardLayout shows this install card when the frame opens and hides the
        // cards added after it.
        contentPanel.add(installationPanel, "card2");

        serverdetailsPanel.setBackground(new java.awt.Color(255, 255, 255));

        serverDetailsLabel.setFont(new java.awt.Font("Liberation Sans", 1, 18)); // NOI18N
        serverDetailsLabel.setText("");

        serverDetailsText.setText("Enter your server details");

        serverNameLabel.setFont(new java.awt.Font("Liberation Sans", 0, 16)); // NOI18N
        serverNameLabel.setForeground(new java.awt.Color(102, 102, 102));
        serverNameLabel.setText("Hostname / IP Address");

        wssportLabel.setFont(new java.awt.Font("Liberation Sans", 0, 16)); // NOI18N
        wssportLabel.setForeground(new java.awt.Color(102, 102, 102));
        wssportLabel.setText("WSS Port");

        prevText.setText("Prev");
        prevText.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                prevTextActionPerformed(evt);
            }
        });

        installBtn.setBackground(new java.awt.Color(0, 102, 204));
        installBtn.setForeground(new java.awt.Color(255, 255, 255));
        installBtn.setText("Install");
        installBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // The selectedFile field is read at click time and passed as the handler's
                // parameter. That parameter shadows the field, so the timer keeps working with the
                // file chosen at this click.
                installBtnActionPerformed(evt,selectedFile);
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
        importCertLabel.setText("PAM360 Server Certificate");

        importCertTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {

            }
        });

        importCertBrowseBtn.setText("Browse");
        importCertBrowseBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importCertBrowseBtnActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout serverdetailsPanelLayout = new javax.swing.GroupLayout(serverdetailsPanel);
        serverdetailsPanel.setLayout(serverdetailsPanelLayout);
        // The action buttons share a TRAILING row after a stretchable gap of at least 215 px. The
        // fields sit in a non-resizable parallel group, so the text fields stretch to one common
        // width, 275 px by default.
        serverdetailsPanelLayout.setHorizontalGroup(
            serverdetailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(serverdetailsPanelLayout.createSequentialGroup()
                .addGroup(serverdetailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, serverdetailsPanelLayout.createSequentialGroup()
                        .addGap(0, 215, Short.MAX_VALUE)
                        .addComponent(prevText)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(installBtn)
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
        // Rows stack from the top: host, WSS port, HTTPS port, then the certificate path with its
        // Browse button. The three action buttons sit 70 px below them.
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
                    .addComponent(prevText, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(installBtn, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(serverDetailsCancelBtn, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE))
        ));

        // Second card, hidden at start and shown only when Configure adds it back alone.
        contentPanel.add(serverdetailsPanel, "card3");

        progressPanel.setBackground(new java.awt.Color(255, 255, 255));

        progressText.setFont(new java.awt.Font("Liberation Sans", 1, 14)); // NOI18N
        progressText.setText("Please wait...");

        installprogressbar.setBackground(new java.awt.Color(255, 255, 255));
        installprogressbar.setFont(new java.awt.Font("Liberation Sans", 1, 18)); // NOI18N
        installprogressbar.setForeground(new java.awt.Color(0, 0, 0));
        installprogressbar.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        // Paints the percentage over the bar. With the default range of 0 to 100, the value equals
        // the percent shown; a value of 50 reads 50%.
        installprogressbar.setStringPainted(true);

        progressTitle.setFont(new java.awt.Font("Liberation Sans", 0, 14)); // NOI18N
        // The 400 px preferred width matches the 400 px div in the HTML text, so the line breaks
        // fall inside the label.
        progressTitle.setPreferredSize(new java.awt.Dimension(400, 80));
        progressTitle.setText("<html><div style='text-align:left; width:400px;'>Configuring the Application Gateway."+
        "This may take a few <br>minutes."+
        "Please do not close this window."+
        "</div></html>");
        progressTitle.setHorizontalAlignment(SwingConstants.CENTER);

        javax.swing.GroupLayout progressPanelLayout = new javax.swing.GroupLayout(progressPanel);
        progressPanel.setLayout(progressPanelLayout);
        // Each row is indented 10 px. The 387 px bar stays inside the 400 px width of the title.
        progressPanelLayout.setHorizontalGroup(
            progressPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(progressPanelLayout.createSequentialGroup()
                .addGap(10)
                .addComponent(progressTitle, javax.swing.GroupLayout.PREFERRED_SIZE, 400, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addGroup(progressPanelLayout.createSequentialGroup()
                .addGap(10)
                .addComponent(progressText, javax.swing.GroupLayout.PREFERRED_SIZE, 364, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addGroup(progressPanelLayout.createSequentialGroup()
                .addGap(10)
                .addComponent(installprogressbar, javax.swing.GroupLayout.PREFERRED_SIZE, 387, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        // The stretchable 124 px gap pushes the bar down so it ends 109 px above the panel bottom
        // whatever the panel height.
        progressPanelLayout.setVerticalGroup(
            progressPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(progressPanelLayout.createSequentialGroup()
                .addGap(41, 41, 41)
                .addComponent(progressTitle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(44, 44, 44)
                .addComponent(progressText, javax.swing.GroupLayout.PREFERRED_SIZE, 38, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 124, Short.MAX_VALUE)
                .addComponent(installprogressbar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(109, 109, 109))
        );

        // Third card; it is only seen once Install swaps it in.
        contentPanel.add(progressPanel, "card5");

        titlebarPanel.setBackground(new java.awt.Color(255, 255, 255));

        pamtextLabel.setText("CalvoDex PAM360 ApplicationGateway");

        closeBtn.setIcon(new javax.swing.ImageIcon(serverhome+File.separator+"images"+File.separator+"close-116-16.png")); // NOI18N
        closeBtn.setBorder(null);
        closeBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeBtnActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout titlebarPanelLayout = new javax.swing.GroupLayout(titlebarPanel);
        titlebarPanel.setLayout(titlebarPanelLayout);
        // Title text on the left, then a stretchable gap, then the 50 px close button at the right
        // edge.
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

        // pamImgLabel at 214 px and contentPanel at 436 px together take 650 of the 670 px width
        // set below, leaving 20 px for the container gaps and the stretchable gap between them.
        javax.swing.GroupLayout parentPanelLayout = new javax.swing.GroupLayout(parentPanel);
        parentPanel.setLayout(parentPanelLayout);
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
        // The title bar takes its preferred height. contentPanel is held at 408 px under the empty
        // serverDetailsLabel, beside the image column.
        parentPanelLayout.setVerticalGroup(
                parentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, parentPanelLayout.createSequentialGroup()
                                .addComponent(titlebarPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(parentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(parentPanelLayout.createSequentialGroup()
                                                .addComponent(serverDetailsLabel) // Add serverDetailsLabel above contentPanel
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(contentPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 408, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        )
                                        .addGroup(parentPanelLayout.createSequentialGroup()
                                                .addComponent(pamImgLabel)
                                                .addGap(0, 0, Short.MAX_VALUE))
                                )
                                .addContainerGap())
        );

        // Added before the background label, so Swing paints it on top of that label. Swapping the
        // two add calls would hide the wizard behind the image.
        getContentPane().add(parentPanel);
        // These absolute bounds take effect because setup sets the content pane layout to null
        // before the frame is shown.
        parentPanel.setBounds(153, 98, 670, 520);

        backImgLabel.setBackground(new java.awt.Color(255, 255, 255));
        backImgLabel.setIcon(new javax.swing.ImageIcon(serverhome+File.separator+"images"+File.separator+"Splashscreen.png")); // NOI18N
        getContentPane().add(backImgLabel);
        // The background starts at the origin and spans 1003 by 738, which covers the whole 996 by
        // 735 frame.
        backImgLabel.setBounds(0, 0, 1003, 738);

        // Sets the frame size that setup later uses when centring the window.
        setBounds(0, 0, 996, 735);
    }
    
    /**
     * Applies frame-level settings once the components exist. setUndecorated must run before the
     * frame is displayable, because Swing rejects it afterwards, so this runs in the constructor
     * before setVisible.
     */
    private void setup() {
        // Closing through the window system exits the JVM. The wizard's own Cancel and close
        // buttons call dispose instead.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        setUndecorated(true);
        // Null layout lets the setBounds calls from initComponents decide where the panel and
        // background go.
        getContentPane().setLayout(null);
        // Undecorated frame: allow dragging the window with the mouse
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                xOffset = e.getX();
                yOffset = e.getY();
            }
        });
        addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // The screen position minus the press offset keeps the grabbed point under the
                // pointer. Pressed at (20, 10) and dragged to screen (500, 300), the frame moves
                // to (480, 290).
                int newX = e.getXOnScreen() - xOffset;
                int newY = e.getYOnScreen() - yOffset;
                setLocation(newX, newY);
            }
        });
    }

    /**
     * Checks that a file was chosen, then parses it with AGServerDetails.parseConfigurationString.
     * On success it prefills the server-details fields and shows that card. An
     * IllegalArgumentException from parsing leads to an exit-or-retry dialog.
     */
    private void configureBtnActionPerformed(java.awt.event.ActionEvent evt) throws IOException {

        // The field is read-only, so an empty path means Browse was never approved.
        if(installPathText.getText().equals(""))
        {
            JOptionPane.showMessageDialog(null, "Upload the configuration file to continue ", "Error", 
                            JOptionPane.ERROR_MESSAGE);
        }else {
            try {
                // The file is read and parsed at each press of Configure, so editing the file
                // between presses changes the values that appear.
                AGServerDetails installProps = AGServerDetails.parseConfigurationString(com.calvodex.appgateway.shared.utils.inout.FileUtils.nio.fileReader(selectedFile));
                // systemPath is stored on the frame; this handler only checks it for emptiness.
                systemPath = CommonUtils.getCurrentFileParentPath.get();
                if (CommonUtils.isEmptyString.test(systemPath)) {
                    JOptionPane.showMessageDialog(null, "Unable to System Path: ", "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
                // Each URL is split on colons, with the host first and the port second; a value
                // such as gwhost:9443 gives gwhost and 9443. The host comes from the HTTP URL, and
                // only the port is taken from the WSS URL.
                String[] prmHttpURL = installProps.remotePrimaryHostHttpUrl().split(":");
                String[] prmWssURL = installProps.remotePrimaryHostWssUrl().split(":");
                serverNameText.setText(prmHttpURL[0]);
                wssportText.setText(prmWssURL[1]);
                httpPortText.setText(prmHttpURL[1]);
                // removeAll clears every card, so the wanted panel is then added as the only
                // child. revalidate lays it out and repaint redraws the area.
                contentPanel.removeAll();
                contentPanel.repaint();
                contentPanel.revalidate();

                contentPanel.add(serverdetailsPanel);
                contentPanel.repaint();
                contentPanel.revalidate();
            } catch (IllegalArgumentException exception) {
                // Yes disposes the frame and No returns to the install card. Closing the dialog
                // returns neither option and leaves the current card as it is.
                int option = JOptionPane.showConfirmDialog(null, "Invalid config file. Kindly upload the file downloaded from the PAM UI. Do you want to exit?", "Error", JOptionPane.YES_NO_OPTION);
                if (option == JOptionPane.YES_OPTION) {
                    dispose();
                }
                if (option == JOptionPane.NO_OPTION) {
                    contentPanel.removeAll();
                    contentPanel.repaint();
                    contentPanel.revalidate();

                    contentPanel.add(installationPanel);
                    contentPanel.repaint();
                    contentPanel.revalidate();
                }
            }
        }
    }
    /**
     * Goes back from server details to the install card. The fields keep their edited text until
     * Configure fills them again from the file.
     */
    private void prevTextActionPerformed(java.awt.event.ActionEvent evt) {
        contentPanel.removeAll();
        contentPanel.add(installationPanel);
        contentPanel.revalidate();
        contentPanel.repaint();
    }

    private void FinishBtnActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    /**
     * Shows the progress card and starts a Swing timer. The timer does the installation, not this
     * method, so this returns at once.
     */
    private void installBtnActionPerformed(java.awt.event.ActionEvent evt,File selectedFile) {
        contentPanel.removeAll();
        contentPanel.repaint();
        contentPanel.revalidate();

        contentPanel.add(progressPanel);
        contentPanel.repaint();
        contentPanel.revalidate();


        // Ticks run from progress 0 through 100 at 80 ms each. The first tick fires after one
        // delay, so the setup step at progress 50 comes about 4080 ms in and the finish at 100
        // about 8080 ms in.
        int maxProgress = 100;
        int delay = 80;

        // Advances the progress bar; the actual configuration runs at the halfway tick
        Timer timer = new Timer(delay, new ActionListener() {
            // progress is private to this listener instance, so each Install click starts its own
            // count from 0.
            private int progress = 0;String text;

            @Override
            public void actionPerformed(ActionEvent e) {
                // javax.swing.Timer calls this on the event dispatch thread. Component updates and
                // dialogs here need no hand-off, and the bar does not advance while the step at
                // tick 50 runs.
                if (progress <= maxProgress) {
                    installprogressbar.setValue(progress);
                    progressText.setText(text);
                    if (progress == 50) {
                        // The certificate path is optional. A failed import only shows a message,
                        // and the run goes on to the server details.
                        if(!importCertTextField.getText().isEmpty())
                        {
                        try{
                            // Gets the chosen certificate path and serverhome. It runs before
                            // AgInstaller.getInstance within the same tick.
                            AgControlPanel.importCertToKeystore(importCertTextField.getText(),serverhome);
                        }catch (Exception exception){
                            JOptionPane.showMessageDialog(null, "Provide valid certificate", "Error",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                        }
                        // This is the file fixed when Install was clicked. If it no longer exists,
                        // the whole setup step is skipped and the bar carries on to the finish
                        // tick.
                        if (selectedFile.exists() ) {
                            // A blank host leaves serverDetails with whatever host it already had.
                            if(!serverNameText.getText().isEmpty())
                            {
                            serverDetails.setHostName(serverNameText.getText());
                            }
                            if(!wssportText.getText().isEmpty())
                            {
                                try {
                                    // parseLong is called only to validate the text. For example,
                                    // 9443 passes and is stored as 9443, while 94a3 throws and
                                    // ends the run with an error.
                                    Long.parseLong(wssportText.getText());
                                    serverDetails.setWssPort(Long.valueOf(wssportText.getText()));
                                }catch(NumberFormatException ex)
                                {
                                    ((Timer)e.getSource()).stop();
                                    JOptionPane.showMessageDialog(null, "Invalid wss port number: ", "Error",
                                            JOptionPane.ERROR_MESSAGE);
                                    // The timer is stopped before the dialog, so this exception
                                    // ends the run and the bar does not go on to the success
                                    // message.
                                    throw new RuntimeException();
                                }
                            }
                            // Handled the same way as the WSS port: blank keeps the old value, and
                            // non-numeric text stops the timer with an error.
                            if(!httpPortText.getText().isEmpty())
                            {
                                try {
                                    Long.parseLong(httpPortText.getText());
                                    serverDetails.setHttpPort(Long.valueOf(httpPortText.getText()));
                                }catch(NumberFormatException ex)
                                {
                                    ((Timer)e.getSource()).stop();
                                    JOptionPane.showMessageDialog(null, "Invalid https port number: ", "Error",
                                            JOptionPane.ERROR_MESSAGE);
                                    throw new RuntimeException();
                                }
                            }
                            // SSLHandshakeException and UnknownHostException both extend
                            // IOException, so they must come before the general Exception clause,
                            // which Java would otherwise reject as unreachable.
                            try {
                                // Called only after serverDetails has been filled from the three
                                // fields above.
                                AgInstaller.getInstance(FileUtils.nio.fileReader(selectedFile));
                            }catch(SSLHandshakeException exception){
                                ((Timer)e.getSource()).stop();
                                JOptionPane.showMessageDialog(null, "Setup interrupted: Invalid PAM360 server certificate. Upload a valid one via the tray icon using the Edit Application Gateway Configuration option to complete the setup.", "Error",
                                        JOptionPane.ERROR_MESSAGE);
                                // Each failure path stops the timer, shows its own message,
                                // disposes the frame and logs at INFO before throwing, so no later
                                // tick runs.
                                dispose();
                                LOGGER.log(Level.INFO, "Exception occured"+exception.getMessage());
                                throw new RuntimeException();
                            }catch(UnknownHostException exception){
                                ((Timer)e.getSource()).stop();
                                JOptionPane.showMessageDialog(null, "Unknown HostName!", "Error",
                                        JOptionPane.ERROR_MESSAGE);
                                dispose();
                                LOGGER.log(Level.INFO, "Exception occured"+exception.getMessage());
                                throw new RuntimeException();
                            }catch (Exception exception){
                                ((Timer)e.getSource()).stop();
                                JOptionPane.showMessageDialog(null, "Error occurred,check logs!", "Error",
                                        JOptionPane.ERROR_MESSAGE);
                                dispose();
                                LOGGER.log(Level.INFO, "Exception occured"+exception.getMessage());
                                throw new RuntimeException();
                            }
                            // The configuration file is deleted only after getInstance returns
                            // normally; every failure path above throws first and leaves it in
                            // place.
                            selectedFile.delete();
                            ConsoleOut.println("Successfully configured and start the server !!!.");
                        }


                    }
                    // Reached on the 101st tick. The timer is stopped before the modal dialog so
                    // no further tick fires while the dialog is open.
                    if (progress == maxProgress) {
                        wssportText.setText("Configuration done successfully!");
                        ((Timer)e.getSource()).stop();
                        JOptionPane.showMessageDialog(null, "Configuration done successfully!", "Success", JOptionPane.PLAIN_MESSAGE);
                        contentPanel.removeAll();
                        contentPanel.repaint();
                        contentPanel.revalidate();
                        // Disposes the frame after the user dismisses the success dialog.
                        dispose();

                    }

                    progress++;
                }

            }
        });
        timer.start();
    }


    /**
     * Disposes only this frame; unlike EXIT_ON_CLOSE, dispose does not call System.exit.
     */
    private void closeBtnActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    private void completedCancelActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    /**
     * Stores the approved file in selectedFile and shows its absolute path. A cancelled dialog
     * leaves both unchanged.
     */
    private void browseBtnActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser fileChooser = new JFileChooser();

        int returnValue = fileChooser.showOpenDialog(null);

        if (returnValue == JFileChooser.APPROVE_OPTION) {
           selectedFile = fileChooser.getSelectedFile();

            installPathText.setText(selectedFile.getAbsolutePath());
            try {
                // Reads the whole file now, so an unreadable file is reported as soon as it is
                // picked. The text returned is not used.
                readFile(installPathText.getText());
            } catch (IOException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(null, "Error reading the file.", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    /**
     * Records only the path. The certificate itself is read when the install timer reaches tick
     * 50.
     */
    private void importCertBrowseBtnActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser fileChooser = new JFileChooser();
        int returnValue = fileChooser.showOpenDialog(null);
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            File certFile = fileChooser.getSelectedFile();
            importCertTextField.setText(certFile.getAbsolutePath());
        }
    }


    private void installCancelBtnActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    private void serverDetailsCancelBtnActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel; if it is not available, stay with the default look and feel. */
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Each failure is logged at SEVERE and otherwise ignored, so the window still opens.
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
                new AGInstallerGUI().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify                     
    private javax.swing.JLabel backImgLabel;
    private javax.swing.JButton finishBtn;
    private javax.swing.JButton browseBtn;
    private javax.swing.JButton closeBtn;
    private javax.swing.JButton completedCancel;
    private javax.swing.JLabel completedLabel;
    private javax.swing.JPanel installationPanel;
    private javax.swing.JLabel completedText;
    private javax.swing.JPanel completedPanel;
    private javax.swing.JButton configureBtn;
    /**
     * After the first swap it holds exactly one wizard card at a time.
     */
    private javax.swing.JPanel contentPanel;
    private javax.swing.JLabel httpPortLabel;
    private javax.swing.JTextField httpPortText;
    private javax.swing.JButton installBtn;
    private javax.swing.JButton installCancelBtn;
    private javax.swing.JLabel installLabel;
    private javax.swing.JLabel installPathLabel;
    private javax.swing.JTextField installPathText;
    private javax.swing.JLabel installText;
    private javax.swing.JProgressBar installprogressbar;
    private javax.swing.JButton jButton2;
    private javax.swing.JPanel shieldPanel;
    private javax.swing.JLabel pamImgLabel;
    private javax.swing.JLabel pamtextLabel;
    private javax.swing.JPanel parentPanel;
    private javax.swing.JPanel progressPanel;
    /**
     * Static and public: each frame's initComponents replaces it, and other classes can reach it
     * without holding the frame.
     */
    public static javax.swing.JLabel progressText;
    private javax.swing.JLabel progressTitle;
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
    /**
     * The Prev button on the server-details card.
     */
    private javax.swing.JButton prevText;



    // End of variables declaration  
    private String readFile(String filePath) throws IOException {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
        }
        return content.toString();
    }
    /**
     * Rejects null and any value equal to the String null or to an empty String. Other objects
     * only fail when their equals matches one of those two Strings.
     */
    static boolean isValid(Object value) {
        return value != null && !value.equals("null") && !value.equals("");
    }
    /**
     * Returns the shared static instance itself, not a copy, so readers see later writes made by
     * the install timer.
     */
    public static AGServerDetails getDetails() {
       return serverDetails;
    }
}
