/*
 * Stand-in for the NFC e-paper screen, a device: a Robolectric shadow of IsoDep whose transceive
 * is answered by the panel in EpaperScreen.panel, from what is sent and how the panel is set up.
 * The example and the tests name it in @Config(shadows = EpaperScreen.class).
 */
package standin;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.galvivan.android.libary.nfcscreen.FMUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.InflaterOutputStream;

@Implements(IsoDep.class)
public class EpaperScreen extends ShadowIsoDep {

    /** The panel a tap reaches. */
    public static Panel panel;

    @Implementation
    protected byte[] transceive(byte[] apdu) throws IOException {
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        return panel.answer(apdu);
    }

    /** What the NFC dispatch hands the app when the phone touches the panel. */
    public static Intent tap() {
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    public static class Panel {
        private final int deviceType;
        private final byte[] info;
        private final byte[] pin;
        /** The status word of each page written, and the reply to a refresh with 0x80 in P2. */
        public String pageStatus = "9000";
        public String refreshReply = "9000";
        /** How many polls after a refresh find the panel still busy. */
        public int busyPolls = 1;
        /** Each plane's pages of 250 bytes, by plane and page number. */
        public final Map<Integer, Map<Integer, byte[]>> pages = new ConcurrentHashMap<>();
        public volatile int refreshes;
        private int busy;
        private final ByteArrayOutputStream compressed = new ByteArrayOutputStream();

        public Panel(int width, int height, int deviceType, int colorCount, int planes, int scan, boolean compress, String pin) {
            this.deviceType = deviceType;
            this.info = new byte[]{(byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height,
                    (byte) colorCount, (byte) planes, (byte) scan, (byte) (compress ? 1 : 0), 0, 0, 0, 0, 0, 0, (byte) 0x90, 0};
            this.pin = FMUtil.hexToByte(pin);
        }

        synchronized byte[] answer(byte[] apdu) throws IOException {
            int plane = apdu[2] & 0x7F;
            byte[] data = Arrays.copyOfRange(apdu, 5, 5 + (apdu.length > 4 ? apdu[4] & 0xFF : 0));
            switch (apdu[1] & 0xFF) {
                case 0xD1:
                    return new byte[]{(byte) deviceType, (byte) 0x90, 0};
                case 0xD8:
                    return info;
                case 0x20:
                    return FMUtil.hexToByte(Arrays.equals(data, pin) ? "9000" : "63C0");
                case 0xD2:
                    pages.computeIfAbsent(plane, k -> new TreeMap<>()).put(apdu[3] & 0xFF, data);
                    return FMUtil.hexToByte(pageStatus);
                case 0xDA:
                    compressed.write(data);
                    if ((apdu[2] & 0x80) != 0) {
                        ByteArrayOutputStream plain = new ByteArrayOutputStream();
                        try (InflaterOutputStream inflater = new InflaterOutputStream(plain)) {
                            compressed.writeTo(inflater);
                        }
                        compressed.reset();
                        byte[] bytes = plain.toByteArray();
                        Map<Integer, byte[]> planePages = pages.computeIfAbsent(plane, k -> new TreeMap<>());
                        for (int page = 0; page * 250 < bytes.length; page++) {
                            planePages.put(page, Arrays.copyOfRange(bytes, page * 250, page * 250 + 250));
                        }
                    }
                    return FMUtil.hexToByte(pageStatus);
                case 0xD4:
                    refreshes++;
                    busy = busyPolls;
                    return FMUtil.hexToByte((apdu[3] & 0x80) != 0 ? refreshReply : "9000");
                case 0xDE:
                    return FMUtil.hexToByte(busy-- > 0 ? "019000" : "009000");
                default:
                    return FMUtil.hexToByte("6D00");
            }
        }
    }
}
