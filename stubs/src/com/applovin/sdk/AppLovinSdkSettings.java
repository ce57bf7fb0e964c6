// Stand-in for the AppLovin MAX SDK's settings (an ad service, not rebuilt here): it logs what it gets.
package com.applovin.sdk;

import android.util.Log;

public class AppLovinSdkSettings {

    /**
     * Only logged, unlike the SDK.
     */
    public void setMuted(boolean muted) {
        Log.i(AppLovinSdk.TAG, "setMuted " + muted);
    }
}
