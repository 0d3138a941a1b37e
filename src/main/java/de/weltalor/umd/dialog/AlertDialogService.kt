package de.weltalor.umd.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

import de.weltalor.umd.util.Logger

/**
 * A basic implementation for showing alert dialogs.
 */
class AlertDialogService : DialogProvider {

    /**
     * Shows a dialog with a message, a title for the positive button and optionally a title.
     * If no title is given the title of the dialog will not be set.
     * If no positive listener is given the default click listener will dismiss the dialogs.
     *
     * @param activity The activity that wants to shows the dialog.
     * @param message The dialogs message.
     * @param title The title of the dialog or null if the dialog has no title.
     * @param positive The text for the positive button used to close the dialog.
     * @param cancelable Whether the dialog can be canceled by clicking outside the dialog or by tapping the back button.
     * @param listener A listener that will be called on dialog actions and then trigger the dialgos dismissal.
     */
    override fun showInfoDialog(activity: Activity, message: String, title: String?, positive: String, cancelable: Boolean, listener: DialogInterface.OnClickListener?) {
        // The dialog is tied to the window of the activity passed in. If that window is gone, the
        // failure shows up in show() below, not here.
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)

        // A null title leaves the title unset rather than setting an empty one, so the dialog has
        // no title area.
        title?.let { builder.setTitle(it) }
        builder.setMessage(message)
        builder.setCancelable(cancelable)
        // Even with a null listener, the platform still dismisses the dialog when this button is
        // pressed.
        builder.setPositiveButton(positive, listener)

        // show() can throw, for example when the activity's window is no longer valid. The failure
        // is only logged, so the caller gets no signal that the dialog never appeared.
        try { builder.create().show() } catch (e: Exception) { Logger.error("DialogProcessService", "Unable to show dialog: ${e.message}. The dialogs message would have been: $message") }
    }

    /**
     * Shows a dialog with a message, a title for the positive button and optionally a title.
     * If no title resource id is given the title of the dialog will not be set.
     * If no positive listener is given the default click listener will dismiss the dialogs.
     *
     * @param activity The activity that wants to shows the dialog.
     * @param messageResId The dialogs message's string resource id.
     * @param titleResId The dialog's title's string resource id.
     * @param positiveResId The string resource id for the positive button.
     * @param cancelable Whether the dialog can be canceled by clicking outside the dialog or by tapping the back button.
     * @param listener A listener that will be called on dialog actions and then trigger the dialgos dismissal.
     */
    override fun showInfoDialogResId(activity: Activity, messageResId: Int, titleResId: Int?, positiveResId: Int, cancelable: Boolean, listener: DialogInterface.OnClickListener?) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)

        // A null id skips setTitle. A non-null id is resolved as a string resource by the builder.
        titleResId?.let { builder.setTitle(it) }
        builder.setMessage(messageResId)
        builder.setCancelable(cancelable)
        builder.setPositiveButton(positiveResId, listener)

        // Only the numeric resource id ends up in this log entry, not the resolved message text.
        try { builder.create().show() } catch (e: Exception) { Logger.error("DialogProcessService", "Unable to show dialog: ${e.message}. The dialogs message would have been: $messageResId") }
    }

    /**
     * Creates and returns a dialog but does not show it. The dialog may have a message, title,
     * positive and negative buttons.
     *
     * @param activity The activity that wants to show the dialog.
     * @param messageResId The dialogs message's string resource id.
     * @param titleResId The dialog's title's string resource id.
     * @param positiveResId The string resource id for the positive button.
     * @param negativeResId The string resource id for the negative button..
     * @param cancelable Whether the dialog can be canceled by clicking outside the dialog or by tapping the back button.
     * @param positiveListener A listener that will be called on positive button actions and then trigger the dialgos dismissal.
     * @param negativeListener A listener that will be called on negative button actions and then trigger the dialgos dismissal.
     * @return The dialog that was created.
     */
    override fun createDecisionDialog(activity: Activity, messageResId: Int, titleResId: Int, positiveResId: Int, negativeResId: Int, cancelable: Boolean, positiveListener: DialogInterface.OnClickListener?, negativeListener: DialogInterface.OnClickListener?): AlertDialog {
        // Unlike the info dialogs, this one is neither shown nor wrapped in a try block. The
        // caller shows it and handles any failure. A title is always set here.
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(messageResId)
        builder.setTitle(titleResId)
        builder.setPositiveButton(positiveResId, positiveListener)
        builder.setNegativeButton(negativeResId, negativeListener)
        builder.setCancelable(cancelable)

        return builder.create()
    }
}
