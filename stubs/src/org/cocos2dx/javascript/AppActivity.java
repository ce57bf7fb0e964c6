// Stand-in for the game's activity (host program, not rebuilt here): it creates the plug-ins, inits
// them and forwards the activity's lifecycle to each.
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import eu.fenririo.ads.applovin;
import eu.fenririo.cocos_appsflyer.cocos_appsflyer;
import eu.fenririo.utils.socket;
import eu.fenririo.utils.utils;

import org.cocos2dx.javascript.service.SDKClass;
import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    private final SDKClass[] plugins = {new applovin(), new cocos_appsflyer(), new utils(), new socket()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (SDKClass plugin : plugins) {
            plugin.init(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (SDKClass plugin : plugins) {
            plugin.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (SDKClass plugin : plugins) {
            plugin.onResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (SDKClass plugin : plugins) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (SDKClass plugin : plugins) {
            plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
