package com.galvivan.android.libary.nfcscreen.image;

import android.graphics.Bitmap;

import com.galvivan.android.libary.nfcscreen.modal.ScreenDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes and reads the uncompressed BMP files a picture passes through on its way to a panel.
 */
public class BmpUtils {

    /**
     * A file in the app's temporary folder, which Android points java.io.tmpdir at.
     */
    public static String getImagePath(String name) {
        return new File(System.getProperty("java.io.tmpdir"), name).getPath();
    }

    public static Bitmap zoomBitmapEx(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Writes a 24-bit BMP of the bitmap's size around pixel rows made by floydSteinberg.
     */
    public static void saveBmp(Bitmap bitmap, String path, byte[] rows) {
        write(path, bitmap.getWidth(), bitmap.getHeight(), 24, new int[0], rows);
    }

    /**
     * Turns the 24-bit BMP at src into a 1-bit BMP at dst: a pixel brighter than mid-grey is
     * white. With whiteIsOne white pixels are the set bits, else black ones are.
     */
    public static void Convert24bmpToBlackWithebmp(ScreenDevice device, String src, String dst, boolean whiteIsOne) {
        byte[] bmp = read(src);
        if (bmp == null) {
            return;
        }
        int w = le(bmp, 18);
        int h = le(bmp, 22);
        int pixels = le(bmp, 10);
        int srcStride = stride(w, 24);
        int stride = stride(w, 1);
        byte[] rows = new byte[stride * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int o = pixels + y * srcStride + x * 3;
                int grey = ((bmp[o] & 0xFF) + (bmp[o + 1] & 0xFF) + (bmp[o + 2] & 0xFF)) / 3;
                if ((grey > 127) == whiteIsOne) {
                    rows[y * stride + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        int[] palette = whiteIsOne ? new int[]{0x000000, 0xFFFFFF} : new int[]{0xFFFFFF, 0x000000};
        write(dst, w, h, 1, palette, rows);
    }

    /**
     * Whether the BMP at path has the panel's size and the bit depth it takes: 1 bit for a
     * black/white panel, 24 for the others.
     */
    public static boolean getBmpFormat(String path, ScreenDevice device) {
        return fits(read(path), device.getWidth(), device.getHeight(), device.getColorCount() == 2 ? 1 : 24);
    }

    /**
     * Whether bmp, as read, is width x height pixels at bits a pixel.
     */
    static boolean fits(byte[] bmp, int width, int height, int bits) {
        return bmp != null && le(bmp, 18) == width && le(bmp, 22) == height && (bmp[28] & 0xFF) == bits;
    }

    /**
     * The whole file, or null when it is missing or no BMP.
     */
    static byte[] read(String path) {
        try {
            byte[] bmp = Files.readAllBytes(new File(path).toPath());
            return bmp.length > 54 && bmp[0] == 'B' && bmp[1] == 'M' ? bmp : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The bytes of one BMP pixel row of width pixels at bits a pixel, padded to four bytes.
     */
    static int stride(int width, int bits) {
        return (width * bits + 31) / 32 * 4;
    }

    /**
     * A little-endian int of the BMP header.
     */
    static int le(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }

    private static void write(String path, int w, int h, int bits, int[] palette, byte[] rows) {
        int offset = 54 + palette.length * 4;
        byte[] header = new byte[offset];
        header[0] = 'B';
        header[1] = 'M';
        int[][] fields = {{2, offset + rows.length}, {10, offset}, {14, 40}, {18, w}, {22, h},
                {26, 1 | bits << 16}, {34, rows.length}, {38, 2835}, {42, 2835}, {46, palette.length}};
        for (int[] field : fields) {
            for (int i = 0; i < 4; i++) {
                header[field[0] + i] = (byte) (field[1] >> (8 * i));
            }
        }
        for (int i = 0; i < palette.length; i++) {
            header[54 + i * 4] = (byte) palette[i];
            header[55 + i * 4] = (byte) (palette[i] >> 8);
            header[56 + i * 4] = (byte) (palette[i] >> 16);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(header);
            out.write(rows);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
