/*
 * Runs the live MQTT connections in a background service. On creation it picks a persistence
 * store, starts every connection loaded from the database, and schedules a repeating alarm aimed
 * at itself. Each action Intent from MqttManager goes to a private handler that updates
 * MqttConnectionsDB and the shared table from MqttManager. On destruction it stops every
 * connection and schedules a one-shot restart 1.5 seconds later.
 */
package so.partner.lib.android.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

import so.partner.lib.android.utils.FileUtils;

public class MqttService extends Service {

	static final String TAG = MqttService.class.getSimpleName();
	/**
	 * Action strings are built from the class's simple name; MqttManager sends the same constants.
	 */
	static final String ACTION_CONNECT = TAG + "_connect";
	static final String ACTION_CONNECT_OTHER = TAG + "_connect_other";
	static final String ACTION_SUBSCRIBE = TAG + "_subscribe";
	static final String ACTION_UNSUBSCRIBE = TAG + "_unsubscribe";
	static final String ACTION_DISCONNECT = TAG + "_disconnect";
	static final String ACTION_PUBLISH = TAG + "_publish";
	static final String EXTRA_APP_ID = "app_id";
	static final String EXTRA_SERVER_URI = "server_uri";
	static final String EXTRA_API_KEY = "api_key";
	static final String EXTRA_CLIENT_ID = "client_id";
	static final String EXTRA_TOPIC_FILTERS = "topic_filters";
	static final String EXTRA_ALIVE_INTERVAL = "alive_interval";
	static final String EXTRA_MESSAGE = "message";

	/**
	 * Used when a connect Intent has no alive_interval extra, as with the six-argument
	 * MqttManager.connect.
	 */
	private static final int DEFAULT_ALIVE_INTERVAL = 600;

	private static final int REVIVE_INTERVAL = 10 * 1000; /* Every 10 seconds */
    private AlarmManager mAlarmManager;
    private PendingIntent mPendingIntent;


	private MqttClientPersistence persistence;

