/*
 * Checks MqttConnectionsDB on Robolectric's SQLite. It covers the limit of three rows, unique app
 * ids, the merging and removal of topic filters, and the upgrade of a version 1 table that has no
 * alive interval column.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MqttConnectionsDBTest {

	private final MqttConnectionsDB db = new MqttConnectionsDB(RuntimeEnvironment.getApplication());

	/**
	 * Sorted, because the filters come back in no fixed order.
	 */
	private String[] storedTopics(String appId) {
		String[] topics = db.getMqttConnections().get(appId).getTopic();
		Arrays.sort(topics);
		return topics;
	}

	@Test
	public void aDuplicateAppIdAndAFourthConnectionAreRefused() {
		assertTrue(db.addConnection("a", "tcp://broker", "key", "client-a", null, 600));
		assertTrue(db.addConnection("b", "tcp://broker", "client-b", null, 600));
		assertFalse(db.addConnection("a", "tcp://broker", "client-a2", null, 600));
		assertTrue(db.addConnection("c", "tcp://broker", "key", "client-c", null, 600));
		// A fourth row is refused even with a new app id, because the table holds at most three
		// rows.
		assertFalse(db.addConnection("d", "tcp://broker", "key", "client-d", null, 600));
		assertEquals(3, db.getMqttConnections().size());
		// The refused duplicate left the first row untouched.
		assertEquals("client-a", db.getMqttConnections().get("a").getClientId());
	}

	@Test
	public void storedFiltersMergeAndDropEmptiesAndDuplicates() {
		db.addConnection("a", "tcp://broker", "key", "client", new String[]{"x", "", null, "x"}, 600);
		assertArrayEquals(new String[]{"x"}, storedTopics("a"));

		db.addTopic("a", new String[]{"y", "", "x"});
		// addTopic with an unknown app id must leave row a as it was.
		db.addTopic("unknown", new String[]{"z"});
		assertArrayEquals(new String[]{"x", "y"}, storedTopics("a"));

		// Removing a filter that is not stored is not an error.
		db.removeTopic("a", new String[]{"x", "not-stored"});
		assertArrayEquals(new String[]{"y"}, storedTopics("a"));
	}

	@Test
	public void aVersion1DatabaseIsUpgradedAndItsRowsKeepAlive60() {
		// Builds the old database by hand under the name the helper uses, so the first
		// getMqttConnections finds version 1 and must upgrade it.
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("mqtt_connections_db"), null);
		v1.execSQL("CREATE TABLE connection (app_id TEXT PRIMARY KEY NOT NULL, server_uri TEXT NOT NULL, api_key TEXT, "
				+ "client_id TEXT NOT NULL, topic_filters TEXT, type TEXT NOT NULL)");
		v1.execSQL("INSERT INTO connection VALUES (?, ?, ?, ?, ?, ?)", new Object[]{"old", "tcp://broker", "key", "client", "[\"t\"]", "partner"});
		v1.setVersion(1);
		v1.close();

		MqttConnection old = db.getMqttConnections().get("old");
		assertEquals(60, old.getAliveInterval());
		assertArrayEquals(new String[]{"t"}, old.getTopic());
		// A new add after the upgrade shows that the table now takes an alive interval.
		assertTrue(db.addConnection("new", "tcp://broker", "key", "client-new", null, 600));
	}
}
