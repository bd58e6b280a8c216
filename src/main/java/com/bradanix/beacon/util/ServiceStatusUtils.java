/*
 * Reports whether a service whose class name equals the given string appears in ActivityManager's
 * list of running services.
 */
package com.bradanix.beacon.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceStatusUtils {
    public static boolean isServiceRunning(Context context, String serviceName) {
        boolean isRunning = false;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 100 running services are returned, so a match beyond that count reads as not
        // running.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(100);

        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
            // Compares with the full class name, so a simple name without its package never
            // matches.
            if (serviceName.equals(serviceInfo.service.getClassName())) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }
}
