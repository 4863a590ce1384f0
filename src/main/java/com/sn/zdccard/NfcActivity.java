package com.sn.zdccard;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;

import com.galvivan.android.libary.nfcscreen.IsoException;
import com.galvivan.android.libary.nfcscreen.IsodepHandler;
import com.galvivan.android.libary.nfcscreen.WriterListener;
import com.galvivan.android.libary.nfcscreen.modal.ScreenDevice;

/**
 * Where every ZdcCard call that touches a screen ends. It waits for a tap on the screen, then
 * either reads the screen ("getdeviceinfo") and returns it under "deviceinfo", or previews the
 * picture ("imageUri", a file Uri, or "bitmap", PNG bytes) and writes it on the next tap,
 * returning "wtd" = "success". It finishes when its TipDialog closes.
 */
public class NfcActivity extends Activity implements WriterListener, YulanDialog.OnClickListener {

    private final IsodepHandler isodepHandler = new IsodepHandler();
    private PendingIntent pendingIntent;
    private TipDialog tipDialog;
    private YulanDialog yulanDialog;
    private ScreenDevice device;
    /** The picture as given, and as the preview's settings change it. */
    private Bitmap source, picture;
    /** Set by the preview's tap-card button: the next tap writes. */
    private boolean writing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isodepHandler.initNfc(this)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        Uri uri = getIntent().getParcelableExtra("imageUri");
        byte[] png = getIntent().getByteArrayExtra("bitmap");
        if (uri != null) {
            source = BitmapFactory.decodeFile(uri.getPath());
        } else if (png != null) {
            source = BitmapFactory.decodeByteArray(png, 0, png.length);
        }
        picture = source;
        tipDialog = new TipDialog(this);
        tipDialog.setWriterListener(this);
        tipDialog.setOnDismissListener(dialog -> finish());
        tipDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingIntent != null) {
            isodepHandler.getmNfcAdapter().enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        if (pendingIntent != null) {
            isodepHandler.getmNfcAdapter().disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (writing) {
            new WriteImageThread(intent, tipDialog, isodepHandler).start();
            return;
        }
        try {
            device = isodepHandler.getDeviceInfo(intent);
        } catch (IsoException e) {
            tipDialog.content_tv.setText(e.getMessage());
            return;
        }
        if (getIntent().getBooleanExtra("getdeviceinfo", false)) {
            DeviceInfo info = new DeviceInfo(device.getWidth(), device.getHeight(), device.getColorCount(), device.getColor());
            setResult(RESULT_OK, new Intent().putExtra("deviceinfo", info));
            finish();
        } else {
            tipDialog.hide();
            yulanDialog = new YulanDialog(this, preview(), device, getIntent().getIntExtra("screenWidth", 0));
            yulanDialog.setListener(this);
            yulanDialog.show();
        }
    }

    /**
     * The picture prepared for the panel's size, as the preview shows it.
     */
    private Bitmap preview() {
        return upright(isodepHandler.prepareImg(picture, device.getWidth(), device.getHeight(), 3));
    }

    /**
     * The prepared picture turned back from the panel's layout, as the user sees it.
     */
    private Bitmap upright(Bitmap prepared) {
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);
        matrix.postRotate(90);
        return Bitmap.createBitmap(prepared, 0, 0, prepared.getWidth(), prepared.getHeight(), matrix, false);
    }

    @Override
    public void queding(int value1, int value2, int value3) {
        yulanDialog.setImage(upright(isodepHandler.prepareImg(picture, value1, value2, value3)));
    }

    /**
     * number1 / 255 is the brightness, number2 : number3 : number4 the red, green and blue gains
     * and number5 / 16 the contrast; the starting 255, 1, 1, 1, 16 leave the picture as it is.
     */
    @Override
    public void bili(int number1, int number2, int number3, int number4, int number5) {
        float contrast = number5 / 16f;
        float scale = number1 / 255f * contrast;
        float offset = 128 * (1 - contrast);
        ColorMatrix matrix = new ColorMatrix(new float[]{
                scale * number2, 0, 0, 0, offset,
                0, scale * number3, 0, 0, offset,
                0, 0, scale * number4, 0, offset,
                0, 0, 0, 1, 0});
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        picture = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawBitmap(source, 0, 0, paint);
        yulanDialog.setImage(preview());
    }

    @Override
    public void shuaka() {
        writing = true;
        tipDialog.show();
    }

    @Override
    public void onBeginWriter() {
    }

    @Override
    public void onError(int code, String msg) {
    }

    @Override
    public void onSuccess() {
        setResult(RESULT_OK, new Intent().putExtra("wtd", "success"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isodepHandler.destory();
    }
}
