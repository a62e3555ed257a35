// Stand-in for WebRTC's JavaAudioDeviceModule (org.webrtc.audio): no audio device is opened here.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
    public static class Builder {
        /**
         * These setters ignore their arguments; WebRTC's builder keeps them for
         * createAudioDeviceModule.
         */
        public Builder setSampleRate(int sampleRate) {
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public void release() {
    }
}
