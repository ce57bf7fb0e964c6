/*
 * Checks the cocos_appsflyer bridge against the conversion and attribution answers set in system
 * properties. Those answers must come back to cc.AppsFlyer inside single-quoted JS strings.
 * Stopping tracking must hold back both callbacks and events, the ids must be kept, and logEvent
 * must turn a JSON object into typed values seen in the SDK log.
 */
package eu.fenririo.cocos_appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.javascript.GameRun;
import org.junit.Test;

public class CocosAppsflyerTest extends GameRun {

    @Test
    public void trackingDeliversConversionAndAttribution() {
        System.setProperty("appsflyer.conversion", "{\"media_source\":\"ads\"}");
        System.setProperty("appsflyer.attribution", "{\"campaign\":\"spring\"}");
        start();
        // The key set here is the one the SDK is expected to log at init.
        cocos_appsflyer.setDevKey("dev-key");
        cocos_appsflyer.initApsFlyer();
        cocos_appsflyer.startTracking();
        assertTrue(logged(AppsFlyerLib.TAG).contains("init dev-key"));
        assertEquals(Arrays.asList("cc.AppsFlyer.onConversionDataSuccess('{\"media_source\":\"ads\"}')",
                "cc.AppsFlyer.onAppOpenAttribution('{\"campaign\":\"spring\"}')"), js());
    }

    @Test
    public void failuresArriveEscapedInsideTheSingleQuotedString() {
        // The attribution holds a quote, a backslash, a newline and a carriage return, and each
        // must arrive escaped so the single-quoted string stays whole. ' becomes \', \ becomes \\,
        // newline becomes \n and CR becomes \r. The conversion property is unset, so its failure
        // reads null.
        System.setProperty("appsflyer.attribution", "it's a\\b\nc\r");
        start();
        cocos_appsflyer.initApsFlyer();
        cocos_appsflyer.startTracking();
        assertEquals(Arrays.asList("cc.AppsFlyer.onConversionDataFail('not a JSON object: null')",
                "cc.AppsFlyer.onAttributionFailure('not a JSON object: it\\'s a\\\\b\\nc\\r')"), js());
    }

    @Test
    public void stoppedTrackingDeliversAndSendsNothingUntilStarted() {
        start();
        cocos_appsflyer.initApsFlyer();
        // While stopped with true, startTracking is expected to deliver nothing and logEvent to
        // send nothing.
        cocos_appsflyer.stopTracking(true);
        cocos_appsflyer.startTracking();
        cocos_appsflyer.logEvent("level", "{}");
        assertTrue(js().isEmpty());
        cocos_appsflyer.stopTracking(false);
        cocos_appsflyer.startTracking();
        cocos_appsflyer.logEvent("level", "{}");
        // After tracking resumes, exactly one script is expected in JS.
        assertEquals(1, js().size());
        assertTrue(logged(AppsFlyerLib.TAG).contains("trackEvent level"));
    }

    @Test
    public void idsAreKept() {
        start();
        cocos_appsflyer.setCustomerUserId("player-7");
        assertEquals("player-7", cocos_appsflyer.getCustomerUserId());
        // The UID is read twice to check it is the same value both times.
        String uid = cocos_appsflyer.getAppsFlyerUID();
        assertNotNull(uid);
        assertEquals(uid, cocos_appsflyer.getAppsFlyerUID());
    }

    @Test
    public void eventsSendNumbersAsDoublesAndTheRestAsText() {
        start();
        // "42" is a string in the JSON, yet it is expected as 42.0 (Double), so numeric text
        // counts as a number. The boolean true is sent as text.
        cocos_appsflyer.logEvent("buy", "{\"lvl\":3,\"id\":\"42\",\"item\":\"sword\",\"vip\":true}");
        // Unparseable params still send the event, with no values.
        cocos_appsflyer.logEvent("broken", "{lvl:");
        List<String> events = logged(AppsFlyerLib.TAG);
        // The buy event is second to last because the broken event is logged after it.
        String buy = events.get(events.size() - 2);
        for (String value : new String[] {"lvl=3.0 (Double)", "id=42.0 (Double)", "item=sword (String)", "vip=true (String)"}) {
            assertTrue(buy, buy.contains(value));
        }
        assertEquals("trackEvent broken", events.get(events.size() - 1));
    }
}
