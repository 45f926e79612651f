/*
 * Process-wide singleton that periodically calls onConnectionStateChanged(1) on every registered
 * MessageDispatcher. Two sources drive it. One is a java.util.Timer started when the instance is
 * created. The other is an optional AlarmManager alarm set by scheduleHeartbeat, whose broadcast
 * is caught by the inner HeartBeatReceive. init(context) must come before scheduleHeartbeat and
 * cancelHeartbeatTimer, which use the stored context, and cancelHeartbeatTimer stops only the
 * alarm.
 */
package com.mivetec.es.communicate.framework.Basic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class HeartBeatManager
	{
		private Logger logger = Logger.getLogger(HeartBeatManager.class);

		private PendingIntent pendingIntent;
		private Context context;
		private HeartBeatReceive heartBeatReceiver;
		private List<MessageDispatcher> listeners = new LinkedList<MessageDispatcher>();

		private HeartBeatManager()
		{

			TimerTask task = new TimerTask()
			{
				@Override
				public final void run()
				{
					for (MessageDispatcher handler : listeners)
					{
						handler.onConnectionStateChanged(1);
					}
				}
			};
			Timer t = new Timer();
			// The first tick comes after 10000 ms and then every 15000 ms. The timer starts when
			// getInstance() is first called, because the holder class creates the instance lazily.
			t.schedule(task, 10000, 15000);
		}

		private static final class SingletonHolder
		{
			static HeartBeatManager instance = new HeartBeatManager();
		}

		public static HeartBeatManager getInstance()
		{
			return SingletonHolder.instance;
		}

		public void init(Context context)
		{
			this.context = context;
		}

		/**
		 * Null and already-registered dispatchers are ignored, so each one gets one call per tick.
		 */
		public void register(MessageDispatcher handler)
		{
			if (handler == null)
				return;
			if (!listeners.contains(handler))
			{
				listeners.add(handler);
			}
		}

		private boolean scheduled = false;

		/**
		 * Does nothing while already scheduled. Example: seconds = 30 sets the first alarm 30000
		 * ms from now, repeating every 30000 ms.
		 */
		public void scheduleHeartbeat(int seconds)
		{
			if (!scheduled)
			{
				if (pendingIntent == null)
				{
					logger.info("heartbeat#fill in pendingintent");
					Intent alarmIntent = new Intent("action_heartBeat");
					pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					if (pendingIntent == null)
					{
						logger.error("heartbeat#pi is null");
						return;
					}
				}

				if (!scheduled)
				{
					if (heartBeatReceiver == null)
					{
						heartBeatReceiver = new HeartBeatReceive();
					}

					IntentFilter mFilter = new IntentFilter("action_heartBeat");
					context.registerReceiver(heartBeatReceiver, mFilter);
				}

				scheduled = true;
				AlarmManager am;
				am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
				long now = System.currentTimeMillis();
				long millis = seconds * 1000;
				am.setRepeating(AlarmManager.RTC_WAKEUP, now + millis, millis, pendingIntent);
			}
		}
		
		public void cancelHeartbeatTimer()
		{
			logger.info("heartbeat#cancelHeartbeatTimer");
			if (pendingIntent == null)
			{
				logger.error("heartbeat#pi is null");
				return;
			}
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);

			if (scheduled)
			{
				if (heartBeatReceiver != null)
				{
					context.unregisterReceiver(heartBeatReceiver);
				}
				heartBeatReceiver = null;
			}
			// Cleared so the next scheduleHeartbeat registers the receiver and sets the alarm
			// again.
			scheduled = false;
		}

		public class HeartBeatReceive extends BroadcastReceiver
		{
			private HeartBeatManager manager;

			public HeartBeatReceive()
			{
				super();
				this.manager = HeartBeatManager.this;
			}

			@Override
			public void onReceive(Context context, Intent intent)
			{
				for (MessageDispatcher handler : this.manager.listeners)
				{
					handler.onConnectionStateChanged(1);
				}
			}
		}

	}
