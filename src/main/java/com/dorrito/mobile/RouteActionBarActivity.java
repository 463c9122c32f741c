/*
 * Base for AppCompat screens: creation and each resume record the activity as current in
 * RouteApplication through setActivityActual, and the soft keyboard starts hidden.
 */
package com.dorrito.mobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.dorrito.mobile.lib.Util;

public abstract class RouteActionBarActivity extends AppCompatActivity {
	public RouteApplication mApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any Throwable during creation is caught and printed, so the activity carries on with
		// whatever steps finished before it.
		try {
			super.onCreate(savedInstanceState);

			if (Util.isNotEmpty(savedInstanceState)) {
				// Uses the app's class loader so app Parcelable classes in the saved state can be
				// unmarshalled.
				savedInstanceState.setClassLoader(this.getClass().getClassLoader());
			}

			mApplication = (RouteApplication) getApplication();
			mApplication.setActivityActual(this);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeated on resume so the activity becomes current again after another activity has
		// taken that place.
		mApplication.setActivityActual(this);
	}
}
