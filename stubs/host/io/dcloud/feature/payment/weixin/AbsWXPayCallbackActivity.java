/*
 * Stand-in for the host's WeChat payment callback activity, which no registry serves: there is
 * no payment service here, so it always answers unpaid (RESULT_CANCELED) and finishes.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
