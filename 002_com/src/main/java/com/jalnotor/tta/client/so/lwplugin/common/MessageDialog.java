package com.jalnotor.tta.client.so.lwplugin.common;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;

/**
 * Modeless dialog that displays an informational message and an "OK" button for dismissal. When shown, the dialog
 * will be centred on the screen.
 */

public abstract class MessageDialog extends Frame implements WindowListener {

    // Grid positions for dialog body components.
    private static final int MESSAGE_INDEX = 0;
    /**
     * Each index is both the grid row and the container position. setMessage relies on the panel
     * sitting at MESSAGE_INDEX.
     */
    private static final int BUTTON_INDEX = 1;

    // Object used for synchronization between show and dismiss methods.
    private final Object lock = new Object();

    /**
     * Create a modeless dialog box.
     * 
     * @param parent
     *            The hosting object.
     * @param title
     *            The dialog title.
     * @param message
     *            The message for display.
     */
    public MessageDialog(DialogHost parent, String title, String message) {
        super(title);
        setBackground(SystemColor.control);
        setForeground(SystemColor.controlText);

        // Use the same icon as the host of this dialog.
        try {
            // A failure to get or set the icon is only logged, so the dialog is still built
            // without it.
            this.setIconImage(parent.getIconImage());
        } catch (Exception e) {
            PluginLog.warn("Caught the following while trying to set MessageDialog icon", e);
        }

        // Add components to the dialog.
        this.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets(5, 5, 5, 5);

        MessagePanel mp = new MessagePanel();
        constraints.gridy = MESSAGE_INDEX;
        this.add(mp, constraints, MESSAGE_INDEX);

        // setMessage finds the panel by its container index, so calling it before the add would
        // fail.
        this.setMessage(message); // Gotta be set after the panel is added.

        // The OK button and the window close box both go through dismiss, which also wakes
        // showAndWait.
        JButton btnOK = new JButton(parent.getString("I0_LabelOK"));
        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dismiss();
            }
        });
        constraints.gridy = BUTTON_INDEX;
        this.add(btnOK, constraints, BUTTON_INDEX);

        // Let the window's close box dismiss the dialog.
        this.addWindowListener(this);

        // Packing fixes the size before show, which needs that size to centre the dialog.
        this.pack();
    }

    /**
     * Change the message displayed in this dialog.
     * 
     * @param message
     *            The new message for display.
     */
    public void setMessage(String message) {
        MessagePanel panel = (MessagePanel) this.getComponent(MESSAGE_INDEX);

        panel.setMessage(message);
    }

    /**
     * Show the dialog, centred on the screen.
     */
    public void show() {
        // Centre the message dialog on the screen.
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        Dimension dlgSize = this.getSize();

        // Example: a 300x100 dialog on a 1920x1080 screen is placed at 810,490.
        this.setLocation((screenSize.width - dlgSize.width) / 2, (screenSize.height - dlgSize.height) / 2);

        // Display the message dialog.
        super.show();
    }

    /**
     * Show the dialog and wait for the user to dismiss it.
     */
    public void showAndWait() {
        // show runs while the lock is held, so a dismiss cannot notify before wait starts. wait
        // then releases the lock so that dismiss can proceed.
        synchronized (lock) {
            try {
                this.show();
                PluginLog.debug("Blocking until dialog is dismissed...\n");
                // An interrupt ends the wait without dismissing the dialog.
                lock.wait();
            } catch (InterruptedException e) {
                // Keep the interrupt status for the caller.
                Thread.currentThread().interrupt();
            }
        }

        PluginLog.debug("... dialog has been dismissed");
    }

    /**
     * Dismiss the dialog.
     */
    private void dismiss() {
        // The frame is disposed before any waiter is woken.
        this.dispose();

        synchronized (lock) {
            lock.notifyAll();
        }
    }

    //
    // WindowListener interface
    //
    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * Closing from the title bar is treated the same as pressing OK.
     */
    public void windowClosing(WindowEvent e) {
        this.dismiss();
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }
}
