/*
 * Keeps a headset-state receiver registered for as long as this service lives: onCreate registers
 * it for every action in HEADSET_ACTIONS and onDestroy unregisters it. The service refuses
 * binding, and START_STICKY asks the system to recreate it after killing it.
 */
package yudo.work.audio;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class HeadsetMonitoringService extends Service {
    public HeadsetStateBroadcastReceiver receiver;

    @Override
    public void onCreate() {
        receiver = new HeadsetStateBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        for (String action : HeadsetStateBroadcastReceiver.HEADSET_ACTIONS)
            intentFilter.addAction(action);
        registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return START_STICKY;
    }
}
