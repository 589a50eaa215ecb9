package com.miterio.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.miterio.controller.service.PushIntentService;

import app.motp.TokenStore;
import bank.TokenServer;
import registration.Token;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The bank's stand-in server and a push token registered with it the way the app does. */
class PushFixture {
    final Application app = RuntimeEnvironment.getApplication();
    final TokenServer server;
    final ActivityController<MOTPActivity> main;
    final Token token;

    PushFixture() throws Exception {
        server = new TokenServer(Files.readAllBytes(Paths.get("src/main/res/raw/motp_key")));
        server.start(0, 0);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        TokenStore.saveRecords(app, new Vector());
        String json = server.enrol("alice", true, false).json;
        main = Robolectric.buildActivity(MOTPActivity.class,
                new Intent().putExtra("PAGE", "PAGE_REG").putExtra("REG_DATA", json)).setup();
        token = (Token) TokenStore.loadRecords(app).get(0);
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    /** Delivers a push the way the SDK does; gives the activity it started, or null. */
    Intent deliver(String body) {
        Robolectric.buildService(PushIntentService.class, new Intent().putExtra("body", body)).create().startCommand(0, 1);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Idles the main thread until the condition holds (background tasks run meanwhile), at most 10 s. */
    boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** The first request the server took whose field key was value, or null. */
    Map<String, String> sent(String key, String value) {
        synchronized (server.requests) {
            for (Map<String, String> r : server.requests)
                if (value.equals(r.get(key)))
                    return r;
        }
        return null;
    }

    /** Starts the activity an intent names and gives the next one it starts. */
    Intent follow(Intent intent) throws Exception {
        Robolectric.buildActivity((Class) Class.forName(intent.getComponent().getClassName()), intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }
}
