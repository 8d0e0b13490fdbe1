/*
 * Runs the library end to end against a real broker, with Robolectric standing in for the device.
 * The test registers the app's receiver and primes connectivity. Its MqttManager calls only queue
 * service Intents, so android() then hands those Intents to one MqttService and turns the main
 * looper so the connection's callbacks run. The connected state is polled through
 * MqttManager.getConnections before subscribing and publishing.
 */
package so.partner.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import so.partner.lib.android.mqtt.MqttConnection;
import so.partner.lib.android.mqtt.MqttManager;
import so.partner.lib.android.mqtt.MqttPayload;
import so.partner.lib.android.mqtt.MqttReceiver;
import so.partner.lib.android.mqtt.MqttService;

/**
 * A short example of the library in use, as an app uses it: connect, subscribe, publish, print what
 * arrives and the connection list, disconnect. Robolectric plays Android (see android()).
 * Run it with: mvn -q test -Dtest=MqttExample (it is not part of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
public class MqttExample {

	/**
	 * The environment can point the example at another broker. The default expects a broker on the
	 * local machine.
	 */
	private static final String BROKER_URI = System.getenv().getOrDefault("MQTT_BROKER_URI", "tcp://localhost:1883");

	private static final String TOPIC = "example/chat";

	/**
	 * Indexed by MqttConnection.getState, so the order must follow the state constants' values.
	 */
	private static final String[] STATES = {"wait start", "wait connecting", "connecting", "connected", "stopping", "stopped"};

	/** The app's receiver of the library's events. */
	public static class ExampleReceiver extends MqttReceiver {

		@Override
		public void onMessageArrived(Context context, String appId, String topic, MqttPayload payload) {
			System.out.println("message for " + appId + " on " + topic + ": " + new String(payload.getMessage()));
		}
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// What the app's manifest declares: the receiver, for the action, with the app's package as category.
		IntentFilter filter = new IntentFilter(MqttReceiver.ACTION_MQTT_EVENT);
		filter.addCategory(app.getPackageName());
		app.registerReceiver(new ExampleReceiver(), filter);

		// Android delivers the sticky connectivity broadcast to each receiver that registers for it.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		System.out.println("connecting to " + BROKER_URI);
		// The client id carries the current time, so a rerun does not pick up a session the broker
		// still keeps for an older id.
		MqttManager.connect(app, "example", BROKER_URI, "example-key", "example-" + System.currentTimeMillis(), new String[]{TOPIC});
		// Up to 100 polls of 100 ms each gives the connect about 10 s, after which the example
		// goes on either way.
		for (int i = 0; i < 100 && !isConnected(app); i++) {
			android(app, 100);
		}
		// Subscribe and publish only queue Intents here. They reach the service at the next
		// android() call, which then runs for 15 s.
		MqttManager.subscribe(app, "example", new String[]{TOPIC + "/more"});
		MqttManager.publish(app, "example", new String[]{TOPIC}, "hello from the example");
		printConnections(app);

		System.out.println("waiting 15 s for messages on " + TOPIC + " and " + TOPIC + "/more");
		android(app, 15000);

		// Half a second lets the service handle the disconnect, so the last listing shows its
		// result.
		MqttManager.disconnect(app, "example");
		android(app, 500);
		printConnections(app);
	}

	private static boolean isConnected(Context context) {
		MqttConnection connection = MqttManager.getConnections(context).get("example");
		return connection != null && connection.getState() == MqttConnection.STATE_CONNECTED;
	}

	private static void printConnections(Context context) {
		System.out.println("connections: " + MqttManager.getConnections(context).size());
		for (MqttConnection connection : MqttManager.getConnections(context).values()) {
			System.out.println("  " + connection.getAppId() + " (" + connection.getConnectionType() + "): " + STATES[connection.getState()]);
		}
	}

	/**
	 * Kept across android() calls. The first Intent creates the service with that Intent, and
	 * later Intents go to the same instance through withIntent, as Android does with a running
	 * service.
	 */
	private ServiceController<MqttService> service;

	/**
	 * Android's part, played by Robolectric for the given time: MqttService created and started from
	 * the Intents that the app sent, and the main looper.
	 */
	private void android(Application app, long millis) throws InterruptedException {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			service = service == null ? Robolectric.buildService(MqttService.class, intent).create() : service.withIntent(intent);
			service.startCommand(0, 0);
		}
		for (long idled = 0; idled < millis; idled += 100) {
			// idleFor moves the looper's clock forward. The real sleep gives Paho's network
			// threads time to work, since they do not follow Robolectric's clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}
}
