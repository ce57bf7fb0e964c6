// Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt here): initializeSdk answers on the
// main looper with the consent state given by the system property applovin.consent.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {

    public static final String TAG = "AppLovinSdk";

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static final AppLovinSdk instance = new AppLovinSdk();
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    public static AppLovinSdk getInstance(Context context) {
        return instance;
    }

    public void setMediationProvider(String provider) {
        Log.i(TAG, "setMediationProvider " + provider);
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public static void initializeSdk(Context context, final SdkInitializationListener listener) {
        // The consent state comes from a system property here, not from the SDK's servers; a name
        // not in ConsentDialogState makes valueOf throw.
        String consent = System.getProperty("applovin.consent");
        final AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration(consent == null
                ? AppLovinSdkConfiguration.ConsentDialogState.UNKNOWN
                : AppLovinSdkConfiguration.ConsentDialogState.valueOf(consent));
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(configuration));
    }
}
