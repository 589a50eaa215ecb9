/*
 * Updates ChangeDeviceActivity's progress views on the main thread. It hides the hint and clears
 * the QR image, shows the bar and a status string, and animates the bar toward the target value
 * over 100 ms using the inner ProgressAnimation.
 */
package com.miterio.controller;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class ProgressRunnable implements Runnable {
	final ChangeDeviceActivity activity;
	final int progress, messageId;

	ProgressRunnable(ChangeDeviceActivity activity, int progress, int messageId) {
		this.activity = activity;
		this.progress = progress;
		this.messageId = messageId;
	}
	
	@Override
	public void run() {
		activity.hintText.setVisibility(View.INVISIBLE);
		activity.qrImage.setImageBitmap(null);
		activity.progressBar.setVisibility(View.VISIBLE);
		activity.statusText.setVisibility(View.VISIBLE);
		
		Animation animation = new ProgressAnimation(this);
		animation.setDuration(100);
		activity.progressBar.startAnimation(animation);
		activity.statusText.setText(activity.getResources().getString(messageId));
	}
	
	// Moves the progress bar from its current value toward the target progress
	class ProgressAnimation extends Animation {
		final ProgressRunnable runnable;
		
		ProgressAnimation(ProgressRunnable runnable) {
			this.runnable = runnable;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// from is read again on every frame, so the bar closes in on the target faster than a
			// straight line would. For example, going from 0 to 100, a frame at 0.5 sets 50, and
			// the next frame at 0.6 starts from 50 and sets 80.
			float from = activity.progressBar.getProgress();
			float to = runnable.progress;
			
			float value = from + (to - from) * interpolatedTime;
			activity.progressBar.setProgress((int) value);
		}
	}
}
