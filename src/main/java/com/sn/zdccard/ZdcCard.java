/*
 * Bridges uni-app JavaScript calls to NFC screen work done by NfcActivity and an IsodepHandler.
 * The write methods turn a base64 string or a bundled image into a PNG at a fixed path in the
 * app's pictures folder. They then start NfcActivity for a result, passing the file URI and the
 * display width; getDeviceInfo starts it with a flag instead. onActivityResult matches request
 * codes 1001 and 1002 to answer the stored deviceCallback or writetodeviceCallback. Other methods
 * enable foreground NFC dispatch, take IsoDep from tags, and rebuild a Tag from JSON by reflection
 * to read a ScreenDevice. The write methods, initImgForNfc and getDeviceInfo set the context field
 * that initHW, initNfc and startAppSettings read, so one of them must run first.
 */
package com.sn.zdccard;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.galvivan.android.libary.nfcscreen.IsodepHandler;
import com.galvivan.android.libary.nfcscreen.modal.ScreenDevice;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Methods marked with UniJSMethod and uiThread true are the JS-callable surface and run on the UI
 * thread, which the activity launches and foreground dispatch below rely on.
 */
public class ZdcCard extends UniModule {

    /**
     * Set only by init(); it is the adapter that foreground dispatch is enabled on.
     */
    private NfcAdapter mNfcAdapter;
    /**
     * Created with the module, so initNfc and handleNewTag can use it without a separate setup
     * call.
     */
    private IsodepHandler isodepHandler = new IsodepHandler();
    private IsodepHandler newisodepHandler;
    private PendingIntent mPendingIntent;
    /**
     * Holds the last value of mUniSDKInstance.getContext(). Several methods cast it to Activity,
     * so it must be one when they run.
     */
    private Context context;
    /**
     * Filled by initHW in pixels and dpi; of these, only screenWidth is passed on to NfcActivity.
     */
    private int screenWidth,screenHeight,densityDpi;
    private float density;
    /**
     * One-shot: sendCallbackError invokes it and then clears it, so a second error finds it null
     * and is dropped.
     */
    private UniJSCallback settingsCallback;
    /**
     * Answered in onActivityResult for request 1001. It is not cleared after use, so a later
     * getDeviceInfo simply replaces it.
     */
    private UniJSCallback deviceCallback;
    /**
     * Answered for request 1002. Each write call overwrites it, so only the latest caller hears
     * the result.
     */
    private UniJSCallback writetodeviceCallback;
    private Tag tag;
    private ScreenDevice device;
    /**
     * Assigned by the initIsoDep methods; stays null when the tag has no IsoDep tech or the lookup
     * throws.
     */
    private IsoDep isoDep;

