/*
 * Checks three things about starting AppActivity. Every plug-in gets the activity as its context
 * and is passed its pause. AppVersion reads the manifest label and versions. initCallbackString
 * makes each plug-in address its scripts to the JS object it names.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eu.fenririo.ads.applovin;
import eu.fenririo.cocos_appsflyer.cocos_appsflyer;
import eu.fenririo.utils.socket;
import eu.fenririo.utils.utils;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.app.version.AppVersion;
import org.junit.Test;

public class StartTest extends GameRun {

    @Test
    public void activityCreatesInitsAndPausesThePlugins() {
        AppActivity activity = start();
        // Each plug-in's instance is expected to hold the very activity started, checked by
        // identity.
        assertSame(activity, applovin.instance.getContext());
        assertSame(activity, cocos_appsflyer.instance.getContext());
        assertSame(activity, utils.instance.getContext());
        assertSame(activity, socket.instance.getContext());

        game.pause();
        // Pause is seen reaching applovin and utils through their own log tags.
        assertTrue(logged(applovin.TAG).contains("onPause"));
        assertTrue(logged(utils.TAG).contains("onPause"));
    }

    @Test
    public void appVersionReadsTheManifest() {
        AppVersion version = AppVersion.from(start());
        assertEquals("Fenririo Game", version.getLabel());
        assertEquals(1, version.getVersionCode());
        assertEquals("1.0", version.getVersionName());
    }

    @Test
    public void callbacksGoToTheObjectsThatJsNames() throws Exception {
        start();
        applovin.initCallbackString("cc.Ads");
        applovin.initApplovin();
        cocos_appsflyer.initCallbackString("cc.Attribution");
        cocos_appsflyer.initApsFlyer();
        cocos_appsflyer.startTracking();
        socket.initCallbackString("cc.Net");
        int port;
        // Opening and closing a server yields a free port nothing listens on, so the connection is
        // refused and onDisconnected is expected.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        int index = socket.socket("127.0.0.1", port, 4);

        // With no consent property the SDK reports -1, now under cc.Ads instead of cc.AppLovin.
        assertTrue(js().contains("cc.Ads.onSdkInitialized(\"-1\")"));
        assertTrue(js().contains("cc.Attribution.onConversionDataFail('not a JSON object: null')"));
        awaitJs("cc.Net.onDisconnected(4," + index + ")");
    }
}
