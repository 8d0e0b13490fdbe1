/*
 * Stores MQTT connection settings in one SQLite table, with one row per app id, so that
 * connections can be rebuilt after the process restarts. The two addConnection overloads insert
 * rows; they differ only in whether an API key is stored and which type tag is written. addTopic
 * and removeTopic rewrite a row's set of topic filters, which is kept as a JSON string array.
 * removeConnection deletes a row, and getMqttConnections turns each row back into a connection
 * object of the matching type. Each method opens the database itself and closes it on its normal
 * path, so callers only need to construct the helper.
 */
package so.partner.lib.android.mqtt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Hashtable;

import so.partner.lib.android.utils.FileUtils;

/**
 *
 * SQLiteOpenHelper for MQTT connections database
 * To manage MQTT connections
 *
 */
class MqttConnectionsDB extends SQLiteOpenHelper {
    private static final String TAG = MqttConnectionsDB.class.getSimpleName();
    private static final String DATABASE_NAME = "mqtt_connections_db";
    /**
     * SQLiteOpenHelper calls onUpgrade when an existing database file reports a version lower than
     * this one; version 2 includes the alive_interval column.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String TABLE_CONNECTION = "connection";
    private static final String CONNECTION_ATTRIBUTE_APP_ID = "app_id";
    private static final String CONNECTION_ATTRIBUTE_SERVER_URI = "server_uri";
    private static final String CONNECTION_ATTRIBUTE_API_KEY = "api_key";
    private static final String CONNECTION_ATTRIBUTE_CLIENT_ID = "client_id";
    private static final String CONNECTION_ATTRIBUTE_TOPIC_FILTERS = "topic_filters";
    private static final String CONNECTION_ATTRIBUTE_TYPE = "type";
    private static final String CONNECTION_ATTRIBUTE_ALIVE_INTERVAL = "alive_interval";

    /**
     * Kept only so that caught insert failures can be passed to FileUtils.writeMessageToFile.
     */
    private Context mContext;

    MqttConnectionsDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate");
        // The column order here fixes the cursor indices that the other methods read: 0 app_id, 1
        // server_uri, 2 api_key, 3 client_id, 4 topic_filters, 5 type, 6 alive_interval. Because
        // api_key is nullable, general rows can leave it unset.
        String SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_CONNECTION
                    + " (" + CONNECTION_ATTRIBUTE_APP_ID + " TEXT PRIMARY KEY NOT NULL, "
                    + CONNECTION_ATTRIBUTE_SERVER_URI + " TEXT NOT NULL, "
                    + CONNECTION_ATTRIBUTE_API_KEY + " TEXT, "
                    + CONNECTION_ATTRIBUTE_CLIENT_ID + " TEXT NOT NULL, "
                    + CONNECTION_ATTRIBUTE_TOPIC_FILTERS + " TEXT, "
                    + CONNECTION_ATTRIBUTE_TYPE + " TEXT NOT NULL, "
                    + CONNECTION_ATTRIBUTE_ALIVE_INTERVAL + " INTEGER DEFAULT(600)"
                    + ");";
        Log.d(TAG, "createTable: SQL=" + SQL);
        db.execSQL(SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade");
        // Only version 1 has an upgrade step. It adds alive_interval with its own default, which
        // existing rows take on. Any other older version passes through unchanged.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE " + TABLE_CONNECTION + " ADD " + CONNECTION_ATTRIBUTE_ALIVE_INTERVAL + " INTEGER DEFAULT(60)");
        }
    }

    /**
     * Inserts a partner-type row and returns true only on the path where the insert is reached. It
     * returns false if the table already holds three or more rows, if appId already has a row, or
     * if any exception is thrown. Both checks and the insert run inside one transaction. Example:
     * with rows for "a", "b" and "c", adding "d" returns false and leaves the table as it was.
     */
    boolean addConnection(String appId, String brokerUri, String apiKey, String clientId, String[] filters, int aliveInterval) {
        boolean result = false;
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            Cursor cursorAll = database.rawQuery("SELECT * FROM " + TABLE_CONNECTION, null);
            // The cap counts rows of both types, so partner and general connections share the
            // limit of three.
            if (cursorAll.getCount() < 3) {
                cursorAll.close();

                Cursor cursorOne = database.rawQuery("SELECT * FROM " + TABLE_CONNECTION + " WHERE " + CONNECTION_ATTRIBUTE_APP_ID + "=?", new String[]{String.valueOf(appId)});
                if (!cursorOne.moveToNext()) {
                    ContentValues row = new ContentValues();
                    row.put(CONNECTION_ATTRIBUTE_APP_ID, appId);
                    row.put(CONNECTION_ATTRIBUTE_SERVER_URI, brokerUri);
                    row.put(CONNECTION_ATTRIBUTE_API_KEY, apiKey);
                    row.put(CONNECTION_ATTRIBUTE_CLIENT_ID, clientId);
                    // Null and empty entries are dropped and the set merges duplicates, so {"x",
                    // "", "x", null} is saved as ["x"]. The set does not keep the caller's order.
                    // A null array is saved as an empty JSON array, so this path never leaves the
                    // column as SQL NULL.
                    if (filters != null) {
                        HashSet<String> uniqueFilters = new HashSet<>();
                        for (String filter : filters) {
                            if (filter == null || filter.length() == 0) {
                                continue;
                            }
                            uniqueFilters.add(filter);
                        }
                        row.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(uniqueFilters.toArray(new String[0])));
                    } else {
                        row.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(new String[0]));
                    }
                    row.put(CONNECTION_ATTRIBUTE_TYPE, MqttConnection.TYPE_PARTNER);
                    row.put(CONNECTION_ATTRIBUTE_ALIVE_INTERVAL, aliveInterval);
                    Log.d(TAG, "insertTuple: tableName=" + TABLE_CONNECTION + ", row=" + row.toString());
                    database.insert(TABLE_CONNECTION, null, row);
                    result = true;
                }
                cursorOne.close();
            }
            cursorAll.close();
            // Marking success commits the transaction at endTransaction. If an exception skips
            // this line, endTransaction rolls everything back.
            database.setTransactionSuccessful();

        } catch (Exception e) {
            FileUtils.writeMessageToFile(mContext, e);
            result = false;
        } finally {
            database.endTransaction();
        }
        database.close();
        return result;
    }

    /**
     * Works the same as the partner overload, with the same three-row cap and duplicate check. The
     * differences are that api_key is left NULL and the type is TYPE_GENERAL.
     */
    boolean addConnection(String appId, String brokerUri, String clientId, String[] filters, int aliveInterval) {
        boolean result = false;
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            Cursor cursorAll = database.rawQuery("SELECT * FROM " + TABLE_CONNECTION, null);
            if (cursorAll.getCount() < 3) {
                cursorAll.close();

                Cursor cursorOne = database.rawQuery("SELECT * FROM " + TABLE_CONNECTION + " WHERE " + CONNECTION_ATTRIBUTE_APP_ID + "=?", new String[]{String.valueOf(appId)});
                if (!cursorOne.moveToNext()) {
                    ContentValues row = new ContentValues();
                    row.put(CONNECTION_ATTRIBUTE_APP_ID, appId);
                    row.put(CONNECTION_ATTRIBUTE_SERVER_URI, brokerUri);
                    row.put(CONNECTION_ATTRIBUTE_CLIENT_ID, clientId);
                    if (filters != null) {
                        HashSet<String> uniqueFilters = new HashSet<>();
                        for (String filter : filters) {
                            if (filter == null || filter.length() == 0) {
                                continue;
                            }
                            uniqueFilters.add(filter);
                        }
                        row.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(uniqueFilters.toArray(new String[0])));
                    } else {
                        row.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(new String[0]));
                    }
                    row.put(CONNECTION_ATTRIBUTE_TYPE, MqttConnection.TYPE_GENERAL);
                    row.put(CONNECTION_ATTRIBUTE_ALIVE_INTERVAL, aliveInterval);
                    Log.d(TAG, "insertTuple: tableName=" + TABLE_CONNECTION + ", row=" + row.toString());
                    database.insert(TABLE_CONNECTION, null, row);
                    result = true;
                }
                cursorOne.close();
            }
            cursorAll.close();
            database.setTransactionSuccessful();

        } catch (Exception e) {
            FileUtils.writeMessageToFile(mContext, e);
            result = false;
        } finally {
            database.endTransaction();
        }
        database.close();
        return result;
    }

    /**
     * Merges topicFilters into the stored filter set for appId and writes the result back as JSON.
     * Nothing changes if topicFilters is null or appId has no row. Null and empty entries from
     * both sides are dropped and duplicates collapse, so stored ["a"] plus {"a", "b", ""} becomes
     * the two filters "a" and "b". Column 4 must hold a JSON string array, as both addConnection
     * overloads write it.
     */
    synchronized void addTopic(String appId, String[] topicFilters) {
        if(topicFilters == null){
            return;
        }
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_CONNECTION + " WHERE " + CONNECTION_ATTRIBUTE_APP_ID + "=?", new String[]{String.valueOf(appId)});
        if (cursor.moveToNext()) {
            HashSet<String> uniqueFilters = new HashSet<>();
            String[] dbFilters = new Gson().fromJson(cursor.getString(4), String[].class);

            for (String dbFilter : dbFilters) {
                if (dbFilter == null || dbFilter.length() == 0) {
                    continue;
                }
                uniqueFilters.add(dbFilter);
            }

            for (String topicFilter : topicFilters) {
                if (topicFilter == null || topicFilter.length() == 0) {
                    continue;
                }
                uniqueFilters.add(topicFilter);
            }

            String SQL = "UPDATE " + TABLE_CONNECTION + " SET " +
                                                        CONNECTION_ATTRIBUTE_TOPIC_FILTERS + "=?" +
                                                        " WHERE " + CONNECTION_ATTRIBUTE_APP_ID + "=?;";
            Log.d(TAG, "updateTuple: SQL=" + SQL);
            database.execSQL(SQL, new Object[]{new Gson().toJson(uniqueFilters.toArray(new String[0])), String.valueOf(appId)});
        }
        cursor.close();
        database.close();
    }

    /**
     * Works like addTopic but subtracts instead of adding. Stored ["a", "b"] minus {"b", "c"}
     * leaves ["a"], and a filter that is not stored is ignored. The row is rewritten even when
     * nothing was removed.
     */
    synchronized void removeTopic(String appId, String[] topicFilters) {
        if(topicFilters == null){
            return;
        }
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_CONNECTION + " WHERE " + CONNECTION_ATTRIBUTE_APP_ID + "=?", new String[]{String.valueOf(appId)});
        if (cursor.moveToNext()) {
            HashSet<String> uniqueFilters = new HashSet<>();
            String[] dbFilters = new Gson().fromJson(cursor.getString(4), String[].class);

            for (String dbFilter : dbFilters) {
                if (dbFilter == null || dbFilter.length() == 0) {
                    continue;
                }
                uniqueFilters.add(dbFilter);
            }

            for (String topicFilter : topicFilters) {
                if (topicFilter == null || topicFilter.length() == 0) {
                    continue;
                }
                uniqueFilters.remove(topicFilter);
            }

            String SQL = "UPDATE " + TABLE_CONNECTION + " SET " +
                    CONNECTION_ATTRIBUTE_TOPIC_FILTERS + "=?" +
                    " WHERE " + CONNECTION_ATTRIBUTE_APP_ID + "=?;";
            Log.d(TAG, "updateTuple: SQL=" + SQL);
            database.execSQL(SQL, new Object[]{new Gson().toJson(uniqueFilters.toArray(new String[0])), String.valueOf(appId)});
        }
        cursor.close();
        database.close();
    }

    /**
     * Deleting an app id that has no row changes nothing, and the method reports nothing either
     * way.
     */
    void removeConnection(String appId) {
        SQLiteDatabase database = getWritableDatabase();
        String SQL = "DELETE FROM " + TABLE_CONNECTION + " where app_id=?;";
        Log.d(TAG, "deleteTuple: SQL=" + SQL);
        database.execSQL(SQL, new Object[]{String.valueOf(appId)});
        database.close();
    }

    /**
     * Builds a new table on each call, with one connection per row keyed by app_id. The class is
     * chosen from the type column at index 5. Rows whose type is neither TYPE_PARTNER nor
     * TYPE_GENERAL are skipped, and an empty table gives an empty result.
     */
    Hashtable<String, MqttConnection> getMqttConnections() {
        Hashtable<String, MqttConnection> connections = new Hashtable<>();
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_CONNECTION, null);
        while (cursor.moveToNext()) {
            String type = cursor.getString(5);
            if (MqttConnection.TYPE_PARTNER.equals(type)) {
                PartnerMqttConnection connection = new PartnerMqttConnection(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), new Gson().fromJson(cursor.getString(4), String[].class), cursor.getInt(6));
                connections.put(cursor.getString(0), connection);
            } else if (MqttConnection.TYPE_GENERAL.equals(type)) {
                // Index 2 is skipped because general rows store no API key.
                GeneralMqttConnection connection = new GeneralMqttConnection(cursor.getString(0), cursor.getString(1), cursor.getString(3), new Gson().fromJson(cursor.getString(4), String[].class), cursor.getInt(6));
                connections.put(cursor.getString(0), connection);
            }

        }
        cursor.close();
        database.close();
        return connections;
    }
}
