/*
 * Stand-in for the host's WeChat callback activity, which no registry serves: there is no WeChat
 * here, so it has nothing to hand on and finishes at once.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
