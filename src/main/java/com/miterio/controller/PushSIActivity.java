/*
 * Presents one pushed request from the serialized PushData extra, derives an OCRA one-time
 * password from its payload, and lets the user answer it before a per-second countdown runs out.
 * onCreate blocks screenshots when configured and hands on any PIN. It then redirects to
 * StartActivity when AppStateHolder is inactive; otherwise setupViews fills the screen, builds and
 * stores the PushRecord and starts the countdown. The accept and deny buttons stop the countdown
 * and start SendOtpTask or SendResponseTask, whose results update the record and end in
 * finishWithDelay. secondsLeft and handler are shared by startCountdown, countdownTask,
 * resetCountdown, onRejected, onTimeout and onDestroy, and a null handler marks a countdown that
 * has been stopped.
 */
package com.miterio.controller;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miterio.gcm.PushRecord;
import com.miterio.motp_c.util.view.CheckView;

import app.motp.MotpGenerator;
import app.otp.PinKeyStore;
import app.payment.AppStateHolder;
import app.payment.AppUtils;
import app.payment.ByteCodec;
import app.payment.DialogHelper;
import app.payment.Hashes;
import app.payment.ErrorMessageFormatter;
import app.payment.PaymentRequests;
import app.payment.SendDataTask;
import push.PushMessage;
import push.PushRecordStore;
import registration.Token;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one pushed transaction request and lets the user accept it (send an OTP) or deny it before
 * a countdown ends. Keeps a PushRecord of the outcome: 3 when first shown and on timeout or error,
 * 1 when the OTP is accepted, 2 from onRejected, 0 when closed while the countdown still runs.
 */
public class PushSIActivity extends Activity {

    private TextView leftLabel;
    private TextView rightLabel;
    private ImageView statusIcon;
    private TextView headerText;
    private CheckView checkView;
    private TextView countdownText;
    private RelativeLayout actionLayout;
    private Button acceptButton;
    private Button denyButton;
    private PinKeyStore pinStore = null;
    private DialogHelper dialogHelper;
    /**
     * Computed once in setupViews; stored in the record, shown when signed is non-zero and sent by
     * SendOtpTask.
     */
    private String otpValue;
    private PushRecord pushRecord;
    private PushMessage pushData;
    private Boolean isRecorded = false;
    /**
     * Non-null only while a countdown is scheduled; the stop paths remove countdownTask and null
     * it, and onDestroy reads that to tell a screen closed mid-countdown.
     */
    Handler handler;
    public String serverUrl;
    /**
     * Set from the inApp extra; when true, leaving opens MOTPActivity on its record page in a
     * cleared task instead of only finishing.
     */
    private boolean fromApp = false;
    private MotpGenerator motpSession;

    /**
     * Resets the new generator to the registration key of pushData and reloads keys, so pushData
     * must be set first; if the constructor throws it returns false and motpSession stays null.
     */
    private boolean initOtpEngine() {

        try {

            this.motpSession = new MotpGenerator(this);

        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }

        this.motpSession.resetKey(this.pushData.registration.key);
        this.motpSession.reloadKeys();

        return true;
    }

