package com.calvodex.appgateway.server.admin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives one of the gateway's windows as a user does, on a display (Xvfb in the tests): opens it
 * through its main, types into its fields, presses its buttons, answers its file chooser, and
 * prints each message box and label it shows. Args: about | edit WSS_PORT | installer FILE HOST
 */
public class AgWindowDriver {

    public static void main(String[] args) throws Exception {
        Thread dialogs = new Thread(AgWindowDriver::answerMessageBoxes);
        dialogs.setDaemon(true);
        dialogs.start();
        switch (args[0]) {
            case "about": {
                AgAboutGUI.main(new String[0]);
                Frame frame = waitFor(() -> frame(AgAboutGUI.class));
                onEdt(() -> print(frame));
                press(frame, "closeBtn");
                waitClosed(frame);
                break;
            }
            case "edit": {
                AgEditConfigGUI.main(new String[0]);
                Frame frame = waitFor(() -> frame(AgEditConfigGUI.class));
                onEdt(() -> ((JTextComponent) field(frame, "wssportText")).setText(args[1]));
                press(frame, "saveText");
                waitClosed(frame);
                break;
            }
            case "installer": {
                AGInstallerGUI.main(new String[0]);
                Frame frame = waitFor(() -> frame(AGInstallerGUI.class));
                press(frame, "browseBtn");
                JFileChooser chooser = waitFor(AgWindowDriver::fileChooser);
                onEdt(() -> {
                    chooser.setSelectedFile(new File(args[1]));
                    chooser.approveSelection();
                });
                press(frame, "configureBtn");
                onEdt(() -> System.out.println("SHOWN server " + ((JTextComponent) field(frame, "serverNameText")).getText()
                        + " wss " + ((JTextComponent) field(frame, "wssportText")).getText()));
                onEdt(() -> ((JTextComponent) field(frame, "serverNameText")).setText(args[2]));
                press(frame, "installBtn");
                waitClosed(frame);
                break;
            }
            default:
                throw new IllegalArgumentException(args[0]);
        }
        System.out.println("WINDOW CLOSED");
        System.exit(0);
    }

    private static void answerMessageBoxes() {
        while (true) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    JOptionPane pane = find(window, JOptionPane.class);
                    if (pane != null) {
                        System.out.println("MESSAGE " + pane.getMessage());
                        SwingUtilities.invokeLater(window::dispose);
                    }
                }
            }
            sleep(200);
        }
    }

    private static Frame frame(Class<?> type) {
        for (Frame frame : Frame.getFrames()) {
            if (type.isInstance(frame) && frame.isShowing()) {
                return frame;
            }
        }
        return null;
    }

    private static JFileChooser fileChooser() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && find(window, JFileChooser.class) != null) {
                return find(window, JFileChooser.class);
            }
        }
        return null;
    }

    private static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(Component component) {
        if (component instanceof JLabel && ((JLabel) component).getText() != null) {
            System.out.println("LABEL " + ((JLabel) component).getText().trim());
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                print(child);
            }
        }
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Presses the button later on the event thread, so a modal window it opens does not block us.
     */
    private static void press(Frame frame, String button) {
        SwingUtilities.invokeLater(() -> ((AbstractButton) field(frame, button)).doClick());
        sleep(1000);
    }

    private static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    private static <T> T waitFor(Supplier<T> lookup) {
        for (int i = 0; i < 300; i++) {
            T found = lookup.get();
            if (found != null) {
                return found;
            }
            sleep(100);
        }
        throw new IllegalStateException("window not shown");
    }

    private static void waitClosed(Frame frame) {
        for (int i = 0; i < 600 && frame.isDisplayable(); i++) {
            sleep(100);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
