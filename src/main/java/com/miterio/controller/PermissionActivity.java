/*
 * Asks for one runtime permission and reports back to its caller. onCreate reads a permission type
 * and a caller code from the intent, and type 1 leads to a camera request, sometimes after a
 * rationale dialog. When the camera result arrives, the activity finishes with result 20 if the
 * caller code was 20 and 21 otherwise, with the caller code also placed in the result extras.
 * hasPermission is a static check that other screens can call without launching this activity.
 */
package com.miterio.controller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import app.payment.AppUtils;
import app.payment.DialogHelper;

import androidx.core.app.ActivityCompat;

import androidx.core.content.PermissionChecker;

public class PermissionActivity extends Activity {
	private DialogHelper dialogHelper;
	private boolean requesting = false;
	private boolean finished = false;
	private int resultCode;
	
	/**
	 * These intent extra keys are used both to read the launch intent and to write the result
	 * extras.
	 */
	public static String EXTRA_PERMISSION_TYPE = "Q_PERMISSION";
	public static String EXTRA_CALLER_CODE = "ENTER_ACTIVITY";
 
	public void requestCameraPermission() {
		// The rationale dialog appears only when the system reports that the user declined before;
		// otherwise the system prompt opens at once.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
			showRationale("", getString(R.string.enter_camera_rationale),
				Manifest.permission.CAMERA, 1);
		} else {
			requestPermission(Manifest.permission.CAMERA, 1);
		}
	}
	
	private void requestPermission(String permission, int code) {
		ActivityCompat.requestPermissions(PermissionActivity.this, new String[]{permission}, code);
	}

	public static boolean hasPermission(Context context, String permission) {
		// Below API 23, permissions are granted at install time, so the method returns true
		// without checking.
		boolean permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
		if(!permissionGranted) {
			// Apps that target API 23 or above use the plain runtime check. Older targets go
			// through PermissionChecker, which also reflects app-op state.
			if(context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
				permissionGranted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
			}
			else {
				permissionGranted = PermissionChecker.checkSelfPermission(
					context, permission) == PackageManager.PERMISSION_GRANTED;
			}
		}
		
		return permissionGranted;
	}
	
	private void showRationale(String title, String rationale,
		final String permission, final int code) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setTitle(title)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestPermission(permission, code);
				}
			})
			.setNegativeButton(R.string.l_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling the rationale finishes without setting a result, so the caller
					// receives RESULT_CANCELED.
					finish();
				}
			});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!AppUtils.isScreenshotEnabled(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, 
				WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		setContentView(R.layout.activity_permission);
		dialogHelper = new DialogHelper(this);

		Intent intent = getIntent();
		int type = intent.getIntExtra(EXTRA_PERMISSION_TYPE, 1);
		// When extras are missing, the type defaults to 1 (camera) and the caller code defaults to
		// 21.
		resultCode = intent.getIntExtra(EXTRA_CALLER_CODE, 21);
		
		// Any other type requests nothing and leaves the screen open.
		if (type == 1) {
			requestCameraPermission();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		requesting = false;
		if (requestCode == 1) {
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			extras.putInt(EXTRA_CALLER_CODE, resultCode);
			intent.putExtras(extras);
			
			// For example, launching with caller code 20 returns result 20, while any other code,
			// say 5, returns 21 with 5 still in the extras.
			if (resultCode == 20) { 
				setResult(20, intent);
			} else {
				setResult(21, intent);
			}

			finish();
		}
	}
}
