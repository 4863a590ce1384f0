package com.galvivan.android.libary.nfcscreen.modal;

/**
 * One e-paper panel as it describes itself; ScreenDeviceBuilder fills it in.
 */
public class ScreenDevice {

    int width;
    int height;
    int colorCount;
    int deviceType;
    String color;
    String colorDesc;
    int size;
    int refreshScan;
    boolean compress;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getColorCount() {
        return colorCount;
    }

    /**
     * The panel's colour set; BMPConverterUtil.palette gives its colours.
     */
    public int getDeviceType() {
        return deviceType;
    }

    public String getColor() {
        return color;
    }

    /**
     * How a pixel's two bits map to colours; null but for the black/white/red/yellow panel.
     */
    public String getColorDesc() {
        return colorDesc;
    }

    /**
     * How many planes a picture is sent in.
     */
    public int getSize() {
        return size;
    }

    public int getRefreshScan() {
        return refreshScan;
    }

    public boolean isCompress() {
        return compress;
    }

    @Override
    public String toString() {
        return "ScreenDevice{" + width + "x" + height + ", " + color + ", colors=" + colorCount
                + ", type=" + deviceType + ", planes=" + size + ", scan=" + refreshScan
                + ", compress=" + compress + "}";
    }
}
