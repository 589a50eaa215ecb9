/*
 * Shows an intro screen with change and cancel buttons. The change button launches
 * ChangeDeviceActivity for a result. A 106 result is passed back to this screen's own caller and
 * the screen closes, while 107 shows a failure dialog and keeps the screen open.
 */
package com.miterio.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import app.payment.AppUtils;
import app.payment.DialogHelper;

public class ChangeDeviceInfoActivity extends Activity{
	private Button changeButton, cancelButton;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The check is on the result code, not the request code. Any other result, such as
		// RESULT_CANCELED after a back press, is ignored.
		if (resultCode==106) {
			setResult(106);
			finish();
		} else if (resultCode==107) {
			DialogHelper dialogHelper = new DialogHelper(this);
			dialogHelper.showInfoDialog(R.string.cdi_change_success_title, R.string.cdi_change_success_failed_msg, null);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!AppUtils.isScreenshotEnabled(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, 
				WindowManager.LayoutParams.FLAG_SECURE);
		}

		setContentView(R.layout.activity_change_device);
		
		changeButton = (Button) findViewById(R.id.cd_change_button);
		cancelButton = (Button) findViewById(R.id.cd_cancel_button);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		changeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChangeDeviceInfoActivity.this, ChangeDeviceActivity.class);
				// onActivityResult does not check request code 106; only the result code decides
				// what happens.
				startActivityForResult(intent, 106);
			}
		});
	}

}
