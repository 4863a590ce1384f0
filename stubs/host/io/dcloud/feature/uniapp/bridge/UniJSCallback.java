/*
 * Stand-in for the uni-app host's callback into script, which no registry serves: invoke hands
 * one reply to the script function that was passed in.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
