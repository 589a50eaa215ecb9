/*
 * Runs the screen that moves the account to another device, as the view half of a presenter pair.
 * onCreate builds a ChangeDevicePresenter, binds the widgets and starts it. The presenter then
 * calls back into showQrCode, updateProgress, requestLocationPermission and the result methods.
 * Lifecycle events are passed on to the presenter as pause, resume and release. The activity
 * finishes with result 106 on success or 107 on failure, and the launching screen reads these
 * codes in onActivityResult.
 */
package com.miterio.controller;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.payment.AppUtils;
import app.payment.DialogHelper;
import app.payment.ServerException;

import changedevice.ChangeDevicePresenter;
import changedevice.ChangeDeviceView;

import model.DeviceInfo;

import java.io.IOException;

import org.json.JSONException;

import androidx.core.app.ActivityCompat;

public class ChangeDeviceActivity extends Activity implements ChangeDeviceView {
	private ChangeDevicePresenter presenter;
	private Button cancelButton;
	private DialogHelper dialogHelper;

	/**
	 * These fields are package-private rather than private so that ProgressRunnable can change
	 * these views directly from its run method.
	 */
	TextView hintText, statusText;
	ImageView qrImage;
	ProgressBar progressBar;

	private void bindViews() {
		hintText = (TextView)findViewById(R.id.cdi_hint_text);
		qrImage = (ImageView) findViewById(R.id.cdi_qr_image);
		cancelButton = (Button) findViewById(R.id.cdi_cancel_button);
		progressBar = (ProgressBar)findViewById(R.id.cdi_progressbar);
		statusText = (TextView)findViewById(R.id.cdi_status_text);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	public void close() {
		finish();
	}

	@Override
	public void showChangeResult(final DeviceInfo deviceInfo) {
		// The dialog is posted with runOnUiThread so it is shown on the main thread, whichever
		// thread the presenter calls from.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String title = getResources().getString(R.string.cdi_change_success_title); 
				// The device count fills the format placeholder in the success message string.
				String message = getResources().getString(R.string.cdi_change_success_msg, deviceInfo.getDeviceCount()); 
				dialogHelper.showTitledDialog(title, message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						finish();
					}
				});
			}
		});
	}

	@Override
	public void showQrCode(final Bitmap qrBitmap) {
		// This call is not posted through runOnUiThread, so the caller must already be on the main
		// thread when it sets the image.
		qrImage.setImageBitmap(qrBitmap);
	}

	@Override
	public void onChangeSucceeded() {
		// ChangeDeviceInfoActivity checks for 106 as the success code and passes it on to its own
		// caller.
		setResult(106);
		finish();
	}

	@Override
	public void requestLocationPermission() {
		dialogHelper.showConfirmDialog(R.string.l_title, R.string.cdi_need_location, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// onRequestPermissionsResult matches request code 102 and restarts the presenter
				// only when the permission is granted.
				ActivityCompat.requestPermissions(ChangeDeviceActivity.this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 102);
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
	}

	@Override
	public void onChangeFailed() {
		// Result 107 makes the launching screen show its failure dialog.
		setResult(107);
		finish();
	}

	@Override
	public void updateProgress(int messageID, int progress) {
		// Each update gets its own ProgressRunnable, which carries the target value and the status
		// string resource and runs on the main thread.
		runOnUiThread(new ProgressRunnable(this, progress, messageID));
	}

	@Override
	public void showDeviceExpired() {
		dialogHelper.showInfoDialog(R.string.error, R.string.cdi_device_expired, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				finish();
			}
		});
	}  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE blocks screenshots and screen recording of this screen, including the QR
		// code, unless the app's screenshot setting allows them.
		if (!AppUtils.isScreenshotEnabled(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, 
				WindowManager.LayoutParams.FLAG_SECURE);
		}

		setContentView(R.layout.activity_change_device_info);
		dialogHelper = new DialogHelper(this);
		// The presenter constructor and start can throw server, JSON or IO errors, and any of them
		// leaves only a generic alert. If construction fails, presenter stays null, which is why
		// the lifecycle methods check it.
		try{
			presenter = new ChangeDevicePresenter(this);
			// bindViews runs before start so the views and dialogHelper are in place when the
			// presenter's callbacks arrive.
			bindViews();
			presenter.start();
		}catch (ServerException | JSONException | IOException e){
			dialogHelper.showAlertDialog("Data error", null);
		}
	}

	@Override
	protected void onDestroy() {
		if (presenter != null)
			presenter.release();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (presenter != null)
			presenter.pause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked because a single permission is requested. A denial
		// leaves the screen as it is.
		if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode==102) {
			presenter.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (presenter != null)
			presenter.resume();
	}

}
