/*
 * Shows one stored PushRecord from the pushRecord parcelable extra: the title always, and the OTP
 * only for type 0 records. Screenshots are blocked unless AppUtils allows them, and the close
 * button and Back both just finish.
 */
package com.miterio.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.miterio.gcm.PushRecord;

import app.payment.AppUtils;

public class RecordODActivity extends Activity {

	public void closeActivity() {

		finish();
	}

	@Override
	public void onBackPressed() {

		closeActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        if (!AppUtils.isScreenshotEnabled(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

		setContentView(R.layout.push_record);

		Intent intent = getIntent();
		PushRecord data = intent.getParcelableExtra("pushRecord");

		TextView titleLabel = (TextView) findViewById(R.id.label_title);
		TextView messageLabel = (TextView) findViewById(R.id.label_otp);

		titleLabel.setText(data.getTitle());

		// Other types leave label_otp as the layout sets it.
		if (data.getType() == 0) {

			String raw = "<html><body>OTP : $$$$$$</body></html>";
			// The OTP replaces the $$$$$$ marker and goes through Html.fromHtml with the rest, so
			// OTP 123456 shows as "OTP : 123456".
			raw = raw.replace("$$$$$$", data.getOtp());
			Spanned content = Html.fromHtml(raw);
			messageLabel.setText(content);
		}

		Button closeButton = (Button) findViewById(R.id.btn_close);
		closeButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				closeActivity();
			}
		});
	}
}
