/*
 * Checks two dialogs on a Robolectric activity: TipDialog, which shows the progress of a write and
 * passes on each WriterListener callback, and YulanDialog, whose five steppers and three fields
 * report through its OnClickListener. The last test goes through the example Host, so the preview
 * opens from initImgForNfc as it would for a script call. It then compares the shown bitmap's
 * pixels before and after stepping.
 */
package com.sn.zdccard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvivan.android.libary.nfcscreen.WriterListener;
import com.galvivan.android.libary.nfcscreen.modal.ScreenDeviceBuilder;

import example.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.EpaperScreen;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EpaperScreen.class)
public class DialogsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    @Test
    public void tipDialogShowsEachStateOfAWriteAndCancels() {
        TipDialog dialog = new TipDialog(activity);
        dialog.setWriterListener(new WriterListener() {
            public void onBeginWriter() {
                events.add("begin");
            }

            public void onError(int code, String msg) {
                events.add(msg);
            }

            public void onSuccess() {
                events.add("success");
            }
        });
        dialog.show();
        View progress = dialog.findViewById(R.id.pb);
        // Before any write the progress bar is hidden.
        assertEquals(View.GONE, progress.getVisibility());

        dialog.onBeginWriter();
        // Idling the main looper runs any view change the callback posted, before the views are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals("正在写入内容，请不要移动", dialog.content_tv.getText().toString());

        // An error hides the progress bar again and shows the message as given.
        dialog.onError(-1, "屏幕接入异常");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("屏幕接入异常", dialog.content_tv.getText().toString());

        dialog.onSuccess();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("刷屏成功", dialog.tv_title.getText().toString());
        // Success leaves the dialog up at first; it closes only after a second of looper time has
        // passed.
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
        // Each callback was also passed to the listener set on the dialog, in call order.
        assertEquals(Arrays.asList("begin", "屏幕接入异常", "success"), events);

        TipDialog cancelled = new TipDialog(activity);
        cancelled.show();
        // With no listener set, the cancel button still dismisses the dialog.
        cancelled.cancel_tv.performClick();
        assertFalse(cancelled.isShowing());
    }

    @Test
    public void yulanDialogHoldsItsSteppersInRangeAndWantsEveryField() throws Exception {
        // The device comes from the same info block as in IsodepHandlerTest, ended by 9000 so that
        // buildDev succeeds.
        YulanDialog dialog = new YulanDialog(activity, Bitmap.createBitmap(122, 250, Bitmap.Config.ARGB_8888),
                ScreenDeviceBuilder.buildDev("019000" + "00FA007A03020100000000000000" + "9000"), 1080);
        dialog.setListener(new YulanDialog.OnClickListener() {
            public void queding(int value1, int value2, int value3) {
                events.add("queding " + value1 + " " + value2 + " " + value3);
            }

            public void bili(int number1, int number2, int number3, int number4, int number5) {
                events.add("bili " + number1 + " " + number2 + " " + number3 + " " + number4 + " " + number5);
            }

            public void shuaka() {
            }
        });
        dialog.show();
        // Each pair is a view id and a click count. Clicks past a stepper's bound leave it there:
        // thirty jian1 clicks after one jia1 end at 0.
        int[][] clicks = {{R.id.jia1, 1}, {R.id.jian1, 30}, {R.id.jian2, 1}, {R.id.jia2, 10}, {R.id.jia3, 2},
                {R.id.jian4, 3}, {R.id.jian5, 1}, {R.id.jia5, 20}};
        for (int[] click : clicks) {
            for (int i = 0; i < click[1]; i++) {
                dialog.findViewById(click[0]).performClick();
            }
        }
        // The latest bili event carries all five values after the last click, and num5 shows the
        // fifth.
        assertEquals("bili 0 7 3 1 32", events.get(events.size() - 1));
        assertEquals("32", ((TextView) dialog.findViewById(R.id.num5)).getText().toString());

        ((EditText) dialog.findViewById(R.id.et1)).setText("250");
        ((EditText) dialog.findViewById(R.id.et2)).setText("122");
        // With et3 still empty, the confirm click only shows a toast and adds no event.
        dialog.findViewById(R.id.queding).performClick();
        assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et3)).setText("3");
        dialog.findViewById(R.id.queding).performClick();
        // Once all three fields hold numbers, the confirm click passes them as ints in field
        // order.
        assertEquals("queding 250 122 3", events.get(events.size() - 1));
    }

    @Test
    public void biliPreparesThePictureAgain() throws Exception {
        Host host = new Host("ZdcCard", true);
        // A 212x104 three-colour panel with two planes and scan 1. The preview bitmap has one
        // pixel per panel pixel.
        EpaperScreen.panel = new EpaperScreen.Panel(212, 104, 1, 3, 2, 1, false, "00");
        host.call("initImgForNfc");
        // initImgForNfc starts an activity on the host page, and launching it opens the preview as
        // the newest dialog.
        host.launch(shadowOf(host.page).getNextStartedActivity());
        YulanDialog preview = (YulanDialog) ShadowDialog.getLatestDialog();
        int[] first = pixels(preview);
        assertEquals(104 * 212, first.length);

        preview.findViewById(R.id.jia1).performClick();
        // One jia1 click leaves the shown pixels unchanged, while twenty jian1 clicks change them.
        // So the preview is redrawn from the stepper values.
        assertArrayEquals(first, pixels(preview));
        for (int i = 0; i < 20; i++) {
            preview.findViewById(R.id.jian1).performClick();
        }
        assertFalse(Arrays.equals(first, pixels(preview)));
    }

    private static int[] pixels(YulanDialog preview) {
        // Reads the bitmap behind the preview ImageView row by row into one array of width times
        // height ints.
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.yulan_img)).getDrawable()).getBitmap();
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        return pixels;
    }
}
