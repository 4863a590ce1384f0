/*
 * Stand-in for the uni-app host's page instance, which no registry serves: it gives a module the
 * page's context, the activity that shows the page.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
