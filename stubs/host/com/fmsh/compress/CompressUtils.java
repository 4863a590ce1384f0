/*
 * Stand-in for the screen maker's compression library, which no registry serves: it deflates a
 * plane with java.util.zip and sends the stream in blocks of up to 250 bytes,
 * F0 DA P1 P2 Lc data, P1 the plane (scType) with 0x80 on the last block, P2 the block number.
 */
package com.fmsh.compress;

import android.nfc.tech.IsoDep;

import com.galvivan.android.libary.nfcscreen.FMUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

public class CompressUtils {

    /**
     * Returns the status word of the last block sent: the first that is not 9000, or the last.
     */
    public static String compress(IsoDep isoDep, byte[] data, int scType) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(stream)) {
            deflater.write(data);
        }
        byte[] packed = stream.toByteArray();
        String status = "";
        for (int block = 0, offset = 0; offset < packed.length; block++, offset += 250) {
            int length = Math.min(250, packed.length - offset);
            byte[] apdu = new byte[5 + length];
            apdu[0] = (byte) 0xF0;
            apdu[1] = (byte) 0xDA;
            apdu[2] = (byte) (scType | (offset + length == packed.length ? 0x80 : 0));
            apdu[3] = (byte) block;
            apdu[4] = (byte) length;
            System.arraycopy(packed, offset, apdu, 5, length);
            byte[] reply = isoDep.transceive(apdu);
            status = FMUtil.byteToHex(Arrays.copyOfRange(reply, reply.length - 2, reply.length));
            if (!"9000".equals(status)) {
                break;
            }
        }
        return status;
    }
}
