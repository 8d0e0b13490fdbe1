/*
 * Filters the library's broadcasts down to message-arrived events and unpacks their extras into
 * typed arguments for the app's onMessageArrived.
 */
package so.partner.lib.android.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver of the library's events. The app extends it and registers it for ACTION_MQTT_EVENT with
 * its own package name as category.
 */
public abstract class MqttReceiver extends BroadcastReceiver {

	public static final String ACTION_MQTT_EVENT = "so.partner.lib.android.mqtt.ACTION_MQTT_EVENT";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other event values under the same action are dropped silently. The payload extra must
		// hold an MqttPayload, or the cast throws.
		if (ACTION_MQTT_EVENT.equals(intent.getAction()) && "message_arrived".equals(intent.getStringExtra("event"))) {
			onMessageArrived(context, intent.getStringExtra("app_id"), intent.getStringExtra("topic"), (MqttPayload) intent.getSerializableExtra("payload"));
		}
	}

	/**
	 * A message arrived on a topic that the connection of appId subscribes.
	 */
	public abstract void onMessageArrived(Context context, String appId, String topic, MqttPayload payload);
}
