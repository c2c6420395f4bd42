/*
 * Sets up the default Firebase app from string resources and the given sender id, then fetches the
 * instance-id token. init must run before register, because register uses the default instance. A
 * second init returns at once while any Firebase app exists, so a later, different sender id is
 * never applied.
 */
package com.mellaren.of.fcm.java;

import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mellaren.of.R;

/** Firebase Cloud Messaging: the app is set up with the engine's sender id, then asks for its token. */
public class FcmPush {
	private static final String TAG = "FcmPush";

	public static void init(Context context, String senderId) {
		if (!FirebaseApp.getApps(context).isEmpty()) {
			return;
		}
		FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
				.setApplicationId(context.getString(R.string.firebase_application_id))
				.setProjectId(context.getString(R.string.firebase_project_id))
				.setApiKey(context.getString(R.string.firebase_api_key))
				.setGcmSenderId(senderId)
				.build());
	}

	public static void register() {
		// The call is asynchronous. The token only reaches the debug log, and a failure is logged
		// as a warning rather than thrown to the caller.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener(result -> Log.d(TAG, "token " + result.getToken()))
				.addOnFailureListener(e -> Log.w(TAG, "no token: " + e));
	}
}
