// Stand-in for the AppsFlyer SDK (ad attribution, whose answers only its servers give; not rebuilt
// here). startTracking delivers the system properties appsflyer.conversion and appsflyer.attribution
// to the listener given to init; trackEvent logs the event.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyerLib {

    public static final String TAG = "AppsFlyerLib";

    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private String devKey;
    private AppsFlyerConversionListener listener;
    private boolean stopped = false;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener conversionListener, Context context) {
        devKey = key;
        listener = conversionListener;
        Log.i(TAG, "init " + key);
        return this;
    }

    public void setCustomerUserId(String id) {
        AppsFlyerProperties.getInstance().set("AppUserId", id);
    }

    public void startTracking(Context context) {
        if (stopped || listener == null) {
            return;
        }
        // Conversion data comes at once from a system property here, while the SDK fetches it from
        // its servers and answers later; a missing property makes JSONObject throw
        // NullPointerException, reported as a failure.
        String conversion = System.getProperty("appsflyer.conversion");
        try {
            JSONObject data = new JSONObject(conversion);
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, data.get(key));
            }
            listener.onConversionDataSuccess(map);
        } catch (JSONException | NullPointerException e) {
            listener.onConversionDataFail("not a JSON object: " + conversion);
        }
        String attribution = System.getProperty("appsflyer.attribution");
        if (attribution == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject(attribution);
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, data.getString(key));
            }
            listener.onAppOpenAttribution(map);
        } catch (JSONException e) {
            listener.onAttributionFailure("not a JSON object: " + attribution);
        }
    }

    public void stopTracking(boolean isTrackingStopped, Context context) {
        stopped = isTrackingStopped;
        Log.i(TAG, "stopTracking " + isTrackingStopped);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (stopped) {
            return;
        }
        // Only logged in this stub; the SDK sends the event to its servers.
        StringBuilder line = new StringBuilder("trackEvent " + eventName);
        for (Map.Entry<String, Object> value : eventValues.entrySet()) {
            line.append(' ').append(value.getKey()).append('=').append(value.getValue())
                    .append(" (").append(value.getValue().getClass().getSimpleName()).append(')');
        }
        Log.i(TAG, line.toString());
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            preferences.edit().putString("uid", uid).apply();
        }
        return uid;
    }
}
