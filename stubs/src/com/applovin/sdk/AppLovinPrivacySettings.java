// Stand-in for the AppLovin MAX SDK's privacy settings (an ad service, not rebuilt here): it logs
// what it gets.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {

    /**
     * These only log here; the SDK stores each privacy setting.
     */
    public static void setHasUserConsent(boolean value, Context context) {
        Log.i(AppLovinSdk.TAG, "setHasUserConsent " + value);
    }

    public static void setIsAgeRestrictedUser(boolean value, Context context) {
        Log.i(AppLovinSdk.TAG, "setIsAgeRestrictedUser " + value);
    }

    public static void setDoNotSell(boolean value, Context context) {
        Log.i(AppLovinSdk.TAG, "setDoNotSell " + value);
    }
}
