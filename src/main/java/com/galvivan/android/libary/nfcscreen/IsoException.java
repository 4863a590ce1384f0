package com.galvivan.android.libary.nfcscreen;

/**
 * A failure while talking to the screen: 1001 no tag, 1002 no IsoDep, 1003 connection lost,
 * 1004 the device info could not be read, 2001 the handler has no connection yet.
 */
public class IsoException extends Exception {

    private final int code;

    public IsoException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
