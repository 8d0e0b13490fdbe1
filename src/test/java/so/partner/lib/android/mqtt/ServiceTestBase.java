/*
 * Shared harness for the service tests. setUpAndroid primes connectivity and registers a receiver
 * that records every message event. deliverIntents turns queued startService calls into one
 * MqttService. waitUntil and settle turn the main looper while real sleeps give the network
 * threads time. tearDownAndroid stops the service, every connection and every peer, then clears
 * MqttManager's static table.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import so.partner.lib.android.utils.FileUtils;

/**
 * Plays Android for the tests: creates MqttService from the Intents that MqttManager sent, delivers
 * the sticky connectivity broadcast, runs the main looper, and gives a second client at the broker
 * (mosquitto, at MQTT_BROKER_URI).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

	static final String BROKER_URI = System.getenv().getOrDefault("MQTT_BROKER_URI", "tcp://localhost:1883");

	/** Unique per run, as the broker keeps the sessions of its clients. */
	static final String RUN = Long.toString(System.nanoTime(), 36);

	Application app;

	ServiceController<MqttService> service;

	private int startId;

	/** What the app's MqttReceiver got: app id, topic, payload */
	final List<Object[]> received = new CopyOnWriteArrayList<>();

	private final List<MqttClient> peers = new ArrayList<>();

	@Before
	public void setUpAndroid() {
		app = RuntimeEnvironment.getApplication();
		// Sticky, so a receiver that registers later, such as the service's, gets it at once.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		IntentFilter filter = new IntentFilter(MqttReceiver.ACTION_MQTT_EVENT);
		// Matches the registration that MqttReceiver asks of apps: the action, with the package
		// name as its category.
		filter.addCategory(app.getPackageName());
		app.registerReceiver(new MqttReceiver() {
			@Override
			public void onMessageArrived(Context context, String appId, String topic, MqttPayload payload) {
				received.add(new Object[]{appId, topic, payload});
			}
		}, filter);
	}

	@After
	public void tearDownAndroid() throws Exception {
		if (service != null) {
			// Destroying the service stops its connections. The loop below then stops any
			// connection still left in the table.
			service.destroy();
		}
		for (MqttConnection connection : MqttManager.getWritableConnections(app).values()) {
			connection.stop();
		}
		for (MqttClient peer : peers) {
			peer.disconnect();
			peer.close();
		}
		// MqttManager's table is static: the next test starts as a new process would.
		Field connections = MqttManager.class.getDeclaredField("connections");
		connections.setAccessible(true);
		connections.set(null, null);
	}

	/** Hands each Intent sent to MqttService to the service, creating it first as Android does. */
	void deliverIntents() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// The service is created with the first Intent. Later Intents reuse that instance, so
			// onCreate runs once unless a test destroys the service and clears the field.
			service = service == null ? Robolectric.buildService(MqttService.class, intent).create() : service.withIntent(intent);
			service.startCommand(0, ++startId);
		}
	}

	/** Runs the main looper until the condition holds, failing after 15 seconds. */
	void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// A 15 s deadline bounds each wait. The condition is checked before every turn, so a
		// condition that already holds returns at once.
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			// Each turn moves the looper's clock 100 ms forward but sleeps only 20 ms, so alarms
			// and handlers run faster than real time while Paho's threads still get time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** Lets the main looper's clock run on by the given time, while the network works. */
	void settle(long millis) throws InterruptedException {
		for (long idled = 0; idled < millis; idled += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Sleeps 50 ms for every 100 ms of looper time, so settle(1000) takes about half a
			// second of wall time.
			Thread.sleep(50);
		}
	}

	/** The library's error log so far. */
	String errorLog() {
		File log = new File(app.getFilesDir(), FileUtils.ERROR_LOG_FILE_NAME);
		try {
			// Gives empty text while nothing has been logged, so contains checks simply return
			// false.
			return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	void waitForState(String appId, int state) throws InterruptedException {
		waitUntil(appId + " in state " + state, () -> {
			MqttConnection connection = MqttManager.getConnections(app).get(appId);
			// A missing connection counts as not yet in the state, which covers the time before
			// the service adds it.
			return connection != null && connection.getState() == state;
		});
	}

	/** Another client at the broker, whose messages arrive in the given list. */
	MqttClient peer(List<String> messages, String... topics) throws Exception {
		MqttClient peer = new MqttClient(BROKER_URI, "peer-" + RUN + "-" + peers.size(), new MemoryPersistence());
		peers.add(peer);
		peer.connect();
		for (String topic : topics) {
			// Messages arrive on Paho's thread, so callers pass a thread-safe list. A null list is
			// fine only when no topics are given.
			peer.subscribe(topic, (t, message) -> messages.add(new String(message.getPayload())));
		}
		return peer;
	}

	/** A payload as the library reads it: flag byte, send date and message key as doubles, then the text. */
	static byte[] payload(double sendDate, double messageKey, String text) {
		byte[] body = text.getBytes();
		// The header is a zero flag byte and then two 8-byte big-endian doubles, followed by the
		// body. For example, "hi" gives a 19-byte array.
		return ByteBuffer.allocate(17 + body.length).put((byte) 0).putDouble(sendDate).putDouble(messageKey).put(body).array();
	}
}
