package com.galvivan.android.libary.nfcscreen;

/**
 * Hex conversions for APDUs and their replies.
 */
public class FMUtil {

    /**
     * Upper-case hex, two digits a byte, so replies compare with "9000", "6986", "68C6".
     */
    public static String byteToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Two hex digits a byte, either case.
     */
    public static byte[] hexToByte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
