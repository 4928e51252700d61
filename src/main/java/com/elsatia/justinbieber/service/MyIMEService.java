/*
 * Input method service that only runs the platform's default creation step.
 */
package com.elsatia.justinbieber.service;

import android.inputmethodservice.InputMethodService;

public class MyIMEService extends InputMethodService
{
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
}
