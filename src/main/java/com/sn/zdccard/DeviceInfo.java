package com.sn.zdccard;

import java.io.Serializable;

/**
 * The screen as the page gets it: NfcActivity sends it back under "deviceinfo", and ZdcCard hands
 * it to script as JSON.
 */
public class DeviceInfo implements Serializable {

    private final int width;
    private final int height;
    private final int colorCount;
    private final String color;

    public DeviceInfo(int width, int height, int colorCount, String color) {
        this.width = width;
        this.height = height;
        this.colorCount = colorCount;
        this.color = color;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getColorCount() {
        return colorCount;
    }

    public String getColor() {
        return color;
    }
}
