/*
 * Process-wide singleton that reconnects registered ESSocket instances from a repeating
 * AlarmManager broadcast. scheduleReconnect sets the alarm and registers ReconnectReceive. On each
 * broadcast the receiver queues every socket whose state is 2 into pendingSockets. If any are
 * queued, it starts a ReconnectThread that waits a random delay, holds a partial wake lock and
 * calls connect() on each queued socket. init(context) must come before scheduleReconnect and
 * distory.
 */
package com.mivetec.es.communicate.framework.Basic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

public class SocketManager {
    private Logger logger = Logger.getLogger(SocketManager.class);

    private List<ESSocket> sockets;
    private PendingIntent pendingIntent;
    private Context context;
    private List<ESSocket> pendingSockets = new ArrayList<ESSocket>();
    private ReconnectReceive reconnectReceiver;

    private SocketManager() {
    }

    private static final class SingletonHolder {
        static SocketManager instance = new SocketManager();
    }

    public static SocketManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Synchronized on the manager; the list is created on first use, and a socket added twice
     * appears twice.
     */
    public synchronized void register(ESSocket socket) {
        if (sockets == null) {
            sockets = new ArrayList<ESSocket>();
        }
        sockets.add(socket);
    }

    public void init(Context context) {
        this.context = context;
    }

    public void scheduleReconnect(int seconds) {
        if (pendingIntent == null) {
            logger.info("reconnect#fill in pendingintent");
            Intent alarmIntent = new Intent("action_heartBeat");
            pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

            if (pendingIntent == null) {
                logger.error("Reconnect");
                return;
            }
        }

        if (reconnectReceiver == null) {
            reconnectReceiver = new ReconnectReceive();
        }

        IntentFilter mFilter = new IntentFilter("action_heartBeat");
        context.registerReceiver(reconnectReceiver, mFilter);

        AlarmManager am;
        am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);

        long now = System.currentTimeMillis();
        long milliseconds = seconds * 1000;
        // Example: seconds = 60 sets the first alarm 60000 ms from now, repeating every 60000 ms;
        // each broadcast runs ReconnectReceive.onReceive.
        am.setRepeating(AlarmManager.RTC_WAKEUP, now + milliseconds, milliseconds, pendingIntent);
    }

    /**
     * Cancels the alarm and unregisters the receiver; if no alarm was ever scheduled, it only logs
     * and returns.
     */
    public void distory() {
        logger.debug("cancel reconnect");
        if (pendingIntent == null) {
            logger.error("pi is null");
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        if (reconnectReceiver == null) {
            reconnectReceiver = new ReconnectReceive();
        }

        context.unregisterReceiver(reconnectReceiver);
    }

    public class ReconnectReceive extends BroadcastReceiver {
        private SocketManager manager;

        public ReconnectReceive() {
            super();
            this.manager = SocketManager.this;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (manager.sockets) {
                for (ESSocket socket : manager.sockets) {
                    // 2: disconnected
                    if (socket.getConnectionState() == 2) {
                        // pendingSockets is guarded by its own lock; a socket is queued once.
                        synchronized (manager.pendingSockets) {
                            if (!manager.pendingSockets.contains(socket)) {
                                manager.pendingSockets.add(socket);
                            }
                        }
                    }
                }
            }

            boolean hasPending;
            synchronized (manager.pendingSockets) {
                hasPending = manager.pendingSockets.size() > 0;
            }
            if (hasPending) {
                // A new thread starts on each broadcast that finds pending sockets, so the
                // connects run off the broadcast's thread.
                manager.new ReconnectThread().start();
            }

        }
    }

    private final class ReconnectThread extends Thread {
        private SocketManager manager;
        private Random random = new Random();

        private ReconnectThread() {
            this.manager = SocketManager.this;
        }

        @Override
        public final void run() {
            try {
                // Spreads attempts out: nextInt(10) gives 0 to 9, so the wait is 0 to 9000 ms, and
                // 4 gives 4000 ms. An interrupted wait is printed and the connects still run.
                Thread.sleep(random.nextInt(10) * 1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // 保持cpu唤醒
            PowerManager pm = (PowerManager) manager.context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running during the connects, each of which can
            // block for up to five seconds.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "receive reconnect broadcast");
            if (wakeLock != null) {
                try {
                    wakeLock.acquire();
                    List<ESSocket> toConnect;
                    synchronized (manager.pendingSockets) {
                        // Copied and cleared under the lock so connect() runs outside it, and
                        // sockets that drop meanwhile can be queued again by the next broadcast.
                        toConnect = new ArrayList<ESSocket>(manager.pendingSockets);
                        manager.pendingSockets.clear();
                    }
                    for (ESSocket socket : toConnect) {
                        try {
                            socket.connect();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    // Released in finally so a runtime exception from connect() does not leave the
                    // CPU held awake.
                    wakeLock.release();
                }
            }
        }
    }

}
