/*
 * Reads the Play install referrer once and hands it to the Cocos JavaScript layer, keeping the
 * result in a private preferences file so that later launches reuse it instead of asking again.
 * Start marks the callback as wanted and, when Status is 0, calls StartConnecting, which first
 * loads any saved result and reports it if it is final. Otherwise it builds a referrer client
 * whose listener sets the static fields and Status, ends the connection, queues the JavaScript
 * callback and saves everything. The static fields and Status are shared by both paths and are
 * read through the getters.
 */
package eu.fenririo.installtracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class InstallTracker {
    /**
     * Referrer click time and install-begin time, in seconds as the referrer API returns them;
     * both are 0 until read or loaded.
     */
    static long referrerClickTime;
    static long appInstallTime;
    static boolean instantExperienceLaunched;
    static String referrerUrl = "";
    /**
     * Global JavaScript function that callCallback evaluates with the url, both times, the instant
     * flag and Status.
     */
    static String callback = "cc.gameControl.installTrackerCallback";
    /**
     * Status codes: 0 not started (or setup ended with another code), 1 connecting, 2 connected,
     * 3 referrer read, -1 RemoteException while reading, -2 feature not supported, -3 service
     * unavailable, -99 no context.
     */
    static int Status = 0;

    /**
     * Set only by Start, so a connect begun some other way stores its result but sends nothing to
     * the JavaScript layer.
     */
    static boolean callbackRequired =false;

    /**
     * Entry point for the JavaScript layer. Status 0 begins a connect whose listener sends the
     * callback, status 1 waits for that listener, and any other status is final, so the current
     * values are sent at once. With no context, StartConnecting sets -99 without a callback, and
     * only the next Start reports it.
     */
    public static void Start() {

        callbackRequired = true;

        switch (Status) {
            case 0:
                StartConnecting(getContext());
                break;
            case 1:
                // already connecting
                break;
            default:
                // already finished
                callCallback();
                break;
        }
    }


    /**
     * Non-null only while a connection is open; StartConnecting uses it as the in-progress guard,
     * and both listener paths set it back to null.
     */
    static InstallReferrerClient referrerClient;

    /**
     * Loads any earlier result from the preferences file and reports it if final; otherwise it
     * opens one connection to the referrer service, whose listener fills the fields, reports and
     * saves.
     */
    public static void StartConnecting(final Context context) {

        if (context == null) {
            Status = -99;
            return;
        }

        // already connecting
        if (referrerClient != null) {
            return;
        }

        // retrieve already received values
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("installtracker",Context.MODE_PRIVATE);
            if (sharedPref != null) {
                referrerUrl = sharedPref.getString("url","");
                referrerClickTime = sharedPref.getLong("click",0);
                appInstallTime = sharedPref.getLong("install", 0);
                instantExperienceLaunched = sharedPref.getBoolean("instant", false);
                // The -999 default means nothing was ever saved. A saved 0 comes from a setup code
                // with no result and is retried below.
                Status = sharedPref.getInt("status",-999);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // new install
        if (Status == -999) {
            Status = 0;
        }

        // we have already received the install referrer or failed to get it -> send to cocos layer
        if (Status != 0) {
            InstallTracker.callCallback();
            return;
        }

        // start getting the install referrer
        Status = 1;


        referrerClient = InstallReferrerClient.newBuilder(context).build();

        // The listener runs later, so after this call returns Status stays at 1 until setup
        // finishes.
        referrerClient.startConnection(new InstallReferrerStateListener() {

            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        InstallTracker.Status = 2;

                        // Connection established
                        ReferrerDetails response = null;
                        try {
                            // Reading can throw RemoteException even after an OK setup; in that
                            // case status 2 becomes -1 rather than 3.
                            response = referrerClient.getInstallReferrer();
                            referrerUrl = response.getInstallReferrer();
                            referrerClickTime = response.getReferrerClickTimestampSeconds();
                            appInstallTime = response.getInstallBeginTimestampSeconds();
                            InstallTracker.Status = 3;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            InstallTracker.Status = -1;
                        }

                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        InstallTracker.Status = -2;
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        InstallTracker.Status = -3;
                        break;
                    default:
                        // Any other code (e.g. a permission error) is no result: status 0 is kept, so
                        // the next Start or launch connects again.
                        InstallTracker.Status = 0;
                        break;
                }
                // Whatever the result, the binding is released; the next connect builds a new client.
                referrerClient.endConnection();
                referrerClient = null;
                // The callback is queued on the GL thread before the save below runs, so the
                // JavaScript layer may read the values before they are stored.
                InstallTracker.callCallback();

                // save data
                try {
                    SharedPreferences sharedPref = context.getSharedPreferences("installtracker",Context.MODE_PRIVATE);
                    if (sharedPref != null) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("url", referrerUrl);
                        editor.putLong("click", referrerClickTime);
                        editor.putLong("install", appInstallTime);
                        editor.putBoolean("instant", instantExperienceLaunched);
                        editor.putInt("status", InstallTracker.Status);
                        // commit writes synchronously on this listener's thread. A saved 3, -1, -2
                        // or -3 makes later launches skip the service, while a saved 0 makes them
                        // connect again.
                        editor.commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {

                // Only a disconnect before the referrer was read leads to a reconnect.
                // StartConnecting then reloads the preferences and, with nothing saved, starts
                // again from status 0.
                if (InstallTracker.Status != 3) {
                    // A disconnected client is not connecting: end it, so StartConnecting builds a new one.
                    referrerClient.endConnection();
                    referrerClient = null;
                    StartConnecting(context);
                }
            }
        });
    }

    // escapes a value for use inside a double-quoted JavaScript string
    static String escapeJs(String value) {
        // A null value yields the literal null between the quotes, so the JavaScript side receives
        // the text null.
        if (value == null) return "null";
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; for example say "hi" becomes say \"hi\".
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Does nothing until Start has run. Otherwise it schedules on the Cocos GL thread a call such
     * as cc.gameControl.installTrackerCallback("u","12", "34", "false", 3): the url escaped, the
     * two times and the flag as strings, and Status as a number.
     */
    static void callCallback() {

        if (!callbackRequired) return;

        ((Cocos2dxActivity) getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(callback + "(\"" + escapeJs(referrerUrl) + "\",\"" + referrerClickTime + "\", \"" + appInstallTime + "\", \"" + instantExperienceLaunched + "\", " + Status+ ")");
            }
        });



    }


    public static String getReferrerUrl() {
        return referrerUrl;
    }

    public static long getReferrerClickTime() {
        return referrerClickTime;
    }

    public static long getAppInstallTime() {
        return appInstallTime;
    }

    public static boolean getInstantExpierienceLaunched() {
        return instantExperienceLaunched;
    }

    public static int getStatus() {
        return Status;
    }



    /**
     * Gets the running context by reflection, calling a static getContext on Cocos2dxActivity
     * first and on eu.fenririo.refferertest.MainActivity second. A missing class is ignored
     * silently, other reflection errors are printed, and null is returned when neither call yields
     * a context.
     */
    static Context getContext() {
        Context ret=null;
        try {
            Class<?> cls = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            Method getContext = cls.getMethod("getContext");
            ret = (Context) getContext.invoke(null);
        } catch (ClassNotFoundException e1) {

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }


        if (ret == null) {
            try {
                Class<?> cls = Class.forName("eu.fenririo.refferertest.MainActivity");
                Method getContext = cls.getMethod("getContext");
                ret = (Context) getContext.invoke(null);
            } catch (ClassNotFoundException e1) {

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }


}
