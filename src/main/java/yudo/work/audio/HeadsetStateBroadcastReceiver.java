/*
 * Turns system headset broadcasts (wired plug, two Bluetooth headset state actions and SCO audio
 * state) into one local broadcast, LB_EVENT_HEADSET_STATUS_CHANGE, that carries a device label and
 * a connected flag. Each recognised action picks its own label and reads its own state extra.
 * Actions not in HEADSET_ACTIONS send nothing. The result goes through LocalBroadcastManager, so
 * only receivers inside this app's process get it.
 */
package yudo.work.audio;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class HeadsetStateBroadcastReceiver extends BroadcastReceiver {
    /**
     * Order matters: onReceive matches actions by index into this array, so reordering changes
     * which label and which extra each action uses.
     */
    public static final String[] HEADSET_ACTIONS = {
            Intent.ACTION_HEADSET_PLUG,
            "android.bluetooth.headset.action.STATE_CHANGED",
            "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED",
            AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED
    };

    public String wiredDeviceName = "DEVICE_WIRED_HEADSET";
    public String bluetoothDeviceName = "DEVICE_BLUETOOTH_HEADSET";
    public String scoDeviceName = "DEVICE_BLUETOOTH_SCO";

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null)
            return;

        // Stays null unless the action matches one of the four entries, and a null label
        // suppresses the local broadcast below.
        String deviceName = null;
        boolean connected = false;

        // wired headset
        if (action.equals(HEADSET_ACTIONS[0])) {
            deviceName = wiredDeviceName;

            // Any positive state counts as plugged; a missing extra defaults to 0 and reads as
            // unplugged.
            int state = intent.getIntExtra("state", 0);
            connected = (state > 0);
        }

        // bluetooth headset/sco
        if (action.equals(HEADSET_ACTIONS[1])) {
            deviceName = bluetoothDeviceName;

            int state = intent.getIntExtra("android.bluetooth.headset.extra.STATE", 0);
            // Only STATE_CONNECTED counts as connected, so connecting and disconnecting states
            // report false, the same as disconnected.
            connected = (state == BluetoothProfile.STATE_CONNECTED);
        }

        if (action.equals(HEADSET_ACTIONS[2])) {
            deviceName = bluetoothDeviceName;

            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
            connected = (state == BluetoothProfile.STATE_CONNECTED);
        }

        if (action.equals(HEADSET_ACTIONS[3])) {
            deviceName = scoDeviceName;

            // The default of -1 matches no SCO state, so a missing extra reads as disconnected.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            connected = (state == AudioManager.SCO_AUDIO_STATE_CONNECTED);
        }

        if (deviceName != null) {
            Intent newIntent = new Intent("LB_EVENT_HEADSET_STATUS_CHANGE");
            newIntent.putExtra("device", deviceName);
            newIntent.putExtra("is_connected", connected);

            LocalBroadcastManager.getInstance(context).sendBroadcast(newIntent);
        }
    }
}
