/*
 * Reads the running app's display label, version name and version code from PackageManager.
 * Objects can only be built through from(Context), which fills all three fields once, and the
 * getters expose them read-only.
 */
package org.app.version;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Consulting class, allow to get application label, version name and code
 */
public final class AppVersion {

	private int versionCode;

	private String versionName;

	private String label;

	private AppVersion() {
	}

	public String getLabel() {
		return label;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	/**
	 * Both lookups use the app's own package name with flag 0, and the label is converted to a
	 * plain String.
	 */
	public static AppVersion from(Context context) {
		PackageManager pm = context.getPackageManager();

		ApplicationInfo ai = null;
		PackageInfo pi = null;
		try {
			ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
			pi = pm.getPackageInfo(context.getApplicationInfo().packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}

		AppVersion re = new AppVersion();
		re.label = pm.getApplicationLabel(ai).toString();
		re.versionCode = pi.versionCode;
		re.versionName = pi.versionName;
		return re;
	}

}
