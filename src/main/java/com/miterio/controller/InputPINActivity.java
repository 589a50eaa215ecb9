/*
 * Guards the app behind a PIN, accepted from typed input, from a PIN returned by another activity,
 * or from a fingerprint unlock that decrypts a PIN saved in preferences. Each path checks the PIN
 * with PinKeyStore, stores it in MOTPActivity.pendingPin and the pin field, then calls
 * openNextPage. openNextPage picks the destination from the PAGE extra read in onCreate.
 * Fingerprint auth starts in onResume when the preference enables it and is cancelled in onPause.
 * The authenticating flag tells the error callback whether to show an error to the user.
 */
package com.miterio.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import app.otp.PinKeyStore;
import app.otp.StreamCipher;

import app.payment.AppUtils;
import app.payment.AppStateHolder;
import app.payment.DialogHelper;

import com.miterio.controller.service.PushNotifyActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class InputPINActivity extends Activity {

	private AlertDialog fingerprintDialog; 
	private CancellationSignal cancelSignal;
	private PinKeyStore pinStore;
	public DialogHelper dialogHelper;

	private EditText pinInput;
	/**
	 * These launch-intent extras are copied in onCreate, and openNextPage forwards them to the
	 * chosen next screen.
	 */
	private String pageName, pushMessage, pushTitle, regData;
	private boolean manualPush;
	public String pin;
	/**
	 * True only while a fingerprint prompt is live. It is cleared on cancel and on pause so the
	 * errors those cause are not shown as dialogs.
	 */
	private boolean authenticating = false;
	private boolean fingerprintEnabled = false;

	View.OnClickListener pinClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String pin = InputPINActivity.this.pinInput.getText().toString();
			// On a mismatch the field is cleared and an alert is shown, and the user stays on this
			// screen.
			if (InputPINActivity.this.pinStore.verifyPin(pin))
			{
				MOTPActivity.pendingPin = pin;
				InputPINActivity.this.pin = pin;
				openNextPage();
			}
			else
			{
				String pinWrong = InputPINActivity.this.getResources().getText(R.string.MOTP_catcher18).toString();
				dialogHelper.showAlertDialog(pinWrong, null);
				InputPINActivity.this.pinInput.setText("");
			}
		}
	};

	// The key is the SHA-256 hash of the device's ANDROID_ID
	private String decrypt(String in) {
		try {
			byte[] key = MessageDigest.getInstance("SHA256").digest(
				Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes());
			// The stored value is Base64 text, decoded here and then decrypted with the hashed
			// key. Any failure along the way, such as bad Base64 input, is logged and the method
			// returns null.
			byte[] data = Base64.decode(in, Base64.DEFAULT);
			data = (new StreamCipher(key)).cbcCrypt(Cipher.DECRYPT_MODE, null, data);
			return new String(data);
		}catch (Exception e){
			e.printStackTrace();
		}
		// The fingerprint callback passes this null on to verifyPin.
		return null;
	}

	/**
	 * Builds the CryptoObject handed to FingerprintManager.authenticate. It loads the
	 * AES/CBC/PKCS7 key named "fingerprint" from the Android keystore, or generates it on first
	 * use with user authentication required, then sets up a cipher for encryption with it. It
	 * returns null below API 23 or when any keystore or cipher step throws.
	 */
	private FingerprintManager.CryptoObject createCryptoObject() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				// The AndroidKeyStore must be loaded with a null parameter before getKey can be
				// called.
				keyStore.load(null);
				SecretKey key = (SecretKey) keyStore.getKey("fingerprint", null);
				if (key == null) {
					KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
					keyGen.init(new KeyGenParameterSpec.Builder("fingerprint",
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
					keyGen.generateKey();
					// The key is read back from the keystore so the cipher below uses the stored
					// entry.
					key = (SecretKey) keyStore.getKey("fingerprint", null);
				}
				Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
					+ KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
				cipher.init(Cipher.ENCRYPT_MODE, key);
				return new FingerprintManager.CryptoObject(cipher);
			} catch (KeyStoreException | CertificateException | IOException | UnrecoverableKeyException
				| NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * MOTPActivity is the default destination. The push and registration pages replace it only
	 * when their payload extra is present, and the push page also needs the app state to be
	 * active. For example, PAGE_PUSH with a null msg still opens MOTPActivity.
	 */
	public void openNextPage() {
		Intent intent = new Intent(InputPINActivity.this, MOTPActivity.class);
		if (pageName != null) {
			if (pageName.equals("PAGE_PUSH") && AppStateHolder.getInstance().isActive()) {
				if (null != pushMessage) {
					intent = new Intent(this, PushNotifyActivity.class);
					intent.putExtra("title", pushTitle);
					intent.putExtra("msg", pushMessage);
					intent.putExtra("isManual", manualPush);
					intent.putExtra("INTENT_KEY_PIN", pin);
				}
			} else if (pageName.equals("PAGE_REG")) {
				if (null != regData) {
					intent = new Intent(this, UrlRegisterActivity.class);
					intent.putExtra("PAGE", "PAGE_REG");
					intent.putExtra("REG_DATA", regData);
					intent.putExtra("INTENT_KEY_PIN", pin);
				}
			}
		}
		// REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one. This
		// activity then finishes so back does not return to the PIN prompt.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
	
	public void startFingerprintAuth() {
		if(fingerprintEnabled && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			FingerprintManager fprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
			// Returns silently when there is no sensor, no secure lock screen or no enrolled
			// fingerprint, which leaves the typed PIN as the only way in.
			if (null==keyguard||null==fprintManager||!fprintManager.isHardwareDetected()||!keyguard.isKeyguardSecure()||
				!fprintManager.hasEnrolledFingerprints())
				return;
			authenticating = true;

			AlertDialog.Builder builder =
				new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.fingerprint));
			builder.setTitle(getString(R.string.MOTP_fingerprint));
			builder.setIcon(R.drawable.ic_fp_40px);
			builder.setMessage(getString(R.string.fingerprint_scan));
			// The prompt is not cancelable, so only the cancel button, an error callback, success
			// or onPause can close it.
			builder.setCancelable(false);
			builder.setNegativeButton(getString(R.string.l_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The flag is cleared before cancel so the cancel error that follows is not
					// shown as a dialog.
					authenticating = false;
					cancelSignal.cancel();
				}
			});

			fingerprintDialog = builder.show();
			cancelSignal = new CancellationSignal();
			FingerprintManager.AuthenticationCallback callback =
				new FingerprintManager.AuthenticationCallback() {
				
				@Override
				public void onAuthenticationError(int errorCode, CharSequence errString) {
					// Errors that arrive while the activity is finishing are ignored, for example
					// after openNextPage has already run.
					if (isFinishing()) return;
					// Errors such as lockout show the system's message text. Errors after a user
					// cancel or pause, and any FINGERPRINT_ERROR_CANCELED, show nothing.
					if (authenticating && errorCode!=FingerprintManager.FINGERPRINT_ERROR_CANCELED){
						dialogHelper.showTitledDialog(getString(R.string.MOTP_fingerprint), errString.toString(), null);
					}
					if (fingerprintDialog!=null) {
						fingerprintDialog.dismiss();
					}
				}

				@Override
				public void onAuthenticationFailed() {
					// A finger that does not match only shows a dialog. The sensor keeps listening
					// and the prompt stays open.
					dialogHelper.showTitledDialog(getString(R.string.MOTP_fingerprint),
						getString(R.string.MOTP_fingerprint_failed), null);
				}

				@Override
				public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) { }

				@Override
				public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(InputPINActivity.this);
					String encPin = prefs.getString("PREF_DATA", null);
					
					// If no encrypted PIN is stored, a recognized finger does nothing and the
					// prompt stays up.
					if (null==encPin) return;
					if (fingerprintDialog!=null) {
						fingerprintDialog.dismiss();
					}
					
					String pin = decrypt(encPin);
					// decrypt may return null, and verifyPin decides on that value too. A mismatch
					// leaves the user here with no message.
					if (InputPINActivity.this.pinStore.verifyPin(pin))
					{
						MOTPActivity.pendingPin = pin;
						InputPINActivity.this.pin = pin;
						openNextPage();
					}
				}
			};
			
			// Passing a null handler delivers the callbacks on the main thread, so they can touch
			// dialogs directly.
			fprintManager.authenticate(createCryptoObject(), cancelSignal, 0, callback, null);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK is handled, and the returned "pin" extra still has to pass verifyPin
		// before it is accepted.
		if (resultCode == Activity.RESULT_OK) {
			String pin = data.getStringExtra("pin");
			
			if (pinStore.verifyPin(pin)) {
				MOTPActivity.pendingPin = pin;
				this.pin = pin;
				openNextPage();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!AppUtils.isScreenshotEnabled(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}

		setContentView(R.layout.activity_input_pin);
		dialogHelper = new DialogHelper(this);

		pinStore = new PinKeyStore(this);
		
		Button btnSignIn = (Button)findViewById(R.id.btnPin);
		pinInput = (EditText)findViewById(R.id.pinEText);
		
		Intent intent = this.getIntent();
		pageName = intent.getStringExtra("PAGE");
		
		if (pageName != null) {
			if (pageName.equals("PAGE_PUSH")) {
				pushMessage = intent.getStringExtra("msg");
				pushTitle = intent.getStringExtra("title");
				manualPush = intent.getBooleanExtra("isManual", false);
			} else if (pageName.equals("PAGE_REG")) {
				regData = intent.getStringExtra("REG_DATA");
			}
		}
		
		btnSignIn.setOnClickListener(pinClickListener);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference key is read exactly as written. When it is false, onResume and onPause
		// skip all fingerprint work.
		fingerprintEnabled = prefs.getBoolean("PRED_FINGERPRINT", false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling on pause stops the sensor once the screen leaves the foreground. onResume
		// later starts a fresh prompt with a new CancellationSignal.
		if(fingerprintEnabled) {
			authenticating = false;
			if (cancelSignal != null)
				cancelSignal.cancel();
			if (fingerprintDialog != null && fingerprintDialog.isShowing())
				fingerprintDialog.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (fingerprintEnabled) startFingerprintAuth();
	}
}
