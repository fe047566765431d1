/*
 * Callback interface with a single onFinish hook for finished animations.
 */
package com.cyvitro.girlsecret.ui.reuse;

public interface FragmentAnimation {
    void onFinish();
}
