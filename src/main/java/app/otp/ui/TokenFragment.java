/*
 * Shows the one-time code for the token picked by the PinKeyStore counter and keeps it current.
 * onAttach stores the host activity, then onActivityCreated builds the generator, loads the
 * tokens, fills in the serial and change texts, draws the first code and starts a RefreshTimer.
 * Each finished timer schedules the next one and redraws, and onStop cancels whichever timer is
 * pending. If the tokens fail to load while a PIN exists, the host is replaced by PIN entry, and a
 * tap count of ten or more opens a device-info dialog.
 */
package app.otp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.payment.DialogHelper;
import com.miterio.controller.InputPINActivity;
import com.miterio.controller.MOTPActivity;
import com.miterio.controller.R;
import app.otp.PinKeyStore;
import androidx.core.content.PermissionChecker;
import app.motp.MotpGenerator;
import app.motp.PreferenceIndex;
import app.motp.TokenStore;
import registration.Token;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class TokenFragment extends Fragment {
	/**
	 * Null until onAttach runs; every view lookup and system service call in this class goes
	 * through it.
	 */
	public MOTPActivity activity;

	/**
	 * Raw Vector of Token records from TokenStore; it stays null if loading throws.
	 */
	public Vector tokens;
	public MotpGenerator generator;
	public PinKeyStore pinManager;
	public PreferenceIndex timeCounter;
	private Button menuButton;
	private TextView pushIdText;
	public DialogHelper dialogs;

	/**
	 * Set from the chosen token's key length and passed as the length argument to both generator
	 * calls; it stays 0 if no token is chosen.
	 */
	private int codeLength;

	/**
	 * The single pending timer, or null; written by scheduleRefresh and cleared by onFinish and
	 * onStop.
	 */
	public RefreshTimer refreshTimer;

	// Regenerates the displayed code once the current period has run out.
	private class RefreshTimer extends CountDownTimer {

		/**
		 * Kept so that every refresh in the chain redraws the same token.
		 */
		private Token token;

		public RefreshTimer(Token token, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

			this.token = token;
		}

		@Override
		public void onFinish() {
			// Cleared before rescheduling, so that onStop never cancels a timer that has already
			// finished.
			refreshTimer = null;

			scheduleRefresh(token);
			showCode(token, new Date());
		}

		@Override
		public void onTick(long unused) {
		}
	};

	/**
	 * Needs generator and timeCounter, so it only works after onActivityCreated has created both.
	 */
	private void scheduleRefresh(Token token) {
		int extraPeriods;
		final int secs;

		// seconds left until the next period boundary
		extraPeriods = timeCounter.getIndex();
		// extraPeriods counts extra whole periods from timeCounter. With none and 45 seconds into the
		// minute, this gives 60 - 45 = 15 seconds; with one it gives 120 - 45 = 75.
		secs = (extraPeriods + 1) * 60 - (generator.getCurrentSeconds() % 60);

		// A delay of 15 seconds becomes 15000 ms, with a tick interval of one second.
		refreshTimer = new RefreshTimer(token, secs * 1000, 1000L);
		refreshTimer.start();
	}

	private void showCode(Token token, Date now) {
		TextView codeTxt;
		TextView timeTxt;

		codeTxt = (TextView)activity.findViewById(R.id.code);
		timeTxt = (TextView)activity.findViewById(R.id.timeoutBarTxt);

		String response = "";
		// A code is made from the token only when both seed and device key are non-empty; otherwise
		// the generator's default code is shown.
		if ((token.getDeviceKey() != null) && (token.getDeviceKey().length() != 0) &&
				(token.getSeed() != null) && (token.getSeed().length() != 0)) {
			// The 0 is passed to both generators as the same fixed argument, and now is the moment
			// the code is made for.
			response = generator.generateChallengeOtpAt(token.getSeed(), token.getDeviceKey(), now, 0, codeLength);
		}
		else {
			response = generator.generateOtpAt(now, 0, codeLength);
		}

		codeTxt.setText(response);

		// The timeout label is refreshed together with each new code.
		timeTxt.setText(generator.getTimeoutText());
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	/**
	 * Shows the send-to-mail row, makes the push ID copy itself to the clipboard on click, and
	 * opens a dialog listing serials derived from the Android ID and IMEI plus the current time
	 * text.
	 */
	public void showDeviceInfo(){
		((LinearLayout)activity.findViewById(R.id.rl4SendToMail)).setVisibility(View.VISIBLE);
		pushIdText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				android.content.ClipboardManager cmb = (android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
				cmb.setPrimaryClip(ClipData.newPlainText("text", pushIdText.getText().toString()));
				Toast.makeText(activity, "已經複製到剪貼簿", Toast.LENGTH_LONG).show();
			}
		});
		String ANDROID_ID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String IMEI = null;
		// The IMEI is read only with READ_PHONE_STATE granted; a SecurityException leaves it
		// empty, which prints "No IMEI".
		if(PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
			IMEI = "";
			try {
				IMEI = telephonyManager.getDeviceId();
			}catch (SecurityException e){

			}
		}
		String infoMsg = "";
		try {
			new MotpGenerator(activity);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(ANDROID_ID != null && ANDROID_ID.length() > 0){
			// Uses the generator field from onActivityCreated, so this needs setup to have passed
			// generator creation.
			infoMsg += "AndroidID = " + generator.extractSerialFrom(ANDROID_ID).toString() + "\n";
		}else{
			infoMsg += "No Android ID\n";
		}
		if(IMEI !=null && IMEI.length() > 0){
			infoMsg += "IMEI = " + generator.extractSerialFrom(IMEI).toString()  + "\n";
		}else{
			infoMsg += "No IMEI\n";
		}
		infoMsg += "當前 = " + generator.getTimeText(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(infoMsg);
		builder.show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		pushIdText = activity.findViewById(R.id.pushId);
		menuButton = activity.findViewById(R.id.menuButton);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showPage(0);
			}
		});

		timeCounter = new PreferenceIndex(activity);

		TextView serialText = (TextView)activity.findViewById(R.id.serial);
		TextView changeText = (TextView)activity.findViewById(R.id.change);

		// Without a generator, setup stops here with no token shown and no timer running.
		try {
			generator = new MotpGenerator(activity);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		this.pinManager = new PinKeyStore(activity);
		// The counter must be below the token count, since elementAt throws for an index out of
		// range.
		int idx = this.pinManager.getCounter();

		try {
			tokens = TokenStore.loadRecords(activity);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Without a stored PIN a null list falls through to the next check, which just returns.
		if ((tokens == null) && this.pinManager.hasPin()) {
			Intent InputPINIntent = new Intent(activity, InputPINActivity.class);
			activity.startActivity(InputPINIntent);
			activity.finish();

			return;
		}

		// With no token to show, setup stops here as well.
		if (tokens == null || tokens.size() == 0) {
			return;
		}

		Token token = (Token) tokens.elementAt(idx);

		generator.resetKey(token.key);
		// A six-character key therefore gives a codeLength of 6.
		codeLength = token.key.length();

		String serialTxt;
		String changeTxt;
		// A token with a seed supplies its own serial and time text; otherwise the generator
		// computes them from the key set above.
		if ((token.getSeed() != null) && (token.getSeed().length() != 0)) {
			serialTxt = token.serial;
			changeTxt = token.getTimeText();
		}
		else {
			serialTxt = generator.computeSerial();
			changeTxt = generator.getTimeText(true);
		}

		serialText.setText(serialTxt);
		changeText.setText(changeTxt);

		// The first code is drawn at once, and the timer then covers the rest of the current
		// period.
		showCode(token, new Date());
		scheduleRefresh(token);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String pushId = prefs.getString("PREF_PUSH_ID",null);
		// With the push ID view gone, the push ID, device info and screenshot toggle are all
		// skipped.
		if(pushIdText.getVisibility() == View.GONE){
			return;
		}
		pushIdText.setText(pushId);
		// Device info opens on every tap count of ten or more, but the SCREENSHOT flag flips only
		// at exactly ten, for example from false to true, and the toast asks for a restart.
		if(activity.tapCount >= 10){
			showDeviceInfo();
			if(activity.tapCount == 10){
				final boolean screenShotEnable = prefs.getBoolean("SCREENSHOT",false);
				SharedPreferences.Editor edt = prefs.edit();
				if(screenShotEnable){
					edt.putBoolean("SCREENSHOT",false).apply();
					Toast.makeText(getActivity(),"Screenshot is disable,Please Restart APP.",Toast.LENGTH_SHORT).show();
				}else{
					edt.putBoolean("SCREENSHOT",true).apply();
					Toast.makeText(getActivity(),"Screenshot is enable,Please Restart APP.",Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
		return inflater.inflate(R.layout.token_fragment, container, false);
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		// The host must be an MOTPActivity, or this cast throws ClassCastException.
		activity = (MOTPActivity) act;
		this.dialogs = new DialogHelper(activity);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Cancelling stops a pending onFinish from drawing or rescheduling while stopped; onResume
		// does not start a new timer.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}
}
