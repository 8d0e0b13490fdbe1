/*
 * Keeps the Paho keep-alive going with AlarmManager wake-up alarms instead of a timer. Paho calls
 * init with its ClientComms and then start, which registers the receiver and builds the
 * PendingIntent before the first schedule. Each alarm broadcast reaches mAlarmReceiver, whose
 * checkForActivity call lets Paho ping and then call schedule again. The mStarted flag, shared by
 * all these calls, makes schedule and stop do nothing outside a start to stop span.
 */
package so.partner.lib.android.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

/**
 * Paho ping sender that keeps the MQTT keep-alive with AlarmManager, so that pings go out while
 * the device sleeps. Each connection has its own alarm, told apart by the app id in its action.
 */
class AlarmPingSender implements MqttPingSender {
	
	private static final String TAG = AlarmPingSender.class.getSimpleName();
	
	private final Context mContext;
	
	/**
	 * The same value is the receiver's filter and the alarm Intent's action, so connections with
	 * different app ids never wake each other's pings.
	 */
	private final String ACTION;
	
	private ClientComms mComms;
	
	private PendingIntent mPendingIntent;
	
	private volatile boolean mStarted;
	
	AlarmPingSender(Context context, MqttConnection connection) {
		mContext = context;
		ACTION = MqttService.TAG + ".ping." + connection.getAppId();
	}
	
	@Override
	public void init(ClientComms comms) {
		mComms = comms;
	}
	
	@Override
	public void start() {
		mContext.registerReceiver(mAlarmReceiver, new IntentFilter(ACTION));
		// setPackage keeps the broadcast inside this app. FLAG_UPDATE_CURRENT reuses one
		// PendingIntent per action, which lets stop cancel the alarm that schedule set.
		mPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION).setPackage(mContext.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
		mStarted = true;
		// This must come after mStarted = true, or schedule would drop the first alarm.
		schedule(mComms.getKeepAlive());
	}
	
	@Override
	public void stop() {
		// Paho also calls this after a connect that never started the sender.
		if (!mStarted) {
			return;
		}
		mStarted = false;
		((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).cancel(mPendingIntent);
		mContext.unregisterReceiver(mAlarmReceiver);
	}
	
	@Override
	public void schedule(long delayInMilliseconds) {
		if (mStarted) {
			((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayInMilliseconds, mPendingIntent);
		}
	}
	
	private final BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Ping alarm : " + ACTION);
			// Sends a ping when the keep-alive is due; Paho then schedules the next alarm.
			mComms.checkForActivity();
		}
		
	};
	
}
