/*
 * Runs once per process before any activity: it initializes the VK SDK, then Parse with the
 * application id, client key and server URL read from string resources.
 */
package org.hcg.IF;

import android.app.Application;

import com.mellaren.of.R;
import com.parse.Parse;
import com.vk.sdk.VKSdk;

/** The game's Application: starts the VK SDK and Parse, whose server and keys are settings. */
public class IFApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		VKSdk.initialize(this);
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());
	}
}
