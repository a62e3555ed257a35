/*
 * Runs one two-party WebRTC call over a Signaller and a PeerConnection. attach supplies the
 * Handler and Listener. initRenderers then builds the EGL context, both renderers, the factory and
 * a peer connection that carries disabled local audio and video tracks. connect starts signalling,
 * whose callbacks create or answer the offer and relay ICE candidates in both directions. The data
 * channel is created by the offering side and received by the other. Once it opens it sends a
 * "done" status, and after onSignallingDone, media on/off states, chip ids and incoming JSON
 * travel over it. Listener calls are posted through the Handler, and dispose releases every native
 * object and the executor.
 */
package app.call;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;

import app.model.TurnServer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

public class CallSession {
    private static final String TAG = "CallSession";
    private String sessionId;
    private Context context;
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private Signaller signaller;
    private PeerConnection peerConnection;
    private DataChannel dataChannel;
    private PeerConnectionFactory factory;
    /**
     * Set by createCameraCapturer and by the camera switch callback; decides whether the local
     * preview is mirrored.
     */
    private boolean isFrontCamera;
    private AudioSource audioSource;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    /**
     * Sender returned by addTrack for the local video track; setMaxVideoBitrate rewrites its
     * encodings.
     */
    private RtpSender videoSender;
    private AudioTrack localAudioTrack;
    private VideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private Listener listener;
    /**
     * Thread on which Listener callbacks run; it must be set by attach before any event arrives,
     * since several paths post to it without a null check.
     */
    private Handler handler;
    /**
     * -1 means no camera has been chosen yet, which makes createCameraCapturer look for a
     * back-facing camera first; afterwards it holds the index of the last device that produced a
     * capturer, so restarting video reopens that same device.
     */
    private int cameraIndex = -1;
    /**
     * One thread, so bitrate changes from setMaxVideoBitrate run one at a time and in the order
     * requested; dispose shuts it down.
     */
    private final ExecutorService executor;
    private EglBase eglBase;
    /**
     * Turned into PeerConnection.IceServer entries when the peer connection is built.
     */
    private ArrayList<TurnServer> iceServers;

    /**
     * Only logs; the listener receives no callback when ICE connects.
     */
    private void onRtcConnected() {
        Log.d(TAG, "onRtcConnected");
    }

    /**
     * Reached for ICE DISCONNECTED or FAILED, for a failed remote offer and for a signalling
     * error; each reaches the listener as a separate onDisconnected, so it can be told more than
     * once, e.g. DISCONNECTED followed by FAILED.
     */
    private void onRtcDisconnect() {
        Log.d(TAG, "onRtcDisconnect");
        handler.post(new Runnable() {
            public void run() {
                // The listener is read when the Runnable runs, so if releaseResources cleared it
                // in the meantime the callback is silently dropped.
                if (listener != null) {
                    listener.onDisconnected();
                }
            }
        });
    }

