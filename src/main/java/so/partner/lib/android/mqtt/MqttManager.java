/*
 * Gives callers a static front end to MQTT work. Each public method checks its arguments, packs
 * them into an Intent action with extras, and starts MqttService, which does the actual work. The
 * class also holds the process-wide table of live connections. That table is loaded once from
 * MqttConnectionsDB and then shared with the service, which adds and removes entries as it handles
 * actions.
 */
package so.partner.lib.android.mqtt;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Hashtable;

public class MqttManager {

    private static final String TAG = MqttManager.class.getSimpleName();

    /**
     * Connections (app id, MqttConnection) in use
     */
    private static volatile Hashtable<String, MqttConnection> connections;

    private MqttManager() {}

    /**
     * Returns the shared live table, not a copy, so MqttService's changes through it are seen by
     * every user. The first call loads all rows under the class lock; later calls skip the lock
     * once the field is set.
     */
    static Hashtable<String, MqttConnection> getWritableConnections(Context context) {
        if (connections == null) {
            synchronized (MqttManager.class) {
                if (connections == null) {
                    connections = new MqttConnectionsDB(context).getMqttConnections();
                }
            }
        }
        return connections;
    }

    /**
     *
     * @param context
     * @return mqtt connections
     */
    public static Hashtable<String, MqttConnection> getConnections(Context context) {
        // Copying the entries into a new table lets callers add or remove keys without affecting
        // the shared table. The MqttConnection objects themselves are the same instances.
        Hashtable<String, MqttConnection> connections = new Hashtable<>();
        connections.putAll(getWritableConnections(context));
        return connections;
    }

    /**
     * @param application
     * @param appId
     * @param serverUri
     * @param apiKey
     * @param clientId
     * @param filters
     */
    public static void connect(Context application, String appId, String serverUri, String apiKey, String clientId, String[] filters) {
        // All four strings must be non-null and non-empty, or the call only logs. No alive
        // interval is sent, so the service uses its default of 600. A null filters array is sent
        // as an empty one.
        if (application == null || appId == null || appId.length() == 0 || serverUri == null || serverUri.length() == 0
                || apiKey == null || apiKey.length() == 0 || clientId == null || clientId.length() == 0) {
            Log.e(TAG, "connect : check params");
            return;
        }
        Intent i = new Intent(application, MqttService.class);
        i.setAction(MqttService.ACTION_CONNECT);
        i.putExtra(MqttService.EXTRA_APP_ID, appId);
        i.putExtra(MqttService.EXTRA_SERVER_URI, serverUri);
        i.putExtra(MqttService.EXTRA_API_KEY, apiKey);
        i.putExtra(MqttService.EXTRA_CLIENT_ID, clientId);
        i.putExtra(MqttService.EXTRA_TOPIC_FILTERS, filters == null ? new String[]{} : filters);
        application.startService(i);
    }

    public static void connect(Context application, String appId, String serverUri, String apiKey, String clientId, String[] filters, int aliveInterval) {
        if (application == null || appId == null || appId.length() == 0 || serverUri == null || serverUri.length() == 0
                || apiKey == null || apiKey.length() == 0 || clientId == null || clientId.length() == 0) {
            Log.e(TAG, "connect : check params");
            return;
        }
        Intent i = new Intent(application, MqttService.class);
        i.setAction(MqttService.ACTION_CONNECT);
        i.putExtra(MqttService.EXTRA_APP_ID, appId);
        i.putExtra(MqttService.EXTRA_SERVER_URI, serverUri);
        i.putExtra(MqttService.EXTRA_API_KEY, apiKey);
        i.putExtra(MqttService.EXTRA_CLIENT_ID, clientId);
        i.putExtra(MqttService.EXTRA_TOPIC_FILTERS, filters == null ? new String[]{} : filters);
        // This extra overrides the service default, and the int is passed on without any check.
        i.putExtra(MqttService.EXTRA_ALIVE_INTERVAL, aliveInterval);
        application.startService(i);
    }

