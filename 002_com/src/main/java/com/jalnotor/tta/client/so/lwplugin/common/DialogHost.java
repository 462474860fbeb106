/*
 * Supplies the application name, icon image and localized plain or formatted strings for dialogs.
 */
package com.jalnotor.tta.client.so.lwplugin.common;

import java.awt.Image;

/**
 * Host for modal dialogs.
 */
public interface DialogHost {

    String getApplicationName();

    Image getIconImage();

    String getString(String itemName);

    String formatString(String itemName, Object[] itemNames);
}
