/*
 * STAND-IN for the legacy GCM client library's base service (see GCMRegistrar): hands a push
 * message to onMessage, a registration answer to onRegistered / onUnregistered / onError, always
 * with the application context.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + String.join(",", senderIds));
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (error != null) {
				// Every error goes straight to onError here, while the library first hands
				// SERVICE_NOT_AVAILABLE to onRecoverableError and retries with backoff.
				onError(context, error);
			} else if (intent.getStringExtra("unregistered") != null) {
				String old = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.prefs(context).edit().remove(GCMRegistrar.PROPERTY_REG_ID).commit();
				onUnregistered(context, old);
			} else {
				GCMRegistrar.prefs(context).edit().putString(GCMRegistrar.PROPERTY_REG_ID, registrationId).commit();
				onRegistered(context, registrationId);
			}
		}
	}
}
