/*
 * Shows error dialogs whose title and text come from the host's string lookup. Both static helpers
 * build the title from the "E1_TitleError" pattern and the application name, and differ only in
 * whether the caller returns at once or blocks until the dialog is dismissed.
 */
package com.jalnotor.tta.client.so.lwplugin.common;

public class ErrorDialog extends MessageDialog {
    public ErrorDialog(DialogHost parent, String title, String message) {
        super(parent, title, message);
    }

    public static final void showError(DialogHost parent, String localizationKey, Object[] args) {
        // The host's name fills the single placeholder of the title pattern.
        String title = parent.formatString("E1_TitleError", new Object[] { parent.getApplicationName() });
        String localizedMessage = parent.formatString(localizationKey, args);

        (new ErrorDialog(parent, title, localizedMessage)).show();
    }

    public static final void showErrorAndWait(DialogHost parent, String localizationKey, Object[] args) {
        String title = parent.formatString("E1_TitleError", new Object[] { parent.getApplicationName() });
        String localizedMessage = parent.formatString(localizationKey, args);

        (new ErrorDialog(parent, title, localizedMessage)).showAndWait();
    }

}
