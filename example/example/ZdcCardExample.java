/*
 * The start: a page calls the plug-in the way script does, and the phone touches a stand-in
 * three-colour screen of 250 x 122. Run it with
 *   mvn -q test -Dtest=ZdcCardExample
 * and it prints what each callback received.
 */
package example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.EpaperScreen;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EpaperScreen.class)
public class ZdcCardExample {

    @Test
    public void run() throws Exception {
        EpaperScreen.panel = new EpaperScreen.Panel(250, 122, 1, 3, 2, 1, false, "123456");
        Host host = new Host("ZdcCard", true);

        host.call("test", "ZdcCard");
        System.out.println("test -> " + host.replies.get(0));

        host.call("getDeviceInfo");
        host.runNfcActivity(false);
        System.out.println("getDeviceInfo -> " + host.replies.get(1));

        host.call("writeToDevice", picture());
        host.runNfcActivity(true);
        System.out.println("writeToDevice -> " + host.replies.get(2));
    }

    /** A red disk and a black bar on white, as base64 PNG. */
    public static String picture() {
        Bitmap bitmap = Bitmap.createBitmap(122, 250, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawCircle(61, 90, 50, paint);
        paint.setColor(Color.BLACK);
        canvas.drawRect(10, 180, 112, 220, paint);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    }
}
