/*
 * Shows info dialogs and builds yes/no dialogs, and offers short-form overloads on top of the full
 * abstract methods. Each short form calls a DialogDefaults helper with a bit mask. The mask names
 * the arguments that the helper overwrites with defaults, and the helper then calls the full
 * method on the same provider. Each short form hands its first text or resource argument to the
 * helper's title parameter, so that argument reaches the full method as the title.
 */
package de.weltalor.umd.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface.OnClickListener;

public interface DialogProvider {

    void showInfoDialog(Activity activity, String title, String message, String buttonLabel, boolean cancelable, OnClickListener onClick);

    void showInfoDialogResId(Activity activity, int titleResourceId, Integer messageResourceId, int buttonLabelResourceId, boolean cancelable, OnClickListener onClick);

    AlertDialog createDecisionDialog(Activity activity, int titleResourceId, int messageResourceId, int yesButtonLabelResourceId, int noButtonLabelResourceId, boolean cancelable, OnClickListener onClickPositive, OnClickListener onClickNegative);

    /**
     * The short forms callers use: no title, button "OK" (or the platform ok string), cancelable,
     * no listener. They fill the defaults through DialogDefaults with the matching mask.
     */
    default void showInfoDialog(Activity activity, String message) {
        // Trace: message fills the helper's title slot. Bit 4 sets the message to null, bit 8 sets
        // the label to "OK", bit 16 sets cancelable to true and bit 32 drops the listener. The
        // full method therefore receives the text as title and a null message.
        DialogDefaults.showInfoDialog(this, activity, message, null, null, false, null, 4 | 8 | 16 | 32, null);
    }

    default void showInfoDialogResId(Activity activity, int messageResourceId) {
        // Same path by resource: messageResourceId arrives as titleResourceId and the message
        // becomes null. The placeholder 0 for the button label is replaced through bit 8 by the
        // platform ok string.
        DialogDefaults.showInfoDialogResId(this, activity, messageResourceId, null, 0, false, null, 4 | 8 | 16 | 32, null);
    }

    default void showInfoDialogResId(Activity activity, int messageResourceId, Integer titleResourceId) {
        // Bit 4 is missing here, so the Integer survives. The first int reaches the full method as
        // titleResourceId and the Integer as messageResourceId. Button, cancelable and listener
        // get the same defaults as above.
        DialogDefaults.showInfoDialogResId(this, activity, messageResourceId, titleResourceId, 0, false, null, 8 | 16 | 32, null);
    }

    default AlertDialog createDecisionDialog(Activity activity, int messageResourceId, int titleResourceId, int yesButtonLabelResourceId, int noButtonLabelResourceId, boolean cancelable, OnClickListener onClickPositive) {
        // Here too messageResourceId goes to the title slot and titleResourceId to the message
        // slot. Mask 0x80 sets the negative listener to null, so only the positive button gets a
        // listener.
        return DialogDefaults.createDecisionDialog(this, activity, messageResourceId, titleResourceId, yesButtonLabelResourceId, noButtonLabelResourceId, cancelable, onClickPositive, null, 0x80, null);
    }

    /**
     * Each helper replaces the arguments whose mask bit is set, ignoring what was passed for them,
     * and then delegates. The bits are 4 for message, 8 for button label, 16 for cancelable, 32
     * for listener, 0x40 for the positive listener and 0x80 for the negative listener. Bits 1 and
     * 2 are never checked.
     */
    public static final class DialogDefaults {
        public static void showInfoDialog(DialogProvider dialogProvider, Activity activity, String title, String message, String buttonLabel, boolean cancelable, OnClickListener onClick, int mask, Object defaultsMarker) {
            // Callers must pass null; any other marker throws before any default is applied.
            if (defaultsMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showInfoDialog");
            }

            if ((mask & 4) != 0) {
                message = null;
            }

            if ((mask & 8) != 0) {
                buttonLabel = "OK";
            }

            if ((mask & 16) != 0) {
                cancelable = true;
            }

            if ((mask & 32) != 0) {
                onClick = null;
            }

            dialogProvider.showInfoDialog(activity, title, message, buttonLabel, cancelable, onClick);
        }

        public static void showInfoDialogResId(DialogProvider dialogProvider, Activity activity, int titleResourceId, Integer messageResourceId, int buttonLabelResourceId, boolean cancelable, OnClickListener onClick, int mask, Object defaultsMarker) {
            if (defaultsMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showInfoDialog");
            }

             if ((mask & 4) != 0) {
                messageResourceId = null;
            }

            if ((mask & 8) != 0) {
                // This is the resource counterpart of the "OK" label used by the String variant.
                buttonLabelResourceId = android.R.string.ok;
            }

            if ((mask & 16) != 0) {
                cancelable = true;
            }

            if ((mask & 32) != 0) {
                onClick = null;
            }

             dialogProvider.showInfoDialogResId(activity, titleResourceId, messageResourceId, buttonLabelResourceId, cancelable, onClick);
        }

        public static AlertDialog createDecisionDialog(DialogProvider dialogService, Activity activity, int titleResourceId, int messageResourceId, int yesButtonLabelResourceId, int noButtonLabelResourceId, boolean cancelable, OnClickListener onClickPositive, OnClickListener onClickNegative, int mask, Object defaultsMarker) {
            if (defaultsMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getDecisionDialog");
            }

            if ((mask & 0x40) != 0) {
                onClickPositive = null;
            }

            if ((mask & 0x80) != 0) {
                onClickNegative = null;
            }

            return dialogService.createDecisionDialog(activity, titleResourceId, messageResourceId, yesButtonLabelResourceId, noButtonLabelResourceId, cancelable, onClickPositive, onClickNegative);
        }
    }


}
