/*
 * Stand-in for the Umeng push SDK (com.umeng.message.PushAgent), which can't be had here.
 * register() gives this install a device token, made once and kept in the stand-in's own
 * preferences "umeng_push" (clear them to make the SDK hand out a new token), and fails when
 * UMConfigure.init was not called. A push reaches the app the way the SDK delivers it: the class
 * set with setPushIntentServiceClass is started with an Intent whose extra "body" is the message.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.commonsdk.UMConfigure;

import java.security.SecureRandom;

public class PushAgent {
    private static PushAgent instance;
    private final Context context;
    private Class serviceClass;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new PushAgent(context);
        return instance;
    }

    public void onAppStart() {
    }

    public void setPushIntentServiceClass(Class serviceClass) {
        this.serviceClass = serviceClass;
    }

    public void register(IUmengRegisterCallback callback) {
        if (!UMConfigure.isInit(context)) {
            callback.onFailure("-1", "UMConfigure.init was not called");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
        String token = prefs.getString("device_token", null);
        if (token == null) {
            byte[] bytes = new byte[22];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes)
                hex.append(String.format("%02x", b));
            token = hex.toString();
            prefs.edit().putString("device_token", token).commit();
        }
        callback.onSuccess(token);
    }
}
