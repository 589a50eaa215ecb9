/*
 * Builds the settings page: a lock PIN checkbox, a fingerprint unlock option, a notification
 * preference and the app version line. The lock checkbox always mirrors pinStore.hasPin(). Turning
 * it on opens a PIN dialog that stores the PIN and keeps it in MOTPActivity.pendingPin. Turning it
 * off removes the PIN and also clears the fingerprint preference. The fingerprint row is shown
 * only while a PIN exists, and enabling it saves the pending PIN, encrypted with a key derived
 * from the device's ANDROID_ID, under PREF_DATA. onAttach must run before onActivityCreated,
 * because the click handlers use host, dialogs and prefs, all of which are set up there.
 */
package app.otp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.otp.PinKeyStore;
import app.otp.StreamCipher;
import app.payment.DialogHelper;

import com.miterio.controller.MOTPActivity;
import com.miterio.controller.R;

import java.security.MessageDigest;

import javax.crypto.Cipher;

public class SettingsFragment extends Fragment {
    public MOTPActivity host;
    private CheckBox lockCheckBox;
    private PinKeyStore pinStore;
    private TextView versionView;
    /**
     * Kept so onPause can dismiss the PIN dialog if it is still showing.
     */
    private Dialog pinDialog;
    private CheckBox notifyCheckBox;
    private LinearLayout notifyRow;
    private Button backButton;
    private Dialog fingerprintDialog;
    /**
     * Default shared preferences, assigned in onActivityCreated and read by every click handler
     * later on.
     */
    private SharedPreferences prefs;
    public DialogHelper dialogs;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (MOTPActivity)activity;
        dialogs = new DialogHelper(host);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be assigned before setupFingerprint runs below, because that method reads
        // PRED_FINGERPRINT from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(host);

        pinStore = new PinKeyStore(host);

        ((TextView)host.findViewById(R.id.link_copyright)).setMovementMethod(LinkMovementMethod.getInstance());

        lockCheckBox = (CheckBox)host.findViewById(R.id.lock);