    /**
     * Sends ACTION_CONNECT_OTHER, which the service stores as a general connection without an API
     * key. Only appId and serverUri are checked, so clientId can reach the service as null.
     */
    @Deprecated
    private static void connect(Context application, String appId, String serverUri, String clientId, String[] filters, int aliveInterval) {
        if (application == null || appId == null || appId.length() == 0 || serverUri == null || serverUri.length() == 0){
            Log.e(TAG, "connect : check params");
            return;
        }
        Intent i = new Intent(application, MqttService.class);
        i.setAction(MqttService.ACTION_CONNECT_OTHER);
        i.putExtra(MqttService.EXTRA_APP_ID, appId);
        i.putExtra(MqttService.EXTRA_SERVER_URI, serverUri);
        i.putExtra(MqttService.EXTRA_CLIENT_ID, clientId);
        i.putExtra(MqttService.EXTRA_TOPIC_FILTERS, filters == null ? new String[]{} : filters);
        i.putExtra(MqttService.EXTRA_ALIVE_INTERVAL, aliveInterval);
        application.startService(i);
    }

    public static void subscribe(Context application, String appId, String[] topicFilters) {
        // Only a null array is rejected here. An empty array is still sent, whereas publish
        // refuses one.
        if (application == null || appId == null || appId.length() == 0 || topicFilters == null){
            Log.e(TAG, "subscribe : check params");
            return;
        }
        Intent i = new Intent(application, MqttService.class);
        i.setAction(MqttService.ACTION_SUBSCRIBE);
        i.putExtra(MqttService.EXTRA_APP_ID, appId);
        i.putExtra(MqttService.EXTRA_TOPIC_FILTERS, topicFilters);
        application.startService(i);
    }

    public static void unsubscribe(Context application, String appId, String[] topicFilters) {
        if (application == null || appId == null || appId.length() == 0 || topicFilters == null) {
            Log.e(TAG, "unsubscribe : check params");
            return;
        }
        Intent i = new Intent(application, MqttService.class);
        i.setAction(MqttService.ACTION_UNSUBSCRIBE);
        i.putExtra(MqttService.EXTRA_APP_ID, appId);
        i.putExtra(MqttService.EXTRA_TOPIC_FILTERS, topicFilters);
        application.startService(i);
    }

    public static void disconnect(Context application, String appId) {
        if (application == null || appId == null || appId.length() == 0){
            Log.e(TAG, "disconnect : check params");
            return;
        }
        Intent i = new Intent(application, MqttService.class);
        // The service deletes the stored row as well as stopping the live connection, so this app
        // id is not restored at the next start.
        i.setAction(MqttService.ACTION_DISCONNECT);
        i.putExtra(MqttService.EXTRA_APP_ID, appId);
        application.startService(i);
    }

    public static void publish(Context application, String appId, String[] topicFilters, String message) {
        // Nothing is sent unless isAvailableToPublish passes.
        if (!isAvailableToPublish(application, appId, topicFilters, message)){
            Log.e(TAG, "publich : check params");
            return;
        }
        Intent i = new Intent(application, MqttService.class);
        i.setAction(MqttService.ACTION_PUBLISH);
        i.putExtra(MqttService.EXTRA_APP_ID, appId);
        i.putExtra(MqttService.EXTRA_TOPIC_FILTERS, topicFilters);
        i.putExtra(MqttService.EXTRA_MESSAGE, message);
        application.startService(i);
    }

    /**
     * Requires a non-null context and a non-empty appId, topicFilters and message. Entries inside
     * topicFilters are not checked, so {""} passes.
     */
    private static boolean isAvailableToPublish(Context application, String appId, String[] topicFilters, String message) {
        if (application == null || appId == null || topicFilters == null || message == null) {
            return false;
        }

        if (appId.length() == 0 || topicFilters.length == 0 || message.length() == 0) {
            return false;
        }

        return true;
    }
}
