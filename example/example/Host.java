/*
 * The uni-app host's part, and no more, which no registry serves: it reads the plug-in's
 * registration, creates the module for a page, calls its methods the way script does, runs the
 * activity the module starts (with the user's taps on the screen stand-in) and hands its result
 * back to the module.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sn.zdccard.NfcActivity;
import com.sn.zdccard.YulanDialog;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import standin.EpaperScreen;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Host {

    /** The page's activity. */
    public final Activity page;
    public final UniModule module;
    /** What the script's callbacks received, in order. */
    public final List<Object> replies = new ArrayList<>();

    /**
     * A phone with NFC, switched on or off, showing a page that uses the module named name.
     */
    public Host(String name, boolean nfcOn) throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        page = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(page.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(page)).setEnabled(nfcOn);
        String registration = new String(page.getAssets().open("dcloud_uniplugins.json").readAllBytes(), StandardCharsets.UTF_8);
        UniModule found = null;
        for (Object plugin : JSON.parseObject(registration).getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins")) {
            if (name.equals(((JSONObject) plugin).getString("name"))) {
                found = (UniModule) Class.forName(((JSONObject) plugin).getString("class")).getDeclaredConstructor().newInstance();
            }
        }
        module = found;
        module.mUniSDKInstance = new UniSDKInstance(page);
    }

    /**
     * Calls a method that script may call, by name, passing the script's callback where it takes
     * one.
     */
    public void call(String method, Object... args) throws Exception {
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(UniJSMethod.class)) {
                Object[] all = Arrays.copyOf(args, m.getParameterCount());
                if (args.length < all.length) {
                    all[args.length] = (UniJSCallback) replies::add;
                }
                m.invoke(module, all);
            }
        }
    }

    /**
     * Runs the NfcActivity the module started last, the user touching the screen with the phone;
     * with write, the user then presses the preview's tap-card button and touches the screen
     * again. Its result goes back to the module.
     */
    public NfcActivity runNfcActivity(boolean write) throws InterruptedException {
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        ActivityController<NfcActivity> controller = launch(started.intent);
        if (write) {
            ((YulanDialog) ShadowDialog.getLatestDialog()).shuaka.performClick();
            tap(controller);
            for (int i = 0; i < 100 && !controller.get().isFinishing(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        return result(controller.get(), started.requestCode);
    }

    /**
     * Starts NfcActivity as the system does, and the user touches the screen with the phone.
     */
    public ActivityController<NfcActivity> launch(Intent intent) {
        ActivityController<NfcActivity> controller = Robolectric.buildActivity(NfcActivity.class, intent).setup();
        tap(controller);
        return controller;
    }

    /**
     * The phone touches the screen: the tag reaches the activity that NFC dispatches to.
     */
    private void tap(ActivityController<NfcActivity> controller) {
        if (shadowOf(NfcAdapter.getDefaultAdapter(page)).getEnabledActivity() == controller.get()) {
            controller.newIntent(EpaperScreen.tap());
        }
    }

    /**
     * Hands the finished activity's result to the module.
     */
    public NfcActivity result(NfcActivity activity, int requestCode) {
        module.onActivityResult(requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        return activity;
    }
}
