/*
 * Shows a received push message and saves it. onCreate takes the PIN from the intent when a PIN is
 * set up. showPushDetails then reads the serialized PushMessage stored under "PushData", shows its
 * title and payload, and stores a PushRecord built from it. The view button opens MOTPActivity on
 * its record page in a new, cleared task and hands over the same PIN.
 */
package com.miterio.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.motp.TokenStore;
import app.otp.PinKeyStore;
import app.payment.AppUtils;
import app.payment.DialogHelper;

import com.miterio.gcm.PushRecord;

import push.PushMessage;
import push.PushRecordStore;

import java.util.Date;
import java.util.Vector;

public class PushODActivity extends Activity{
	private DialogHelper dialogHelper;
	private TextView headerText;
	private String pin = null;
	private PushRecord pushRecord;
	private Vector registrations;
	private PinKeyStore store = null;
	
	private void showPushDetails() {
		Intent intent = getIntent();
		TextView msg = (TextView) findViewById(R.id.pod_message);
		String titleStr = intent.getStringExtra("title");
		Bundle bundle = intent.getExtras();
		PushMessage push = (PushMessage)bundle.getSerializable("PushData");

		// Without a PushMessage, the layout keeps its default text, no record is saved and the
		// view button gets no listener.
		if(push == null) {
			return;
		}
		((TextView) findViewById(R.id.pod_title)).setText(titleStr);
		msg.setText(getString(R.string.push_message) + push.payload);
		
		Date d = new Date();
		
		pushRecord = new PushRecord();
		// The creation time is the moment this screen builds the record, in epoch milliseconds.
		pushRecord.setCreatedAt(d.getTime());
		pushRecord.setSerial(push.serialNumber);
		pushRecord.setFlag(push.flag);
		pushRecord.setType(0);
		pushRecord.setOtp(push.payload);
		pushRecord.setTitle(titleStr);
		pushRecord.setPgUrl(push.url);
		pushRecord.setManual(push.isManual());
		PushRecordStore pushRecordStore = new PushRecordStore(this
			.getApplicationContext());

		// A record is added on every onCreate that finds a PushMessage in the intent.
		pushRecordStore.addRecord(pushRecord);
		Button view = (Button) findViewById(R.id.pod_viewbtn);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PushODActivity.this.openRecordPage();
			}
		});
	}
	
	public void openRecordPage() {
		Intent intent = new Intent(this, MOTPActivity.class);
		intent.putExtra("PAGE", "PAGE_RECORD");
		intent.putExtra("INTENT_KEY_PIN", this.pin);
		// NEW_TASK with CLEAR_TASK removes everything in the task before MOTPActivity starts, so
		// back does not return here.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!AppUtils.isScreenshotEnabled(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, 
				WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		setContentView(R.layout.activity_push_od);
		store = new PinKeyStore(this.getApplicationContext());
		try {
			// A failure to load the records is only logged, and the screen carries on.
			registrations = TokenStore.loadRecords(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		dialogHelper = new DialogHelper(this);
		headerText = (TextView) findViewById(R.id.pod_header);
		Intent intent = getIntent();
		
		// The intent PIN is read only when a PIN is set up; otherwise pin stays null and is passed
		// on as null. The same intent value goes to verifyPin and becomes MOTPActivity.pendingPin.
		if (store.hasPin()) {
			this.pin = intent.getStringExtra("INTENT_KEY_PIN");
			store.verifyPin(this.pin);
			MOTPActivity.pendingPin = this.pin;
		}
		
		showPushDetails();
	}
}
