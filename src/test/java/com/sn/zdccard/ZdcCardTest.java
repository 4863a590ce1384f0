/*
 * Drives the ZdcCard module through the example Host, which calls a named method as script would
 * and keeps each reply, in order, in replies. Methods that need the screen start NfcActivity on
 * the host page. The tests either call runNfcActivity or build that activity themselves, and a
 * reply appears only once its result reaches the host. Each test starts from a 212x104
 * three-colour panel with two planes, scan 1 and pin 123456, which the write tests then check for
 * pages and refreshes.
 */
package com.sn.zdccard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralvobex.zdcapp.wxapi.WXEntryActivity;
import com.ralvobex.zdcapp.wxapi.WXPayEntryActivity;

import example.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;
import standin.EpaperScreen;

/**
 * Each method of the module, called as the host calls it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EpaperScreen.class)
public class ZdcCardTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        // Set before the Host is made, so every tap in the test reaches this panel.
        EpaperScreen.panel = new EpaperScreen.Panel(212, 104, 1, 3, 2, 1, false, "123456");
        host = new Host("ZdcCard", true);
    }

    @Test
    public void test() throws Exception {
        host.call("test", "hi");
        // The first reply is a JSON object whose msg echoes the argument.
        assertEquals("hi\uff1aload success", ((JSONObject) host.replies.get(0)).getString("msg"));
    }

    @Test
    public void getDeviceInfoRepliesTheScreenOrError() throws Exception {
        host.call("getDeviceInfo");
        host.runNfcActivity(false);
        // The device reply is a JSON string, not an object, so it is parsed here.
        JSONObject device = JSON.parseObject((String) host.replies.get(0));
        assertEquals(212, device.getIntValue("width"));
        assertEquals(104, device.getIntValue("height"));
        assertEquals(3, device.getIntValue("colorCount"));
        assertEquals("黑白红", device.getString("color"));

        host.call("getDeviceInfo");
        // On the second call the activity is built by hand, so the tip dialog's cancel button can
        // be pressed before any tap.
        ShadowActivity.IntentForResult started = shadowOf(host.page).getNextStartedActivityForResult();
        NfcActivity activity = Robolectric.buildActivity(NfcActivity.class, started.intent).setup().get();
        ((TipDialog) ShadowDialog.getLatestDialog()).cancel_tv.performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Handing the cancelled result back makes the module reply with the plain string error.
        host.result(activity, started.requestCode);
        assertEquals("error", host.replies.get(1));
    }

    @Test
    public void writeToDeviceWritesThePictureAndIgnoresUndecodableInput() throws Exception {
        // Text that is not an image starts no activity and gets no reply at all.
        host.call("writeToDevice", "not an image");
        assertNull(shadowOf(host.page).getNextStartedActivity());
        assertTrue(host.replies.isEmpty());

        host.call("writeToDevice", example.ZdcCardExample.picture());
        host.runNfcActivity(true);
        assertEquals("success", host.replies.get(0));
        // Twelve pages on each of the two planes, the count IsodepHandlerTest expects for a
        // 212x104 panel.
        assertEquals(12, EpaperScreen.panel.pages.get(0).size());
        assertEquals(12, EpaperScreen.panel.pages.get(1).size());
    }

    @Test
    public void writeToDeviceNoparamWritesTheBuiltInPicture() throws Exception {
        host.call("writeToDeviceNoparam");
        host.runNfcActivity(true);
        assertEquals("success", host.replies.get(0));
        // The built-in picture is written and the panel refreshed exactly once.
        assertEquals(1, EpaperScreen.panel.refreshes);
    }

    @Test
    public void initImgForNfcWritesWithoutReply() throws Exception {
        host.call("initImgForNfc");
        Intent started = shadowOf(host.page).peekNextStartedActivity();
        // The picture reaches the activity as a byte array extra named bitmap.
        assertTrue(started.getByteArrayExtra("bitmap").length > 0);
        host.runNfcActivity(true);
        assertEquals(1, EpaperScreen.panel.refreshes);
        // The write still refreshes the panel, yet the host gets no reply.
        assertTrue(host.replies.isEmpty());
    }

    @Test
    public void nfcOffCancelsAndInitNfcOpensTheSettings() throws Exception {
        // With the Host built with false, getDeviceInfo's activity finishes at once and the reply
        // is error.
        host = new Host("ZdcCard", false);
        host.call("getDeviceInfo");
        assertTrue(host.runNfcActivity(false).isFinishing());
        assertEquals("error", host.replies.get(0));

        host.call("initNfc");
        ShadowActivity.IntentForResult settings = shadowOf(host.page).getNextStartedActivityForResult();
        assertEquals("android.settings.NFC_SETTINGS", settings.intent.getAction());
        // initNfc opens the NFC settings screen for a result, with request code 88.
        assertEquals(88, settings.requestCode);
    }

    @Test
    public void initDispatchesTagsToThePage() throws Exception {
        host.call("init");
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(host.page));
        assertEquals(host.page, adapter.getEnabledActivity());
        assertEquals(IsoDep.class.getName(), adapter.getTechLists()[0][0]);
        // The dispatch PendingIntent must be mutable so the system can add the tag extra when it
        // delivers a tag.
        assertTrue((shadowOf(adapter.getIntent()).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
    }

    @Test
    public void handleNewTagReadsTheScreen() throws Exception {
        // The tag is given as JSON with its id bytes and tech list. The module reads the screen
        // and logs its size under this log tag.
        host.call("handleNewTag", "{\"id\":[1,2,3,4],\"type\":[\"android.nfc.tech.IsoDep\"]}");
        assertTrue(ShadowLog.getLogsForTag("handleNewIntent device").get(0).msg.contains("212x104"));
    }

    @Test
    public void fromJsonToIntentKeepsStringsNumbersAndBooleans() throws Exception {
        Intent intent = ZdcCard.fromJsonToIntent("{\"action\":\"a.b\",\"data\":\"http://x/y\",\"flags\":4,"
                + "\"extras\":{\"s\":\"v\",\"i\":3,\"b\":true,\"d\":1.5}}");
        assertEquals("a.b", intent.getAction());
        assertEquals("http://x/y", intent.getDataString());
        assertEquals(4, intent.getFlags());
        assertEquals("v", intent.getStringExtra("s"));
        assertEquals(3, intent.getIntExtra("i", 0));
        assertTrue(intent.getBooleanExtra("b", false));
        // The double extra d is dropped; only the string, int and boolean extras survive.
        assertFalse(intent.hasExtra("d"));
    }

    @Test
    public void weChatCallbacksFinish() {
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
        Activity pay = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        assertTrue(pay.isFinishing());
        // The pay callback sets RESULT_CANCELED before finishing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
    }
}
