/*
 * Bridges AppLovin MAX ads to a Cocos JavaScript layer: JS calls the static methods to set privacy
 * flags and to create, load and show one interstitial and one rewarded ad, and this SDKClass
 * instance is the listener for both. Every ad event is forwarded as a call on the JS object named
 * by callback, evaluated on the GL thread. SDK start-up and JS readiness can finish in either
 * order, so both record their state under the class lock and the onSdkInitialized consent report
 * goes out from whichever side finishes second. init must run before any static method, since they
 * all reach the context through instance.
 */
package eu.fenririo.ads;

import android.content.Context;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import org.cocos2dx.javascript.service.SDKClass;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * Registered as an SDKClass so the host calls init and the lifecycle hooks, and passed to the ad
 * objects as their listener.
 */
public class applovin extends SDKClass implements MaxAdListener, MaxRewardedAdListener {

    public static final String TAG = "ads.applovin";

    public static String callback = "cc.AppLovin";
    static String appKey = "";
    public static boolean sdkReady = false;
    public static int sdkConsent = 0;
    public static boolean js_ready = false;
    /**
     * Set by init; the static methods and callCallback dereference it, so calling them earlier
     * throws a NullPointerException.
     */
    public static applovin instance;

    /**
     * Builds the JS expression from the prefix and function name, e.g. func "onAdLoaded" with
     * prefix "cc.AppLovin" gives cc.AppLovin.onAdLoaded(), and queues it on the Cocos GL thread
     * rather than evaluating it on the SDK's calling thread.
     */
    static void callCallback(final String func){
        ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + func + "()");
            }
        });
    };

    /**
     * Same as above with one argument placed inside double quotes, e.g. onSdkInitialized("1").
     */
    static void callCallback(final String func, final String arg){
        ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + func + "(\"" + arg + "\")");
            }
        });
    };

    /**
     * Two quoted arguments; used for the ad format label and ad unit id.
     */
    static void callCallback(final String func, final String arg1, final String arg2){
        ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + func + "(\"" + arg1 + "\",\"" + arg2 + "\")");
            }
        });
    };

    /**
     * Three quoted arguments; used where an error code or reward amount follows the label and unit
     * id.
     */
    static void callCallback(final String func, final String arg1, final String arg2, final String arg3){
        ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + func + "(\"" + arg1 + "\",\"" + arg2 + "\", \"" + arg3 + "\")");
            }
        });
    };

    /**
     * Only the most recently created ad of each type is kept; the create methods overwrite these
     * references.
     */
    static MaxInterstitialAd interstitialAd;
    static MaxRewardedAd rewardedAd;

    @Override
    public void init(Context context) {
        instance = this;
        super.init(context);
        Log.d(TAG, "init");
        // The mediation provider is set on the SDK instance before initializeSdk starts it.
        AppLovinSdk.getInstance( getContext() ).setMediationProvider( "max" );
        AppLovinSdk.initializeSdk( getContext(), new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
                // Consent: 1 = applies, 0 = does not apply, -1 = unknown
                // The lock is the one initApplovin holds, so exactly one side sees the other ready.
                synchronized (applovin.class) {
                    sdkReady = true;
                    // Maps the dialog state to the integer code, e.g. a state that is neither
                    // APPLIES nor DOES_NOT_APPLY falls through both tests and yields -1.
                    sdkConsent = configuration.getConsentDialogState() != AppLovinSdkConfiguration.ConsentDialogState.APPLIES ? (configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY ? 0 : -1) : 1;
                    if(js_ready)
                        applovin.callCallback("onSdkInitialized", Integer.toString(applovin.sdkConsent));
                }
            }
        } );
    }
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }


    /**
     * Called by JS once its callback object exists; static synchronized locks applovin.class, the
     * same monitor as the SDK listener, so if the SDK finished first the stored consent is
     * reported here, otherwise the listener reports it later because js_ready is now true.
     */
    public static synchronized void initApplovin(){
        js_ready = true;
        if(sdkReady)
            callCallback("onSdkInitialized", Integer.toString(sdkConsent));
    }

    // Ad Callback
    @Override
    public void onAdLoaded(final MaxAd ad)
    {
        // Each ad event sends the format label and ad unit id so JS can tell interstitial from
        // rewarded events sharing this listener.
        callCallback("onAdLoaded", ad.getFormat().getLabel(), ad.getAdUnitId());
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final int errorCode)
    {
        callCallback("onAdLoadFailed", adUnitId, Integer.toString(errorCode));
    }

    @Override
    public void onAdDisplayed(final MaxAd ad)
    {
        callCallback("onAdDisplayed", ad.getFormat().getLabel(), ad.getAdUnitId());
    }

    @Override
    public void onAdHidden(final MaxAd ad)
    {
        callCallback("onAdHidden", ad.getFormat().getLabel(), ad.getAdUnitId());
    }

    @Override
    public void onAdClicked(final MaxAd ad)
    {
        callCallback("onAdClicked", ad.getFormat().getLabel(), ad.getAdUnitId());
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final int errorCode)
    {
        // The error code is converted to text and sent as a third quoted argument.
        callCallback("onAdDisplayFailed", ad.getFormat().getLabel(), ad.getAdUnitId(), Integer.toString(errorCode));
    }

    // Rewarded Ad Callback
    @Override
    public void onRewardedVideoStarted(final MaxAd ad)
    {
        callCallback("onRewardedVideoStarted", ad.getFormat().getLabel(), ad.getAdUnitId());
    }

    @Override
    public void onRewardedVideoCompleted(final MaxAd ad)
    {
        callCallback("onRewardedVideoCompleted", ad.getFormat().getLabel(), ad.getAdUnitId());
    }

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward)
    {
        // The reward amount is sent as text, e.g. an amount of 10 arrives as "10".
        callCallback("onUserRewarded", ad.getFormat().getLabel(), ad.getAdUnitId(),Integer.toString(reward.getAmount()));
    }


    /**
     * run() reads callback when it executes, so callbacks already queued on the GL thread also use
     * the new prefix.
     */
    public static void initCallbackString(String clb) {
        callback = clb;
    }

    public static void setHasUserConsent(boolean status){
        AppLovinPrivacySettings.setHasUserConsent( status, instance.getContext() );
    }

    public static void setIsAgeRestrictedUser(boolean status) {
        AppLovinPrivacySettings.setIsAgeRestrictedUser( status, instance.getContext() );
    }

    public static void setDoNotSell(boolean status) {
        AppLovinPrivacySettings.setDoNotSell( status, instance.getContext() );
    }

    public static void setMuted(boolean muted) {
        AppLovinSdk.getInstance(instance.getContext() ).getSettings().setMuted(muted);
    }

    public static void createInterstitialAd(String adUnitId){
        // The cast requires the host context to be a Cocos2dxActivity; loading starts immediately
        // and onAdLoaded or onAdLoadFailed reports the outcome to JS.
        interstitialAd = new MaxInterstitialAd(adUnitId, (Cocos2dxActivity) instance.getContext() );
        interstitialAd.setListener(instance );
        interstitialAd.loadAd();
    }

    public static void showInterstitialAd() {
        // An ad that is missing or not yet loaded is only logged; JS receives no callback in that
        // case.
        if ( interstitialAd != null && interstitialAd.isReady() )
        {
            Log.d(TAG, "showInterstitialAd: true");
            interstitialAd.showAd();
        }else{
            Log.d(TAG, "showInterstitialAd: false"+interstitialAd);
        }
    }

    /**
     * Does nothing until createInterstitialAd has run; typically called again after onAdHidden to
     * prepare the next ad.
     */
    public static void loadInterstitialAd() {
        if (interstitialAd != null)
        {
            interstitialAd.loadAd();
        }
    }

    public static void createRewardedAd(String adUnitId){
        rewardedAd = MaxRewardedAd.getInstance(adUnitId, (Cocos2dxActivity) instance.getContext() );
        rewardedAd.setListener(instance );
        rewardedAd.loadAd();
    }

    public static void showRewardedAd() {
        // Unlike the interstitial path, a not-ready rewarded ad is skipped without a log line.
        if ( rewardedAd != null && rewardedAd.isReady() )
        {
            rewardedAd.showAd();
        }
    }

    public static void loadRewardedAd() {
        if (rewardedAd != null)
        {
            rewardedAd.loadAd();
        }
    }

}
