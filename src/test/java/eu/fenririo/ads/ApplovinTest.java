/*
 * Drives the applovin plug-in from a fresh process, as JS would, by calling its static methods
 * after start() has created it. Results are read from two places: the scripts logged through the
 * bridge, and the log tag of the SDK or plug-in. The tests check that consent, privacy settings,
 * interstitial and rewarded ads, and the listener callbacks reach cc.AppLovin in the expected
 * order.
 */
package eu.fenririo.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdk;

import java.util.Arrays;

import org.cocos2dx.javascript.GameRun;
import org.junit.Test;

public class ApplovinTest extends GameRun {

    @Test
    public void jsReadyFirstGetsEachConsentStateWhenTheSdkStarts() throws Exception {
        // Each row pairs an applovin.consent value with the digit JS should get. With no property
        // set, the expected digit is -1.
        String[][] cases = {{"APPLIES", "1"}, {"DOES_NOT_APPLY", "0"}, {null, "-1"}};
        for (String[] consent : cases) {
            // The loop starts the game several times in one test, so newProcess and clearSettings
            // are called by hand. Each case then begins with the static flags and properties a new
            // process would have.
            newProcess();
            clearSettings();
            if (consent[0] != null) {
                System.setProperty("applovin.consent", consent[0]);
            }
            // Here initApplovin runs before start(), the reverse of sdkReadyFirstWaitsForJs, and
            // the script is still expected once the activity is up.
            applovin.initApplovin();
            start();
            assertTrue(js().contains("cc.AppLovin.onSdkInitialized(\"" + consent[1] + "\")"));
        }
    }

    @Test
    public void sdkReadyFirstWaitsForJs() {
        System.setProperty("applovin.consent", "APPLIES");
        start();
        // The activity is up but the SDK is not initialised yet, so nothing may reach JS.
        assertTrue(js().isEmpty());
        applovin.initApplovin();
        assertEquals(Arrays.asList("cc.AppLovin.onSdkInitialized(\"1\")"), js());
    }

    @Test
    public void privacyAndSoundReachTheSdk() {
        start();
        applovin.setHasUserConsent(true);
        applovin.setIsAgeRestrictedUser(false);
        applovin.setDoNotSell(true);
        applovin.setMuted(true);
        assertTrue(logged(AppLovinSdk.TAG).containsAll(Arrays.asList("setHasUserConsent true",
                "setIsAgeRestrictedUser false", "setDoNotSell true", "setMuted true")));
    }

    @Test
    public void interstitialLoadsShowsAndLoadsAgain() {
        start();
        // Showing before any ad was created is expected to send nothing to JS and only log
        // showInterstitialAd: false.
        applovin.showInterstitialAd();
        applovin.createInterstitialAd("inter-1");
        assertEquals(Arrays.asList("cc.AppLovin.onAdLoaded(\"INTER\",\"inter-1\")"), js());
        applovin.showInterstitialAd();
        // The first show displays and hides the loaded ad. This second show finds nothing loaded,
        // so together with the show before createInterstitialAd there are two showInterstitialAd:
        // false lines.
        applovin.showInterstitialAd();
        applovin.loadInterstitialAd();
        assertEquals(Arrays.asList("cc.AppLovin.onAdLoaded(\"INTER\",\"inter-1\")",
                "cc.AppLovin.onAdDisplayed(\"INTER\",\"inter-1\")",
                "cc.AppLovin.onAdHidden(\"INTER\",\"inter-1\")",
                "cc.AppLovin.onAdLoaded(\"INTER\",\"inter-1\")"), js());
        assertEquals(2, logged(applovin.TAG).stream().filter(line -> line.startsWith("showInterstitialAd: false")).count());
    }

    @Test
    public void failuresAndClicksAreForwarded() {
        start();
        applovin.createInterstitialAd("");
        // js() idles the main looper, so the load failure posted by createInterstitialAd is logged
        // before the calls below. The log is not cleared, which is why that failure still heads
        // the list asserted at the end.
        js();
        // Only the format and ad unit id are given, and the scripts below are built from these two
        // alone.
        MaxAd ad = new MaxAd() {
            public MaxAdFormat getFormat() {
                return MaxAdFormat.INTERSTITIAL;
            }

            public String getAdUnitId() {
                return "inter-2";
            }
        };
        // The listener methods are called directly on applovin.instance, as the SDK would call
        // them.
        applovin.instance.onAdClicked(ad);
        // The error code reaches JS as text, so -23 becomes "-23".
        applovin.instance.onAdDisplayFailed(ad, -23);
        assertEquals(Arrays.asList("cc.AppLovin.onAdLoadFailed(\"\",\"204\")",
                "cc.AppLovin.onAdClicked(\"INTER\",\"inter-2\")",
                "cc.AppLovin.onAdDisplayFailed(\"INTER\",\"inter-2\", \"-23\")"), js());
        assertFalse(applovin.interstitialAd.isReady());
    }

    @Test
    public void rewardedAdRewardsTheUser() {
        // The reward amount comes from this property and is passed on by onUserRewarded as "10".
        System.setProperty("applovin.reward", "10");
        start();
        // Showing and loading before createRewardedAd are both expected to send nothing.
        applovin.showRewardedAd();
        applovin.loadRewardedAd();
        assertTrue(js().isEmpty());
        applovin.createRewardedAd("rew-1");
        js();
        applovin.showRewardedAd();
        applovin.showRewardedAd();
        // Loading again after the show is expected to give a second onAdLoaded, the last entry of
        // the list.
        applovin.loadRewardedAd();
        assertEquals(Arrays.asList("cc.AppLovin.onAdLoaded(\"REWARDED\",\"rew-1\")",
                "cc.AppLovin.onAdDisplayed(\"REWARDED\",\"rew-1\")",
                "cc.AppLovin.onRewardedVideoStarted(\"REWARDED\",\"rew-1\")",
                "cc.AppLovin.onRewardedVideoCompleted(\"REWARDED\",\"rew-1\")",
                "cc.AppLovin.onUserRewarded(\"REWARDED\",\"rew-1\", \"10\")",
                "cc.AppLovin.onAdHidden(\"REWARDED\",\"rew-1\")",
                "cc.AppLovin.onAdLoaded(\"REWARDED\",\"rew-1\")"), js());
    }
}
