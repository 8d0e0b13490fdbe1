/*
 * Keeps one MQTT connection to a broker alive on Android with the Paho async client and relays
 * each incoming message to the app as a broadcast. start only prepares persistence and options and
 * listens for connectivity changes. A change that finds a network moves the state from waiting to
 * connecting. Each failure returns it to waiting and retries two seconds later. Subscribe and
 * unsubscribe calls are queued as per-topic orders that a runnable on the same Handler drains once
 * a second: when connected they go to the broker, otherwise they are folded into the topic set
 * used at the next connect.
 */
package so.partner.lib.android.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

import so.partner.lib.android.utils.DeviceInfoUtils;
import so.partner.lib.android.utils.FileUtils;

class GeneralMqttConnection extends MqttConnection {
	
	private static final String TAG = GeneralMqttConnection.class.getSimpleName();
	
	private final String APP_ID;
	
	private final String BROKER_SERVER_URI;
	
	private final String CLIENT_ID;
	
	/**
	 * False keeps the broker-side session between connects, so subscriptions and QoS 1 messages
	 * held by the broker can outlast a reconnect.
	 */
	private final boolean CLEAN_SESSION = false;
	
	/**
	 * Passed to setKeepAliveInterval, which Paho reads as seconds.
	 */
	private final int ALIVE_INTERVAL;
	
	/**
	 * Created in the constructor, so its runnables run on the Looper of the thread that built this
	 * object; that thread must have a Looper.
	 */
	private final Handler HANDLER;
	
	/**
	 * Milliseconds between a failed connect and the next try by RESET_RUNNABLE.
	 */
	private static final long RESET_DELAY = 2 * 1000;
	
	/**
	 * Retry scheduled by onConnectFailed. It reconnects only when a network is there; otherwise
	 * the next connectivity broadcast starts the connect.
	 */
	private final Runnable RESET_RUNNABLE = new Runnable() {
		
		@Override
		public void run() {
			if (DeviceInfoUtils.isNetworkAvailable(mContext)) {
				preConnect();
			}
		}
		
	};
	
	private Context mContext;
	
	private MqttConnectOptions mOpts;
	
	private MqttClientPersistence mPersistence;
	
	private MqttAsyncClient mClient;
	
	/**
	 * Topics treated as subscribed: the whole set is subscribed after each connect, and it is
	 * updated as orders complete.
	 */
	private HashSet<String> mTopicFilters;
	
	/**
	 * Pending orders by topic: true to subscribe, false to unsubscribe. Because it is a map, a
	 * topic holds at most one order, the latest one.
	 */
	private Hashtable<String, Boolean> mWaitingTopicOrders;
	
	/**
	 * True while a TOPIC_MANAGE_RUNNABLE chain is posted, so reserveTopicOrder starts at most one
	 * chain.
	 */
	private volatile boolean mPostedTopicRunnable;
	
	private static final long TOPIC_MANAGE_DELAY = 1 * 1000;
	
	private final Runnable TOPIC_MANAGE_RUNNABLE = new Runnable() {
		
		@Override
		public void run() {
			// Ends the chain; the next reserveTopicOrder posts a new one. Locked as reserveTopicOrder
			// is, so that no order comes between the check and the flag.
			synchronized (GeneralMqttConnection.this) {
				if (mWaitingTopicOrders.size() == 0) {
					mPostedTopicRunnable = false;
					return;
				}
			}
			
			// While connecting, orders are left in place and rechecked each second.
			if (mState == STATE_CONNECTING) {
				HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
				return;
			} else if (mState == STATE_CONNECTED) {
				// When connected, the orders are split by action and sent. The callbacks below
				// then update mTopicFilters on success or put the orders back on failure.
				HashSet<String> subscribedTopicFilterSet = new HashSet<String>();
				HashSet<String> unsubscribedTopicFilterSet = new HashSet<String>();
				// iterate over a copy, since entries are removed from the table inside the loop
				for (Map.Entry<String, Boolean> entry : new Hashtable<String, Boolean>(mWaitingTopicOrders).entrySet()) {
					mWaitingTopicOrders.remove(entry.getKey());
					
					if (entry.getValue().booleanValue()) {
						subscribedTopicFilterSet.add(entry.getKey());
					} else {
						unsubscribedTopicFilterSet.add(entry.getKey());
					}
				}
				
				subscribe(subscribedTopicFilterSet);
				unsubscribe(unsubscribedTopicFilterSet);
				
				// Keeps polling, so orders put back on failure or added later are sent.
				HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
				
				return;
			}
			
			// In the other states (waiting, stopping, stopped), the orders are applied straight to
			// the topic set, which the next connect subscribes to as a whole.
			synchronized (GeneralMqttConnection.this) {
				for (Map.Entry<String, Boolean> entry : new Hashtable<String, Boolean>(mWaitingTopicOrders).entrySet()) {
					mWaitingTopicOrders.remove(entry.getKey());
					
					if (entry.getValue().booleanValue()) {
						mTopicFilters.add(entry.getKey());
					} else {
						mTopicFilters.remove(entry.getKey());
					}
				}
			}
			
			// Runs again at once; unless new orders came in, that run sees an empty table and ends
			// the chain.
			HANDLER.post(TOPIC_MANAGE_RUNNABLE);
		}
		
	};
	
