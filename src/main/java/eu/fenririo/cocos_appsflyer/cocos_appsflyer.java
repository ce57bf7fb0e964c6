/*
 * Bridges the AppsFlyer attribution SDK to a Cocos JavaScript layer. JS sets the dev key and,
 * optionally, the callback prefix and customer user id, then calls initApsFlyer, which registers a
 * conversion listener and hands the key to AppsFlyerLib, and startTracking. Listener results are
 * serialized to JSON text and delivered to the JS object named by callback on the GL thread.
 * logEvent turns a JSON string into an AppsFlyer event value map by way of a Bundle. instance is
 * set by init and used by every method that needs the context.
 */
package eu.fenririo.cocos_appsflyer;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.javascript.service.SDKClass;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class cocos_appsflyer extends SDKClass {

    public static final String TAG = "cocos_appsflyer";

    public static String callback = "cc.AppsFlyer";
    /**
     * Read only when initApsFlyer runs, so setDevKey must be called before it for the new key to
     * be used.
     */
    private static String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    public static cocos_appsflyer instance;


    static void callCallback(final String func){
        ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + func + "()");
            }
        });
    };

    /**
     * Integers are written unquoted, so JS receives numbers, e.g. f(2,5).
     */
    static void callCallback(final String func, final int val1, final int val2){
        ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + func + "(" + val1 + "," + val2 + ")");
            }
        });
    };

    /**
     * Two numeric arguments followed by a double-quoted message.
     */
    static void callCallback(final String func, final int val1, final int val2, final String message){
        ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + func + "(" + val1 + "," + val2 + ", \"" + message + "\")");
            }
        });
    };


    /**
     * Backslashes are doubled first so the later replacements' added backslashes are not doubled
     * again; e.g. a'b becomes a\'b, giving cc.AppsFlyer.f('a\'b'). A null data stays null and
     * string concatenation turns it into the literal text null inside the quotes.
     */
    static void callCallback(final String func, final String data){
        // Escape the data so it stays inside the single-quoted JS string literal
        final String escaped = data == null ? null : data.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "." + func + "('" + escaped + "')");
            }
        });
    };

    @Override
    public void init(Context context) {
        Log.d(TAG, "init");
        super.init(context);
        // Assigned after super.init; the static helpers need it before any of them touch the
        // context.
        instance = this;
    };

    public static void setDevKey(String key){
        AF_DEV_KEY = key;
    }

    public static void setCustomerUserId(String id){
        AppsFlyerLib.getInstance().setCustomerUserId(id);
    }

    public static void initApsFlyer(){
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener()
        {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData)
            {
                // Each attribute is logged before the whole map is forwarded.
                for (String attrName : conversionData.keySet())
                {
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }

                // JSONObject serializes the map so JS receives one JSON string argument that it
                // can parse.
                callCallback("onConversionDataSuccess", new JSONObject(conversionData).toString());
            }


            @Override
            public void onConversionDataFail(String errorMessage)
            {
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
                callCallback("onConversionDataFail", errorMessage);
            }


            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData)
            {
                for (String attrName : attributionData.keySet())
                {
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + attributionData.get(attrName));
                }

                callCallback("onAppOpenAttribution", new JSONObject(attributionData).toString());
            }

            @Override
            public void onAttributionFailure(String errorMessage)
            {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
                callCallback("onAttributionFailure", errorMessage);
            }
        };


        // AF_DEV_KEY is read at this moment; tracking still has to be started separately with
        // startTracking.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, instance.getContext());
    }

    public static void initCallbackString(String callback) {
        // The parameter shadows the static field, so the field is qualified with the class name.
        cocos_appsflyer.callback = callback;
    }

    public static void startTracking(){
        AppsFlyerLib.getInstance().startTracking( instance.getContext() );
    }

    public static void stopTracking(boolean isStopTracking){
        AppsFlyerLib.getInstance().stopTracking( isStopTracking, instance.getContext() );
    }

    public static JSONObject toJsonObject(String jsonString) throws JSONException {
        return new JSONObject(jsonString);
    }

    /**
     * Each key is tried as a double first; org.json also coerces numeric strings, so
     * {"n":3,"p":"9.5","s":"x"} gives n=3.0 and p=9.5 as doubles and s as a string, because
     * getDouble throws for "x" and the catch stores it with getString.
     */
    public static Bundle jsonToBundle(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();

        Iterator iter = jsonObject.keys();
        while(iter.hasNext()){
            String key = (String)iter.next();

            try{
                double value = jsonObject.getDouble(key);
                bundle.putDouble(key, value);
            } catch (Exception e){
                String value = jsonObject.getString(key);
                bundle.putString(key, value);
            }
        }
        return bundle;
    }

    /**
     * Malformed JSON text is turned into a null result instead of an exception.
     */
    public static Bundle jsonStringToBundle(String jsonString){
        try {
            return jsonToBundle(toJsonObject(jsonString));
        } catch (JSONException e){
            return null;
        }
    }

    /**
     * The event is still tracked when jsonData does not parse: the null Bundle leads to an empty
     * value map.
     */
    public static void logEvent(String eventName, String jsonData) {

        Bundle jsonBundle = jsonStringToBundle(jsonData);

        if (jsonBundle != null){
            Map<String, Object> eventValue = new HashMap<String, Object>();

            // Copies the Bundle's values into the map form that trackEvent takes; numbers arrive
            // as Double values.
            for (String key : jsonBundle.keySet()) {
                eventValue.put(key, jsonBundle.get(key));
            }

            AppsFlyerLib.getInstance().trackEvent(instance.getContext(), eventName, eventValue);
        }else{
            Map<String, Object> eventValue = new HashMap<String, Object>();
            AppsFlyerLib.getInstance().trackEvent(instance.getContext(), eventName, eventValue);
        }
    }

    public static String getCustomerUserId(){
        // Read from AppsFlyerProperties under the key AppUserId rather than through AppsFlyerLib.
        return AppsFlyerProperties.getInstance().getString("AppUserId");
    }

    public static String getAppsFlyerUID(){
        return AppsFlyerLib.getInstance().getAppsFlyerUID(instance.getContext());
    }
}
