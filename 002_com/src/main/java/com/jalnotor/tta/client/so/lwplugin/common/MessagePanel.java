package com.jalnotor.tta.client.so.lwplugin.common;

import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;

/**
 * The message area of a MessageDialog: one label per line of the message.
 */
public class MessagePanel extends Panel {
    private static final long serialVersionUID = 1L;

    public void setMessage(String message) {
        removeAll();
        String[] lines = message == null ? new String[0] : message.split("\n", -1);
        setLayout(new GridLayout(lines.length, 1));
        for (String line : lines) {
            add(new Label(line));
        }
        validate();
    }
}
