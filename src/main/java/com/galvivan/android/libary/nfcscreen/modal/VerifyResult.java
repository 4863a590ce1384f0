package com.galvivan.android.libary.nfcscreen.modal;

/**
 * The answer to a PIN check: whether the screen accepted it, and the status word it gave.
 */
public class VerifyResult {

    private final boolean success;
    private final String statusWord;

    public VerifyResult(boolean success, String statusWord) {
        this.success = success;
        this.statusWord = statusWord;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getStatusWord() {
        return statusWord;
    }
}
