package com.miterio.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.otp.PinKeyStore;
import app.otp.ui.ChallengeFragment;
import app.otp.ui.ChallengeOtpFragment;
import app.otp.ui.PushHistoryFragment;
import app.otp.ui.PushTokenFragment;
import app.otp.ui.RegisterTokenFragment;
import app.otp.ui.SettingsFragment;
import app.otp.ui.TokenFragment;
import app.otp.ui.TokenManageFragment;

import app.motp.MotpGenerator;
import app.motp.MotpUriParser;
import app.motp.NotificationHelper;
import app.motp.PairParser;
import app.motp.TokenStore;

import app.payment.AppUtils;
import app.payment.ByteCodec;
import app.payment.DialogHelper;
import app.payment.ErrorMessageFormatter;
import app.payment.PaymentRequests;
import app.payment.PushManager;
import app.payment.RequestTask;
import app.payment.ServerException;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import com.miterio.gcm.PushRecord;
import com.umeng.message.PushAgent;

import registration.RegisterPayload;
import registration.Token;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity hosting the tab pages and handling account registration from scanned codes and intents.
 */
public class MOTPActivity extends AppCompatActivity {
	private DialogHelper dialogHelper;  // Helper for displaying and managing dialogs
	public PinKeyStore pinStore = null;  // PIN key store; also keeps the index of the selected account
	private LinearLayout otpTab, recordTab, registerTab, settingTab;  // Tab components for navigation
	private ImageView otpIcon, recordIcon, infoIcon, settingIcon;  // Icons for each navigation tab
	private TextView otpLabel, recordLabel, infoLabel, settingLabel;  // Text labels for each navigation tab
	private String otpAlgorithm;  // OCRA suite taken from the scanned challenge
	private boolean skipResume = false;  // Flag to skip the next resume flow
    private Token pendingAccount;  // Account being registered
    private int errorCount = 0;  // Counter for the number of failed scans
    private boolean urlImported = false;  // Flag indicating whether a URL has been imported
    private SharedPreferences prefs;  // Preferences storage for persisting user settings
    public MotpGenerator motpEngine;  // MOTP engine for generating OTP codes
	public static String pendingPin;  // PIN passed in by the starting intent
	private String errorMessage = "";  // Result or error message of the last registration request

	/**
	 * Static flag to indicate if the MOTPActivity is currently visible to the user.
	 */
	public static boolean activityVisible;

	/**
	 * Number of consecutive taps on the register tab; the other tabs reset it.
	 */
	public int tapCount = 0;

	/**
	 * Index of the selected/current account
	 */
	public int selectedIndex = -1;

	/**
	 * Set when a pairing or registration result was received
	 */
	public boolean 	resultHandled = false;

	/**
	 * What the running scan is for: 1 registers a token, 2 answers a challenge
	 */
	public int scanMode = 0;

	/**
	 * Set while the activity is stopped; page changes are ignored then
	 */
	private boolean		paused = false;

	private boolean		pendingFlag = false;

	/**
	 * Flags indicating if the OTP or Record page is currently displayed
	 */
	public boolean	onOtpPage = false;
	public boolean onRecordPage = false;

