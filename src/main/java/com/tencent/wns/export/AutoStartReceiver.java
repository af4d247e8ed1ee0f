/*
 * Turns selected system broadcasts into a startup scene code and starts EmptyService with it.
 * onReceive maps the intent action through an if-else chain to a Const.Startup value.
 * startEmptyService passes that value as the PARAM_SCENE extra. The service is started for every
 * broadcast, including a null intent or an action that matches nothing.
 */
package com.tencent.wns.export;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.tencent.wns.data.Const;
import com.tencent.wns.debug.WnsLog;

public class AutoStartReceiver extends BroadcastReceiver {
    private static final String TAG = "AutoStartReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept when the intent is null, the action is empty or the action matches none of the
        // seven checked below.
        int res = Const.Startup.UNKNOWN_BROADCAST;
        if (intent != null) {
            String action = intent.getAction();
            WnsLog.i(TAG, "recv broadcast " + action);
            if (!TextUtils.isEmpty(action)) {
                if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    res = Const.Startup.BROADCAST_BOOT;
                } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    res = Const.Startup.BROADCAST_NET;
                } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    res = Const.Startup.BROADCAST_INSTALL;
                } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    res = Const.Startup.BROADCAST_UNINSTALL;
                } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    res = Const.Startup.BROADCAST_UPDATE_INSTALL;
                } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                    res = Const.Startup.BROADCAST_UNLOCK;
                } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    res = Const.Startup.BROADCAST_WIFI;
                }
            }
        }
        startEmptyService(context, res);
    }

    private void startEmptyService(Context context, int scene) {
        Intent startIntent = new Intent();
        // Names the service by a class-name string in the app's own package, so this string must
        // change if EmptyService is renamed or moved.
        startIntent.setClassName(context.getPackageName(), "com.tencent.wns.export.EmptyService");
        // EmptyService.startMe checks this key before "start_source" when it works out the scene.
        startIntent.putExtra(EmptyService.PARAM_SCENE, scene);
        context.startService(startIntent);
    }
}
