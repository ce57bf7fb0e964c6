/*
 * Bridges a Cocos2d-x JavaScript game to Android features: an app-event logger, a launch splash
 * overlay, a display-cutout check, a profile-image picker and pause/resume notices. init must run
 * first, because it stores the shared static instance that every static method uses to reach the
 * activity, and it also adds the splash and creates the logger. JavaScript calls the static
 * methods, and results go back as JS strings queued with runOnGLThread and run through evalString.
 * The image flow goes pickImage, then onRequestPermissionsResult when permission is missing, then
 * onActivityResult, which squares, scales and Base64-encodes the picture for JS.
 */
package eu.fenririo.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.appevents.AppEventsLogger;

import eu.fenririo.installtracker.InstallTracker;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.javascript.service.SDKClass;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class utils extends SDKClass {

    /**
     * Log tag for lifecycle messages and the decoded bitmap size.
     */
    public static final String TAG = "eu.fenririo.utils";
    /**
     * Stays false until JS calls hide_splash; until then onPause and onResume send nothing to JS.
     */
    public static boolean js_ready = false;
    /**
     * Added to the window in init and removed in hide_splash.
     */
    static View splash_view = null;
    /**
     * One request code serves both the chooser activity and the permission request, so each result
     * path can recognise the image flow.
     */
    private static final int PICK_IMAGE_ID = 12341;
    /**
     * Set in init; the static methods reach the activity through instance.getContext(), so they
     * need init to have run.
     */
    public static utils instance = null;
    /**
     * Remains null if newLogger throws in init, and then every logEvent and logPurchase call does
     * nothing.
     */
    static AppEventsLogger mFBEventLogger = null;
    static String appKey = "";
    /**
     * Prefix of the JS object that receives callCallback calls; initCallbackString can replace it.
     */
    static public String callback = "cc.Utils.callback";

    /**
     * Builds the call text and runs it on the GL thread, e.g. eventType "ready" gives
     * cc.Utils.callback.ready().
     */
    static void callCallback(final String eventType) {
        ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable(){
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + eventType + "()");
            }
        });
    }

    /**
     * The argument is wrapped in double quotes, e.g. ("login", "abc") gives
     * cc.Utils.callback.login("abc").
     */
    static void callCallback(final String eventType, final String param1) {
        ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable(){
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + eventType + "(\"" + param1 + "\")");
            }
        });
    }

    static void callCallback(final String eventType, final String param1, final String param2) {
        ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable(){
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + eventType + "(\"" + param1 + "\",\"" + param2 + "\")");
            }
        });
    }

    static void callCallback(final String eventType, final String param1, final String param2, final String param3) {
        ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable(){
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + eventType + "(\"" + param1 + "\",\"" + param2 + "\", \"" + param3 +"\")");
            }
        });
    }

    /**
     * Reads the window's cutout mode, not the screen itself: true only on API 28+ when the mode is
     * SHORT_EDGES, and false on earlier versions.
     */
    public static boolean hasNotch() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = ((Cocos2dxActivity)instance.getContext()).getWindow().getAttributes();
            return (attrs.layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        return false;
    }

    public static void hide_splash() {
        // Set before the null check, so pause/resume forwarding starts even when no splash was
        // added.
        js_ready = true;
        if(splash_view != null) {
            // Removed through the same activity window manager that added it in init.
            WindowManager wm = ((Activity)instance.getContext()).getWindowManager();
            wm.removeView(splash_view);
        }
    }

    public static void initCallbackString(String cb) {
        callback = cb;
    }

    /**
     * Returns null when the text isn't a valid JSON object, and the logEvent overloads then log
     * without parameters.
     */
    public static Bundle jsonStringToBundle(String json) {
        try {
            return jsonToBundle(toJsonObject(json));
        }
        catch ( JSONException e) {

        }
        return null;
    }

    /**
     * Every value is stored as a string through getString, e.g. {"level":3} puts "level" -> "3" in
     * the Bundle.
     */
    public static Bundle jsonToBundle(JSONObject jsonObject) throws JSONException {
        Bundle extras = new Bundle();
        Iterator iter = jsonObject.keys();
        while(iter.hasNext()){
            String key = (String)iter.next();
            String value = jsonObject.getString(key);
            extras.putString(key,value);
        }
        return extras;
    }

    public static void logEvent(String name) {
        if(mFBEventLogger != null) {
            mFBEventLogger.logEvent(name);
        }
    }

    public static void logEvent(String name, float value) {
        if(mFBEventLogger != null) {
            mFBEventLogger.logEvent(name, value);
        }
    }

    /**
     * Falls back to logging only the name and value when the JSON can't be parsed.
     */
    public static void logEvent(String name, float value, String json) {
        if(mFBEventLogger != null) {
            Bundle bundle = jsonStringToBundle(json);
            if(bundle != null) {
                mFBEventLogger.logEvent(name, value, bundle);
            }
            else {
                mFBEventLogger.logEvent(name, value);
            }
        }
    }

    public static void logEvent(String name, String json) {
        if(mFBEventLogger != null) {
            Bundle bundle = jsonStringToBundle(json);
            if(bundle != null) {
                mFBEventLogger.logEvent(name, bundle);
            }
            else {
                mFBEventLogger.logEvent(name);
            }
        }
    }

    /**
     * Currency.getInstance throws on an unknown currency code; that is caught and printed, and the
     * purchase is not logged. The float is widened to double, e.g. 0.99f becomes
     * 0.9900000095367432.
     */
    public static void logPurchase(float value, String currency) {
        if(mFBEventLogger != null) {
            try {
                mFBEventLogger.logPurchase(BigDecimal.valueOf(value), Currency.getInstance(currency));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With storage permission, opens a chooser for gallery images and the result arrives in
     * onActivityResult. Without it, requests the permission with the same code, and
     * onRequestPermissionsResult calls this method again if it is granted.
     */
    public static void pickImage() {
        if (ContextCompat.checkSelfPermission(instance.getContext(),  Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intentFile = new Intent(Intent.ACTION_PICK);
            intentFile.setType("image/*");

            // List of photo choosers that should be included
            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            List<Intent> intentList = new ArrayList<>();
            intentList.add(intentCamera);

            Intent chooseIntent = Intent.createChooser(intentFile, "Choose photo");
            // Adds camera capture as an extra choice beside the apps that handle the gallery pick.
            chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[] {}));
            ((Cocos2dxActivity)instance.getContext()).startActivityForResult(chooseIntent, PICK_IMAGE_ID);
        }
        else {
            ActivityCompat.requestPermissions(((Cocos2dxActivity)instance.getContext()), new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, PICK_IMAGE_ID);
        }
    }

    /**
     * Stretches to exactly newWidth x newHeight, so the aspect ratio changes unless both scales
     * match, e.g. 400x300 to 200x200 uses 0.5 and about 0.667. A null bitmap returns null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float newWidth, float newHeight) {
        if(bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            float scaleWidth = newWidth / width;
            float scaleHeight = newHeight / height;

            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();

            // RESIZE THE BIT MAP
            matrix.postScale(scaleWidth, scaleHeight);

            // "RECREATE" THE NEW BITMAP
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return null;
    }

    /**
     * Throws JSONException on malformed text or text that isn't a JSON object.
     */
    public static JSONObject toJsonObject(String json) throws JSONException {
        return new JSONObject(json);
    }

    @Override
    public void init(Context context) {
        // Assigned first, so the static helpers can reach this object once init returns.
        instance = this;
        super.init(context);

        Log.d(TAG, "init");

        InstallTracker.StartConnecting(context);

        // A plain placeholder splash covers the game's view until JS calls hide_splash.
        splash_view = new View(context);
        splash_view.setBackgroundColor(0xFF1565C0);
        ((Activity)context).getWindowManager().addView(splash_view, new WindowManager.LayoutParams());

        try {
            // If creation fails, the logger stays null and all event logging is skipped.
            mFBEventLogger = AppEventsLogger.newLogger(context);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the image chooser goes on; a cancelled pick sends nothing
        // to JS.
        if (requestCode == PICK_IMAGE_ID && resultCode == Activity.RESULT_OK) {
            if(data != null) {
                Bitmap bitmap = null;
                try {
                    Uri imgUri = data.getData();
                    // Gallery path: reads the file path from the DATA column and decodes it as
                    // ARGB_8888.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = instance.getContext().getContentResolver().query(imgUri, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    String imgPath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeFile(imgPath, options);
                    cursor.close();

                    // Reads the stored orientation; a positive value rotates the image, e.g. 90
                    // turns 300x400 into 400x300.
                    cursor = instance.getContext().getContentResolver().query(imgUri, new String[] {MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
                    if (cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        int rotation = cursor.getInt(0);
                        if (rotation > 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotation);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }
                    }
                    cursor.close();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                // When no bitmap came from a file path, tries the "data" extra of the result. If
                // decoding worked but a later step threw, the decoded, unrotated bitmap is kept
                // and this fallback is skipped.
                if(bitmap == null) {
                    try {
                        bitmap = (Bitmap)data.getExtras().get("data");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(bitmap != null) {
                    try {
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();
                        Log.d(TAG, "Bitmap: " + w + "x" + h);
                        // Centre-crops to a square on the shorter side, e.g. 300x500 keeps rows
                        // 100 to 399 and becomes 300x300.
                        if(h != w) {
                            if(h > w) {
                                bitmap = Bitmap.createBitmap(bitmap, 0, (h - w) / 2, w, w);
                                h = w;
                            }
                            else {
                                bitmap = Bitmap.createBitmap(bitmap, (w - h) / 2, 0, h, h);
                                w = h;
                            }
                        }

                        // Scale the square image to 200x200
                        int minSize = 200;
                        // After the crop w equals h, so scale is w/200 and the result is 200x200
                        // for any size, e.g. 300 gives 1.5 and 100 gives 0.5, which enlarges.
                        float scale = Math.max((float)w / minSize, (float)h / minSize);
                        bitmap = scaleBitmap(bitmap, w / scale, h / scale);

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 100 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        // NO_WRAP keeps the Base64 text on one line, so it fits inside the
                        // single-quoted JS literal below.
                        final String encoded = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);

                        ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable(){
                            @Override
                            public void run() {
                                // Calls a fixed JS function here, not the configurable callback
                                // prefix.
                                Cocos2dxJavascriptJavaBridge.evalString("cc.gameControl.profileImageSelectCallback('" + encoded + "')");
                            }
                        });
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        // Forwards the pause to JS only after hide_splash has marked JS as ready.
        if(js_ready) {
            ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable(){
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.gameControl.onAppPause()");
                }
            });
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         // A grant runs pickImage again, which now opens the chooser. On API 23+ a denial either
         // tells JS it may explain the request, when a rationale can be shown, or opens this app's
         // settings page. Below API 23 a denial does nothing.
         if(requestCode == PICK_IMAGE_ID) {
             if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                 pickImage();
             } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                 if (ActivityCompat.shouldShowRequestPermissionRationale(((Cocos2dxActivity)instance.getContext()), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                     ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable(){
                         @Override
                         public void run() {
                             Cocos2dxJavascriptJavaBridge.evalString("cc.gameControl.profileImageSelectPermissions()");
                         }
                     });
                 } else {
                     // The settings screen uses request code 1, which onActivityResult ignores
                     // because it is not PICK_IMAGE_ID.
                     Intent intentSettings = new Intent();
                     intentSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                     intentSettings.setData(Uri.fromParts("package", instance.getContext().getPackageName(), null));
                     ((Cocos2dxActivity)instance.getContext()).startActivityForResult(intentSettings, 1);
                 }
             }
         }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Runs super first, then sends the resume to JS only once JS is ready.
        if(js_ready) {
            ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable(){
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.gameControl.onAppResume()");
                }
            });
        }
    }

}
