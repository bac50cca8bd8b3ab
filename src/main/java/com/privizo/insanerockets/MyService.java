/*
 * A started service that turns itself into a foreground service with an ongoing notification when
 * it receives a START_SERVICE intent. A STOP_SERVICE intent makes it leave the foreground, stop
 * itself and interrupt the shared thread. The static serviceThread is shared with the rest of the
 * program through stopServiceThread; this class only interrupts and clears it and never assigns
 * it. The notification is built with the platform builder and a channel on Android O and later,
 * and with the support builder before that.
 */
package com.privizo.insanerockets;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

public class MyService extends Service {

    /**
     * Static, so the reference belongs to the process rather than to one service instance; other
     * code is expected to store the running thread here.
     */
    public static Thread serviceThread = null;

    public MyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only through start
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Interrupts the thread and clears the reference, so a second call finds null and does
     * nothing.
     */
    public static void stopServiceThread() {
        if (serviceThread != null) {
            serviceThread.interrupt();
            serviceThread = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = null;
        try {
            super.onStartCommand(intent, flags, startId);
            // A null intent comes when the system restarts a sticky service after killing its
            // process; returning START_STICKY keeps it eligible for further restarts.
            if (intent == null) {
                return START_STICKY;
            }
            if (intent.getAction().equals("START_SERVICE")) {
                InsaneRockets activity =InsaneRockets.activity;
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                String NOTIFICATION_CHANNEL_ID = "";
                String text = "All telemetry information must be available.";
                // Android O and later need a channel id for notifications, so the channel is
                // created before the builder is given its id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NOTIFICATION_CHANNEL_ID =
                                createChannel(mNotificationManager);
                    }
                    notification =
                            new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                                    .setContentTitle("Insane Rockets")
                                    .setTicker(text)
                                    .setContentText(text)
                                    .setCategory(Notification.CATEGORY_SERVICE).setOngoing(true)
                                    .build();
                } else {
                    // Support-library notification builder for pre-O devices
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                    builder.setContentTitle("Insane Rockets");
                    builder.setTicker(text);
                    builder.setContentText(text);
                    builder.setCategory(Notification.CATEGORY_SERVICE);
                    builder.setOngoing(true);
                    notification = builder.build();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Both branches use notification id 8192, so each start replaces the same
                    // notification rather than adding another; on Q and later the OR of five type
                    // flags declares every kind of foreground work at once.
                    startForeground(8192, notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(8192, notification);
                }

                // A thread left from an earlier start is interrupted and given 50 ms to react, but
                // its reference is not cleared here; an interrupt during the sleep lands in the
                // catch below.
                if (serviceThread != null) {
                    serviceThread.interrupt();
                    Thread.sleep(50);
                }

                return START_STICKY;
            }

            if (intent.getAction().equals("STOP_SERVICE")) {
                // Passing true removes the notification as the service leaves the foreground,
                // before the service stops itself and the thread is interrupted.
                stopForeground(true);
                stopSelf();
                stopServiceThread();
            }
            // Any action other than START_SERVICE, STOP_SERVICE included, returns START_NOT_STICKY
            // so the system will not recreate the service.
            return START_NOT_STICKY;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return START_NOT_STICKY;
    }

    /**
     * Called on every start, which is allowed because creating a channel with an id that already
     * exists does not make a duplicate; the returned id must match the one in the constructor.
     */
    private String createChannel(NotificationManager notificationManager){
        String name = "My Foreground Service";
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel mChannel = new NotificationChannel("my_service_channelid", name, importance);

        mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        // On the lock screen the notification is shown but its content is hidden.
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        notificationManager.createNotificationChannel(mChannel);

        return "my_service_channelid";
    }
}