    /**
     * Scans every stored record for the same pgId; a match counts as handled unless its state is 3
     * or 0, so a request that timed out or was closed mid-countdown can be answered again.
     * Example: records A/3 and A/1 give true at the second, while A/3 alone gives false. A null
     * pgId in pushData matches nothing.
     */
    private boolean isAlreadyHandled(PushMessage pushData) {

        String pgId = pushData.pgId;
        PushRecordStore pushRecordStore = new PushRecordStore(this);
        List<PushRecord> pushRecords = pushRecordStore.getAllRecords();

        if (pushRecords != null && pushRecords.size() > 0) {

            for (PushRecord pushRecord : pushRecords) {

                if (pushRecord.getPgId() != null && pushRecord.getPgId().equals(pgId)) {

                    if (pushRecord.getState() != 3 && pushRecord.getState() != 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void setupViews() {

        Intent intent = getIntent();

        TextView titleLabel = (TextView) findViewById(R.id.label_title);
        TextView messageLabel = (TextView) findViewById(R.id.label_message);
        TextView otpLabel = (TextView) findViewById(R.id.label_otp);
        this.leftLabel = (TextView) findViewById(R.id.label_left_hold_front);
        this.rightLabel = (TextView) findViewById(R.id.label_left_hold_behind);
        TextView expirationLabel = (TextView) findViewById(R.id.label_expiration);
        acceptButton = (Button) findViewById(R.id.btn_accept);
        denyButton = (Button) findViewById(R.id.btn_deny);

        String title = intent.getStringExtra("title");

        Bundle bundle = intent.getExtras();
        // When the extra is missing the screen stays as laid out, with no record, listeners or
        // countdown.
        this.pushData = (PushMessage) bundle.getSerializable("PushData");

        if (this.pushData == null) {

            return;
        }

        // Already answered: the action controls are hidden and the dialog's button leaves the
        // screen; no record is written and no countdown starts.
        if (isAlreadyHandled(this.pushData)) {

            rightLabel.setVisibility(View.INVISIBLE);
            acceptButton.setVisibility(View.INVISIBLE);
            leftLabel.setVisibility(View.INVISIBLE);
            denyButton.setVisibility(View.INVISIBLE);
            this.isRecorded = true;

            new DialogHelper(this).showMessageDialog(R.string.already_handled,

                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            if (fromApp == true) {

                                Intent intent = new Intent(PushSIActivity.this, MOTPActivity.class);
                                intent.putExtra("PAGE", "PAGE_RECORD");
                                // pin comes from onCreate and is null when no PIN is stored.
                                intent.putExtra("INTENT_KEY_PIN", pin);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            finish();
                            dialog.dismiss();
                        }
                    });

            return;
        }

        String content = this.pushData.payload;

        // serverUrl picks the request type in both tasks; SendResponseTask returns null without
        // it.
        serverUrl = this.pushData.url;

        // set title
        titleLabel.setText(title);

        // set message
        messageLabel.setText(Html.fromHtml(content));

        // Must run before the OTP is computed below, which uses motpSession.
        initOtpEngine();

        // set expiration time
        if (this.pushData.expireTime != 0) {

            // expireTime is read as epoch milliseconds and shown in the device's default time
            // zone.
            Date expireTime = new Date(this.pushData.expireTime);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timeStr = simpleDateFormat.format(expireTime);
            String formatedStr = getString(R.string.expire_time) + timeStr;
            expirationLabel.setText(formatedStr);

        } else {

            expirationLabel.setVisibility(View.GONE);
        }

        // set pushRecord
        Date now = new Date();
        // The record is only built here; it is first written near the end, after the computed OTP
        // replaces the payload that is set as otp a few lines on.
        this.pushRecord = new PushRecord();
        this.pushRecord.setCreatedAt(now.getTime());
        this.pushRecord.setSerial(this.pushData.serialNumber);
        this.pushRecord.setFlag(this.pushData.flag);
        this.pushRecord.setType(1);
        this.pushRecord.setTitle(title);
        this.pushRecord.setTransactionNo(this.pushData.transactionNo);
        this.pushRecord.setMessage(content);
        this.pushRecord.setOtp(this.pushData.payload);
        this.pushRecord.setExpireTime(this.pushData.expireTime);
        this.pushRecord.setPgUrl(this.pushData.url);
        this.pushRecord.setManual(this.pushData.isManual());
        this.pushRecord.setPgId(this.pushData.pgId);

        // calculate otpValue

        content = this.pushData.payload;

        // long payloads are replaced by their hex digest
        if (content.getBytes().length > 128) {
            // Example: a 200-byte payload becomes its 64-character lowercase hex SHA-256, while
            // one of exactly 128 bytes is used unchanged. Byte length uses the platform default
            // charset.
            content = ByteCodec.toHexString(Hashes.sha256(content.getBytes())).toLowerCase();
        }

        Token token = this.pushData.registration;

        // Without both a seed and a device key on the token, the key loaded in initOtpEngine is
        // used; otherwise the token's own seed and device key are passed. The suite asks for six
        // digits and includes the time in one-minute steps, so the same payload gives a new value
        // each minute.
        if (token.getDeviceKey() == null || token.getDeviceKey().length() == 0 || token.getSeed() == null
                || token.getSeed().length() == 0) {

            this.otpValue = this.motpSession.computeOcra("OCRA-1:HOTP-SHA1-6:QA64-T1M", content);

        } else {

            this.otpValue = this.motpSession.computeOcraWithKeys(token.getSeed(), token.getDeviceKey(),
                    "OCRA-1:HOTP-SHA1-6:QA64-T1M", content);
        }

        this.pushRecord.setOtp(this.otpValue);

        acceptButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Stopping the countdown first keeps onTimeout from firing while the request is in
                // flight, and nulls handler so onDestroy will not overwrite the outcome with state
                // 0.
                resetCountdown();
                cancelNotifications();
                checkView.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
                countdownText.setVisibility(View.GONE);
                actionLayout.setVisibility(View.INVISIBLE);
                v.setEnabled(false);
                new SendOtpTask().execute();
            }
        });

        denyButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                resetCountdown();
                cancelNotifications();
                checkView.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
                countdownText.setVisibility(View.GONE);
                actionLayout.setVisibility(View.INVISIBLE);
                v.setEnabled(false);
                // Mode 0 sends a "0" response to onRejected; any other mode would send it to
                // onTimeout.
                new SendResponseTask(0).execute();
            }
        });

        // set countdown
        this.countdownText = (TextView) findViewById(R.id.label_countdown);

        // compressed 0 shows the message only: no countdown and no answer buttons, so the record
        // stays in state 3 and no timeout is sent.
        if (this.pushData.compressed == 0) {

            ImageView statusIcon = (ImageView) findViewById(R.id.icon_status);
            statusIcon.setVisibility(View.GONE);
            this.countdownText.setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);
            denyButton.setVisibility(View.GONE);
            rightLabel.setVisibility(View.GONE);
            leftLabel.setVisibility(View.GONE);

        } else {

            // startCountdown may call onTimeout at once when no time is left; that runs before the
            // record is first stored below.
            startCountdown();
        }

        Button closeButton = (Button) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        if (this.pushData.signed == 0) {

            otpLabel.setVisibility(View.GONE);

        } else {

            otpLabel.setVisibility(View.VISIBLE);
            otpLabel.setText("OTP:" + this.otpValue);
        }

        PushRecordStore pushRecordStore = new PushRecordStore(getApplicationContext());
        // State 3 is written before any answer, and the outcome handlers change it later through
        // updateStatus. hasRecord chooses update over insert when the store already holds this
        // record.
        this.pushRecord.setState(3);

        if (pushRecordStore.hasRecord(this.pushRecord)) {

            pushRecordStore.updateRecord(this.pushRecord);

        } else {

            pushRecordStore.addRecord(this.pushRecord);
        }
    }

    /**
     * Clears this app's shown notifications on API 23 and above only. On every version it marks
     * AppStateHolder inactive, which makes a later onCreate send the user to StartActivity.
     */
    private void cancelNotifications() {

        // Cancel all notifications on Android M and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.cancelAll();
        }

        AppStateHolder.getInstance().deactivate();
    }

    /**
     * Reads Url and PG_ID from the msg extra as JSON and, with a non-empty Url, posts
     * operation=time_out_msg, adding pg_id when PG_ID is present; the reply is ignored. Example:
     * {"Url":"u","PG_ID":"7"} posts operation=time_out_msg&pg_id=7 to u, and without Url nothing
     * is sent. Malformed JSON is only printed.
     */
    private void sendTimeoutMessage(String data) {

        String pgId = null;
        String url = "";

        try {

            JSONObject jsonMessage = new JSONObject(data);

            if (jsonMessage.has("Url")) {
                url = jsonMessage.getString("Url");
            }

            if (jsonMessage.has("PG_ID")) {
                pgId = jsonMessage.getString("PG_ID");
            }

            String params = "operation=time_out_msg";

            if (pgId != null) {

                params = "operation=time_out_msg&pg_id=" + pgId;
            }

            if (url.length() > 0) {

                SendDataTask task = new SendDataTask(url, params, new SendDataTask.JsonCallback() {

                    @Override
                    public void onSuccess(JSONObject jsonObj) {

                    }
                });

                task.execute();
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Runs after the deny request returns 0: shows a cross, marks the record 2 and leaves after
     * the delay.
     */
    public void onRejected() {

        // When secondsLeft is 0 the countdown has already ended on its own, so there is nothing to
        // remove.
        if (secondsLeft != 0) {

            if (handler != null) {

                handler.removeCallbacks(countdownTask);
                handler = null;
            }
        }

        checkView.setColor(getResources().getColor(R.color.configBK));
        checkView.showCross();
        new PushRecordStore(this).updateStatus(pushRecord, 2);
        Toast.makeText(PushSIActivity.this, R.string.approve_complete, Toast.LENGTH_LONG).show();
        finishWithDelay();
    }

    /**
     * Reached from countdownTask at 0, from startCountdown when no time is left, and from
     * SendResponseTask in a non-zero mode. It saves state 3, reports the timeout to the server,
     * hides the answer controls and shows an alert whose button leaves through finishWithDelay.
     */
    public void onTimeout() {

        if (secondsLeft != 0) {

            if (handler != null) {

                handler.removeCallbacks(countdownTask);
                handler = null;
            }
        }

        new PushRecordStore(this).updateStatus(pushRecord, 3);
        String timeoutMessage = getString(R.string.error_timeout);
        // Also marks the app state inactive.
        cancelNotifications();

        Intent intent = getIntent();
        String msg = intent.getStringExtra("msg");
        sendTimeoutMessage(msg);
        this.rightLabel.setVisibility(View.INVISIBLE);
        this.leftLabel.setVisibility(View.INVISIBLE);
        acceptButton.setVisibility(View.INVISIBLE);
        denyButton.setVisibility(View.INVISIBLE);

        dialogHelper.showAlertDialog(timeoutMessage, dismissListener);

    }

    /**
     * Decrements before showing, then reposts itself one second later until secondsLeft reaches 0.
     * At 0 it calls onTimeout and stops by not reposting; because secondsLeft is then 0, neither
     * onTimeout nor onDestroy clears handler, so state 0 is never written after a timeout.
     */
    Runnable countdownTask = new Runnable() {

        public void run() {

            secondsLeft--;
            countdownText.setText(getString(R.string.assign_second) + String.valueOf(secondsLeft));

            if (secondsLeft == 0) {

                onTimeout();
                return;
            }

            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Base is 60 s, scaled by validMinutes when non-zero and truncated: 0.5 gives 30, 1.25 gives
     * 75. A negative timeLeft counts as seconds already gone (-20 turns 60 into 40). At or below 0
     * it times out at once, with no handler left running. A positive timeLeft is ignored.
     */
    public void startCountdown() {

        // Drops any earlier countdown so two tasks never count down the same secondsLeft.
        if (handler != null) {

            handler.removeCallbacks(countdownTask);
            handler = null;
        }

        secondsLeft = 60;

        if (this.pushData.validMinutes != 0) {

            secondsLeft = (int) (pushData.validMinutes * secondsLeft);
        }

        long timeRemains = this.pushData.timeLeft;

        if (timeRemains < 0) {

            secondsLeft = (int) (secondsLeft + timeRemains);

            if (secondsLeft <= 0) {

                onTimeout();
                return;
            }
        }

        // The extra second is used up by the first run, which is posted at once: 60 becomes 61, 60
        // is shown immediately and onTimeout runs 60 seconds later.
        secondsLeft += 1;
        this.handler = new Handler();
        this.handler.post(this.countdownTask);
    }

    /**
     * Leaves secondsLeft as it is but shows 0; afterwards handler is null, so onDestroy writes no
     * state 0.
     */
    public void resetCountdown() {

        if (handler != null) {

            handler.removeCallbacks(countdownTask);
            handler = null;
        }

        this.countdownText.setText(getString(R.string.assign_second) + "0");
    }

    /**
     * Shared by the timeout alert and the failed-deny alert; its button leaves through
     * finishWithDelay.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            finishWithDelay();
        }
    };

    /**
     * Stops the countdown, then waits 1.5 s so the check, cross or toast stays visible. After that
     * it goes to MOTPActivity's record page when fromApp is set, and finishes.
     */
    public void finishWithDelay() {

        resetCountdown();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                if (fromApp == true) {

                    Intent intent = new Intent(PushSIActivity.this, MOTPActivity.class);
                    intent.putExtra("PAGE", "PAGE_RECORD");
                    intent.putExtra("INTENT_KEY_PIN", pin);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

                finish();
            }

        }, 1500);
    }

    /**
     * Counter shared by the countdown methods. It starts at 60, stays there when no countdown
     * runs, and 0 means the countdown ran out.
     */
    public int secondsLeft = 60;

    /**
     * Sends the cancel for pushData.pgId to serverUrl off the main thread. A 0 reply goes straight
     * to onRejected or onTimeout with no alert. Null, which also covers a missing serverUrl, shows
     * request_fail with dismissListener. Any other code is shown formatted, sets the record to 3
     * and leaves after the alert.
     */
    class SendResponseTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        private int mode;

        public SendResponseTask(int _mode) {

            this.mode = _mode;
        }

        @Override
        protected void onPreExecute() {

            String message = getString(R.string.request_processing);
            this.progressDialog = dialogHelper.showProgressDialog(null, message);
        }

        @Override
        protected String doInBackground(Void... unused) {

            if (serverUrl != null) {

                return PaymentRequests.cancelConfirmMsg(serverUrl, pushData.pgId);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String responseCode) {

            super.onPostExecute(responseCode);
            dialogHelper.stopProgressDialog(this.progressDialog);

            String message = null;
            DialogInterface.OnClickListener listener = null;

            if (responseCode == null) {

                message = getString(R.string.request_fail);
                listener = dismissListener;

            } else {

                if (responseCode.equals("0")) {

                    if (mode == 0) {
                        onRejected();
                    } else {
                        onTimeout();
                    }
                    return;

                } else {

                    message = ErrorMessageFormatter.formatErrorCode(responseCode, PushSIActivity.this);
                    PushRecordStore recordStore = new PushRecordStore(PushSIActivity.this);
                    recordStore.updateStatus(pushRecord, 3);
                    listener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            finishWithDelay();
                        }
                    };
                }
            }

            dialogHelper.showAlertDialog(message, listener);
        }
    }

    /**
     * With a serverUrl it sends the payload, OTP, pgId, the stored FCM push id (null if never
     * saved) and the manual flag. Without one it checks the OTP against previousPgUrl: checkOtp
     * when account is null, else validateOtp with the account.
     */
    class SendOtpTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            String message = getString(R.string.message_send_auth);
            this.progressDialog = dialogHelper.showProgressDialog(null, message);
        }

        @Override
        protected String doInBackground(Void... unused) {

            if (serverUrl != null) {

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PushSIActivity.this);
                String pushIdFcm = preferences.getString("PREF_PUSH_ID_FCM", null);

                return PaymentRequests.receiveConfirmMsg(serverUrl, pushData.payload, otpValue,
                        pushData.pgId, pushIdFcm, pushData.isManual());
            }

            String account = pushData.account;
            String transactionNo = pushData.transactionNo;
            String serialNumber = pushData.serialNumber;

            if (account == null) {

                return PaymentRequests.checkOtp(pushData.previousPgUrl, serialNumber, transactionNo, otpValue);
            }

            return PaymentRequests.validateOtp(pushData.previousPgUrl, account, serialNumber, transactionNo, otpValue);
        }

        @Override
        protected void onPostExecute(String responseCode) {

            super.onPostExecute(responseCode);
            dialogHelper.stopProgressDialog(progressDialog);

            String message = null;
            DialogInterface.OnClickListener listener = null;

            // A null reply passes no listener, so this path does not call finishWithDelay and the
            // record keeps state 3.
            if (responseCode == null) {

                message = getString(R.string.error_unable_connect);

            } else {

                PushRecordStore recordStore = new PushRecordStore(PushSIActivity.this);

                // 0 means accepted: the check is shown, state 1 is saved, and the screen leaves
                // after the delay without an alert.
                if (responseCode.equals("0")) {

                    checkView.setColor(getResources().getColor(R.color.wait_color));
                    checkView.showCheck();
                    recordStore.updateStatus(pushRecord, 1);
                    Toast.makeText(PushSIActivity.this, R.string.otp_sent, Toast.LENGTH_LONG).show();
                    finishWithDelay();
                    return;

                } else {

                    message = ErrorMessageFormatter.formatErrorCode(responseCode, PushSIActivity.this);
                    recordStore.updateStatus(pushRecord, 3);
                }

                listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finishWithDelay();
                    }
                };
            }

            dialogHelper.showAlertDialog(message, listener);
        }
    }

    /**
     * The PIN is handled before the active check, so MOTPActivity.pendingPin is set even when this
     * screen redirects to StartActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays. It is set only
        // when AppUtils.isScreenshotEnabled returns false.
        if (!AppUtils.isScreenshotEnabled(this)) {

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.push_payment);

        this.pinStore = new PinKeyStore(getApplicationContext());
        this.dialogHelper = new DialogHelper(this);
        this.headerText = (TextView) findViewById(R.id.text_header_message);
        this.checkView = (CheckView) findViewById(R.id.check_image);
        this.statusIcon = (ImageView) findViewById(R.id.icon_status);
        this.actionLayout = (RelativeLayout) findViewById(R.id.footer_layout);

        // get parameter
        Intent intent = getIntent();
        this.fromApp = intent.getBooleanExtra("inApp", false);

        // The PIN extra is read only when a PIN is stored; it goes to verifyPin and
        // MOTPActivity.pendingPin, and is kept for the record-page intents.
        if (pinStore.hasPin()) {

            this.pin = intent.getStringExtra("INTENT_KEY_PIN");
            this.pinStore.verifyPin(this.pin);
            MOTPActivity.pendingPin = this.pin;
        }

        // When inactive, StartActivity opens instead and setupViews never runs, so no record is
        // written.
        if (!AppStateHolder.getInstance().isActive()) {

            Intent mainIntent = new Intent(this, StartActivity.class);
            startActivity(mainIntent);
            finish();
            return;
        }

        setupViews();
    }

    private String pin = null;

    /**
     * Writes state 0 only while a countdown is still scheduled, as when the close button or the
     * system ends the screen mid-countdown. Answer and timeout paths either null handler or reach
     * 0 first, so their states are kept.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (secondsLeft != 0) {

            if (handler != null) {

                handler.removeCallbacks(countdownTask);
                handler = null;

                PushRecordStore pushRecordStore = new PushRecordStore(PushSIActivity.this);
                pushRecordStore.updateStatus(pushRecord, 0);
            }
        }
    }
}
