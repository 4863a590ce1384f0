/*
 * Write callbacks: onBeginWriter after the format check passes, then onError or onSuccess.
 */
package com.galvivan.android.libary.nfcscreen;

public   interface WriterListener {

     void onBeginWriter();
     void onError(int code, String msg);
     void onSuccess();

}
