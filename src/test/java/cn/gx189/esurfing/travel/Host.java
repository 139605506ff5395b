package cn.gx189.esurfing.travel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part of Android that Robolectric leaves to its caller: the system's sticky network
 * state, and creating each service the app starts and destroying it once stopped.
 */
public final class Host {
	private static ServiceController<TravelChatService> service;
	private static android.app.Application serviceApp;

	private Host() {
	}

	/** The sticky network state that TravelChatService registers for, as the system holds it. */
	public static void boot() {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Creates the started chat service (once) and hands it each start; destroys it once stopped. */
	public static void services() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		if (serviceApp != app) {
			service = null;
			serviceApp = app;
		}
		ShadowApplication shadow = shadowOf(app);
		if (shadow.getNextStoppedService() != null && service != null) {
			service.destroy();
			service = null;
		}
		Intent started;
		while ((started = shadow.getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(TravelChatService.class, started).create();
			}
			service.withIntent(started).startCommand(0, 1);
		}
	}
}
