package com.mellabex.library.viewsutils.dialogs;

/**
 * Callback for a dialog's two outcomes: confirmation with optional data, or cancellation.
 */
public interface DialogResponseHandlerInterface {
    /**
     * Handles the user's confirmation on the dialog
     * @param parameters An optional Object passed along with the confirmation.
     */
    void onConfirmationSelection(Object parameters);

    /**
     * Handles the user's cancellation or denial on the dialog
     */
    void onCancellationSelection();
}
