// Stand-in for the Cocos2d-x engine's plug-in base class (host program, not rebuilt here): it keeps
// the context from init, and its lifecycle calls do nothing.
package org.cocos2dx.javascript.service;

import android.content.Context;
import android.content.Intent;

public class SDKClass {

    private Context mainActive = null;

    public Context getContext() {
        return mainActive;
    }

    public void init(Context context) {
        mainActive = context;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
