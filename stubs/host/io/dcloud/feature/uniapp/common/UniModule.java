/*
 * Stand-in for the uni-app host's module base class, which no registry serves: the host sets
 * mUniSDKInstance on each module it creates and hands it the page's activity results.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