        backButton = (Button)host.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.showPage(0);
            }
        });

        // If the package lookup fails, the exception is printed and the version text keeps its
        // layout default.
        try {
            PackageInfo pkgInfo = host.getPackageManager().getPackageInfo(host.getPackageName(), 0);
            versionView = (TextView)host.findViewById(R.id.app_version);
            versionView.setText(host.getString(R.string.app_version_title) + pkgInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The initial state comes from the PIN store rather than from a preference, so the box
        // reflects whether a PIN really exists.
        boolean lock = pinStore.hasPin();
        lockCheckBox.setChecked(lock);

        // A CheckBox toggles itself before this listener runs. Each path therefore ends by
        // resetting the box from pinStore.hasPin(), so a cancelled or failed change shows the old
        // state again.
        lockCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pinStore.hasPin()) {
                    // Confirming removal also turns PRED_FINGERPRINT off and unticks the
                    // fingerprint box. updateFingerprintVisibility then hides the row, since the
                    // row needs a PIN.
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pinStore.removePin();
                            lockCheckBox.setChecked(pinStore.hasPin());

                            CheckBox fingerprintCkb = (CheckBox)host.findViewById(R.id.use_fingerprint);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("PRED_FINGERPRINT", false);
                            editor.commit();
                            fingerprintCkb.setChecked(false);
                            updateFingerprintVisibility();
                        }
                    };

                    // Cancelling leaves the PIN in place, so the box is ticked again.
                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            lockCheckBox.setChecked(pinStore.hasPin());
                        }
                    };

                    String text = host.getString(R.string.dialog_lock_off_confirm);
                    dialogs.showYesNoDialog(text, okListener, cancelListener);
                } else {
                    // Stored in the field so onPause can dismiss it.
                    pinDialog = createPinDialog();
                    pinDialog.show();
                }
            }
        });

        setupFingerprint();

        notifyRow = (LinearLayout)host.findViewById(R.id.notify_row);
        notifyCheckBox = (CheckBox)host.findViewById(R.id.notify);

        // The notification row exists only on API 33 and above. When the preference is unset, the
        // box defaults to checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {    //(api33)
            notifyRow.setVisibility(View.VISIBLE);
            notifyCheckBox.setChecked(prefs.getBoolean("checkNotificationPermission", true));
        } else {
            notifyRow.setVisibility(View.GONE);
        }

        notifyCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply writes in the background, unlike the commit calls used for the fingerprint
                // flag.
                prefs.edit().putBoolean("checkNotificationPermission", notifyCheckBox.isChecked()).apply();
            }
        });
    }

    /**
     * Builds the set-PIN dialog and returns it to the caller, which shows it. Both fields must
     * hold at least four characters and must match; only then is the PIN saved.
     */
    private Dialog createPinDialog() {
        LayoutInflater inflater = (LayoutInflater)host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View box = inflater.inflate(R.layout.dialog_pin_input, (ViewGroup)host.findViewById(R.id.ActivePinDialog));

        final EditText pinView = (EditText)box.findViewById(R.id.pin_text);
        final EditText pinConfirmView = (EditText)box.findViewById(R.id.pin_confirm);

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String newPin = pinView.getText().toString();
                String newPinConfirm = pinConfirmView.getText().toString();

                String info = null;

                // The entry field is checked before the confirm field. For example, "123" with
                // "123" gives pin_error, "1234" with "123" gives pin_confirm_error, and "1234"
                // with "1243" falls to the last branch, which also gives pin_confirm_error.
                if (newPin.length() < 4) {
                    info = getResources().getText(R.string.pin_error).toString();
                } else if (newPinConfirm.length() < 4) {
                    info = getResources().getText(R.string.pin_confirm_error).toString();
                } else if (newPin.equals(newPinConfirm)) {
                    pinStore.setPin(newPin);
                    info = host.getString(R.string.setup_pin_info);
                    // Kept in memory because encryptPendingPin encrypts this value when fingerprint
                    // is enabled.
                    MOTPActivity.pendingPin = newPin;
                } else {
                    info = host.getString(R.string.pin_confirm_error);
                }

                // Shown in all four branches, whether with a success or an error message.
                dialogs.showAlertDialog(info, null);

                // Syncs the checkbox with the store, and shows the fingerprint row now that a PIN
                // may exist.
                lockCheckBox.setChecked(pinStore.hasPin());
                updateFingerprintVisibility();
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelling sets no PIN, so the box returns to the stored state.
                lockCheckBox.setChecked(pinStore.hasPin());
            }
        };

        String title = getString(R.string.dialog_lock_title);
        return dialogs.showCustomDialog(title, box, cancelListener, okListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (pinDialog != null && pinDialog.isShowing()){
            pinDialog.dismiss();
            pinDialog = null;
        }

        if (fingerprintDialog != null && fingerprintDialog.isShowing()){
            fingerprintDialog.dismiss();
            fingerprintDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns early on devices below API 23, without fingerprint hardware, without a secure lock
     * screen or without enrolled fingerprints. In those cases no listener is attached and the
     * row's visibility is not touched here.
     */
    public void setupFingerprint(){
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            return;

        KeyguardManager keyguardManager = (KeyguardManager) host.getSystemService(Context.KEYGUARD_SERVICE);
        android.hardware.fingerprint.FingerprintManager fingerprintManager = (FingerprintManager) host.getSystemService(Context.FINGERPRINT_SERVICE);
        if(keyguardManager == null || fingerprintManager == null || !fingerprintManager.isHardwareDetected() ||
                !keyguardManager.isKeyguardSecure() || !fingerprintManager.hasEnrolledFingerprints()){

            return;
        }

        updateFingerprintVisibility();

        boolean enabled = prefs.getBoolean("PRED_FINGERPRINT", false);
        final CheckBox fingerprintCheckbox = (CheckBox)host.findViewById(R.id.use_fingerprint);
        fingerprintCheckbox.setChecked(enabled);

        fingerprintCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch follows the stored flag, not the checkbox, whose state has already
                // flipped by the time this runs.
                if (prefs.getBoolean("PRED_FINGERPRINT", false)) {//fingerprint is already enabled
                    // The confirming button clears the flag and unticks the box.
                    DialogInterface.OnClickListener disableListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("PRED_FINGERPRINT", false);
                            editor.commit();
                            fingerprintCheckbox.setChecked(false);
                        }
                    };

                    // The other button keeps fingerprint on and ticks the box again, undoing the
                    // toggle the click made.
                    DialogInterface.OnClickListener enableListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("PRED_FINGERPRINT", true);
                            editor.commit();
                            fingerprintCheckbox.setChecked(true);
                        }
                    };

                    String title = host.getString(R.string.dialog_fingerprint_disable_title);
                    String message = host.getString(R.string.dialog_fingerprint_disable_message);
                    dialogs.showTitledConfirmDialog(title, message, disableListener, enableListener);
                } else {
                    // Enabling stores PREF_DATA, the encrypted pendingPin. If encryptPendingPin
                    // returns null, putString with null removes the key.
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putBoolean("PRED_FINGERPRINT", true);
                    fingerprintCheckbox.setChecked(true);
                    // PREF_DATA is written in the same commit as the flag, so both are saved
                    // together.
                    editor.putString("PREF_DATA", encryptPendingPin());
                    editor.commit();
                }
            }
        });
    }

    /**
     * Hides the row first, then shows it again only when API 23+, hardware, a secure keyguard,
     * enrolled fingerprints and a set PIN are all present. A failed check therefore leaves it
     * hidden.
     */
    public void updateFingerprintVisibility(){
        LinearLayout fingerprintRow = (LinearLayout)host.findViewById(R.id.fingerprint_row);
        fingerprintRow.setVisibility(View.GONE);

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            return;

        KeyguardManager keyguardManager = (KeyguardManager) host.getSystemService(Context.KEYGUARD_SERVICE);
        android.hardware.fingerprint.FingerprintManager fingerprintManager = (FingerprintManager) host.getSystemService(Context.FINGERPRINT_SERVICE);
        if(keyguardManager == null || fingerprintManager == null || !fingerprintManager.isHardwareDetected() ||
                !keyguardManager.isKeyguardSecure() || !fingerprintManager.hasEnrolledFingerprints() ||
                !pinStore.hasPin()){

            return;
        }

        fingerprintRow.setVisibility(View.VISIBLE);
    }

    /**
     * Encrypts MOTPActivity.pendingPin and returns the result as Base64. Any exception, including
     * one from a null pendingPin or ANDROID_ID, is printed and yields null.
     */
    private String encryptPendingPin(){
        try {
            MessageDigest md = MessageDigest.getInstance("SHA256");
            // The key is a digest of this device identifier, so the stored ciphertext is tied to
            // the device.
            String data = Settings.Secure.getString(host.getContentResolver(), Settings.Secure.ANDROID_ID);
            StreamCipher cipher = new StreamCipher(md.digest(data.getBytes()));

            // Passes null as the IV argument to the cbcCrypt call.
            byte[] ciphertext = cipher.cbcCrypt(Cipher.ENCRYPT_MODE, null, MOTPActivity.pendingPin.getBytes());
            return Base64.encodeToString(ciphertext, Base64.DEFAULT);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