    /**
     * Only stores the arguments and creates the executor; no WebRTC object exists until
     * initRenderers runs.
     */
    public CallSession(Context context, String sessionId, ArrayList<TurnServer> iceServers) {
        this.context = context;
        this.sessionId = sessionId;
        this.iceServers = iceServers;
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Handles remote data channel, remote video, local ICE candidates and connection state; every
     * other event falls back to the logging base class.
     */
    PeerConnectionObserver peerConnectionObserver = new PeerConnectionObserver() {

        @Override
        public void onDataChannel(DataChannel channel) {
            super.onDataChannel(channel);
            Log.d(TAG, "SET dataChannel --------------------------------");
            dataChannel = channel;
            dataChannel.registerObserver(dataChannelObserver);
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            super.onAddStream(mediaStream);
            if (mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                mediaStream.videoTracks.get(0).addSink(remoteRenderer);
            }
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            super.onIceCandidate(iceCandidate);
            signaller.sendIceCandidate("candidate", iceCandidate);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            super.onIceConnectionChange(iceConnectionState);

            // Only CONNECTED, DISCONNECTED and FAILED are acted on. Other states are logged by the
            // base class.
            if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                onRtcConnected();
            } else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED
                    || iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                onRtcDisconnect();
            }
        }
    };

    /**
     * Shared by both the created and the received channel, and reads the dataChannel field rather
     * than its own channel.
     */
    DataChannelObserver dataChannelObserver = new DataChannelObserver() {
        @Override
        public void onMessage(final JSONObject jsonObject) {
            Log.d(TAG, "_dataChannelObserver onMessage: " + jsonObject.toString());
            handler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onDataMessage(jsonObject);
                    }
                }
            });
        }

        @Override
        public void onStateChange() {
            super.onStateChange();
            Log.d(TAG, "_dataChannelObserver onStateChange() id: " + dataChannel.id() + " label: " + dataChannel.label() + " state: " + dataChannel.state());
            if (dataChannel.state() == DataChannel.State.OPEN) {
                if (signaller != null) {
                    signaller.sendStatus("done", "{}");
                }
            }
        }
    };

    Signaller.SignallerListener signallerListener = new Signaller.SignallerListener() {
        @Override
        public void onConnected() {
            Log.d(TAG, "on socket connected");
        }

        @Override
        public void onOfferReceived(SessionDescription description) {
            peerConnection.setRemoteDescription(new SdpObserverAdapter() {

                @Override
                public void onSetFailure(String error) {
                    super.onSetFailure(error);
                    onRtcDisconnect();
                }

                @Override
                public void onSetSuccess() {
                    MediaConstraints constraints = new MediaConstraints();
                    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                    peerConnection.createAnswer(new SdpObserverAdapter() {
                        @Override
                        public void onCreateSuccess(SessionDescription description) {
                            super.onCreateSuccess(description);
                            String sdpDescription = description.description;
                            sdpDescription = normalizeSdp(sdpDescription);
                            final SessionDescription localDescription = new SessionDescription(description.type, sdpDescription);
                            peerConnection.setLocalDescription(new SdpObserverAdapter() {
                                @Override
                                public void onSetSuccess() {
                                    super.onSetSuccess();
                                    signaller.sendSessionDescription("answer", localDescription);
                                }
                            }, localDescription);
                        }
                    }, constraints);
                }
            }, description);
        }

        @Override
        public void onAnswerReceived(SessionDescription description) {
            peerConnection.setRemoteDescription(new SdpObserverAdapter() {

            }, description);
        }

        @Override
        public void onRemoteIceCandidate(IceCandidate iceCandidate) {
            peerConnection.addIceCandidate(iceCandidate);
        }

        @Override
        public void onReadyForOffer() {
            Log.d(TAG, "Create DataChannel");
            //create dataChannel
            DataChannel.Init init = new DataChannel.Init();
            dataChannel = peerConnection.createDataChannel("data", init);
            if (dataChannel != null) {
                dataChannel.registerObserver(dataChannelObserver);
            } else {
                Log.e(TAG, "Can not create dataChannel");
            }
            //create offer
            Log.d(TAG, "start createOffer");
            MediaConstraints constraints = new MediaConstraints();
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            peerConnection.createOffer(new SdpObserverAdapter() {
                @Override
                public void onCreateSuccess(SessionDescription description) {
                    super.onCreateSuccess(description);
                    String sdpDescription = description.description;
                    sdpDescription = normalizeSdp(sdpDescription);
                    final SessionDescription localDescription = new SessionDescription(description.type, sdpDescription);
                    peerConnection.setLocalDescription(new SdpObserverAdapter() {
                        @Override
                        public void onSetSuccess() {
                            super.onSetSuccess();
                            signaller.sendSessionDescription("offer", localDescription);
                        }
                    }, localDescription);
                }
            }, constraints);
        }

        @Override
        public void onSignallingError(String error) {
            if (signaller != null) {
                signaller.disconnect();
                signaller = null;
            }
            onRtcDisconnect();
        }

        @Override
        public void onSignallingDone(final JSONObject message) {
            Log.d(TAG, "onSignallingDone");
            if (signaller != null) {
                signaller.disconnect();
                signaller = null;
            }
            handler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onSignalingMessage(message);
                    }
                }
            });
            sendMediaState("audio", isAudioEnabled());
            sendMediaState("video", isVideoEnabled());
        }
    };

    /**
     * chip_id is sent as a decimal string, e.g. 7 becomes "7", not a JSON number.
     */
    public void sendChipId(int chipId) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "chip");
            json.put("chip_id", String.valueOf(chipId));
            sendMessage(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds e.g. {"type":"audio","enabled":false}; the peer distinguishes audio from video by the
     * type field.
     */
    private void sendMediaState(String type, boolean isEnabled) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("enabled", isEnabled);
            sendMessage(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Messages go out as UTF-8 text frames (binary flag false). Without a data channel they are
     * dropped with a log, not queued.
     */
    private void sendMessage(JSONObject json) {
        if (dataChannel == null) {
            Log.e(TAG, "sendMessage failured! dataChannel == null");
            return;
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        DataChannel.Buffer dataChannelBuffer = new DataChannel.Buffer(ByteBuffer.wrap(bytes), false);
        dataChannel.send(dataChannelBuffer);
        Log.i(TAG, "sendMessage dataChannel.send(): " + json.toString());
    }

    /**
     * Must run before initRenderers and connect: the Handler is given to the Signaller and used
     * for every listener post.
     */
    public void attach(Handler handler, Listener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Queued on the executor so it can be called from any thread; null removes the cap. It does
     * nothing until the peer connection and video sender exist, or while the sender reports no
     * encodings.
     */
    public void setMaxVideoBitrate(final @Nullable Integer maxBitrateKbps) {
        // dispose() may already have shut the executor down on the stop thread.
        if (executor.isShutdown()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || videoSender == null) {
                    return;
                }
                Log.d(TAG, "Requested max video bitrate: " + maxBitrateKbps);
                if (videoSender == null) {
                    Log.w(TAG, "Sender is not ready.");
                    return;
                }

                RtpParameters parameters = videoSender.getParameters();
                if (parameters.encodings.size() == 0) {
                    Log.w(TAG, "RtpParameters are not ready.");
                    return;
                }

                for (RtpParameters.Encoding encoding : parameters.encodings) {
                    // Null value means no limit.
                    encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * BPS_IN_KBPS;
                }
                // The fetched parameters must be written back with setParameters; changing them
                // alone does not affect the sender.
                if (!videoSender.setParameters(parameters)) {
                    Log.e(TAG, "RtpSender.setParameters failed.");
                }
                Log.d(TAG, "Configured max video bitrate to: " + maxBitrateKbps);
            }
        });
    }

    private static final int BPS_IN_KBPS = 1000;

    /**
     * Enables the track, reports the new state to the peer, starts capture and caps the sender at
     * 120 kbps.
     */
    public void enableVideo() {
        localVideoTrack.setEnabled(true);
        sendMediaState("video", isVideoEnabled());
        startCamera();
        setMaxVideoBitrate(120);
    }

    /**
     * Uses cameraIndex, so after disableVideo the same device is reopened. It needs initRenderers
     * to have run, because it uses localRenderer, surfaceTextureHelper and videoSource.
     */
    private void startCamera() {
        if (videoCapturer == null) {
            videoCapturer = createCameraCapturer(cameraIndex);
        }
        if (videoCapturer == null) {
            Log.e(TAG, "can not start camera because videoCapturer is null");
            return;
        }
        localRenderer.setMirror(isFrontCamera);
        videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
        // Captures at 176 by 144 pixels and 15 frames per second.
        videoCapturer.startCapture(176, 144, 15);
    }

    public void enableAudio() {
        localAudioTrack.setEnabled(true);
        sendMediaState("audio", isAudioEnabled());
    }

    /**
     * The capturer is stopped and dropped, so the next enableVideo creates and initializes a fresh
     * one.
     */
    public void disableVideo() {
        localVideoTrack.setEnabled(false);
        sendMediaState("video", isVideoEnabled());
        stopCamera();
    }

    private void stopCamera() {
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            videoCapturer = null;
        }
    }

    public void disableAudio() {
        localAudioTrack.setEnabled(false);
        sendMediaState("audio", isAudioEnabled());
    }

    /**
     * Only acts while a camera capturer exists, i.e. after enableVideo. The library moves to
     * another camera and reports whether it is front-facing, then mirroring and the 120 kbps cap
     * are reapplied. cameraIndex is left unchanged, so a later disable and enable of video returns
     * to the earlier device.
     */
    public void switchCamera2() {
        if (videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean b) {
                    Log.d(TAG, "onCameraSwitchDone isFrontCamera: " + b);
                    isFrontCamera = b;
                    // setMirror touches the view, so it is posted to the renderer's thread instead
                    // of running inside the switch callback.
                    localRenderer.post(new Runnable() {
                        @Override
                        public void run() {
                            if (localRenderer != null) {
                                localRenderer.setMirror(isFrontCamera);
                            }
                        }
                    });
                    setMaxVideoBitrate(120);
                }

                @Override
                public void onCameraSwitchError(String s) {
                    Log.d(TAG, "onCameraSwitchDone " + s);
                }
            });
        } else {
            Log.e(TAG, "Will not switch camera, video caputurer is not a camera");
        }
    }

    public void toggleAudio() {
        if (!isAudioEnabled()) {
            enableAudio();
        } else {
            disableAudio();
        }
    }

    /**
     * Needs attach and initRenderers first: the Signaller receives the current Handler, and its
     * callbacks use peerConnection.
     */
    public void connect(String token, String callId, String role) {
        signaller = new Signaller(handler, signallerListener);
        signaller.start(sessionId, token, callId, role);
    }

    @Nullable
    private CameraVideoCapturer createCameraCapturer(int startIndex) {
        CameraEnumerator enumerator;
        // Camera2 is used above API level 21, Camera1 with captureToTexture false otherwise.
        if (Build.VERSION.SDK_INT > 21) {
            enumerator = new Camera2Enumerator(context);
        } else {
            enumerator = new Camera1Enumerator(false);
        }
        String[] deviceNames = enumerator.getDeviceNames();

        if (deviceNames == null || deviceNames.length == 0) {
            return null;
        }

        String deviceName;
        CameraVideoCapturer videoCapturer;
        // A back-facing camera is preferred only when no camera has been chosen before.
        if (startIndex < 0) {
            // First, try to find back facing camera
            Log.d(TAG, "Looking for back facing cameras.");
            for (int i = 0; i < deviceNames.length; i++) {
                deviceName = deviceNames[i];
                if (enumerator.isBackFacing(deviceName)) {
                    Log.d(TAG, "Creating back facing camera capturer.");
                    videoCapturer = enumerator.createCapturer(deviceName, null);
                    if (videoCapturer != null) {
                        cameraIndex = i;
                        isFrontCamera = false;
                        return videoCapturer;
                    }
                }
            }
        }

        Log.d(TAG, "Creating other camera capturer.");
        // Scans upward from startIndex without wrapping. With 3 devices and startIndex 4, 4 % 3 =
        // 1, so indexes 1 and 2 are tried but 0 is not; with startIndex -1 the scan starts at 0.
        for (int i = Math.max(startIndex, 0) % deviceNames.length; i < deviceNames.length; i++) {
            deviceName = deviceNames[i];
            videoCapturer = enumerator.createCapturer(deviceName, null);
            if (videoCapturer != null) {
                cameraIndex = i;
                isFrontCamera = enumerator.isFrontFacing(deviceName);
                return videoCapturer;
            }
        }

        return null;
    }

    /**
     * Builds the media stack in order: audio module, global factory init, factory, peer
     * connection, then local tracks. eglBase must already exist. If the peer connection cannot be
     * created, the listener is told and no tracks are made.
     */
    private void createPeerConnection() {
        // Hardware echo cancellation and noise suppression are turned off; audio is sampled at
        // 44100 Hz.
        JavaAudioDeviceModule audioDeviceModule = JavaAudioDeviceModule.builder(context)
                .setSampleRate(44100)
                .setUseHardwareAcousticEchoCanceler(false)
                .setUseHardwareNoiseSuppressor(false)
                .createAudioDeviceModule();

        // Initialize PeerConnectionFactory globals.
        PeerConnectionFactory.InitializationOptions.Builder initializationOptionsBuilder =
                PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext());

        // Enable the internal tracer.
        initializationOptionsBuilder.setEnableInternalTracer(true);

        PeerConnectionFactory.initialize(initializationOptionsBuilder.createInitializationOptions());

        // Create peer connection factory.
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        options.disableEncryption = false;
        options.disableNetworkMonitor = true;

        DefaultVideoEncoderFactory encoderFactory;
        DefaultVideoDecoderFactory decoderFactory;

        // The two true flags enable the Intel VP8 encoder and H.264 High Profile.
        encoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true);
        decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());

        VideoCodecInfo[] codecs = encoderFactory.getSupportedCodecs();
        for (int i = 0, n = codecs.length; i < n; i++) {
            Log.d(TAG, "video encoder: " + codecs[i].name);
        }

        factory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setAudioDeviceModule(audioDeviceModule)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
        // The factory holds its own reference to the audio module.
        audioDeviceModule.release();

        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("minFrameRate", "1"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", "10"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        List<PeerConnection.IceServer> iceServerList = new ArrayList<>();
        for (TurnServer server : iceServers) {
            iceServerList.add(PeerConnection.IceServer.builder(server.url)
                    .setUsername(server.username)
                    .setPassword(server.password)
                    .createIceServer());
            Log.d(TAG, "connect turn: " + server.username + " -> " + server.url.toString());
        }
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServerList);
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // GATHER_ONCE stops gathering after the first pass, so network changes later in the call
        // produce no new local candidates.
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;

        peerConnection = factory.createPeerConnection(rtcConfig, constraints, peerConnectionObserver);
        if (peerConnection == null) {
            Log.e(TAG, "can not create peerConnection");
            handler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onDisconnected();
                    }
                }
            });
            return;
        }

        // Both tracks share one stream label, so the peer sees them as a single stream.
        List<String> mediaStreamLabels = Collections.singletonList("stream");

        Log.d(TAG, "Create Video source");
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
        videoSource = factory.createVideoSource(false);
        localVideoTrack = factory.createVideoTrack("video0", videoSource);
        localVideoTrack.addSink(localRenderer);
        // Starts disabled because no capture is running yet; enableVideo turns it on and starts
        // the camera.
        localVideoTrack.setEnabled(false);
        // Kept so setMaxVideoBitrate can adjust the video encodings.
        videoSender = peerConnection.addTrack(localVideoTrack, mediaStreamLabels);

        MediaConstraints audioConstraints = new MediaConstraints();
        audioSource = factory.createAudioSource(audioConstraints);
        localAudioTrack = factory.createAudioTrack("audio0", audioSource);
        // Audio also starts muted until enableAudio or toggleAudio.
        localAudioTrack.setEnabled(false);
        peerConnection.addTrack(localAudioTrack, mediaStreamLabels);


        Log.d(TAG, "peerConnection has been created. " + peerConnection + " localAudioSource: "+ audioSource);
    }

    /**
     * Releases everything, then stops the executor. A bitrate task still queued finds
     * peerConnection null and returns.
     */
    public void dispose() {
        releaseResources();
        executor.shutdown();
    }

    /**
     * The listener is cleared first so already-posted callbacks deliver nothing. Signalling and
     * the data channel go before the peer connection, capture before its sources, and the factory
     * last since the other objects were created from it.
     */
    private void releaseResources() {
        listener = null;
        if (signaller != null) {
            signaller.disconnect();
            signaller = null;
        }
        if (dataChannel != null) {
            dataChannel.unregisterObserver();
            dataChannel.dispose();
            dataChannel = null;
        }
        if (peerConnection != null) {
            try {
                peerConnection.dispose();
                peerConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
                peerConnection = null;
            }
        }
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
                videoCapturer.dispose();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared even if stopCapture was interrupted, so a repeated release does not touch it
            // again.
            videoCapturer = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }

        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }

        if (localRenderer != null) {
            localRenderer.release();
            localRenderer = null;
        }
        if (remoteRenderer != null) {
            remoteRenderer.release();
            remoteRenderer = null;
        }

        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }

        if (factory != null) {
            factory.dispose();
            factory = null;
        }
    }

    /**
     * Creates the EGL context shared by both renderers, the capture helper and the codec
     * factories, then builds the peer connection. It must run before enabling media or calling
     * connect.
     */
    public void initRenderers(SurfaceViewRenderer localRenderer, SurfaceViewRenderer remoteRenderer) {
        eglBase = EglBase.create();
        this.localRenderer = localRenderer;
        this.remoteRenderer = remoteRenderer;
        // Neither renderer is mirrored at first; startCamera sets the local mirroring once the
        // camera's facing is known.
        setupRenderer(localRenderer, false);
        setupRenderer(this.remoteRenderer, false);
        createPeerConnection();
    }

    private void setupRenderer(SurfaceViewRenderer renderer, boolean mirror) {
        renderer.setMirror(mirror);
        renderer.setEnableHardwareScaler(true);
        renderer.init(eglBase.getEglBaseContext(), null);
    }

    /**
     * False before initRenderers creates the track.
     */
    public boolean isAudioEnabled() {
        return localAudioTrack != null && localAudioTrack.enabled();
    }

    public boolean isVideoEnabled() {
        return localVideoTrack != null && localVideoTrack.enabled();
    }

    /**
     * Every local offer and answer passes through here before being set and sent; it returns the
     * description unchanged.
     */
    private String normalizeSdp(String originDescription) {
        return originDescription;
    }

    /**
     * Every method is called on the Handler thread given to attach.
     */
    public interface Listener {
        void onSignalingMessage(JSONObject resultJson);

        void onDisconnected();

        void onDataMessage(JSONObject jsonObject);
    }
}
