/*
 * Checks the utils plug-in inside a started AppActivity. The splash view stays in the window until
 * JS hides it, and pause and resume reach cc.gameControl only after that. The notch follows the
 * window's cutout mode, and Facebook events and purchases are logged with their parameters.
 * pickImage asks for storage permission, then sends the picked photo to JS as base64 PNG text.
 * Robolectric shadows play the window manager, the permission answers and the started activities.
 */
package eu.fenririo.utils;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.facebook.appevents.AppEventsLogger;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.GameRun;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class UtilsTest extends GameRun {

    @Test
    public void splashShowsUntilJsHidesIt() {
        AppActivity activity = start();
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        // The view is kept before hide_splash so the same view can be looked for afterwards.
        View splash = utils.splash_view;
        assertTrue(windows.getViews().contains(splash));

        utils.hide_splash();
        assertFalse(windows.getViews().contains(splash));
        // Hiding the splash is what lets this pause reach JS; the next test shows the case before
        // it.
        game.pause();
        assertEquals(Arrays.asList("cc.gameControl.onAppPause()"), js());
    }

    @Test
    public void pauseAndResumeReachJsOnlyOnceItIsReady() {
        start();
        // Before hide_splash, neither pause nor resume may reach JS.
        game.pause().resume();
        assertTrue(js().isEmpty());
        utils.hide_splash();
        game.pause().resume();
        assertEquals(Arrays.asList("cc.gameControl.onAppPause()", "cc.gameControl.onAppResume()"), js());
    }

    @Test
    public void notchOnlyWhenTheWindowAsksForTheShortEdges() {
        AppActivity activity = start();
        // With the default cutout mode no notch is reported; only SHORT_EDGES turns it on.
        assertFalse(utils.hasNotch());
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        activity.getWindow().setAttributes(attributes);
        assertTrue(utils.hasNotch());
    }

    @Test
    public void facebookEventsAndPurchases() {
        start();
        utils.logEvent("open");
        utils.logEvent("level", 2.5f);
        // Params arrive as JSON and are logged as typed values, where 3 becomes lvl=3 (String),
        // unlike the AppsFlyer events, which make numbers doubles.
        utils.logEvent("score", 1.5f, "{\"lvl\":3}");
        utils.logEvent("shop", "{\"item\":\"sword\"}");
        utils.logPurchase(0.5f, "EUR");
        assertEquals(Arrays.asList("logEvent open", "logEvent level 2.5", "logEvent score 1.5 { lvl=3 (String) }",
                "logEvent shop { item=sword (String) }", "logPurchase 0.5 EUR"), logged(AppEventsLogger.TAG));
    }

    @Test
    public void malformedParamsAreLeftOutAndUnknownCurrenciesDropped() {
        start();
        // Malformed params are left out but the event still goes out with its value.
        utils.logEvent("score", 1.5f, "{lvl");
        utils.logEvent("shop", "[");
        // "EURO" is not a currency code, so no purchase line is logged at all.
        utils.logPurchase(0.5f, "EURO");
        assertEquals(Arrays.asList("logEvent score 1.5", "logEvent shop"), logged(AppEventsLogger.TAG));
    }

    @Test
    public void pickImageAsksForPermissionAndFollowsTheAnswer() {
        AppActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // pickImage first only requests READ_EXTERNAL_STORAGE. What follows depends on the answer
        // fed to onRequestPermissionsResult.
        utils.pickImage();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // Denied with a rationale to show: JS is told through profileImageSelectPermissions.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals(Arrays.asList("cc.gameControl.profileImageSelectPermissions()"), js());

        // Denied with no rationale, which Android reports once the user chose not to be asked
        // again, so the app's details settings page opens for the package.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:eu.fenririo", settings.getDataString());

        // Granted: a chooser opens with an image picker and a camera capture as an extra choice.
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        Parcelable[] camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) camera[0]).getAction());
    }

    @Test
    public void pickedImagesBecomeCentredSquaresOf200() {
        AppActivity activity = start();
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        // Portrait, landscape and a photo smaller than 200 are all expected at exactly 200 by 200,
        // so the small one is scaled up too.
        int[][] sizes = {{300, 500}, {500, 300}, {50, 100}};
        for (int[] size : sizes) {
            utils.pickImage();
            // The chooser was started for a result, and the same intent is used to hand the result
            // back.
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            Bitmap photo = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
            // The photo comes back in the data extra, as a camera thumbnail does.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", photo));
            List<String> js = js();
            String script = js.get(js.size() - 1);
            String prefix = "cc.gameControl.profileImageSelectCallback('";
            assertTrue(script, script.startsWith(prefix) && script.endsWith("')"));
            // The base64 text between the opening quote and the closing ') is decoded back to PNG
            // bytes.
            byte[] png = Base64.decode(script.substring(prefix.length(), script.length() - 2), Base64.DEFAULT);
            Bitmap picked = BitmapFactory.decodeByteArray(png, 0, png.length);
            assertEquals(200, picked.getWidth());
            assertEquals(200, picked.getHeight());
        }
        // One script per photo, three in all; the permission was granted beforehand, so nothing
        // else reached JS.
        assertEquals(3, js().size());
    }
}
