package com.galvivan.android.libary.nfcscreen.image;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Dithers a picture onto the few colours a panel shows.
 */
public class BMPConverterUtil {

    /** Each device type's colours, in the order of the index the panel is sent. */
    private static final int[][] PALETTES = {
            {Color.BLACK, Color.WHITE},
            {Color.BLACK, Color.WHITE, Color.RED},
            {Color.BLACK, Color.WHITE, Color.YELLOW},
            {Color.BLACK, Color.WHITE, Color.YELLOW, Color.RED},
            {Color.BLACK, Color.WHITE, Color.GREEN, Color.BLUE, Color.RED, Color.YELLOW, 0xFFFF8000},
    };

    static int[] palette(int deviceType) {
        return PALETTES[deviceType];
    }

    /**
     * The palette index nearest to r, g, b.
     */
    static int nearest(int[] palette, float r, float g, float b) {
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            float dr = r - Color.red(palette[i]), dg = g - Color.green(palette[i]), db = b - Color.blue(palette[i]);
            float distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * Floyd–Steinberg dithering onto the colours of deviceType, or onto black and white alone.
     * Returns the 24-bit BMP pixel rows: bottom row first, blue-green-red, each row padded to
     * four bytes.
     */
    public static byte[] floydSteinberg(Bitmap bitmap, int deviceType, boolean blackWhite) {
        int[] palette = palette(blackWhite ? 0 : deviceType);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        float[][] rgb = new float[3][w * h];
        for (int i = 0; i < pixels.length; i++) {
            rgb[0][i] = Color.red(pixels[i]);
            rgb[1][i] = Color.green(pixels[i]);
            rgb[2][i] = Color.blue(pixels[i]);
        }
        int stride = BmpUtils.stride(w, 24);
        byte[] rows = new byte[stride * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int color = palette[nearest(palette, rgb[0][i], rgb[1][i], rgb[2][i])];
                int[] chosen = {Color.red(color), Color.green(color), Color.blue(color)};
                for (int c = 0; c < 3; c++) {
                    float error = rgb[c][i] - chosen[c];
                    if (x + 1 < w) rgb[c][i + 1] += error * 7 / 16;
                    if (y + 1 < h) {
                        if (x > 0) rgb[c][i + w - 1] += error * 3 / 16;
                        rgb[c][i + w] += error * 5 / 16;
                        if (x + 1 < w) rgb[c][i + w + 1] += error / 16;
                    }
                }
                int o = (h - 1 - y) * stride + x * 3;
                rows[o] = (byte) chosen[2];
                rows[o + 1] = (byte) chosen[1];
                rows[o + 2] = (byte) chosen[0];
            }
        }
        return rows;
    }
}
