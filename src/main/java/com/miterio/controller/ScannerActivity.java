package com.miterio.controller;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import k4.b_2;

import s.i0_2;
import s.w0_2;

import u3.i_2;

/**
 * Scans a barcode from the camera preview and returns the first barcode's raw text as "data" with
 * RESULT_OK. Back and close also return RESULT_OK but with a null intent, so only the missing data
 * marks a cancel.
 */
public class ScannerActivity extends AppCompatActivity {

	private ImageButton closeButton;
	private PreviewView previewView;

	private ProcessCameraProvider cameraProvider;
	private w3.a_2 cameraProviderFuture;
	private b_2 barcodeScanner;
	private i0_2 imageAnalysis;

	/**
	 * On grant the camera starts. Denial only shows a toast, and the screen stays open with no
	 * preview.
	 */
	private ActivityResultLauncher permissionLauncher = registerForActivityResult(new c.c_2(), new ActivityResultCallback<Boolean>() {
		@Override
		public void onActivityResult(Boolean isGranted) {
			if (isGranted) {
				startCamera();
			} else {
				Toast.makeText(ScannerActivity.this, "camera permission denied", Toast.LENGTH_LONG).show();
			}
		}
	});

	private void bindAnalysis(ProcessCameraProvider cameraProvider) {

		Preview preview = new Preview.Builder().build();
		imageAnalysis =
				new i0_2.a_2().d(1).b();

		preview.setSurfaceProvider(previewView.getSurfaceProvider());

		cameraProvider.bindToLifecycle(this, imageAnalysis, preview);

	}

	private void bindBarcodeScanner(ProcessCameraProvider cameraProvider) {

		barcodeScanner = k4.d_2.a();

		ImageAnalysis analysisUseCase = new ImageAnalysis.Builder().build();
		analysisUseCase.setAnalyzer(Executors.newSingleThreadExecutor(), new ImageAnalysis.Analyzer() {
			@Override
			public void analyze(ImageProxy image) {
				scanImage(barcodeScanner, image);
			}

			@Override
			public Size getDefaultTargetResolution() {
				return w0_2.a(this);
			}
		});
		cameraProvider.bindToLifecycle(this, imageAnalysis, analysisUseCase);
	}

	/**
	 * When this returns false a permission request has been launched. The camera then starts from
	 * the launcher's callback on grant.
	 */
	private boolean hasCameraPermission() {

		if (s0.f_2.a(this, "android.permission.CAMERA") == -1) {
			permissionLauncher.launch("android.permission.CAMERA");
			return false;
		}
		return true;
	}

	private void returnResult(String data) {
		// The analyzer runs on a background executor, so setting the result and finishing happen
		// on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.putExtra("data", data);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	private void bindCamera() {
		try {
			cameraProvider = (ProcessCameraProvider) cameraProviderFuture.get();

			// Must run first: it creates the imageAnalysis field that bindBarcodeScanner binds
			// again along with the scanning use case.
			bindAnalysis(cameraProvider);
			bindBarcodeScanner(cameraProvider);

		} catch (ExecutionException | InterruptedException e) {
		}
	}

	/**
	 * CameraX delivers no further frames to an analyzer until the current ImageProxy is closed, so
	 * the close in the last registered callback keeps scanning going.
	 */
	private void scanImage(b_2 barcodeScanner, ImageProxy imageProxy) {
		n4.a_2 inputImage =
				n4.a_2.a(imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());
		barcodeScanner.t(inputImage)
				.d(new u3.f_2() {
					@Override
					public void a(Object barcodes) {
						handleBarcodes((List) barcodes);
					}

					private void handleBarcodes(List barcodes) {
						// An empty list means no barcode in this frame; scanning carries on with
						// the next one.
						if (barcodes.size() > 0) {
							String strValue = ((k4.a_2) barcodes.get(0)).b();
							returnResult(strValue);
						}
					}
				})
				.c(new u3.e_2() {
					@Override
					public void a(Exception e) {
						Log.d("測試", "onFailure: " + e.getLocalizedMessage());
					}
				})
				.b(new u3.d_2() {
					@Override
					public void a(i_2 task) {
						imageProxy.close();
					}
				});
	}

	private void startCamera() {
		cameraProviderFuture = ProcessCameraProvider.getInstance(this);

		cameraProviderFuture.a(() -> bindCamera(), s0.f_2.g(this));

	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK, null);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanner_view);

		closeButton = (ImageButton) findViewById(R.id.btn_action_close);
		closeButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				setResult(RESULT_OK, null);
				finish();
			}
		});

		previewView = findViewById(R.id.pv_camera);

		if (hasCameraPermission()) {

			startCamera();
		}
	}
}
