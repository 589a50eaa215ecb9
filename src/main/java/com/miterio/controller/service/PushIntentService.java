/*
 * Handles each incoming push: it vibrates, pulls a title and a custom payload out of the JSON in
 * the "body" extra, and passes both to PushNotifyActivity. The activity opens at once when the
 * platform allows it. A high-priority notification carrying the same intent is posted in every
 * case, so the user can still reach the push if the direct launch was skipped. The process-wide
 * AppStateHolder is marked active before either launch.
 */
package com.miterio.controller.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;

import com.miterio.controller.MOTPActivity;
import com.umeng.message.UmengMessageService;

import app.payment.AppStateHolder;
import app.payment.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class PushIntentService extends UmengMessageService {

    @Override
    public void onMessage(Context context, Intent intent) {

        Vibrator vibrator =
                (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern waits 100 ms and then buzzes for 200 ms, three times over, for 900 ms in
        // all; -1 means it plays once and does not repeat.
        vibrator.vibrate(new long[]{100, 200, 100, 200, 100, 200}, -1);

        // The extra holds a JSON string whose own "body" object carries "title" and "custom". If
        // parsing fails, title and msg stay empty and the activity is still launched with them.
        String cusMsg = intent.getStringExtra("body");
        String title = "";
        String msg = "";
        try {
            JSONObject json = new JSONObject(cusMsg);
            if (json.has("body")) {
                JSONObject eventData = json.getJSONObject("body");
                title = eventData.has("title") ? AppUtils.decodeString(eventData.getString("title")) : "";
                if (eventData.has("custom")) {
                    msg = AppUtils.decodeString(eventData.getString("custom"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppStateHolder.getInstance().setActive(true);
        Intent toStart = new Intent(this, PushNotifyActivity.class);
        toStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        toStart.putExtra("title", title);
        toStart.putExtra("msg", msg);
        toStart.putExtra("isManual", false);
        boolean pushInApp = MOTPActivity.activityVisible;
        // && binds tighter than ||, so the activity starts directly on API 28 or lower, when
        // MOTPActivity is in the foreground, or when overlay permission is granted. For example,
        // on API 30 with the app in the background and no overlay permission, only the
        // notification below appears.
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                || pushInApp
                || android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && android.provider.Settings.canDrawOverlays(this)) {
            startActivity(toStart);
        }
        // FLAG_IMMUTABLE exists only from API 23, hence the version check; FLAG_ONE_SHOT lets the
        // pending intent fire a single time.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0,
                toStart,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_ONE_SHOT);

        // title, small icon, priority, content intent, auto cancel
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "MOTP_Notification")
                        .setContentTitle(getString(2131624184))
                        .setSmallIcon(2131165280)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);

        // The fixed id 0 makes each new push replace the previous notification instead of stacking
        // beside it.
        NotificationManagerCompat.from(this).notify(0, builder.build());
    }
}