	private final PartnerMqttMessage mPartnerMqttMessage;
	
	/**
	 * Holds one of the STATE_ constants. It is volatile because Paho callbacks, the Handler and
	 * outside callers read and write it from different threads.
	 */
	private volatile int mState;
	
	/**
	 * Null and empty filters are dropped. Nothing connects until start is called.
	 */
	GeneralMqttConnection(String appId, final String brokerServerUri, String clientId, String[] topicFilters, int aliveInterval) {
		
		APP_ID = appId;
		BROKER_SERVER_URI = brokerServerUri;
		CLIENT_ID = clientId;
		ALIVE_INTERVAL = aliveInterval;
		
		HANDLER = new Handler();
		
		mTopicFilters = new HashSet<String>();
		if (topicFilters != null) {
			for (String topicFilter : topicFilters) {
				if (topicFilter == null || topicFilter.length() == 0) {
					continue;
				}
				
				mTopicFilters.add(topicFilter);
			}
		}
		
		mWaitingTopicOrders = new Hashtable<String, Boolean>();
		
		mPartnerMqttMessage = new PartnerMqttMessage();
		// The client id travels in every published payload as sId.
		mPartnerMqttMessage.sId = CLIENT_ID;
		
	}
	
	@Override
	public String getAppId() {
		return APP_ID;
	}
	
	@Override
	public String getBrokerUri() {
		return BROKER_SERVER_URI;
	}
	
	@Override
	public String getClientId() {
		return CLIENT_ID;
	}
	
	@Override
	public String getApiKey() {
		return null;
	}
	
	@Override
	public synchronized String[] getTopic() {
		HashSet<String> allTopicFilterSet = new HashSet<String>();
		allTopicFilterSet.addAll(mTopicFilters);
		
		for (Map.Entry<String, Boolean> entry : mWaitingTopicOrders.entrySet()) {
			
			if (entry.getValue().booleanValue()) {
				allTopicFilterSet.add(entry.getKey());
			} else {
				allTopicFilterSet.remove(entry.getKey());
			}
			
		}
		
		return allTopicFilterSet.toArray(new String[0]);
	}
	
	@Override
	public String[] getSubscriptions() {
		return null;
	}
	
	@Override
	public String getConnectionType() {
		return MqttConnection.TYPE_GENERAL;
	}
	
	@Override
	public int getAliveInterval() {
		return ALIVE_INTERVAL;
	}
	
	@Override
	public int getState() {
		return mState;
	}
	
