/*
 * Runs IsodepHandler.writeImage on its own thread with the TipDialog as listener, so the dialog
 * receives the write progress. An exception thrown here is only printed and sends no callback.
 */
package com.sn.zdccard;

import android.content.Intent;

import com.galvivan.android.libary.nfcscreen.IsodepHandler;

public class WriteImageThread extends Thread {
    private Intent intent;
    private TipDialog tipDialog;
    private IsodepHandler isodepHandler;

    public WriteImageThread(Intent intent, TipDialog tipDialog, IsodepHandler isodepHandler) {
        this.intent = intent;
        this.tipDialog = tipDialog;
        this.isodepHandler = isodepHandler;
    }

    @Override
    public void run() {
        try {
            isodepHandler.writeImage(intent, tipDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
