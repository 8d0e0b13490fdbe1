/*
 * Runs each message path through MqttManager, the service and a real broker. Before each test, the
 * app connection is up with one filter and a peer client listens on the /out subtopic. Outgoing
 * publishes land in peerMessages, and incoming ones reach the shared received list through the
 * test receiver. The tests then check the database rows, what arrives where, and the error log.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Subscribe, unsubscribe, publish, receive and disconnect, from MqttManager to the broker and back.
 */
public class MessagingTest extends ServiceTestBase {

	private final String topic = "messaging/" + RUN;

	private final String clientId = "messaging-" + RUN;

	private MqttClient peer;

	/**
	 * Paho's callback thread writes this list while the test thread reads it, hence the
	 * copy-on-write list.
	 */
	private final List<String> peerMessages = new CopyOnWriteArrayList<>();

	@Before
	public void connect() throws Exception {
		MqttManager.connect(app, "app", BROKER_URI, "key", clientId, new String[]{topic});
		deliverIntents();
		waitForState("app", MqttConnection.STATE_CONNECTED);
		// The app's own filter does not match topic/out, so messages the app publishes there reach
		// only the peer.
		peer = peer(peerMessages, topic + "/out");
	}

	private boolean receivedText(String text) {
		// Matches on the body text only. The payloads are built by payload() with a 17-byte
		// header.
		return received.stream().anyMatch(r -> new String(((MqttPayload) r[2]).getMessage()).equals(text));
	}

	@Test
	public void subscribeStoresTheFilterAndReceivesItsMessages() throws Exception {
		// retained, so that it arrives once the subscription is made
		peer.publish(topic + "/new", payload(1, 2, "new"), 1, true);
		MqttManager.subscribe(app, "app", new String[]{topic + "/new"});
		// An unknown app id must change nothing, so the database keeps only the one row.
		MqttManager.subscribe(app, "unknown", new String[]{topic + "/unknown"});
		deliverIntents();

		String[] stored = new MqttConnectionsDB(app).getMqttConnections().get("app").getTopic();
		Arrays.sort(stored);
		assertArrayEquals(new String[]{topic, topic + "/new"}, stored);
		waitUntil("the message on the new filter", () -> receivedText("new"));
		assertEquals(1, new MqttConnectionsDB(app).getMqttConnections().size());
	}

	@Test
	public void unsubscribeDropsTheFilterAndItsMessages() throws Exception {
		peer.publish(topic + "/gone", payload(1, 2, "first"), 1, true);
		// The retained message "first" arrives once the subscribe is live, which shows the filter
		// was active before unsubscribing.
		MqttManager.subscribe(app, "app", new String[]{topic + "/gone"});
		deliverIntents();
		waitUntil("the subscription", () -> receivedText("first"));
		MqttManager.unsubscribe(app, "app", new String[]{topic + "/gone"});
		deliverIntents();
		// the topic queue sends its orders once a second
		settle(2000);

		assertArrayEquals(new String[]{topic}, new MqttConnectionsDB(app).getMqttConnections().get("app").getTopic());
		peer.publish(topic + "/gone", payload(1, 2, "second"), 1, false);
		// The marker on the kept filter gives a point to wait for before checking that "second"
		// never came.
		peer.publish(topic, payload(1, 2, "marker"), 1, false);
		waitUntil("the marker", () -> receivedText("marker"));
		assertFalse(receivedText("second"));
	}

	@Test
	public void publishSendsTheJsonMessageAtQos1() throws Exception {
		long before = System.currentTimeMillis();
		MqttManager.publish(app, "app", new String[]{topic + "/out"}, "hello");
		deliverIntents();
		waitUntil("the published message", () -> peerMessages.size() == 1);

		JSONObject message = new JSONObject(peerMessages.get(0));
		assertEquals(clientId, message.getString("sId"));
		assertEquals("hello", message.getString("text"));
		assertTrue(message.getLong("date") >= before);
	}

	@Test
	public void receivedMessageReachesTheAppWithItsParsedHeader() throws Exception {
		// A 16-byte payload is too short to parse and must give no event, so the one message
		// received is the second one.
		peer.publish(topic, new byte[16], 1, false);
		// 1.5E12 as a header double reads back as 1500000000000, and key 42 reads back as the
		// string "42".
		peer.publish(topic, payload(1.5E12, 42, "text"), 1, false);
		waitUntil("the message", () -> received.size() == 1);

		assertEquals("app", received.get(0)[0]);
		assertEquals(topic, received.get(0)[1]);
		MqttPayload payload = (MqttPayload) received.get(0)[2];
		assertEquals(1500000000000L, payload.getSendDate());
		assertEquals("42", payload.getMessageKey());
		assertEquals("text", new String(payload.getMessage()));
		// for this app alone
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (MqttReceiver.ACTION_MQTT_EVENT.equals(sent.getAction())) {
				assertEquals(app.getPackageName(), sent.getPackage());
			}
		}
	}

	@Test
	public void publishWithoutAClientOrATopicIsLoggedAndSendsNothing() throws Exception {
		// With no network, the idle connection stays waiting and has no client when the publish
		// arrives.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		app.startService(new Intent(app, MqttService.class).setAction(MqttService.ACTION_CONNECT_OTHER)
				.putExtra(MqttService.EXTRA_APP_ID, "idle")
				.putExtra(MqttService.EXTRA_SERVER_URI, BROKER_URI)
				.putExtra(MqttService.EXTRA_CLIENT_ID, "idle-" + RUN));
		MqttManager.publish(app, "idle", new String[]{topic + "/out"}, "no client");
		// Built by hand because MqttManager.publish refuses to send an Intent without topics.
		app.startService(new Intent(app, MqttService.class).setAction(MqttService.ACTION_PUBLISH)
				.putExtra(MqttService.EXTRA_APP_ID, "idle")
				.putExtra(MqttService.EXTRA_MESSAGE, "no topic"));
		deliverIntents();

		assertEquals(MqttConnection.STATE_WAIT_CONNECTING, MqttManager.getConnections(app).get("idle").getState());
		// The refusal shows only in the error log, and peerMessages must still be empty after a
		// further second.
		assertTrue(errorLog().contains("not connected"));
		settle(1000);
		assertTrue(peerMessages.isEmpty());
	}

	@Test
	public void disconnectRemovesTheRowAndLeavesTheBroker() throws Exception {
		MqttConnection connection = MqttManager.getConnections(app).get("app");
		MqttManager.disconnect(app, "app");
		deliverIntents();

		// Checked right after deliverIntents, so the disconnect must stop the connection within
		// the start command itself.
		assertEquals(MqttConnection.STATE_STOPED, connection.getState());
		assertTrue(MqttManager.getConnections(app).isEmpty());
		assertTrue(new MqttConnectionsDB(app).getMqttConnections().isEmpty());
		// The first settle gives the client time to leave the broker, so a message sent after it
		// must never reach the receiver.
		settle(500);
		peer.publish(topic, payload(1, 2, "late"), 1, false);
		settle(1500);
		assertTrue(received.isEmpty());
	}
}
