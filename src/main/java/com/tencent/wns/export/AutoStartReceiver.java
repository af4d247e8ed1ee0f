package com.tencent.wns.export;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.tencent.wns.debug.WnsLog;

public class AutoStartReceiver extends BroadcastReceiver {
    private static final String TAG = "AutoStartReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // -2 stays as the scene when the intent is null, the action is empty or unlisted, so the
        // service still starts but reports an unknown source.
        int res = -2;
        if (intent != null) {
            String action = intent.getAction();
            WnsLog.i(TAG, "recv broadcast " + action);
            if (!TextUtils.isEmpty(action)) {
                if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    res = 4;
                } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    res = 5;
                } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    res = 6;
                } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    res = 7;
                } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    res = 8;
                } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                    res = 10;
                } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    res = 9;
                }
            }
        }
        // Runs for every broadcast, matched or not, so any registered action can start the
        // service.
        startEmptyService(context, res);
    }

    private void startEmptyService(Context context, int scene) {
        Intent startIntent = new Intent();
        // Targeted by class name inside this package, so only this app's service receives the
        // scene.
        startIntent.setClassName(context.getPackageName(), "com.tencent.wns.export.EmptyService");
        startIntent.putExtra(EmptyService.PARAM_SCENE, scene);
        context.startService(startIntent);
    }
}
