/*
 * Launch screen that gates entry on a privacy agreement and, from API 33 on, the notification
 * permission, then hands off to the PIN, main or URL registration screen. onCreate creates the
 * notification channel and preferences, stops at an exit dialog when AppUtils.isRooted() is true,
 * and otherwise skips ahead if agreement was stored earlier or makes sure a token record list
 * exists. Agreeing leads through requestNotificationPermission or straight to proceedAfterPrivacy,
 * which stores the flag and calls startNextScreen. That converts an old password file into a PIN,
 * warns when isDeviceInsecure is true, and lets openNextActivity pick the target and finish. prefs
 * and dialogHelper must be set in onCreate before any of this runs.
 */
package com.miterio.controller;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.motp.TokenStore;
import app.otp.PinKeyStore;
import app.payment.AppUtils;
import app.payment.DialogHelper;
import app.payment.ServerException;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.json.JSONException;

import androidx.core.content.ContextCompat;

public class StartActivity
        extends AppCompatActivity
        implements View.OnClickListener {
    /**
     * Name of the old password file in the app's files directory; startNextScreen turns its
     * content into a PIN and deletes the file once setPin returns 0.
     */
    public static String passwordFileName = "PWFILE";

    private boolean privacyChecked = false;
    /**
     * Created in startNextScreen and read by openNextActivity, so it stays null until
     * startNextScreen has run.
     */
    private PinKeyStore settings = null;
    // REG_DATA 字串，若為非 null 表示從註冊 URL 進入
    private String registerData = null;

    private SharedPreferences prefs;
    private DialogHelper dialogHelper;

    private Button exitButton;
    private Button nextButton;

    /**
     * Registered in a field initializer so it exists before the activity starts, which
     * registerForActivityResult requires; the granted or denied answer goes to onPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        result -> onPermissionResult(result)
    );

    /**
     * Reads the stored agreement flag, false when it was never written; proceedAfterPrivacy is
     * what writes it.
     */
    private boolean isPrivacyAccepted(){
        return prefs.getBoolean("checkPrivacyAgree", false);
    }

    /**
     * Channels exist only on API 26 and later, so earlier versions return at once; notifications
     * must name the MOTP_Notification ID to appear in this channel.
     */
    private void createNotificationChannel(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return;
        }
        String name = getString(R.string.channel_name);
        String description = getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel("MOTP_Notification", name, importance);
        channel.setDescription(description);
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(channel);
    }

    /**
     * On denial, the user still gets a way forward: PrivacyChoiceListener either opens
     * notification settings or continues without notifications.
     */
    private void onPermissionResult(Boolean result){
        if (result){
            proceedAfterPrivacy();
        }
        else {
            dialogHelper.showPrivacyDialog(R.string.important_notification, R.string.next, R.string.settings, new PrivacyChoiceListener(this));
        }
    }

    /**
     * Skips the explanation dialog when the permission is already granted; otherwise the dialog's
     * button starts the system request, whose answer arrives in onPermissionResult.
     */
    private void requestNotificationPermission(){
        int status = ContextCompat.checkSelfPermission(StartActivity.this, "android.permission.POST_NOTIFICATIONS");
        if (status == PackageManager.PERMISSION_GRANTED){
            proceedAfterPrivacy();
            return;
        }
        dialogHelper.showPermissionDialog(R.string.notification, R.string.allow_notification_permission, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
            }
        });
    }

    /**
     * When the exit dialog was last shown; its cancel button compares against this to tell a tap
     * within 700 ms from a later one.
     */
    private long exitClickTime;

    /**
     * Both buttons finish the activity, except a cancel tapped under 700 ms after the dialog
     * appeared, which shows it again. Example: shown at 1000 ms and cancelled at 1500 ms gives a
     * delay of 500, below 700, so the dialog reopens and the timer restarts.
     */
    private void showExitDialog(){
        String message = getString(R.string.root_detected);

        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };

        DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long delay = System.currentTimeMillis() - exitClickTime;
                if (delay < 700) {
                    showExitDialog();
                }
                else {
                    finish();
                }
            }
        };

        // Set before showing, so the cancel handler measures from this display.
        exitClickTime = System.currentTimeMillis();
        dialogHelper.showYesNoDialog(message, okClick, cancelClick);
    }

    /**
     * Package-private so PrivacyChoiceListener can call it. The flag is written only when not yet
     * set, and apply() saves it asynchronously before moving on.
     */
    void proceedAfterPrivacy() {
        if (!isPrivacyAccepted()){
            prefs.edit().putBoolean("checkPrivacyAgree", true).apply();
        }
        startNextScreen();
    }

    @Override
    public void onClick(View v) {
        // Reject uses the normal back handling to leave; Agree asks for the notification
        // permission only on API 33 and later, where POST_NOTIFICATIONS is a runtime permission.
        switch (v.getId()) {
            case R.id.btnReject:
                this.onBackPressed();
                break;
            case R.id.btnAgree:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestNotificationPermission();
                }
                else{
                    proceedAfterPrivacy();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_agree);
        createNotificationChannel();
        // Must be assigned before isPrivacyAccepted or proceedAfterPrivacy can run.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

        dialogHelper = new DialogHelper(this);
        this.exitButton = findViewById(R.id.btnReject);
        this.nextButton = findViewById(R.id.btnAgree);

        // The button listeners are never attached in this case, so only the exit dialog can be
        // used.
        if (AppUtils.isRooted()){
            showExitDialog();
            return;
        }
        this.exitButton.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);

        // 若已接受隱私聲明，直接進入下一個畫面。
        if (isPrivacyAccepted()) {
            startNextScreen();
        }
        else {
            // First run: on IOException an empty list is saved when the IKRECORD_MOTP preference
            // holds nothing, so later loads find a stored list. JSON and server errors are only
            // logged.
            try {
                TokenStore.loadRecords(this);
            }
            catch (IOException e) {
                String tokenStore = PreferenceManager.getDefaultSharedPreferences(this).getString("IKRECORD_MOTP", null);
                if (tokenStore == null) {
                    TokenStore.saveRecords(this, new Vector());
                }
            }
            catch (JSONException | ServerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Result of the AppUtils emulator check; when true, startNextScreen shows a warning before
     * continuing.
     */
    public boolean isDeviceInsecure(){
        return AppUtils.isEmulator();
    }

    // 將舊密碼檔轉存為 PIN 後，前往下一個畫面。
    public void startNextScreen() {
        settings = new PinKeyStore(this);

        File file_password = new File(getFilesDir(), passwordFileName);
        // The text from readStoredText becomes the PIN. The file is deleted only when setPin
        // returns 0, so a failed conversion is tried again on the next start.
        if (file_password.exists()) {
            String plainPW = settings.readStoredText();
            int pin_status = settings.setPin(plainPW);
            if (pin_status == 0)
                file_password.delete();
        }

        // Here the next screen opens only after the alert is acknowledged.
        if (isDeviceInsecure()){
            String message = getString(R.string.device_secured);
            dialogHelper.showAlertDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openNextActivity();
                }
            });
        }
        else{
            openNextActivity();
        }
    }

    /**
     * Picks PIN entry when a PIN is set and the main screen otherwise; a non-null registerData
     * overrides both. finish() removes this screen from the back stack.
     */
    public void openNextActivity() {
        Intent intent;
        if (settings.hasPin()) {
            intent = new Intent(this, InputPINActivity.class);
        }
        else{
            intent = new Intent(this, MOTPActivity.class);
        }

        // 若為註冊 URL 流程，改導向註冊 Activity
        if (this.registerData != null) {
            intent = new Intent(this, UrlRegisterActivity.class);
            intent.putExtra("PAGE", "PAGE_REG");
            intent.putExtra("REG_DATA", this.registerData);
        }

        startActivity(intent);
        finish();
    }
}
