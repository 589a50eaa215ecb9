/*
 * Shows the OTP of the token chosen by PinKeyStore's counter with a countdown bar, and lets the
 * user fetch that token's pending pushes. onCreateView stores the activity, wires the views and
 * calls initData, which loads the tokens, builds the MotpGenerator and TokenTimer, and may show
 * dialogs for generator status, version migration and overlay or notification permission. onResume
 * starts the timer from a per-serial timestamp in default preferences and onPause stops it. The
 * push button walks the token's push ids in turn, posting a get_unverified_push request to the
 * gateway. A result holding pushTitle and pushContent opens PushNotifyActivity, while error 66003
 * moves on to the next id.
 */
package app.otp.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import app.motp.MotpGenerator;
import app.motp.NotificationHelper;
import app.motp.TokenStore;
import app.otp.PinKeyStore;
import app.otp.timer.StatusView;
import app.otp.timer.TimerListener;
import app.otp.timer.TokenTimer;
import app.otp.view.ProgressView;
import app.payment.AppStateHolder;
import app.payment.DialogHelper;
import app.payment.SendDataTask;
import push.PushRecordStore;
import registration.Token;

import com.miterio.controller.InputPINActivity;
import com.miterio.controller.MOTPActivity;
import com.miterio.controller.R;
import com.miterio.controller.service.PushNotifyActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PushTokenFragment shows the selected token's OTP and fetches
 * its pending pushes from the push gateway.
 */
public class PushTokenFragment extends Fragment implements StatusView {
    /**
     * Set in initData from the counter index. onResume treats null as "initData has not got this
     * far" and runs it again.
     */
    private Token token;
    public DialogHelper dialogHelper;
    private MotpGenerator generator;
    private PinKeyStore pinKeyStore;
    /**
     * The full token list. It is written back through TokenStore whenever a push id is added, so
     * changes to token persist.
     */
    private Vector tokens;
    private MOTPActivity activity;
    public Context context;
    public ImageView imgView;
    private Button btnChallenge;
    private Button btnAddToken;
    private Button btnPushGetCode;
    private RelativeLayout btnManageTokens;
    private ProgressBar progressBar;
    private TextView txtLeftSeconds;
    private TextView textView;
    private TextView txtTitle;
    private RelativeLayout fTimerBar;
    private ProgressView progressView;
    /**
     * Stays null when initData returns before creating it. onResume and onPause check for that.
     */
    private TokenTimer timer;
    public int retryCount = 0;
    /**
     * Length of the selected token's key, passed to the TokenTimer constructor.
     */
    public int seedLength = 0;
    /**
     * Default shared preferences, assigned first thing in initData. Holds per-serial timestamps
     * and the permission-prompt flags.
     */
    private SharedPreferences sp;

