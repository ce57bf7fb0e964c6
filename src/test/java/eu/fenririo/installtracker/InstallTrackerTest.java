/*
 * Checks how InstallTracker reads the install referrer from the PlayStore test service and keeps
 * it in the installtracker preferences. The referrer is reported to
 * cc.gameControl.installTrackerCallback only after JS calls Start(). The @Before properties shape
 * the service's answer. Tests that skip PlayStore.register, or make the service unbindable, see
 * the failure statuses.
 */
package eu.fenririo.installtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.vending.PlayStore;

import java.util.Arrays;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.GameRun;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InstallTrackerTest extends GameRun {

    /**
     * The script the properties below produce: referrer, click time 1700, begin time 1800, instant
     * false and status 3.
     */
    private static final String REPORTED = "cc.gameControl.installTrackerCallback(\"utm_source%3Dsite\",\"1700\", \"1800\", \"false\", 3)";

    @Before
    public void playStore() {
        System.setProperty("install.referrer", "utm_source%3Dsite");
        System.setProperty("install.click", "1700");
        System.setProperty("install.begin", "1800");
    }

    @Test
    public void referrerIsReadKeptAndReportedWhenJsAsks() {
        PlayStore.register(RuntimeEnvironment.getApplication());
        AppActivity activity = start();
        // Status is 3 yet nothing has been sent: the referrer was read during start(), but
        // reporting waits for Start().
        assertEquals(3, InstallTracker.getStatus());
        assertTrue(js().isEmpty());
        SharedPreferences kept = activity.getSharedPreferences("installtracker", Context.MODE_PRIVATE);
        assertEquals("utm_source%3Dsite", kept.getString("url", null));
        // The install time kept is the begin timestamp, 1800, not the click time.
        assertEquals(1800, kept.getLong("install", 0));
        assertEquals(3, kept.getInt("status", 0));

        InstallTracker.Start();
        assertEquals(Arrays.asList(REPORTED), js());
        assertEquals("utm_source%3Dsite", InstallTracker.getReferrerUrl());
        assertEquals(1700, InstallTracker.getReferrerClickTime());
        assertEquals(1800, InstallTracker.getAppInstallTime());
    }

    @Test
    public void laterLaunchReportsTheKeptValuesWithoutConnecting() throws Exception {
        PlayStore.register(RuntimeEnvironment.getApplication());
        start();
        newLaunch();
        // newLaunch clears the in-memory fields but not the preferences. The changed property must
        // therefore not show: the kept values are reported and no referrer client is made.
        System.setProperty("install.referrer", "changed");
        start();
        assertNull(InstallTracker.referrerClient);
        InstallTracker.Start();
        assertEquals(Arrays.asList(REPORTED), js());
    }

    @Test
    public void answerThatComesLaterIsReportedThen() {
        PlayStore.register(RuntimeEnvironment.getApplication());
        game = Robolectric.buildActivity(AppActivity.class).create();
        // Right after create() alone, without setup(), the status is still 1 and the answer has
        // not been read.
        assertEquals(1, InstallTracker.getStatus());
        InstallTracker.Start();
        // js() idles the main looper, which lets the answer arrive and the pending report go out.
        assertEquals(Arrays.asList(REPORTED), js());
    }

    @Test
    public void failuresAreReportedWithTheirStatus() throws Exception {
        // Calling Start() before any activity exists is expected to set status -99 and send
        // nothing.
        InstallTracker.Start();
        assertEquals(-99, InstallTracker.getStatus());
        assertTrue(js().isEmpty());

        newLaunch();
        // Without PlayStore.register no store is installed, which is reported with status -2 and
        // empty values.
        AppActivity activity = start();
        InstallTracker.Start();
        assertEquals(Arrays.asList("cc.gameControl.installTrackerCallback(\"\",\"0\", \"0\", \"false\", -2)"), js());

        // The kept preferences are cleared so the next launch connects again instead of reporting
        // them.
        activity.getSharedPreferences("installtracker", Context.MODE_PRIVATE).edit().clear().commit();
        newLaunch();
        PlayStore.register(RuntimeEnvironment.getApplication());
        // The store is present but cannot be bound, which gives status -3. It is the second script
        // because the log still holds the -2 report.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(PlayStore.SERVICE);
        start();
        InstallTracker.Start();
        assertEquals("cc.gameControl.installTrackerCallback(\"\",\"0\", \"0\", \"false\", -3)", js().get(1));
    }
}
