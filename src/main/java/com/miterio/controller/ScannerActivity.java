/*
 * Scans a barcode with the camera and returns its raw value as the data extra with RESULT_OK; the
 * close button and Back also return RESULT_OK, but with no intent. onCreate checks the camera
 * permission and asks for it through permissionLauncher when it is denied. startCamera waits for
 * the ProcessCameraProvider future before binding a preview and two ImageAnalysis use cases to
 * this activity's lifecycle. Frames go to ML Kit on a background thread, and the first result
 * holding any barcode ends the activity.
 */
package com.miterio.controller;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

public class ScannerActivity extends AppCompatActivity {

	private ImageButton closeButton;
	private PreviewView previewView;

	private ProcessCameraProvider cameraProvider;
	private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
	private BarcodeScanner barcodeScanner;
	private ImageAnalysis imageAnalysis;

	/**
	 * A grant after the prompt starts the camera; a refusal only shows a toast and leaves the
	 * screen without a preview.
	 */
	private ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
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
		// This use case gets no analyzer; it is kept in the field so bindBarcodeScanner passes it
		// again with its own analyser use case.
		imageAnalysis =
				new ImageAnalysis.Builder().setBackpressureStrategy(1).build();

		preview.setSurfaceProvider(previewView.getSurfaceProvider());

		// Tying the preview to this lifecycle makes the camera start and stop with the activity.
		cameraProvider.bindToLifecycle(this, imageAnalysis, preview);

	}

	private void bindBarcodeScanner(ProcessCameraProvider cameraProvider) {

		barcodeScanner = BarcodeScanning.getClient();

		// Only this use case has the analyzer, which runs each frame on its own single-thread
		// executor.
		ImageAnalysis analysisUseCase = new ImageAnalysis.Builder().build();
		analysisUseCase.setAnalyzer(Executors.newSingleThreadExecutor(), new ImageAnalysis.Analyzer() {
			@Override
			public void analyze(ImageProxy image) {
				scanImage(barcodeScanner, image);
			}

			@Override
			public Size getDefaultTargetResolution() {
				return ImageAnalysis.Analyzer.super.getDefaultTargetResolution();
			}
		});
		// imageAnalysis is passed again here together with the analyser use case, on the same
		// lifecycle owner.
		cameraProvider.bindToLifecycle(this, imageAnalysis, analysisUseCase);
	}

	/**
	 * Returns true when the permission is held; otherwise it launches the request and returns
	 * false, leaving startCamera to the launcher callback.
	 */
	private boolean hasCameraPermission() {

		if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_DENIED) {
			permissionLauncher.launch("android.permission.CAMERA");
			return false;
		}
		return true;
	}

	/**
	 * Called from ML Kit's listener, so it posts to the UI thread before setting the result and
	 * finishing.
	 */
	private void returnResult(String data) {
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

	/**
	 * Runs on the main executor once the future is done, so get() does not wait; if the future
	 * failed, the exception is caught and nothing is bound.
	 */
	private void bindCamera() {
		try {
			cameraProvider = cameraProviderFuture.get();

			bindAnalysis(cameraProvider);
			bindBarcodeScanner(cameraProvider);

		} catch (ExecutionException | InterruptedException e) {
		}
	}

	private void scanImage(BarcodeScanner barcodeScanner, ImageProxy imageProxy) {
		InputImage inputImage =
				InputImage.fromMediaImage(imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());
		barcodeScanner.process(inputImage)
				.addOnSuccessListener(new OnSuccessListener() {
					@Override
					public void onSuccess(Object barcodes) {
						handleBarcodes((List) barcodes);
					}

					private void handleBarcodes(List barcodes) {
						// Only the first barcode's raw value is returned; an empty list lets
						// scanning continue with the next frame.
						if (barcodes.size() > 0) {
							returnResult(((Barcode) barcodes.get(0)).getRawValue());
						}
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						// Failures are only logged; the frame is still closed in the completion
						// listener.
						Log.d("測試", "onFailure: " + e.getLocalizedMessage());
					}
				})
				.addOnCompleteListener(new OnCompleteListener() {
					@Override
					public void onComplete(Task task) {
						// Runs after both success and failure. Closing the frame here rather than
						// earlier keeps it valid while ML Kit reads it and lets CameraX deliver
						// the next frame.
						imageProxy.close();
					}
				});
	}

	private void startCamera() {
		cameraProviderFuture = ProcessCameraProvider.getInstance(this);

		// The listener runs on the main thread once the provider is ready.
		cameraProviderFuture.addListener(() -> bindCamera(), ContextCompat.getMainExecutor(this));

	}

	/**
	 * Back returns RESULT_OK with no data intent, so a caller must treat a null intent as no scan.
	 */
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