    /**
     * Initialize views
     */
    private void setupViews(View v) {
        // Every view used by initData is looked up here, so this must run before initData.
        imgView = (ImageView) v.findViewById(R.id.imgView_incontroller);
        btnChallenge = (Button) v.findViewById(R.id.btn_info_fragment_mainpageop);
        btnAddToken = (Button) v.findViewById(R.id.btn_settings_fragment_mainpageop);
        btnPushGetCode = (Button) v.findViewById(R.id.btn_pushGetCode);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        txtLeftSeconds = (TextView) v.findViewById(R.id.txtLeftSeconds);
        textView = (TextView) v.findViewById(R.id.textView);
        txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        fTimerBar = (RelativeLayout) v.findViewById(R.id.fTimerBar);

        btnChallenge.setOnClickListener(ChallengeClickListener);
        btnAddToken.setOnClickListener(AddTokenClickListener);
        btnPushGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Network is checked before any request. With none, only an error message is
                // shown.
                if (isNetworkAvailable()) {
                    loadPushes();
                } else {
                    String errMsg = getString(R.string.Push_Request_Error_Message_00);
                    showMessage(errMsg);
                }
            }
        });

        btnManageTokens = (RelativeLayout) v.findViewById(R.id.btn_setting_menu_mainpageop);
        btnManageTokens.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showPage(11);
            }

        });

    }


    /**
     * Returns VISIBLE under the same conditions in which resolveGatewayUrl gives a non-empty URL:
     * a non-empty pushUrl, or a url containing "RegisterGateway".
     */
    private int visibilityWith(Token token) {
        if (token.pushUrl != null && token.pushUrl.length() > 0) {
            return View.VISIBLE;
        }

        // Tokens registered through the register gateway can also receive pushes
        if (token.url != null && (token.url.contains("RegisterGateway"))) {
            return View.VISIBLE;
        }

        return View.GONE;
    }

    /**
     * When the token has no push id history yet, it is seeded with the device push id stored under
     * PREF_PUSH_ID and the tokens are saved. The keys are then copied into a list so checkPushAt
     * can index them.
     */
    private void loadPushes() {
        if (token.getPushIdHistory() == null || token.getPushIdHistory().size() == 0) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String pushId = sharedPreferences.getString("PREF_PUSH_ID", null);
            token.setPushIdHistory(new HashMap());
            token.addPushId(pushId);
            TokenStore.saveRecords(activity, tokens);
        }

        ArrayList pushIds = new ArrayList(token.getPushIdHistory().keySet());
        checkPushAt(pushIds, 0);
    }

    /**
     * Moves forward only through the callback, and requestPush calls it only for error 66003. So
     * the next id is tried only after a "no response" from the previous one. On the last id, the
     * status is shown after the busy UI is restored. A success or any other error ends the walk
     * inside requestPush.
     */
    private void checkPushAt(final ArrayList pushIds, final int index) {
        final String pushId = (String) pushIds.get(index);
        requestPush(pushId, new SendDataTask.StatusCallback() {
            @Override
            public void onStatus(int status, String message) {
                if (index == (pushIds.size() - 1)) {
                    btnPushGetCode.setEnabled(true);
                    btnPushGetCode.setVisibility(Button.VISIBLE);
                    txtLeftSeconds.setVisibility(TextView.VISIBLE);
                    progressBar.setIndeterminate(false);
                    progressBar.setVisibility(ProgressBar.GONE);
                    showRequestError(status, message);
                } else {
                    checkPushAt(pushIds, index + 1);
                }
            }
        });
    }


    /**
     * Returns without a request, showing a message, when the serial is null or no gateway URL can
     * be resolved. In that case the busy UI is never switched on.
     */
    private void requestPush(final String pushId, final SendDataTask.StatusCallback callback) {
        String sn = token.serial;

        if (sn == null) {
            String errMsg = getString(R.string.Push_Request_Error_Message_04) + "sn";
            showMessage(errMsg);
            return;
        }

        final String gatewayUrl = resolveGatewayUrl(token);
        if (gatewayUrl == null || gatewayUrl.length() == 0) {
            String errMsg = getString(R.string.Push_Request_Error_Message_16);
            showMessage(errMsg);
            return;
        }

        // For serial "A1" and push id "p" the body is
        // "operation=get_unverified_push&sn=A1&pushId=p". The values are concatenated as they are.
        String data = "operation=get_unverified_push&sn=" + sn + "&pushId=" + pushId;

        final SendDataTask sendDataTask = new SendDataTask(gatewayUrl, data, new SendDataTask.JsonCallback() {

            @Override
            public void onSuccess(JSONObject json) {
                btnPushGetCode.setEnabled(true);
                btnPushGetCode.setVisibility(Button.VISIBLE);
                txtLeftSeconds.setVisibility(TextView.VISIBLE);
                progressBar.setIndeterminate(false);
                progressBar.setVisibility(ProgressBar.GONE);
                token.addPushId(pushId);
                TokenStore.saveRecords(activity, tokens);

                // Only a reply with both keys opens the notification screen. Otherwise the "empty"
                // message is shown.
                if (json.has("pushTitle") && json.has("pushContent")) {
                    try {
                        openPushActivity(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        String message = getString(2131624066);
                        showMessage(message);
                    }
                } else {
                    String errMsg = getString(R.string.Push_Request_Error_Message_Empty);
                    showMessage(errMsg);
                }
            }
        });

        sendDataTask.setErrorCallback(new SendDataTask.ErrorCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                // Hands error 66003 back to checkPushAt so it can try the next id. Every other
                // error, or a missing callback, restores the idle UI and shows the error here.
                if (callback != null && errorCode == 66003) {
                    callback.onStatus(errorCode, errorMessage);
                } else {
                    btnPushGetCode.setEnabled(true);
                    btnPushGetCode.setVisibility(Button.VISIBLE);
                    txtLeftSeconds.setVisibility(TextView.VISIBLE);
                    progressBar.setIndeterminate(false);
                    progressBar.setVisibility(ProgressBar.GONE);
                    showRequestError(errorCode, errorMessage);
                }
            }
        });

        // The busy UI is switched on after the task starts. The success and error callbacks switch
        // it back.
        sendDataTask.execute();
        btnPushGetCode.setEnabled(false);
        btnPushGetCode.setVisibility(Button.INVISIBLE);
        txtLeftSeconds.setVisibility(TextView.INVISIBLE);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    /**
     * Any code not listed keeps a generic text. For example, code 5 with message "x" shows
     * "error:x(5)". The four listed codes are replaced by string resources.
     */
    private void showRequestError(int errorCode, String errorMessage) {
        errorMessage = "error:" + errorMessage + "(" + errorCode + ")";
        switch (errorCode) {
            case 66303:
                errorMessage = getString(R.string.Push_Request_Error_Message_Push_Timeout);
                break;
            case 66001:
                errorMessage = getString(R.string.Push_Request_Error_Message_Http_Err);
                break;

            case 66002:
                errorMessage = getString(2131624129);
                break;
            case 66003:
                errorMessage = getString(R.string.Push_Request_Error_Message_No_Response);
                break;
        }
        showMessage(errorMessage);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // On API 23 and up, only a Wi-Fi, cellular, Ethernet or Bluetooth transport counts as
        // available. Older versions only ask whether the active network is connected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }

            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            return capabilities != null && (
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            );
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnected());
        }
    }

    /**
     * Marks the app state active before starting PushNotifyActivity. The extras are title, msg and
     * an isManual flag set to true. A JSONException thrown here is caught in onSuccess.
     */
    private void openPushActivity(JSONObject json) throws JSONException {
        AppStateHolder.getInstance().setActive(true);

        Intent intent = new Intent(this.activity, PushNotifyActivity.class);
        intent.putExtra("title", json.getString("pushTitle"));
        intent.putExtra("msg", json.getString("pushContent"));
        intent.putExtra("isManual", true);
        activity.startActivity(intent);
    }

    /**
     * Without a pushUrl, a register gateway URL is rewritten, for example
     * "host/RegisterGateway/GatewayServlet" becomes "host/PushGateway/PS". Returns null when the
     * token has neither kind of URL.
     */
    private String resolveGatewayUrl(Token token) {
        String pushGatewayUrl = token.pushUrl;
        if (pushGatewayUrl == null || pushGatewayUrl.length() == 0) {
            // derive the push gateway URL from the register gateway URL
            String registerGateway = token.url;
            if (registerGateway != null && registerGateway.contains("RegisterGateway")) {
                pushGatewayUrl = token.url.replace("RegisterGateway/GatewayServlet", "PushGateway/PS");
            }
        }
        return pushGatewayUrl;
    }

    private View.OnClickListener ChallengeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.showPage(14);
        }
    };

    private View.OnClickListener AddTokenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.showPage(5);
        }
    };

    /**
     * For each token, deletes its push records and the file named after its serial in the app's
     * files directory. It then resets the counter to 0, saves an empty token list, deletes the
     * generator's data file and opens page 5.
     */
    DialogInterface.OnClickListener resetConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Remove every token together with its push records and stored file
            for (Token removed : (Vector<Token>) tokens) {
                PushRecordStore recordStore = new PushRecordStore(activity);
                recordStore.deleteRecords(recordStore.getRecords(removed.serial));
                new File(activity.getFilesDir(), removed.serial).delete();
            }
            pinKeyStore.setCounter(0);
            TokenStore.saveRecords(activity, new Vector<Token>());
            File filesDir = activity.getFilesDir();
            new File(filesDir, MotpGenerator.dataFileName).delete();
            activity.showPage(5);
        }
    };

    /**
     * The alert shows only while the remaining time is above 1. The timestamp stored under
     * "<serial>_timestamp" is what onResume passes to timer.start, and onExpired resets it to 0.
     */
    private void markTokenSeen() {
        // The remaining time is read before the timestamp is stored.
        int remainingTime = timer.getRemainingTime();
        if (remainingTime > 1) {
            String message = activity.getString(R.string.Message_OTP_Is_Vaild_Now);
            dialogHelper.showAlertDialog(message, null);
        }

        sp.edit()
                .putLong(token.serial + "_timestamp", timer.getTimestamp())
                .apply();
    }

    /**
     * Item 0 calls markTokenSeen. Item 1 copies the text shown in textView to the clipboard under
     * the label "OTP" and confirms with a toast.
     */
    private Dialog createCopyDialog() {
        return dialogHelper.showListDialog(
                null, new String[]{
                        this.getString(R.string.I_Know_Already),
                        this.getString(R.string.G_Copy)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            PushTokenFragment.this.markTokenSeen();
                        } else if (which == 1) {
                            ClipboardManager clipboard = (ClipboardManager) PushTokenFragment.this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (textView != null) {
                                clipboard.setPrimaryClip(ClipData.newPlainText("OTP", textView.getText().toString()));
                                String message = PushTokenFragment.this.activity.getString(R.string.Message_Copy_OTP);
                                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                            } else {
                                String message = PushTokenFragment.this.activity.getString(R.string.Message_Not_Loading_OTP);
                                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

    /**
     * Uses progressView, which initData creates. The OTP text is replaced by a hint.
     */
    private void showEmptyState() {
        progressView.setVisibility(View.INVISIBLE);
        String message = getString(R.string.Message_Single_Click_Alt_Update);
        textView.setText(message);
    }

    private void showMessage(String message) {
        // A new DialogHelper replaces the field on every call. The only button just dismisses the
        // alert.
        dialogHelper = new DialogHelper(activity);
        dialogHelper.showAlertDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void setStatus(String status) {
        if (textView != null) {
            textView.setText(status);
        }
    }

    @Override
    public void setProgress(long step, long max) {
        // Both values are narrowed from long to int before going to the view.
        if (progressView != null) {
            progressView.setMaxProgress((int) max);
            progressView.setProgress((int) step);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView already ran initData. This retries only when that run stopped before a
        // token was chosen, for example after a generator IOException.
        if (token == null) {
            initData();
        }
        // timer stays null when initData could not make the generator, or found no token and
        // finished the activity.
        if (timer == null) {
            return;
        }
        timer.setStatusView(this);
        timer.setToken(token);

        // For serial "S1" the key is "S1_timestamp". A missing key starts the timer from 0, and
        // onExpired writes 0 back.
        final String timestampKey = token.serial + "_timestamp";
        timer.start(sp.getLong(timestampKey, 0), new TimerListener() {
            @Override
            public void onExpired() {
                sp.edit()
                        .putLong(timestampKey, 0)
                        .apply();
            }
        });

        // Only a token with status 1 gets the tap-to-copy dialog. Any other status shows the
        // empty-state hint.
        if (token.status == 1) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createCopyDialog().show();
                }
            });
        } else {
            showEmptyState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timer != null) {
            // Stops the countdown while the fragment is paused. onResume starts it again.
            timer.stop();
        }
    }

    /**
     * Loads the selected token and sets up the timer, views and permission prompts
     */
    public void initData() {
        // Preferences are assigned before anything can fail, so onResume and the permission checks
        // always have them once this runs.
        sp = PreferenceManager.getDefaultSharedPreferences(this.context);
        try {
            generator = new MotpGenerator(this.activity);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // A failed load is only logged. tokens then keeps its earlier value, which is null on the
        // first run.
        pinKeyStore = new PinKeyStore(this.activity);
        try {
            tokens = TokenStore.loadRecords(this.activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tokens == null) {
            // With no tokens and a PIN set, the PIN screen is opened and this activity closed.
            // With no PIN, the check below finishes it.
            if (pinKeyStore.hasPin()) {
                Intent intent = new Intent(this.activity, InputPINActivity.class);
                this.activity.startActivity(intent);
                this.activity.finish();
                return;
            }
        }
        if (tokens == null || tokens.size() <= 0) {
            this.activity.finish();
            return;
        }
        int counter = pinKeyStore.getCounter();

        // The counter selects the token, and the generator is re-keyed with its key before the
        // timer is built on it.
        token = (Token) tokens.elementAt(counter);
        generator.resetKey(token.key);
        seedLength = token.key.length();

        timer = new TokenTimer(generator, seedLength);
        // Loads the token image in the background. onPostExecute sets it or a fallback icon.
        new ImageLoadTask().execute();

        txtLeftSeconds.setVisibility(visibilityWith(token));
        btnPushGetCode.setVisibility(visibilityWith(token));
        String OTP_Title = getString(R.string.PushHistory_Popup_Title_Name);
        txtTitle.setText(OTP_Title + token.label);
        progressView = new ProgressView(getActivity());
        // A new ProgressView is added to the bar on every run of initData that gets this far.
        fTimerBar.addView(progressView);

        int status = generator.getStatus();
        // Status 2 shows a privacy error whose button finishes the activity. Setup stops here, so
        // no permission prompts follow.
        if (status == 2) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialoginterface, int i) {
                    PushTokenFragment.this.activity.finish();
                }
            };

            this.dialogHelper.showAlertDialog(
                    getString(R.string.Message_Capture_Exception_PrivacyErr),
                    listener);
            showEmptyState();
            return;
        }

        // The deadline is kept under "<serial>_deadline", apart from "<serial>_timestamp". It is
        // set once, 240 h ahead: 240*60*60*1000 = 864,000,000 ms, which fits in int. commit writes
        // it synchronously.
        if (status == 1) {
            String Title = getString(2131624127);
            android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            long deadline = prefs.getLong(token.serial + "_deadline", -1);
            if (deadline == -1) {
                deadline = System.currentTimeMillis() + 240 * 60 * 60 * 1000;
                SharedPreferences.Editor e = prefs.edit();
                e.putLong(token.serial + "_deadline", deadline);
                e.commit();
            }
            long leftTime = deadline - System.currentTimeMillis();
            if (leftTime <= 0) {
                String Message_OTP_Ban = getString(2131624127);
                dialogHelper.showAlertDialog(Message_OTP_Ban, resetConfirmListener);
                showEmptyState();
                return;
            }
            String sub_title = getString(2131624046);
            sub_title = sub_title + "\n";
            // The cast applies to leftTime before dividing, which keeps the value because leftTime
            // is at most 864,000,000. With 100,000,000 ms left: 100,000,000 / 86,400,000 = 1, plus
            // 1 gives 2 days. With exactly 864,000,000 ms left it shows 11.
            sub_title = sub_title + "(" + getString(R.string.Message_OTP_Ban_Left_Time) + " " + ((int) leftTime / (24 * 60 * 60 * 1000) + 1) + " " + getString(R.string.Message_OTP_Ban_Left_Time_day) + ")";
            String BtnName = getString(R.string.Message_Dismiss);
            // With no action button, resetConfirmListener is bound to no button here: Dismiss only
            // closes the dialog, and setup continues after it is shown.
            dialogHelper.showMessageDialog(
                    Title,
                    sub_title,
                    null,
                    BtnName,
                    resetConfirmListener);
        }

        int currentVersion = NotificationHelper.getCurrentVersion(activity);

        // Runs once per version change. Serials of tokens with an encKey are saved only when there
        // are any, and the new version is saved either way.
        if (currentVersion != NotificationHelper.getSavedVersion(activity)) {
            // Migrate the stored serials when the version changed
            HashSet<String> serials = new HashSet<String>();
            for (Token token : (Vector<Token>) tokens) {
                if (token.encKey != null) {
                    serials.add(token.serial);
                }
            }
            if (!serials.isEmpty()) {
                NotificationHelper.saveSerials(activity, serials);
            }
            NotificationHelper.saveVersion(activity, currentVersion);
        }

        // Android 10 and above.
        // Ask for the overlay permission unless the user chose not to be asked again.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
                && !sp.getBoolean("not_ask_again", false)
                && !Settings.canDrawOverlays(getActivity())) {
            requestOverlayPermission();
        }

        // Android 13 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && needsNotificationPermission()) {
            // Even if user disabled notification permission we will ask only once
            sp.edit().putBoolean(ALREADY_SHOW_CHECK_NOTIFICATION_PERMISSION, true).apply();
            // Only the positive button opens the app's notification settings. Every choice then
            // dismisses the dialog.
            dialogHelper.showActionDialog(
                    R.string.Check_Notification_Permission_Title,
                    R.string.Check_Notification_Permission_Detail,
                    R.string.Go_To_Settings,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {// Go to settings
                                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                intent.putExtra(Settings.EXTRA_APP_PACKAGE,
                                        PushTokenFragment.this.activity.getPackageName());
                                PushTokenFragment.this.startActivity(intent);
                            }

                            dialog.dismiss();
                        }
                    });
        }
    }

    private static final String ALREADY_SHOW_CHECK_NOTIFICATION_PERMISSION = "alreadyShowCheckNotificationPermission";
    /**
     * Missing from preferences counts as enabled, since the lookup below defaults to true.
     */
    private static final String CHECK_NOTIFICATION_PERMISSION = "checkNotificationPermission";

    private boolean needsNotificationPermission() {
        // Ask only if the token has push data, the question was not shown before,
        // the check is enabled and the notification permission is denied.
        return (token.encKey != null && token.encKey.length > 0)
                && !sp.getBoolean(ALREADY_SHOW_CHECK_NOTIFICATION_PERMISSION, false)
                && sp.getBoolean(CHECK_NOTIFICATION_PERMISSION, true)
                && (PermissionChecker.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") == PermissionChecker.PERMISSION_DENIED);
    }

    private void requestOverlayPermission() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int option) {
                // Positive opens the overlay settings for this package with request code 105 and
                // returns without dismissing. Negative just dismisses. Neutral saves not_ask_again
                // so initData never asks again, then dismisses. Any other value returns.
                switch (option) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        settingsIntent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        startActivityForResult(settingsIntent, 105);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        PushTokenFragment.this.sp.edit().putBoolean("not_ask_again", true).apply();
                        break;
                    default:
                        return;
                }
                dialog.dismiss();
            }
        };
        this.dialogHelper.showCancellableDialog(
                R.string.FloatingWindowTitle,
                R.string.FloatingWindowMessage,
                listener,
                true);
    }

    /**
     * Inflate whole fragment views
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_push, container, false);

        // The activity, context and dialog helper must be set before setupViews and initData,
        // which use all three.
        this.activity = (MOTPActivity) getActivity();
        this.context = getActivity();
        this.dialogHelper = new DialogHelper(activity);
        this.setupViews(rootView);
        this.initData();
        return rootView;
    }

    /**
     * Reads the file named by the generator's computed serial from the app's private files and
     * decodes it as a bitmap. An IOException leaves bitmap null.
     */
    class ImageLoadTask extends AsyncTask<Void, Void, Integer> {
        public Bitmap bitmap = null;

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                FileInputStream file = activity.openFileInput(generator.computeSerial());
                // The buffer is sized by available(), and a single read fills it.
                int avail = file.available();
                byte[] bytes = new byte[avail];
                file.read(bytes);
                file.close();

                bitmap = BitmapFactory
                        .decodeByteArray(bytes, 0, avail);
            } catch (IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer param) {
            super.onPostExecute(param);
            // Clears any background first, so either the decoded image or the no-init icon is the
            // only one shown.
            imgView.setBackgroundResource(0);
            if (bitmap != null) {
                imgView.setImageBitmap(bitmap);
            } else {
                imgView.setBackgroundResource(R.drawable.app_icon_noinit);
            }
        }
    }
}
