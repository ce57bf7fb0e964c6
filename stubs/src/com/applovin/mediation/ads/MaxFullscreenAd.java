// Stand-in for the AppLovin MAX SDK's full-screen ads (an ad service, not rebuilt here): loadAd
// answers on the main looper, onAdLoaded, or onAdLoadFailed when the ad unit id is empty; showAd on a
// loaded ad displays it, shows its content and hides it.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

abstract class MaxFullscreenAd implements MaxAd {

    static final int NO_FILL = 204;

    private final String adUnitId;
    private final MaxAdFormat format;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;
    MaxAdListener listener;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    @Override
    public MaxAdFormat getFormat() {
        return format;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd() {
        handler.post(() -> {
            ready = !adUnitId.isEmpty();
            if (ready) {
                listener.onAdLoaded(this);
            } else {
                listener.onAdLoadFailed(adUnitId, NO_FILL);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready) {
            return;
        }
        ready = false;
        handler.post(() -> {
            listener.onAdDisplayed(this);
            showContent();
            listener.onAdHidden(this);
        });
    }

    void showContent() {
    }
}
