/*
 * Checks how each way of connecting is stored and what it sends. MqttManager.connect must give a
 * partner row with its key and filters, and ACTION_CONNECT_OTHER must give a general row without a
 * key. getConnections must report both the defaults and the given values, and a call missing an
 * argument must send no Intent at all. Each test queues Intents, hands them over with
 * deliverIntents, then waits on the state.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Hashtable;

import org.junit.Test;

public class ConnectTest extends ServiceTestBase {

	@Test
	public void connectMakesAPartnerConnectionThatSubscribesItsFilters() throws Exception {
		String topic = "connect/" + RUN;
		MqttManager.connect(app, "app", BROKER_URI, "key", "client-" + RUN, new String[]{topic});
		deliverIntents();
		waitForState("app", MqttConnection.STATE_CONNECTED);

		// Reads the database, not the in-memory table, to show that the row itself was written.
		MqttConnection stored = new MqttConnectionsDB(app).getMqttConnections().get("app");
		assertEquals(MqttConnection.TYPE_PARTNER, stored.getConnectionType());
		assertEquals("key", stored.getApiKey());
		assertArrayEquals(new String[]{topic}, stored.getTopic());

		// A second client publishes here. When the message reaches the receiver, that shows the
		// stored filter was subscribed at the broker.
		peer(null).publish(topic, payload(1, 2, "hello"), 1, false);
		waitUntil("the message", () -> received.size() == 1);
		assertEquals("app", received.get(0)[0]);
		assertEquals(topic, received.get(0)[1]);
	}

	@Test
	public void connectOtherMakesAGeneralConnection() throws Exception {
		Intent intent = new Intent(app, MqttService.class).setAction(MqttService.ACTION_CONNECT_OTHER)
				.putExtra(MqttService.EXTRA_APP_ID, "other")
				.putExtra(MqttService.EXTRA_SERVER_URI, BROKER_URI)
				.putExtra(MqttService.EXTRA_CLIENT_ID, "general-" + RUN)
				.putExtra(MqttService.EXTRA_TOPIC_FILTERS, new String[]{"general/" + RUN});
		app.startService(intent);
		deliverIntents();
		waitForState("other", MqttConnection.STATE_CONNECTED);

		MqttConnection stored = new MqttConnectionsDB(app).getMqttConnections().get("other");
		assertEquals(MqttConnection.TYPE_GENERAL, stored.getConnectionType());
		assertNull(stored.getApiKey());
	}

	@Test
	public void getConnectionsListsEachConnectionWithItsAttributesAndState() throws Exception {
		// A null filter list must be stored as an empty array, and this form without an interval
		// must default to 600.
		MqttManager.connect(app, "a", BROKER_URI, "key-a", "a-" + RUN, null);
		MqttManager.connect(app, "b", BROKER_URI, "key-b", "b-" + RUN, new String[]{"b/" + RUN}, 30);
		deliverIntents();
		waitForState("b", MqttConnection.STATE_CONNECTED);
		waitForState("a", MqttConnection.STATE_CONNECTED);

		Hashtable<String, MqttConnection> connections = MqttManager.getConnections(app);
		assertEquals(2, connections.size());
		MqttConnection a = connections.get("a");
		assertEquals(BROKER_URI, a.getBrokerUri());
		assertEquals("a-" + RUN, a.getClientId());
		assertEquals("key-a", a.getApiKey());
		assertArrayEquals(new String[0], a.getTopic());
		assertEquals(MqttConnection.TYPE_PARTNER, a.getConnectionType());
		assertEquals(600, a.getAliveInterval());
		MqttConnection b = connections.get("b");
		assertArrayEquals(new String[]{"b/" + RUN}, b.getTopic());
		assertEquals(30, b.getAliveInterval());
	}

	@Test
	public void callsWithMissingArgumentsSendNoIntent() {
		// Each call lacks or empties one required argument: an empty app id, a null api key, null
		// filters, a null app id, an empty topic array, or empty text.
		MqttManager.connect(app, "", BROKER_URI, "key", "client", null);
		MqttManager.connect(app, "app", BROKER_URI, null, "client", null, 30);
		MqttManager.subscribe(app, "app", null);
		MqttManager.unsubscribe(app, null, new String[]{"t"});
		MqttManager.disconnect(app, "");
		MqttManager.publish(app, "app", new String[0], "text");
		MqttManager.publish(app, "app", new String[]{"t"}, "");
		// An empty started-service queue shows that none of the seven calls reached startService.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