    @UniJSMethod(uiThread = true)
    public void test(String msg,UniJSCallback callback) {
        // With a null callback the call does nothing; otherwise the reply is a JSON object whose
        // msg field is the input with a fixed suffix appended.
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("msg", msg+"\uff1aload success");
            callback.invoke(data);
        }
    }


    @UniJSMethod(uiThread = true)
    public void writeToDeviceNoparam (UniJSCallback callback) {
        this.writetodeviceCallback = callback;
        this.context = mUniSDKInstance.getContext();
        Log.e("context", context.toString());
        Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.ic_img);

        if (drawable == null) {
            Log.e("saveImageAndSend", "Drawable is null");
            return;
        }

        // 2. 将 Drawable 转换为 Bitmap
        Bitmap bitmap = drawableToBitmap(drawable);
        if (bitmap == null) {
            Log.e("saveImageAndSend", "Failed to convert drawable to bitmap");
            return;
        }

        // 3. 保存 Bitmap 到文件
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "image.png");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            Log.d("saveImageAndSend", "Image saved to " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.e("saveImageAndSend", "Error saving image", e);
        }

        // 4. 准备发送的 Intent
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(context, NfcActivity.class);
        intent.putExtra("imageUri", uri);
        // initHW must come after this.context is set above, because it reads the window service
        // from that context.
        initHW();
        intent.putExtra("screenWidth", screenWidth);

        // 5. 启动新的 NfcActivity 并等待结果
        ((Activity) context).startActivityForResult(intent, 1002);
    }


    @UniJSMethod(uiThread = true)
    public void writeToDevice (String base64Img,UniJSCallback callback) {
        //图片转为Base64，传过来
        this.writetodeviceCallback = callback;
        this.context = mUniSDKInstance.getContext();
        Log.e("context", context.toString());
        // 将 Base64 转换为字节数组
        byte[] decodedBytes = Base64.decode(base64Img, Base64.DEFAULT);
        // 将字节数组转换为Bitmap
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        if (bitmap == null) {
            Log.e("saveImageAndSend", "Failed to convert Base64 to Bitmap");
            return;
        }

        // 保存 Bitmap 到文件
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "image.png");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            Log.d("saveImageAndSend", "Image saved to " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.e("saveImageAndSend", "Error saving image", e);
        }

        // 4. 准备发送的 Intent
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(context, NfcActivity.class);
        intent.putExtra("imageUri", uri);
        initHW();
        intent.putExtra("screenWidth", screenWidth);

        // 5. 启动新的 NfcActivity 并等待结果
        ((Activity) context).startActivityForResult(intent, 1002);
    }

    // 方法：将 Drawable 转换为 Bitmap
    private Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        if (width <= 0 || height <= 0) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return bitmap;
    }
    @UniJSMethod(uiThread = true)
    public void initImgForNfc(){
        this.context = mUniSDKInstance.getContext();
        Log.e("context", context.toString());

        int resId = R.mipmap.ic_img;
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable != null) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            // 启动新的 Activity
            Intent intent = new Intent(context, NfcActivity.class);
            intent.putExtra("bitmap", byteArray);
            initHW();
            intent.putExtra("screenWidth", screenWidth);
            context.startActivity(intent);
        } else {
            Log.e("initImgForNfc", "Drawable image not found!");
        }
    }

    @UniJSMethod(uiThread = true)
    public void getDeviceInfo (UniJSCallback callback) {
        this.deviceCallback=callback;
        this.context = mUniSDKInstance.getContext();

        // 启动新的 Activity
        Intent intent = new Intent(context, NfcActivity.class);
        intent.putExtra("getdeviceinfo", true);
        ((Activity) context).startActivityForResult(intent, 1001);
    }

    @UniJSMethod(uiThread = true)
    public void initIsoDep(Tag mtag) {
        try{
            Log.e("\u8fdb\u5165 initIsoDep", "\u8fdb\u5165  initIsoDep");
            // IsoDep.get returns null for a tag without IsoDep. The toString below then throws,
            // the catch logs it, and isoDep is left null.
            this.isoDep = IsoDep.get(mtag);
            Log.e("isoDepisoDepisoDep", this.isoDep.toString());
        }catch(Exception e){
            Log.e("Exception isoDep",e.getMessage());
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = true)
    public void initIsoDepIntent(Intent intent) {
        try{
            Log.e("\u8fdb\u5165 initIsoDepIntent", "\u8fdb\u5165  initIsoDepIntent");
            Log.e("\u83b7\u53d6\u5230\u7684intent",intent.toString());
            // Keeps the passed Intent's tag in the tag field and takes its IsoDep.
            this.tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            this.isoDep = IsoDep.get(tag);
            Log.e("initIsoDepIntent", this.isoDep.toString());
        }catch(Exception e){
            Log.e("Exc initIsoDepIntent",e.getMessage());
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = true)
    public void initIsoDepIntent1(Intent intent) {
        try{
            Log.e("\u8fdb\u5165 initIsoDepIntent1", "\u8fdb\u5165  initIsoDepIntent1");
            Log.e("\u83b7\u53d6\u5230\u7684intent1",intent.toString());
            Tag mtag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            Log.e("getParcelable tag1", String.valueOf(mtag));
            this.isoDep = IsoDep.get(mtag);
            Log.e("initIsoDepIntent", this.isoDep.toString());
        }catch(Exception e){
            Log.e("Exc initIsoDepIntent",e.getMessage());
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = true)
    public void initIsoDepIntent2() {
        try{
            Log.e("initIsoDepIntent2", "start");
            this.isoDep = IsoDep.get(null);
            Log.e("initIsoDepIntent2", "complete");
        }catch(Exception e){
            Log.e("Exc initIsoDepIntent",e.getMessage());
            e.printStackTrace();
        }
    }


    
    @UniJSMethod(uiThread = true)
    private void initHW() {
        WindowManager windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        this.screenWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;
        this.density = displayMetrics.density;
        this.densityDpi = displayMetrics.densityDpi;
    }

    @UniJSMethod(uiThread = true)
    public void initNfc() {
        // When the handler reports that NFC could not be set up, the NFC settings screen is
        // opened. The adapter check below still runs either way.
        if (!this.isodepHandler.initNfc(this.context)) {
            this.startAppSettings();
        }

        if(isodepHandler.getmNfcAdapter()!=null){
            Intent intent = new Intent(this.context, this.context.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_MUTABLE states mutability, which newer Android versions require for
            // PendingIntents, and lets the system fill in the tag.
            this.mPendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_MUTABLE);
        }
    }

    @UniJSMethod(uiThread = true)
    public void startAppSettings() {
        try {
            Activity activity = (Activity) this.context;
            // Request code 88 has no branch in onActivityResult, so returning from settings
            // triggers no callback. Only a failure to launch is reported, through
            // sendCallbackError.
            activity.startActivityForResult(new Intent("android.settings.NFC_SETTINGS"), 88);
        } catch (Exception e) {
            e.printStackTrace();
            sendCallbackError(e.getMessage());
        }

    }


    @UniJSMethod(uiThread = true)
    public void init() {
        try {
            // Takes the context directly from the SDK instance, so unlike initNfc it does not
            // depend on an earlier call to set this.context.
            Activity activity = (Activity)this.mUniSDKInstance.getContext();
            this.mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
            if (this.mNfcAdapter == null) {
                // Thrown only to reach the catch below, where it is printed; no callback is told.
                throw new Exception("NFC not available");
            } else {
                // Targets the current activity with SINGLE_TOP, so tags discovered while it is on
                // top are delivered to the existing instance instead of a new one. It is mutable, so
                // the NFC service can add the tag to it.
                Intent intent = new Intent(activity, activity.getClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
                IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
                // Matches any MIME type. A tech filter matches through its tech lists: IsoDep tags.
                tech.addDataType("*/*");
                // The platform requires this to be called on the main thread while the activity is
                // resumed. Otherwise it throws, and the catch only prints the error.
                this.mNfcAdapter.enableForegroundDispatch(activity, pendingIntent, new IntentFilter[]{tech}, new String[][]{{IsoDep.class.getName()}});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static Intent fromJsonToIntent(String jsonStr) throws JSONException, org.json.JSONException {
        // optString returns an empty string for a missing key, so the empty checks below skip
        // absent data and type. optInt makes flags default to 0.
        org.json.JSONObject jsonObject = new org.json.JSONObject(jsonStr);

        String action = jsonObject.optString("action");
        String data = jsonObject.optString("data");
        String type = jsonObject.optString("type");
        int flags = jsonObject.optInt("flags", 0);

        Intent intent = new Intent(action);

        // 设置数据和类型
        if (data != null && !data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        if (type != null && !type.isEmpty()) {
            intent.setType(type);
        }

        // 设置标志
        intent.setFlags(flags);

        // 处理 Intent 的附加数据（Extras），仅支持 String、Integer、Boolean
        if (jsonObject.has("extras")) {
            org.json.JSONObject extrasObject = jsonObject.getJSONObject("extras");
            Bundle extras = new Bundle();

            Iterator<String> keys = extrasObject.keys();
            // Extras keep only strings, ints and booleans. For example, extras
            // {"n":3,"ok":true,"d":1.5} set n and ok, while d arrives as a Double and is skipped.
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = extrasObject.get(key);
                if (value instanceof String) {
                    extras.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    extras.putInt(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    extras.putBoolean(key, (Boolean) value);
                }
            }

            intent.putExtras(extras);
        }

        return intent;
    }

    //接收tag
    @UniJSMethod(uiThread = true)
    public void handleNewTag(String mtag) {
        try {
            org.json.JSONObject modifiedTagJson = new org.json.JSONObject(mtag);
            Log.e("\u63a5\u6536\u5230\u7684 tag", modifiedTagJson.toString());

            // 获取 id 和 type
            JSONArray idArray = modifiedTagJson.getJSONArray("id");
            JSONArray typeArray = modifiedTagJson.getJSONArray("type");
            // 遍历 id 数组，转为字节数组
            byte[] byteArray = new byte[idArray.length()];
            for (int i = 0; i < idArray.length(); i++) {
                byteArray[i] = (byte)idArray.getInt(i);
            }
            List<String> typeList = new ArrayList<>();
            for (int i = 0; i < typeArray.length(); i++) {
                typeList.add(typeArray.getString(i));
            }
            String[] techList = typeList.toArray(new String[0]);
            int size = techList.length;
            int[] intArray = new int[size];
            // Every tech handle is 0; createCustomTag does not use these values.
            for (int i = 0; i < size; i++) {
                intArray[i] = 0;
            }
            // 创建扩展参数
            Map<String, byte[]> extras = new HashMap<>();
            // This map becomes a byte-array entry in the last tech's bundle inside
            // createCustomTag.
            extras.put("exampleKey", new byte[]{1, 2, 3});
            // A null result, as when the reflective lookups fail, makes the toString below throw
            // and ends the method in the catch.
            Tag tag = createCustomTag(techList, intArray, byteArray, extras);
            Log.e("tag", tag.toString());


            Intent intent = new Intent();
            // 创建一个 Bundle，并将 Tag 对象存入 Bundle
            Bundle bundle = new Bundle();
            bundle.putParcelable(NfcAdapter.EXTRA_TAG, tag);
            // 将 Bundle 添加到 Intent
            intent.putExtras(bundle);
            // 从 Intent 中获取 Tag
            Tag tag1 = intent.getExtras().getParcelable(NfcAdapter.EXTRA_TAG);
            Log.e("tag11", tag1.toString());
            // A screen that cannot be read throws, and the catch swallows it, leaving device
            // unchanged.
            this.device = this.isodepHandler.getDeviceInfo(intent);
            if (this.device != null) {
                Log.e("handleNewIntent device", this.device.toString());
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Builds a Tag through reflection on its non-public constructor, from the tech names, the id
     * and one extras Bundle per tech. The tech names become the platform's tech codes; the Tag gets
     * service handle 0, so techHandles is not passed on. Returns null if that constructor is absent
     * or throws.
     */
    public static Tag createCustomTag(String[] techList, int[] techHandles, byte[] id, Map<String, byte[]> extras) {
        try {
            // 获取 Tag 的构造函数 (需要通过反射)
            Constructor<Tag> constructor = Tag.class.getDeclaredConstructor(byte[].class, int[].class,
                    Bundle[].class, int.class, long.class, Class.forName("android.nfc.INfcTag"));
            constructor.setAccessible(true); // 设置为可访问
            // Invoked later with a null receiver, as a static method is. techList is cast to
            // Object there so reflection passes the array as the single String[] argument instead
            // of spreading it as varargs.
            Method techCodes = Tag.class.getDeclaredMethod("getTechCodesFromStrings", String[].class);
            techCodes.setAccessible(true);

            // 创建 techList 对应的 Bundle 数组
            Bundle[] bundleArray = new Bundle[techList.length];
            // The bundles are index-aligned with techList. NfcA entries get fixed sak and atqa
            // values, and every other tech gets an empty bundle.
            for(int i = 0; i < techList.length; i++) {
                bundleArray[i] = new Bundle();
                if(techList[i].equals(NfcA.class.getName())){
                    bundleArray[i].putInt("sak", 0x08);
                    bundleArray[i].putByteArray("atqa", new byte[]{0x00,0x04});
                }
            }

            if (extras != null) {
                Bundle mybundle = new Bundle();
                for (Map.Entry<String, byte[]> entry : extras.entrySet()) {
                    mybundle.putByteArray(entry.getKey(), entry.getValue());
                }
                // With an empty techList there is no bundle to hold the extras, so they are
                // dropped. With two techs they go into bundleArray[1].
                if (bundleArray.length > 0) {
                    bundleArray[bundleArray.length - 1].putAll(mybundle); // 最后一个 tech 有额外数据
                }
            }

            // 创建 Tag 实例
            return constructor.newInstance(id, techCodes.invoke(null, (Object) techList), bundleArray, 0, 0L, null);
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Called only from startAppSettings. The error is delivered once, through settingsCallback.
     */
    private void sendCallbackError(String errorMessage){
        try {
            JSONObject data = new JSONObject(); // 创建一个JSON对象
            data.put("error", errorMessage);
            if (settingsCallback != null) {
                settingsCallback.invoke(data); // 返回JSON对象
                settingsCallback = null; // 设置为null，确保它不会被重复调用
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void downloadImage(String imageUrl) {
        // 开启异步任务下载图片
        new DownloadImageTask().execute(imageUrl);
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            String imageUrl = params[0];
            Bitmap bitmap = null;
            try {
                // 发送 HTTP 请求获取图片
                URL url = new URL(imageUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Connecting and reading each get at most 5000 ms. A timeout, an HTTP error status
                // (which makes getInputStream throw), or unreadable image data leaves the result
                // null.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.connect();

                // 获取输入流并将其转换为 Bitmap
                InputStream inputStream = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                DeviceInfo device = (DeviceInfo) data.getSerializableExtra("deviceinfo");
                if (device != null) {
                    Log.e("JYTEST Result device", device.toString());
                    String deviceJson = JSON.toJSONString(device);
                    Log.e("JYTEST deviceJson", deviceJson);
                    if (deviceCallback != null) {
                        deviceCallback.invoke(deviceJson);
                    }
                } else {
                    if (deviceCallback != null) {
                        deviceCallback.invoke("error");
                    }
                }
            }
            else if (requestCode == 1002) {
                String resultStr = data.getStringExtra("wtd");
                Log.e("resultStr 1002", resultStr);
                // 回调通知
                if (writetodeviceCallback != null) {
                    writetodeviceCallback.invoke("success".equals(resultStr) ? "success" : "error");
                }
            }
        } else {
            if (requestCode == 1001) {
                if (deviceCallback != null) {
                    deviceCallback.invoke("error");
                }
            }
            if (requestCode == 1002) {
                if (writetodeviceCallback != null) {
                    writetodeviceCallback.invoke("error");
                }
            }
        }
    }
}
