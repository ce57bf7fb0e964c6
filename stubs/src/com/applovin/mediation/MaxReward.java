// Stand-in for the AppLovin MAX SDK's reward (an ad service, not rebuilt here).
package com.applovin.mediation;

public interface MaxReward {
    int getAmount();
}
