/*
 * Builds and shows a borderless, draggable window that lists the primary remote server's hostname,
 * WSS port, HTTP port and a fixed version string, all drawn over a background image. The
 * constructor runs initComponents first, to build the component tree and size the frame, and then
 * setup, which sets window behaviour and adds mouse listeners. The press listener stores the grab
 * point in xOffset and yOffset, and the drag listener reads them to move the frame. Every image
 * path is resolved against serverhome. Both the close icon button and the OK button dispose the
 * frame.
 */
package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.server.resources.ConfigurationProperties;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AgAboutGUI extends javax.swing.JFrame {
	
   	private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgAboutGUI.class.getName());
   	
   	/**
   	 * Uses the server.dir system property when isValid accepts it, meaning it is non-null and is
   	 * neither the text "null" nor empty. Otherwise it falls back to server.home, which is used
   	 * without any check.
   	 */
   	private static String serverhome = isValid(System.getProperty("server.dir")) ? System.getProperty("server.dir") : System.getProperty("server.home");

    public AgAboutGUI() {
    	
        initComponents();
        setup();
    }

    private void initComponents() {
    	AppGatewayStarter.fromInstallerUI = true;
    	
        parentPanel = new JPanel(new BorderLayout());
        parentPanel.setBackground(Color.WHITE); 
 
        titlebarPanel = new JPanel(new BorderLayout());
        titlebarPanel.setBackground(Color.WHITE);

        pamtextLabel = new JLabel("CalvoDex PAM360 ApplicationGateway");
        pamtextLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
        pamtextLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
        
        closeBtn = new JButton();
        closeBtn.setIcon(new ImageIcon(serverhome + File.separator+"images" + File.separator + "close-116-16.png"));
        closeBtn.setBorder(null);
        closeBtn.setContentAreaFilled(false);
        closeBtn.addActionListener(this::closeBtnActionPerformed);

        titlebarPanel.add(pamtextLabel, BorderLayout.WEST);
        titlebarPanel.add(closeBtn, BorderLayout.EAST);

        contentPanel = new JPanel();
        contentPanel.setBackground(Color.WHITE);
        contentPanel.setLayout(new GridBagLayout());
        // This one constraints object is reused for every cell. addLabelRow overwrites insets and
        // anchor on each row, so the insets set here are replaced before anything is added.
        GridBagConstraints gbc = new GridBagConstraints();
         gbc.insets = new Insets(10, 10, 20, 10);
        gbc.anchor = GridBagConstraints.WEST;
        
        String ip =(String) ConfigurationProperties.get("remote.server.primary.hostname");

        String wssPort = (String) ConfigurationProperties.get("remote.server.primary.port.wss");
        String httpPort =(String) ConfigurationProperties.get("remote.server.primary.port.http");
       

        // The rows fill grid rows 0 to 3, which leaves grid row 4 free for the OK button.
        addLabelRow("Server Name", ip, gbc, 0);
        addLabelRow("WSS Port", wssPort, gbc, 1);
        addLabelRow("HTTPS Port", httpPort, gbc, 2);
        addLabelRow("Version", " 5.5.0.2", gbc, 3);
        
        serverDetailsCancelBtn = new JButton("OK");
        serverDetailsCancelBtn.setFont(new Font("SansSerif", Font.PLAIN, 14));
        serverDetailsCancelBtn.addActionListener(this::serverDetailsCancelBtnActionPerformed);
        // The button inherits the insets (10,10,25,10) left by the last addLabelRow call.
        // gridwidth stays at 2 afterwards, but no later component is added with gbc.
        gbc.gridx = 1;
        gbc.gridy = 4;
        gbc.gridwidth = 2;
        gbc.anchor=GridBagConstraints.CENTER;
        contentPanel.add(serverDetailsCancelBtn, gbc);
        
        pamImgLabel=new JLabel();
        pamImgLabel.setIcon(new ImageIcon(serverhome + File.separator+"images" + File.separator+ "new-install-shield.png"));
        pamImgLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        parentPanel.add(titlebarPanel, BorderLayout.NORTH);
       parentPanel.add(pamImgLabel,BorderLayout.WEST);
        parentPanel.add(contentPanel, BorderLayout.CENTER);
       
        // A null layout makes the setBounds calls below absolute positions. parentPanel sits at
        // (153,98) with size 670x520 inside the background image.
        getContentPane().setLayout(null);
        getContentPane().add(parentPanel);
        parentPanel.setBounds(153, 98, 670, 520);

        backImgLabel=new JLabel();
        backImgLabel.setIcon(new ImageIcon(serverhome + File.separator+"images" + File.separator + "Splashscreen.png"));
        // With a null layout, components added earlier are painted on top, so parentPanel, added
        // first, appears above this background label.
        getContentPane().add(backImgLabel);
        backImgLabel.setBounds(0, 0, 1003, 738);
        // The frame (996x735) is a little smaller than the image label (1003x738), so 7 px on the
        // right and 3 px at the bottom of the image are cut off. Sizing here, before setup runs,
        // lets setLocationRelativeTo centre a frame of the right size.
        setBounds(0, 0, 996, 735);
    }

    
    /**
     * Adds one label/value pair to contentPanel at the given grid row. The caption goes in column
     * 0, anchored EAST, and the value in column 1, anchored WEST, so every colon lines up against
     * the same column edge; for example "WSS Port" shows as "WSS Port:". This method changes the
     * caller's gbc in place.
     */
    private void addLabelRow(String labelText, String valueText, GridBagConstraints gbc, int row) {
        JPanel row1Panel = new JPanel(new FlowLayout(FlowLayout.LEFT ,20, 0));
        row1Panel.setBackground(Color.WHITE);

        JLabel label = new JLabel(labelText + ":");
        label.setFont(new Font("SansSerif", Font.BOLD, 16));
        label.setForeground(new Color(51, 51, 51));

        JLabel value = new JLabel(valueText);
        value.setFont(new Font("SansSerif", Font.PLAIN, 16));
        value.setForeground(new Color(51, 51, 51));

        
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(10, 20, 25, 10);
        contentPanel.add(label, gbc);

        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(10, 10, 25, 10);
        contentPanel.add(value, gbc);
    }

    /**
     * setUndecorated only works before the frame becomes displayable. That holds here because main
     * calls setVisible after the constructor returns. Without decorations, titlebarPanel and the
     * drag listeners take the place of the system title bar.
     */
    private void setup() {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        setUndecorated(true);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The offsets are relative to the frame's top-left corner.
                xOffset = e.getX();
                yOffset = e.getY();
            }
        });

        addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // Example: a press at (40,10) followed by a drag to screen point (500,300) puts
                // the frame at (460,290), so the grabbed point stays under the cursor.
                setLocation(e.getXOnScreen() - xOffset, e.getYOnScreen() - yOffset);
            }
        });
    }

    private void closeBtnActionPerformed(ActionEvent evt) {
        dispose();
    }
    
    private void serverDetailsCancelBtnActionPerformed(java.awt.event.ActionEvent evt) {                                                       

    	dispose();
    }  

    /**
     * These are written by the press listener and read by the drag listener; both run on the event
     * dispatch thread.
     */
    int xOffset, yOffset;

    private JLabel backImgLabel;
    private JButton closeBtn;
    private JPanel contentPanel;
    private JLabel pamImgLabel;
    private JLabel pamtextLabel;
    private JPanel parentPanel;
    private JButton serverDetailsCancelBtn;
    private JPanel titlebarPanel;

    public static void main(String[] args) {
        // The window is built and shown on the event dispatch thread, as Swing requires.
        EventQueue.invokeLater(() -> new AgAboutGUI().setVisible(true));
    }
    
    /**
     * Uses equals on an Object, so only the strings "null" and "" are rejected as text. Any other
     * non-null object passes.
     */
    static boolean isValid(Object obj) {
		return obj != null && !obj.equals("null") && !obj.equals("");
	}

 
}
