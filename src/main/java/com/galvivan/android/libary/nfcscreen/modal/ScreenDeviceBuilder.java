package com.galvivan.android.libary.nfcscreen.modal;

import com.galvivan.android.libary.nfcscreen.FMUtil;
import com.galvivan.android.libary.nfcscreen.IsoException;

/**
 * Reads the panel out of its two replies, handed over as one hex string, D1's first:
 * <pre>
 * 00 D1 00 00 00                -> TT 90 00
 *     TT     device type, the panel's colours in the order of their index:
 *            00 black/white, 01 black/white/red, 02 black/white/yellow,
 *            03 black/white/yellow/red (one plane, two bits a pixel),
 *            04 black/white/green/blue/red/yellow/orange
 * F0 D8 00 00 05 00 00 00 00 0E -> 14 bytes, 90 00
 *     0-1    width in pixels, big-endian
 *     2-3    height in pixels, big-endian
 *     4      colour count
 *     5      planes: how many planes of one bit a pixel a picture is sent in
 *     6      refresh scan mode; 00 when the panel scans no multicolour data
 *     7      01 when the panel takes its planes compressed
 *     8-13   reserved, 00
 * </pre>
 */
public class ScreenDeviceBuilder {

    private static final String[] COLOR_NAMES = {"黑白", "黑白红", "黑白黄", "黑白红黄四色", "七色"};

    public static ScreenDevice buildDev(String hex) throws IsoException {
        if (hex.length() != 38 || !hex.startsWith("9000", 2) || !hex.endsWith("9000")) {
            throw new IsoException(1004, "device info refused: " + hex);
        }
        byte[] b = FMUtil.hexToByte(hex);
        ScreenDevice device = new ScreenDevice();
        device.deviceType = b[0] & 0xFF;
        device.color = COLOR_NAMES[device.deviceType];
        device.width = ((b[3] & 0xFF) << 8) | (b[4] & 0xFF);
        device.height = ((b[5] & 0xFF) << 8) | (b[6] & 0xFF);
        device.colorCount = b[7] & 0xFF;
        device.size = b[8] & 0xFF;
        device.refreshScan = b[9] & 0xFF;
        device.compress = b[10] == 1;
        if (device.deviceType == 3) {
            device.colorDesc = "00黑 01白 10黄 11红";
        }
        return device;
    }
}
