package com.galvivan.android.libary.nfcscreen.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.galvivan.android.libary.nfcscreen.modal.ScreenDevice;

/**
 * Splits a prepared picture into the planes a panel is sent and packs them, one pixel after the
 * other with no padding, so a plane of w x h pixels never needs more than ceil(w * h / 2000)
 * pages of 250 bytes a bit.
 */
public class ImageUtils {

    /**
     * The pixel rows of the 1-bit BMP at path, top row first, each padded to four bytes; null
     * when the file is unreadable or not a 1-bit BMP of width x height.
     */
    public static byte[] readBmp8File(String path, int width, int height) {
        byte[] bmp = BmpUtils.read(path);
        if (!BmpUtils.fits(bmp, width, height, 1)) {
            return null;
        }
        int pixels = BmpUtils.le(bmp, 10);
        int stride = BmpUtils.stride(width, 1);
        byte[] rows = new byte[stride * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(bmp, pixels + (height - 1 - y) * stride, rows, y * stride, stride);
        }
        return rows;
    }

    /**
     * Packs 1-bit rows column after column: scw bytes of pixels a row, rows of scwPadded bytes,
     * at most sch * 8 of them.
     */
    public static void verticalScanning(byte[] dst, byte[] src, int scw, int sch, int scwPadded) {
        int rows = Math.min(sch * 8, src.length / scwPadded);
        for (int n = 0; n < scw * 8 * rows; n++) {
            int x = n / rows;
            int y = n % rows;
            if ((src[y * scwPadded + x / 8] & (0x80 >> (x % 8))) != 0) {
                dst[n / 8] |= (byte) (0x80 >> (n % 8));
            }
        }
    }

    /**
     * Red, green and blue of each pixel, top row first; null when there is no picture or it is
     * not the panel's size. A compressing panel takes the same layout.
     */
    public static byte[] readBmp24File(Bitmap bitmap, ScreenDevice device, boolean iscompress) {
        if (bitmap == null || bitmap.getWidth() != device.getWidth() || bitmap.getHeight() != device.getHeight()) {
            return null;
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] rgb = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            rgb[i * 3] = (byte) Color.red(pixels[i]);
            rgb[i * 3 + 1] = (byte) Color.green(pixels[i]);
            rgb[i * 3 + 2] = (byte) Color.blue(pixels[i]);
        }
        return rgb;
    }

    /**
     * Three colours: one holds 1 where a pixel is white, two where it is the third colour.
     */
    public static void getColorDataBmp24(ScreenDevice device, byte[] rgb, byte[] one, byte[] two) {
        for (int p = 0; p < one.length; p++) {
            int index = colorIndex(device, rgb, p);
            one[p] = (byte) (index == 1 ? 1 : 0);
            two[p] = (byte) (index == 2 ? 1 : 0);
        }
    }

    /**
     * Many colours: plane i holds bit i of each pixel's colour index.
     */
    public static void getColorDataBmp24(ScreenDevice device, byte[] rgb, byte[][] planes) {
        for (int p = 0; p < planes[0].length; p++) {
            int index = colorIndex(device, rgb, p);
            for (int i = 0; i < planes.length; i++) {
                planes[i][p] = (byte) (index >> i & 1);
            }
        }
    }

    /**
     * Four colours: each pixel's colour index, 0 to 3.
     */
    public static void getColorDataBmp4(ScreenDevice device, byte[] rgb, byte[] one) {
        for (int p = 0; p < one.length; p++) {
            one[p] = (byte) colorIndex(device, rgb, p);
        }
    }

    /** One bit a pixel, column after column. */
    public static byte[] Color24VerticalScanning(int scw, int sch, byte[] plane) {
        return pack(scw, sch, plane, 1, true);
    }

    /** Two bits a pixel, column after column. */
    public static byte[] Color4VerticalScanning(int scw, int sch, byte[] plane) {
        return pack(scw, sch, plane, 2, true);
    }

    /** One bit a pixel, row after row. */
    public static byte[] multicolor24horizontalScanning(int scw, int sch, byte[] plane) {
        return pack(scw, sch, plane, 1, false);
    }

    private static int colorIndex(ScreenDevice device, byte[] rgb, int p) {
        return BMPConverterUtil.nearest(BMPConverterUtil.palette(device.getDeviceType()),
                rgb[p * 3] & 0xFF, rgb[p * 3 + 1] & 0xFF, rgb[p * 3 + 2] & 0xFF);
    }

    private static byte[] pack(int scw, int sch, byte[] plane, int bits, boolean vertical) {
        byte[] out = new byte[(scw * sch * bits + 7) / 8];
        for (int n = 0; n < scw * sch; n++) {
            int p = vertical ? (n % sch) * scw + n / sch : n;
            for (int k = 0; k < bits; k++) {
                int bit = n * bits + k;
                if ((plane[p] >> (bits - 1 - k) & 1) != 0) {
                    out[bit / 8] |= (byte) (0x80 >> (bit % 8));
                }
            }
        }
        return out;
    }
}
