// Stand-in for the AppLovin MAX SDK's rewarded ad (an ad service, not rebuilt here): its content
// starts, completes and rewards the amount given by the system property applovin.reward.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd extends MaxFullscreenAd {

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED);
    }

    /**
     * Each call makes a new ad here; the SDK returns one shared ad per ad unit id.
     */
    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    void showContent() {
        MaxRewardedAdListener rewardedListener = (MaxRewardedAdListener) listener;
        final int amount = Integer.getInteger("applovin.reward", 0);
        rewardedListener.onRewardedVideoStarted(this);
        rewardedListener.onRewardedVideoCompleted(this);
        rewardedListener.onUserRewarded(this, () -> amount);
    }
}
