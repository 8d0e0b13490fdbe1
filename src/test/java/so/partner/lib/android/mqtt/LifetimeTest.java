/*
 * Exercises what keeps connections alive over time against a real broker. Stored rows must start
 * when MqttService is created. destroy must stop them and set a one-shot alarm that revives the
 * service. A drop at the broker must lead to a reconnect and a resubscribe, and a failed connect
 * must be retried. A connectivity broadcast must start a waiting connect, and AlarmPingSender's
 * alarms must hold a short keep-alive.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.ServerSocket;
import java.net.Socket;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The service's restarts and revival alarms, and the connections' reconnects, retries and pings.
 */
public class LifetimeTest extends ServiceTestBase {

	/**
	 * RUN keeps the topic unique, so retained or queued messages from earlier runs cannot arrive
	 * here.
	 */
	private final String topic = "lifetime/" + RUN;

	private void connect(String clientId, String serverUri) throws Exception {
		MqttManager.connect(app, "app", serverUri, "key", clientId, new String[]{topic});
		deliverIntents();
	}

	@Test
	public void onCreateStartsEveryStoredConnection() throws Exception {
		// Rows are written straight to the database, as an earlier process would leave them.
		// create alone must start both of them, with no Intent.
		new MqttConnectionsDB(app).addConnection("partner", BROKER_URI, "key", "restore-p-" + RUN, new String[]{topic}, 60);
		new MqttConnectionsDB(app).addConnection("general", BROKER_URI, "restore-g-" + RUN, new String[]{topic}, 60);
		service = Robolectric.buildService(MqttService.class).create();

		waitForState("partner", MqttConnection.STATE_CONNECTED);
		waitForState("general", MqttConnection.STATE_CONNECTED);
		assertEquals(MqttConnection.TYPE_GENERAL, MqttManager.getConnections(app).get("general").getConnectionType());
	}

	@Test
	public void aStoppedServiceStartsItsConnectionsAgainOnCreate() throws Exception {
		connect("restart-" + RUN, BROKER_URI);
		waitForState("app", MqttConnection.STATE_CONNECTED);
		MqttConnection connection = MqttManager.getConnections(app).get("app");
		service.destroy();
		// The state is checked right after destroy, with no looper turn in between.
		assertEquals(MqttConnection.STATE_STOPED, connection.getState());

		// as the alarm that onDestroy sets revives it, 1.5 s later, once the old client has left
		settle(1500);
		service = Robolectric.buildService(MqttService.class).create();
		waitForState("app", MqttConnection.STATE_CONNECTED);
		// The static table keeps the very same object across the service's death, as it would
		// within one process.
		assertSame(connection, MqttManager.getConnections(app).get("app"));
	}

	@Test
	public void alarmsReviveTheService() {
		service = Robolectric.buildService(MqttService.class).create();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ScheduledAlarm revive = alarms.peekNextScheduledAlarm();
		assertEquals(10000, revive.getIntervalMs());
		assertEquals(MqttService.class.getName(), shadowOf(revive.operation).getSavedIntent().getComponent().getClassName());

		long now = System.currentTimeMillis();
		service.destroy();
		service = null;
		ScheduledAlarm restart = alarms.peekNextScheduledAlarm();
		// It is the same PendingIntent, now one-shot: destroy replaces the repeating 10 s alarm
		// instead of adding a second one.
		assertSame(revive.operation, restart.operation);
		assertEquals(0, restart.getIntervalMs());
		// Accepts a trigger between 1.5 and 2.5 s after the time taken just before destroy.
		assertTrue(restart.getTriggerAtMs() >= now + 1500 && restart.getTriggerAtMs() < now + 2500);
	}

