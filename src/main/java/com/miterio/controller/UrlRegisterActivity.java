/*
 * Registers this device's token with a server, using registration data that arrives as a REG_DATA
 * JSON extra or as the intent's data URI. onCreate checks the data, sends the user to PIN entry
 * when a PIN is set and MOTPActivity.pendingPin is null, runs the activation check, rejects a
 * serial that is already stored, and shows account, serial and label. The Register button starts
 * RegisterTask, which builds a Token, contacts the server by one of three routes and downloads a
 * file named after the serial. onPostExecute then reports an error or calls saveRegistration,
 * which appends the token to the stored list and opens MOTPActivity.
 */
package com.miterio.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.motp.MotpGenerator;
import app.motp.NotificationHelper;
import app.motp.TokenStore;
import app.otp.PinKeyStore;
import app.payment.AppUtils;
import app.payment.ByteCodec;
import app.payment.DialogHelper;
import app.payment.ErrorMessageFormatter;
import app.payment.PaymentRequests;
import app.payment.PushManager;

import registration.RegisterPayload;
import registration.Token;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlRegisterActivity extends Activity {
	/**
	 * PIN store, checked for an existing PIN and given the new token's list index as its counter.
	 */
	private PinKeyStore settings;
	/**
	 * Computes this device's serial and runs the activation check; the activity finishes if it
	 * cannot be created.
	 */
	private MotpGenerator storage;
	/**
	 * Holds the REG_DATA extra, replaced by the data URI when one exists; this string is parsed
	 * and forwarded to PIN entry.
	 */
	private String url;
	/**
	 * PIN handed in by the caller and passed on to MOTPActivity after a successful registration.
	 */
	private String pinValue = null;
	/**
	 * Reloaded from TokenStore before each lookup or save, so it reflects storage at that moment.
	 */
	private Vector registrations;
	private DialogHelper dialogHelper;
	private TextView nameView;
	private TextView urlView;
	private TextView serialView;
	private Button registerButton;
	private Button cancelButton;

	private RegisterPayload registerInfo;
	private RegisterTask registerTask;

	private DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	/**
	 * The detail goes in parentheses, or "(unknown)" for null. No listener is passed, unlike the
	 * other error dialogs here, which finish the activity.
	 */
	private void showError(String msg){
		String message = getString(R.string.register_failed);
		if (msg != null){
			message += "(" + msg + ")";
		}
		else{
			message += "(unknown)";
		}
		dialogHelper.showAlertDialog(message, null);
	}

	/**
	 * Linear search over a freshly loaded list, returning the first token whose serial matches. A
	 * load failure counts as an empty list, so the result is then null.
	 */
	public Token findRegistration(String serial) {
		try {
			this.registrations = TokenStore.loadRecords(this);
		}
		catch (Exception e1) {
			e1.printStackTrace();
			this.registrations = new Vector();
		}
		for (Object obj : this.registrations) {
			Token reg = (Token) obj;
			if (reg.serial.equals(serial))
				return reg;
		}
		return null;
	}

	/**
	 * Offered after a register_failed result. It re-registers with the push service, ignores
	 * success, and posts failures to the UI thread because they are shown in a dialog.
	 */
	public void syncServerTime(){
		PushManager push = new PushManager(this);
		push.init();
		push.register(false, new PushManager.PushRegisterCallback() {
			@Override
			public void onSuccess() {
				// no need to do anything
			}

			@Override
			public void onFailure(final String code, final String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showError(code + ":" + message);
					}
				});
			}
		});
	}

	/**
	 * Reloads the list before appending so tokens saved elsewhere are kept, then stores the new
	 * token's index as the counter. With two tokens stored, the list grows to three and the
	 * counter becomes 2.
	 */
	public void saveRegistration(Token reg) {
		try {
			this.registrations = TokenStore.loadRecords(this);
		}
		catch (Exception e1) {
			e1.printStackTrace();
			this.registrations = new Vector();
		}
		this.registrations.addElement(reg);
		TokenStore.saveRecords(this, this.registrations);
		int pos = this.registrations.size() - 1;
		this.settings.setCounter(pos);
		String message = this.getString(R.string.register_successful);
		dialogHelper.showAlertDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(UrlRegisterActivity.this, MOTPActivity.class);
				i.putExtra("PAGE", "PAGE_INFO");
				i.putExtra("INTENT_KEY_PIN", pinValue);
				startActivity(i);
				finish();
			}
		});
	}

	public void showInvalidUrl(){
		String message = getString(R.string.invalid_url);
		dialogHelper.showAlertDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FLAG_SECURE blocks screenshots and screen recording of this window unless the app
		// setting allows them.
		if (!AppUtils.isScreenshotEnabled(this))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(R.layout.layout_url_register);

		this.settings = new PinKeyStore(this);
		this.dialogHelper = new DialogHelper(this);
		this.registerButton = (Button) findViewById(R.id.btnRegister);
		this.cancelButton = (Button) findViewById(R.id.btnCancel);
		this.nameView = (TextView) findViewById(R.id.txtName);
		this.serialView = (TextView) findViewById(R.id.txtSerial);
		this.urlView = (TextView) findViewById(R.id.txtUrl);
		// Without the generator, no serial or activation check is possible, so the activity
		// closes.
		try {
			this.storage = new MotpGenerator(this);
		}
		catch (IOException e1) {
			e1.printStackTrace();
			this.finish();
			return;
		}

		Intent intent = this.getIntent();
		this.pinValue = intent.getStringExtra("INTENT_KEY_PIN");
		this.url = intent.getStringExtra("REG_DATA");
		// A JSON parse failure is only logged; registerInfo is assigned again from
		// RegisterPayload.parse further down, and that result decides validity.
		if (url != null){
			// this called by StartActivity
			try {
				JSONObject o = new JSONObject(url);
				registerInfo = new RegisterPayload(o);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// A data URI takes precedence over the extra.
		Uri uri = getIntent().getData();
		if (uri != null) {
			this.url = uri.toString();
		}
		if (this.url == null){
			this.showInvalidUrl();
			return;
		}

		// The raw url goes to InputPINActivity as REG_DATA on PAGE_REG, and this instance finishes
		// without registering.
		if (settings.hasPin() && MOTPActivity.pendingPin == null) {
			Intent i = new Intent(this, InputPINActivity.class);
			i.putExtra("PAGE", "PAGE_REG");
			i.putExtra("REG_DATA", this.url);
			startActivity(i);
			this.finish();
			return;
		}
		registerInfo = RegisterPayload.parse(this.url);
		if (registerInfo == null) {
			this.showInvalidUrl();
			return;
		}

		// Only the last decimal digit of the activation result counts. 1230 gives 0 and passes,
		// while 1234 gives 4 and closes the screen after the alert.
		long res = storage.activate(registerInfo.activation);
		long code = res % 10;
		if (code != 0) {
			String message = getResources().getText(R.string.device_check_failed).toString();
			dialogHelper.showAlertDialog(message, finishListener);
			return;
		}

		// A serial already in the token list cannot be registered twice.
		String mySerial = storage.computeSerial();
		Token redundant = this.findRegistration(mySerial);
		if (redundant != null) {
			String message = mySerial + this.getString(R.string.device_already_registered);
			dialogHelper.showAlertDialog(message, finishListener);
			return;
		}

		this.nameView.setText(registerInfo.account);
		this.serialView.setText(mySerial);
		this.urlView.setText(registerInfo.label);

		// An AsyncTask instance can run only once, so each tap drops the earlier task and executes
		// a new one.
		this.registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (registerInfo != null) {
					if (registerTask != null) {
						registerTask = null;
					}
					registerTask = new RegisterTask();
					registerTask.execute();
				}
			}
		});
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Used by RegisterTask's failure dialogs: dismisses the dialog, then finishes the activity.
	 */
	public DialogInterface.OnClickListener dismissFinishListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, final int which) {
			dialog.dismiss();
			UrlRegisterActivity.this.finish();
		}
	};

	/**
	 * Runs registration off the UI thread. doInBackground returns -1 when a push ID is missing and
	 * 0 otherwise, leaving the outcome in resultMessage. onPostExecute shows any text other than
	 * "0" as an error, and saves the token when the text is "0" or null and the result is not 1.
	 */
	class RegisterTask extends AsyncTask<String, Void, Integer> {
		private ProgressDialog progressDialog;
		private Token registration;
		private String resultMessage = null;

		@Override
		protected Integer doInBackground(String... params) {
			// The serial identifies the token; the formatted serial is what the server receives as
			// deviceId.
			String serial = storage.computeSerial();
			String tag = storage.getFormattedSerial(false);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UrlRegisterActivity.this);
			try {
				registration = new Token();
				registration.label = registerInfo.label;
				registration.key = registerInfo.activation;
				registration.serial = serial;
				registration.kind = 18;
				registration.flags = Byte.valueOf(registerInfo.typeCode);
				registration.url = registerInfo.serverUrl;
				registration.setPushIdHistory(new HashMap());
				String pushId = prefs.getString("PREF_PUSH_ID", null);

				// Both null and the text "null" count as absent. With an encrypted key, a missing
				// or "0" push ID yields register_failed, which onPostExecute answers with the
				// time-sync option.
				if (registerInfo.encryptedKey != null && !registerInfo.encryptedKey.equals("null")){
					if ("0".equals(pushId) || pushId == null){
						resultMessage = getString(R.string.register_failed);
						return -1;
					}
					// The hex key is run through deriveKey with the push ID, and the push ID is
					// also added to the token's push ID history.
					byte[] keydata = PinKeyStore.deriveKey(ByteCodec.parseHexBytes(registerInfo.encryptedKey), pushId);
					registration.deviceInfo = registerInfo.pushInfo;
					registration.encKey = keydata;
					registration.addPushId(pushId);
				}

				// Three routes in priority order: a registerId posts a UserRegister form and reads
				// returnCode and msg from the JSON reply, otherwise an encrypted key uses
				// registerPush, otherwise registerToken. A null reply becomes server_not_available
				// plus the server address or display name.
				if (registerInfo.registerId != null && !registerInfo.registerId.equals("null")){
					List<NameValuePair> postParams = new ArrayList();
					postParams.add(new BasicNameValuePair("action", "UserRegister"));
					postParams.add(new BasicNameValuePair("account", registerInfo.account));
					postParams.add(new BasicNameValuePair("registerId", registerInfo.registerId));
					postParams.add(new BasicNameValuePair("deviceId", tag));
					postParams.add(new BasicNameValuePair("mobileType", "3"));
					postParams.add(new BasicNameValuePair("motpSn", serial));
					postParams.add(new BasicNameValuePair("pushId", pushId));
					String jsonResult = AppUtils.postForm(postParams, registerInfo.serverUrl);
					if (jsonResult == null) {
						resultMessage = getResources().getText(R.string.server_not_available).toString() + " : " + registerInfo.serverUrl;
					}
					else {
						JSONObject registerJObj = new JSONObject(jsonResult);
						// "0" is the success marker. Other codes, e.g. returnCode 12 with msg "x",
						// give "Error code:12 ,x".
						if (registerJObj.getInt("returnCode") == 0) {
							resultMessage = "0";
						}
						else {
							resultMessage = "Error code:" + registerJObj.getInt("returnCode") + " ," + registerJObj.getString("msg");
						}
					}
				}
				else if (registerInfo.encryptedKey != null && !registerInfo.encryptedKey.equals("null")){
					if (pushId == null){
						resultMessage = getString(R.string.register_failed);
						return -1;
					}
					String registerRes = PaymentRequests.registerPush(registerInfo.account, registerInfo.serverUrl, serial, pushId, tag, registerInfo.transactionId);
					resultMessage = registerRes;
					if (registerRes != null){
						if (registerRes.equals("0")){
							int id = NotificationHelper.loadNotificationId(UrlRegisterActivity.this);
							NotificationHelper.saveNotificationId(UrlRegisterActivity.this, id);
						}
					}
					else{
						resultMessage = getResources().getText(R.string.server_not_available).toString() + " : " + registerInfo.getDisplayName();
					}
				}
				else{
					String registerRes = PaymentRequests.registerToken(registerInfo.serverUrl, registerInfo.account, "", serial, tag, "");
					resultMessage = registerRes;
					if (registerRes == null){
						resultMessage = getResources().getText(R.string.server_not_available).toString() + " : " + registerInfo.getDisplayName();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				resultMessage = getResources().getText(R.string.register_error) + " : " + e.getMessage();
				resultMessage = ErrorMessageFormatter.formatErrorCode(e.getMessage(), UrlRegisterActivity.this);
			}
			// 下載 downloadUrl 的內容，並以序號為檔名儲存
			InputStream input = null;
			try {
				// The URL is stored under the serial as preference key before connecting, so it is
				// kept even if the download fails. The download runs whatever the registration
				// outcome, and its errors are only logged and never change the return value.
				String downloadUrl = registerInfo.downloadUrl;
				prefs.edit().putString(storage.computeSerial(), downloadUrl).apply();
				URL url = new URL(downloadUrl);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				input = connection.getInputStream();
				// A length of -1 means unknown, and then nothing is read or saved. Otherwise at
				// most fileLength bytes are read in 512-byte chunks, stopping early at end of
				// stream: 1300 bytes are requested as 512, 512, then 276.
				int fileLength = connection.getContentLength();
				byte[] buffer = new byte[512];
				if (fileLength != -1) {
					ByteArrayOutputStream imageData = new ByteArrayOutputStream();
					int totalRead = 0;
					int read;
					while (totalRead < fileLength
							&& (read = input.read(buffer, 0, Math.min(buffer.length, fileLength - totalRead))) > 0) {
						imageData.write(buffer, 0, read);
						totalRead += read;
					}
					// Written to app-private storage under the serial as file name, replacing any
					// earlier file; try-with-resources closes it.
					try (FileOutputStream output = openFileOutput(storage.computeSerial(), MODE_PRIVATE)) {
						output.write(imageData.toByteArray());
						output.flush();
					}
				}
				connection.disconnect();
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				// Closes the response stream on every path, including after a failed download.
				try {
					if (input != null)
						input.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}

			return 0;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the progress dialog is up during the
			// network work.
			this.progressDialog = dialogHelper.showProgressDialog(getResources().getString(R.string.registering), null);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Cleared first so the dialog is gone before any result dialog appears.
			if (this.progressDialog != null) {
				dialogHelper.stopProgressDialog(this.progressDialog);
				this.progressDialog = null;
			}

			// The register_failed text gets a choice between syncing server time and Cancel, which
			// finishes the activity. Other texts go through ErrorMessageFormatter and appear under
			// the register_error title, closing the activity when dismissed.
			if (resultMessage != null && resultMessage.equals("0") == false){
				String errorTitle = getResources().getText(R.string.register_error).toString();
				if (resultMessage.equals(getString(R.string.register_failed))){
					String buttonText = getString(R.string.sync_server_time);
					DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							syncServerTime();
							dialog.dismiss();
						}
					};
					dialogHelper.showTwoButtonDialog(resultMessage, buttonText, okClick, getString(R.string.button_cancel), dismissFinishListener);
					return;
				}
				resultMessage = ErrorMessageFormatter.formatErrorCode(resultMessage, UrlRegisterActivity.this);
				dialogHelper.showTitledDialog(errorTitle, resultMessage, dismissFinishListener);
			}
			else if (result == 1){
				String buttonText = getString(R.string.sync_server_time);
				DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						syncServerTime();
						dialog.dismiss();
					}
				};
				dialogHelper.showTwoButtonDialog(resultMessage, buttonText, okClick, getString(R.string.button_cancel), dismissFinishListener);
				return;
			}
			else {
				// Success: the token built in the background is saved on the UI thread, and the
				// success dialog leads on to MOTPActivity.
				saveRegistration(this.registration);
			}
		}
	}
}
