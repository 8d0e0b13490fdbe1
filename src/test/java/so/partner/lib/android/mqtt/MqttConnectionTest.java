/*
 * Checks GeneralMqttConnection without a broker. It covers how getParsedPayload reads the 17-byte
 * header, and how queued subscribe and unsubscribe orders in mWaitingTopicOrders cancel each other
 * while getTopic changes at once.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MqttConnectionTest {

	private final GeneralMqttConnection connection = new GeneralMqttConnection("app", "tcp://broker", "client", new String[]{"x"}, 60);

	@Test
	public void payloadHeaderGivesTheDatesKeyAndMessage() {
		// 16 bytes is under the header size, so no payload is made. Exactly 17 bytes gives an
		// empty body.
		assertNull(connection.getParsedPayload(new byte[16]));
		assertEquals(0, connection.getParsedPayload(new byte[17]).getMessage().length);
		assertFalse(connection.getParsedPayload(new byte[17]).isSpecialMessage());
		byte[] special = new byte[17];
		// A flag byte of 8 marks a special message, and a zero flag byte does not.
		special[0] = 8;
		assertTrue(connection.getParsedPayload(special).isSpecialMessage());

		MqttPayload payload = connection.getParsedPayload(ServiceTestBase.payload(1234.9, 7, "text"));
		// 1234.9 is truncated to 1234, and key 7 becomes "7".
		assertEquals(1234, payload.getSendDate());
		assertEquals("7", payload.getMessageKey());
		assertEquals("text", new String(payload.getMessage()));
	}

	@Test
	public void topicOrdersCancelEachOther() throws Exception {
		Field field = GeneralMqttConnection.class.getDeclaredField("mWaitingTopicOrders");
		field.setAccessible(true);
		Map<?, ?> orders = (Map<?, ?>) field.get(connection);

		// Empty and null filters are skipped and x is already held, so only a is queued.
		connection.subscribe(new String[]{"a", "", null, "x"});
		assertEquals(1, orders.size());
		connection.unsubscribe(new String[]{"a", "x"});
		// Unsubscribing a cancels its queued order, and unsubscribing x adds one, so a single
		// entry remains.
		assertEquals(1, orders.size());
		assertArrayEquals(new String[0], connection.getTopic());
		connection.subscribe(new String[]{"x"});
		assertEquals(0, orders.size());
		assertArrayEquals(new String[]{"x"}, connection.getTopic());
	}
}