	@Override
	public void start(Context context, MqttClientPersistence persistence) {
		if (context == null) {
			Log.e(TAG, "start : context must not be null.");
			return;
		} else if (mState != STATE_WAIT_START && mState != STATE_STOPED) {
			Log.e(TAG, "start : already started.");
			return;
		}
		
		mState = STATE_WAIT_CONNECTING;
		mContext = context;
		
		// With no persistence given, files go in the app's private directory named after
		// MqttService.TAG, falling back to memory if that directory can't be used.
		if (persistence == null) {
			try {
				mPersistence = new MqttDefaultFilePersistence(context.getDir(MqttService.TAG, Context.MODE_PRIVATE).getAbsolutePath());
			} catch (Exception e) {
				FileUtils.writeMessageToFile(mContext, e);
				e.printStackTrace();
				mPersistence = new MemoryPersistence();
			}
		} else {
			mPersistence = persistence;
		}
		
		mOpts = new MqttConnectOptions();
		mOpts.setCleanSession(CLEAN_SESSION);
		mOpts.setKeepAliveInterval(ALIVE_INTERVAL);
		
		// Nothing connects here; connects start from this receiver's onReceive when a network is
		// available.
		context.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	private void preConnect() {
		// Drops a scheduled retry so that a connectivity change and the retry don't both connect.
		// The state check lets only a waiting connection move to connecting.
		HANDLER.removeCallbacks(RESET_RUNNABLE);
		
		if (mState == STATE_WAIT_CONNECTING) {
			mState = STATE_CONNECTING;
			connect();
		}
	}
	
	private void connect() {
		if (mState != STATE_CONNECTING) {
			return;
		}
		
		try {
			// Each attempt builds a new client. AlarmPingSender sends the keep-alive pings, and
			// this object receives connectionLost and messageArrived.
			mClient = new MqttAsyncClient(BROKER_SERVER_URI, CLIENT_ID, mPersistence, new AlarmPingSender(mContext, this));
			mClient.setCallback(this);
			mClient.connect(mOpts, null, new IMqttActionListener() {
				
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					Log.i(TAG, APP_ID + " : mqtt connect success");
					
					// stop may have run while the connect was pending; calling it again
					// disconnects the client that has just connected.
					if (mState == STATE_STOPPING || mState == STATE_STOPED) {
						stop();
						return;
					}
					
					if (mTopicFilters.size() > 0) {
						try {
							// All current filters are subscribed at QoS 0, since new int[n] is all
							// zeros. The state becomes connected only after this subscribe
							// succeeds.
							mClient.subscribe(mTopicFilters.toArray(new String[0]), new int[mTopicFilters.size()], null, new IMqttActionListener() {
								
								@Override
								public void onSuccess(IMqttToken asyncActionToken) {
									Log.i(TAG, APP_ID + " : mqtt subscribe success");
									
									if (mState == STATE_STOPPING || mState == STATE_STOPED) {
										stop();
									} else if (mState == STATE_CONNECTING) {
										mState = STATE_CONNECTED;
									}
									
								}
								
								@Override
								public void onFailure(IMqttToken asyncActionToken, Throwable e) {
									Log.e(TAG, APP_ID + " : mqtt subscribe fail", e);
									
									FileUtils.writeMessageToFile(mContext, e);
									
									try {
										// A failed subscribe drops the connection, so the retry
										// starts from a fresh connect.
										mClient.disconnect();
									} catch (Exception ex) {
										FileUtils.writeMessageToFile(mContext, ex);
									}
									
									onConnectFailed();
								}
							});
						} catch (Exception e) {
							Log.e(TAG, APP_ID + " : mqtt subscribe fail", e);
							
							FileUtils.writeMessageToFile(mContext, e);
							
							try {
								mClient.disconnect();
							} catch (Exception ex) {
								FileUtils.writeMessageToFile(mContext, ex);
							}
							
							onConnectFailed();
						}
					} else if (mState == STATE_CONNECTING) {
						mState = STATE_CONNECTED;
					}
					
				}
				
				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable e) {
					Log.e(TAG, APP_ID + " : mqtt connect fail", e);
					
					FileUtils.writeMessageToFile(mContext, e);
					
					onConnectFailed();
				}
				
			});
		} catch (Exception e) {
			Log.e(TAG, APP_ID + " : mqtt connect fail", e);
			
			FileUtils.writeMessageToFile(mContext, e);
			
			onConnectFailed();
		}
	}
	
	@Override
	public void subscribe(String[] topicFilters) {
		reserveTopicOrder(topicFilters, true);
	}
	
	@Override
	public void unsubscribe(String[] topicFilters) {
		reserveTopicOrder(topicFilters, false);
	}
	
	/**
	 * An order that matches the current state cancels any pending order instead of being queued.
	 * For example, unsubscribe("a") while "a" is not in mTopicFilters removes a queued subscribe
	 * of "a" and adds nothing.
	 */
	private synchronized void reserveTopicOrder(String[] topicFilters, boolean isSubscribe) {
		if (topicFilters == null) {
			return;
		}
		
		for (String topicFilter : topicFilters) {
			if (topicFilter == null || topicFilter.length() == 0) {
				continue;
			}
			
			if (isSubscribe != mTopicFilters.contains(topicFilter)) {
				mWaitingTopicOrders.put(topicFilter, isSubscribe);
			} else {
				mWaitingTopicOrders.remove(topicFilter);
			}
		}
		
		// Posts the drain chain only if none is running; a running chain picks up these orders on
		// its next pass.
		if (!mPostedTopicRunnable) {
			mPostedTopicRunnable = true;
			HANDLER.post(TOPIC_MANAGE_RUNNABLE);
		}
	}
	
	@Override
	public void stop() {
		// Set first so that connect callbacks still in flight see the stop and disconnect instead
		// of finishing. Failures in either step are only written to file, so the state always ends
		// as stopped.
		mState = STATE_STOPPING;
		
		try {
			mContext.unregisterReceiver(mConnectivityReceiver);
		} catch (Exception e) {
			FileUtils.writeMessageToFile(mContext, e);
		}
		
		try {
			mClient.disconnect();
		} catch (Exception e) {
			FileUtils.writeMessageToFile(mContext, e);
		}
		
		mState = STATE_STOPED;
	}
	
	private void onConnectFailed() {
		// Only a connect in progress is retried; once stop has run, failures leave the state
		// alone.
		if (mState == STATE_CONNECTING) {
			mState = STATE_WAIT_CONNECTING;
			HANDLER.postDelayed(RESET_RUNNABLE, RESET_DELAY);
		}
	}
	
	private boolean isConnected() {
		if (mClient != null && mClient.isConnected()) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public void connectionLost(Throwable cause) {
		Log.e(TAG, APP_ID + " : connectionLost(" + cause.getMessage() + ")");
		
		FileUtils.writeMessageToFile(mContext, cause);
		
		// Reconnects only from the connected state; in any other state the loss is only logged.
		// connect makes a new client, so the old one is disconnected first if it still reports
		// connected.
		if (mState == STATE_CONNECTED) {
			mState = STATE_CONNECTING;
			
			if (isConnected()) {
				try {
					mClient.disconnect();
				} catch (Exception e) {
					FileUtils.writeMessageToFile(mContext, e);
				}
			}
			
			connect();
		}
	}
	
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		
	}
	
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		// A payload shorter than the 17-byte header, or with a header byte that won't parse, gives
		// null and is dropped.
		MqttPayload parsedPayload = getParsedPayload(message.getPayload());
		
		if (parsedPayload == null) {
			Log.e(TAG, APP_ID + " : Topic:\t" + topic + " malformed payload ignored");
			return;
		}
		
		// new String decodes the body with the platform default charset.
		Log.d(TAG, APP_ID + " : Topic:\t" + topic + " Message:\t" + new String(parsedPayload.getMessage()) + " QoS:\t" + message.getQos());
		
		Intent intent = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
		// Only this app's receivers get it; they declare its package name as a category.
		intent.setPackage(mContext.getPackageName());
		intent.addCategory(mContext.getPackageName());
		intent.putExtra("event", "message_arrived");
		intent.putExtra("app_id", APP_ID);
		intent.putExtra("topic", topic);
		intent.putExtra("payload", parsedPayload);
		mContext.sendBroadcast(intent);
		
	}
	
	private void subscribe(final HashSet<String> subscribedTopicFilterSet) {
		// An empty set sends nothing.
		if (subscribedTopicFilterSet.size() > 0) {
			try {
				mClient.subscribe(subscribedTopicFilterSet.toArray(new String[0]), new int[subscribedTopicFilterSet.size()], null, new IMqttActionListener() {
					
					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
						removeTopicFilter(subscribedTopicFilterSet, true);
					}
					
					@Override
					public void onFailure(IMqttToken asyncActionToken, Throwable e) {
						putTopicFilter(subscribedTopicFilterSet, true, e);
					}
				});
			} catch (MqttException e) {
				putTopicFilter(subscribedTopicFilterSet, true, e);
			}
		}
	}
	
	private void unsubscribe(final HashSet<String> unsubscribedTopicFilterSet) {
		if (unsubscribedTopicFilterSet.size() > 0) {
			try {
				mClient.unsubscribe(unsubscribedTopicFilterSet.toArray(new String[0]), null, new IMqttActionListener() {
					
					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
						removeTopicFilter(unsubscribedTopicFilterSet, false);
					}
					
					@Override
					public void onFailure(IMqttToken asyncActionToken, Throwable e) {
						putTopicFilter(unsubscribedTopicFilterSet, false, e);
					}
				});
			} catch (MqttException e) {
				putTopicFilter(unsubscribedTopicFilterSet, false, e);
			}
		}
	}
	
	/**
	 * Runs on success. It applies the set to mTopicFilters, then drops any pending order for the
	 * same action, since that order is now done. An opposite order queued meanwhile stays: after
	 * subscribing "a", a queued unsubscribe of "a" is kept.
	 */
	private synchronized void removeTopicFilter(HashSet<String> topicFilterSet, boolean isSubscribe) {
		if (isSubscribe) {
			Log.i(TAG, APP_ID + " : mqtt subscribe success");
			
			mTopicFilters.addAll(topicFilterSet);
		} else {
			Log.i(TAG, APP_ID + " : mqtt unsubscribe success");
			
			mTopicFilters.removeAll(topicFilterSet);
		}
		
		for (String topicFilter : topicFilterSet) {
			if (!mWaitingTopicOrders.containsKey(topicFilter)) {
				continue;
			}
			
			boolean isNeedRemove = false;
			if (isSubscribe) {
				isNeedRemove = mWaitingTopicOrders.get(topicFilter).booleanValue();
			} else {
				isNeedRemove = !mWaitingTopicOrders.get(topicFilter).booleanValue();
			}
			
			if (isNeedRemove) {
				mWaitingTopicOrders.remove(topicFilter);
			}
		}
	}
	
	/**
	 * Runs on failure. It puts each topic back as a pending order unless a newer order for that
	 * topic was queued since, so the drain loop retries it a second later.
	 */
	private void putTopicFilter(HashSet<String> topicFilterSet, boolean isSubscribe, Throwable e) {
		Log.e(TAG, APP_ID + " : mqtt " + (isSubscribe ? "subscribe" : "unsubscribe") + " fail", e);
		
		FileUtils.writeMessageToFile(mContext, e);
		
		for (String topicFilter : topicFilterSet) {
			if (!mWaitingTopicOrders.containsKey(topicFilter)) {
				mWaitingTopicOrders.put(topicFilter, isSubscribe);
			}
		}
	}
	
	/**
	 * Each connectivity change that finds a network tries to connect; preConnect ignores it unless
	 * the state is waiting to connect.
	 */
	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				Log.i(TAG, "Connectivity Changed");
				
				if (DeviceInfoUtils.isNetworkAvailable(context)) {
					preConnect();
				}
			}
		}
		
	};
	
	@Override
	public void publish(String[] topics, String message) {
		// One message object is reused, so each call overwrites text and date before the object is
		// serialized to JSON.
		mPartnerMqttMessage.text = message;
		mPartnerMqttMessage.date = System.currentTimeMillis();
		
		final String payload = new Gson().toJson(mPartnerMqttMessage);
		// Without topics, the current topics from getTopic are used. Only the first topic of the
		// array gets the message, at QoS 1.
		final String[] effectiveTopics = (topics == null || topics.length == 0) ? getTopic() : topics;
		if (effectiveTopics.length == 0) {
			Log.e(TAG, "Publish Fail : no topic");
			return;
		}
		final String topic = effectiveTopics[0];
		MqttMessage new_message = new MqttMessage(payload.getBytes());
		new_message.setQos(1);
		try {
			Log.d(TAG, "Publish\tTopic:\t" + topic + " Message:\t" + payload + " Qos:\t" + new_message.getQos());
			// No connect attempt has made a client yet: fails as a client that is not connected.
			if (mClient == null) {
				throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
			}
			mClient.publish(topic, new_message, null, new IMqttActionListener() {
				
				@Override
				public void onSuccess(IMqttToken token) {
					Log.i(TAG, "Publish Success");
				}
				
				@Override
				public void onFailure(IMqttToken token, Throwable e) {
					Log.i(TAG, "Publish Fail");
					FileUtils.writeMessageToFile(mContext, e);
				}
			});
		} catch (MqttPersistenceException e) {
			Log.e(TAG, "Publish Fail", e);
			FileUtils.writeMessageToFile(mContext, e);
		} catch (MqttException e) {
			Log.e(TAG, "Publish Fail", e);
			FileUtils.writeMessageToFile(mContext, e);
		}
	}
	
}
