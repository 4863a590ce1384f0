/*
 * Holds a string key and an integer command code as shared constants.
 */
package com.galvivan.android.libary.nfcscreen;

public class NfcConstant {

    public final static String  KEY_TAG="KEY_TAG";
    public  static final int NFC_SEND_COMMAND=0x101;

}
