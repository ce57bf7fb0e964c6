// Stand-in for the Play Store's install referrer service (a device service, not rebuilt here). Under
// Robolectric it installs com.android.vending and binds its GetInstallReferrerService to a stub that
// answers from the system properties install.referrer, install.click and install.begin. Without
// install.referrer nothing is registered, as on a device without the Play Store.
package com.android.vending;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.shadows.ShadowPackageManager;

public class PlayStore extends IGetInstallReferrerService.Stub {

    public static final ComponentName SERVICE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    public static void register(Application app) {
        if (System.getProperty("install.referrer") == null) {
            return;
        }
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = SERVICE.getPackageName();
        store.setLongVersionCode(90000000L);
        packageManager.installPackage(store);
        ServiceInfo service = new ServiceInfo();
        service.packageName = SERVICE.getPackageName();
        service.name = SERVICE.getClassName();
        packageManager.addOrUpdateService(service);
        packageManager.addIntentFilterForService(SERVICE,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, new PlayStore());
        // As on a device, unbinding calls no onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @Override
    public Bundle c(Bundle request) {
        Bundle answer = new Bundle();
        answer.putString("install_referrer", System.getProperty("install.referrer"));
        answer.putLong("referrer_click_timestamp_seconds", Long.getLong("install.click", 0));
        answer.putLong("install_begin_timestamp_seconds", Long.getLong("install.begin", 0));
        answer.putBoolean("google_play_instant", false);
        return answer;
    }
}