    @Override
	public void onCreate() {

        super.onCreate();

        /*
         * Create an Alarm that periodically sends intent to this Service.
        */

        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The Intent has no action, so each alarm reaches onStartCommand, matches no branch, and
        // only creates the service if it is not running. Request code 0 with FLAG_UPDATE_CURRENT
        // gives a single PendingIntent, which onDestroy reuses.
        mPendingIntent = PendingIntent.getService(this, 0, new Intent(this, MqttService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REVIVE_INTERVAL, REVIVE_INTERVAL, mPendingIntent);

		try {
			// File persistence goes in an app-private directory named after TAG. If building it
			// throws, this service instance uses in-memory persistence instead.
			persistence = new MqttDefaultFilePersistence(getDir(TAG, MODE_PRIVATE).getAbsolutePath());
		} catch (Exception e) {
		        FileUtils.writeMessageToFile(this, e);
		        e.printStackTrace();
			persistence = new MemoryPersistence();
		}

	    // In a fresh process this is the first use of the shared table, so it also triggers the
	    // database load.
	    for (Map.Entry<String, MqttConnection> entry : MqttManager.getWritableConnections(this).entrySet()) {
	        entry.getValue().start(this, persistence);
	    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
					
		super.onStartCommand(intent, flags, startId);

		// A START_STICKY restart can deliver a null Intent, which is skipped here.
		if (intent != null) {
			String action = intent.getAction();
			Log.d(TAG, "Received action of " + action);

			if (ACTION_CONNECT.equals(action)) {
				Bundle extras = intent.getExtras();
				connect(
						extras.getString(EXTRA_APP_ID),
						extras.getString(EXTRA_SERVER_URI),
						extras.getString(EXTRA_API_KEY),
						extras.getString(EXTRA_CLIENT_ID),
						extras.getStringArray(EXTRA_TOPIC_FILTERS),
						extras.getInt(EXTRA_ALIVE_INTERVAL, DEFAULT_ALIVE_INTERVAL));
			} else if (ACTION_CONNECT_OTHER.equals(action)) {
				Bundle extras = intent.getExtras();
				connect(
						extras.getString(EXTRA_APP_ID),
						extras.getString(EXTRA_SERVER_URI),
						extras.getString(EXTRA_CLIENT_ID),
						extras.getStringArray(EXTRA_TOPIC_FILTERS),
						extras.getInt(EXTRA_ALIVE_INTERVAL, DEFAULT_ALIVE_INTERVAL));
			} else if (ACTION_SUBSCRIBE.equals(action)) {
				Bundle extras = intent.getExtras();
				subscribe(
						extras.getString(EXTRA_APP_ID),
						extras.getStringArray(EXTRA_TOPIC_FILTERS));
			} else if (ACTION_UNSUBSCRIBE.equals(action)) {
				Bundle extras = intent.getExtras();
				unsubscribe(
						extras.getString(EXTRA_APP_ID),
						extras.getStringArray(EXTRA_TOPIC_FILTERS));
			} else if (ACTION_DISCONNECT.equals(action)) {
				Bundle extras = intent.getExtras();
				disconnect(
						extras.getString(EXTRA_APP_ID));
			} else if (ACTION_PUBLISH.equals(action)) {
				Bundle extras = intent.getExtras();
				publish(
						extras.getString(EXTRA_APP_ID),
                        extras.getStringArray(EXTRA_TOPIC_FILTERS),
						extras.getString(EXTRA_MESSAGE));
			}
		}


		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers reach the service only through startService.
		return null;
	}

    @Override
    public void onDestroy() {
        // Stops each live connection but keeps it in the shared table and the database. The
        // one-shot alarm that follows reuses mPendingIntent, which AlarmManager treats as the same
        // alarm, so it replaces the repeating one. onCreate schedules the repeating alarm again.
        for (Iterator<Map.Entry<String, MqttConnection>> iter = MqttManager.getWritableConnections(this).entrySet().iterator(); iter.hasNext();) {
            iter.next().getValue().stop();
        }

        /*
         * Schedule a restart of this Service.
         */

        mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1500, mPendingIntent);

        super.onDestroy();
    }

    /**
     * The database insert decides the outcome: only a true result builds the live connection, adds
     * it to the shared table and starts it. A false result, including the three-row cap or a
     * caught exception, leaves running connections untouched.
     */
    private void connect(String appId, String serverUri, String apiKey, String clientId, String[] filters, int aliveInterval) {
        if (new MqttConnectionsDB(this).addConnection(appId, serverUri, apiKey, clientId, filters, aliveInterval)) {
            PartnerMqttConnection connection = new PartnerMqttConnection(appId, serverUri, apiKey, clientId, filters, aliveInterval);
            MqttManager.getWritableConnections(this).put(appId, connection);
            connection.start(this, persistence);
        } else {
            Log.e(TAG, "connect : connection name '" + appId + "' is already exist.");
        }
    }

	/**
	 * Follows the same flow for a general connection, which has no API key.
	 */
	private void connect(String appId, String serverUri, String clientId, String[] filters, int aliveInterval) {
        if (new MqttConnectionsDB(this).addConnection(appId, serverUri, clientId, filters, aliveInterval)) {
            GeneralMqttConnection connection = new GeneralMqttConnection(appId, serverUri, clientId, filters, aliveInterval);
            MqttManager.getWritableConnections(this).put(appId, connection);
            connection.start(this, persistence);
        } else {
            Log.e(TAG, "connect : connection name '" + appId + "' is already exist.");
        }
	}

	/**
	 * The stored filters are updated before the live connection is checked. addTopic itself
	 * ignores app ids that have no row.
	 */
	private void subscribe(String appId, String[] filters) {
        new MqttConnectionsDB(this).addTopic(appId, filters);
        MqttConnection conn = MqttManager.getWritableConnections(this).get(appId);
        if (conn != null) {
            conn.subscribe(filters);
        } else {
            Log.e(TAG, "subscribe : connection name '" + appId + "' is not exist.");
        }
    }

    private void unsubscribe(String appId, String[] filters) {
        new MqttConnectionsDB(this).removeTopic(appId, filters);
        MqttConnection conn = MqttManager.getWritableConnections(this).get(appId);
        if (conn != null) {
            conn.unsubscribe(filters);
        } else {
            Log.e(TAG, "unsubscribe : connection name '" + appId + "' is not exist.");
        }
    }

	/**
	 * The row is deleted before the live entry is removed, so the app id leaves storage even if it
	 * was not running.
	 */
	private void disconnect(String appId) {
		new MqttConnectionsDB(this).removeConnection(appId);
        MqttConnection conn = MqttManager.getWritableConnections(this).remove(appId);
        if (conn != null) {
            conn.stop();
        }
        else{
            Log.e(TAG, "disconnect : connection name '" + appId + "' is not exist.");
        }
	}

	/**
	 * Publishing uses only the live connection; nothing is written to the database.
	 */
	private void publish(String appId, String[] topicFilters, String message) {
		MqttConnection conn = MqttManager.getWritableConnections(this).get(appId);
		if (conn != null) {
			conn.publish(topicFilters, message);
		} else {
			Log.e(TAG, "publish : connection name '" + appId + "' is not exist.");
		}
	}
}
