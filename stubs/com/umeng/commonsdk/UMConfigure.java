/*
 * Stand-in for the Umeng push SDK (com.umeng.commonsdk.UMConfigure), which can't be had here:
 * it only records that the SDK was set up, which PushAgent.register needs.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    static boolean initialized;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        initialized = appKey != null && pushSecret != null;
    }

    public static boolean isInit(Context context) {
        return initialized;
    }
}
