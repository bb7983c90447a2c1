/*
 * Stand-in for the ad SDK's interstitial, which no registry here serves: no ad service is
 * reachable, so loading always answers onNoAD and nothing is shown.
 */
package com.qq.e.ads.interstitial;

import android.app.Activity;

import com.qq.e.comm.util.AdError;

public class InterstitialAD {
    private AbstractInterstitialADListener listener;

    public InterstitialAD(Activity activity, String appId, String posId) {
    }

    public void setADListener(AbstractInterstitialADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        listener.onNoAD(new AdError());
    }

    public void show() {
    }
}
