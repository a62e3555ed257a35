package common.base.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.EnumSet;
import java.util.Set;

import common.log.Logger;
import yudo.work.audio.HeadsetMonitoringService;

/**
 * Routes call audio for the call screens. setDeviceListener starts routing: the phone goes into
 * communication mode and HeadsetMonitoringService is started, whose local broadcasts
 * ("LB_EVENT_HEADSET_STATUS_CHANGE") tell which headsets come and go. A wired headset is preferred,
 * then a bluetooth headset (over SCO), then the speaker phone. release() stops routing and gives
 * back the mode and speaker setting found at the start.
 */
public class AudioManager {
    private static final String TAG = "AudioManager";

    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, BLUETOOTH
    }

    public interface DeviceListener {
        void onAudioDevicesChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final android.media.AudioManager audio;
    private DeviceListener listener;
    private int savedMode;
    private boolean savedSpeakerphoneOn;
    private boolean wiredConnected;
    private boolean bluetoothConnected;
    private boolean scoStarted;

    /**
     * "DEVICE_BLUETOOTH_SCO" only reports the SCO link this class starts itself, so it does not
     * change the set of devices.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String device = intent.getStringExtra("device");
            boolean connected = intent.getBooleanExtra("is_connected", false);
            if ("DEVICE_WIRED_HEADSET".equals(device)) {
                wiredConnected = connected;
            } else if ("DEVICE_BLUETOOTH_HEADSET".equals(device)) {
                bluetoothConnected = connected;
            } else {
                return;
            }
            updateDevice();
        }
    };

    public static AudioManager create(Context context) {
        return new AudioManager(context);
    }

    private AudioManager(Context context) {
        this.context = context;
        this.audio = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Starts routing and reports the first choice to the listener right away.
     */
    public void setDeviceListener(DeviceListener listener) {
        this.listener = listener;
        savedMode = audio.getMode();
        savedSpeakerphoneOn = audio.isSpeakerphoneOn();
        audio.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
        wiredConnected = audio.isWiredHeadsetOn();
        LocalBroadcastManager.getInstance(context).registerReceiver(headsetReceiver, new IntentFilter("LB_EVENT_HEADSET_STATUS_CHANGE"));
        context.startService(new Intent(context, HeadsetMonitoringService.class));
        updateDevice();
    }

    private void updateDevice() {
        Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        if (wiredConnected) available.add(AudioDevice.WIRED_HEADSET);
        if (bluetoothConnected) available.add(AudioDevice.BLUETOOTH);

        AudioDevice selected = wiredConnected ? AudioDevice.WIRED_HEADSET
                : bluetoothConnected ? AudioDevice.BLUETOOTH : AudioDevice.SPEAKER_PHONE;
        Logger.debug(TAG, "select " + selected + " of " + available);

        setSco(selected == AudioDevice.BLUETOOTH);
        audio.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        if (listener != null) {
            listener.onAudioDevicesChanged(selected, available);
        }
    }

    private void setSco(boolean on) {
        if (on == scoStarted) return;
        scoStarted = on;
        if (on) {
            audio.startBluetoothSco();
            audio.setBluetoothScoOn(true);
        } else {
            audio.setBluetoothScoOn(false);
            audio.stopBluetoothSco();
        }
    }

    /**
     * Does nothing unless setDeviceListener started routing.
     */
    public void release() {
        if (listener == null) return;
        listener = null;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(headsetReceiver);
        context.stopService(new Intent(context, HeadsetMonitoringService.class));
        setSco(false);
        audio.setSpeakerphoneOn(savedSpeakerphoneOn);
        audio.setMode(savedMode);
    }
}
