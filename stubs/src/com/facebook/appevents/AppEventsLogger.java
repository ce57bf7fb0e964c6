// Stand-in for Facebook App Events (ad measurement, not rebuilt here): each call logs what it got.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

    public static final String TAG = "AppEventsLogger";

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Each method only logs here; the real logger sends events to Facebook.
     */
    public void logEvent(String eventName) {
        Log.i(TAG, "logEvent " + eventName);
    }

    public void logEvent(String eventName, double valueToSum) {
        Log.i(TAG, "logEvent " + eventName + " " + valueToSum);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + valueToSum + " " + describe(parameters));
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + describe(parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i(TAG, "logPurchase " + purchaseAmount + " " + currency.getCurrencyCode());
    }

    private static String describe(Bundle parameters) {
        StringBuilder text = new StringBuilder("{");
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            text.append(' ').append(key).append('=').append(value).append(" (")
                    .append(value.getClass().getSimpleName()).append(')');
        }
        return text.append(" }").toString();
    }
}
