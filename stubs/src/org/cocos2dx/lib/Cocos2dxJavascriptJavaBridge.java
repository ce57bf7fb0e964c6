// Stand-in for the Cocos2d-x JS engine's bridge (host program, not rebuilt here): it logs each script
// that the plug-ins would run in JS.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static final String TAG = "evalString";

    public static int evalString(String script) {
        Log.i(TAG, script);
        return 0;
    }
}
