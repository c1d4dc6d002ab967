/*
 * Builds a centered dialog that shows the upgrade layout in the WaitProgressDialog style. A static
 * factory creates it and keeps the latest instance.
 */
package com.dorvodex.usbcamera.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

import com.dorvodex.usbcamera.R;

public class UpgradeDialog extends Dialog {

    /**
     * Each createDialog call overwrites this, so it holds only the most recent dialog.
     */
    @SuppressLint("StaticFieldLeak")
    private static UpgradeDialog mUpgradeDialog;
    private Context context;

    public UpgradeDialog(Context context) {
        super(context);
        this.context = context;
    }

    public UpgradeDialog(Context context, int theme) {
        // Dialogs built through this constructor, including every one from createDialog, keep a
        // null context field.
        super(context, theme);
    }


    public static UpgradeDialog createDialog(Context context) {
        mUpgradeDialog = new UpgradeDialog(context, R.style.WaitProgressDialog);
        mUpgradeDialog.setContentView(R.layout.upgrade_dialog);
        // Centers the dialog window on screen.
        mUpgradeDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        return mUpgradeDialog;
    }

}
