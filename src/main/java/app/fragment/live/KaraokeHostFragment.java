/*
 * Runs the singer's side of a live karaoke session. It prepares the song file, drives a
 * KaraokeMediaMaker fed with that file and with camera frames, and streams the maker's muxed
 * output plus small periodic thumbnails over a Socket.IO connection. Singing waits for two
 * independent events: the decoded PCM arriving in onPcmReady, and the socket connecting. Each of
 * them calls startSingingIfReady, which goes ahead only when both conditions hold. setSession must
 * supply the socket URL, host id and song before onActivityCreated starts the session. Any error
 * tears the session down and passes a message to the KaraokeHostListener given to attachHost.
 */
package app.fragment.live;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.karaoke.live.KaraokeMediaMaker;
import app.karaoke.model.Artist;
import app.karaoke.model.Song;
import app.karaoke.model.SongMasterData;
import app.log.CommonUtils;
import app.log.ImageCompressor;
import app.log2.Logger;
import app.log.Size;
import app.net.JsonClient;
import app.state.DownloadManager;
import app.task.DownloadTask;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

import yudo.work.karaoke.CameraView;
import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.KaraokeRoomVideoUIFragment;
import yudo.work.saitosan.view.CenterCropLayout;

/**
 * Plays three listener roles: maker callbacks for muxed data, PCM readiness, mixer state and
 * errors; camera callbacks for frames and opening; and compressor callbacks for finished
 * thumbnails.
 */
public class KaraokeHostFragment extends UserActionFragment implements KaraokeMediaMaker.MakerListener, CameraView.CameraListener, ImageCompressor.OnCompressedListener {

    private View rootView;

    /**
     * Set by stopSession and cleared by connectSocket; while true, a socket disconnect counts as
     * intentional and raises no error.
     */
    private boolean closing;

    private String socketUrl;
    private String hostId;

    private KaraokeMediaMaker streamer;

    private Socket mediaSocket;

    private CameraView cameraView;

    private KaraokeHostListener hostListener;

    /**
     * Earliest wall-clock millisecond at which the next thumbnail may be compressed. Both the
     * camera path and the avatar path share it, so one 5-second throttle covers both.
     */
    private long nextFrameTime;

    private boolean cameraEnabled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Becomes true in onPcmReady and is reset by stopSession; it is one of the two conditions
     * startSingingIfReady checks.
     */
    private boolean musicDecoded;
    private Song currentSong;
    private TextView lyricsText;
    private View lyricsView;
    private KaraokeRoomVideoUIFragment roomFragment;
    /**
     * True from a successful onCameraOpened until pauseCamera or stopSession clears it; it keeps
     * repeated taps of the switch button from acting before the camera reopens.
     */
    private boolean cameraActive;

    private CenterCropLayout previewLayout;
    private View.OnLayoutChangeListener previewLayoutListener;

    private View endingView;

    private View cameraOffView;
    private View cameraSwitchButton;

