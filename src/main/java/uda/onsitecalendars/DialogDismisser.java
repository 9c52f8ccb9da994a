/*
 * Dismisses a Dialog, ProgressDialog or PopupWindow and swallows any exception the call throws,
 * including the NullPointerException from a null argument.
 */
package uda.onsitecalendars;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.PopupWindow;

public class DialogDismisser {

    public static void handleDismiss(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
    }

    public static void handleDismiss(ProgressDialog progressDialog) {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
    }

    public static void handleDismiss(PopupWindow popupWindow) {
        try {
            popupWindow.dismiss();
        } catch (Exception e) {
        }
    }
}
