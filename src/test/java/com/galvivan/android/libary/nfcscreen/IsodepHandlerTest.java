/*
 * Exercises IsodepHandler against the EpaperScreen shadow, which answers each IsoDep transceive
 * from the Panel held in its static field, so every test sets that field before tapping. The
 * connect and write helpers follow the order a caller needs: read the device info from a tap,
 * prepare the picture, then write it on a second tap. One listener turns each callback into a
 * string in events, and the tests compare those lists whole.
 */
package com.galvivan.android.libary.nfcscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.util.Base64;

import com.galvivan.android.libary.nfcscreen.modal.ScreenDevice;
import com.galvivan.android.libary.nfcscreen.modal.ScreenDeviceBuilder;
import com.galvivan.android.libary.nfcscreen.modal.VerifyResult;

import example.ZdcCardExample;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.EpaperScreen;
import standin.EpaperScreen.Panel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EpaperScreen.class)
public class IsodepHandlerTest {

    /**
     * One handler per test instance. In errorCodes a handler that never read a device refuses the
     * PIN check, so later steps rely on an earlier getDeviceInfo call.
     */
    private final IsodepHandler handler = new IsodepHandler();
    private final List<String> events = new ArrayList<>();
    private final WriterListener listener = new WriterListener() {
        public void onBeginWriter() {
            events.add("begin");
        }

        // The code is dropped, so error assertions match on the message text alone.
        public void onError(int code, String msg) {
            events.add("error " + msg);
        }

        public void onSuccess() {
            events.add("success");
        }
    };

    private ScreenDevice connect(Panel panel) throws IsoException {
        // The panel must be set before tap, because the shadow reads the static field on every
        // transceive; this replaces whatever an earlier call left there.
        EpaperScreen.panel = panel;
        return handler.getDeviceInfo(EpaperScreen.tap());
    }

    /**
     * Returns the same list the listener fills, cleared first, so the caller sees only this
     * write's callbacks.
     */
    private List<String> write(Panel panel) throws Exception {
        events.clear();
        connect(panel);
        byte[] png = Base64.decode(ZdcCardExample.picture(), Base64.DEFAULT);
        handler.prepareImg(BitmapFactory.decodeByteArray(png, 0, png.length), 0, 0, 3);
        handler.writeImage(EpaperScreen.tap(), listener);
        return events;
    }

    @Test
    public void getDeviceInfoReadsEachPanelKind() throws Exception {
        // Panel arguments are width, height, device type, colour count, planes, scan, compress and
        // pin. getSize reports the planes byte, here 1.
        ScreenDevice bw = connect(new Panel(250, 122, 0, 2, 1, 0, false, "00"));
        assertEquals("250x122 黑白 2 1 false", bw.getWidth() + "x" + bw.getHeight() + " " + bw.getColor() + " "
                + bw.getColorCount() + " " + bw.getSize() + " " + bw.isCompress());
        // Device type 0 gives no colour description, unlike type 3 below.
        assertNull(bw.getColorDesc());
        assertEquals(IsodepHandler.State.INITED, handler.getState());

        ScreenDevice four = connect(new Panel(212, 104, 3, 4, 1, 1, true, "00"));
        assertEquals("黑白红黄四色", four.getColor());
        assertTrue(four.getColorDesc() != null && four.isCompress() && four.getRefreshScan() == 1);

        ScreenDevice seven = connect(new Panel(400, 300, 4, 7, 3, 1, false, "00"));
        assertEquals("400x300 七色 3", seven.getWidth() + "x" + seven.getHeight() + " " + seven.getColor() + " " + seven.getSize());
    }

