/*
 * Routes a push to the screen that handles it. When a PIN is set but none is pending, onCreate
 * first diverts to InputPINActivity and forwards the same extras so that flow can return here.
 * Otherwise, for automatic pushes not already stored, it reports expiry to the server. It then
 * parses the payload into a PushMessage, stores the change-device preference, and opens
 * PushSIActivity or PushODActivity with the PIN and the parsed data. The static
 * MOTPActivity.pendingPin and activityVisible are shared with other screens and only read here.
 * Each path finishes this activity; the parse-error path does so once its alert is clicked.
 */
package com.miterio.controller.service;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.miterio.controller.InputPINActivity;
import com.miterio.controller.MOTPActivity;
import com.miterio.controller.PushODActivity;
import com.miterio.controller.PushSIActivity;
import com.miterio.gcm.PushRecord;

import push.PushMessage;
import push.PushRecordStore;

import app.otp.PinKeyStore;

import app.payment.AppUtils;
import app.payment.DialogHelper;
import app.payment.SendDataTask;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotifyActivity extends Activity {
    private DialogHelper alertHelper;
    private PinKeyStore pinManager;


    /**
     * Returns true only when the payload has a non-empty PG_ID equal to the pgId of a stored
     * record. Unparseable JSON, a missing or empty PG_ID, or an empty store all give false.
     */
    private boolean isDuplicatePush(String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            if (json.has("PG_ID") && json.getString("PG_ID").length() > 0) {
                String pg_id = json.getString("PG_ID");
                PushRecordStore store = new PushRecordStore(this);
                List<PushRecord> records = store.getAllRecords();
                if (null != records && records.size() > 0) {
                    for (PushRecord r : records) {
                        if (null != r.getPgId() && r.getPgId().equals(pg_id)) {
                            return true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * VT is a validity in minutes and PST the send time in epoch milliseconds. For example, VT 2
     * and a PST 150000 ms ago give 150 >= 120, so the push is expired. A missing or non-positive
     * VT defaults to 60 seconds, and a missing PST defaults to 0, which makes such a push expired.
     * A parse failure gives false.
     */
    private boolean isExpired(String msg) {
        long current = System.currentTimeMillis();
        try {
            JSONObject json = new JSONObject(msg);
            double validSeconds = json.has("VT") && json.getDouble("VT") > 0 ? 60 * json.getDouble("VT") : 60;
            long sentTime  = json.has("PST") ? json.getLong("PST") : 0;
            // The age is counted in whole seconds by integer division, so 119999 ms counts as 119
            // seconds.
            if ((current - sentTime) / 1000 >= validSeconds){
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void sendTimeOutMessage(String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            String url = json.has("Url") ? json.getString("Url") : "";
            // The form-encoded body appends pg_id only when PG_ID is present, even if it is empty.
            String param = json.has("PG_ID") ? "operation=time_out_msg&pg_id=" + json.getString("PG_ID") : "operation=time_out_msg";
            // Without a Url nothing is reported; the callback ignores the server's response.
            if (url.length() > 0) {
                SendDataTask sendDataTask = new SendDataTask(url, param, new SendDataTask.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                    }
                });
                sendDataTask.execute(new String[0]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots of this window unless the app's screenshot setting allows
        // them.
        if (!AppUtils.isScreenshotEnabled(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        alertHelper = new DialogHelper(this);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String pushMsg = intent.getStringExtra("msg");
        boolean isManual = intent.getBooleanExtra("isManual", false);

        pinManager = new PinKeyStore(getApplicationContext());
        // Finishing right after the redirect stops the rest of onCreate from running before a PIN
        // has been entered; PAGE_PUSH tells the PIN screen which flow to resume.
        if (pinManager.hasPin()) {
            if (null == MOTPActivity.pendingPin) {
                Intent toStart = new Intent(PushNotifyActivity.this, InputPINActivity.class);
                toStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                toStart.putExtra("title", title);
                toStart.putExtra("msg", pushMsg);
                toStart.putExtra("isManual", isManual);
                toStart.putExtra("PAGE", "PAGE_PUSH");
                startActivity(toStart);
                finish();
                return;
            }
        }

        // Manual openings and pushes already on record skip the expiry report. An expired push is
        // still parsed and routed below.
        if (!isManual && !isDuplicatePush(pushMsg)) {
            if (isExpired(pushMsg)) {
                //has expired
                sendTimeOutMessage(pushMsg);
            }
        }

        PushMessage pushData = null;
        try {
            pushData = new PushMessage(getApplicationContext(), title, pushMsg);
            pushData.setManual(isManual);
        } catch (JSONException e) {
            e.printStackTrace();
            // The alert's click both dismisses the dialog and finishes the activity; the return
            // keeps the null pushData from being used.
            String errorMsg = getResources().getString(2131624124);
            alertHelper.showAlertDialog(errorMsg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            return;
        }
        // A value of -1 leaves the stored preference untouched; 1 enables the change-device
        // option, and any other value disables it.
        if (pushData.changeDeviceEnabled != -1) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            if (pushData.changeDeviceEnabled == 1)
                sharedPref.edit().putBoolean("enableChangeDevice", true).apply();
            else
                sharedPref.edit().putBoolean("enableChangeDevice", false).apply();
        }
        if (pinManager.hasPin()) {
            // When a PIN exists, pendingPin is non-null here, because the earlier check redirected
            // otherwise.
            String pin = MOTPActivity.pendingPin;
            pinManager.verifyPin(pin);
        }


        String signMode = pushData.type;
        Intent nextStep;
        boolean inApp=MOTPActivity.activityVisible;
        // A type that matches neither branch finishes the activity without opening any screen.
        if (signMode == "SI") {
            nextStep = new Intent(this, PushSIActivity.class);
        } else if (signMode == "OD") {
            nextStep = new Intent(this, PushODActivity.class);
        } else {
            finish();
            return;
        }
        nextStep.putExtra("INTENT_KEY_PIN", MOTPActivity.pendingPin);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PushData", pushData);
        // NEW_TASK together with CLEAR_TASK starts the next screen in a fresh task and clears
        // whatever that task held.
        nextStep.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        nextStep.putExtra("title", title);
        nextStep.putExtra("msg", pushMsg);
        nextStep.putExtra("mode", signMode);
        nextStep.putExtra("isManual", isManual);
        nextStep.putExtras(bundle);
        // inApp tells the next screen whether MOTPActivity was in the foreground when this push
        // was handled.
        nextStep.putExtra("inApp", inApp);
        startActivity(nextStep);
        finish();
    }

}