	/**
	 * Listener for the OTP tab click event.
	 */
	public View.OnClickListener otpTabListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			tapCount = 0;
			showPage(0);
		}
	};

	/**
	 * Listener for the Record tab click event.
	 */
	public View.OnClickListener recordTabListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			tapCount = 0;
			showPage(13);
		}
	};

	/**
	 * Listener for the Register tab click event.
	 */
	public View.OnClickListener registerTabListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			tapCount += 1;
			showPage(2);
		}
	};

	/**
	 * Listener for the Setting tab click event.
	 */
	public View.OnClickListener settingTabListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			tapCount = 0;
			showPage(3);
		}
	};

	/**
	 * Downloads the file of the currently selected account. The account's own download URL is used,
	 * or else the URL saved in the preferences under its serial number.
	 *
	 * @param accounts The vector of account objects to search and process.
	 */
	private void loadAccountFile(Vector accounts) {
		if (accounts.size() == 0) {
			return;
		}

		int selectedIdx = new PinKeyStore(this).getCounter();
		final Token selectedAccount = (Token) accounts.elementAt(selectedIdx);
		final String serialNumber = selectedAccount.serial;
		String downloadURL = selectedAccount.getLogoUrl();
		// Load account file
		Thread loadAccountFileThread;
		if(downloadURL!=null && downloadURL.length()!=0) {
			loadAccountFileThread = this.createDownloadThread(downloadURL, selectedAccount.serial);
			loadAccountFileThread.start();
			try {
				loadAccountFileThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			downloadURL = prefs.getString(serialNumber, null);
			if(downloadURL==null) {
				return;
			}
			loadAccountFileThread = this.createDownloadThread(downloadURL, serialNumber);
			loadAccountFileThread.start();
			try {
				loadAccountFileThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Extracts and decodes data from a given Intent's URI based on Base64 encoding.
	 *
	 * @param it The Intent containing the URI with encoded data.
	 * @return The decoded string from the URI, or null if decoding fails.
	 */
	private String decodeIntentData(Intent it) {
		if (it != null) {
			Uri uri = it.getData();
			if (uri != null && uri.getAuthority() != null) {
				String str = uri.getAuthority();
				try {
					byte[] arr = Base64.decode(str, Base64.DEFAULT);
					return new String(arr, "UTF-8");
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Determines the next available server number based on the provided account vector.
	 *
	 * @param accounts The vector of account objects containing existing server labels.
	 * @return The next server number to use, incremented from the highest existing server number.
	 */
	private int nextServerNumber(Vector accounts) {
		if (accounts == null)
			return 0;
		int num = 0;
		for (int i = 0; i < accounts.size(); i++) {
			Token a = (Token) accounts.elementAt(i);
			String[] lbls = a.label.split("_");
			if (lbls != null) {
				if (lbls.length == 2) {
					if (lbls[0].equals("Server")) {
						try {
							int value = Integer.parseInt(AppUtils.extractDigits(lbls[1]));
							if (value >= num) {
								num = value+1;
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return num;
	}

	/**
	 * Routes to the appropriate page based on the provided vector of accounts and page string.
	 *
	 * @param accounts A vector containing account data.
	 * @param page A string representing the page to route to.
	 */
	private void routeToPage(Vector accounts, String page) {
		//Initial MOTPEngine
		try {
			motpEngine = new MotpGenerator(this);
		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
			return;
		}

		//Register Account by URL
		if (urlImported == false) {
			final String uri = decodeIntentData(getIntent());
			if (uri != null) {
				int result = registerFromUri(uri);
				if (result == 0) {
					urlImported = true;
				}
			}
		}

		if (page != null && page.equals("PAGE_RECORD")) {
			if (accounts.size() > 0) {
				showPage(13);
			} else {
				showPage(5);
			}
			return;
		} else if (page != null && page.equals("PAGE_REG")) {
			showPage(5);
			return;
		}

		if (accounts.size() > 0) {
			InputStream is = null;
			try {
				selectedIndex = pinStore.getCounter();
				is = openFileInput(MotpGenerator.keyFileName);
				motpEngine.resetKey(((Token) accounts.elementAt(selectedIndex)).key);
				motpEngine.reloadKeys();
				final PushManager manager = new PushManager(this);
				manager.init();
				manager.register(true, new PushManager.PushRegisterCallback() {
					@Override
					public void onSuccess() {
						manager.syncPushIds(accounts);
						TokenStore.saveRecords(MOTPActivity.this, accounts);
					}
					@Override
					public void onFailure(String code, String message) {
					}
				});
				showPage(0);
			} catch (ArrayIndexOutOfBoundsException ex1) {
				ex1.printStackTrace();
				selectedIndex = pinStore.getCounter();
				showPage(5);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				showPage(5);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			showPage(5);
		}
	}

	/**
	 * Checks the scanned challenge against the configured algorithm, computes its OTP and saves both.
	 *
	 * @param account The account to verify.
	 * @param challenge The scanned challenge.
	 */
	private void verifyAndSaveCode(Token account, String challenge) {
		if ("OCRA-1:HOTP-SHA1-6:QN06-T1M".equals(otpAlgorithm)) {
			try {
				Integer.parseInt(challenge);
			} catch (Exception ex) {
				String msg = this.getResources().getText(2131624061).toString();
				dialogHelper.showAlertDialog(msg, null);
				return;
			}

			if (challenge.length() != 6) {
				String msg = this.getResources().getText(2131624256).toString();
				dialogHelper.showAlertDialog(msg, null);
				return;
			}
		}

		if ("OCRA-1:HOTP-SHA1-6:QA64-T1M".equals(otpAlgorithm)) {
			if (challenge.length() < 1 || challenge.length() > 64) {
				String msg = this.getResources().getText(2131624257).toString();
				dialogHelper.showAlertDialog(msg, null);
				return;
			}
		}
		try {
			motpEngine = new MotpGenerator(MOTPActivity.this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		motpEngine.resetKey(account.key);
		String output;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOTPActivity.this);
		if ((account.getDeviceKey() != null && account.getDeviceKey().length() != 0) && (account.getSeed() != null && account.getSeed().length() != 0)) {
			output = motpEngine.computeOcraWithKeys(account.getSeed(), account.getDeviceKey(), "OCRA-1:HOTP-SHA1-6:QN06-T1M", challenge);
			prefs.edit().putString(ChallengeFragment.PREF_CHALLENGE_RECORD, challenge+":"+output).apply();
		} else {
			output = motpEngine.computeOcra(otpAlgorithm, challenge);
			prefs.edit().putString(ChallengeFragment.PREF_CHALLENGE_RECORD, challenge+":"+output).apply();
		}
		showPage(15);
	}

	/**
	 * Registers an account from a JSON object and configures the device for use.
	 *
	 * @param json The JSON object containing the account information and settings required for registration.
	 * @return An integer representing the result of the registration:
	 *         <ul>
	 *           <li>-1: json is null</li>
	 *           <li>-2: invalid activation code</li>
	 *           <li>-3: failed, or the account is saved later by the request callback</li>
	 *           <li>0: success, account saved here</li>
	 *         </ul>
	 * @throws JSONException If there is a parsing error during any JSON data processing.
	 */
	private int registerAccountFromJson(JSONObject json) throws JSONException {
		if (json == null)
			return -1;

		Vector accounts = new Vector();
		try {
			accounts = TokenStore.loadRecords(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		errorCount = 0;
		//ADD account if check OK
		final RegisterPayload payload = new RegisterPayload(json);

		long checkResult = motpEngine.activate(payload.activation) % 10L;

		if (checkResult == 0L) {
			final ProgressDialog progress = dialogHelper.showProgressDialog(getString(2131624209), getString(2131624209));
			String pushId = null;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			final String serial = motpEngine.computeSerial();
			final String deviceId = motpEngine.getFormattedSerial(false);
			Thread thread = null;

			pendingAccount = new Token();
			pendingAccount.label = payload.label;
			pendingAccount.key = payload.activation;
			pendingAccount.serial = serial;
			pendingAccount.kind = 18;
			pendingAccount.flags = Byte.parseByte(payload.typeCode);
			pendingAccount.url = payload.serverUrl;
			pendingAccount.setPushIdHistory(new HashMap());

			prefs.edit().putString(serial, payload.downloadUrl).apply();

			pushId = prefs.getString("PREF_PUSH_ID", null);

			if(payload.encryptedKey!=null && !payload.encryptedKey.equals("null")) {
				pushId = prefs.getString("PREF_PUSH_ID", null);
				if (pushId == null || pushId.equals("0")) {
					dialogHelper.showAlertDialog(getString(2131624101), null);
					if (progress != null)
						progress.dismiss();
					return -3;
				}
				pendingAccount.addPushId(pushId);
				final byte[] pushKey = PinKeyStore.deriveKey(ByteCodec.parseHexBytes(payload.encryptedKey), pushId);
				pendingAccount.deviceInfo = payload.pushInfo;
				pendingAccount.encKey = pushKey;
			}

			if (payload.registerId!=null && !payload.registerId.equals("null")) {
				Token result = findAccountBySn(accounts, serial);
				if (result != null) {
					String errorMsg = serial + getString(2131624235);
					dialogHelper.showAlertDialog(errorMsg, null);
					if (progress != null)
						progress.dismiss();
					return -3;
				}

				final List params = new ArrayList();
				params.add(new BasicNameValuePair("action", "UserRegister"));
				params.add(new BasicNameValuePair("account", payload.account));
				params.add(new BasicNameValuePair("registerId", payload.registerId));
				params.add(new BasicNameValuePair("deviceId", deviceId));
				params.add(new BasicNameValuePair("mobileType", "3"));
				params.add(new BasicNameValuePair("motpSn", serial));
				params.add(new BasicNameValuePair("pushId", pushId));

				RequestTask request = new RequestTask();
				request.setUrl(payload.serverUrl);
				request.setParams(params);
				final Vector finalAccounts = accounts;
				request.callback(new RequestTask.ResultCallback() {
					@Override
					public void onResult(String result) {
						if (progress != null)
							progress.dismiss();
						if (dialogHelper == null)
							dialogHelper = new DialogHelper(MOTPActivity.this);

						if (result == null) {
							errorMessage = MOTPActivity.this.getResources().getText(2131624110).toString() + " : " + payload.serverUrl;
						} else {
							try {
								JSONObject json = new JSONObject(result);
								if (json.getInt("returnCode") != 0)
									errorMessage = "Error code:" + json.getInt("returnCode") + " ," + json.getString("msg");
								else
									errorMessage = "0";
							} catch (JSONException e) {
								e.printStackTrace();
								errorMessage = MOTPActivity.this.getResources().getText(2131623952) + " : " + e.getMessage();
							}
						}

						try {
							if (errorMessage != null && errorMessage.equals("0")) { //success
								skipResume = true;
								payload.serial = pendingAccount.serial;
								Thread thread = MOTPActivity.this.createDownloadThread(payload.downloadUrl, serial);
								thread.start();
								thread.join();
								saveAccount(finalAccounts, pendingAccount, pendingAccount.kind);
								String msg = MOTPActivity.this.getResources().getText(2131623953).toString();
								dialogHelper.showAlertDialog(msg, null);
								errorMessage = null;
								showPage(0);
							} else if (errorMessage != null) {
								String title = MOTPActivity.this.getResources().getText(2131623952).toString();
								errorMessage = ErrorMessageFormatter.formatErrorCode(errorMessage, MOTPActivity.this);
								dialogHelper.showTitledDialog(title, errorMessage, null);
								skipResume = true;
								errorMessage = null;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				return -3;
			}

			final String pushIdCopy = pushId;
			final Runnable registerRunnable =  new Runnable() {
				@Override
				public void run() {
					try {
						if(payload.encryptedKey!=null && !payload.encryptedKey.equals("null")){ //push
							if (pushIdCopy == null) {
								errorMessage = getString(2131624101);
								return;
							}

							pendingAccount.addPushId(pushIdCopy);
							errorMessage = PaymentRequests.registerPush(payload.account, payload.serverUrl, serial, pushIdCopy, deviceId, payload.transactionId);
							if (errorMessage != null) {
								if (errorMessage.equals("0")) {
									final int notificationId = NotificationHelper.nextId(MOTPActivity.this);
									NotificationHelper.show(MOTPActivity.this, notificationId);
								}
								return;
							}
							errorMessage = payload.getDisplayName();
							errorMessage = MOTPActivity.this.getResources().getText(2131624110).toString() + " : " + errorMessage;
						} else {
							errorMessage = PaymentRequests.registerToken(payload.serverUrl, payload.account, "", serial, deviceId, "");
							if (errorMessage != null) {
								if (errorMessage.equals("0")) {
								}
								return;
							}
							errorMessage = payload.getDisplayName();
							errorMessage = MOTPActivity.this.getResources().getText(2131624110).toString() + " : " + errorMessage;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						errorMessage = MOTPActivity.this.getResources().getText(2131623952) + " : " + ex.getMessage();
					}
				}
			};

			thread = new Thread(registerRunnable);

			Token result = findAccountBySn(accounts, serial);
			if (result != null) {
				String errorMsg = serial + getString(2131624235);
				dialogHelper.showAlertDialog(errorMsg, null);
				if (progress != null)
					progress.dismiss();
				return -3;
			}

			thread.start();
			int status = -3;
			try {
				thread.join();
				if (errorMessage != null && errorMessage.equals("0")) { //success
					skipResume = true;
					payload.serial = pendingAccount.serial;
					Thread loadAccountFileThread = this.createDownloadThread(payload.downloadUrl, motpEngine.computeSerial());
					loadAccountFileThread.start();
					loadAccountFileThread.join();
					saveAccount(accounts, pendingAccount, pendingAccount.kind);
					String msg = this.getResources().getText(2131623953).toString();
					dialogHelper.showAlertDialog(msg, null);
					errorMessage = null;
					status = 0;
					showPage(0);
				} else if (errorMessage != null) {
					String title = this.getResources().getText(2131623952).toString();
					errorMessage = ErrorMessageFormatter.formatErrorCode(errorMessage, this);
					dialogHelper.showTitledDialog(title, errorMessage, null);
					skipResume = true;
					errorMessage = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (progress != null)
				progress.dismiss();
			return status;

		} else {
			return -2;
		}
	}

	/**
	 * Registers a new account from a URI and performs the necessary setup and verification steps.
	 *
	 * @param uri The URI containing the account and configuration information for registration.
	 * @return 0 when the account was added, otherwise the status code of the parsed URI
	 *         (-1 for a URI that cannot be parsed).
	 */
	private int registerFromUri(final String uri) {
		if (uri == null) {
			return -1;
		}

		final MotpUriParser parser = new MotpUriParser(uri);

		int status = parser.getStatusCode();
		if (status == -1) {
			return status;
		}

		errorCount = 0;

		// add account
		final String serverUrl = parser.getServerUrl();
		final String activationCode = parser.getActivationCode();
		final String account = parser.getAccount();

		if(parser.getChangeDevice() != -1){
			if(parser.getChangeDevice() == 1){
				prefs.edit().putBoolean("enableChangeDevice", true).apply();
			}
			else {
				prefs.edit().putBoolean("enableChangeDevice", false).apply();
			}
		}

		Vector accounts = new Vector();
		try {
			accounts = TokenStore.loadRecords(this);
		} catch (Exception ex) {
			accounts = new Vector();
		}

		String errorMsg = null;
		long checkResult = motpEngine.activate(activationCode) % 10L;
		if (checkResult == 0L) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						final String serial = motpEngine.computeSerial();
						final String deviceId = motpEngine.getFormattedSerial(false);

						switch (parser.getType()) {
							case 0:
								//seed
								final String seed = parser.getSeed();
								byte[] sdBytes = parser.getSeedBytes();
								if (sdBytes == null)
									sdBytes = new byte[12];
								final byte[] data = AppUtils.copyBytes(sdBytes, 0);

								String sd = ByteCodec.toHexString(data);
								pendingAccount = new Token();
								errorMessage = PaymentRequests.registerToken(serverUrl, account, seed, serial, deviceId, sd);
								if (errorMessage != null) {
									if (errorMessage.equals("0")) {
										pendingAccount.key = activationCode;
										pendingAccount.serial = serial;
										pendingAccount.kind = 18;
									}
									return;
								}
								String host = new URL(serverUrl).getHost();
								errorMessage = MOTPActivity.this.getResources().getText(2131624110).toString() + " : " + host;
								break;
							case 1:
								final byte[] pushKeyBytes = parser.getPushKeyBytes();
								final String pushSecret = parser.getPushSecret();
								final String label = parser.getLabel();
								final String pushAccountId = parser.getExtra();
								final byte flags = parser.getFlags();

								// Prepare the account
								pendingAccount = new Token();
								pendingAccount.label = label;
								pendingAccount.setPushIdHistory(new HashMap());

								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOTPActivity.this);

								String pushId =  prefs.getString("PREF_PUSH_ID", null);
								if (pushId == null) {
									errorMessage = getString(2131624101);
									return;
								}
								pendingAccount.addPushId(pushId);

								errorMessage = PaymentRequests.registerPush(account, serverUrl, serial, pushId, deviceId, pushAccountId);
								if (errorMessage != null) {
									if (errorMessage.equals("0")) {
										final byte[] pushKey = PinKeyStore.deriveKey(pushKeyBytes, pushId);
										pendingAccount.deviceInfo = pushSecret;
										pendingAccount.encKey = pushKey;
										pendingAccount.key = activationCode;
										pendingAccount.serial = serial;
										pendingAccount.flags = flags;
										pendingAccount.kind = 18;
										final int notificationId = NotificationHelper.nextId(MOTPActivity.this);
										NotificationHelper.show(MOTPActivity.this, notificationId);
									}
									return;
								}
								host = new URL(serverUrl).getHost();
								errorMessage = MOTPActivity.this.getResources().getText(2131624110).toString() + " : " + host;
								break;
							default:
								break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						errorMessage = MOTPActivity.this.getResources().getText(2131623952) + " : " + ex.getMessage();
					}
				}
			};

			String serialKey = motpEngine.computeSerial();

			Token result = findAccountBySn(accounts, serialKey);
			if (result != null) {
				errorMsg = serialKey + getString(2131624235);
				dialogHelper.showAlertDialog(errorMsg, null);
				return status;
			}

			thread.start();
			try {
				thread.join();
				if (errorMessage != null && errorMessage.equals("0")) {
					skipResume = true;
					saveAccount(accounts, pendingAccount, pendingAccount.kind);
					String msg = this.getResources().getText(2131623953).toString();
					dialogHelper.showAlertDialog(msg, null);
					errorMessage = null;
					showPage(0);
					return 0;
				} else if (errorMessage != null && !errorMessage.isEmpty()) {
					String title = this.getResources().getText(2131623952).toString();
					errorMessage = ErrorMessageFormatter.formatErrorCode(errorMessage, this);
					dialogHelper.showTitledDialog(title, errorMessage, null);
					skipResume = true;
					errorMessage = null;
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		} else {
			errorMsg = this.getResources().getText(2131624089).toString();
			dialogHelper.showAlertDialog(errorMsg, null);
		}

		return status;
	}

	/**
	 * Displays an error message based on the content of the scanned result and the error count
	 *
	 * @param result The barcode scan result
	 */
	private void showScanError(String result) {
		String msg;
		if (errorCount < 3) {
			errorCount++;
			msg = this.getString(2131624061);
			if (result.contains("itunes.apple.com") == true || result.contains("play.google.com") == true) {
				msg = this.getString(2131624145);
			}
		} else {
			msg = this.getString(2131624062);
		}
		dialogHelper.showAlertDialog(msg, null);
	}

	/**
	 * Creates a thread that downloads a file from the given URL
	 *
	 * @param url The URL to download the file from
	 * @param fName The file name to save the downloaded file
	 * @return A new Thread instance responsible for downloading the file
	 */
	private Thread createDownloadThread(final String url, final String fName) {
		return new Thread() {
			@Override
			public void run() {
				InputStream is = null;
				try {
					if (url == null || url.length() == 0) {
						return;
					}
					URL url1 = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Accept-Encoding", "identity");
					conn.connect();
					is = conn.getInputStream();
					byte[] buffer = new byte[256];
					try (FileOutputStream os = openFileOutput(fName, Context.MODE_PRIVATE)) {
						int bytesRead = -1;
						while ((bytesRead = is.read(buffer)) != -1) {
							os.write(buffer, 0, bytesRead);
						}
						os.flush();
					}
					conn.disconnect();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
	}
	
	/**
	 * Handles page navigation based on the page code.
	 *
	 * @param page 0 OTP, 2 info, 3 settings, 5 register, 11 server list, 13 records,
	 *             14 challenge, 15 challenge OTP
	 */
	public void showPage(int page) {
		if (paused) {
			return;
		}
		onOtpPage = false;
		onRecordPage = false;
		Fragment fragment = null;
		String fragTag = null;

		switch (page) {
			case 0:
				onOtpPage = true;
				highlightTab(0);
				fragment = new PushTokenFragment();
				fragTag = "OTPFragment";
				break;
			case 13:
				onRecordPage = true;
				highlightTab(1);
				fragment = new PushHistoryFragment();
				fragTag = "RecordFragment";
				break;
			case 3:
				highlightTab(3);
				fragment = new SettingsFragment();
				fragTag = "SettingFragment";
				break;
			case 5:
				highlightTab(2);
				fragment = new RegisterTokenFragment();
				fragTag = "RegisterFragment";
				break;
			case 2:
				highlightTab(2);
				fragment = new TokenFragment();
				fragTag = "InfoFragment";
				break;
			case 14:
				highlightTab(0);
				fragment = new ChallengeFragment();
				fragTag = "ChallengeFragment";
				break;
			case 15:
				highlightTab(0);
				fragment = new ChallengeOtpFragment();
				fragTag = "ChallengeOTPFragment";
				break;
			case 11:
				highlightTab(3);
				fragment = new TokenManageFragment();
				fragTag = "ServerListFragment";
				break;
			default:
				break;
		}

		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			Fragment currentFragment = fragmentManager.findFragmentByTag(fragTag);

			if (currentFragment != null) {
				// two transactions: detach and attach in one leave the fragment as it is
				fragmentManager.beginTransaction().detach(currentFragment).commit();
				fragmentTransaction.attach(currentFragment);
			} else {
				fragmentTransaction.replace(R.id.content_frame, fragment, fragTag);
			}
			fragmentTransaction.commit();
		}
	}

	/**
	 * Finds the first account in the vector that has the given serial number.
	 *
	 * @param accounts A vector containing account data.
	 * @param sn The serial number to search for.
	 * @return The first matching account or null if no match is found.
	 */
	public Token findAccountBySn(Vector accounts, String sn) {
		Enumeration elements = accounts.elements();
		while (elements.hasMoreElements()) {
			Token account = (Token) elements.nextElement();
			if (account.serial.equals(sn)) {
				return account;
			}
		}
		return null;
	}

	/**
	 * Highlights the specified tab by adjusting its icon and text color, while resetting the others.
	 *
	 * @param tab The index of the tab to highlight.
	 */
	public void highlightTab(int tab) {
		int colorAccent = getResources().getColor(2131034154);
		int colorGray = getResources().getColor(2131034153);

		otpIcon.setImageResource(2131165279);
		recordIcon.setImageResource(2131165285);
		infoIcon.setImageResource(2131165277);
		settingIcon.setImageResource(2131165289);
		otpLabel.setTextColor(colorGray);
		recordLabel.setTextColor(colorGray);
		infoLabel.setTextColor(colorGray);
		settingLabel.setTextColor(colorGray);

		switch (tab) {
			case 0:
				otpIcon.setImageResource(2131165280);
				otpLabel.setTextColor(colorAccent);
				break;
			case 1:
				recordIcon.setImageResource(2131165286);
				recordLabel.setTextColor(colorAccent);
				break;

			case 2:
				infoIcon.setImageResource(2131165278);
				infoLabel.setTextColor(colorAccent);
				break;

			case 3:
				settingIcon.setImageResource(2131165290);
				settingLabel.setTextColor(colorAccent);
				break;
			default:
				break;
		}
	}

	/**
	 * Saves a new account to the list of accounts and selects it.
	 *
	 * @param accounts The list of accounts to save the new account to.
	 * @param account The new account to save.
	 * @param type The type of the account to save.
	 * @return Always 0.
	 */
	public int saveAccount(Vector accounts, Token account, byte type) {
		if (account.label == null)
			account.label = "Server_" + nextServerNumber(accounts);

		Token copy = account.clone();
		copy.kind = type;
		accounts.addElement(copy);
		TokenStore.saveRecords(this, accounts);
		selectedIndex = accounts.size() - 1;
		pinStore.setCounter(selectedIndex);
		return 0;
	}

	/**
	 * Opens the detailed record activity based on the type of the push record (OD or SI).
	 *
	 * @param pushRecord The push record containing the type and other relevant information.
	 */
	public void openRecordDetail(PushRecord pushRecord) {
		Intent intent;
		if (pushRecord.getType() == 0) { // OD
			intent = new Intent(this, RecordODActivity.class);
		} else { // SI
			intent = new Intent(this, RecordSIActivity.class);
		}
		intent.putExtra("pushRecord", pushRecord);
		startActivity(intent);
	}

	/**
	 * Handles pairing and registration results and the result of a barcode scan
	 *
	 * @param requestCode The request code passed to the barcode scanning activity
	 * @param resultCode The result code returned by the started activity
	 * @param intent The Intent that carries the result data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(dialogHelper == null){
			dialogHelper = new DialogHelper(this);
		}
		paused = false;
		Vector accounts;
		try {
			accounts = TokenStore.loadRecords(this);
		} catch (Exception ex) {
			accounts = new Vector();
		}
		int index = 0;
		if (resultCode == 20) {
			index = 14;
			showPage(index);
			skipResume = true;
			resultHandled = true;
			return;
		} else if (resultCode == 21) {
			index = 5;
			showPage(index);
			skipResume = true;
			resultHandled = true;
			return;
		}
		String contents;
		try {
			String errMsg = null;
			switch (scanMode) {
				case 2:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
						if(intent == null)
							return;
						else {
							contents = intent.getStringExtra("data");
						}
					} else {
						IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
						if (scanResult != null) {
							contents = scanResult.getContents();
						} else {
							contents = null;
						}
					}
					if (contents != null) {
						PairParser res = new PairParser(contents);
						index = res.parse();
						if (index == 0) {
							errorCount = 0;
							String suite = res.getFirst();
							String challenge = res.getSecond();
							otpAlgorithm = suite;
							int counter = new PinKeyStore(this).getCounter();
							if (accounts.size() <= counter) {
								return;
							}
							Token account = (Token) accounts.elementAt(counter);
							verifyAndSaveCode(account, challenge);
							skipResume = true;
							break;
						} else if (++errorCount < 3) {
							errMsg = this.getResources().getString(2131624061);
						} else {
							errMsg = this.getResources().getString(2131624062);
						}
						dialogHelper.showAlertDialog(errMsg, null);
					} else {
						skipResume = true;
					}
					return;
				case 1:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
						if(intent == null)
							return;
						else {
							contents = intent.getStringExtra("data");
						}
					} else {
						IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
						if (scanResult != null) {
							contents = scanResult.getContents();
						} else {
							contents = null;
						}
					}
					if (contents == null) {
						skipResume = true;
						return;
					}
					final String data = URLDecoder.decode(contents);
					try {
						index = registerAccountFromJson(new JSONObject(data));
					} catch (JSONException je) {
						index = registerFromUri(data);
						je.printStackTrace();
					}
					if (index == -1) {
						showScanError(data);
						return;
					} else if (index == -2) {
						errorCount = 0;
						errMsg = this.getResources().getString(2131624089);
						dialogHelper.showAlertDialog(errMsg, null);
						return;
					}
					break;
			}
		} catch (IllegalArgumentException iae){
			dialogHelper.showAlertDialog(getString(2131624188), null);
		} catch (Exception ex) {
			dialogHelper.showAlertDialog(getString(2131624200) + ex.getLocalizedMessage(), null);
		}
	}

	/**
	 * Overrides the default back button behavior. If the OTP page is currently showing,
	 * the activity will finish; otherwise, the user will be navigated to the OTP page
	 */
	@Override
	public void onBackPressed() {
		if (onOtpPage) {
			finish();
		} else {
			showPage(0);
		}
	}

	/**
	 * Called when the activity is starting. Initializes UI components, event listeners,
	 * and performs essential checks and configurations required for MOTP functionality.
	 *
	 * @param savedInstanceState Bundle containing saved state information, if available.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!AppUtils.isScreenshotEnabled(this))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(2131427359);
		PushAgent.getInstance(this).onAppStart();

		//Initial tab
		otpIcon = (ImageView) this.findViewById(R.id.icoOTP);
		recordIcon = (ImageView) this.findViewById(R.id.icoR);
		infoIcon = (ImageView) this.findViewById(R.id.icoInfo);
		settingIcon = (ImageView) this.findViewById(R.id.icoSetting);
		otpTab = (LinearLayout) this.findViewById(R.id.otpTab);
		recordTab = (LinearLayout) this.findViewById(R.id.recordTab);
		registerTab = (LinearLayout) this.findViewById(R.id.registerTab);
		settingTab = (LinearLayout) this.findViewById(R.id.settingTab);
		otpLabel = (TextView) this.findViewById(R.id.labelOTP);
		recordLabel = (TextView) this.findViewById(R.id.labelR);
		infoLabel = (TextView) this.findViewById(R.id.labelInfo);
		settingLabel = (TextView) this.findViewById(R.id.labelSetting);

		otpTab.setOnClickListener(otpTabListener);
		recordTab.setOnClickListener(recordTabListener);
		registerTab.setOnClickListener(registerTabListener);
		settingTab.setOnClickListener(settingTabListener);

		dialogHelper = new DialogHelper(this);
		pinStore = new PinKeyStore(this);

		onRecordPage = false;

		prefs = PreferenceManager.getDefaultSharedPreferences(MOTPActivity.this);
		prefs.edit().putBoolean("alreadyShowCheckNotificationPermission", false).apply();

		try {
			Vector accounts = TokenStore.loadRecords(this);
			loadAccountFile(accounts);
		} catch (Exception ignored) {

		}

		if(!AppUtils.isAutoTimeEnabled(this)){
			dialogHelper.showResourceDialog(2131624240,
					2131624104, 2131624116,
					new DialogInterface.OnClickListener() {
						 @Override
						 public void onClick(DialogInterface dialog, int which) {
							 if (which == DialogInterface.BUTTON1) {
								 startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
							 }
							 dialog.dismiss();
					 }
					});
		}
	}
	/**
	 * Called when the activity is being destroyed. Clears the pending PIN.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		pendingPin = null;
	}

	/**
	 * Called when the activity is paused. Dismisses any active dialogs and releases the dialog helper.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(dialogHelper != null){
			dialogHelper.dismissDialog();
			dialogHelper = null;
		}
	}

	/**
	 * Handles the resume lifecycle of the activity
	 * Manages navigation to specific pages based on intent data and application state
	 */
	@Override
	public void onResume() {
		super.onResume();
		dialogHelper = new DialogHelper(this);
		activityVisible = true;
		String page;
		if (skipResume) { //result is OK, skip resume flow
			skipResume = false;
			return;
		}

		Intent intent = this.getIntent();
		String pin = intent.getStringExtra("INTENT_KEY_PIN");
		page = intent.getStringExtra("PAGE");
		String extraData = intent.getStringExtra("REG_DATA");

		if (onRecordPage) { // Stay on the record page
			return;
		}

		if (pin != null) {
			pendingPin = pin;
		}

		Vector accounts = null;
		try {
			accounts = TokenStore.loadRecords(this);
		} catch (Exception e) {
			accounts = new Vector();
		}

		routeToPage(accounts, page);

		if (page != null && page.equals("PAGE_REG")) {
			if (extraData != null) {
				intent.removeExtra("REG_DATA");
				try {
					registerAccountFromJson(new JSONObject(extraData));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called when the activity is starting to be visible to the user. Sets the paused flag to false
	 * indicating that the activity is active and ready for interaction
	 */
	@Override
	public void onStart() {
		super.onStart();
		paused = false;
	}

	/**
	 * Called when the activity is no longer visible to the user. Sets the paused flag to true
	 * and updates the activityVisible flag to indicate that the activity is not currently active.
	 */
	@Override
	public void onStop() {
		super.onStop();
		paused = true;
		activityVisible = false;
	}
}