    @Test
    public void errorCodes() {
        Tag nfcA = Tag.createMockTag(new byte[]{1}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0L);
        // 1001 is for an intent with no tag extra, and 1002 is for a tag that offers only NfcA and
        // no IsoDep.
        assertCode(1001, () -> handler.getDeviceInfo(new Intent().putExtra("other", 1)));
        assertCode(1002, () -> handler.getDeviceInfo(new Intent().putExtra(NfcAdapter.EXTRA_TAG, nfcA)));
        // A fresh handler that never read a device refuses the PIN check with 2001.
        assertCode(2001, () -> handler.verifyPinCode("1234"));
        // The middle hex is the info block the Panel constructor builds for 250x122, 3 colours, 2
        // planes and scan 1. Ending the reply in 6A82 instead of 9000 makes buildDev throw 1004.
        assertCode(1004, () -> ScreenDeviceBuilder.buildDev("019000" + "00FA007A03020100000000000000" + "6A82"));
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when call throws IsoException with the given code. If the call returns normally
     * the test fails, and any other exception is rethrown as an AssertionError.
     */
    private static void assertCode(int code, Call call) {
        try {
            call.run();
            fail("no IsoException " + code);
        } catch (IsoException e) {
            assertEquals(code, e.getCode());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void verifyPinCodeComparesWithTheScreens() throws Exception {
        // The shadow answers 0x20 with 9000 when the sent bytes equal the panel's pin, and with
        // 63C0 otherwise.
        connect(new Panel(250, 122, 0, 2, 1, 0, false, "123456"));
        VerifyResult right = handler.verifyPinCode("123456");
        VerifyResult wrong = handler.verifyPinCode("654321");
        assertTrue(right.isSuccess());
        assertFalse(wrong.isSuccess());
        assertEquals("63C0", wrong.getStatusWord());
    }

    @Test
    public void writeImageSendsEveryPlaneOfEachPanelKind() throws Exception {
        // The compressed case expects the same page counts as its uncompressed twin because the
        // shadow inflates the stream and splits it again into 250-byte pages per plane.
        Object[][] cases = {
                // panel, planes, pages a plane
                {new Panel(250, 122, 0, 2, 1, 0, false, "00"), 1, 16},
                {new Panel(212, 104, 1, 3, 2, 0, false, "00"), 2, 12},
                {new Panel(212, 104, 3, 4, 1, 0, false, "00"), 1, 24},
                {new Panel(250, 122, 4, 7, 3, 1, false, "00"), 3, 16},
                {new Panel(212, 104, 1, 3, 2, 0, true, "00"), 2, 12},
        };
        for (Object[] c : cases) {
            Panel panel = (Panel) c[0];
            assertEquals(Arrays.asList("begin", "success"), write(panel));
            // pages is keyed by plane number, so its size is the number of planes the handler
            // wrote.
            assertEquals(c[1], panel.pages.size());
            for (Map<Integer, byte[]> pages : panel.pages.values()) {
                assertEquals(c[2], pages.size());
            }
        }
        byte[] red = new byte[250];
        boolean redDrawn = false;
        // Plane 1 of the three-colour panel must hold at least one page that is not 250 zero
        // bytes, so the second plane is drawn and not sent blank.
        for (byte[] page : ((Panel) cases[1][0]).pages.get(1).values()) {
            redDrawn |= !Arrays.equals(red, page);
        }
        assertTrue(redDrawn);
    }

    @Test
    public void writeImageReportsEachFailure() throws Exception {
        Panel refusing = new Panel(250, 122, 0, 2, 1, 0, false, "00");
        // The shadow returns pageStatus for both page writes (0xD2) and compressed blocks (0xDA),
        // so this one field fails either path.
        refusing.pageStatus = "6A84";
        assertEquals("error 写入指令 返回异常:6A84", write(refusing).get(1));

        Panel refusingCompressed = new Panel(250, 122, 1, 3, 2, 0, true, "00");
        refusingCompressed.pageStatus = "6A84";
        assertEquals("error 压缩指令 返回异常:6A84", write(refusingCompressed).get(1));

        // A seven-colour panel with scan 0 is refused before any page is sent.
        assertEquals("error 当前设备不支持扫描方式", write(new Panel(250, 122, 4, 7, 3, 0, false, "00")).get(1));

        // Prepares a 250x122 picture, then connects a 212x104 panel without preparing again. The
        // write then reports only the format error, with no begin event.
        write(new Panel(250, 122, 0, 2, 1, 0, false, "00"));
        connect(new Panel(212, 104, 0, 2, 1, 0, false, "00"));
        events.clear();
        handler.writeImage(EpaperScreen.tap(), listener);
        assertEquals(Arrays.asList("error 图片格式错误"), events);

        events.clear();
        // An intent with no tag fails at once, and the handler's state stays PREPAIRETOFLUSH
        // rather than moving on.
        handler.writeImage(new Intent(), listener);
        assertEquals(Arrays.asList("error 请移动设备以找到合适的NFC接触区域"), events);
        assertEquals(IsodepHandler.State.PREPAIRETOFLUSH, handler.getState());
    }

    @Test
    public void refreshRepliesEndInSuccessOrError() throws Exception {
        // The shadow sends refreshReply only when the refresh's P2 has 0x80 set. Of these replies,
        // only 698A ends in the error event.
        String[][] cases = {{"9000", "success"}, {"019000", "success"}, {"6986", "success"}, {"68C6", "success"},
                {"6A80", "success"}, {"698A", "error 请移动设备以找到合适的NFC接触区域"}};
        for (String[] c : cases) {
            Panel panel = new Panel(250, 122, 0, 2, 1, 0, false, "00");
            panel.refreshReply = c[0];
            assertEquals(c[0], Arrays.asList("begin", c[1]), write(panel));
        }
        Panel busy = new Panel(250, 122, 0, 2, 1, 0, false, "00");
        // Three polls answer 019000 before one answers 009000. The write still ends in success and
        // the handler reaches COMPLATE.
        busy.busyPolls = 3;
        assertEquals(Arrays.asList("begin", "success"), write(busy));
        assertEquals(IsodepHandler.State.COMPLATE, handler.getState());
    }
}
