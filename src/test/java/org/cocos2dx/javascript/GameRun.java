/*
 * Base class that makes each test start like a fresh launch on a device. Before each test it
 * resets, by reflection, the static fields the plug-ins keep for the life of a process. After each
 * test it clears the settings and the AppsFlyer tracking state. Tests start AppActivity through
 * Robolectric and read back the JS scripts and SDK calls from ShadowLog. Reading either log first
 * idles the main looper, so work posted there is done before the assert.
 */
package org.cocos2dx.javascript;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.appsflyer.AppsFlyerLib;

import eu.fenririo.ads.applovin;
import eu.fenririo.cocos_appsflyer.cocos_appsflyer;
import eu.fenririo.installtracker.InstallTracker;
import eu.fenririo.utils.socket;
import eu.fenririo.utils.utils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the game as it starts on a device: static state as in a new process, then AppActivity, which
 * creates and inits the plug-ins. JS results are read back from the evalString log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameRun {

    /**
     * System properties the tests set to shape the answers they get, such as the install ones
     * PlayStore reads. All of them are cleared after each test so one test's answers cannot leak
     * into the next.
     */
    private static final String[] SETTINGS = {"applovin.consent", "applovin.reward", "appsflyer.conversion",
            "appsflyer.attribution", "install.referrer", "install.click", "install.begin"};

    /**
     * The controller from the last start(), used by tests to pause and resume.
     */
    protected ActivityController<AppActivity> game;

    /**
     * Static fields outlive a test within the same JVM, so each is set back to what a new process
     * holds. Without this, flags such as sdkReady or js_ready left by one test would change the
     * scripts the next one sees.
     */
    @Before
    public void newProcess() throws Exception {
        set(applovin.class, "callback", "cc.AppLovin");
        set(applovin.class, "sdkReady", false);
        set(applovin.class, "js_ready", false);
        set(applovin.class, "interstitialAd", null);
        set(applovin.class, "rewardedAd", null);
        set(cocos_appsflyer.class, "callback", "cc.AppsFlyer");
        set(utils.class, "js_ready", false);
        set(utils.class, "splash_view", null);
        set(utils.class, "mFBEventLogger", null);
        set(socket.class, "callback", "cc.NSockets");
        set(Cocos2dxActivity.class, "sContext", null);
        newLaunch();
    }

    /** What InstallTracker holds only until the process ends; its preferences stay. */
    protected static void newLaunch() throws Exception {
        set(InstallTracker.class, "Status", 0);
        set(InstallTracker.class, "callbackRequired", false);
        set(InstallTracker.class, "referrerClient", null);
        set(InstallTracker.class, "referrerUrl", "");
        set(InstallTracker.class, "referrerClickTime", 0L);
        set(InstallTracker.class, "appInstallTime", 0L);
    }

    @After
    public void clearSettings() {
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
        // AppsFlyerLib is reached through getInstance, so its stopped state would otherwise carry
        // into the next test.
        AppsFlyerLib.getInstance().stopTracking(false, null);
    }

    protected AppActivity start() {
        // setup() runs create, start, postCreate, resume and visible, so the plug-ins are created
        // and initialised as on a real launch.
        game = Robolectric.buildActivity(AppActivity.class).setup();
        return game.get();
    }

    protected static List<String> logged(String tag) {
        // Idling first runs the posted work so its logs are present. ShadowLog keeps every entry
        // of the test, so these lists only grow and are never cleared between calls.
        shadowOf(getMainLooper()).idle();
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** The scripts run in JS so far. */
    protected static List<String> js() {
        return logged(Cocos2dxJavascriptJavaBridge.TAG);
    }

    /** Waits up to five seconds for a script from another thread. */
    protected static void awaitJs(String script) throws InterruptedException {
        // Polls every 10 ms because socket scripts are written from other threads; each poll also
        // idles the looper through js().
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (js().contains(script)) {
                return;
            }
        }
        fail("JS never got " + script + ", only " + js());
    }

    /**
     * Writes a static field whether private or not. The value must match the field's type, which
     * is why longs are passed as 0L.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