    /**
     * Does nothing if a socket already exists or if the URL or host id is empty. The host id
     * travels in the query string as hid. Each call forces a new connection with automatic
     * reconnection off, so a dropped link ends the session through the disconnect listener instead
     * of retrying.
     */
    private void connectSocket() {
        if (mediaSocket != null) {
            return;
        }
        Logger.debug(tag, "connectSocket: " + socketUrl);

        if (CommonUtils.isEmpty(socketUrl) || CommonUtils.isEmpty(hostId)) {
            Logger.error(tag, "url or token is empty");
            return;
        }
        closing = false;

        try {
            IO.Options opts = new IO.Options();
            opts.forceNew = true;
            opts.reconnection = false;
            opts.query = String.format("hid=%s", hostId);
            mediaSocket = IO.socket(socketUrl, opts);
            mediaSocket.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // mediaSocket is still null here only if IO.socket threw inside the try block; the failure
        // is reported and no listeners are attached.
        if (mediaSocket == null) {
            Logger.debug(tag, "_mediaSocket is null");
            showError(R.string.connection_error_failed);
            return;
        }

        // Socket.IO client listeners run on the client's own thread, so work that touches the
        // fragment is posted to handler or routed through postError.
        mediaSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Logger.debug(tag, "Socket.EVENT_CONNECT");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startSingingIfReady();
                    }
                });
            }
        });
        mediaSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Logger.debug(tag, "Socket.EVENT_CONNECT_ERROR");
                for (Object i : args) {
                    Logger.debug(tag, i.toString());
                }

                postError(R.string.connection_error_failed);
            }
        });
        mediaSocket.on("connect_timeout", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Logger.debug(tag, "Socket.EVENT_CONNECT_TIMEOUT");
                for (Object i : args) {
                    Logger.debug(tag, i.toString());
                }
                postError(R.string.connection_error_failed);

            }
        });

        // A disconnect started by stopSession arrives with closing already true and is ignored;
        // any other disconnect is reported as a connection failure.
        mediaSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Logger.debug(tag, "media socket disconnected: " + closing);
                if (!closing) {
                    postError(R.string.connection_error_failed);
                }
            }
        });
    }

    /**
     * Moves showError onto handler's thread for callers such as socket listeners that run
     * elsewhere.
     */
    private void postError(final int messageId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showError(messageId);
            }
        });
    }

    private void disconnectSocket() {
        if (mediaSocket != null) {
            mediaSocket.disconnect();
            mediaSocket = null;
        }
    }

    /**
     * Uses the cached file at once when the song already has lyrics and a cached copy; otherwise
     * fetchSong fills in the missing details and downloads the file.
     */
    private void prepareSong() {
        endingView.setVisibility(View.GONE);

        if (CommonUtils.isNotEmpty(currentSong.lyrics) && SongMasterData.hasCachedSong(currentSong)) {
            beginSinging();
            return;
        }

        fetchSong(currentSong);
    }

    public void hideLyrics() {
        lyricsView.setVisibility(View.GONE);
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    /**
     * Only starts the mixer on the song's local file. The title, lyrics and streaming come later,
     * from startSinging once the PCM is ready and the socket is connected.
     */
    private void beginSinging() {
        showStatus(getString(R.string.kara_start_sing_confirm));

        endingView.setVisibility(View.GONE);

        String songPath = SongMasterData.getSongFilePath(currentSong);
        if (streamer != null) {
            streamer.startMixer(songPath);
        }
    }

    private void showSongDownloadError() {
        showError(R.string.karaoke_download_song_fail);
    }

    /**
     * Tears everything down before notifying the listener, so after any error the fragment holds
     * no maker, camera or socket.
     */
    private void showError(int messageId) {
        stopSession();
        disconnectSocket();

        String message = getString(messageId);
        if(hostListener != null) {
            hostListener.showMessage(message);
        }
    }

    /**
     * Returns at once while a request is pending, so repeated calls don't stack requests. A song
     * that already has both a URL and lyrics is downloaded directly. Otherwise get_song_by_id is
     * called with song_id, and the song is updated from the reply's data object.
     */
    private void fetchSong(Song song) {
        if (pendingRequest != null) {
            return;
        }

        if (CommonUtils.isNotEmpty(song.url) && CommonUtils.isNotEmpty(song.lyrics)) {
            downloadSong(song);
            return;
        }

        showStatus(getString(R.string.kara_start_sing_confirm));
        setProgressVisibility(View.VISIBLE);

        pendingRequest = app.getApiClient().newApiCall(handler, "get_song_by_id");

        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject json) {
                // A reply arriving after the fragment is detached is dropped before any view is
                // touched.
                if (!isAdded()) {
                    return;
                }
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    song.updateFromJson(data);
                    currentSong = song;
                    // After the update, a song already in the cache skips the download and goes
                    // straight to the mixer.
                    if (SongMasterData.hasCachedSong(currentSong)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                beginSinging();
                            }
                        });
                    } else {
                        downloadSong(currentSong);
                    }
                } else {
                    // A reply without a data object is handled the same way as a transport error.
                    onError();
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                onError();
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
            }

            @Override
            public void onError() {
                if (!isAdded()) {
                    return;
                }
                pendingRequest = null;
                setProgressVisibility(View.GONE);

                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        showSongDownloadError();
                    }
                });
            }
        });

        pendingRequest.putInt("song_id", song.songId);
        pendingRequest.execute(false);
    }

    @Override
    public void onMakerError(KaraokeMediaMaker.MakerError error) {
        // A microphone failure gets its own message; every other maker error maps to the generic
        // media failure. Both end the session through showError.
        if (error == KaraokeMediaMaker.MakerError.CanNotUseMic) {
            showError(R.string.karaoke_fail_mic_unavaiable);
        } else {
            showError(R.string.karaoke_make_media_fail);
        }
    }

    /**
     * Always records the flag and passes it to the maker, but views change only once the view
     * references and the activity exist. For that reason onCreateView calls this again with the
     * stored flag. Any existing camera is shut down and released before a new one is built, so at
     * most one CameraView is held at a time.
     */
    public void setCameraEnabled(boolean cameraEnabled) {
        this.cameraEnabled = cameraEnabled;

        if(streamer != null) {
            streamer.setRawVideoMode(cameraEnabled);
        }

        FragmentActivity activity = getActivity();

        if(cameraSwitchButton != null && cameraOffView != null && activity != null) {
            if(cameraEnabled) {
                cameraSwitchButton.setVisibility(View.VISIBLE);
                cameraOffView.setVisibility(View.GONE);
            } else {
                cameraSwitchButton.setVisibility(View.GONE);
                cameraOffView.setVisibility(View.VISIBLE);
            }

            if(cameraView != null) {
                cameraView.shutdown();
                cameraView.release();
                cameraView = null;
            }

            if(cameraEnabled) {
                cameraView = new CameraView(activity);
                // Reuses the last camera index saved by onCameraOpened, defaulting to 0.
                cameraView.defaultCameraIndex = prefs.getInt("KEY_KARAOKE_CAMERA_ID", 0);
                cameraView.setPreviewSize(256, 144);
                cameraView.setListener(this);
                cameraView.setEnableCamera(true);

                previewLayout.removeAllViews();
                previewLayout.addView(cameraView);

                // previewLayout may not be laid out yet and report a size of 0, so the listener
                // below re-matches the camera view to the layout on every layout change.
                ViewGroup.LayoutParams layoutParams = cameraView.getLayoutParams();
                layoutParams.width = previewLayout.getWidth();
                layoutParams.height = previewLayout.getHeight();
                cameraView.setLayoutParams(layoutParams);

                // The previous listener is removed first so that toggling the camera repeatedly
                // doesn't stack listeners.
                previewLayout.removeOnLayoutChangeListener(previewLayoutListener);
                previewLayoutListener = new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int hl, int t, int front, int bl, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if(cameraView == null || previewLayout == null) {
                            return;
                        }

                        ViewGroup.LayoutParams layoutParams = cameraView.getLayoutParams();
                        if(layoutParams.width != previewLayout.getWidth() || layoutParams.height != previewLayout.getHeight()) {
                            layoutParams.width = previewLayout.getWidth();
                            layoutParams.height = previewLayout.getHeight();
                            cameraView.setLayoutParams(layoutParams);
                        }

                        Logger.debug(tag, "setCameraEnable onLayoutChange: " + layoutParams.width + " x " + layoutParams.height);
                    }
                };
                previewLayout.addOnLayoutChangeListener(previewLayoutListener);
            } else {
                previewLayout.removeAllViews();
                cameraView = null;
            }
        }
    }

    /**
     * Must run before onActivityCreated, because startSession reads these fields through
     * connectSocket and prepareSong.
     */
    public void setSession(String socketUrl, String hostId, Song song) {
        this.socketUrl = socketUrl;
        this.hostId = hostId;
        this.currentSong = song;
    }

    private void showStatus(String status) {
        if(roomFragment != null) {
            roomFragment.showTitle(status);
        }
    }

    public void attachHost(KaraokeRoomVideoUIFragment roomFragment, KaraokeHostListener hostListener) {
        this.roomFragment = roomFragment;
        this.hostListener = hostListener;
    }

    public void showLyrics(String lyrics) {
        lyricsText.setText(lyrics);
        lyricsView.setVisibility(View.VISIBLE);
    }

    /**
     * Downloads song.url to the song's cache path and announces download_start and download_end
     * through the local broadcast action LB_EVENT_KARAOKE_STATUS_CHANGE. An empty path on
     * completion counts as a failed download.
     */
    private void downloadSong(Song song) {

        DownloadManager.getInstance().download(song.url, SongMasterData.getSongFilePath(song), new DownloadTask.DownloadListener() {
            @Override
            public void onStart() {
                Intent intent = new Intent("LB_EVENT_KARAOKE_STATUS_CHANGE");
                intent.putExtra("event", "download_start");
                broadcastManager.sendBroadcast(intent);
            }

            @Override
            public void onComplete(final String path) {
                Intent intent = new Intent("LB_EVENT_KARAOKE_STATUS_CHANGE");
                intent.putExtra("event", "download_end");
                broadcastManager.sendBroadcast(intent);

                // The result is handled on the UI thread because both outcomes touch views.
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (CommonUtils.isNotEmpty(path)) {
                            beginSinging();
                        } else {
                            showSongDownloadError();
                        }
                    }
                });

            }

            @Override
            public void onProgress(float progress) {

            }
        });
    }

    /**
     * Builds a new maker from the logged-in user's avatar URL and copies the current camera flag
     * into it. It then starts the connection and the song preparation side by side; whichever
     * finishes last starts the singing.
     */
    public void startSession() {
        streamer = new KaraokeMediaMaker(getActivity(), app.getLoginUser().getAvatarUrl());
        streamer.setListener(this);

        streamer.setRawVideoMode(cameraEnabled);

        connectSocket();
        prepareSong();
    }

    /**
     * The title shown is the song title with " | " and the artist name appended when the artist is
     * found. For example, song "A" by artist "B" gives "A | B"; if the artist is not found, only
     * "A" is shown.
     */
    private void startSinging() {
        String title = currentSong.title;

        Artist artist = SongMasterData.getInstance().findArtist(currentSong.artistId);

        if (artist != null) {
            title += " | " + artist.artistName;
        }
        showStatus(title);

        handler.post(new Runnable() {
            @Override
            public void run() {
                showLyrics(currentSong.lyrics);
            }
        });

        if (streamer != null) {
            streamer.start3();
        }

        if(hostListener != null) {
            hostListener.onSingingStarted();
        }
    }

    /**
     * closing is set first so the disconnect caused by disconnectSocket is not reported as an
     * error. The maker loses this fragment as its listener before stop2, so it no longer calls
     * back into a fragment that has dropped it. Every step checks for null, so repeated calls are
     * harmless.
     */
    public void stopSession() {
        closing = true;
        musicDecoded = false;
        cameraActive = false;

        if(cameraView != null) {
            cameraView.shutdown();
            cameraView.release();
            cameraView = null;
        }

        if (streamer != null) {
            streamer.setListener(null);
            streamer.stop2();
            streamer = null;
        }

        disconnectSocket();
    }

    /**
     * Acts only while the camera is active. Clearing cameraActive before switchCamera turns
     * further taps into no-ops until onCameraOpened sets the flag again.
     */
    private void pauseCamera() {
        if (cameraView != null && cameraActive) {
            cameraActive = false;
            cameraView.switchCamera();
        }
    }

    public void showEnding() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideLyrics();
                endingView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Each camera frame goes to the maker while it runs, and at most one frame per 5000 ms is
     * compressed from the camera's output size to a 160x90 thumbnail. Example: with nextFrameTime
     * 0, a frame at t=20000 is compressed and the next is allowed at t=25000.
     */
    @Override
    public void onFrameData(byte[] raw) {
        if(!cameraEnabled) {
            return;
        }

        if(cameraView == null) {
            return;
        }

        if (streamer != null && streamer.isRunning()) {
            streamer.setRawVideo(raw, cameraView.getOutputImageWidth(), cameraView.getOutputImageHeight(), cameraView.getOutputImageOrientation());
        }

        if (System.currentTimeMillis() >= nextFrameTime) {
            ImageCompressor.compressAsync(raw, 17, cameraView.getOutputImageOrientation(),
                    new Size(cameraView.getOutputImageWidth(), cameraView.getOutputImageHeight()), new Size(160, 90),
                    this
            );
            nextFrameTime = System.currentTimeMillis() + 5000;
        }

        cameraView.addNextCallbackBuffer();
    }

    /**
     * Records that decoding has finished, then checks readiness on handler after 200 ms. If the
     * socket is not yet connected, the check runs again from EVENT_CONNECT.
     */
    @Override
    public void onPcmReady(short[] audio) {
        Intent intent = new Intent("LB_EVENT_KARAOKE_STATUS_CHANGE");
        intent.putExtra("event", "decode_end");
        broadcastManager.sendBroadcast(intent);

        musicDecoded = true;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startSingingIfReady();
            }
        }, 200);
    }

    /**
     * Each of the two readiness events calls this; it proceeds only when the fragment is attached,
     * the music is decoded and the socket is connected.
     */
    private void startSingingIfReady() {
        if (!isAdded() || !musicDecoded) {
            return;
        }
        if (mediaSocket == null || !mediaSocket.connected()) {
            return;
        }

        startSinging();
    }

    /**
     * Muxed frames go out as "m" events only while the socket is connected; otherwise they are
     * dropped. With the camera off, the same 5-second throttle compresses the maker's avatar
     * frame, given as 256x144 with orientation 0, into a 160x90 thumbnail.
     */
    @Override
    public void onMuxedData(byte[] frame) {
        if (mediaSocket != null && mediaSocket.connected()) {
            mediaSocket.emit("m", new Object[]{frame});
        }

        if (System.currentTimeMillis() >= nextFrameTime && !cameraEnabled) {
            if (streamer != null) {
                ImageCompressor.compressAsync(streamer.getAvatarFrame(), 17, 0,
                        new Size(256, 144), new Size(160, 90),
                        this
                );
                nextFrameTime = System.currentTimeMillis() + 5000;
            }
        }
    }

    /**
     * The session is fully stopped before the listener learns of it.
     */
    @Override
    public void onMixerFinished() {
        stopSession();

        if(hostListener != null) {
            hostListener.onSessionStopped();
        }
    }

    /**
     * A thumbnail over 4096 bytes is dropped, and nextFrameTime moves to 100 ms from now so a
     * fresh frame is compressed almost at once instead of 5 s later. Accepted thumbnails go out as
     * "t" events while connected.
     */
    @Override
    public void onCompressed(byte[] data) {
        if (data.length > 4096) {
            nextFrameTime = System.currentTimeMillis() + 100;
            Logger.warn(tag, "skip onJpegResult: " + data.length);
            return;
        }

        if (mediaSocket != null && mediaSocket.connected()) {
            mediaSocket.emit("t", new Object[]{data});
        }
    }

    @Override
    public void onPlaybackStarted() {
        Logger.debug("timeee", "onStartMusicPlayback: " + SystemClock.elapsedRealtimeNanos());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // broadcastManager must exist before startSession, because the download and decode
        // callbacks broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());

        startSession();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_karaoke_room_video_host, container, false);

        previewLayout = rootView.findViewById(R.id.Layout_Camera_Preview);
        previewLayout.setClipChildren(true);

        cameraOffView = rootView.findViewById(R.id.Layout_Camera_Off);

        cameraSwitchButton = rootView.findViewById(R.id.Button_CameraSwitch);
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseCamera();
            }
        });

        // Runs after previewLayout, cameraOffView and cameraSwitchButton are found, since
        // setCameraEnabled skips all view work while any of them is null.
        setCameraEnabled(cameraEnabled);

        lyricsText = rootView.findViewById(R.id.Text_Lyrics);
        lyricsView = rootView.findViewById(R.id.View_Lyrics);

        endingView = rootView.findViewById(R.id.View_Host_Ending);
        endingView.setVisibility(View.GONE);


        hideLyrics();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the maker, the camera and the socket when the fragment is destroyed.
        stopSession();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Ignored if the preview layout or camera is gone or if opening failed. On success it scales
     * the crop layout to the camera's output size and starts the preview. It also saves the camera
     * index for the next setCameraEnabled and gives the maker the output width, height and
     * orientation.
     */
    @Override
    public void onCameraOpened(boolean success, int cameraIndex) {
        if(previewLayout == null) {
            return;
        }

        if(cameraView == null) {
            return;
        }

        if(!success) {
            return;
        }

        previewLayout.setScaleSize(cameraView.getOutputImageWidth(), cameraView.getOutputImageHeight());
        cameraView.startPreview();

        cameraActive = true;

        prefs.edit().putInt("KEY_KARAOKE_CAMERA_ID", cameraIndex).apply();

        if(streamer != null) {
            streamer.onVideoConfig(cameraView.getOutputImageWidth(), cameraView.getOutputImageHeight(), cameraView.getOutputImageOrientation());
        }
    }

    /**
     * Reports to the hosting screen: error messages from showError, the start of singing from
     * startSinging, and the end of the session after the mixer finishes.
     */
    public interface KaraokeHostListener {
        void showMessage(String message);
        void onSingingStarted();
        void onSessionStopped();
    }

    /**
     * Announces decode_start on the same action that carries the download events and decode_end.
     */
    @Override
    public void onMixerStopped() {
        Intent intent = new Intent("LB_EVENT_KARAOKE_STATUS_CHANGE");
        intent.putExtra("event", "decode_start");

        broadcastManager.sendBroadcast(intent);
    }
}
