/*
 * Defines what a broker connection offers: identity getters, lifecycle, topic and publish calls,
 * with Paho's MqttCallback for connection events. It also defines the state codes 0 to 5 used by
 * subclasses. It parses the binary header in front of each incoming message body into an
 * MqttPayload.
 */
package so.partner.lib.android.mqtt;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;

public abstract class MqttConnection implements MqttCallback {
	
	public static final String TYPE_GENERAL = "general";
	
	public static final String TYPE_PARTNER = "partner";
	
	/**
	 * The states rise by one from 0 to 5, in the order a connection normally passes through them.
	 */
	public static final int STATE_WAIT_START = 0;
	
	public static final int STATE_WAIT_CONNECTING = STATE_WAIT_START + 1;
	
	public static final int STATE_CONNECTING = STATE_WAIT_CONNECTING + 1;
	
	public static final int STATE_CONNECTED = STATE_CONNECTING + 1;
	
	public static final int STATE_STOPPING = STATE_CONNECTED + 1;
	
	public static final int STATE_STOPED = STATE_STOPPING + 1;
	
	public abstract String getAppId();
	
	public abstract String getBrokerUri();
	
	public abstract String getClientId();
	
	public abstract String getApiKey();
	
	public abstract String[] getTopic();
	
	public abstract String[] getSubscriptions();
	
	public abstract String getConnectionType();
	
	public abstract int getAliveInterval();
	
	public abstract int getState();
	
	abstract void start(Context context, MqttClientPersistence persistence);
	
	abstract void subscribe(String[] topicFilters);
	
	abstract void unsubscribe(String[] topicFilters);
	
	abstract void stop();
	
	abstract void publish(String[] topics, String message);
	
	
	/**
	 * The header is one flag byte, then two 8-byte big-endian doubles at offsets 1 and 9; the body
	 * follows.
	 */
	private static final int PAYLOAD_HEADER_LENGTH = 17;
	
	protected MqttPayload getParsedPayload(final byte[] payload) {
		if (payload == null || payload.length < PAYLOAD_HEADER_LENGTH) {
			return null;
		}
		
		MqttPayload mqttPayload = new MqttPayload();
		
		/* Parsing payload header */
		final boolean isSpecialMessage = payload[0] >> 3 == 1;
		// The flags come from right shifts of the signed first byte. For example, 6 gives 6>>3 =
		// 0, so not special, and a type of "3" + "1" = 31. A negative byte gives text such as
		// "-2-1" that fails to parse, so the payload is rejected.
		final short textType;
		try {
			textType = Short.parseShort(Integer.toString(payload[0] >> 1) + Integer.toString(payload[0] >> 2));
		} catch (NumberFormatException e) {
			return null;
		}
		final boolean isMine = payload[0] >> 0 == 1;
		// Both doubles are truncated to long; the key is the decimal text of the second.
		final long sendDate = (long) ByteBuffer.wrap(payload, 1, 8).getDouble();
		final String messageKey = Long.toString((long) ByteBuffer.wrap(payload, 9, 8).getDouble());
		final byte[] message = Arrays.copyOfRange(payload, PAYLOAD_HEADER_LENGTH, payload.length);
		
		mqttPayload.setSpecialMessage(isSpecialMessage);
		mqttPayload.setTextType(textType);
		mqttPayload.setMine(isMine);
		mqttPayload.setSendDate(sendDate);
		mqttPayload.setMessageKey(messageKey);
		mqttPayload.setMessage(message);
		
		return mqttPayload;
	}
	
}
