// Stand-in for the vendored SDK's missing AprilL class.
package com.prilarex.aprilbrothersdk.utils;

import android.util.Log;

public final class AprilL {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
