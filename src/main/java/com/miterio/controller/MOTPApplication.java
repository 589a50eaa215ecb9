/*
 * Sets up the PushManager and registers for push once, when the application process starts.
 */
package com.miterio.controller;

import android.app.Application;

import app.payment.PushManager;

public class MOTPApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		PushManager pushManager = new PushManager(this);
		pushManager.init();
		pushManager.register(false, null);
	}

}