	@Test
	public void aLostConnectionConnectsAgainAndResubscribes() throws Exception {
		String clientId = "lost-" + RUN;
		connect(clientId, BROKER_URI);
		waitForState("app", MqttConnection.STATE_CONNECTED);

		// A clean session under the same client id: the broker drops the library's connection and subscriptions.
		MqttClient intruder = new MqttClient(BROKER_URI, clientId, new MemoryPersistence());
		intruder.connect();
		try {
			// The broker may already have closed this link, so a failing disconnect is expected
			// here.
			intruder.disconnect();
		} catch (MqttException alreadyDropped) {
		}
		intruder.close();
		// The library records the drop in its error log, and that is how the test sees that the
		// drop happened.
		waitUntil("the lost connection", () -> errorLog().contains("Connection lost"));
		waitForState("app", MqttConnection.STATE_CONNECTED);

		// A message on the original filter shows that the subscriptions were made again, not only
		// the connection.
		peer(null).publish(topic, payload(1, 2, "again"), 1, false);
		waitUntil("the message", () -> received.size() == 1);
	}

	@Test
	public void aFailedConnectIsLoggedAndRetriedTwoSecondsLater() throws Exception {
		int port;
		// Binding port 0 and then closing the socket finds a port that was just free, so the first
		// connect is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		connect("retry-" + RUN, "tcp://localhost:" + port);
		waitUntil("the failure in the error log", () -> errorLog().contains("Unable to connect to server"));

		// Starts mosquitto on that port, which needs the binary on PATH. The connection must then
		// succeed on a later retry, with no new Intent.
		Process broker = new ProcessBuilder("mosquitto", "-p", Integer.toString(port)).start();
		try {
			waitUntil("the broker", () -> {
				try (Socket socket = new Socket("localhost", port)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			});
			waitForState("app", MqttConnection.STATE_CONNECTED);
		} finally {
			// Destroyed here rather than in tearDown, so that the connection stops before this
			// broker goes away.
			service.destroy();
			service = null;
			broker.destroy();
		}
	}

	@Test
	public void aConnectivityBroadcastWithTheNetworkUpStartsTheConnect() throws Exception {
		ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
		// With no active network, the connect must still be in STATE_WAIT_CONNECTING after 3 s.
		shadowOf(connectivityManager).setActiveNetworkInfo(null);
		connect("network-" + RUN, BROKER_URI);
		settle(3000);
		assertEquals(MqttConnection.STATE_WAIT_CONNECTING, MqttManager.getConnections(app).get("app").getState());

		shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// This broadcast is not sticky, so only receivers already registered at this point see it.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitForState("app", MqttConnection.STATE_CONNECTED);
	}

	/**
	 * The ping alarm is told apart by being a broadcast, while the revival alarm starts the
	 * service.
	 */
	private ScheduledAlarm pingAlarm(ShadowAlarmManager alarms) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).isBroadcast()) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void pingAlarmsKeepTheConnectionAlive() throws Exception {
		// a keep-alive of 1 s: the broker drops a client that says nothing for 1.5 s
		MqttManager.connect(app, "app", BROKER_URI, "key", "ping-" + RUN, null, 1);
		deliverIntents();
		waitForState("app", MqttConnection.STATE_CONNECTED);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

		// Four seconds of firing every 300 ms, which is far longer than the 1.5 s a silent client
		// would last.
		for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; ) {
			ScheduledAlarm ping = pingAlarm(alarms);
			assertNotNull(ping);
			// Firing the alarm by hand stands in for the device's alarm. settle then lets the
			// receiver run and Paho send the ping and reschedule.
			alarms.fireAlarm(ping);
			settle(300);
		}
		assertFalse(errorLog().contains("Connection lost"));
		assertEquals(MqttConnection.STATE_CONNECTED, MqttManager.getConnections(app).get("app").getState());

		MqttManager.disconnect(app, "app");
		deliverIntents();
		// After the disconnect, stop must cancel the ping alarm, so no broadcast alarm is left.
		waitUntil("the ping alarm's end", () -> pingAlarm(alarms) == null);
	}
}
